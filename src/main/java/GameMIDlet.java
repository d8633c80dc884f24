/*
 * Passes each MIDlet lifecycle call straight to PoolGame's static methods; startApp runs again
 * after a pause and resumes the same game.
 */
import javax.microedition.midlet.MIDlet;

/**
 * The class the phone starts. The game itself lives in PoolGame.
 */
public class GameMIDlet extends MIDlet
{
    protected void startApp()
    {
        PoolGame.startGame(this);
    }

    protected void pauseApp()
    {
        PoolGame.pauseGame();
    }

    protected void destroyApp(boolean unconditional)
    {
        PoolGame.stopGame();
    }
}
