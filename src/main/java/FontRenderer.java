/*
 * Draws proportional bitmap text from a small and a large glyph sheet laid out in ten-column
 * grids. getCharIndex picks a glyph's cell, and getCharWidth picks how far the pen moves. For each
 * glyph, drawText clips to one cell at the pen and offsets the whole sheet so that cell lands
 * there. It draws through RaceCanvas.graphics and restores a 128x128 clip at the end.
 */
import javax.microedition.lcdui.Image;

public final class FontRenderer {

    static public Image smallFont;
    static public Image largeFont;
    static public int smallCharWidth;
    static public int smallCharHeight;
    static public int largeCharWidth;
    static public int largeCharHeight;

    static {
        // These cell sizes only set the clip and the step between cells on the sheet. The pen
        // advance comes from getCharWidth.
        largeCharHeight = 10;
        largeCharWidth = 12;
        smallCharHeight = 7;
        smallCharWidth = 9;
        // If loading fails the error is swallowed and the font images stay null.
        try {
            smallFont = Image.createImage("/SmallChars.i");
            largeFont = Image.createImage("/LargeChars.i");
        } catch (Exception ignored) {
        }
    }

    /**
     * This sums the per-glyph advances. Characters missing from the tables, and any size other
     * than 1 or 3, add 0.
     */
    static public int getTextWidth(String text, int size) {
        int width = 0;
        for (int i = 0; i < text.length(); i++) {
            width += getCharWidth(text.charAt(i), size);
        }
        return width;
    }

    static public void drawText(String text, int x, int y, int size, int align) {
        // Right alignment starts one pixel left of x, so with x 100 and width 30 the text starts
        // at 69.
        if (align == 2) {  // right-aligned
            x--;
        }
        int startX = x;
        int width = 0;
        // Calculate total text width
        for (int i = 0; i < text.length(); i++) {
            width += getCharWidth(text.charAt(i), size);
        }
        // Adjust starting X for alignment
        if (align == 1) {  // center
            // Centred text at x 64 with width 30 starts at 49.
            startX -= width / 2;
        } else if (align != 0) {  // right; 0 is left and keeps x
            startX -= width;
        }
        int drawX = startX;
        for (int i = 0; i < text.length(); i++) {
            int charIndex = getCharIndex(text.charAt(i));
            int charW = getCharWidth(text.charAt(i), size);
            // The cell's row is index/10 and its column is the remainder. For 'M' (index 12) in
            // the small font, the cell is row 1, column 2, so the sheet is drawn at drawX-18, y-7
            // to bring that cell under the clip.
            int row = charIndex / 10;
            // Any size other than 1 draws from the large sheet. Only sizes 1 and 3 give nonzero
            // advances, though.
            if (size == 1) {  // SMALL
                RaceCanvas.graphics.setClip(drawX, y, smallCharWidth, smallCharHeight);
                // Anchor 20 is Graphics.TOP|LEFT.
                RaceCanvas.graphics.drawImage(smallFont, drawX - (charIndex - row * 10) * smallCharWidth, y - row * smallCharHeight, 20);
            } else {  // LARGE
                RaceCanvas.graphics.setClip(drawX, y, largeCharWidth, largeCharHeight);
                RaceCanvas.graphics.drawImage(largeFont, drawX - (charIndex - row * 10) * largeCharWidth, y - row * largeCharHeight, 20);
            }
            drawX += charW;
        }
        RaceCanvas.graphics.setClip(0, 0, 128, 128);
    }

    /**
     * The result is the pen advance in pixels. A character with no entry returns 0, yet drawText
     * still draws its cell, so it overprints the next glyph.
     */
    static private int getCharWidth(char c, int size) {
        if (size == 1) {  // SMALL
            if (c == 'I' || c == 'i' || c == ':' || c == '.' || c == '\'' || c == '!' || c == ',') return 3;
            if (c == '1' || c == '(' || c == ')' || c == '/' || c == ' ') return 4;
            if (c == '-') return 5;
            if (c == 'A' || c == 'a' || c == 'B' || c == 'b' || c == 'C' || c == 'c' || c == 'D' || c == 'd' || c == 'E' || c == 'e' || c == 'F' || c == 'f' || c == 'H' || c == 'h' || c == 'J' || c == 'j' || c == 'K' || c == 'k' || c == 'L' || c == 'l' || c == 'P' || c == 'p' || c == 'R' || c == 'r' || c == 'S' || c == 's' || c == 'U' || c == 'u' || c == 'Z' || c == 'z' || c == '2' || c == '3' || c == '5' || c == '6' || c == '7' || c == '8' || c == '9' || c == '0' || c == '@' || c == '?') return 6;
            if (c == 'G' || c == 'g' || c == 'M' || c == 'm' || c == 'N' || c == 'n' || c == 'O' || c == 'o' || c == 'Q' || c == 'q' || c == 'T' || c == 't' || c == 'V' || c == 'v' || c == 'X' || c == 'x' || c == 'Y' || c == 'y' || c == '4' || c == '&' || c == '*' || c == '#') return 7;
            if (c == 'W' || c == 'w') return 9;
            return 0;
        } else if (size == 3) {  // LARGE
            // The first match wins. '-' gets 3 even though it is also listed at 5, and '1' and '2'
            // take 5 and 8 from the earlier lines.
            if (c == '-') return 3;
            if (c == ':' || c == '.' || c == ',') return 4;
            if (c == 'I' || c == 'i' || c == '1' || c == '-' || c == '!' || c == ' ') return 5;
            if (c == '\'' || c == 'l' || c == 'L') return 6;
            if (c == 'Y' || c == 'y' || c == '(' || c == ')' || c == '?') return 7;
            if (c == 'C' || c == 'c' || c == 'E' || c == 'e' || c == 'F' || c == 'f' || c == 'J' || c == 'j' || c == 'P' || c == 'p' || c == 'R' || c == 'r' || c == 'S' || c == 's' || c == 'T' || c == 't' || c == '2' || c == '4' || c == '6' || c == '7' || c == '8' || c == '9' || c == '+') return 8;
            if (c == 'A' || c == 'a' || c == 'B' || c == 'b' || c == 'G' || c == 'g' || c == 'K' || c == 'k' || c == 'N' || c == 'n' || c == 'O' || c == 'o' || c == 'Q' || c == 'q' || c == 'V' || c == 'v' || c == 'X' || c == 'x' || c == '2' || c == '3' || c == '0' || c == '1' || c == '5' || c == 'U' || c == 'u') return 9;
            if (c == 'D' || c == 'd' || c == 'H' || c == 'h' || c == '@' || c == '#' || c == 'Z' || c == 'z') return 10;
            if (c == 'M' || c == 'm' || c == 'W' || c == 'w') return 11;
            return 0;
        }
        return 0;
    }

    /**
     * Letters map to 0..25 regardless of case, '1'..'9' to 26..34, and '0' to 35. Listed
     * punctuation maps to 36..49, and anything else, including space, maps to cell 50 (row 5,
     * column 0).
     */
    static private int getCharIndex(char c) {
        if (c >= 'A' && c <= 'Z') return c - 'A';
        if (c >= 'a' && c <= 'z') return c - 'a';
        if (c >= '1' && c <= '9') return 26 + (c - '1');
        if (c == '0') return 35;
        if (c == ':') return 36;
        if (c == '-') return 37;
        if (c == '(') return 38;
        if (c == ')') return 39;
        if (c == '.') return 40;
        if (c == '/') return 41;
        if (c == '&') return 42;
        if (c == '"' || c == '\'') return 43;
        if (c == '@') return 44;
        if (c == '!') return 45;
        if (c == ',') return 46;
        if (c == '?') return 47;
        if (c == '*') return 48;
        if (c == '#') return 49;
        return 50;
    }

}
