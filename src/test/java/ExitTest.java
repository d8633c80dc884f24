/*
 * Picks the last main-menu entry, then checks that the game thread ends and that MicroEmulator's
 * launcher is the current MIDlet again.
 */
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.launcher.Launcher;

/**
 * Exit ends the game loop and the MIDlet, so it has a phone of its own.
 */
public class ExitTest extends Phone
{
    @Test
    public void exitEndsTheLoopAndTheMidlet() throws Exception
    {
        start();
        go("MAIN_MENU");
        // Three steps down reach entry 3, the last of the four.
        for(int i=0;i<3;i++)
        {
            press(DOWN);
        }
        press(FIRE);
        Thread loop=(Thread)get("gameThread");
        // The five-second limit turns a loop that never ends into a failure instead of a hung
        // test.
        loop.join(5000);
        assertFalse(loop.isAlive());
        // notifyDestroyed hands the phone back to MicroEmulator's launcher.
        assertTrue(MIDletBridge.getCurrentMIDlet() instanceof Launcher);
    }
}
