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
     * up-left. Any other key draws frame 47 centred on (n, n2).
     */
    public static void drawCursor(final int key, final int n, final int n2) {
        switch (key) {
            case 2: {
                SpriteDraw.drawImage(HudPainter.uiTwoSheet.loadFrame(48), n - 10, n2 - 10 + HudPainter.frameTick / 2 % 2, 6);
                break;
            }
            case 4: {
                SpriteDraw.drawImage(HudPainter.uiTwoSheet.loadFrame(48), n - 10 + HudPainter.frameTick / 2 % 2, n2 - 10, 3);
                break;
            }
            case 6: {
                SpriteDraw.drawImage(HudPainter.uiTwoSheet.loadFrame(48), n - 10 + HudPainter.frameTick / 2 % 2, n2 - 10, 0);
                break;
            }
            case 8: {
                SpriteDraw.drawImage(HudPainter.uiTwoSheet.loadFrame(48), n - 10, n2 - 10 + HudPainter.frameTick / 2 % 2, 5);
                break;
            }
            default: {
                GameCanvas.graphics.drawImage(HudPainter.uiTwoSheet.loadFrame(47), n, n2 + HudPainter.frameTick / 2 % 2, 3);
                break;
            }
        }
        // Key 35 is the '#' key code. Its glyph is the 8-pixel cell at x 80, which follows digits
        // 0-9 in the 11-cell strip. Other keys have their digits drawn. For keys 4 and 6 the
        // digits bob sideways along with the arrow, and for all other keys they bob vertically.
        if (key == 35) {
            SpriteDraw.drawRegion(HudPainter.uiTwoSheet.loadFrame(49), n, n2 + HudPainter.frameTick / 2 % 2, 80, 0, 8, 8, 3);
        }
        else if (key == 6 || key == 4) {
            drawImageNumber(HudPainter.uiTwoSheet.loadFrame(49), n + HudPainter.frameTick / 2 % 2, n2, key, 3, 11);
        }
        else {
            drawImageNumber(HudPainter.uiTwoSheet.loadFrame(49), n, n2 + HudPainter.frameTick / 2 % 2, key, 3, 11);
        }
        // Masked to 0..255. 256 is even, so the frameTick/2%2 bob (one pixel, flipping every two
        // calls) carries on without a jump when the counter wraps.
        HudPainter.frameTick = (HudPainter.frameTick + 1 & 0xFF);
    }
    
    public static void drawTileRow(final Graphics graphics, final int n, final int n2, final int n3, final boolean b) {
        if (b) {
            // 13 tiles of 20 pixels span 260 pixels, enough to cover the 240-pixel width. When b
            // is true the tiles go through Graphics anchored TOP|LEFT at n2; otherwise they go
            // through SpriteDraw, 24 pixels higher.
            for (int i = 0; i < 13; ++i) {
                graphics.drawImage(HudPainter.uiTwoSheet.loadFrame(11), 0 + i * 20, n2, 20);
            }
        }
        else {
            for (int j = 0; j < 13; ++j) {
                SpriteDraw.drawImage(HudPainter.uiTwoSheet.loadFrame(11), 0 + j * 20, n2 - 24, 1);
            }
        }
    }
    
    public static void drawSeparator(final Graphics graphics, final int n, final int n2, final int n3) {
        graphics.setColor(1588331);
        graphics.drawLine(n, n2, n + n3, n2);
        graphics.drawLine(n, n2 + 2, n + n3, n2 + 2);
        graphics.drawLine(n, n2 + 4, n + n3, n2 + 4);
        graphics.setColor(11399151);
        graphics.drawLine(n, n2 + 1, n + n3, n2 + 1);
        graphics.drawLine(n, n2 + 3, n + n3, n2 + 3);
    }
    
    public static void drawHighlightLine(final Graphics graphics, final int n, final int n2, final int n3) {
        graphics.setColor(16711680);
        graphics.drawLine(n, n2, n + n3, n2);
        graphics.drawLine(n, n2 + 2, n + n3, n2 + 2);
        graphics.setColor(16618387);
        graphics.drawLine(n, n2 + 1, n + n3, n2 + 1);
        graphics.setColor(5443343);
        graphics.drawLine(n, n2 + 3, n + n3, n2 + 3);
    }
    
    final void drawSliderPanel(final Graphics graphics, final int n, final int n2, final int n3, final int n4) {
        // This is the number of 24-pixel tiles needed to cover n3, rounded up; n3 = 100 needs 5.
        // The panel is centred on x 120, half of the 240-pixel screen width.
        final int n5 = n3 / 24 + ((n3 % 24 == 0) ? 0 : 1);
        SpriteDraw.drawImageAlpha(HudPainter.uiSheet.loadFrame(35), 120 - n3 / 2, n2, 0, this.alpha);
        SpriteDraw.drawImageAlpha(HudPainter.uiSheet.loadFrame(37), 120, n2, 0, this.alpha);
        SpriteDraw.drawImageAlpha(HudPainter.uiSheet.loadFrame(41), 120 + n3 / 2 - 24, n2, 0, this.alpha);
        for (int i = 0; i < n5 / 2 - 2; ++i) {
            SpriteDraw.drawImageAlpha(HudPainter.uiSheet.loadFrame(42), 144 + i * 24, n2, 0, this.alpha);
        }
        for (int j = 0; j < n5 / 2 - 1; ++j) {
            SpriteDraw.drawImageAlpha(HudPainter.uiSheet.loadFrame(36), 144 + j * 24 - n3 / 2, n2, 0, this.alpha);
        }
        // The side tiles cover n4 rounded up to whole 24-pixel tiles. The bottom corners sit
        // exactly at n2+24+n4, so the last side tile may run under them.
        final int n6 = n4 / 24 + ((n4 % 24 == 0) ? 0 : 1);
        for (int k = 0; k < n6; ++k) {
            SpriteDraw.drawImageAlpha(HudPainter.uiSheet.loadFrame(43), 120 - n3 / 2, n2 + 24 + k * 24, 0, this.alpha);
        }
        for (int l = 0; l < n6; ++l) {
            SpriteDraw.drawImageAlpha(HudPainter.uiSheet.loadFrame(43), 120 + n3 / 2 - 24, n2 + 24 + l * 24, 2, this.alpha);
        }
        SpriteDraw.drawImageAlpha(HudPainter.uiSheet.loadFrame(44), 120 - n3 / 2, n2 + 24 + n4, 0, this.alpha);
        SpriteDraw.drawImageAlpha(HudPainter.uiSheet.loadFrame(44), 120 + n3 / 2 - 24, n2 + 24 + n4, 2, this.alpha);
        for (int n7 = 1; n7 < n5 - 1; ++n7) {
            SpriteDraw.drawImageAlpha(HudPainter.uiSheet.loadFrame(43), 120 - n3 / 2 + n7 * 24, n2 + 24 + n4, 6, this.alpha);
        }
        SpriteDraw.fillAlpha(120 - n3 / 2 + 24, n2 + 24, n3 - 48, n4, 2772049, this.alpha);
        drawLineGroupB(graphics, 120 - n3 / 2 - 8 + 24, n2 - 5 + 2, 120, n2 - 5 + 2);
        drawLineGroupB(graphics, 144, n2 + 2, 120 + n3 / 2 - 24 + 8, n2 + 2);
        SpriteDraw.drawImage(HudPainter.uiSheet.loadFrame(39), 120 - n3 / 2 - 8, n2 - 5, 0);
        SpriteDraw.drawImage(HudPainter.uiSheet.loadFrame(38), 120, n2 - 3, 3);
        SpriteDraw.drawImage(HudPainter.uiSheet.loadFrame(39), 120 + n3 / 2 - 24 + 8, n2, 2);
        drawVerticalBars(graphics, 120 - n3 / 2 - 1 - 2, n2 - 5 + 24, n4 + 7);
        drawVerticalBars(graphics, 120 + n3 / 2 - 1, n2 - 5 + 24, n4 + 7);
        drawLineGroupC(graphics, 120 - n3 / 2 + 24 - 4, n2 + 48 + n4, n3 + 10 - 48);
        SpriteDraw.drawImage(HudPainter.uiSheet.loadFrame(40), 120 - n3 / 2 - 4, n2 + 24 + n4 + 2, 0);
        SpriteDraw.drawImage(HudPainter.uiSheet.loadFrame(40), 120 + n3 / 2 - 24 + 4, n2 + 24 + n4 + 2, 2);
    }
    
    private static void drawLineGroupA(final Graphics graphics, final int n, final int n2, final int n3) {
        graphics.setColor(1588331);
        graphics.drawLine(n, n2, n + n3, n2);
        graphics.drawLine(n, n2 + 4, n + n3, n2 + 4);
        graphics.drawLine(n, n2 + 6, n + n3, n2 + 6);
        graphics.setColor(12841471);
        graphics.drawLine(n, n2 + 1, n + n3, n2 + 1);
        graphics.setColor(7059183);
        graphics.drawLine(n, n2 + 2, n + n3, n2 + 2);
        graphics.drawLine(n, n2 + 3, n + n3, n2 + 3);
        graphics.drawLine(n, n2 + 5, n + n3, n2 + 5);
    }
    
    /**
     * The same stack as drawLineGroupA, but each line runs between explicit end points, so the
     * stack can slope.
     */
    private static void drawLineGroupB(final Graphics graphics, final int n, final int n2, final int n3, final int n4) {
        graphics.setColor(1588331);
        graphics.drawLine(n, n2, n3, n4);
        graphics.drawLine(n, n2 + 4, n3, n4 + 4);
        graphics.drawLine(n, n2 + 6, n3, n4 + 6);
        graphics.setColor(12841471);
        graphics.drawLine(n, n2 + 1, n3, n4 + 1);
        graphics.setColor(7059183);
        graphics.drawLine(n, n2 + 2, n3, n4 + 2);
        graphics.drawLine(n, n2 + 3, n3, n4 + 3);
        graphics.drawLine(n, n2 + 5, n3, n4 + 5);
    }
    
    /**
     * The same seven-line stack as drawLineGroupA, but built upwards, so n2 is the bottom line.
     */
    private static void drawLineGroupC(final Graphics graphics, final int n, final int n2, final int n3) {
        graphics.setColor(1588331);
        graphics.drawLine(n, n2, n + n3, n2);
        graphics.drawLine(n, n2 - 4, n + n3, n2 - 4);
        graphics.drawLine(n, n2 - 6, n + n3, n2 - 6);
        graphics.setColor(12841471);
        graphics.drawLine(n, n2 - 1, n + n3, n2 - 1);
        graphics.setColor(7059183);
        graphics.drawLine(n, n2 - 2, n + n3, n2 - 2);
        graphics.drawLine(n, n2 - 3, n + n3, n2 - 3);
        graphics.drawLine(n, n2 - 5, n + n3, n2 - 5);
    }
    
    /**
     * Four one-pixel columns: dark at n and n+3 on the outside, two lighter shades at n+1 and n+2
     * inside.
     */
    private static void drawVerticalBars(final Graphics graphics, final int n, final int n2, final int n3) {
        graphics.setColor(1588331);
        graphics.drawLine(n, n2, n, n2 + n3);
        graphics.drawLine(n + 3, n2, n + 3, n2 + n3);
        graphics.setColor(12841471);
        graphics.drawLine(n + 1, n2, n + 1, n2 + n3);
        graphics.setColor(7059183);
        graphics.drawLine(n + 2, n2, n + 2, n2 + n3);
    }
    
    final void drawPanelFrame(final Graphics graphics, final int n, final int n2, final int n3) {
        for (int i = 0; i < 5; ++i) {
            SpriteDraw.drawImage(HudPainter.uiSheet.loadFrame(34), 71 + i * 24, 160, 0);
        }
        SpriteDraw.drawImage(HudPainter.uiSheet.loadFrame(33), 169, 160, 0);
        SpriteDraw.drawImage(HudPainter.uiSheet.loadFrame(33), 47, 160, 2);
        SpriteDraw.drawImage(HudPainter.uiSheet.loadImage(29, (byte)127), 49, 161, 0);
        SpriteDraw.drawRegion(HudPainter.uiSheet.loadFrame(29), 49 + n3 * 24, 161, n3 * 24, 0, 24, 20, 20);
        graphics.drawImage(HudPainter.uiTwoSheet.loadFrame((this.animTick / 2 % 2 == 1) ? 42 : 43), 49 + n3 * 24 + 10, 171, 3);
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
    
    static void drawRectFrame(final Graphics graphics, final int n, final int n2, final int n3, final int n4) {
        graphics.setColor(12841471);
        graphics.drawRect(n, n2, n3, n4);
        graphics.drawLine(n + 3, n2 + 3, n + n3 - 6, n2 + 3);
    }
    
    public final void drawBox(final Graphics graphics, final int n, final int n2, final int n3, int i, final boolean b) {
        // Heights under 27 are raised to 27 before anything is drawn, so the fill, the side bars
        // and the lower corners all use the clamped height.
        if (i < 27) {
            i = 27;
        }
        if (b) {
            graphics.setColor(355177);
            graphics.fillRect(n - n3 / 2 - 4, n2 - 3, n3 + 8, i);
        }
        drawLineGroupA(graphics, n - n3 / 2, n2 - 10 + 2, n3);
        drawLineGroupC(graphics, n - n3 / 2, n2 + i - 2, n3);
        drawVerticalBars(graphics, n - n3 / 2 - 7, n2 - 5, i);
        drawVerticalBars(graphics, n + n3 / 2 + 3, n2 - 5, i);
        SpriteDraw.drawImage(HudPainter.uiSheet.loadFrame(39), n - n3 / 2 - 12, n2 - 10, 0);
        SpriteDraw.drawImage(HudPainter.uiSheet.loadFrame(39), n + n3 / 2 - 24 + 12, n2 - 10, 2);
        SpriteDraw.drawImage(HudPainter.uiSheet.loadFrame(40), n - n3 / 2 - 8, n2 + i - 24, 0);
        SpriteDraw.drawImage(HudPainter.uiSheet.loadFrame(40), n + n3 / 2 - 24 + 8, n2 + i - 24, 2);
    }
    
    public final void drawFixedBox(final Graphics graphics, final int n, final int n2, final int n3, int i, final int n4) {
        if (i < 27) {
            i = 27;
        }
        // Like drawBox, but always centred on x 120, with a translucent fill at alpha 60 instead
        // of an optional solid fill.
        SpriteDraw.fillAlpha(120 - n3 / 2 - 4, n2 - 3, n3 + 8, i, 9286, 60);
        drawLineGroupA(graphics, 120 - n3 / 2, n2 - 10 + 2, n3);
        drawLineGroupC(graphics, 120 - n3 / 2, n2 + i - 2, n3);
        drawVerticalBars(graphics, 120 - n3 / 2 - 7, n2 - 5, i);
        drawVerticalBars(graphics, 120 + n3 / 2 + 3, n2 - 5, i);
        SpriteDraw.drawImage(HudPainter.uiSheet.loadFrame(39), 120 - n3 / 2 - 12, n2 - 10, 0);
        SpriteDraw.drawImage(HudPainter.uiSheet.loadFrame(39), 120 + n3 / 2 - 24 + 12, n2 - 10, 2);
        SpriteDraw.drawImage(HudPainter.uiSheet.loadFrame(40), 120 - n3 / 2 - 8, n2 + i - 24, 0);
        SpriteDraw.drawImage(HudPainter.uiSheet.loadFrame(40), 120 + n3 / 2 - 24 + 8, n2 + i - 24, 2);
    }
    
    // Draws the digits of value centred on n; style 1 uses 9-pixel digits, any other style 13-pixel digits.
    public static void drawNumber(final int n, final int n2, final int value, final int n3) {
        // value must not be negative: a '-' character would make Integer.parseInt throw. The
        // digits are centred on n. Example: 120 in style 1 is 27 pixels wide, so n5 = 13 and the
        // digits start at n-13, n-4 and n+5.
        final String s = "" + value;
        final Image loadFrame = null;
        final int n4 = (n3 == 1) ? 9 : 13;
        final int n5 = n4 * s.length() / 2;
        for (int i = 0; i < s.length(); ++i) {
            final int int1 = Integer.parseInt(s.substring(i, i + 1));
            SpriteDraw.drawRegion(HudPainter.uiSheet.loadFrame(22 + (n3 - 1)), n - n5 + i * n4, n2, int1 * n4, 0, n4, 15, 36);
        }
    }
    
    public static void drawNumberAlt(final int n, final int n2, final int value, final int n3) {
        final String s = "" + value;
        final Image loadFrame = null;
        final int n4 = (n3 == 1) ? 9 : 13;
        final int n5 = n4 * s.length() / 2;
        for (int i = 0; i < s.length(); ++i) {
            final int int1 = Integer.parseInt(s.substring(i, i + 1));
            SpriteDraw.drawRegion(HudPainter.uiSheet.loadTintedImage(22 + (n3 - 1), (byte)(27 + (n3 - 1)), 100), n - n5 + i * n4, n2, int1 * n4, 0, n4, 15, 36);
        }
    }
    
    // The image is a horizontal strip of equally wide digit cells.
    public static void drawImageNumber(final Image image, final int n, final int n2, final int value, final int n3, final int width) {
        final String s = "" + value;
        final Image loadFrame = null;
        int n4 = 0;
        // The cell width is the image width divided by the number of cells. Example: an 88-pixel
        // strip with 11 cells gives 8-pixel digits. Digits run rightwards from n and are not
        // centred.
        n4 = image.getWidth() / width;
        for (int i = 0; i < s.length(); ++i) {
            SpriteDraw.drawRegion(image, n + i * n4, n2, Integer.parseInt(s.substring(i, i + 1)) * n4, 0, n4, image.getHeight(), n3);
        }
    }
    
    public static void drawImageNumberPadded(final Image image, final int n, final int n2, final int value, final int x, final int n3) {
        String s = "" + value;
        final Image loadFrame = null;
        // Single digits get a leading zero, so 7 is drawn as "07". This strip is split into 12
        // cells.
        if (value < 10) {
            s = "0" + s;
        }
        int n4 = 0;
        n4 = image.getWidth() / 12;
        for (int i = 0; i < s.length(); ++i) {
            SpriteDraw.drawRegion(image, n + i * n4, n2, Integer.parseInt(s.substring(i, i + 1)) * n4, 0, n4, image.getHeight(), 6);
        }
    }
    
    // Draws a black line of length w leftwards from (n, y), capped at maxWidth.
    private static void drawBar(final Graphics graphics, final int n, final int y, int w, final int maxWidth, final int n2) {
        // The width is clamped before the zero test, so a negative or zero w draws nothing. The
        // line grows leftwards from a fixed right end at n.
        if (w > maxWidth) {
            w = maxWidth;
        }
        if (w <= 0) {
            return;
        }
        graphics.setColor(0);
        graphics.drawLine(n, y, n - w, y);
    }
    
    public final void drawScorePanel(final Graphics graphics, final int n, final int n2, final int n3, final int n4, final int value, final int value2, final int value3, final int n5) {
        graphics.drawImage(HudPainter.uiSheet.loadFrame(12), 10, 25, 20);
        // n5 counts from 1, so n5 = 1 picks frame 50.
        graphics.drawImage(HudPainter.uiSheet.loadFrame(n5 + 50 - 1), 18, 33, 20);
        // n3 and n4 are percentages scaled to 38 pixels; 50 becomes 19. Each bar is four rows. The
        // outer rows are one pixel shorter and have lower caps, which gives the bar rounded ends.
        final int n6 = n3 * 38 / 100;
        final int n7 = n4 * 38 / 100;
        drawBar(graphics, 92, 37, n6 - 1, 34, 0);
        drawBar(graphics, 93, 38, n6, 36, 0);
        drawBar(graphics, 93, 39, n6, 37, 0);
        drawBar(graphics, 92, 40, n6 - 1, 37, 0);
        drawBar(graphics, 97, 50, n7 - 1, 34, 0);
        drawBar(graphics, 98, 51, n7, 36, 0);
        drawBar(graphics, 98, 52, n7, 37, 0);
        drawBar(graphics, 97, 53, n7 - 1, 37, 0);
        final int value4 = value;
        final int n8 = 56;
        final int n9 = 46;
        final String s = "" + value4;
        final Image loadFrame = null;
        int n10 = 0;
        for (int i = 0; i < s.length(); ++i) {
            final int int1 = Integer.parseInt(s.substring(i, i + 1));
            SpriteDraw.drawRegion(HudPainter.uiSheet.loadFrame(25), n9 + i * 5, n8, int1 * 5, 0, 5, 7, 20);
        }
        drawImageNumber(HudPainter.uiSheet.loadFrame(25), 80, 29, value2, 20, 11);
        drawImageNumber(HudPainter.uiSheet.loadFrame(25), 80, 43, value3, 20, 11);
    }
    
    public final void drawProgressBar(final int n, final int n2, final int n3, final int n4, final String s, final boolean b) {
        GameCanvas.graphics.drawImage(HudPainter.uiTwoSheet.loadFrame(8), n, n2, 36);
        if (n3 <= 0) {
            return;
        }
        // Scales n3 out of n4 onto 54 pixels; n3 = 30 of n4 = 60 gives 27. The frame image is
        // drawn before the early return, so an empty bar still shows its outline.
        final int maxWidth = n3 * 54 / n4;
        GameCanvas.graphics.setColor(0);
        drawBar(GameCanvas.graphics, n + 1 + 51, n2 - 2, maxWidth - 2, 51, 0);
        drawBar(GameCanvas.graphics, n + 25 + 28, n2 - 3, maxWidth - 1, 28, 0);
        drawBar(GameCanvas.graphics, n + 25 + 1 + 28, n2 - 4, maxWidth, 28, 0);
        drawBar(GameCanvas.graphics, n + 25 + 2 + 27, n2 - 5, maxWidth, 27, 0);
        // A null or empty label draws nothing further.
        if (s == null) {
            return;
        }
        if (s.equals("")) {
            return;
        }
        MazeGame.drawOutlinedString(s, b ? 16515855 : 16775557, 3946372, 235, n2 - 5 + 5, 24);
    }
    
    // Fills up to three stacked gauge rows, each row standing for a third of n4.
    public final void drawLabeledBar(final int n, final int n2, final int n3, final int n4, final String s) {
        GameCanvas.graphics.drawImage(HudPainter.uiTwoSheet.loadFrame(9), n, n2, 36);
        if (s != null && !s.equals("")) {
            MazeGame.drawOutlinedString(s, 16775557, 3946372, 235, n2 - 5 + 5, 24);
        }
        if (n3 <= 0) {
            return;
        }
        // The first row's width is scaled three times, so it reaches its 51-pixel cap once n3 hits
        // a third of n4. Example: n4 = 90, n3 = 45 gives 45*162/90 = 81, clamped to 51. n4 must be
        // non-zero here; n3 <= 0 has already returned.
        int n5 = n3 * 54 * 3 / n4;
        drawBar(GameCanvas.graphics, n + 1 + 51, n2 - 2, n5 - 2, 51, 0);
        drawBar(GameCanvas.graphics, n + 25 + 28, n2 - 3, n5 - 1, 28, 0);
        drawBar(GameCanvas.graphics, n + 25 + 1 + 28, n2 - 4, n5, 28, 0);
        drawBar(GameCanvas.graphics, n + 25 + 2 + 27, n2 - 5, n5, 27, 0);
        if (n3 < n4 / 3) {
            return;
        }
        // The second row measures only the part of n3 above n4/3. With n4 = 90 and n3 = 45 this is
        // 54*(135-90)/90 = 27 pixels. The third row below does the same above 2*n4/3.
        n5 = 54 * (n3 * 3 - n4) / n4;
        drawBar(GameCanvas.graphics, n + 1 + 51, n2 - 2 - 7, n5 - 2, 51, 0);
        drawBar(GameCanvas.graphics, n + 1 + 51 + 1, n2 - 3 - 7, n5 - 1, 51, 0);
        drawBar(GameCanvas.graphics, n + 1 + 51 + 2, n2 - 4 - 7, n5 - 1, 51, 0);
        drawBar(GameCanvas.graphics, n + 1 + 51 + 2, n2 - 5 - 7, n5 - 2, 50, 0);
        if (n3 < (n4 << 1) / 3) {
            return;
        }
        n5 = 54 * (n3 * 3 - (n4 << 1)) / n4;
        drawBar(GameCanvas.graphics, n + 1 + 51, n2 - 2 - 7 - 7, n5 - 2, 51, 0);
        drawBar(GameCanvas.graphics, n + 1 + 51 + 1, n2 - 3 - 7 - 7, n5 - 1, 51, 0);
        drawBar(GameCanvas.graphics, n + 1 + 51 + 2, n2 - 4 - 7 - 7, n5 - 1, 51, 0);
        drawBar(GameCanvas.graphics, n + 1 + 51 + 2, n2 - 5 - 7 - 7, n5 - 2, 50, 0);
    }
    
    public final void drawStatGrid(final Graphics graphics, final int n, final int n2, final int n3, final int n4, final int n5, final int n6, final int n7) {
        drawRectFrame(graphics, n, n2, 140, 80);
        SpriteDraw.drawRegion(HudPainter.uiSheet.loadFrame(46), n + 10, n2 + 28, 0, 0, 25, 13, 36);
        drawImageNumber(HudPainter.uiSheet.loadFrame(26), n + 10 + 30, n2 + 28 - 6, n3, 6, 11);
        SpriteDraw.drawRegion(HudPainter.uiSheet.loadFrame(46), n + 10, n2 + 28 + 20, 50, 0, 25, 13, 36);
        drawImageNumber(HudPainter.uiSheet.loadFrame(26), n + 10 + 30, n2 + 28 - 6 + 20, n5, 6, 11);
        SpriteDraw.drawRegion(HudPainter.uiSheet.loadFrame(46), n + 10, n2 + 28 + 40, 100, 0, 25, 13, 36);
        drawImageNumber(HudPainter.uiSheet.loadFrame(26), n + 10 + 30, n2 + 28 - 6 + 40, n7, 6, 11);
        SpriteDraw.drawRegion(HudPainter.uiSheet.loadFrame(46), n + 10 + 65, n2 + 28, 25, 0, 25, 13, 36);
        drawImageNumber(HudPainter.uiSheet.loadFrame(26), n + 10 + 30 + 65, n2 + 28 - 6, n4, 6, 11);
        SpriteDraw.drawRegion(HudPainter.uiSheet.loadFrame(46), n + 10 + 65, n2 + 28 + 20, 75, 0, 25, 13, 36);
        drawImageNumber(HudPainter.uiSheet.loadFrame(26), n + 10 + 30 + 65, n2 + 28 - 6 + 20, n6, 6, 11);
    }
    
    public final void drawStatPanel(final Graphics graphics, final int n, final int n2, final int n3, final int n4, final int n5, final int n6, final int n7, final int n8) {
        graphics.drawImage(HudPainter.uiSheet.loadFrame(13), n, n2, 20);
        // The percentage is how much of n3 remains after n7. Example: n3 = 200, n7 = 50 gives 75,
        // then 75*38/100 = 28 pixels. n3 and n4 must be non-zero. A negative n7 can exceed 100, so
        // the result is clamped. A result of zero or less draws nothing, because drawBar returns
        // early.
        int n9 = (n3 - n7) * 100 / n3;
        int n10 = (n4 - n8) * 100 / n4;
        if (n9 > 100) {
            n9 = 100;
        }
        if (n10 > 100) {
            n10 = 100;
        }
        final int n11 = n9 * 38 / 100;
        final int n12 = n10 * 38 / 100;
        drawBar(graphics, n + 84, n2 + 4, n11 - 1, 34, 0);
        drawBar(graphics, n + 85, n2 + 5, n11, 36, 0);
        drawBar(graphics, n + 85, n2 + 6, n11, 37, 0);
        drawBar(graphics, n + 84, n2 + 7, n11 - 1, 37, 0);
        drawBar(graphics, n + 84, n2 + 17, n12 - 1, 34, 0);
        drawBar(graphics, n + 85, n2 + 18, n12, 36, 0);
        drawBar(graphics, n + 85, n2 + 19, n12, 37, 0);
        drawBar(graphics, n + 84, n2 + 20, n12 - 1, 37, 0);
        drawImageNumber(HudPainter.uiSheet.loadFrame(28), n + 30, n2 + 26, n5, 20, 11);
        ("" + n5).length();
        final int n14 = 0;
        SpriteDraw.drawRegion(HudPainter.uiSheet.loadFrame(27), n + 30, n2 + 26 + 8, 80, 0, 8, 8, 20);
        drawImageNumber(HudPainter.uiSheet.loadFrame(27), n + 30 + 8, n2 + 26 + 8, n6, 20, 11);
        drawImageNumber(HudPainter.uiSheet.loadFrame(25), n + 50, n2 - 3, n7, 20, 11);
        // The small digits in frame 25 are 5 pixels wide, so this is the pixel width of n7. The
        // separator at source x 50 is the cell after digits 0-9. Example: n7 = 12 puts the
        // separator at n+60 and n3 at n+65.
        final int n15 = ("" + n7).length() * 5;
        SpriteDraw.drawRegion(HudPainter.uiSheet.loadFrame(25), n + 50 + n15, n2 - 3, 50, 0, 5, 7, 20);
        drawImageNumber(HudPainter.uiSheet.loadFrame(25), n + 50 + n15 + 5, n2 - 3, n3, 20, 11);
        drawImageNumber(HudPainter.uiSheet.loadFrame(25), n + 50, n2 + 10, n8, 20, 11);
        final int n16 = ("" + n8).length() * 5;
        SpriteDraw.drawRegion(HudPainter.uiSheet.loadFrame(25), n + 50 + n16, n2 + 10, 50, 0, 5, 7, 20);
        drawImageNumber(HudPainter.uiSheet.loadFrame(25), n + 50 + n16 + 5, n2 + 10, n4, 20, 11);
    }
    
    public static void drawArrows(final int n, final int n2, final int n3) {
        final Image loadFrame = HudPainter.uiSheet.loadFrame(20);
        ++HudPainter.bounceTick;
        // bounceTick flips parity on every call. The left arrow moves right while the right arrow
        // moves left, so the pair pulses by one pixel.
        SpriteDraw.drawImage(loadFrame, -n3 / 2 - loadFrame.getWidth() + n + HudPainter.bounceTick % 2, n2, 0);
        SpriteDraw.drawImage(loadFrame, n3 / 2 + n - HudPainter.bounceTick % 2, n2, 2);
    }
    
    public final void paintMenu(final Graphics graphics, final int n, final int n2, final int n3, final int menuSelected) {
        if (!HudPainter.menuOpen) {
            return;
        }
        int n4;
        // The alignment follows the Graphics anchor values: 24 (TOP|RIGHT) puts the box centre
        // half a width left of n, and 17 (TOP|HCENTER) centres it on n. Anything else puts the
        // left edge at n.
        if (n3 == 24) {
            n4 = n - HudPainter.boxWidth / 2;
        }
        else if (n3 == 17) {
            n4 = n;
        }
        else {
            n4 = n + HudPainter.boxWidth / 2;
        }
        // The plain list is centred vertically on n2 and always colours item 0 differently. The
        // icon layout hangs from n2 and places the marker sprites on row menuSelected. Rows are 19
        // pixels apart in both layouts.
        if (!HudPainter.iconMenu) {
            graphics.setColor(355177);
            graphics.fillRect(n4 - HudPainter.boxWidth / 2 - 6, n2 - 3 - HudPainter.boxHeight / 2, HudPainter.boxWidth + 12, HudPainter.boxHeight);
            this.drawBox(graphics, n4, n2 - HudPainter.boxHeight / 2, HudPainter.boxWidth, HudPainter.boxHeight, false);
            for (int i = 0; i < HudPainter.menuItems.length; ++i) {
                graphics.setColor((i == 0) ? 16753209 : 10747701);
                graphics.drawString(HudPainter.menuItems[i], n4 - HudPainter.boxWidth / 2, n2 + i * 19 + 6 - HudPainter.boxHeight / 2, 20);
            }
        }
        else {
            graphics.setColor(355177);
            graphics.fillRect(n4 - HudPainter.boxWidth / 2 - 6, n2 - 3, HudPainter.boxWidth + 12, HudPainter.boxHeight);
            graphics.drawImage(HudPainter.uiSheet.loadFrame(7), n4 + 6, n2 + menuSelected * 19 + 9, 17);
            SpriteDraw.drawImage(HudPainter.uiSheet.loadFrame(20), n4 - HudPainter.boxWidth / 2, n2 + menuSelected * 19 + 9, 2);
            this.drawBox(graphics, n4, n2, HudPainter.boxWidth, HudPainter.boxHeight, false);
            for (int i = 0; i < HudPainter.menuItems.length; ++i) {
                MazeGame.drawOutlinedString(HudPainter.menuItems[i], 16383812, 6755334, n4 + 6, n2 + i * 19 + 6, 17);
            }
        }
    }
    
    public static void drawTitleBar(final Graphics graphics, final String s) {
        // A translucent 240x21 strip. The text is anchored BOTTOM|HCENTER on the strip's lower
        // edge.
        SpriteDraw.fillAlpha(0, 0, 240, 21, 0, 45);
        graphics.setColor(16448007);
        graphics.drawString(s, 120, 21, 33);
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
        final int n = textWidth / charWidth;
        final int length = dialogText.length();
        // n is how many characters fit on one line, and n2 is how many full lines the text fills.
        // textWidth must be at least one character wide, otherwise n is zero and the division
        // throws. Example: width 180 with 6-pixel characters and 75 characters of text gives n =
        // 30 and n2 = 2. That makes dialogY = 160 - 3/2*18 = 142 and dialogHeight = 2*18 + 54 =
        // 90.
        final int n2 = length / n;
        HudPainter.dialogOpen = true;
        HudPainter.dialogTitle = dialogTitle;
        HudPainter.dialogText = dialogText;
        HudPainter.dialogX = 120;
        HudPainter.dialogY = 160 - (n2 + 1) / 2 * 18;
        HudPainter.textWidth = textWidth;
        HudPainter.dialogHeight = n2 * 18 + 54;
    }
    
    public static void showMenu(final Graphics graphics, final String[] menuItems, final int menuX, final int menuY, final int menuAlign, final boolean iconMenu) {
        HudPainter.menuItems = menuItems;
        HudPainter.menuOpen = true;
        int stringWidth = 0;
        // Each row takes one font height plus one pixel, and the box adds 20 pixels of padding.
        // Example: 3 items in a 16-pixel font give 3*16 + 20 + 3 = 71. An empty array gives
        // menuLast = -1.
        final int n = menuItems.length * graphics.getFont().getHeight() + 20 + menuItems.length;
        for (int i = 0; i < menuItems.length; ++i) {
            if (stringWidth < graphics.getFont().stringWidth(menuItems[i])) {
                stringWidth = graphics.getFont().stringWidth(menuItems[i]);
            }
        }
        HudPainter.menuSelected = 0;
        HudPainter.menuLast = menuItems.length - 1;
        HudPainter.boxWidth = stringWidth + 10;
        HudPainter.boxHeight = n;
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
    
    public static void drawBackground(final Graphics graphics, final int n) {
        graphics.setColor(2607358);
        graphics.fillRect(0, n, 240, 320);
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
        graphics.drawImage(GameScreen.mainMenuSprites.loadFrame(28), 120, n + 322, 33);
        SpriteDraw.drawImage(GameScreen.mainMenuSprites.loadFrame(29), 0, n - 2, 0);
        SpriteDraw.drawImage(GameScreen.mainMenuSprites.loadFrame(29), 120, n - 2, 2);
    }
    
    public static void drawTrack(final Graphics graphics, final int n, final int y, final int n2) {
        // Tiles run from the left edge n - n2/2 in 40-pixel steps. The end piece is anchored
        // TOP|RIGHT at the right edge, so a remainder that is not a multiple of 40 is covered by
        // overlap. Example: n2 = 130 draws 3 tiles, and the end piece ends at n+65.
        final int n3 = n - n2 / 2;
        for (int i = 0; i < n2 / 40; ++i) {
            graphics.drawImage(HudPainter.uiSheet.loadFrame(7), n3 + i * 40, y, 20);
        }
        graphics.drawImage(HudPainter.uiSheet.loadFrame(7), n + n2 / 2, y, 24);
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
