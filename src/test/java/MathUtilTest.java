/*
 * Checks the fixed-point maths at known values, allowing close, about a thousandth of a unit,
 * wherever rounding enters.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class MathUtilTest
{
    private static final int unit=MathUtil.toFixed(1);

    private static final int PI=MathUtil.PI;

    /**
     * unit/1000 truncates to 65 raw steps.
     */
    private static final int close=unit/1000;

    @Test
    public void sineAndCosineCoverTheWholeTurnAndBeyond()
    {
        // Exactly 0, because the series starts from a = 0 and every term stays 0.
        assertEquals(0,MathUtil.sin(0));
        assertEquals(unit,MathUtil.cos(0),close);
        assertEquals(unit/2,MathUtil.sin(PI/6),close);
        assertEquals(unit/2,MathUtil.cos(PI/3),close);
        // −√3/2, about −0.866, reached by folding 4π/3 down to π/3 and negating.
        assertEquals(-unit*866/1000,MathUtil.sin(PI*4/3),close);
        assertEquals(unit,MathUtil.sin(PI/2),close);
        assertEquals(-unit,MathUtil.cos(PI),close);
        assertEquals(-unit,MathUtil.sin(PI*3/2),close);
        // Headings may run a little past 2π, or below 0, under side spin.
        assertEquals(unit/2,MathUtil.sin(PI*2+PI/6),close);
        assertEquals(-unit/2,MathUtil.sin(-PI/6),close);
    }

    @Test
    public void atan2GivesTheFirstQuadrantAngle()
    {
        assertEquals(0,MathUtil.atan2(0,unit),close);
        assertEquals(PI/4,MathUtil.atan2(3*unit,3*unit),close);
        // tan(π/3) = √3 ≈ 1.732.
        assertEquals(PI/3,MathUtil.atan2(unit*1732/1000,unit),close);
        assertEquals(PI/2,MathUtil.atan2(unit,0),close);
    }

    @Test
    public void productAndRootHoldAcrossTheTable()
    {
        assertEquals(-3*unit,MathUtil.mul(unit*3/2,-2*unit));
        // 36² + 18² = 1620 units exactly, since whole numbers lose nothing in mul.
        assertEquals(36*36*unit+18*18*unit,MathUtil.mul(36*unit,36*unit)+MathUtil.mul(18*unit,18*unit));
        assertEquals(2*unit,MathUtil.sqrt(4*unit));
        assertEquals(unit*1414/1000,MathUtil.sqrt(2*unit),close);
        // √1620 ≈ 40.249, the diagonal of an 18 by 36 table, checked within a hundredth.
        assertEquals(unit*4025/100,MathUtil.sqrt(36*36*unit+18*18*unit),unit/100);
        assertEquals(0,MathUtil.sqrt(0));
        // toInt drops the half, so 7.5 gives 7.
        assertEquals(7,MathUtil.toInt(MathUtil.toFixed(7)+unit/2));
    }
}
