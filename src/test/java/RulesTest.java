/*
 * Sets up shots by writing positions, headings and speeds straight into ballState. It then calls
 * PoolGame's private physics and rule methods or steps single frames, and checks the results
 * against worked geometry. Each test begins from a cleared two-player table in SHOOTING.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The rules play rests on: collisions, cushions, pockets, the end of a shot and the help's
 * text wrapping.
 */
public class RulesTest extends Phone
{
    private static final int unit=MathUtil.toFixed(1);

    private static final int PI=MathUtil.PI;

    /**
     * The game's own ballState rows: x, y, heading and speed, all 16.16.
     */
    private int[][] balls;

    /**
     * One entry per ball: 0 while the ball is on the table, otherwise the player it is credited
     * to.
     */
    private int[] pocketedBy;

    @BeforeClass
    public static void startPhone() throws Exception
    {
        start();
    }

    /**
     * A two-player game in its shot, with only the cue ball, ball 1 and the nine on the table,
     * the nine out of the way at (1, 20).
     */
    @Before
    public void clearTable() throws Exception
    {
        set("gameMode",(byte)1);
        go("GAME_INIT");
        go("SHOOTING");
        balls=balls();
        pocketedBy=(int[])get("pocketedBy");
        for(int i=2;i<10;i++)
        {
            // Balls 2 to 8 count as dropped by player 1, leaving ball 1 and the nine.
            pocketedBy[i]=1;
        }
        pocketedBy[9]=0;
        balls[9][0]=unit;
        balls[9][1]=unit*20;
    }

    @Test
    public void aCollisionSplitsTheSpeedAndSpinFollowsOrDraws() throws Exception
    {
        // A full hit: the cue ball stops at contact and ball 1 leaves straight on.
        place(0,9*unit,9*unit,PI/2,3*unit);
        place(1,9*unit,11*unit,0,0);
        tick(1);
        // The balls touch at a centre distance of 1, so the cue ball, moving 3 up from y = 9,
        // stops at 10.
        assertEquals(10*unit,balls[0][1],unit/100);
        assertEquals(0,balls[0][3],unit/100);
        assertEquals(PI/2,balls[1][2],PI/180);
        assertEquals(1,get("firstContact"));

        // A 60° cut: ball 1 takes half the speed along the line of centres, and the cue ball
        // 0.87 of it a quarter turn away.
        place(0,5*unit,9*unit,0,2*unit);
        // Moving along x, the cue ball touches at (5.5, 9), where the line of centres is (0.5,
        // 0.866), 60° up. Ball 1 gets 2·cos 60° = 1 at π/3; the cue ball gets 2·sin 60° ≈ 1.732 at
        // −30°, which is 2π − π/6.
        place(1,6*unit,9*unit+unit*866/1000,0,0);
        collide();
        assertEquals(unit,balls[1][3],unit/100);
        assertEquals(PI/3,balls[1][2],PI/180);
        assertEquals(2*unit*866/1000,balls[0][3],unit/100);
        assertEquals(PI*2-PI/6,balls[0][2],PI/180);

        // Top spin rolls the cue ball on by half its speed, and back spin draws it back.
        for(int followDivisor=2;followDivisor>-4;followDivisor-=4)
        {
            place(0,9*unit,9*unit,PI/2,2*unit);
            place(1,9*unit,11*unit,0,0);
            set("followDivisor",followDivisor);
            collide();
            assertEquals(unit,balls[0][3],unit/100);
            assertEquals(followDivisor>0?PI/2:PI*3/2,balls[0][2],PI/180);
        }

        // Side spin turns the rolling cue ball's heading every frame.
        place(0,9*unit,9*unit,0,2*unit);
        // Ball 1 is moved far away so the cue ball rolls freely. At π/90 per frame, the heading is
        // π/90·2 after two frames.
        place(1,unit,30*unit,0,0);
        set("spinPower",PI/90);
        tick(2);
        assertEquals(PI/90*2,balls[0][2]);
    }

    @Test
    public void cushionsMirrorTheHeadingAndCancelSpin() throws Exception
    {
        // Each row mirrors the heading in the cushion struck. The side cushions map h to π − h
        // (π/4 to 3π/4), and the ends map h to 2π − h (π/3 to 5π/3).
        int[][] cases={
            // x, y, heading before, heading after
            {unit/5,9*unit,PI*5/4,PI*7/4},
            {18*unit-unit/5,9*unit,PI/4,PI*3/4},
            {9*unit,unit/5,PI*3/2,PI/2},
            {9*unit,36*unit-unit/5,PI/3,PI*5/3}
        };
        for(int i=0;i<cases.length;i++)
        {
            place(0,cases[i][0],cases[i][1],cases[i][2],unit);
            set("spinPower",PI/90);
            call("bounceOffCushions",0);
            assertEquals(cases[i][3],balls[0][2],2);
            // Each ball starts 0.2 from a cushion, closer than its half-unit radius, and must be
            // pushed back to at least 0.5 inside.
            assertTrue(balls[0][0]>=unit/2&&balls[0][0]<=18*unit-unit/2);
            assertTrue(balls[0][1]>=unit/2&&balls[0][1]<=36*unit-unit/2);
            assertEquals(0,get("spinPower"));
        }
    }

    @Test
    public void ballsDropOnlyNearAPocket() throws Exception
    {
        set("currentPlayer",2);
        set("pottedOwnBall",false);
        place(1,unit/2,18*unit+unit*12/10,0,0);
        // At x = 0.5, the ball at y = 19.2 stays up, while at y = 19.1 it drops and is credited to
        // the player to move.
        call("checkPockets",1);
        assertEquals(0,pocketedBy[1]);
        place(1,unit/2,18*unit+unit*11/10,0,0);
        call("checkPockets",1);
        assertEquals(2,pocketedBy[1]);
        place(0,unit/2,unit/2,0,0);
        call("checkPockets",0);
        assertEquals(2,pocketedBy[0]);
        assertEquals(Boolean.TRUE,get("pottedOwnBall"));
    }

    @Test
    public void theEndOfAShotDecidesFoulMissOrPot() throws Exception
    {
        // Fouls: the cue ball dropped, or the wrong ball struck first. The other player takes the
        // ball in hand, and a pocketed nine goes back to its spot.
        int[][] fouls={{1,1},{0,9}};
        // Each row is {pocketedBy[0], firstContact}: either the cue ball dropped after a legal
        // hit, or the nine was struck before ball 1.
        for(int i=0;i<fouls.length;i++)
        {
            clearTable();
            pocketedBy[0]=fouls[i][0];
            pocketedBy[9]=1;
            assertEquals("犯规！",endShot(fouls[i][1]));
            assertEquals(2,get("currentPlayer"));
            assertEquals(get("PLACE_BALL"),get("nextState"));
            assertEquals(0,pocketedBy[9]);
            // The dropped nine is set back on the table at y = 27.
            assertEquals(unit*27,balls[9][1]);
        }
        // Nothing struck with only the nine left, and the nine dropped: it stays the target.
        clearTable();
        pocketedBy[1]=1;
        set("targetBall",9);
        pocketedBy[9]=1;
        assertEquals("犯规！",endShot(-1));
        assertEquals(9,get("targetBall"));

        clearTable();
        // Ball 1 struck and nothing dropped: the turn passes without ball in hand, straight to
        // aiming.
        assertEquals("失误",endShot(1));
        assertEquals(2,get("currentPlayer"));
        assertEquals(get("ADJUST_ANGLE"),get("nextState"));

        clearTable();
        set("pottedOwnBall",true);
        pocketedBy[1]=1;
        // Potting ball 1 keeps the turn, and the target moves on to the nine, the lowest ball
        // left.
        assertEquals("打进！",endShot(1));
        assertEquals(1,get("currentPlayer"));
        assertEquals(9,get("targetBall"));
    }

    @Test
    public void singlePlayWinsAdvanceTheRoundAndALossEndsIt() throws Exception
    {
        set("difficulty",(byte)1);
        // Wins in rounds 1 and 2. After round 1 the next round is set up with an opponent picture;
        // after round 2 the game moves to CHANGE_SCREEN.
        for(byte round=1;round<3;round++)
        {
            set("gameMode",(byte)0);
            set("round",round);
            go("GAME_INIT");
            go("SHOOTING");
            pocketedBy=(int[])get("pocketedBy");
            pocketedBy[9]=1;
            assertEquals("你赢了！！！",endShot(1));
            tickWhile("SHOW_MESSAGE");
            if(round<2)
            {
                assertEquals(get("GAME_INIT"),get("state"));
                assertEquals((byte)(round+1),get("round"));
                assertNotNull(get("opponentImage"));
            }
        }
        assertEquals(get("CHANGE_SCREEN"),get("state"));

        go("GAME_INIT");
        go("SHOOTING");
        set("currentPlayer",2);
        ((int[])get("pocketedBy"))[9]=2;
        // The nine dropped by player 2, the computer, loses the round.
        assertEquals("你输了。",endShot(1));
        assertEquals(get("CHANGE_SCREEN"),get("nextState"));
    }

    @Test
    public void helpTextWrapsToTheScreen() throws Exception
    {
        String text="如果主球未碰触目标球或者主球落袋，则算犯规，对手可以把主球拿到对自己最有利的位置上击球。";
        String[] lines=(String[])call("splitText",text);
        assertTrue(lines.length>1);
        StringBuffer joined=new StringBuffer();
        for(int i=0;i<lines.length;i++)
        {
            // Each line fits in 158 pixels, the 176-pixel screen less 18.
            assertTrue(PoolGame.font.stringWidth(lines[i])<176-18);
            joined.append(lines[i]);
        }
        assertEquals(text,joined.toString());
        // A line is cut only where one more glyph would not fit.
        assertTrue(PoolGame.font.stringWidth(lines[0]+text.charAt(lines[0].length()))>=176-18);
    }

    private void place(int ball,int x,int y,int heading,int speed)
    {
        balls[ball][0]=x;
        balls[ball][1]=y;
        balls[ball][2]=heading;
        balls[ball][3]=speed;
    }

    private void collide() throws Exception
    {
        set("movingCount",1);
        // resolveCollision takes the contact that predictCollision finds for the same pair.
        call("resolveCollision",0,1,call("predictCollision",0,1));
    }

    /**
     * Ends the shot with every ball at rest and firstContact as given, and returns the banner.
     */
    private String endShot(int firstContact) throws Exception
    {
        set("firstContact",firstContact);
        for(int i=0;i<10;i++)
        {
            // Zero speed on every ball lets the next frame end the shot.
            balls()[i][3]=0;
        }
        tick(1);
        assertEquals(get("SHOW_MESSAGE"),get("state"));
        return (String)get("banner");
    }
}
