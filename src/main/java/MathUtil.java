/**
 * Fixed-point maths in 16.16 integers: toFixed(1) is 65536. CLDC has no atan2, and CLDC 1.0 no
 * floating point, so everything here is integer arithmetic.
 */
public class MathUtil
{
    /**
     * 16 fractional bits: toFixed(3) is 196608, and one raw step is 1/65536.
     */
    private static final int SHIFT=16;

    /**
     * π·65536.
     */
    public static final int PI=205887;

    public static int toFixed(int n)
    {
        return n<<SHIFT;
    }

    /**
     * The whole part, rounded down.
     */
    public static int toInt(int x)
    {
        return x>>SHIFT;
    }

    public static int mul(int a,int b)
    {
        // The product of two 16.16 values needs up to 64 bits, so it is taken in long before
        // shifting back. For 1.5 times −2, 98304·−131072 = −12884901888, and >>16 gives −196608,
        // which is −3.
        return (int)(((long)a*b)>>SHIFT);
    }

    /**
     * Square root, bit by bit over the 48-bit value x·65536. Zero for x ≤ 0.
     */
    public static int sqrt(int x)
    {
        // Shifting x up by 16 makes the integer root come out in 16.16: x = 4·65536 gives value
        // 2^34 and root 2^17, which is 2.
        long value=((long)x)<<SHIFT;
        long root=0;
        // The largest power of four below 2^47, which a shifted int never reaches.
        long bit=1L<<46;
        if(x<=0)
        {
            return 0;
        }
        while(bit>value)
        {
            bit>>=2;
        }
        while(bit!=0)
        {
            if(value>=root+bit)
            {
                value-=root+bit;
                root=(root>>1)+bit;
            }
            else
            {
                root>>=1;
            }
            bit>>=2;
        }
        return (int)root;
    }

    /**
     * Any angle in fixed-point radians. It is folded into 0..π/2 and summed by the Taylor series
     * up to x^11, which is exact to the last bit there.
     */
    public static int sin(int a)
    {
        // Java's % keeps the sign of a, so negative angles are lifted into 0..2π next.
        a%=PI*2;
        if(a<0)
        {
            a+=PI*2;
        }
        int sign=1;
        if(a>PI)
        {
            a-=PI;
            sign=-1;
        }
        if(a>PI/2)
        {
            a=PI-a;
        }
        long square=((long)a*a)>>SHIFT;
        long term=a;
        long sum=a;
        for(int n=2;n<12;n+=2)
        {
            // Each term is the previous one times −x²/(n(n+1)), giving x, −x³/3!, x⁵/5! and so on,
            // up to −x¹¹/11! at n = 10.
            term=-((term*square)>>SHIFT)/(n*(n+1));
            sum+=term;
        }
        return sign*(int)sum;
    }

    public static int cos(int a)
    {
        return sin(a+PI/2);
    }

    /**
     * For y, x ≥ 0: the angle from 0 to π/2 whose tangent is y/x, found by halving the range
     * while sin·x stays below cos·y.
     */
    public static int atan2(int y,int x)
    {
        int low=0;
        int high=PI/2;
        while(high-low>1)
        {
            int middle=(low+high)/2;
            // Compared in long because both products are 16.16 times 16.16. For x = 0 and y > 0
            // the test always holds, so the result is π/2 less one raw step.
            if((long)sin(middle)*x<(long)cos(middle)*y)
            {
                low=middle;
            }
            else
            {
                high=middle;
            }
        }
        return low;
    }
}
