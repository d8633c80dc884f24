/*
 * Drives the running MIDlet frame by frame. Each test jumps to a state with go, sends keys that
 * take effect in the following tick, and reads PoolGame's private fields to check the intro,
 * menus, aiming, the computer's shot, help pages and pausing. The tests share one static game, so
 * each begins by setting the state it needs.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * One test for each thing a player does, through the MIDlet as the phone starts it.
 */
public class GameTest extends Phone
{
    private static final int unit=MathUtil.toFixed(1);

    @BeforeClass
    public static void startPhone() throws Exception
    {
        start();
    }

    @Test
    public void introShowsTwoTimedScreensThenTheTitleUntilAnyKey() throws Exception
    {
        assertTrue(canvas.getHeight()>=208);
        go("INTRO1");
        // INTRO1 lasts ten frames: it is still showing after nine, and the tenth moves on.
        tick(9);
        assertEquals(get("INTRO1"),get("state"));
        tick(1);
        assertEquals(get("INTRO2"),get("state"));
        tick(10);
        assertEquals(get("INTRO3"),get("state"));
        assertNotNull(get("bgImage"));
        // Fifty more frames change nothing, because INTRO3 waits for a key.
        tick(50);
        assertEquals(get("INTRO3"),get("state"));
        // '*' is no game action: it still ends the intro.
        press('*');
        assertEquals(get("MAIN_MENU"),get("state"));
    }

    @Test
    public void mainMenuHighlightStopsAtTheEndsAndPicks() throws Exception
    {
        go("MAIN_MENU");
        press(UP);
        assertEquals((byte)0,get("menuIndex"));
        for(int i=0;i<5;i++)
        {
            press(DOWN);
        }
        // Five steps down from entry 0 stop at 3, so the highlight does not wrap.
        assertEquals((byte)3,get("menuIndex"));
        press(UP);
        press(SELECT);
        assertEquals(get("HELP_MENU"),get("state"));
        press(MENU);
        // After MENU, FIRE opens the mode menu, so the highlight is back on entry 0.
        press(FIRE);
        assertEquals(get("MODE_MENU"),get("state"));
    }

    @Test
    public void singlePlayComputerPlacesAimsAtTheCornerAndShootsAtHalfPower() throws Exception
    {
        go("MAIN_MENU");
        press(FIRE);
        press(MENU);
        assertEquals(get("MAIN_MENU"),get("state"));
        // Entry 0 opens the mode menu. Its third choice starts single play at difficulty 2 in
        // round 0.
        press(FIRE);
        press(DOWN);
        press(DOWN);
        press(FIRE);
        assertEquals((byte)2,get("difficulty"));
        assertEquals((byte)0,get("round"));
        assertEquals((byte)0,get("gameMode"));
        tick(1);
        assertEquals(get("PLACE_BALL"),get("state"));
        assertNotNull(get("opponentImage"));

        int[][] balls=balls();
        for(int i=2;i<10;i++)
        {
            // Balls 2 to 9 go in a row along y = 2 at x = 1, 3, …, 15, far from ball 1 and the top
            // right corner.
            balls[i][0]=2*i*unit-3*unit;
            balls[i][1]=2*unit;
        }
        set("currentPlayer",2);
        go("PLACE_BALL");
        // The computer's turn: the key does nothing, and the computer puts the cue ball two
        // units from ball 1 at (9, 27) toward the table centre.
        press(UP);
        // (7, 25) is one step of (−2, −2) from ball 1, on the 45° line that runs on through ball 1
        // to the corner at (18, 36).
        assertEquals(7*unit,balls[0][0]);
        assertEquals(25*unit,balls[0][1]);
        // The computer waits five frames before aiming and six more before shooting.
        tick(5);
        assertEquals(get("ADJUST_ANGLE"),get("state"));
        tick(6);
        assertEquals(get("SHOOTING"),get("state"));
        // Through ball 1 to the top right pocket is 45°, at half power.
        assertEquals(MathUtil.PI/4,balls[0][2],MathUtil.PI/180);
        assertEquals(unit*5/2,balls[0][3]);
        tickWhile("SHOOTING");
        // Ball 1 is credited to player 2, and the pot keeps the turn with the computer.
        assertEquals(2,((int[])get("pocketedBy"))[1]);
        assertEquals("打进！",get("banner"));
        assertEquals(2,get("currentPlayer"));
    }

    @Test
    public void twoPlayersShareTheKeypadAndTheWinnerIsNamed() throws Exception
    {
        startTwoPlayerGame();
        set("currentPlayer",2);
        press(DOWN);
        assertEquals(9*unit-unit/4,balls()[0][1]);
        go("SHOOTING");
        set("firstContact",1);
        ((int[])get("pocketedBy"))[9]=2;
        // With ball 1 struck first and the nine dropped by player 2, one frame ends the game with
        // player 2 named.
        tick(1);
        assertEquals("2号赢了！",get("banner"));
        tickWhile("SHOW_MESSAGE");
        tick(1);
        assertEquals(get("MAIN_MENU"),get("state"));
    }

    @Test
    public void aShotPlacesAimsPicksTheHitPointAndPower() throws Exception
    {
        startTwoPlayerGame();
        int[][] balls=balls();
        // The opening placement stays at or below the cue spot.
        press(UP);
        assertEquals(9*unit,balls[0][1]);
        press(DOWN);
        assertEquals(9*unit-unit/4,balls[0][1]);
        // Held: a quarter on the press, then half a unit in each of the two frames.
        hold(DOWN,2);
        // The tap gives 9 − 1/4 = 8.75. The held press then gives 8.5, and two held frames bring
        // it to 7.5.
        assertEquals(7*unit+unit/2,balls[0][1]);
        tick(2);
        assertEquals(7*unit+unit/2,balls[0][1]);
        press(LEFT);
        press(RIGHT);
        press(FIRE);
        assertEquals(get("ADJUST_ANGLE"),get("state"));
        int straight=MathUtil.PI/2;
        assertEquals(straight,balls[0][2]);
        press(LEFT);
        assertEquals(straight+MathUtil.PI/90,balls[0][2]);
        hold(LEFT,2);
        // A tap turns 2° (π/90). Held, the press gives 2° and each held frame 3° (π/60), so π/90·2
        // + π/60·2 in all.
        assertEquals(straight+MathUtil.PI/90*2+MathUtil.PI/60*2,balls[0][2]);
        tick(2);
        press(RIGHT);
        hold(RIGHT,2);
        assertEquals(straight,balls[0][2]);
        press(FIRE);
        // The hit point: up to the top spot, then right to the top right diagonal.
        press(UP);
        press(RIGHT);
        assertEquals((byte)1,get("spinX"));
        assertEquals((byte)-1,get("spinY"));
        press(FIRE);
        // The top right hit point gives followDivisor 4 and one degree of side spin per frame.
        assertEquals(4,get("followDivisor"));
        assertEquals(MathUtil.PI/180,get("spinPower"));
        tick(29);
        // After 29 frames the meter reads 0; after 29 more, FIRE gives a speed of 4.875 units.
        assertEquals((byte)0,get("powerLevel"));
        tick(29);
        press(FIRE);
        assertEquals(get("SHOOTING"),get("state"));
        assertEquals(unit*5-unit/8,balls[0][3]);
        tickWhile("SHOOTING");
        assertEquals(1,get("firstContact"));
        assertNotNull(get("banner"));
    }

    @Test
    public void helpPagesWrapScrollAndReturn() throws Exception
    {
        go("MAIN_MENU");
        press(DOWN);
        press(DOWN);
        press(FIRE);
        press(FIRE);
        assertEquals(get("HELP_TEXT"),get("state"));
        String[] lines=((String[][])get("helpTexts"))[0];
        assertEquals("示例桌球采用标准的九球规则：",lines[0]);
        assertEquals("",lines[1]);
        press(UP);
        assertEquals(0,get("helpScroll"));
        int lineHeight=((Integer)get("lineHeight")).intValue();
        // The largest scroll that still shows the last line: the height of all lines less the
        // 208-pixel screen minus one line and 9 pixels.
        int last=lines.length*lineHeight-(208-lineHeight-9);
        // One DOWN per line is more than the page needs, so the scroll must have stopped within a
        // line of last.
        for(int i=0;i<lines.length;i++)
        {
            press(DOWN);
        }
        int scroll=((Integer)get("helpScroll")).intValue();
        assertTrue(scroll>=last&&scroll<last+lineHeight);
        press(RIGHT);
        assertEquals(get("HELP_MENU"),get("state"));
        press(DOWN);
        press(SELECT);
        // helpTexts[0] now holds the second item's page, so the array keeps the page being shown.
        assertEquals("操作方法：",((String[][])get("helpTexts"))[0][0]);
        press(MENU);
        assertEquals(get("HELP_MENU"),get("state"));
        press(MENU);
        assertEquals(get("MAIN_MENU"),get("state"));
    }

    @Test
    public void menuQuitsAGameFromEveryStage() throws Exception
    {
        String[] stages={"PLACE_BALL","ADJUST_ANGLE","ADJUST_SPIN","PULL_BACK","SHOOTING","SHOW_MESSAGE"};
        for(int i=0;i<stages.length;i++)
        {
            startTwoPlayerGame();
            go(stages[i]);
            press(MENU);
            assertEquals(stages[i],get("MAIN_MENU"),get("state"));
            assertNull(get("ballState"));
        }
    }

    @Test
    public void pauseHoldsTheLoopAndStartResumesItWhereItWas() throws Exception
    {
        GameMIDlet midlet=(GameMIDlet)get("midlet");
        go("MAIN_MENU");
        midlet.pauseApp();
        canvas.keyPressed(DOWN);
        canvas.keyReleased(DOWN);
        Thread.sleep(400);
        assertEquals((byte)0,get("menuIndex"));
        midlet.startApp();
        // Waits up to two seconds for the resumed loop to apply the queued DOWN.
        for(int i=0;i<100&&((Byte)get("menuIndex")).byteValue()==0;i++)
        {
            Thread.sleep(20);
        }
        PoolGame.pauseGame();
        Thread.sleep(300);
        // The DOWN queued while paused moved the highlight exactly once, and resuming kept the
        // same state and canvas.
        assertEquals((byte)1,get("menuIndex"));
        assertEquals(get("MAIN_MENU"),get("state"));
        assertTrue(canvas==get("canvas"));
    }

    private static void startTwoPlayerGame() throws Exception
    {
        go("MAIN_MENU");
        press(DOWN);
        press(FIRE);
        assertEquals((byte)1,get("gameMode"));
        tick(1);
        assertEquals(get("PLACE_BALL"),get("state"));
    }
}
