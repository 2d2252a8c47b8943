import javax.microedition.lcdui.Graphics;

/**
 * Numbers and note names in a 3x5 pixel font for the editor's panel. Text ends at x and stands on
 * the baseline y; style 1 draws in the edit-mode colour.
 */
public final class Digits {
    /** Rows of each glyph from top to bottom, 3 bits a row: 0-9, then C D E F G A B, # and -. */
    private static final short[] GLYPHS = {
        0x7B6F, 0x2C97, 0x73E7, 0x72CF, 0x5BC9, 0x79CF, 0x79EF, 0x7249, 0x7BEF, 0x7BCF,
        0x7927, 0x6B6E, 0x79E7, 0x79E4, 0x796F, 0x2BED, 0x6BAE, 0x5F7D, 0x01C0 };
    /**
     * Indices into GLYPHS after the ten digits and the seven letters.
     */
    private static final int SHARP = 17;
    private static final int MINUS = 18;
    /** Glyph of each of the 12 notes from C, and whether it takes a sharp. */
    private static final byte[] NOTE_GLYPHS = { 10, 10, 11, 11, 12, 13, 13, 14, 14, 15, 15, 16 };
    private static final boolean[] NOTE_SHARPS = {
        false, true, false, true, false, false, true, false, true, false, true, false };

    /** Draws value with a point before its last decimals digits, e.g. 125 with 2 as 1.25. */
    public static void drawNumber(Graphics g, int value, int decimals, int x, int y, int style) {
        setStyle(g, style);
        boolean negative = value < 0;
        if (negative) {
            value = -value;
        }
        int digits = 0;
        do {
            // The point goes to the left of the decimals-th digit from the right. It is one pixel,
            // and x moves 2 for it.
            if (decimals > 0 && digits == decimals) {
                g.fillRect(x - 2, y - 1, 1, 1);
                x -= 2;
            }
            x = drawGlyph(g, value % 10, x, y);
            value /= 10;
            digits++;
        } while (value > 0 || digits <= decimals);
        if (negative) {
            drawGlyph(g, MINUS, x, y);
        }
    }

    /** Draws the name of note index 0..11 (C ... B with sharps). */
    public static void drawNoteName(Graphics g, int noteIndex, int x, int y, int style) {
        setStyle(g, style);
        // Glyphs are drawn right to left, so the sharp drawn first ends up after the letter, as in
        // C#.
        if (NOTE_SHARPS[noteIndex]) {
            x = drawGlyph(g, SHARP, x, y);
        }
        drawGlyph(g, NOTE_GLYPHS[noteIndex], x, y);
    }

    private static void setStyle(Graphics g, int style) {
        g.setColor(style == 1 ? 0x800000 : 0x000000);
    }

    /** Draws one glyph ending at x and returns where the glyph before it ends. */
    private static int drawGlyph(Graphics g, int glyph, int x, int y) {
        int bits = GLYPHS[glyph];
        for (int row = 0; row < 5; row++) {
            for (int column = 0; column < 3; column++) {
                // Bit 14 is the top-left pixel. Row r, column c is bit 14 - 3r - c.
                if ((bits & (1 << (14 - row * 3 - column))) != 0) {
                    g.fillRect(x - 3 + column, y - 4 + row, 1, 1);
                }
            }
        }
        // Three pixels of glyph plus one blank column.
        return x - 4;
    }
}
