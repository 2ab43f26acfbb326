/*
 * Holds a block of text as an array of display lines and draws a scrollable window of them through
 * GameCanvas's shared graphics and font. Text arrives through load, which decodes a packed line
 * table from a stream, or through setText as a single line. layout then joins the lines, removes
 * each separator character while recording where it stood, and re-wraps the result by delimiter
 * and pixel width. The two draw methods split lines at those break positions, show one page
 * starting at topLine, draw a scroll bar and move topLine on the pending key. layout must run
 * before drawing, because breaks is only set there.
 */
package app.game;

import java.io.DataInputStream;
import java.util.Vector;

import javax.microedition.lcdui.Image;

import app.game2.MazeGame;

public final class TextPager {
    /**
     * Number of valid entries in lines; getLine and clear rely on it rather than on lines.length.
     */
    public int lineCount;
    private String[] lines;
    /**
     * Ascending indexes into strippedText where separators were removed; the draw methods split
     * lines at them.
     */
    private int[] breaks;
    /**
     * Text from the last computeBreaks call with every separator removed; layout wraps this rather
     * than the original text.
     */
    private String strippedText;
    /**
     * Scroll bar width in pixels.
     */
    private int barWidth = 8;
    /**
     * Width passed to layout; drawing also uses it as the scroll bar's x offset, and drawPage uses
     * it as the gap after each break segment.
     */
    private int wrapWidth;
    /**
     * Visible height in pixels; divided by the font height to get lines per page.
     */
    private int height;
    /**
     * First visible line; the key handling keeps it between 0 and lineCount minus lines per page.
     */
    private int topLine;
    private int colorA;
    private int colorB;
    private char separator;
    private int lineIndex;
    private int charIndex;
    private int pageIndex;
    /**
     * 0 means toggleColor sets colorA next, 1 means colorB.
     */
    private int colorPhase = 0;
    /**
     * Scratch list for wrapLines, created on demand and dropped after each call.
     */
    private static Vector wrapBuffer = null;

    public TextPager() {
    }

    /**
     * Loads at once; see load for the stream format.
     */
    public TextPager(DataInputStream in) {
        load(in);
    }

    /**
     * Resets scrolling, but breaks keep their old value until layout runs again.
     */
    public final void setText(String text) {
        this.lines = new String[1];
        this.lines[0] = text;
        this.lineCount = 1;
        this.topLine = 0;
        this.lineIndex = 0;
        this.charIndex = 0;
        this.pageIndex = 0;
    }

    public final void setHeight(int h) {
        this.height = h;
    }

    public final void setTopLine(int line) {
        this.topLine = line;
    }

    /**
     * Stream format: an unsigned short line count, one unsigned byte per line giving its length in
     * characters, an int byte count, then that many bytes of UTF-8 text. Lengths 3 and 5 become
     * offsets 0, 3 and 8, which select data[0..3) and data[3..8). On failure the error is logged,
     * and lineCount may already hold the new count while lines still holds the old array.
     */
    public final void load(DataInputStream in) {
        this.topLine = 0;
        this.lineIndex = 0;
        this.charIndex = 0;
        this.pageIndex = 0;
        try {
            this.lineCount = in.readUnsignedShort();
            Logger.logNumber("lines", lineCount);
            // One extra slot so that offsets[i + 1] exists for the last line; offsets[0] stays 0.
            short[] offsets = new short[this.lineCount + 1];
            for (int i = 1; i <= this.lineCount; i++) {
                offsets[i] = (short) (offsets[i - 1] + in.readUnsignedByte());
            }
            int length = in.readInt();
            byte[] bytes = new byte[length];
            in.readFully(bytes, 0, length);
            String data = new String(bytes, 0, length, "UTF-8");
            this.lines = new String[this.lineCount];
            for (int i = 0; i < this.lineCount; i++) {
                this.lines[i] = data.substring(offsets[i], offsets[i + 1]);
            }
            Logger.logTagged("Load", new StringBuffer()
                    .append("Text File End, Lines = ").append(this.lineCount).toString());
        } catch (Exception e) {
            Logger.logTagged("setText", "setText error!");
            e.printStackTrace();
        }
    }

    public final void setColorA(int c) {
        this.colorA = c;
    }

    public final void setColors(int a, int b) {
        this.colorA = a;
        this.colorB = b;
    }

    /**
     * Must be set before layout; the default char value 0 removes only NUL characters.
     */
    public final void setSeparator(char c) {
        this.separator = c;
    }

    /**
     * Wraps at newlines only, because the delimiter passed is the newline that wrapLines honours
     * in any case.
     */
    public final void wrap(int width, int height) {
        layout(width, height, '\n');
    }

    /**
     * Join all lines into one string, strip the separator characters while
     * recording their positions, then re-wrap the text at the delimiter and
     * at the given pixel width.
     */
    public final void layout(int width, int height, char delimiter) {
        // Lines are concatenated with nothing between them, so the old line boundaries vanish and
        // only delimiters and width decide the new ones.
        String text = "";
        for (int i = 0; i < this.lineCount; i++) {
            text = new StringBuffer().append(text).append(this.lines[i]).toString();
        }

        for (int i = 0; i < this.lines.length; i++) {
            this.lines[i] = null;
        }
        this.lines = null;

        // computeBreaks must come first because it produces strippedText, which wrapLines
        // consumes.
        this.breaks = computeBreaks(text, this.separator);
        this.lines = wrapLines(this.strippedText, delimiter, width);
        this.lineCount = this.lines.length;
        this.wrapWidth = width;
        this.height = height;
    }

    /**
     * Render the visible portion of the pager starting at (x, y), draw the
     * scroll bar when the text is longer than one page and handle the
     * scroll keys.
     */
    public final void drawPage(int x, int y, Image theme, int textColor) {
        // Fixed at 20, so the centring and right-alignment branches below are never taken and
        // every line starts at x.
        int align = 20;
        int pageLines = this.height / GameCanvas.fontHeight;
        // Centres the whole lines vertically: for height 100 and font height 16, pageLines is 6
        // and marginY is (100 - 96) >> 1 = 2.
        int marginY = (this.height - GameCanvas.fontHeight * pageLines) >> 1;

        GameCanvas.graphics.setFont(GameCanvas.font);

        String[] lines = this.lines;
        int[] breaks = this.breaks;
        int xPos = x;
        int yPos = y + marginY;
        int charOffset = 0;
        // Resetting the phase makes this single toggle set colorA for the whole page.
        this.colorPhase = 0;
        toggleColor();

        // Every line is walked even when it is off screen, so charOffset stays aligned with the
        // break positions.
        for (int i = 0; i < lines.length; i++) {
            int width = GameCanvas.font.stringWidth(lines[i]);
            int cursorX = xPos + (align == 17 ? -(width >> 1)
                    : align == 24 ? -width
                    : 0);
            int start = 0;
            // Testing b < breaks.length first keeps an empty break array from being indexed, and
            // the last-break test ends the scan once every break lies before this line.
            for (int b = 0; b < breaks.length && breaks[breaks.length - 1] >= charOffset; b++) {
                // Breaks of other lines are skipped.
                if (breaks[b] < charOffset || breaks[b] > charOffset + lines[i].length()) continue;
                // Only lines from topLine to topLine + pageLines - 1 are drawn, at rows counted
                // from topLine.
                if (i >= this.topLine && i < this.topLine + this.height / GameCanvas.fontHeight) {
                    GameCanvas.graphics.drawString(
                            lines[i].substring(start, breaks[b] - charOffset),
                            cursorX, yPos + (i - this.topLine) * GameCanvas.fontHeight, 20);
                }
                // Each segment is followed by a gap of wrapWidth pixels before the next one
                // starts.
                cursorX += GameCanvas.font.stringWidth(lines[i].substring(start, breaks[b] - charOffset)) + this.wrapWidth;
                start = breaks[b] - charOffset;
            }

            if (i >= this.topLine && i < this.topLine + this.height / GameCanvas.fontHeight) {
                GameCanvas.graphics.drawString(
                        lines[i].substring(start),
                        cursorX, yPos + (i - this.topLine) * GameCanvas.fontHeight, 20);
            }
            charOffset += lines[i].length();
        }

        // The bar and scrolling exist only when the text is longer than one page, which also keeps
        // drawScrollBar's divisor above zero.
        if (this.lineCount > pageLines) {
            GameCanvas.graphics.setColor(textColor);
            drawScrollBar(x + this.wrapWidth, y + marginY, this.topLine,
                    pageLines, this.lineCount, this.barWidth, this.height - (marginY << 1));
            // Keys -2, 56 (character code of '8') and 8004 scroll down; -1, 50 ('2') and 8003
            // scroll up. With 10 lines and 6 per page, topLine stops at 4.
            switch (GameCanvas.pendingKey) {
            case -2:
            case 56:
            case 8004:
                this.topLine++;
                if (this.topLine + pageLines >= this.lineCount) {
                    this.topLine = this.lineCount - pageLines;
                }
                break;
            case -1:
            case 50:
            case 8003:
                this.topLine--;
                if (this.topLine < 0) {
                    this.topLine = 0;
                }
                break;
            default:
                break;
            }
        }
    }

    /**
     * Like drawPage, but draws outlined text, switches the colour at every
     * break position and continues with the breaks left over from earlier
     * lines.  The scroll bar is only drawn when theme is null.
     */
    public final void drawScrolledPage(int x, int y, Image theme, int textColor,
            int align, int strokeColor, int filter) {
        int pageLines = this.height / GameCanvas.fontHeight;
        int marginY = (this.height - GameCanvas.fontHeight * pageLines) >> 1;

        GameCanvas.graphics.setFont(GameCanvas.font);

        String[] lines = this.lines;
        int[] breaks = this.breaks;
        // Fixed fill colour for the outlined text; only the stroke colour comes from the caller.
        int fillColor = 0x4a42;
        int xPos = x;
        // Index of the first unused break, carried from line to line so each line resumes scanning
        // where the previous one stopped.
        int breakIndex = 0;
        int charOffset = 0;
        int yPos = y + marginY;

        for (int i = 0; i < lines.length; i++) {
            int pos = 0;
            int lineWidth = GameCanvas.font.stringWidth(lines[i]);
            // align 17 centres the line on x by shifting it left by half its width, 24
            // right-aligns it, and any other value draws from x.
            int cursorX = xPos + (align == 17 ? -(lineWidth >> 1)
                    : align == 24 ? -lineWidth
                    : 0);
            int k = breakIndex;
            while (k < breaks.length && breaks[breaks.length - 1] >= charOffset) {
                if (breaks[k] > charOffset + lines[i].length()) {
                    // the next break lies beyond this line: draw the rest and stop
                    breakIndex = k;
                    if (i >= this.topLine && i < this.topLine + this.height / GameCanvas.fontHeight) {
                        MazeGame.drawOutlinedString(
                                lines[i].substring(pos, lines[i].length()),
                                strokeColor, fillColor,
                                cursorX, yPos + (i - this.topLine) * GameCanvas.fontHeight, 20);
                    }
                    break;
                }
                if (i >= this.topLine && i < this.topLine + this.height / GameCanvas.fontHeight) {
                    MazeGame.drawOutlinedString(
                            lines[i].substring(pos, breaks[k] - charOffset),
                            strokeColor, fillColor,
                            cursorX, yPos + (i - this.topLine) * GameCanvas.fontHeight, 20);
                }
                // Unlike drawPage, no gap is added between segments; the colour alternates at each
                // break instead.
                cursorX += GameCanvas.font.stringWidth(lines[i].substring(pos, breaks[k] - charOffset));
                pos = breaks[k] - charOffset;
                toggleColor();
                k++;
            }
            // Breaks used up on this line are not visited again by the next one.
            breakIndex = k;

            if (i >= this.topLine && i < this.topLine + this.height / GameCanvas.fontHeight) {
                MazeGame.drawOutlinedString(
                        lines[i].substring(pos), strokeColor, fillColor,
                        cursorX, yPos + (i - this.topLine) * GameCanvas.fontHeight, 20);
            }
            charOffset += lines[i].length();
        }

        if (this.lineCount > pageLines) {
            // A non-null theme suppresses the bar, but keys still scroll.
            if (theme == null) {
                GameCanvas.graphics.setColor(textColor);
                drawScrollBar(x + this.wrapWidth, y + marginY, this.topLine,
                        pageLines, this.lineCount, this.barWidth, this.height - (marginY << 1));
            }
            // Same keys as drawPage except 8003 and 8004.
            switch (GameCanvas.pendingKey) {
            case -2:
            case 56:
                this.topLine++;
                if (this.topLine + pageLines >= this.lineCount) {
                    this.topLine = this.lineCount - pageLines;
                }
                break;
            case -1:
            case 50:
                this.topLine--;
                if (this.topLine < 0) {
                    this.topLine = 0;
                }
                break;
            default:
                break;
            }
        }
    }

    /**
     * Draw a scroll bar with an arrow head at each end and a thumb showing
     * the visible range.
     */
    public static void drawScrollBar(int x, int y, int thumbTop, int visibleLines,
            int totalLines, int barWidth, int height) {
        // halfWidth is barWidth / 2 rounded up and is each arrow's height. For barWidth 8 and
        // height 96, halfWidth is 4 and trackHeight is 86. With 6 of 10 lines visible the thumb is
        // 6 * 82 / 10 = 49 pixels, and at topLine 4 its offset is 4 * 33 / 4 = 33, the bottom of
        // the track.
        int halfWidth = (barWidth / 2) + (barWidth % 2);
        int trackHeight = height - (halfWidth << 1) - 2;
        int thumbHeight = (visibleLines * (trackHeight - 4)) / totalLines;
        // totalLines must exceed visibleLines or this divides by zero.
        int thumbOffset = (thumbTop * (trackHeight - 4 - thumbHeight)) / (totalLines - visibleLines);

        // Each pass draws one row of both arrows, one pixel narrower on each side, so the top
        // arrow points up and the bottom one points down.
        for (int i = 0; i < halfWidth; i++) {
            GameCanvas.graphics.drawLine(x + i, y + halfWidth - 1 - i, x + barWidth - 1 - i, y + halfWidth - 1 - i);
            GameCanvas.graphics.drawLine(x + i, y + height - halfWidth + i, x + barWidth - 1 - i, y + height - halfWidth + i);
        }
        GameCanvas.graphics.drawRect(x, y + halfWidth + 1, barWidth - 1, trackHeight - 1);
        // The thumb sits 2 pixels inside the track outline on each side.
        GameCanvas.graphics.fillRect(x + 2, y + halfWidth + 1 + 2 + thumbOffset, barWidth - 4, thumbHeight);
    }

    /**
     * Scan the input text for every occurrence of the separator character,
     * accumulate the other characters into this.strippedText, and return an
     * integer array whose i-th entry is (position in the input − i), i.e. the
     * position of the i-th separator in the stripped text.
     */
    private int[] computeBreaks(String text, char separator) {
        int offset = 0;
        Vector positions = new Vector();
        StringBuffer cleaned = new StringBuffer();
        int pos = -1;
        int matchIndex = -1;
        // For "ab|cd|e" with separator '|', the separators sit at 2 and 5 and strippedText becomes
        // "abcde". The result is [2, 4], the indexes where "cd" and "e" start. With no separator
        // the whole text is kept and the array is empty.
        pos = text.indexOf(separator, offset);
        while (pos >= 0) {
            cleaned.append(text.substring(matchIndex + 1, pos));
            matchIndex = pos;
            pos = text.indexOf(separator, pos + 1);
            positions.addElement(new StringBuffer().append(matchIndex).append("").toString());
        }
        // Appends the tail after the last separator, or the whole text when there was none.
        if (matchIndex < text.length()) {
            cleaned.append(text.substring(matchIndex + 1, text.length()));
        }

        int[] result = new int[positions.size()];
        for (int i = 0; i < result.length; i++) {
            result[i] = Integer.parseInt((String) positions.elementAt(i));
        }
        positions.removeAllElements();
        this.strippedText = cleaned.toString();
        // Subtracting i accounts for the i separators already removed before this one.
        for (int i = 0; i < result.length; i++) {
            result[i] -= i;
        }
        return result;
    }

    /**
     * Sets the graphics colour for the current phase and flips the phase for the next call.
     */
    private void toggleColor() {
        GameCanvas.graphics.setColor(this.colorPhase == 0 ? this.colorA : this.colorB);
        this.colorPhase = (this.colorPhase == 0) ? 1 : 0;
    }

    /**
     * After clear, lineCount is 0, so getLine returns "" for every index and never touches the
     * null array.
     */
    public final void clear() {
        for (int i = 0; i < this.lineCount; i++) {
            this.lines[i] = null;
        }
        this.lines = null;
        this.lineCount = 0;
    }

    public final String getLine(int index) {
        // Out-of-range indexes return an empty string instead of throwing.
        if (index < 0 || index >= this.lineCount) return "";
        return this.lines[index];
    }

    /**
     * Group a string into chunks that fit into 230 pixels.
     * Returns a byte array where element 0 is the number of chunks and each
     * subsequent element is the length of that chunk.
     */
    public static byte[] encodeLengths(String text, int lineWidth, int charBudget) {
        int len = text.length();
        byte[] result;
        int chunkMax = 6;
        int offset = 0;
        int count = 0;
        // Every chunk except the last holds at least 6 characters, so len / 6 + 1 chunk slots plus
        // the count slot are enough.
        result = new byte[(len / chunkMax) + 2];
        while (true) {
            // The rest of the text fits in the current chunk size and becomes the last chunk. For
            // a 10-character text that stays within 230 pixels, chunkMax grows from 6 to 10 and
            // the result starts {1, 10}.
            if (len <= offset + chunkMax) {
                count++;
                result[count] = (byte)(len - offset);
                result[0] = (byte)count;
                return result;
            }
            // Measures one more character. If it overflows 230 pixels the chunk closes at chunkMax
            // characters and the next one starts again at 6; otherwise the chunk grows by one.
            int w = GameCanvas.font.substringWidth(text, offset, chunkMax + 1);
            if (w > 230) {
                count++;
                result[count] = (byte)chunkMax;
                offset += chunkMax;
                chunkMax = 6;
            } else {
                chunkMax++;
            }
        }
    }

    private static String[] wrapLines(String text, char delimiter, int maxWidth) {
        int pos = 0;
        int start = 0;
        int len = text.length();
        if (wrapBuffer == null) {
            wrapBuffer = new Vector();
        }
        wrapBuffer.removeAllElements();
        int width = 0;
        // Widths add up per character. A delimiter or '\n' ends a line and is dropped, while
        // passing maxWidth ends the line before the current character, which then starts the next
        // line. With maxWidth 10 and 4-pixel characters, "abcd" becomes "ab" and "cd".
        while (pos < len) {
            char ch = text.charAt(pos);
            width += GameCanvas.font.charWidth(ch);
            if (ch == delimiter || ch == '\n') {
                wrapBuffer.addElement(text.substring(start, pos));
                width = 0;
                pos++;
                start = pos;
            } else if (width > maxWidth) {
                wrapBuffer.addElement(text.substring(start, pos));
                width = GameCanvas.font.charWidth(ch);
                start = pos++;
            } else {
                pos++;
            }
        }
        // The remainder is always added, so text ending in a delimiter yields a final empty line,
        // and empty text yields one empty line.
        wrapBuffer.addElement(text.substring(start, pos));
        String[] result = new String[wrapBuffer.size()];
        for (int i = 0; i < result.length; i++) {
            result[i] = (String) wrapBuffer.elementAt(i);
        }
        wrapBuffer.removeAllElements();
        wrapBuffer = null;
        return result;
    }

    public static String[] splitString(String text, String delimiter) {
        Vector parts = new Vector();
        parts.removeAllElements();
        int dlen = delimiter.length();
        int lastPos = 0;
        int pos = 0;
        // Empty pieces are dropped after splitting, so "a,,b," split on "," gives [a, b]; a
        // trailing delimiter adds no piece because lastPos then equals the length.
        pos = text.indexOf(delimiter);
        while (pos >= 0) {
            parts.addElement(text.substring(lastPos, pos));
            lastPos = pos + dlen;
            pos = text.indexOf(delimiter, lastPos);
        }
        if (lastPos < text.length()) {
            parts.addElement(text.substring(lastPos, text.length()));
        }
        // Removing from the end keeps the indexes of the elements still to be checked valid.
        for (int i = parts.size() - 1; i >= 0; i--) {
            if (((String) parts.elementAt(i)).equals("")) {
                parts.removeElementAt(i);
            }
        }
        String[] result = new String[parts.size()];
        for (int i = 0; i < result.length; i++) {
            result[i] = (String) parts.elementAt(i);
        }
        return result;
    }
}
