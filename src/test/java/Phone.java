/*
 * get, set, call and go reach PoolGame's private static members by reflection. press and hold feed
 * raw key codes to the canvas before stepping frames. Everything is static, so every test class
 * drives the one game and must set the state it needs.
 */
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.microemu.app.Headless;

/**
 * Starts the real MIDlet once in MicroEmulator's headless phone, holds the game's own loop, and
 * then steps it a frame at a time through PoolGame's private tickFrame.
 */
class Phone
{
    /**
     * Raw key codes handed straight to GameCanvas: −6 and −7 match its soft-key constants, and the
     * others must resolve through getGameAction.
     */
    static final int UP=-1;
    static final int DOWN=-2;
    static final int LEFT=-3;
    static final int RIGHT=-4;
    static final int FIRE=-5;
    static final int SELECT=-6;
    static final int MENU=-7;

    /**
     * Null until start has run, which also makes it the started flag.
     */
    static GameCanvas canvas;

    static synchronized void start() throws Exception
    {
        if(canvas!=null)
        {
            return;
        }
        System.setProperty("java.awt.headless","true");
        Headless.main(new String[]{"--appclassloader","system","GameMIDlet"});
        // Polls up to 500 × 20 ms for the canvas and for a state other than 0.
        for(int i=0;i<500&&(get("canvas")==null||state()==0);i++)
        {
            Thread.sleep(20);
        }
        // From here on, only tick advances the game.
        PoolGame.pauseGame();
        // Lets a frame that was already running finish before the tests step the game.
        Thread.sleep(500);
        canvas=(GameCanvas)get("canvas");
    }

    static Object get(String name) throws Exception
    {
        return field(name).get(null);
    }

    static void set(String name,Object value) throws Exception
    {
        field(name).set(null,value);
    }

    static byte state() throws Exception
    {
        return ((Byte)get("state")).byteValue();
    }

    static int[][] balls() throws Exception
    {
        return (int[][])get("ballState");
    }

    static Object call(String name,Object... args) throws Exception
    {
        // Takes the first declared method with that name, whatever its parameters.
        // call("checkPockets", 1) boxes 1, and invoke unboxes it to int.
        for(Method m:PoolGame.class.getDeclaredMethods())
        {
            if(m.getName().equals(name))
            {
                m.setAccessible(true);
                return m.invoke(null,args);
            }
        }
        throw new NoSuchMethodException(name);
    }

    static void tick(int frames) throws Exception
    {
        for(int i=0;i<frames;i++)
        {
            call("tickFrame");
        }
    }

    /**
     * Steps frames while the game stays in the named state, at most 1000.
     */
    static void tickWhile(String stateName) throws Exception
    {
        // The state constant is read again every step, and the 1000 cap ends a shot that never
        // settles.
        for(int i=0;i<1000&&state()==((Byte)get(stateName)).byteValue();i++)
        {
            tick(1);
        }
    }

    /**
     * Switches the game straight to a state, as its own code does.
     */
    static void go(String stateName) throws Exception
    {
        call("changeState",get(stateName));
    }

    /**
     * A quick tap: pressed and released within one frame.
     */
    static void press(int keyCode) throws Exception
    {
        // Both happen before the tick, so one frame sees the press and the release.
        canvas.keyPressed(keyCode);
        canvas.keyReleased(keyCode);
        tick(1);
    }

    /**
     * A key held through the given number of frames, then released in the next.
     */
    static void hold(int keyCode,int frames) throws Exception
    {
        canvas.keyPressed(keyCode);
        tick(frames);
        canvas.keyReleased(keyCode);
        tick(1);
    }

    private static Field field(String name) throws Exception
    {
        Field f=PoolGame.class.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }
}
