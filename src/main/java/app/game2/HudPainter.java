package app.game2;

import app.graphics.SpriteDraw;
import app.game.GameCanvas;
import app.sprite.BinImageBank;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class HudPainter
{
    /**
     * showMenu resets menuSelected to 0 and sets menuLast to the last item index.
     */
    public static int menuSelected;
    public static int menuLast;
    private static int frameTick;
    private int alpha;
    private int animTick;
    private static int bounceTick;
    private static String[] menuItems;
    private static String dialogText;
    private static String dialogTitle;
    private static int dialogX;
    private static int dialogY;
    private static int textWidth;
    private static int dialogHeight;
    public static boolean dialogOpen;
    private static int boxWidth;
    private static int boxHeight;
    public static boolean menuOpen;
    public static int menuX;
    public static int menuY;
    public static int menuAlign;
    private static boolean iconMenu;
    public static BinImageBank uiSheet;
    public static BinImageBank uiTwoSheet;
    private static BinImageBank fxSheet;
    
    public HudPainter() {
        // Opacity that drawSliderPanel passes to every tile and fill it draws.
        this.alpha = 100;
        this.animTick = 0;
    }
    
    public static void initSheets() {
        // Only uiSheet is tested, so all three sheets are created together on the first call, and
        // later calls do nothing.
        if (HudPainter.uiSheet == null) {
            HudPainter.uiSheet = new BinImageBank("ui", 53, 53);
            HudPainter.uiSheet.closeStream();
            HudPainter.uiTwoSheet = new BinImageBank("uitwo", 53, 53);
            HudPainter.uiTwoSheet.closeStream();
            HudPainter.fxSheet = new BinImageBank("uitwo", 1, 1);
            HudPainter.fxSheet.closeStream();
            for (int i = 0; i < 1; ++i) {
                HudPainter.fxSheet.loadFrame(0);
            }
            HudPainter.fxSheet.clearData();
        }
    }
    
    /**
     * Keys 2, 4, 6 and 8 draw the arrow frame, each with its own transform, and shift it 10 pixels
     * up-left. Any other key draws frame 47 centred on (x, y).
     */
    public static void drawCursor(final int key, final int x, final int y) {
        switch (key) {
            case 2: {
                SpriteDraw.drawImage(HudPainter.uiTwoSheet.loadFrame(48), x - 10, y - 10 + HudPainter.frameTick / 2 % 2, 6);
                break;
            }
            case 4: {
                SpriteDraw.drawImage(HudPainter.uiTwoSheet.loadFrame(48), x - 10 + HudPainter.frameTick / 2 % 2, y - 10, 3);
                break;
            }
            case 6: {
                SpriteDraw.drawImage(HudPainter.uiTwoSheet.loadFrame(48), x - 10 + HudPainter.frameTick / 2 % 2, y - 10, 0);
                break;
            }
            case 8: {
                SpriteDraw.drawImage(HudPainter.uiTwoSheet.loadFrame(48), x - 10, y - 10 + HudPainter.frameTick / 2 % 2, 5);
                break;
            }
            default: {
                GameCanvas.graphics.drawImage(HudPainter.uiTwoSheet.loadFrame(47), x, y + HudPainter.frameTick / 2 % 2, 3);
                break;
            }
        }
        // Key 35 is the '#' key code. Its glyph is the 8-pixel cell at x 80, which follows digits
        // 0-9 in the 11-cell strip. Other keys have their digits drawn. For keys 4 and 6 the
        // digits bob sideways along with the arrow, and for all other keys they bob vertically.
        if (key == 35) {
            SpriteDraw.drawRegion(HudPainter.uiTwoSheet.loadFrame(49), x, y + HudPainter.frameTick / 2 % 2, 80, 0, 8, 8, 3);
        }
        else if (key == 6 || key == 4) {
            drawImageNumber(HudPainter.uiTwoSheet.loadFrame(49), x + HudPainter.frameTick / 2 % 2, y, key, 3, 11);
        }
        else {
            drawImageNumber(HudPainter.uiTwoSheet.loadFrame(49), x, y + HudPainter.frameTick / 2 % 2, key, 3, 11);
        }
        // Masked to 0..255. 256 is even, so the frameTick/2%2 bob (one pixel, flipping every two
        // calls) carries on without a jump when the counter wraps.
        HudPainter.frameTick = (HudPainter.frameTick + 1 & 0xFF);
    }
    
    public static void drawTileRow(final Graphics graphics, final int centerX, final int y, final int width, final boolean top) {
        if (top) {
            // 13 tiles of 20 pixels span 260 pixels, enough to cover the 240-pixel width. When top
            // is true the tiles go through Graphics anchored TOP|LEFT at y; otherwise they go
            // through SpriteDraw, 24 pixels higher.
            for (int i = 0; i < 13; ++i) {
                graphics.drawImage(HudPainter.uiTwoSheet.loadFrame(11), 0 + i * 20, y, 20);
            }
        }
        else {
            for (int j = 0; j < 13; ++j) {
                SpriteDraw.drawImage(HudPainter.uiTwoSheet.loadFrame(11), 0 + j * 20, y - 24, 1);
            }
        }
    }
    
    public static void drawSeparator(final Graphics graphics, final int x, final int y, final int length) {
        graphics.setColor(1588331);
        graphics.drawLine(x, y, x + length, y);
        graphics.drawLine(x, y + 2, x + length, y + 2);
        graphics.drawLine(x, y + 4, x + length, y + 4);
        graphics.setColor(11399151);
        graphics.drawLine(x, y + 1, x + length, y + 1);
        graphics.drawLine(x, y + 3, x + length, y + 3);
    }
    
    public static void drawHighlightLine(final Graphics graphics, final int x, final int y, final int length) {
        graphics.setColor(16711680);
        graphics.drawLine(x, y, x + length, y);
        graphics.drawLine(x, y + 2, x + length, y + 2);
        graphics.setColor(16618387);
        graphics.drawLine(x, y + 1, x + length, y + 1);
        graphics.setColor(5443343);
        graphics.drawLine(x, y + 3, x + length, y + 3);
    }
    
    final void drawSliderPanel(final Graphics graphics, final int centerX, final int y, final int width, final int height) {
        // This is the number of 24-pixel tiles needed to cover width, rounded up; width = 100 needs 5.
        // The panel is centred on x 120, half of the 240-pixel screen width.
        final int columns = width / 24 + ((width % 24 == 0) ? 0 : 1);
        SpriteDraw.drawImageAlpha(HudPainter.uiSheet.loadFrame(35), 120 - width / 2, y, 0, this.alpha);
        SpriteDraw.drawImageAlpha(HudPainter.uiSheet.loadFrame(37), 120, y, 0, this.alpha);
        SpriteDraw.drawImageAlpha(HudPainter.uiSheet.loadFrame(41), 120 + width / 2 - 24, y, 0, this.alpha);
        for (int i = 0; i < columns / 2 - 2; ++i) {
            SpriteDraw.drawImageAlpha(HudPainter.uiSheet.loadFrame(42), 144 + i * 24, y, 0, this.alpha);
        }
        for (int j = 0; j < columns / 2 - 1; ++j) {
            SpriteDraw.drawImageAlpha(HudPainter.uiSheet.loadFrame(36), 144 + j * 24 - width / 2, y, 0, this.alpha);
        }
        // The side tiles cover height rounded up to whole 24-pixel tiles. The bottom corners sit
        // exactly at y+24+height, so the last side tile may run under them.
        final int rows = height / 24 + ((height % 24 == 0) ? 0 : 1);
        for (int k = 0; k < rows; ++k) {
            SpriteDraw.drawImageAlpha(HudPainter.uiSheet.loadFrame(43), 120 - width / 2, y + 24 + k * 24, 0, this.alpha);
        }
        for (int l = 0; l < rows; ++l) {
            SpriteDraw.drawImageAlpha(HudPainter.uiSheet.loadFrame(43), 120 + width / 2 - 24, y + 24 + l * 24, 2, this.alpha);
        }
        SpriteDraw.drawImageAlpha(HudPainter.uiSheet.loadFrame(44), 120 - width / 2, y + 24 + height, 0, this.alpha);
        SpriteDraw.drawImageAlpha(HudPainter.uiSheet.loadFrame(44), 120 + width / 2 - 24, y + 24 + height, 2, this.alpha);
        for (int column = 1; column < columns - 1; ++column) {
            SpriteDraw.drawImageAlpha(HudPainter.uiSheet.loadFrame(43), 120 - width / 2 + column * 24, y + 24 + height, 6, this.alpha);
        }
        SpriteDraw.fillAlpha(120 - width / 2 + 24, y + 24, width - 48, height, 2772049, this.alpha);
        drawLineGroupB(graphics, 120 - width / 2 - 8 + 24, y - 5 + 2, 120, y - 5 + 2);
        drawLineGroupB(graphics, 144, y + 2, 120 + width / 2 - 24 + 8, y + 2);
        SpriteDraw.drawImage(HudPainter.uiSheet.loadFrame(39), 120 - width / 2 - 8, y - 5, 0);
        SpriteDraw.drawImage(HudPainter.uiSheet.loadFrame(38), 120, y - 3, 3);
        SpriteDraw.drawImage(HudPainter.uiSheet.loadFrame(39), 120 + width / 2 - 24 + 8, y, 2);
        drawVerticalBars(graphics, 120 - width / 2 - 1 - 2, y - 5 + 24, height + 7);
        drawVerticalBars(graphics, 120 + width / 2 - 1, y - 5 + 24, height + 7);
        drawLineGroupC(graphics, 120 - width / 2 + 24 - 4, y + 48 + height, width + 10 - 48);
        SpriteDraw.drawImage(HudPainter.uiSheet.loadFrame(40), 120 - width / 2 - 4, y + 24 + height + 2, 0);
        SpriteDraw.drawImage(HudPainter.uiSheet.loadFrame(40), 120 + width / 2 - 24 + 4, y + 24 + height + 2, 2);
    }
    
    private static void drawLineGroupA(final Graphics graphics, final int x, final int y, final int length) {
        graphics.setColor(1588331);
        graphics.drawLine(x, y, x + length, y);
        graphics.drawLine(x, y + 4, x + length, y + 4);
        graphics.drawLine(x, y + 6, x + length, y + 6);
        graphics.setColor(12841471);
        graphics.drawLine(x, y + 1, x + length, y + 1);
        graphics.setColor(7059183);
        graphics.drawLine(x, y + 2, x + length, y + 2);
        graphics.drawLine(x, y + 3, x + length, y + 3);
        graphics.drawLine(x, y + 5, x + length, y + 5);
    }
    
    /**
     * The same stack as drawLineGroupA, but each line runs between explicit end points, so the
     * stack can slope.
     */
    private static void drawLineGroupB(final Graphics graphics, final int x1, final int y1, final int x2, final int y2) {
        graphics.setColor(1588331);
        graphics.drawLine(x1, y1, x2, y2);
        graphics.drawLine(x1, y1 + 4, x2, y2 + 4);
        graphics.drawLine(x1, y1 + 6, x2, y2 + 6);
        graphics.setColor(12841471);
        graphics.drawLine(x1, y1 + 1, x2, y2 + 1);
        graphics.setColor(7059183);
        graphics.drawLine(x1, y1 + 2, x2, y2 + 2);
        graphics.drawLine(x1, y1 + 3, x2, y2 + 3);
        graphics.drawLine(x1, y1 + 5, x2, y2 + 5);
    }
    
    /**
     * The same seven-line stack as drawLineGroupA, but built upwards, so y is the bottom line.
     */
    private static void drawLineGroupC(final Graphics graphics, final int x, final int y, final int length) {
        graphics.setColor(1588331);
        graphics.drawLine(x, y, x + length, y);
        graphics.drawLine(x, y - 4, x + length, y - 4);
        graphics.drawLine(x, y - 6, x + length, y - 6);
        graphics.setColor(12841471);
        graphics.drawLine(x, y - 1, x + length, y - 1);
        graphics.setColor(7059183);
        graphics.drawLine(x, y - 2, x + length, y - 2);
        graphics.drawLine(x, y - 3, x + length, y - 3);
        graphics.drawLine(x, y - 5, x + length, y - 5);
    }
    
    /**
     * Four one-pixel columns: dark at x and x+3 on the outside, two lighter shades at x+1 and x+2
     * inside.
     */
    private static void drawVerticalBars(final Graphics graphics, final int x, final int y, final int height) {
        graphics.setColor(1588331);
        graphics.drawLine(x, y, x, y + height);
        graphics.drawLine(x + 3, y, x + 3, y + height);
        graphics.setColor(12841471);
        graphics.drawLine(x + 1, y, x + 1, y + height);
        graphics.setColor(7059183);
        graphics.drawLine(x + 2, y, x + 2, y + height);
    }
    
    final void drawPanelFrame(final Graphics graphics, final int x, final int y, final int selected) {
        for (int i = 0; i < 5; ++i) {
            SpriteDraw.drawImage(HudPainter.uiSheet.loadFrame(34), 71 + i * 24, 160, 0);
        }
        SpriteDraw.drawImage(HudPainter.uiSheet.loadFrame(33), 169, 160, 0);
        SpriteDraw.drawImage(HudPainter.uiSheet.loadFrame(33), 47, 160, 2);
        SpriteDraw.drawImage(HudPainter.uiSheet.loadImage(29, (byte)127), 49, 161, 0);
        SpriteDraw.drawRegion(HudPainter.uiSheet.loadFrame(29), 49 + selected * 24, 161, selected * 24, 0, 24, 20, 20);
        graphics.drawImage(HudPainter.uiTwoSheet.loadFrame((this.animTick / 2 % 2 == 1) ? 42 : 43), 49 + selected * 24 + 10, 171, 3);
        drawLineGroupA(graphics, 59, 152, 132);
        drawLineGroupC(graphics, 59, 193, 120);
        SpriteDraw.drawImage(HudPainter.uiSheet.loadFrame(39), 37, 150, 0);
        SpriteDraw.drawImage(HudPainter.uiSheet.loadFrame(39), 179, 150, 2);
        SpriteDraw.drawImage(HudPainter.uiSheet.loadFrame(40), 41, 171, 0);
        SpriteDraw.drawImage(HudPainter.uiSheet.loadFrame(40), 175, 171, 2);
        ++this.animTick;
        // 4096 is even, so the animTick/2%2 flicker between frames 42 and 43 keeps its two-call
        // rhythm across the wrap.
        this.animTick &= 0xFFF;
    }
    
    static void drawRectFrame(final Graphics graphics, final int x, final int y, final int width, final int height) {
        graphics.setColor(12841471);
        graphics.drawRect(x, y, width, height);
        graphics.drawLine(x + 3, y + 3, x + width - 6, y + 3);
    }
    
    public final void drawBox(final Graphics graphics, final int centerX, final int y, final int width, int height, final boolean filled) {
        // Heights under 27 are raised to 27 before anything is drawn, so the fill, the side bars
        // and the lower corners all use the clamped height.
        if (height < 27) {
            height = 27;
        }
        if (filled) {
            graphics.setColor(355177);
            graphics.fillRect(centerX - width / 2 - 4, y - 3, width + 8, height);
        }
        drawLineGroupA(graphics, centerX - width / 2, y - 10 + 2, width);
        drawLineGroupC(graphics, centerX - width / 2, y + height - 2, width);
        drawVerticalBars(graphics, centerX - width / 2 - 7, y - 5, height);
        drawVerticalBars(graphics, centerX + width / 2 + 3, y - 5, height);
        SpriteDraw.drawImage(HudPainter.uiSheet.loadFrame(39), centerX - width / 2 - 12, y - 10, 0);
        SpriteDraw.drawImage(HudPainter.uiSheet.loadFrame(39), centerX + width / 2 - 24 + 12, y - 10, 2);
        SpriteDraw.drawImage(HudPainter.uiSheet.loadFrame(40), centerX - width / 2 - 8, y + height - 24, 0);
        SpriteDraw.drawImage(HudPainter.uiSheet.loadFrame(40), centerX + width / 2 - 24 + 8, y + height - 24, 2);
    }
    
    public final void drawFixedBox(final Graphics graphics, final int centerX, final int y, final int width, int height, final int color) {
        if (height < 27) {
            height = 27;
        }
        // Like drawBox, but always centred on x 120, with a translucent fill at alpha 60 instead
        // of an optional solid fill.
        SpriteDraw.fillAlpha(120 - width / 2 - 4, y - 3, width + 8, height, 9286, 60);
        drawLineGroupA(graphics, 120 - width / 2, y - 10 + 2, width);
        drawLineGroupC(graphics, 120 - width / 2, y + height - 2, width);
        drawVerticalBars(graphics, 120 - width / 2 - 7, y - 5, height);
        drawVerticalBars(graphics, 120 + width / 2 + 3, y - 5, height);
        SpriteDraw.drawImage(HudPainter.uiSheet.loadFrame(39), 120 - width / 2 - 12, y - 10, 0);
        SpriteDraw.drawImage(HudPainter.uiSheet.loadFrame(39), 120 + width / 2 - 24 + 12, y - 10, 2);
        SpriteDraw.drawImage(HudPainter.uiSheet.loadFrame(40), 120 - width / 2 - 8, y + height - 24, 0);
        SpriteDraw.drawImage(HudPainter.uiSheet.loadFrame(40), 120 + width / 2 - 24 + 8, y + height - 24, 2);
    }
    
    // Draws the digits of value centred on x; style 1 uses 9-pixel digits, any other style 13-pixel digits.
    public static void drawNumber(final int x, final int y, final int value, final int style) {
        // value must not be negative: a '-' character would make Integer.parseInt throw. The
        // digits are centred on x. Example: 120 in style 1 is 27 pixels wide, so halfWidth = 13 and the
        // digits start at x-13, x-4 and x+5.
        final String s = "" + value;
        final int digitWidth = (style == 1) ? 9 : 13;
        final int halfWidth = digitWidth * s.length() / 2;
        for (int i = 0; i < s.length(); ++i) {
            final int digit = Integer.parseInt(s.substring(i, i + 1));
            SpriteDraw.drawRegion(HudPainter.uiSheet.loadFrame(22 + (style - 1)), x - halfWidth + i * digitWidth, y, digit * digitWidth, 0, digitWidth, 15, 36);
        }
    }
    
    public static void drawNumberAlt(final int x, final int y, final int value, final int style) {
        final String s = "" + value;
        final int digitWidth = (style == 1) ? 9 : 13;
        final int halfWidth = digitWidth * s.length() / 2;
        for (int i = 0; i < s.length(); ++i) {
            final int digit = Integer.parseInt(s.substring(i, i + 1));
            SpriteDraw.drawRegion(HudPainter.uiSheet.loadTintedImage(22 + (style - 1), (byte)(27 + (style - 1)), 100), x - halfWidth + i * digitWidth, y, digit * digitWidth, 0, digitWidth, 15, 36);
        }
    }
    
    // The image is a horizontal strip of equally wide digit cells.
    public static void drawImageNumber(final Image image, final int x, final int y, final int value, final int anchor, final int cells) {
        final String s = "" + value;
        int cellWidth = 0;
        // The cell width is the image width divided by the number of cells. Example: an 88-pixel
        // strip with 11 cells gives 8-pixel digits. Digits run rightwards from x and are not
        // centred.
        cellWidth = image.getWidth() / cells;
        for (int i = 0; i < s.length(); ++i) {
            SpriteDraw.drawRegion(image, x + i * cellWidth, y, Integer.parseInt(s.substring(i, i + 1)) * cellWidth, 0, cellWidth, image.getHeight(), anchor);
        }
    }
    
    public static void drawImageNumberPadded(final Image image, final int x, final int y, final int value, final int anchor, final int cells) {
        String s = "" + value;
        // Single digits get a leading zero, so 7 is drawn as "07". This strip is split into 12
        // cells.
        if (value < 10) {
            s = "0" + s;
        }
        int cellWidth = 0;
        cellWidth = image.getWidth() / 12;
        for (int i = 0; i < s.length(); ++i) {
            SpriteDraw.drawRegion(image, x + i * cellWidth, y, Integer.parseInt(s.substring(i, i + 1)) * cellWidth, 0, cellWidth, image.getHeight(), 6);
        }
    }
    
    // Draws a black line of length w leftwards from (rightX, y), capped at maxWidth.
    private static void drawBar(final Graphics graphics, final int rightX, final int y, int w, final int maxWidth, final int color) {
        // The width is clamped before the zero test, so a negative or zero w draws nothing. The
        // line grows leftwards from a fixed right end at rightX.
        if (w > maxWidth) {
            w = maxWidth;
        }
        if (w <= 0) {
            return;
        }
        graphics.setColor(0);
        graphics.drawLine(rightX, y, rightX - w, y);
    }
    
    public final void drawScorePanel(final Graphics graphics, final int x, final int y, final int hpLostPercent, final int mpLostPercent, final int level, final int hp, final int mp, final int kind) {
        graphics.drawImage(HudPainter.uiSheet.loadFrame(12), 10, 25, 20);
        // kind counts from 1, so kind = 1 picks frame 50.
        graphics.drawImage(HudPainter.uiSheet.loadFrame(kind + 50 - 1), 18, 33, 20);
        // hpLostPercent and mpLostPercent are percentages scaled to 38 pixels; 50 becomes 19. Each
        // bar is four rows. The outer rows are one pixel shorter and have lower caps, which gives
        // the bar rounded ends.
        final int hpLostWidth = hpLostPercent * 38 / 100;
        final int mpLostWidth = mpLostPercent * 38 / 100;
        drawBar(graphics, 92, 37, hpLostWidth - 1, 34, 0);
        drawBar(graphics, 93, 38, hpLostWidth, 36, 0);
        drawBar(graphics, 93, 39, hpLostWidth, 37, 0);
        drawBar(graphics, 92, 40, hpLostWidth - 1, 37, 0);
        drawBar(graphics, 97, 50, mpLostWidth - 1, 34, 0);
        drawBar(graphics, 98, 51, mpLostWidth, 36, 0);
        drawBar(graphics, 98, 52, mpLostWidth, 37, 0);
        drawBar(graphics, 97, 53, mpLostWidth - 1, 37, 0);
        final String s = "" + level;
        for (int i = 0; i < s.length(); ++i) {
            final int digit = Integer.parseInt(s.substring(i, i + 1));
            SpriteDraw.drawRegion(HudPainter.uiSheet.loadFrame(25), 46 + i * 5, 56, digit * 5, 0, 5, 7, 20);
        }
        drawImageNumber(HudPainter.uiSheet.loadFrame(25), 80, 29, hp, 20, 11);
        drawImageNumber(HudPainter.uiSheet.loadFrame(25), 80, 43, mp, 20, 11);
    }
    
    public final void drawProgressBar(final int x, final int y, final int amount, final int total, final String label, final boolean highlighted) {
        GameCanvas.graphics.drawImage(HudPainter.uiTwoSheet.loadFrame(8), x, y, 36);
        if (amount <= 0) {
            return;
        }
        // Scales amount out of total onto 54 pixels; amount = 30 of total = 60 gives 27. The frame
        // image is drawn before the early return, so an empty bar still shows its outline.
        final int barWidth = amount * 54 / total;
        GameCanvas.graphics.setColor(0);
        drawBar(GameCanvas.graphics, x + 1 + 51, y - 2, barWidth - 2, 51, 0);
        drawBar(GameCanvas.graphics, x + 25 + 28, y - 3, barWidth - 1, 28, 0);
        drawBar(GameCanvas.graphics, x + 25 + 1 + 28, y - 4, barWidth, 28, 0);
        drawBar(GameCanvas.graphics, x + 25 + 2 + 27, y - 5, barWidth, 27, 0);
        // A null or empty label draws nothing further.
        if (label == null) {
            return;
        }
        if (label.equals("")) {
            return;
        }
        MazeGame.drawOutlinedString(label, highlighted ? 16515855 : 16775557, 3946372, 235, y - 5 + 5, 24);
    }
    
    // Fills up to three stacked gauge rows, each row standing for a third of total.
    public final void drawLabeledBar(final int x, final int y, final int amount, final int total, final String label) {
        GameCanvas.graphics.drawImage(HudPainter.uiTwoSheet.loadFrame(9), x, y, 36);
        if (label != null && !label.equals("")) {
            MazeGame.drawOutlinedString(label, 16775557, 3946372, 235, y - 5 + 5, 24);
        }
        if (amount <= 0) {
            return;
        }
        // The first row's width is scaled three times, so it reaches its 51-pixel cap once amount
        // hits a third of total. Example: total = 90, amount = 45 gives 45*162/90 = 81, clamped to
        // 51. total must be non-zero here; amount <= 0 has already returned.
        int barWidth = amount * 54 * 3 / total;
        drawBar(GameCanvas.graphics, x + 1 + 51, y - 2, barWidth - 2, 51, 0);
        drawBar(GameCanvas.graphics, x + 25 + 28, y - 3, barWidth - 1, 28, 0);
        drawBar(GameCanvas.graphics, x + 25 + 1 + 28, y - 4, barWidth, 28, 0);
        drawBar(GameCanvas.graphics, x + 25 + 2 + 27, y - 5, barWidth, 27, 0);
        if (amount < total / 3) {
            return;
        }
        // The second row measures only the part of amount above total/3. With total = 90 and
        // amount = 45 this is 54*(135-90)/90 = 27 pixels. The third row below does the same above
        // 2*total/3.
        barWidth = 54 * (amount * 3 - total) / total;
        drawBar(GameCanvas.graphics, x + 1 + 51, y - 2 - 7, barWidth - 2, 51, 0);
        drawBar(GameCanvas.graphics, x + 1 + 51 + 1, y - 3 - 7, barWidth - 1, 51, 0);
        drawBar(GameCanvas.graphics, x + 1 + 51 + 2, y - 4 - 7, barWidth - 1, 51, 0);
        drawBar(GameCanvas.graphics, x + 1 + 51 + 2, y - 5 - 7, barWidth - 2, 50, 0);
        if (amount < (total << 1) / 3) {
            return;
        }
        barWidth = 54 * (amount * 3 - (total << 1)) / total;
        drawBar(GameCanvas.graphics, x + 1 + 51, y - 2 - 7 - 7, barWidth - 2, 51, 0);
        drawBar(GameCanvas.graphics, x + 1 + 51 + 1, y - 3 - 7 - 7, barWidth - 1, 51, 0);
        drawBar(GameCanvas.graphics, x + 1 + 51 + 2, y - 4 - 7 - 7, barWidth - 1, 51, 0);
        drawBar(GameCanvas.graphics, x + 1 + 51 + 2, y - 5 - 7 - 7, barWidth - 2, 50, 0);
    }
    
    public final void drawStatGrid(final Graphics graphics, final int x, final int y, final int attack, final int hitRate, final int defense, final int speed, final int dodgeRate) {
        drawRectFrame(graphics, x, y, 140, 80);
        SpriteDraw.drawRegion(HudPainter.uiSheet.loadFrame(46), x + 10, y + 28, 0, 0, 25, 13, 36);
        drawImageNumber(HudPainter.uiSheet.loadFrame(26), x + 10 + 30, y + 28 - 6, attack, 6, 11);
        SpriteDraw.drawRegion(HudPainter.uiSheet.loadFrame(46), x + 10, y + 28 + 20, 50, 0, 25, 13, 36);
        drawImageNumber(HudPainter.uiSheet.loadFrame(26), x + 10 + 30, y + 28 - 6 + 20, defense, 6, 11);
        SpriteDraw.drawRegion(HudPainter.uiSheet.loadFrame(46), x + 10, y + 28 + 40, 100, 0, 25, 13, 36);
        drawImageNumber(HudPainter.uiSheet.loadFrame(26), x + 10 + 30, y + 28 - 6 + 40, dodgeRate, 6, 11);
        SpriteDraw.drawRegion(HudPainter.uiSheet.loadFrame(46), x + 10 + 65, y + 28, 25, 0, 25, 13, 36);
        drawImageNumber(HudPainter.uiSheet.loadFrame(26), x + 10 + 30 + 65, y + 28 - 6, hitRate, 6, 11);
        SpriteDraw.drawRegion(HudPainter.uiSheet.loadFrame(46), x + 10 + 65, y + 28 + 20, 75, 0, 25, 13, 36);
        drawImageNumber(HudPainter.uiSheet.loadFrame(26), x + 10 + 30 + 65, y + 28 - 6 + 20, speed, 6, 11);
    }
    
    public final void drawStatPanel(final Graphics graphics, final int x, final int y, final int maxHp, final int maxMp, final int exp, final int expNeeded, final int hp, final int mp) {
        graphics.drawImage(HudPainter.uiSheet.loadFrame(13), x, y, 20);
        // The percentage is how much of maxHp remains after hp. Example: maxHp = 200, hp = 50 gives
        // 75, then 75*38/100 = 28 pixels. maxHp and maxMp must be non-zero. A negative hp can exceed
        // 100, so the result is clamped. A result of zero or less draws nothing, because drawBar returns
        // early.
        int hpLostPercent = (maxHp - hp) * 100 / maxHp;
        int mpLostPercent = (maxMp - mp) * 100 / maxMp;
        if (hpLostPercent > 100) {
            hpLostPercent = 100;
        }
        if (mpLostPercent > 100) {
            mpLostPercent = 100;
        }
        final int hpLostWidth = hpLostPercent * 38 / 100;
        final int mpLostWidth = mpLostPercent * 38 / 100;
        drawBar(graphics, x + 84, y + 4, hpLostWidth - 1, 34, 0);
        drawBar(graphics, x + 85, y + 5, hpLostWidth, 36, 0);
        drawBar(graphics, x + 85, y + 6, hpLostWidth, 37, 0);
        drawBar(graphics, x + 84, y + 7, hpLostWidth - 1, 37, 0);
        drawBar(graphics, x + 84, y + 17, mpLostWidth - 1, 34, 0);
        drawBar(graphics, x + 85, y + 18, mpLostWidth, 36, 0);
        drawBar(graphics, x + 85, y + 19, mpLostWidth, 37, 0);
        drawBar(graphics, x + 84, y + 20, mpLostWidth - 1, 37, 0);
        drawImageNumber(HudPainter.uiSheet.loadFrame(28), x + 30, y + 26, exp, 20, 11);
        SpriteDraw.drawRegion(HudPainter.uiSheet.loadFrame(27), x + 30, y + 26 + 8, 80, 0, 8, 8, 20);
        drawImageNumber(HudPainter.uiSheet.loadFrame(27), x + 30 + 8, y + 26 + 8, expNeeded, 20, 11);
        drawImageNumber(HudPainter.uiSheet.loadFrame(25), x + 50, y - 3, hp, 20, 11);
        // The small digits in frame 25 are 5 pixels wide, so this is the pixel width of hp. The
        // separator at source x 50 is the cell after digits 0-9. Example: hp = 12 puts the
        // separator at x+60 and maxHp at x+65.
        final int hpDigitsWidth = ("" + hp).length() * 5;
        SpriteDraw.drawRegion(HudPainter.uiSheet.loadFrame(25), x + 50 + hpDigitsWidth, y - 3, 50, 0, 5, 7, 20);
        drawImageNumber(HudPainter.uiSheet.loadFrame(25), x + 50 + hpDigitsWidth + 5, y - 3, maxHp, 20, 11);
        drawImageNumber(HudPainter.uiSheet.loadFrame(25), x + 50, y + 10, mp, 20, 11);
        final int mpDigitsWidth = ("" + mp).length() * 5;
        SpriteDraw.drawRegion(HudPainter.uiSheet.loadFrame(25), x + 50 + mpDigitsWidth, y + 10, 50, 0, 5, 7, 20);
        drawImageNumber(HudPainter.uiSheet.loadFrame(25), x + 50 + mpDigitsWidth + 5, y + 10, maxMp, 20, 11);
    }
    
    public static void drawArrows(final int centerX, final int y, final int width) {
        final Image arrow = HudPainter.uiSheet.loadFrame(20);
        ++HudPainter.bounceTick;
        // bounceTick flips parity on every call. The left arrow moves right while the right arrow
        // moves left, so the pair pulses by one pixel.
        SpriteDraw.drawImage(arrow, -width / 2 - arrow.getWidth() + centerX + HudPainter.bounceTick % 2, y, 0);
        SpriteDraw.drawImage(arrow, width / 2 + centerX - HudPainter.bounceTick % 2, y, 2);
    }
    
    public final void paintMenu(final Graphics graphics, final int x, final int y, final int align, final int menuSelected) {
        if (!HudPainter.menuOpen) {
            return;
        }
        int centerX;
        // The alignment follows the Graphics anchor values: 24 (TOP|RIGHT) puts the box centre
        // half a width left of x, and 17 (TOP|HCENTER) centres it on x. Anything else puts the
        // left edge at x.
        if (align == 24) {
            centerX = x - HudPainter.boxWidth / 2;
        }
        else if (align == 17) {
            centerX = x;
        }
        else {
            centerX = x + HudPainter.boxWidth / 2;
        }
        // The plain list is centred vertically on y and always colours item 0 differently. The
        // icon layout hangs from y and places the marker sprites on row menuSelected. Rows are 19
        // pixels apart in both layouts.
        if (!HudPainter.iconMenu) {
            graphics.setColor(355177);
            graphics.fillRect(centerX - HudPainter.boxWidth / 2 - 6, y - 3 - HudPainter.boxHeight / 2, HudPainter.boxWidth + 12, HudPainter.boxHeight);
            this.drawBox(graphics, centerX, y - HudPainter.boxHeight / 2, HudPainter.boxWidth, HudPainter.boxHeight, false);
            for (int i = 0; i < HudPainter.menuItems.length; ++i) {
                graphics.setColor((i == 0) ? 16753209 : 10747701);
                graphics.drawString(HudPainter.menuItems[i], centerX - HudPainter.boxWidth / 2, y + i * 19 + 6 - HudPainter.boxHeight / 2, 20);
            }
        }
        else {
            graphics.setColor(355177);
            graphics.fillRect(centerX - HudPainter.boxWidth / 2 - 6, y - 3, HudPainter.boxWidth + 12, HudPainter.boxHeight);
            graphics.drawImage(HudPainter.uiSheet.loadFrame(7), centerX + 6, y + menuSelected * 19 + 9, 17);
            SpriteDraw.drawImage(HudPainter.uiSheet.loadFrame(20), centerX - HudPainter.boxWidth / 2, y + menuSelected * 19 + 9, 2);
            this.drawBox(graphics, centerX, y, HudPainter.boxWidth, HudPainter.boxHeight, false);
            for (int i = 0; i < HudPainter.menuItems.length; ++i) {
                MazeGame.drawOutlinedString(HudPainter.menuItems[i], 16383812, 6755334, centerX + 6, y + i * 19 + 6, 17);
            }
        }
    }
    
    public static void drawTitleBar(final Graphics graphics, final String title) {
        // A translucent 240x21 strip. The text is anchored BOTTOM|HCENTER on the strip's lower
        // edge.
        SpriteDraw.fillAlpha(0, 0, 240, 21, 0, 45);
        graphics.setColor(16448007);
        graphics.drawString(title, 120, 21, 33);
        SpriteDraw.drawImage(HudPainter.uiSheet.loadFrame(3), 0, 0, 0);
        SpriteDraw.drawImage(HudPainter.uiSheet.loadFrame(3), 222, 0, 2);
    }
    
    public final void paint(final Graphics graphics) {
        if (!HudPainter.dialogOpen) {
            return;
        }
        final int x = HudPainter.dialogX;
        final int y = HudPainter.dialogY;
        graphics.setColor(355177);
        graphics.fillRect(x - HudPainter.textWidth / 2 - 6, y - 6, HudPainter.textWidth + 12, HudPainter.dialogHeight);
        this.drawBox(graphics, x, y, HudPainter.textWidth, HudPainter.dialogHeight, false);
        graphics.setColor(16432391);
        graphics.drawString(HudPainter.dialogTitle, x, y, 17);
        graphics.setColor(14057975);
        // Wraps at the same characters-per-line that showDialog used to size the box, so the line
        // count matches dialogHeight. Body lines start 18 pixels below the title, the same step
        // showDialog allows for each line.
        MazeGame.drawWrappedText(graphics, HudPainter.dialogText, x - HudPainter.textWidth / 2, y + 18, HudPainter.textWidth / GameScreen.getCharWidth());
    }
    
    public static void showDialog(final String dialogTitle, final String dialogText, final int textWidth) {
        final int charWidth = GameScreen.getCharWidth();
        final int charsPerLine = textWidth / charWidth;
        final int length = dialogText.length();
        // charsPerLine is how many characters fit on one line, and lineCount is how many full lines
        // the text fills. textWidth must be at least one character wide, otherwise charsPerLine is
        // zero and the division throws. Example: width 180 with 6-pixel characters and 75 characters
        // of text gives charsPerLine = 30 and lineCount = 2. That makes dialogY = 160 - 3/2*18 = 142
        // and dialogHeight = 2*18 + 54 = 90.
        final int lineCount = length / charsPerLine;
        HudPainter.dialogOpen = true;
        HudPainter.dialogTitle = dialogTitle;
        HudPainter.dialogText = dialogText;
        HudPainter.dialogX = 120;
        HudPainter.dialogY = 160 - (lineCount + 1) / 2 * 18;
        HudPainter.textWidth = textWidth;
        HudPainter.dialogHeight = lineCount * 18 + 54;
    }
    
    public static void showMenu(final Graphics graphics, final String[] menuItems, final int menuX, final int menuY, final int menuAlign, final boolean iconMenu) {
        HudPainter.menuItems = menuItems;
        HudPainter.menuOpen = true;
        int stringWidth = 0;
        // Each row takes one font height plus one pixel, and the box adds 20 pixels of padding.
        // Example: 3 items in a 16-pixel font give 3*16 + 20 + 3 = 71. An empty array gives
        // menuLast = -1.
        final int height = menuItems.length * graphics.getFont().getHeight() + 20 + menuItems.length;
        for (int i = 0; i < menuItems.length; ++i) {
            if (stringWidth < graphics.getFont().stringWidth(menuItems[i])) {
                stringWidth = graphics.getFont().stringWidth(menuItems[i]);
            }
        }
        HudPainter.menuSelected = 0;
        HudPainter.menuLast = menuItems.length - 1;
        HudPainter.boxWidth = stringWidth + 10;
        HudPainter.boxHeight = height;
        HudPainter.menuX = menuX;
        HudPainter.menuY = menuY;
        HudPainter.menuAlign = menuAlign;
        HudPainter.iconMenu = iconMenu;
        if (HudPainter.boxWidth < 48) {
            HudPainter.boxWidth = 48;
        }
        // A box that would run past the 320-pixel bottom edge is moved to y 160 rather than
        // shifted up by its overflow. A negative y is pulled to 0 after this check.
        if (HudPainter.menuY + HudPainter.boxHeight > 320) {
            HudPainter.menuY = 160;
        }
        if (HudPainter.menuY < 0) {
            HudPainter.menuY = 0;
        }
    }
    
    public static void drawBackground(final Graphics graphics, final int y) {
        graphics.setColor(2607358);
        graphics.fillRect(0, y, 240, 320);
        // The menu sheet is loaded on first use and then kept in GameScreen.mainMenuSprites for
        // later calls.
        if (GameScreen.mainMenuSprites == null) {
            try {
                GameScreen.mainMenuSprites = new BinImageBank("Mainmenu", 30, 30);
            }
            catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        graphics.drawImage(GameScreen.mainMenuSprites.loadFrame(28), 120, y + 322, 33);
        SpriteDraw.drawImage(GameScreen.mainMenuSprites.loadFrame(29), 0, y - 2, 0);
        SpriteDraw.drawImage(GameScreen.mainMenuSprites.loadFrame(29), 120, y - 2, 2);
    }
    
    public static void drawTrack(final Graphics graphics, final int centerX, final int y, final int width) {
        // Tiles run from the left edge centerX - width/2 in 40-pixel steps. The end piece is anchored
        // TOP|RIGHT at the right edge, so a remainder that is not a multiple of 40 is covered by
        // overlap. Example: width = 130 draws 3 tiles, and the end piece ends at centerX+65.
        final int left = centerX - width / 2;
        for (int i = 0; i < width / 40; ++i) {
            graphics.drawImage(HudPainter.uiSheet.loadFrame(7), left + i * 40, y, 20);
        }
        graphics.drawImage(HudPainter.uiSheet.loadFrame(7), centerX + width / 2, y, 24);
    }
    
    static {
        // All shared counters and sheets start out cleared. initSheets builds the sheets only
        // while uiSheet is still null.
        HudPainter.frameTick = 0;
        HudPainter.bounceTick = 0;
        HudPainter.uiSheet = null;
        HudPainter.uiTwoSheet = null;
        HudPainter.fxSheet = null;
    }
}
