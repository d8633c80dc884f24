/*
 * Runs a nine-ball pool game on a 176×208 screen, either against the computer or between two
 * players, as a static state machine driven by one thread. run ticks every 125 ms. Each tick,
 * tickFrame passes the waiting press or release to the current state's key handler, runs that
 * state's per-frame update, then asks the canvas to repaint; paint draws by the same state.
 * changeState is the only place the state is assigned: it frees the outgoing state's images and
 * loads or resets what the incoming state needs. A turn moves from cue-ball placement through
 * aiming, spin, power and the physics frames, and stepPhysics then judges the shot, picks the next
 * player and queues a message state that leads into the next turn.
 */
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

//九球游戏：单人对电脑模式+双人对战模式

public class PoolGame implements Runnable
{
  /**
   * Set by the first startGame call; once it is non-null, later calls only resume.
   */
  private static PoolGame instance = null;

    /**
     * Key codes that queueKey and queueKeyRelease store and the state handlers compare against; UP
     * to RIGHT must stay 3 to 6 for the release matching in the placement and aiming handlers.
     */
    static final class ControlKey
    {
        /**
         * Marks an empty key slot rather than a key.
         */
        public static final byte NONE=-1;

        /**
         * A key event with no mapped action; queueKey lets it fill only an empty slot, so it never
         * overwrites a real key still waiting to be handled.
         */
        public static final byte NULL=0;

        public static final byte SELECT=1;

        public static final byte MENU=2;

        public static final byte UP=3;

        public static final byte DOWN=4;

        public static final byte LEFT=5;

        public static final byte RIGHT=6;

        public static final byte OK=7;

    }

    /**
     * Every layout offset in the draw methods assumes these fixed pixel sizes.
     */
    private static final int SCREEN_WIDTH=176;

    private static final int SCREEN_HEIGHT=208;

    private static GameMIDlet midlet;

    private static GameCanvas canvas;

    private static Thread gameThread;

    /**
     * Cleared by stopGame; the run loop then finishes its current frame and calls notifyDestroyed.
     */
    private static boolean running;

    /**
     * While true the loop only sleeps, so no frames tick and game time stands still.
     */
    private static boolean paused;

    /**
     * Set by any change that should show; tickFrame requests a repaint only when it is set, and
     * paint clears it.
     */
    private static boolean needsRepaint;

    /**
     * One-slot buffer: only the latest press between two frames survives, and handleKey empties it
     * after each dispatch.
     */
    private static byte pendingKey;

    /**
     * The same one-slot buffer for key releases, which stop held movement and turning.
     */
    private static byte pendingRelease;

    public static Font font;

    public static int fontHeight;

    /**
     * Splash screens shown in order; the first two advance on a timer, the third waits for a key.
     */
    private static final byte INTRO1=1;

    private static final byte INTRO2=2;

    private static final byte INTRO3=3;

    /**
     * The three menus share drawing and key handling and differ only in their item lists and in
     * what OK does.
     */
    private static final byte MAIN_MENU=20;

    private static final byte MODE_MENU=21;

    private static final byte HELP_MENU=22;

    private static final byte HELP_TEXT=30;

    /**
     * Lasts one tick: entering it builds the rack and loads images, and the next update moves on
     * to PLACE_BALL. paint has no case for it.
     */
    private static final byte GAME_INIT=60;

    private static final byte PLACE_BALL=61;

    private static final byte ADJUST_ANGLE=62;

    private static final byte ADJUST_SPIN=63;

    private static final byte PULL_BACK=64;

    private static final byte SHOOTING=70;

    private static final byte SHOW_MESSAGE=80;

    /**
     * One-tick exit from a game: leaving it frees the game images, and its update goes straight to
     * MAIN_MENU.
     */
    private static final byte CHANGE_SCREEN=99;

    private static byte state = 0;

    /**
     * Frame counter shared by the states that need one: splash timeout, blink phase, computer turn
     * delays and message duration.
     */
    private static byte stateTimer;

    /**
     * The current splash picture, replaced on each splash and dropped when leaving one.
     */
    private static Image bgImage;

    /**
     * Loaded only on entering INTRO1 and never released, because the last splash, the menus and
     * the help pages all draw their frame from it.
     */
    private static Image borderImage;

    private static String[] menuItems;

    private static byte menuIndex;

    /**
     * Read as four quadrants, each one rounded corner of a menu button.
     */
    private static Image menuButtonImage;

    private static Image titleImage;

    public static int lineHeight;

    /**
     * Pages of already wrapped lines; the help menu builds a single page.
     */
    private static String[][] helpTexts=null;

    private static byte helpPage;

    private static int helpContentHeight;

    private static int helpScroll;

    private static byte helpBackState;

    private static byte helpDoneState;

    /**
     * 0 plays against the computer, which takes player 2's turns; 1 is two players sharing the
     * keys.
     */
    private static byte gameMode;

    /**
     * The mode menu's index 0 to 2; together with round it names the opponent portrait file.
     */
    private static byte difficulty;

    /**
     * Which computer opponent, 0 to 2, within one difficulty; winning rounds 0 and 1 starts the
     * next one.
     */
    private static byte round;

    /**
     * One table unit in MathUtil's fixed-point scale, equal to a ball's diameter; the table is 18
     * by 36 of them, and every position and speed below is in this scale.
     */
    private static final int unit= MathUtil.toFixed(1);

    /**
     * A fiftieth of a unit: the tolerance for near-zero offsets in angleOf and for grazing hits in
     * predictCollision.
     */
    private static final int epsilon=unit/50;

    private static final int tableWidth=unit*18;

    private static final int tableHeight=unit*36;

    private static final int ballRadius=unit/2;

    /**
     * Angles are in MathUtil's scale. 0 points along +x, and angles grow toward +y, which is up on
     * screen because tableToScreenY flips y.
     */
    private static final int quarterTurn=MathUtil.PI/2;

    private static final int halfTurn=MathUtil.PI;

    private static final int threeQuarterTurn=MathUtil.PI*3/2;

    private static final int fullTurn=MathUtil.PI*2;

    /**
     * Indices into ballState and pocketedBy: 0 is the cue ball and 1 to 9 are the numbered balls.
     */
    private static final int cueBall=0;

    private static final int oneBall=1;

    private static final int nineBall=9;

    /**
     * Held-direction codes; they must keep the values 1 to 4 because releases are matched by
     * subtraction from ControlKey UP to RIGHT.
     */
    private static final byte MOVE_UP=1;

    private static final byte MOVE_DOWN=2;

    private static final byte ANGLE_LEFT=3;

    private static final byte ANGLE_RIGHT=4;

    /**
     * 0 when nothing is held. A press sets it and the matching release clears it, and while it is
     * set the per-frame update keeps moving or turning.
     */
    private static byte heldDirection;

    //每个球：x, y, 方向角, 速度
    private static int[][] ballState;

    //落袋时的玩家编号，0为未落袋
    private static int[] pocketedBy;

    /**
     * The lowest-numbered ball still on the table, which the cue ball must hit first; 10 once
     * every numbered ball is down.
     */
    private static int targetBall;

    /**
     * The ball struck by the first collision of the shot, or -1 if there has been none yet.
     */
    private static int firstContact;

    /**
     * 1 or 2; the turn is passed with 3-currentPlayer.
     */
    private static int currentPlayer;

    /**
     * Set when an object ball drops during the shot, which keeps the turn. stepPhysics also sets
     * it before a message, where it chooses the portrait frame.
     */
    private static boolean pottedOwnBall;

    /**
     * True only before the opening placement; while it is true the cue ball cannot go above its
     * start line.
     */
    private static boolean ballInHand;

    /**
     * Text for SHOW_MESSAGE; null means a shorter wait and no box.
     */
    private static String banner;

    /**
     * The state SHOW_MESSAGE switches to when its timer runs out.
     */
    private static byte nextState;

    /**
     * Start spots in table units: the cue ball at (9, 9), and the nine balls in a diamond from (9,
     * 27) to (9, 31) with the nine ball in the middle at (9, 29). The cue ball's y also caps
     * placement while ballInHand is set.
     */
    private static final int[][] startPositions={
        {unit*9,unit*9},
        {unit*9,unit*27},
        {unit*9-ballRadius,unit*28},
        {unit*9+ballRadius,unit*28},
        {unit*8,unit*29},
        {unit*10,unit*29},
        {unit*9-ballRadius,unit*30},
        {unit*9+ballRadius,unit*30},
        {unit*9,unit*31},
        {unit*9,unit*29}
    };

    /**
     * Game images are loaded on entering GAME_INIT and dropped on leaving CHANGE_SCREEN; ballImage
     * holds one 4 px ball sprite per ball index.
     */
    private static Image ballImage;

    /**
     * Drawn as the rack panel, over which numberBallSheet puts 16 px marks, one source column per
     * player, for pocketed balls.
     */
    private static Image ballSheet;

    private static Image numberBallSheet;

    private static Image tableVImage;

    private static Image tableHImage;

    private static Image playerImage;

    private static Image aimPointImage;

    private static Image powerImage;

    private static Image keyImage;

    /**
     * Loaded only in single-player mode; its frames at x 0, 32 and 64 are the computer's portrait
     * variants.
     */
    private static Image opponentImage;

    /**
     * Hit-point offsets from -2 to 2 chosen in ADJUST_SPIN. The handler keeps them at the centre
     * or on one of eight ring points, (0, ±2), (±2, 0) and (±1, ±1), with negative spinY at the
     * top of the ball.
     */
    private static byte spinX;

    private static byte spinY;

    private static final int degree=MathUtil.PI/180;

    /**
     * Angle added to the cue ball's heading on every frame it moves; any cushion or ball contact
     * clears it.
     */
    private static int spinPower;

    /**
     * Divisor for follow (positive) or draw (negative) applied at the cue ball's first collision;
     * 0 means neither.
     */
    private static int followDivisor;

    /**
     * Cue-ball speed at full power, in units per frame.
     */
    private static final int maxPower=unit*5;

    /**
     * Speed lost each frame; a ball whose speed is no more than this is stopped. From full power,
     * 5 units a frame, a ball moves for 39 frames, about five seconds at eight frames a second.
     */
    private static final int friction=unit/8;

    /**
     * Gauge position 0 to 29, which cycles each frame until the shot is taken.
     */
    private static byte powerLevel;

    /**
     * Pocket centres, a third of a unit outside the cushions. Indices 0 to 2 lie on the x = 0 side
     * at the bottom, middle and top, and 3 to 5 lie on the far side in the same order.
     */
    private static final int[][] pocketPositions={
        {-unit/3,-unit/3},
        {-unit/3,tableHeight/2},
        {-unit/3,tableHeight+unit/3},
        {tableWidth+unit/3,-unit/3},
        {tableWidth+unit/3,tableHeight/2},
        {tableWidth+unit/3,tableHeight+unit/3},
    };

    /**
     * Indices of the balls moving this frame, sized for all ten; only the first movingCount
     * entries count.
     */
    private static int[] movingBalls;

    private static int movingCount;

    /**
     * Private, so startGame makes the only instance. It reads the default font metrics that the
     * menus and help text lay out by, with 2 px between help lines.
     */
    private PoolGame()
	{
		font=Font.getDefaultFont();
		fontHeight=font.getHeight();
		lineHeight=fontHeight+2;
	}

    /**
     * Starts or resumes the game. The first call builds everything, shows the canvas and starts
     * the frame thread; later calls only clear paused and leave state and assets as they were.
     */
    public static void startGame(GameMIDlet game)
    {
        if(instance==null)
        {
            instance=new PoolGame();
            midlet=game;
            canvas=new GameCanvas();
            needsRepaint=true;
            pendingKey=ControlKey.NONE;
            pendingRelease=ControlKey.NONE;

            // state is still 0 here, so changeState releases nothing and only loads the first
            // splash before the thread runs.
            changeState(INTRO1);

            Display.getDisplay(game).setCurrent(canvas);
            running=true;
            paused=false;
            gameThread=new Thread(instance);
            gameThread.start();
        }
        else
        {
            paused=false;
        }
    }

    public static void pauseGame()
    {
        paused=true;
    }

    public static void stopGame()
    {
        running=false;
    }

    public void run()
    {
        // One frame every 125 ms, eight a second; a frame that runs longer is followed at once,
        // with no catch-up. Every timer counted in frames relies on this rate.
        while(running)
        {
            try
            {
                if(!paused)
                {
                    long start=System.currentTimeMillis();

                    tickFrame();

                    long elapsed=System.currentTimeMillis()-start;

                    if(elapsed<125)
                    {
                        Thread.sleep(125-elapsed);
                    }
                }
                else
                {
                    Thread.sleep(125);
                }
            }
            catch(InterruptedException e)
            {
                // An exception in one frame goes to handleError, and the loop carries on with the
                // next frame.
                handleError(e);
            }
            catch(RuntimeException e)
            {
                handleError(e);
            }
        }

        // Reached only after stopGame has cleared running.
        midlet.notifyDestroyed();
    }

    public static void paint(Graphics g)
    {
        // Cleared before drawing, so a change the game thread makes during this paint sets it
        // again and gets another repaint.
        needsRepaint=false;
        try
        {
        	g.setFont(font);
            // GAME_INIT and CHANGE_SCREEN have no case, so nothing is drawn during those one-tick
            // states.
            switch(state)
            {
                case INTRO1:
                case INTRO2:
                case INTRO3:
                    drawSplash(g);
                    break;
                case MAIN_MENU:
                case MODE_MENU:
                case HELP_MENU:
                    drawMenu(g);
                    break;
                case HELP_TEXT:
                    drawHelpText(g);
                    break;
                case PLACE_BALL:
                case ADJUST_ANGLE:
                case ADJUST_SPIN:
                case PULL_BACK:
                case SHOOTING:
                case SHOW_MESSAGE:
                    drawGame(g);
                    break;
            }
        }
        catch(RuntimeException e)
        {
            handleError(e);
        }
    }

    /**
     * static synchronized, so this and handleKey share the class lock and a key cannot land
     * halfway through a dispatch.
     */
    public static synchronized void queueKey(byte key)
    {
        // Any real key replaces whatever is waiting, so when several presses arrive within one
        // frame only the last is handled.
        if(pendingKey==ControlKey.NONE||key!=ControlKey.NULL)
        {
            pendingKey=key;
        }
    }

    public static synchronized void queueKeyRelease(byte key)
    {
        if(pendingRelease==ControlKey.NONE||key!=ControlKey.NULL)
        {
            pendingRelease=key;
        }
    }

    private static void tickFrame()
    {
        // Input is handled first so the update sees this frame's press or release, then the update
        // runs, then at most one repaint is requested.
        if(pendingKey!=ControlKey.NONE||pendingRelease!=ControlKey.NONE)
        {
            handleKey();
        }
        
        updateState();
        
        if(needsRepaint)
        {
            canvas.repaint();
        }
    }

    private static synchronized void handleKey()
    {
        switch(state)
        {
            case INTRO1:
            case INTRO2:
            case INTRO3:
                // Any press or release ends the splash at once, even on the first two screens.
                finishSplash();
                break;
            case MAIN_MENU:
            case MODE_MENU:
            case HELP_MENU:
                handleMenuKey();
                break;
            case HELP_TEXT:
                handleHelpKey();
                break;
            case PLACE_BALL:
                placeCueBallKey();
                break;
            case ADJUST_ANGLE:
                adjustShotAngleKey();
                break;
            case ADJUST_SPIN:
                handleSpinKey();
                break;
            case PULL_BACK:
                // The gauge is running in this state, and only the fire and menu keys act.
                releaseShot();
                break;
            case SHOOTING:
            case SHOW_MESSAGE:
                // While balls roll and while a message shows, only MENU acts, and it abandons the
                // game.
                dismissMessage();
                break;
        }

        // Both slots are cleared after any dispatch, so a key the current state ignores is
        // dropped, not carried over. A key pressed meanwhile waits for the lock and is kept.
        pendingKey=ControlKey.NONE;
        pendingRelease=ControlKey.NONE;
    }

    private static void updateState()
    {
        // Per-frame work for the states that change over time; menus and help pages change only on
        // keys.
        switch(state)
        {
            case INTRO1:
            case INTRO2:
            case INTRO3:
                advanceSplash();
                break;
            case PLACE_BALL:
                moveCueBallHeld();
                break;
            case ADJUST_ANGLE:
                updateAimAngle();
                break;
            case PULL_BACK:
                updatePowerGauge();
                break;
            case SHOOTING:
                stepPhysics();
                break;
            case GAME_INIT:
            case SHOW_MESSAGE:
            case CHANGE_SCREEN:
                tickTransition();
                break;
        }
    }

    private static void changeState(byte newState)
    {
        // First the outgoing state's case frees its images, then the incoming state loads its own.
        // Moving between two menus frees and reloads the same menu images. The game phases have no
        // release case, so the table images stay loaded from GAME_INIT until the exit through
        // CHANGE_SCREEN.
        switch(state)
        {
            case INTRO1:
            case INTRO2:
            case INTRO3:
                releaseSplashAssets();
                break;
            case MAIN_MENU:
            case MODE_MENU:
            case HELP_MENU:
                releaseMenuAssets();
                break;
            case HELP_TEXT:
                releaseHelpText();
                break;
            case CHANGE_SCREEN:
                releaseGameAssets();
                break;
        }

        state=newState;

        try
        {
            switch(state)
            {
                case INTRO1:
                case INTRO2:
                case INTRO3:
                    loadStateAssets();
                    break;
                case MAIN_MENU:
                case MODE_MENU:
                case HELP_MENU:
                    loadMenuAssets();
                    break;
                case HELP_TEXT:
                    resetHelpPage();
                    break;
                case GAME_INIT:
                case PLACE_BALL:
                case ADJUST_ANGLE:
                case ADJUST_SPIN:
                case PULL_BACK:
                case SHOOTING:
                case SHOW_MESSAGE:
                    enterGameState();
                    break;
            }
        }
        catch(IOException e)
        {
            // A load failure goes to handleError, and the new state is kept.
            handleError(e);
        }

        // Every state change forces a repaint, even into a state that draws nothing.
        needsRepaint=true;
    }

    private static void loadStateAssets() throws IOException
    {
        // Each splash starts its timeout from zero.
        stateTimer=0;

        switch(state)
        {
            case INTRO1:
                // borderImage is loaded only here; it outlives the splash because
                // releaseSplashAssets drops only bgImage.
                bgImage=Image.createImage("/1.png");
                borderImage=Image.createImage("/border.png");
                break;
            case INTRO2:
                bgImage=Image.createImage("/2.png");
                break;
            case INTRO3:
                bgImage=Image.createImage("/game.png");
                break;
        }
    }

    private static void releaseSplashAssets()
    {

        bgImage=null;
        // Asks the VM to collect the dropped picture before the next state loads its own.
        System.gc();
    }

    private static void finishSplash()
    {
        // Reached from any of the three splash screens on the first key, before the switch to the
        // main menu.
        canvas.onSplashEnd();

        changeState(MAIN_MENU);
    }

    private static void advanceSplash()
    {
        stateTimer++;

        // Ten frames, 1.25 s at the loop's rate, for each timed splash; INTRO3 has no branch here
        // and stays until a key.
        if(stateTimer>=10)
        {
            if(state==INTRO1)
            {
                changeState(INTRO2);
            }
            else if(state==INTRO2)
            {
                changeState(INTRO3);
            }
        }
    }

    private static void drawSplash(Graphics g)
    {
        // The first two splashes sit on white, and the last one on the framed green background.
        if(state!=INTRO3)
        {
            g.setColor(0xFFFFFF);
            g.fillRect(0,0,SCREEN_WIDTH,SCREEN_HEIGHT);
        }
        else
        {
            drawBorderedBackground(g);
        }

        // Centred: for example, a 120 px wide picture starts at x (176 - 120) / 2 = 28.
        g.drawImage(bgImage,
            (SCREEN_WIDTH-bgImage.getWidth())/2,
            (SCREEN_HEIGHT-bgImage.getHeight())/2,
            Graphics.TOP|Graphics.LEFT);
    }

    private static void drawBorderedBackground(Graphics g)
    {
        // Paints a dark red frame, a green field inset 5 px and an outline at 2 px, then the four
        // 12×12 quadrants of borderImage as corner pieces, reading the image as a 24×24 sheet of
        // four corners.
        g.setColor(0x6B0000);
        g.fillRect(0,0,SCREEN_WIDTH,SCREEN_HEIGHT);
        g.setColor(0x12A004);
        g.fillRect(5,5,SCREEN_WIDTH-10,SCREEN_HEIGHT-10);
        g.setColor(0xBB2200);
        g.drawRect(2,2,SCREEN_WIDTH-5,SCREEN_HEIGHT-5);
        drawSprite(g,borderImage,0,0,0,0,12,12);
        drawSprite(g,borderImage,SCREEN_WIDTH-12,0,12,0,12,12);
        drawSprite(g,borderImage,0,SCREEN_HEIGHT-12,0,12,12,12);
        drawSprite(g,borderImage,SCREEN_WIDTH-12,SCREEN_HEIGHT-12,12,12,12,12);
    }

    private static void loadMenuAssets() throws IOException
    {
        // Each menu opens on its first item, and its list and both images are rebuilt even when
        // coming from another menu.
        menuIndex=0;

        switch(state)
        {
            case MAIN_MENU:
                menuItems=new String[4];
                menuItems[0]="单人游戏";
                menuItems[1]="双人游戏";
                menuItems[2]="帮助";
                menuItems[3]="退出";
                break;
            case MODE_MENU:
                menuItems=new String[3];
                menuItems[0]="简单";
                menuItems[1]="一般";
                menuItems[2]="困难";
                break;
            case HELP_MENU:
                menuItems=new String[3];
                menuItems[0]="游戏规则";
                menuItems[1]="操作方法";
                menuItems[2]="客服信息";
                break;
        }

        menuButtonImage=Image.createImage("/menu.png");
        titleImage=Image.createImage("/title.png");
    }

    private static void releaseMenuAssets()
    {
        menuItems=null;
        menuButtonImage=null;
        titleImage=null;
        System.gc();
    }

    private static void handleMenuKey()
    {
        // UP and DOWN move the highlight and stop at the ends without wrapping; every other key
        // goes to the per-menu action.
        if(pendingKey==ControlKey.UP)
        {
            if(menuIndex>0)
            {
                menuIndex--;
                needsRepaint=true;
            }
        }
        else if(pendingKey==ControlKey.DOWN)
        {
            if(menuIndex<menuItems.length-1)
            {
                menuIndex++;
                needsRepaint=true;
            }
        }
        else
        {
            switch(state)
            {
                case MAIN_MENU:
                    if(pendingKey==ControlKey.OK||pendingKey==ControlKey.SELECT)
                    {
                        // Index 0 leads through the difficulty menu, while index 1 starts a
                        // two-player game at once with gameMode 1.
                        switch(menuIndex)
                        {
                            case 0:
                                changeState(MODE_MENU);
                                break;
                            case 1:
                                gameMode=1;
                                changeState(GAME_INIT);
                                break;
                            case 2:
                                changeState(HELP_MENU);
                                break;
                            case 3:
                                // Exiting only clears running; the thread ends after this frame
                                // and destroys the midlet.
                                stopGame();
                                break;
                        }
                    }
                    break;
                case MODE_MENU:
                    if(pendingKey==ControlKey.OK||pendingKey==ControlKey.SELECT)
                    {
                        // Single player always begins at round 0 with the chosen difficulty index
                        // 0 to 2.
                        gameMode=0;
                        difficulty=menuIndex;
                        round=0;
                        changeState(GAME_INIT);
                    }
                    else if(pendingKey==ControlKey.MENU)
                    {
                        changeState(MAIN_MENU);
                    }
                    break;
                case HELP_MENU:
                    if(pendingKey==ControlKey.OK||pendingKey==ControlKey.SELECT)
                    {
                        // Each topic becomes one wrapped page. In the source text each '//' ends
                        // the line and also leaves one empty line between paragraphs.
                        helpTexts=new String[1][];
                        switch(menuIndex)
                        {
                            case 0:
                                helpTexts[0]=splitText(
                                    "示例桌球采用标准的九球规则："+
                                    "//开球选手在开球线后，自由选择开球位置，并从一号彩球开始打起。台面上的目标球永远是最小号码的彩球，依序把九号球打进袋者获胜。"+
                                    "//如果主球未碰触目标球或者主球落袋，则算犯规，对手可以把主球拿到对自己最有利的位置上击球。"+
                                    "//如果在击打目标球后，利用彩球或主球撞击其它彩球进袋，算有效进球，可继续击球。如果撞击九号球进袋则算获胜。");
                                break;
                            case 1:
                                helpTexts[0]=splitText(
                                    "操作方法："+
                                    "//置球：方向键调整置球点，确定键置球。"+
                                    "//击球角度：方向键调整角度，确定键选择。"+
                                    "//击球点：方向键调整击球点，确定键选择。"+
                                    "//力度：确定键击球。"+
                                    "//取消键：离开游戏，返回主菜单。");
                                break;
                            case 2:
                                helpTexts[0]=splitText(
                                    "客服电话：010-12345678//客服信箱：help@pool.example//公司主页：www.pool.example");
                                break;
                        }
                        // Finishing the page and backing out of it both return to the help menu.
                        helpBackState=HELP_MENU;
                        helpDoneState=HELP_MENU;
                        changeState(HELP_TEXT);
                    }
                    else if(pendingKey==ControlKey.MENU)
                    {
                        changeState(MAIN_MENU);
                    }
                    break;
            }
        }
    }

    private static void drawMenu(Graphics g)
    {
        drawBorderedBackground(g);
        drawMenuItems(g);
    }

    private static void drawMenuItems(Graphics g)
    {
        g.drawImage(titleImage,
            (SCREEN_WIDTH-titleImage.getWidth())/2,
            0,
            Graphics.TOP|Graphics.LEFT);

        int itemX=16;
        // Centres four slots of fontHeight+9 px under the title whatever the item count, so
        // three-item menus start in the same place. With a 60 px title and a 16 px font this gives
        // 60 + (208 - 60 - 100) / 2 = 84.
        int itemY=titleImage.getHeight()+
            (SCREEN_HEIGHT-titleImage.getHeight()-(fontHeight+9)*4)/2;
        int itemWidth=SCREEN_WIDTH-2*itemX;
        int itemHeight=fontHeight+6;
        int capWidth=menuButtonImage.getWidth()/2;
        int capHeight=menuButtonImage.getHeight()/2;

        for(int i=0;i<menuItems.length;i++)
        {
            
            // Two overlapping rectangles form a cross and leave the four corners for the rounded
            // cap sprites.
            g.setColor(0x5E20);
            g.fillRect(itemX,itemY+capHeight,itemWidth,itemHeight-capHeight*2);
            g.fillRect(itemX+capWidth,itemY,itemWidth-capWidth*2,itemHeight);

            // The selected item gets a yellow rim 1 px in and a white fill 2 px in, and its text
            // is drawn red instead of white.
            if(i==menuIndex)
            {
                
                g.setColor(0xFFFF00);
                g.fillRect(itemX+capWidth,itemY+1,itemWidth-capWidth*2,itemHeight-2);
                g.setColor(0xFFFFFF);
                g.fillRect(itemX+capWidth,itemY+2,itemWidth-capWidth*2,itemHeight-4);
            }
            drawSprite(g,menuButtonImage,itemX,itemY,0,0,capWidth,capHeight);
            drawSprite(g,menuButtonImage,itemX+itemWidth-capWidth,itemY,capWidth,0,capWidth,capHeight);
            drawSprite(g,menuButtonImage,itemX,itemY+itemHeight-capHeight,0,capHeight,capWidth,capHeight);
            drawSprite(g,menuButtonImage,itemX+itemWidth-capWidth,itemY+itemHeight-capHeight,capWidth,capHeight,capWidth,capHeight);

            if(i==menuIndex)
            {
                g.setColor(0xFF0000);
            }
            else
            {
                g.setColor(0xFFFFFF);
            }
            g.drawString(menuItems[i],itemX+20,itemY+3,Graphics.TOP|Graphics.LEFT);

            // The next item starts fontHeight+9 px lower: the item height plus a 3 px gap.
            itemY+=itemHeight+3;
        }
    }

    private static void resetHelpPage()
    {
        setHelpPage(0);
    }

    private static void releaseHelpText()
    {
        helpTexts=null;
        System.gc();
    }

    private static void handleHelpKey()
    {
        switch(pendingKey)
        {
            case ControlKey.SELECT:
            case ControlKey.RIGHT:
            case ControlKey.OK:
                // Forward keys turn the page, or leave to helpDoneState on the last page; with the
                // single page the help menu builds, the first press leaves.
                if(helpPage<helpTexts.length-1)
                {
                    setHelpPage(helpPage+1);
                    needsRepaint=true;
                }
                else
                {
                    changeState(helpDoneState);
                }
                break;
            case ControlKey.MENU:
                changeState(helpBackState);
                break;
            case ControlKey.UP:
                if(helpScroll>0)
                {
                    // Scrolling moves one whole line at a time.
                    helpScroll=helpScroll-lineHeight;
                    needsRepaint=true;
                }
                break;
            case ControlKey.DOWN:
                // Scrolling down stops once the offset reaches the text height minus the visible
                // height of 208 - lineHeight - 9 px. For example, 15 lines of 18 px give 270 - 181
                // = 89, so the offsets run 0, 18 and so on up to 90 and stop.
                if(helpScroll<helpContentHeight-(SCREEN_HEIGHT-lineHeight-9))
                {
                    helpScroll=helpScroll+lineHeight;
                    needsRepaint=true;
                }
                break;
            case ControlKey.LEFT:
                if(helpPage>0)
                {
                    setHelpPage(helpPage-1);
                    needsRepaint=true;
                }
                break;
        }
    }

    private static void drawHelpText(Graphics g)
    {
        drawBorderedBackground(g);
        // Clips to the area inside the frame, 9 px in on each side, so lines scrolled past it
        // vanish at the border; the clip is reset to the full screen afterwards.
        g.setClip(9,9,SCREEN_WIDTH-18,SCREEN_HEIGHT-18);
        g.setColor(0xFFFFFF);
        int textY=9;
        for(int i=0;i<helpTexts[helpPage].length;i++)
        {
            g.drawString(helpTexts[helpPage][i],9,textY-helpScroll,Graphics.TOP|Graphics.LEFT);
            textY+=lineHeight;
        }
        g.setClip(0,0,SCREEN_WIDTH,SCREEN_HEIGHT);
    }

    private static void setHelpPage(int page)
    {
        // Each page opens scrolled to the top, and its height is its line count times lineHeight.
        helpPage=(byte)page;
        helpContentHeight=helpTexts[helpPage].length*lineHeight;
        helpScroll=0;
    }

    private static String[] splitText(String text)
    {
        // Wraps the text into lines no wider than SCREEN_WIDTH-18 = 158 px, the width inside the
        // help frame, and treats '/' as a forced break.
        Vector lines=new Vector();
        int end=0;
        int i;
        while(end<text.length())
        {
            // Skips a line's leading spaces, and any '/' directly after one of them.
            for(i=end;text.charAt(i)==' ';)
            {
                if(text.charAt(++i)=='/')
                {
                    i++;
                }
            }

            end=findLineEnd(text,i);

            lines.addElement(text.substring(i,end));

            // A '/' that ended the line is consumed. For 'A//B' the first slash ends 'A', and the
            // second starts a line that findLineEnd ends at once, giving 'A', '' and 'B'.
            if(end<text.length()&&text.charAt(end)=='/')
            {
                end++;
            }
        }
        String[] textArray=new String[lines.size()];
        for(i=0;i<textArray.length;i++)
        {
            textArray[i]=(String)lines.elementAt(i);
        }
        return textArray;
    }

    private static int findLineEnd(String text,int start)
    {
        int end=start;
        if("中".equals("E"))
        {
            
            int slash=text.indexOf('/',start);
            int space=text.indexOf(' ',start);
            if(slash==-1||(slash>=space&&space!=-1))
            {
                
                if(space==-1)
                {
                    
                    end=text.length();
                }
                else
                {
                    
                    while(font.substringWidth(text,start,space-start)<
                        SCREEN_WIDTH-18)
                    {
                        end=space;
                        if(space==slash||space==text.length())
                        {
                            break;
                        }
                        
                        space=text.indexOf(' ',space+1);
                        if(slash!=-1&&(slash<space||space==-1))
                        {
                            
                            space=slash;
                        }
                        else
                        {
                            
                            if(space==-1)
                            {
                                space=text.length();
                            }
                        }
                    }
                }
            }
            else
            {
                
                end=slash;
            }
        }
        else
        {
            
            // The first guess assumes every character is as wide as '中'. With 12 px characters
            // that is 158/12 + 1 = 14 characters: 168 px is too wide, so the loop does not grow it
            // and the decrement leaves 13 characters (156 px). With narrower characters the loop
            // grows end until the text no longer fits, then steps back one.
            end+=(SCREEN_WIDTH-18)
                /font.stringWidth("中")+1;
            while(end<=text.length()&&
                font.substringWidth(text,start,end-start)
                <SCREEN_WIDTH-18)
            {
                end++;
            }
            end--;
            // A '/' before that point ends the line early, at the slash itself; otherwise the end
            // is capped at the text length for the last line.
            int slash=text.indexOf('/',start);
            if(slash!=-1&&slash<end)
            {
                end=slash;
            }
            else
            {
                if(text.length()<end)
                {
                    end=text.length();
                }
            }
        }
        return end;
    }

    private static void enterGameState() throws IOException
    {
        // Only GAME_INIT allocates the arrays and loads images; the later phases reset their own
        // counters and inputs on entry.
        switch(state)
        {
            case GAME_INIT:
                // Rows hold x, y, heading and speed in fixed point, and every ball starts on its
                // spot, at rest and on the table.
                ballState=new int[10][4];
                pocketedBy=new int[10];
                for(int i=0;i<10;i++)
                {
                    ballState[i][0]=startPositions[i][0];
                    ballState[i][1]=startPositions[i][1];
                    ballState[i][2]=0;
                    ballState[i][3]=0;
                    pocketedBy[i]=0;
                }
                targetBall=oneBall;
                currentPlayer=1;
                // Only the opening placement keeps the cue ball behind its start line.
                ballInHand=true;
                banner=null;
                movingBalls=new int[10];
                ballImage=Image.createImage("/ball.png");
                ballSheet=Image.createImage("/balls.png");
                numberBallSheet=Image.createImage("/ballm.png");
                tableVImage=Image.createImage("/tablev.png");
                tableHImage=Image.createImage("/tableh.png");
                playerImage=Image.createImage("/player.png");
                aimPointImage=Image.createImage("/point.png");
                powerImage=Image.createImage("/power.png");
                keyImage=Image.createImage("/key.png");
                if(gameMode==0)
                {
                    // The portrait file comes from the difficulty and round; for example,
                    // difficulty 1 and round 2 give '/c12.png'.
                    opponentImage=Image.createImage(
                        "/c"+difficulty+""+round+".png");
                }
                break;
            case PLACE_BALL:
                heldDirection=0;
                stateTimer=0;
                // Every placement, at the opening or after a foul, starts the cue ball on its
                // start spot and back on the table.
                ballState[cueBall][0]=startPositions[cueBall][0];
                ballState[cueBall][1]=startPositions[cueBall][1];
                pocketedBy[cueBall]=0;
                break;
            case ADJUST_ANGLE:
                heldDirection=0;
                stateTimer=0;
                // Spin left by a shot that touched neither a ball nor a cushion is cleared, so a
                // centre-ball shot, the player's or the computer's, plays without it.
                spinPower=0;
                followDivisor=0;
                // The heading starts aimed straight at the target ball's centre.
                ballState[cueBall][2]=angleOf(
                    ballState[targetBall][1]-ballState[cueBall][1],
                    ballState[targetBall][0]-ballState[cueBall][0]);
                break;
            case ADJUST_SPIN:
                spinX=0;
                spinY=0;
                break;
            case PULL_BACK:
                // The gauge starts at its lowest level on each shot.
                powerLevel=0;
                break;
            case SHOOTING:
                // At the start of the shot there has been no contact yet and no object ball
                // pocketed.
                firstContact=-1;
                pottedOwnBall=false;
                break;
            case SHOW_MESSAGE:
                stateTimer=0;
                break;
        }
    }

    private static void releaseGameAssets()
    {
        ballState=null;
        pocketedBy=null;
        banner=null;
        movingBalls=null;
        ballImage=null;
        ballSheet=null;
        numberBallSheet=null;
        tableVImage=null;
        tableHImage=null;
        playerImage=null;
        aimPointImage=null;
        powerImage=null;
        keyImage=null;
        opponentImage=null;
        System.gc();
    }

    private static void tickTransition()
    {
        switch(state)
        {
            case GAME_INIT:
                changeState(PLACE_BALL);
                break;
            case SHOW_MESSAGE:
                stateTimer++;
                // A banner stays for more than 24 frames, just over 3 s; without one the pause is
                // more than 12 frames, about 1.5 s.
                if(stateTimer>3*8||(banner==null&&stateTimer>3*4))
                {
                    changeState(nextState);
                }
                break;
            case CHANGE_SCREEN:
                changeState(MAIN_MENU);
                break;
        }
    }

    private static void drawGame(Graphics g)
    {

        g.setColor(0x1800AD);
        g.fillRect(0,0,SCREEN_WIDTH,SCREEN_HEIGHT);
        g.setColor(0xFF0000);
        // A 34 px red frame sits 1 px around the 32×32 portrait at grid cell (5, 2).
        g.fillRect(gridToScreenX(5)-1,gridToScreenY(2)-1,
            34,34);

        // In single-player messages the portrait follows the result, and pottedOwnBall, set by
        // stepPhysics just before the message, chooses the frame: a computer pot or win shows its
        // frame at x 32, while a player win or the turn passing to the player shows its frame at x
        // 64.
        if(state==SHOW_MESSAGE&&gameMode==0)
        {
            if(currentPlayer==1)
            {
                if(pottedOwnBall)
                {
                    drawSprite(g,playerImage,
                        gridToScreenX(5),gridToScreenY(2),0,0,32,32);
                }
                else
                {
                    drawSprite(g,opponentImage,
                        gridToScreenX(5),gridToScreenY(2),
                        64,0,32,32);
                }
            }
            else
            {
                if(pottedOwnBall)
                {
                    drawSprite(g,opponentImage,
                        gridToScreenX(5),gridToScreenY(2),
                        32,0,32,32);
                }
                else
                {
                    drawSprite(g,playerImage,
                        gridToScreenX(5),gridToScreenY(2),0,0,32,32);
                }
            }
        }
        else
        {
            // Outside messages the portrait shows whose turn it is: player sheet frame 0 for
            // player 1, its frame at x 32 for player 2 in two-player games, and the opponent's
            // first frame for the computer.
            if(currentPlayer==1)
            {
                drawSprite(g,playerImage,
                    gridToScreenX(5),gridToScreenY(2),0,0,32,32);
            }
            else
            {
                if(gameMode==1)
                {
                    drawSprite(g,playerImage,
                        gridToScreenX(5),gridToScreenY(2),32,0,32,32);
                }
                else
                {
                    drawSprite(g,opponentImage,
                        gridToScreenX(5),gridToScreenY(2),0,0,32,32);
                }
            }
        }
        drawTable(g);

        // Each phase draws its side panel and guide. The key-panel arguments are grid cells: (0,
        // 4, 12, 4) lights the middle 48×16 strip while aiming, and all zeros lights nothing while
        // balls move.
        switch(state)
        {
            case PLACE_BALL:
                drawBallRack(g);
                drawKeyPanel(g,0,0,12,12);
                drawAimLine(g);
                break;
            case ADJUST_ANGLE:
                drawBallRack(g);
                drawKeyPanel(g,0,4,12,4);
                drawTrajectory(g);
                break;
            case ADJUST_SPIN:
                drawHitPoint(g);
                drawKeyPanel(g,0,0,12,12);
                drawTrajectory(g);
                break;
            case PULL_BACK:
                drawPowerBar(g);
                drawKeyPanel(g,4,4,4,4);
                drawTrajectory(g);
                break;
            case SHOOTING:
                drawPowerBar(g);
                drawKeyPanel(g,0,0,0,0);
                break;
            case SHOW_MESSAGE:
                drawPowerBar(g);
                drawKeyPanel(g,0,0,0,0);
                break;
        }
        // Balls are drawn after the guide lines, so they sit on top of the dots.
        drawBalls(g);

        if(state==SHOW_MESSAGE&&banner!=null)
        {
            // The banner is centred in a black box padded 5 px on every side.
            int bannerWidth=font.stringWidth(banner);
            int bannerHeight=font.getHeight();
            int bannerX=(SCREEN_WIDTH-bannerWidth)/2;
            int bannerY=(SCREEN_HEIGHT-bannerHeight)/2;
            g.setColor(0x000000);
            g.fillRect(
                bannerX-5,
                bannerY-5,
                bannerWidth+5*2,
                bannerHeight+5*2);
            g.setColor(0xFFFFFF);
            g.drawString(
                banner,
                bannerX,
                bannerY,
                Graphics.TOP|Graphics.LEFT);
        }
    }

    private static void drawTable(Graphics g)
    {
        //台面
        g.setColor(0x128282);
        // The felt spans screen x 80 to 168 and y 24 to 184. The 12 px side rails sit at x 80 and
        // 156, and the 64×8 end rails at x 92, y 24 and y 176. The playing area that
        // tableToScreenX/Y map onto is x 88 to 160, y 32 to 176.
        g.fillRect(gridToScreenX(18),gridToScreenY(0),88,160);
        drawSprite(g,tableVImage,gridToScreenX(18),gridToScreenY(0),0,0,12,160);
        drawSprite(g,tableVImage,gridToScreenX(37),gridToScreenY(0),12,0,12,160);
        drawSprite(g,tableHImage,gridToScreenX(21),gridToScreenY(0),0,0,64,8);
        drawSprite(g,tableHImage,gridToScreenX(21),gridToScreenY(38),0,8,64,8);
    }

    private static void drawBallRack(Graphics g)
    {
        g.drawImage(
            ballSheet,
            gridToScreenX(3),
            gridToScreenY(12),
            Graphics.TOP|Graphics.LEFT);
        for(int i=oneBall;i<nineBall+1;i++)
        {
            if(pocketedBy[i]>0)
            {
                // Pocketed balls fill a 3×3 grid of 16 px cells in ball order, and the source
                // column shows who pocketed each one; ball 5 pocketed by player 2 draws at column
                // 1, row 1, taken from x 16.
                int x=(i-1)%3;
                int y=(i-1)/3;
                drawSprite(g,numberBallSheet,
                    gridToScreenX(3+x*4),
                    gridToScreenY(12+y*4),
                    (pocketedBy[i]-1)*16,
                    0,
                    16,
                    16);
            }
        }
    }

    /**
     * px, py, rx and ry are 4 px grid cells inside the 12×12-cell panel. The orange rectangle is
     * drawn under keyImage and lights the keys that act in the current state.
     */
    private static void drawKeyPanel(Graphics g,int px,int py,int rx,int ry)
    {
        g.setColor(0x08005A);
        g.fillRect(gridToScreenX(3),gridToScreenY(27),12*4,12*4);

        g.setColor(0xFF6B00);
        g.fillRect(gridToScreenX(3+px),gridToScreenY(27+py),rx*4,ry*4);

        g.drawImage(keyImage,gridToScreenX(3),gridToScreenY(27),
            Graphics.TOP|Graphics.LEFT);
    }

    private static void drawBalls(Graphics g)
    {
        for(int i=0;i<ballState.length;i++)
        {
            // While placing or aiming, stateTimer counts 0 to 7 and the target ball is hidden on
            // counts 5 to 7, so it blinks three frames in eight.
            if((state==PLACE_BALL||state==ADJUST_ANGLE)&&
                i==targetBall&&stateTimer>4)
            {
                //置球和瞄准时目标球闪烁
            }
            else
            {
                if(pocketedBy[i]==0)
                {
                    // ballState holds the centre. Because y grows upward on screen, (x - r, y + r)
                    // maps to the sprite's top-left, and ball i's sprite sits at x i*4 in
                    // ballImage.
                    drawSprite(g,ballImage,
                        tableToScreenX(ballState[i][0]-ballRadius),
                        tableToScreenY(ballState[i][1]+ballRadius),i*4,0,4,4);
                }
            }
        }
    }

    private static int gridToScreenX(int x)
    {
        // A 4 px grid with its origin at screen (8, 24), used for panels and frames.
        return 4*x+8;
    }

    private static int gridToScreenY(int y)
    {
        return 4*y+24;
    }

    private static int tableToScreenX(int x)
    {
        // A table unit is 4 px; x = 0 maps to screen x 88 and the 18-unit width to 160.
        return 80+MathUtil.toInt(x*4)+8;
    }

    private static int tableToScreenY(int y)
    {
        // y is flipped: y = 0 maps to screen 176 and the 36-unit length to 32, so a larger y is
        // higher on screen.
        return 152-MathUtil.toInt(y*4)+24;
    }

    /**
     * Returns the angle of the vector (x, y), from 0 to 2π; the arguments come y first, as in
     * atan2.
     */
    private static int angleOf(int y,int x)
    {
        // Nearly vertical vectors, with x within epsilon and smaller than y, snap to π/2 or 3π/2,
        // and nearly horizontal ones to 0 or π; a zero vector gives 0.
        if(Math.abs(x)<epsilon&&Math.abs(x)<Math.abs(y))
        {

            return (y>=0)?quarterTurn:threeQuarterTurn;
        }
        else if(Math.abs(y)<epsilon)
        {

            return (x>=0)?0:halfTurn;
        }
        else
        {

            // atan2 runs on absolute values to get the first-quadrant angle, which is then
            // reflected into the vector's quadrant: for x = -1, y = 1 it is π/4 and the result is
            // π - π/4 = 3π/4, and for x = -1, y = -1 the result is 5π/4.
            int angle=normalizeAngle(MathUtil.atan2(Math.abs(y),Math.abs(x)));
            if(x>0)
            {
                return y<0?(fullTurn-angle):angle;
            }
            else
            {

                return y<0?(halfTurn+angle):(halfTurn-angle);
            }
        }
    }

    /**
     * Brings an angle into 0 to 2π, keeping 2π itself; for example, -π/2 becomes 3π/2.
     */
    private static int normalizeAngle(int angle)
    {
        while(angle<0)
        {
            angle+=fullTurn;
        }
        while(angle>fullTurn)
        {
            angle-=fullTurn;
        }
        return angle;
    }

    private static void placeCueBallKey()
    {
        // Keys act only on a human turn; while the computer places the ball in single-player mode
        // every key, MENU included, is dropped.
        if(gameMode!=0||currentPlayer!=2)
        {
            switch(pendingKey)
            {
                case ControlKey.SELECT:
                case ControlKey.OK:
                    // Confirming ends ball-in-hand for the rest of the game, so placements after
                    // fouls may use the whole table.
                    ballInHand=false;
                    changeState(ADJUST_ANGLE);
                    break;
                case ControlKey.MENU:
                    changeState(CHANGE_SCREEN);
                    break;
                case ControlKey.UP:
                    int newY=ballState[cueBall][1]
                        +unit/4;
                    // While ballInHand is set, the ball may move up only while it stays below its
                    // start line; once it is cleared it can go up to the far cushion. All limits
                    // apply to the centre, and a press moves a quarter unit, one pixel.
                    if(newY<startPositions[cueBall][1]||
                        !ballInHand&&newY<tableHeight)
                    {
                        ballState[cueBall][1]=newY;
                        needsRepaint=true;
                    }
                    heldDirection=MOVE_UP;
                    break;
                case ControlKey.DOWN:
                    newY=ballState[cueBall][1]
                        -unit/4;
                    if(newY>0)
                    {
                        ballState[cueBall][1]=newY;
                        needsRepaint=true;
                    }
                    heldDirection=MOVE_DOWN;
                    break;
                case ControlKey.LEFT:
                    int newX=ballState[cueBall][0]
                        -unit/4;
                    if(newX>0)
                    {
                        ballState[cueBall][0]=newX;
                        needsRepaint=true;
                    }
                    heldDirection=ANGLE_LEFT;
                    break;
                case ControlKey.RIGHT:
                    newX=ballState[cueBall][0]
                        +unit/4;
                    if(newX<tableWidth)
                    {
                        ballState[cueBall][0]=newX;
                        needsRepaint=true;
                    }
                    heldDirection=ANGLE_RIGHT;
                    break;
           }
            // Released-key codes UP..RIGHT (3..6) line up with MOVE_UP..ANGLE_RIGHT (1..4) once 3
            // and 1 are subtracted. Releasing the direction being held therefore stops the
            // continuous move, and renumbering either set breaks this.
            if((pendingRelease-3)==(heldDirection-1))
            {
                heldDirection=0;
            }
        }
    }

    private static void moveCueBallHeld()
    {
        if(gameMode!=0||currentPlayer!=2)
        {
            // Blink counter for the target ball, cycling 0 to 7.
            stateTimer++;
            if(stateTimer>7)
            {
                stateTimer=0;
            }

            needsRepaint=true;
            // A held direction moves half a unit, 2 px, every frame, twice a single press's step,
            // with the same limits as placeCueBallKey.
            switch(heldDirection)
            {
                case MOVE_UP:
                    int newY=ballState[cueBall][1]
                        +unit/2;
                    if(newY<startPositions[cueBall][1]||
                        !ballInHand&&newY<tableHeight)
                    {
                        ballState[cueBall][1]=newY;
                        needsRepaint=true;
                    }
                    break;
                case MOVE_DOWN:
                    newY=ballState[cueBall][1]
                        -unit/2;
                    if(newY>0)
                    {
                        ballState[cueBall][1]=newY;
                        needsRepaint=true;
                    }
                    break;
                case ANGLE_LEFT:
                    int newX=ballState[cueBall][0]
                        -unit/2;
                    if(newX>0)
                    {
                        ballState[cueBall][0]=newX;
                        needsRepaint=true;
                    }
                    break;
                case ANGLE_RIGHT:
                    newX=ballState[cueBall][0]
                        +unit/2;
                    if(newX<tableWidth)
                    {
                        ballState[cueBall][0]=newX;
                        needsRepaint=true;
                    }
                    break;
            }
        }
        else
        {
            // Computer placement: on the first frame the cue ball goes two units from the target
            // on both axes, on the side toward the table's centre, and the turn waits until
            // stateTimer passes 5, six frames, before aiming. A target at (4, 27) puts the cue
            // ball at (6, 25).
            if(stateTimer==0)
            {
                if(ballState[targetBall][0]<tableWidth/2)
                {
                    ballState[cueBall][0]=
                        ballState[targetBall][0]+unit*2;
                }
                else
                {
                    ballState[cueBall][0]=
                        ballState[targetBall][0]-unit*2;
                }
                if(ballState[targetBall][1]<tableHeight/2)
                {
                    ballState[cueBall][1]=
                        ballState[targetBall][1]+unit*2;
                }
                else
                {
                    ballState[cueBall][1]=
                        ballState[targetBall][1]-unit*2;
                }
                needsRepaint=true;
            }
            stateTimer++;
            if(stateTimer>5)
            {
                changeState(ADJUST_ANGLE);
            }
        }
    }

    private static void drawHitPoint(Graphics g)
    {
        // Shows the cue-ball face on a white 48×48 panel at screen (20, 72) with an 8×8 red marker
        // that starts centred at (40, 92). Axis positions ±2 shift it 16 px and the diagonal ±1
        // positions 12 px per axis, so the eight ring spots lie 16 to 17 px from the centre.
        g.setColor(0xFFFFFF);
        g.fillRect(gridToScreenX(3),gridToScreenY(12),12*4,12*4);

        int x=gridToScreenX(8);
        int y=gridToScreenY(17);
        switch(spinX)
        {
            case -2:
            case 2:
                x+=spinX*2*4;
                break;
            case -1:
            case 1:
                x+=spinX*3*4;
                break;
        }
        switch(spinY)
        {
            case -2:
            case 2:
                y+=spinY*2*4;
                break;
            case -1:
            case 1:
                y+=spinY*3*4;
                break;
        }
        g.setColor(0xFF0000);
        g.fillRect(x,y,8,8);

        g.drawImage(aimPointImage,
            gridToScreenX(3),
            gridToScreenY(12),
            Graphics.TOP|Graphics.LEFT);
    }

    private static void releaseShot()
    {
        // As in the other shot phases, keys are ignored on the computer's turn.
        if(gameMode!=0||currentPlayer!=2)
        {

            if(pendingKey==ControlKey.SELECT||pendingKey==ControlKey.OK)
            {
                // Speed scales with the gauge in thirtieths of maxPower: level 0 gives a sixth of
                // a unit per frame, level 14 gives 2.5 units and level 29 the full 5.
                ballState[cueBall][3]=
                    maxPower*(powerLevel+1)/30;
                changeState(SHOOTING);
            }
            else if(pendingKey==ControlKey.MENU)
            {
                changeState(CHANGE_SCREEN);
            }
        }
    }

    private static void updatePowerGauge()
    {
        // The gauge rises one step a frame and wraps from 29 to 0, so a full sweep takes 30
        // frames, 3.75 s, and the moment of the press sets the power.
        powerLevel++;
        if(powerLevel>=30)
        {
            powerLevel=0;
        }
        needsRepaint=true;
    }

    private static void drawPowerBar(Graphics g)
    {
        // Crops powerImage to 56*(powerLevel+1)/30 px: 1 px at level 0, 56 px at level 29, and 42
        // px at the computer's fixed level 22; the outline is the full 56×24 box.
        drawSprite(g,powerImage,
            gridToScreenX(2),gridToScreenY(18),0,0,
            56*(powerLevel+1)/30,24);

        g.setColor(0xF7EF00);
        g.drawRect(gridToScreenX(2),gridToScreenY(18),
            55,23);
    }

    private static void dismissMessage()
    {
        // Other keys are dropped; rolling balls and the message timer carry on by themselves.
        if(pendingKey==ControlKey.MENU)
        {
            changeState(CHANGE_SCREEN);
        }
    }

    /**
     * One physics frame while any ball moves; once all have stopped, it judges the shot and queues
     * the outcome message.
     */
    private static void stepPhysics()
    {
        // Rebuilt every frame, fastest first, so faster balls resolve their collisions before
        // slower ones.
        collectMovingBalls();

        if(movingCount>0)
        {
            // movingCount is read on every pass, so a ball set moving by a collision earlier in
            // this loop is appended and moved within the same frame.
            for(int i=0;i<movingCount;i++)
            {
                // Friction is taken before the move, so a ball's step this frame is its speed less
                // unit/8.
                ballState[movingBalls[i]][3]-=friction;
                if(movingBalls[i]==cueBall)
                {
                    // Side spin turns the cue ball's heading by a fixed amount every frame until a
                    // cushion or a collision clears spinPower.
                    ballState[cueBall][2]+=spinPower;
                }

                // A ball meets at most one other ball per frame: the one whose contact comes
                // soonest along this frame's travel, with pocketed balls skipped.
                int minCollisionTime=Integer.MAX_VALUE;
                int nearestBall=-1;
                for(int j=0;j<ballState.length;j++)
                {
                    if(movingBalls[i]!=j)
                    {
                        if(pocketedBy[j]==0)
                        {
                            int collisionTime=predictCollision(movingBalls[i],j);
                            if(collisionTime<minCollisionTime)
                            {
                                nearestBall=j;
                                minCollisionTime=collisionTime;
                            }
                        }
                    }
                }
                if(nearestBall>-1)
                {
                    // At the start of a shot only the cue ball has speed, so the first collision
                    // recorded is the cue ball's first contact, which decides whether the shot is
                    // a foul.
                    if(firstContact==-1)
                    {
                        firstContact=nearestBall;
                    }
                    // resolveCollision moves the ball only as far as the contact point, so the
                    // rest of this frame's travel is not used.
                    resolveCollision(movingBalls[i],nearestBall,minCollisionTime);
                }
                else
                {
                	
                    // Free travel: the speed along the heading, split into x and y with
                    // fixed-point multiplies.
                    ballState[movingBalls[i]][0]+=
                        MathUtil.mul(
                            MathUtil.cos(
                                ballState[movingBalls[i]][2]),
                            ballState[movingBalls[i]][3]);
                    ballState[movingBalls[i]][1]+=
                        MathUtil.mul(
                            MathUtil.sin(
                                ballState[movingBalls[i]][2]),
                            ballState[movingBalls[i]][3]);
                }

                // Cushions are checked after the move, which pulls the ball back inside before the
                // pocket test.
                bounceOffCushions(movingBalls[i]);
                checkPockets(movingBalls[i]);
            }
            needsRepaint=true;
        }
        else
        {
            // A foul is a pocketed cue ball or a first contact other than the target, which
            // includes touching nothing (-1).
            boolean foul=(pocketedBy[cueBall]>0||firstContact!=targetBall);
            // The new target is the lowest-numbered ball left, or 10 if all are down, where the
            // loop's bound stops it.
            targetBall=oneBall;
            while(targetBall<10&&pocketedBy[targetBall]>0)
            {
                targetBall++;
            }
            
            // The nine dropping on a legal shot wins for the player who shot, even when another
            // ball knocked it in.
            if(!foul&&pocketedBy[nineBall]>0)
            {
                if(gameMode==0)
                {
                    if(currentPlayer==1)
                    {
                        banner="你赢了！！！";
                        
                        pottedOwnBall=false;
                        // Beating opponents 0 and 1 goes on to the next through GAME_INIT, which
                        // rebuilds the rack and loads the next portrait; beating the third returns
                        // to the menu.
                        if(round<2)
                        {
                            round++;
                            nextState=GAME_INIT;
                        }
                        else
                        {
                            nextState=CHANGE_SCREEN;
                        }
                        canvas.playSound(2);
                    }
                    else
                    {
                        banner="你输了。";
                        
                        pottedOwnBall=true;
                        nextState=CHANGE_SCREEN;
                        canvas.playSound(3);
                    }
                }
                else
                {
                     if(currentPlayer==1)
                     {
                        banner="1号赢了！";
                     }
                     else
                     {
                        banner="2号赢了！";
                     }
                     nextState=CHANGE_SCREEN;
                     canvas.playSound(2);
                }
                changeState(SHOW_MESSAGE);
            }
            else
            {
                if(foul)
                {
                    // The other player takes the turn with the ball in hand, starting from
                    // PLACE_BALL.
                    currentPlayer=3-currentPlayer;
                    if(pocketedBy[nineBall]>0)
                    {
                        // A nine pocketed on a foul is respotted at the one ball's start spot, (9,
                        // 27).
                        ballState[nineBall][0]=startPositions[oneBall][0];
                        ballState[nineBall][1]=startPositions[oneBall][1];
                        pocketedBy[nineBall]=0;
                        // With balls 1 to 8 down, the nine is the target again.
                        targetBall=Math.min(targetBall,nineBall);
                    }
                    // pottedOwnBall is reset for the single-player handover to player 1, so the
                    // message shows the computer's frame at x 64.
                    if(gameMode==0&&currentPlayer==1)
                    {
                        pottedOwnBall=false;
                        nextState=PLACE_BALL;
                        banner="犯规！";
                        changeState(SHOW_MESSAGE);
                    }
                    else
                    {
                    	nextState=PLACE_BALL;
                        banner="犯规！";
                        changeState(SHOW_MESSAGE);
                    }
                }
                else
                {
                    // A legal shot that pocketed nothing passes the turn straight to aiming, with
                    // the balls left where they stopped.
                    if(!pottedOwnBall)
                    {
                        currentPlayer=3-currentPlayer;
                        if(gameMode==0&&currentPlayer==1)
                        {
                            pottedOwnBall=false;
                            nextState=ADJUST_ANGLE;
                            banner="失误";
                            changeState(SHOW_MESSAGE);
                        }
                        else
                        {
                            nextState=ADJUST_ANGLE;
                            banner="失误";
                            changeState(SHOW_MESSAGE);
                        }
                    }
                    else
                    {
                        // Pocketing an object ball keeps the same player at the table.
                        if(gameMode==0&&currentPlayer==2)
                        {
                            pottedOwnBall=true;
                            nextState=ADJUST_ANGLE;
                            banner="打进！";
                            changeState(SHOW_MESSAGE);
                        }
                        else
                        {
                            nextState=ADJUST_ANGLE;
                            banner="打进！";
                            changeState(SHOW_MESSAGE);
                        }
                    }
                }
            }
        }
    }

    private static void collectMovingBalls()
    {
        //按速度从快到慢排列运动中的球
        movingCount=0;
        for(int i=0;i<ballState.length;i++)
        {
            // A ball keeps moving only while its speed exceeds friction; every other ball,
            // pocketed ones included, has its speed zeroed.
            if(pocketedBy[i]==0&&ballState[i][3]>friction)
            {
                int j=0;
                // Insertion sort: the ball goes before the first entry that is no faster, and the
                // tail shifts right. Ties put the later index first; for speeds cue 3, ball 4 at 2
                // and ball 7 at 3, the order is 7, 0, 4.
                for(;j<movingCount;j++)
                {
                    if(ballState[i][3]>=ballState[movingBalls[j]][3])
                    {
                        break;
                    }
                }
                for(int k=movingCount;k>j;k--)
                {
                    movingBalls[k]=movingBalls[k-1];
                }
                movingBalls[j]=i;
                movingCount++;
            }
            else
            {
                ballState[i][3]=0;
            }
        }
    }

    /**
     * Returns how far ball1 must travel along its heading until its centre is one unit, a
     * diameter, from ball2's, or Integer.MAX_VALUE if that does not happen within this frame's
     * speed.
     */
    private static int predictCollision(int ball1, int ball2)
    {
        int result=Integer.MAX_VALUE;

        int dx=ballState[ball2][0]
            -ballState[ball1][0];
        int dy=ballState[ball2][1]
            -ballState[ball1][1];

        int distance=MathUtil.sqrt(
            MathUtil.mul(dx,dx)
            +MathUtil.mul(dy,dy));
        // Balls farther away than this frame's travel plus a diameter cannot be reached and are
        // skipped.
        if(distance<ballState[ball1][3]+unit)
        {
            int angle=angleOf(dy,dx);

            // Folds the angle between the heading and the line of centres into 0 to π; from π/2
            // on, ball1 is moving away and cannot hit.
            int collisionAngle=normalizeAngle(ballState[ball1][2]-angle);
            if(collisionAngle>halfTurn)
            {
                collisionAngle=fullTurn-collisionAngle;
            }

            if(collisionAngle<quarterTurn)
            {
                // distance·cos is how far ahead ball2's centre lies along the path, and
                // distance·sin is how far it sits off the path.
                int time=MathUtil.mul(
                    distance,
                    MathUtil.cos(
                        collisionAngle));

                int separation=MathUtil.mul(
                    distance,
                    MathUtil.sin(
                        collisionAngle));

                // Contact needs the centres to pass within one diameter, less epsilon so that
                // grazes are ignored. The back-off sqrt(unit - offset²), where unit is also one
                // squared in fixed point, puts the stop where the gap is exactly one unit. Head-on
                // and 3 units away, that is 3 - 1 = 2, a hit if the speed exceeds 2.
                if(separation<unit-epsilon)
                {
                    time-=MathUtil.sqrt(
                        unit-MathUtil.mul(
                            separation,
                            separation));
                    if(time<ballState[ball1][3])
                    {
                        result=time;
                    }
                }
            }
        }

        return result;
    }

    private static void resolveCollision(int ball1,int ball2,int time)
    {

        // Moves ball1 forward to the contact point.
        ballState[ball1][0]+=MathUtil.mul(time,
            MathUtil.cos(ballState[ball1][2]));
        ballState[ball1][1]+=MathUtil.mul(time,
            MathUtil.sin(ballState[ball1][2]));

        // ball2 leaves along the line of centres, and ball1 turns 90° off that line toward the
        // side its heading was on.
        int angle=angleOf(
            ballState[ball2][1]-ballState[ball1][1],
            ballState[ball2][0]-ballState[ball1][0]);
        int collisionAngle=normalizeAngle(ballState[ball1][2]-angle);
        int newDirection;

        if(collisionAngle<halfTurn)
        {

            newDirection=normalizeAngle(angle+quarterTurn);
        }
        else
        {

            collisionAngle=fullTurn-collisionAngle;
            newDirection=normalizeAngle(angle-quarterTurn);
        }

        // Equal-mass split: ball2 takes the speed along the line of centres, v·cos θ, and ball1
        // keeps the perpendicular part, v·sin θ. Head-on (θ = 0) the cue ball stops dead and the
        // object ball takes all the speed; at θ = 30° they get 0.87v and 0.5v.
        int speed2=MathUtil.mul(ballState[ball1][3],
            MathUtil.cos(collisionAngle));

        int speed1=MathUtil.mul(ballState[ball1][3],
            MathUtil.sin(collisionAngle));

        // Cue-ball follow or draw adds speed/followDivisor along the original heading to the
        // deflected vector. followDivisor 2 or 4 rolls it on by half or a quarter of the speed, and
        // -2 or -4 pulls it back by the same. The spin is then spent.
        if(ball1==cueBall)
        {
            // followDivisor 0 means no top or back spin, and the check also guards the divisions.
            if(followDivisor!=0)
            {
                int spin1X=MathUtil.mul(
                    speed1,
                    MathUtil.cos(newDirection));
                int spin1Y=MathUtil.mul(
                    speed1,
                    MathUtil.sin(newDirection));
                int spin2X=MathUtil.mul(
                    ballState[ball1][3]/followDivisor,
                    MathUtil.cos(ballState[ball1][2]));
                int spin2Y=MathUtil.mul(
                    ballState[ball1][3]/followDivisor,
                    MathUtil.sin(ballState[ball1][2]));
                // Vector sum of the deflected motion and the spin term. Head-on with followDivisor
                // 2 this is 0 + v/2 straight on; with -2 the sum points backward, so angleOf
                // reverses the heading and the cue ball draws back at v/2.
                spin1X+=spin2X;
                spin1Y+=spin2Y;
                newDirection=angleOf(spin1Y,spin1X);
                speed1=MathUtil.sqrt(
                    MathUtil.mul(spin1X,spin1X)+
                    MathUtil.mul(spin1Y,spin1Y));
            }
            // Side spin is cleared too, so the path stops curving after the first contact.
            spinPower=0;
            followDivisor=0;
        }

        ballState[ball1][2]=newDirection;
        ballState[ball1][3]=speed1;
        ballState[ball2][2]=angle;
        ballState[ball2][3]=speed2;

        // ball2 joins this frame's moving list if it is absent, so the main loop moves it later in
        // the same frame; a ball already listed, even one already processed, is not added again.
        boolean notMoving=true;
        for(int i=0;i<movingCount;i++)
        {
            if(movingBalls[i]==ball2)
            {
                notMoving=false;
                break;
            }
        }
        if(notMoving)
        {
            movingBalls[movingCount]=ball2;
            movingCount++;
        }
    }

    private static void bounceOffCushions(int ball)
    {
        boolean hitCushion=false;

        // Side cushions reflect the heading about the vertical: a below π becomes π - a, otherwise
        // 3π - a, so 5π/4 (down-left) becomes 7π/4 (down-right). The ball is clamped to touch the
        // cushion.
        if(ballState[ball][0]<ballRadius)
        {
            ballState[ball][0]=ballRadius;
            if(ballState[ball][2]<halfTurn)
            {
                ballState[ball][2]=halfTurn-ballState[ball][2];
            }
            else
            {
                ballState[ball][2]=threeQuarterTurn*2-ballState[ball][2];
            }
            hitCushion=true;
        }
        if(ballState[ball][0]>tableWidth-ballRadius)
        {
            ballState[ball][0]=tableWidth-ballRadius;
            if(ballState[ball][2]<halfTurn)
            {
                ballState[ball][2]=halfTurn-ballState[ball][2];
            }
            else
            {
                ballState[ball][2]=threeQuarterTurn*2-ballState[ball][2];
            }
            hitCushion=true;
        }
        // End cushions reflect about the horizontal with 2π - a, so π/4 becomes 7π/4.
        if(ballState[ball][1]<ballRadius)
        {
            ballState[ball][1]=ballRadius;
            ballState[ball][2]=fullTurn-ballState[ball][2];
            hitCushion=true;
        }
        if(ballState[ball][1]>tableHeight-ballRadius)
        {
            ballState[ball][1]=tableHeight-ballRadius;
            ballState[ball][2]=fullTurn-ballState[ball][2];
            hitCushion=true;
        }
        // A cushion ends any spin on the cue ball, so follow or draw acts only if the cue ball
        // reaches a ball first.
        if(hitCushion&&ball==cueBall)
        {
            spinPower=0;
            followDivisor=0;
        }
    }

    private static void checkPockets(int ball)
    {
        for(int i=0;i<pocketPositions.length;i++)
        {
            int dx=ballState[ball][0]
                -pocketPositions[i][0];
            int dy=ballState[ball][1]
                -pocketPositions[i][1];
            // The squared distance to a pocket centre is compared with 2 square units, so a pocket
            // catches centres within √2 ≈ 1.41 units. A ball clamped at x = 0.5 against the long
            // cushion is 0.83 from the middle pocket's x, so it drops when within about 1.14 units
            // of the table's midpoint along that cushion.
            if(MathUtil.mul(dx,dx)+
                MathUtil.mul(dy,dy)<unit*2)
            {
                // Records the shooting player whichever ball knocked it in; the ball stays where
                // it is but is skipped by collisions and drawBalls, and it is marked in the rack
                // panel.
                pocketedBy[ball]=currentPlayer;
                // Only object balls keep the turn; a dropped cue ball is judged as a foul once the
                // balls stop.
                if(ball!=cueBall)
                {
                    pottedOwnBall=true;
                }
                canvas.playSound(1);
            }
        }
    }

    private static void updateAimAngle()
    {
        if(gameMode!=0||currentPlayer!=2)
        {
            stateTimer++;
            if(stateTimer>7)
            {
                stateTimer=0;
            }

            needsRepaint=true;

            
            // Held LEFT turns the aim π/60, 3° a frame, counter-clockwise on screen, and held
            // RIGHT turns it back.
            if(heldDirection==ANGLE_LEFT)
            {
                ballState[cueBall][2]=normalizeAngle(
                    ballState[cueBall][2]+
                    MathUtil.PI/60);
                needsRepaint=true;
            }
            else if(heldDirection==ANGLE_RIGHT)
            {
                ballState[cueBall][2]=normalizeAngle(
                    ballState[cueBall][2]-
                    MathUtil.PI/60);
                needsRepaint=true;
            }
        }
        else
        {
            // Computer aim picks the corner pocket beyond the target from the cue ball on both
            // axes: target left of and below the cue ball gives pocket 0, left and above gives 2,
            // right and below gives 3, right and above gives 5. The middle pockets are never
            // chosen.
            if(stateTimer==0)
            {
                int pocketNumber;
                if(ballState[targetBall][0]<ballState[cueBall][0])
                {
                    if(ballState[targetBall][1]<ballState[cueBall][1])
                    {
                        pocketNumber=0;
                    }
                    else
                    {
                        pocketNumber=2;
                    }
                }
                else
                {
                    if(ballState[targetBall][1]<ballState[cueBall][1])
                    {
                        pocketNumber=3;
                    }
                    else
                    {
                        pocketNumber=5;
                    }
                }
                // targetAngle points from the pocket to the target. One unit further on, since cos
                // and sin are already in fixed point, is the ghost-ball spot where the cue ball's
                // centre must be at contact, and the cue ball is aimed there.
                int targetAngle=angleOf(
                    ballState[targetBall][1]
                    -pocketPositions[pocketNumber][1],
                    ballState[targetBall][0]
                    -pocketPositions[pocketNumber][0]);
                int pointX=ballState[targetBall][0]
                    +MathUtil.cos(targetAngle);
                int pointY=ballState[targetBall][1]
                    +MathUtil.sin(targetAngle);
                ballState[cueBall][2]=angleOf(
                    pointY-ballState[cueBall][1],
                    pointX-ballState[cueBall][0]);
                needsRepaint=true;
            }
            stateTimer++;
            // After six frames the computer shoots at half power, 2.5 units a frame, with no spin;
            // powerLevel 22 only sets the bar drawn while the balls roll.
            if(stateTimer>5)
            {
                powerLevel=22;
                ballState[cueBall][3]=
                    maxPower/2;
                changeState(SHOOTING);
            }
        }
    }

    private static void adjustShotAngleKey()
    {
        // On the computer's turn every key is dropped here, as in placement.
        if(gameMode!=0||currentPlayer!=2)
        {    
        	switch(pendingKey)
            {
                case ControlKey.SELECT:
                case ControlKey.OK:
                    changeState(ADJUST_SPIN);
                    break;
                case ControlKey.MENU:
                    changeState(CHANGE_SCREEN);
                    break;
                case ControlKey.LEFT:
                    // A single press turns π/90, 2°, and starts the held turn that updateAimAngle
                    // continues at 3° a frame.
                    ballState[cueBall][2]
                        =normalizeAngle(
                        ballState[cueBall][2]
                        +MathUtil.PI/90);
                    needsRepaint=true;
                    heldDirection=ANGLE_LEFT;
                    break;
                case ControlKey.RIGHT:
                    ballState[cueBall][2]
                        =normalizeAngle(
                        ballState[cueBall][2]
                        -MathUtil.PI/90);
                    needsRepaint=true;
                    heldDirection=ANGLE_RIGHT;
                    break;
            }
           // This is the same release to held-direction match as in cue placement. It relies on
           // LEFT/RIGHT being 5/6 and ANGLE_LEFT/ANGLE_RIGHT being 3/4.
           if((pendingRelease-3)==(heldDirection-1))
            {
                heldDirection=0;
            }
        }
    }

    private static void drawAimLine(Graphics g)
    {
        // Two dotted lines through the cue ball's centre, one dot per unit (4 px), across the full
        // table width and length as a guide for placement.
        g.setColor(0xFFFFFF);

        for(int x=epsilon;x<tableWidth;
            x+=unit)
        {
            g.fillRect(tableToScreenX(x),
                tableToScreenY(ballState[cueBall][1]),1,1);
        }
        for(int y=epsilon;y<tableHeight;
            y+=unit)
        {
            g.fillRect(tableToScreenX(ballState[cueBall][0]),
                tableToScreenY(y),1,1);
        }
    }

    private static void drawTrajectory(Graphics g)
    {
        // Dots run from the cue ball along its heading every two units (8 px) until the line
        // leaves the table; cushions and balls neither stop nor bend it.
        g.setColor(0xFFFFFF);

        int lastX=ballState[cueBall][0];
        int lastY=ballState[cueBall][1];
        while(lastX>0&&lastX<tableWidth&&
            lastY>0&&lastY<tableHeight)
        {
            g.fillRect(tableToScreenX(lastX)
                ,tableToScreenY(lastY),1,1);
            lastX+=MathUtil.cos(ballState[cueBall][2])*2;
            lastY+=MathUtil.sin(ballState[cueBall][2])*2;
        }
    }

    private static void handleSpinKey()
    {
        if(gameMode!=0||currentPlayer!=2)
        {
	        switch(pendingKey)
	        {
	            case ControlKey.SELECT:
	            case ControlKey.OK:
	                // degree is π/180, so side spin curves the cue ball one degree per frame
	                // per step of spinX; ±2 gives 2° a frame.
	                spinPower=degree*spinX;
	                if(spinY!=0)
	                {
	                    // spinY values −2, −1, 1 and 2 give followDivisor 2, 4, −4 and −2. Positive
	                    // adds forward roll at impact, and negative draws the ball back.
	                    followDivisor=-4/spinY;
	                }
	                changeState(PULL_BACK);
	                break;
	            case ControlKey.MENU:
	                changeState(CHANGE_SCREEN);
	                break;
	            case ControlKey.UP:
	                // With spinX 0 the marker is on the vertical axis: UP from the centre or the
	                // bottom jumps two steps to the top or the centre, and nothing happens at the
	                // top.
	                if(spinX==0)
	                {
	                    if(spinY>=0)
	                    {
	                        spinY-=2;
	                        needsRepaint=true;
	                    }
	                }
	                else
	                {
	                    // Off the axis the marker walks the ring: from (2, 0) UP gives (1, -1) and
	                    // then (0, -2), and from (1, 1) it gives (2, 0).
	                    spinY--;
	                    if(spinY==0)
	                    {
	                        spinX*=2;
	                    }
	                    else if(spinY==-1)
	                    {
	                        spinX/=2;
	                    }
	                    else
	                    {
	                        spinX=0;
	                    }
	                    needsRepaint=true;
	                }
	                break;
	            case ControlKey.DOWN:
	                // DOWN is the mirror of UP and moves the marker toward the bottom of the ball
	                // along the same ring.
	                if(spinX==0)
	                {
	                    if(spinY<=0)
	                    {
	                        spinY+=2;
	                        needsRepaint=true;
	                    }
	                }
	                else
	                {
	                    spinY++;
	                    if(spinY==0)
	                    {
	                        spinX*=2;
	                    }
	                    else if(spinY==1)
	                    {
	                        spinX/=2;
	                    }
	                    else
	                    {
	                        spinX=0;
	                    }
	                    needsRepaint=true;
	                }
	                break;
	            case ControlKey.LEFT:
	                // LEFT and RIGHT make the same walk with the axes swapped, stepping spinX and
	                // adjusting spinY.
	                if(spinY==0)
	                {
	                    if(spinX>=0)
	                    {
	                        spinX-=2;
	                        needsRepaint=true;
	                    }
	                }
	                else
	                {
	                    spinX--;
	                    if(spinX==0)
	                    {
	                        spinY*=2;
	                    }
	                    else if(spinX==-1)
	                    {
	                        spinY/=2;
	                    }
	                    else
	                    {
	                        spinY=0;
	                    }
	                    needsRepaint=true;
	                }
	                break;
	            case ControlKey.RIGHT:
	                if(spinY==0)
	                {
	                    if(spinX<=0)
	                    {
	                        spinX+=2;
	                        needsRepaint=true;
	                    }
	                }
	                else
	                {
	                    spinX++;
	                    if(spinX==0)
	                    {
	                        spinY*=2;
	                    }
	                    else if(spinX==1)
	                    {
	                        spinY/=2;
	                    }
	                    else
	                    {
	                        spinY=0;
	                    }
	                    needsRepaint=true;
	                }
	                break;
	        }
        }
    }

    /**
     * Draws the width×height cell at (spriteX, spriteY) of a sheet at (screenX, screenY) by
     * clipping to the target rectangle and offsetting the whole image; the clip is left at full
     * screen afterwards.
     */
    private static void drawSprite(Graphics g,Image img,int screenX,int screenY,int spriteX,int spriteY,int width,int height)
    {
        g.setClip(screenX,screenY,width,height);
        g.drawImage(img,screenX-spriteX,screenY-spriteY,Graphics.LEFT|Graphics.TOP);
        g.setClip(0,0,SCREEN_WIDTH,SCREEN_HEIGHT);
    }

    private static void handleError(Exception e)
    {
    }
}
