import javax.microedition.lcdui.Graphics;

public class MathUtil
{
    /**
     * Fills a rectangle with a vertical gradient between two colors.
     * @param g Graphics object on which the gradient should be drawn.
     * @param x Left edge of the rectangle.
     * @param y Top edge of the rectangle.
     * @param width Width of the rectangle.
     * @param height Height of the rectangle.
     * @param startColor Color at the top.
     * @param endColor Color at the bottom.
     * @param discrete Height in pixels of each band of color.
     */
    public static void fillGradient( Graphics g, int x, int y, int width, int height, int startColor, int endColor, int discrete ) {
        // Equal colors take a single fill, which also avoids dividing by height - 1.
        if( startColor != endColor ) {
            // fading effect
            int red1 = ( startColor & 0x00ff0000 ) >> 16;
            // Only the RGB bytes are used; any alpha byte is masked off.
            int grn1 = ( startColor & 0x0000ff00 ) >> 8;
            int blu1 = ( startColor & 0x000000ff );

            int diff_red = ( ( endColor & 0x00ff0000 ) >> 16 ) - red1;
            int diff_grn = ( ( endColor & 0x0000ff00 ) >> 8 ) - grn1;
            int diff_blu = ( ( endColor & 0x000000ff ) ) - blu1;

            // discrete must be positive or the loop never ends; the last band is cut to the
            // remaining height.
            for( int pos = 0; pos < height; pos += discrete )
            {
                if( pos + discrete > height )
                    discrete = height - pos;
                // Each band takes the color of its top row, and height must be at least 2 here.
                // E.g. black to 0xff0000 over 101 rows gives the band at row 50 red 50 * 255 / 100
                // = 127.
                g.setColor(
                  red1 + ( pos * diff_red / ( height - 1 ) ),
                  grn1 + ( pos * diff_grn / ( height - 1 ) ), 
                  blu1 + ( pos * diff_blu / ( height - 1 ) ) );
                g.fillRect( x, y + pos, width, discrete );
            }
        } else {
                // single color
           g.setColor( startColor );
           g.fillRect( x, y, width, height );
        }
    }
    
    
    public static long seed;
    private static boolean seeded;

    // Seeds the 48-bit linear congruential generator
    public static final void setSeed(long seedv)
    {
        // Same scrambling and 48-bit mask as java.util.Random.setSeed.
        seed = (seedv ^ 0x5DEECE66DL) & ((1L << 48) - 1);
        seeded = true;
    }

    // Returns 24 pseudo-random bits, seeding from the clock on first use unless setSeed ran
    public static final int nextInt()
    {
        if (!seeded) {
            setSeed(System.currentTimeMillis());
            seeded = true;
        }
        // + binds tighter than &, so the whole step is masked to 48 bits.
        seed = seed*0x5DEECE66DL + 0xBL & ((1L << 48) - 1);
        // These are bits 16 to 39 of the state, a value from 0 to 16777215.
        return (int) (seed >>> 16) & 0xffffff;
    }
}
