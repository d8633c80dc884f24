/*
 * Connects the phone to PoolGame. Painting is handed over whole. Each key press or release becomes
 * one ControlKey byte and is queued, so the game loop handles input in its own frames. Sounds 1 to
 * 3 each play as a single tone.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;

/**
 * The full 176×208 screen. It draws through PoolGame.paint and turns the phone's keys into
 * ControlKey codes: a press goes to queueKey, a release to queueKeyRelease.
 */
public class GameCanvas extends Canvas
{
    private static final int LEFT_SOFT_KEY=-6;

    private static final int RIGHT_SOFT_KEY=-7;

    /**
     * The notes of sounds 1 (a ball drops), 2 (a win) and 3 (a loss).
     */
    private static final int[] notes={72,84,48};

    public GameCanvas()
    {
        // Lets the canvas cover the soft-key area too; the tests expect a height of at least 208.
        setFullScreenMode(true);
    }

    protected void paint(Graphics g)
    {
        PoolGame.paint(g);
    }

    protected void keyPressed(int keyCode)
    {
        PoolGame.queueKey(toControlKey(keyCode));
    }

    protected void keyReleased(int keyCode)
    {
        PoolGame.queueKeyRelease(toControlKey(keyCode));
    }

    private byte toControlKey(int keyCode)
    {
        // The raw soft-key codes are tested before getGameAction, since the soft keys have no MIDP
        // game action.
        if(keyCode==LEFT_SOFT_KEY)
        {
            return PoolGame.ControlKey.SELECT;
        }
        if(keyCode==RIGHT_SOFT_KEY)
        {
            return PoolGame.ControlKey.MENU;
        }
        switch(getGameAction(keyCode))
        {
            case UP:
                return PoolGame.ControlKey.UP;
            case DOWN:
                return PoolGame.ControlKey.DOWN;
            case LEFT:
                return PoolGame.ControlKey.LEFT;
            case RIGHT:
                return PoolGame.ControlKey.RIGHT;
            case FIRE:
                return PoolGame.ControlKey.OK;
        }
        // Any other key, such as '*', still queues NULL, and the intro takes that as a key press.
        return PoolGame.ControlKey.NULL;
    }

    /**
     * Nothing on this canvas belongs to the intro alone, so there is nothing to do here.
     */
    public void onSplashEnd()
    {
    }

    public void playSound(int sound)
    {
        try
        {
            // sound must be 1 to 3. For example, sound 2 plays MIDI note 84 for 300 ms at volume
            // 100.
            Manager.playTone(notes[sound-1],300,100);
        }
        catch(MediaException e)
        {
            // No tone this time; the frame goes on.
        }
    }
}
