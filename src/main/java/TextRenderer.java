/*
 * Draws text with a bold medium system font, one character at a time inside the caller's clip.
 * drawWrapped splits a string at '|' characters into lines and passes each visible line to
 * drawAligned. drawAligned shifts x for centring or right alignment before drawString draws the
 * glyphs. drawString saves the Graphics clip in static fields shared by all instances and restores
 * it after each character.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class TextRenderer {
    public static Font font;
    public static int fontHeight;
    public int height;
    public int spaceWidth;
    public int offsetX;
    public int offsetY;
    public int highestChar;
    public int lineSpacing;

    private static int clipX;
    private static int clipY;
    private static int clipWidth;
    private static int clipHeight;
    private static char currentChar;

    static {
        font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
        fontHeight = font.getHeight();
    }

    public TextRenderer(String resourceName) {
        try {
            // height equals the font height here, so getLineHeight is height - 2 and lineSpacing
            // comes back to height: a 16 px font gives 14 and 16.
            height = fontHeight;
            spaceWidth = 3;
            highestChar = 16777215;
            System.out.println("m_nHeight:" + height
                    + "highestChar:" + highestChar
                    + "m_nSpaceWidth:" + spaceWidth);
            offsetX = 0;
            offsetY = 0;
            lineSpacing = getLineHeight() + 2;
        } catch (Exception e) {
        }
        System.gc();
    }

    /**
     * Each segment takes one line. Lines outside minY to maxY minus height are not drawn but still
     * advance y, and the y after the last line is returned. For "AB|CD", the '|' at index 2 ends
     * "AB". The last character ends the segment from 2 to 5, which is drawn as "CD" because its
     * leading '|' is dropped, and y grows by two lineSpacings. Empty text returns y unchanged.
     */
    public final int drawWrapped(Graphics g, String text, int startX, int y, int minY, int maxY, byte alignMode) {
        int i = 0;
        int start = 0;
        int end = 0;

        for (int length = text.length(); i < length; ) {
            currentChar = text.charAt(i);
            font.charWidth(currentChar);
            if (i == length - 1) {
                start = end;
                end = i + 1;
                currentChar = ' ';
            } else if (currentChar == '|') {
                start = end;
                end = i;
                currentChar = ' ';
            }
            if (currentChar >= highestChar) {
                currentChar = ' ';
            }
            if (start != end) {
                if (y >= minY && y <= maxY - (getLineHeight() + 2)) {
                    // A segment after a '|' starts at that '|', which is not drawn.
                    drawAligned(g, text.substring(text.charAt(start) == '|' ? start + 1 : start, end), startX, y, alignMode);
                }
                // Resuming at end revisits the '|' itself, which then gives start equal to end and
                // is stepped over.
                i = end;
                y += lineSpacing;
            } else {
                i++;
            }
        }
        return y;
    }

    public final int drawAligned(Graphics g, String text, int x, int y, byte alignMode) {
        // Bit 1 wins over bit 2. A 40 px string at x 64 starts at 44 when centred and at 24 when
        // right-aligned.
        if ((alignMode & 1) != 0) {
            return drawString(g, text, x - (getStringWidth(text) >> 1), y);
        } else if ((alignMode & 2) != 0) {
            return drawString(g, text, x - getStringWidth(text), y);
        } else {
            return drawString(g, text, x, y);
        }
    }

    public final int drawString(Graphics g, String text, int startX, int y) {
        clipX = g.getClipX();
        clipY = g.getClipY();
        clipWidth = g.getClipWidth();
        clipHeight = g.getClipHeight();
        // -1 marks text that starts below the clip; characters left of the clip still advance x
        // without being drawn.
        if (y > clipY + clipHeight) {
            return -1;
        }
        int x = startX;
        int length = text.length();
        int i = 0;
        while (i < length && x <= clipX + clipWidth) {
            char c = text.charAt(i);
            if (c >= highestChar) {
                c = ' ';
            }
            // A space at the start pen position cancels its own advance below, so any number of
            // leading spaces take no width.
            if (c == ' ' && x == startX) {
                x -= font.charWidth(c);
            } else if (x + font.charWidth(c) >= clipX && c != '|') {
                g.setColor(65280);
                // A row starting above y 0 is clipped to the part from 0 to height + y.
                if (y < 0) {
                    g.clipRect(x, 0, font.charWidth(c), height + y);
                    g.drawChar(c, x - offsetX, y - offsetY, Graphics.TOP | Graphics.LEFT);
                } else {
                    g.clipRect(x, y, font.charWidth(c), height);
                    g.drawChar(c, x - offsetX, y - offsetY, Graphics.TOP | Graphics.LEFT);
                }
            }
            x += font.charWidth(c);
            // Restoring the saved clip after each character undoes that character's clipRect
            // before the next one.
            g.setClip(clipX, clipY, clipWidth, clipHeight);
            i++;
        }
        g.setClip(clipX, clipY, clipWidth, clipHeight);
        // Returns the end pen position, so callers can continue drawing after it.
        return x;
    }

    public final int getLineHeight() {
        return height - 2;
    }

    public final int getStringWidth(String text) {
        return font.stringWidth(text);
    }

    public final int getSubstringWidth(String text, int start, int length) {
        // Throws StringIndexOutOfBoundsException if start and length run past the end of the text.
        return getStringWidth(text.substring(start, start + length));
    }
}
