package app.game2;

import app.effect.Creature;
import app.effect.Hero;
import app.core.gfx.SpriteDraw;
import app.game.map.MapView;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameHost {
    public static int counter;
    public static boolean[] slotEmpty = { true, true, true, true, true, true };
    public static int[] emptySlots = { -1, -1, -1, -1, -1, -1 };
    public static MapView activeState;
    private int[] rowProgress;
    public int[] values;
    public Creature[] buttons;
    public GameScreen assets;
    public int mode;
    private boolean animating;
    private int animStep;
    public boolean dirty2;
    private boolean showExtra;
    private int extraX;
    private static boolean active3;
    private static int bonusStartTick;
    private static int bonusValue;
    private static int bonusFrame;

    private void open() {
        this.assets.showHint(23, false);
        this.requestMode(1, true);
    }
    
    /**
     * Maps a skill type to its 22-pixel frame in sheet image 18; a type with no case leaves frame
     * at -1 and nothing is drawn.
     */
    private static void drawTypeIcon(final byte type, final int x, final int y, final int anchor) {
        int frame = -1;
        switch (type) {
            case 5: {
                frame = 0;
                break;
            }
            case 4: {
                frame = 1;
                break;
            }
            case 10: {
                frame = 3;
                break;
            }
            case 6: {
                frame = 4;
                break;
            }
            case 8: {
                frame = 5;
                break;
            }
            case 9: {
                frame = 6;
                break;
            }
            case 12: {
                frame = 7;
                break;
            }
            case 11: {
                frame = 8;
                break;
            }
            case 20: {
                frame = 9;
                break;
            }
            case 22: {
                frame = 10;
                break;
            }
            case 21: {
                frame = 11;
                break;
            }
            case 7: {
                frame = 2;
                break;
            }
        }
        if (frame < 0) {
            return;
        }
        // icons are always drawn centred, whatever anchor is passed
        SpriteDraw.drawRegion(HudPainter.uiSheet.getImage(18), x, y, frame * 22, 0, 22, 22, 3);
    }
    
    private void drawStatusPanel(final Graphics g, final int vx, final int vy, final int vw, final Hero player) {
        final Image panelImage = HudPainter.uiSheet.getImage(0);
        final int w = panelImage.getWidth();
        HudPainter.drawSeparator(g, 55, 299, 130);
        HudPainter.drawSeparator(g, 55, 317, 130);
        // Progress counts from the current level's threshold. A negative offset is clamped so the
        // bar never draws with a negative width.
        int expOffset = player.getExp() - player.getLevelExp();
        if (expOffset < 0) {
            expOffset = 0;
        }
        // The bar is scaled to 178 pixels. For example, exp 150 with level exp 100 and 200 needed
        // gives 50 * 178 / 100 = 89.
        HudPainter.drawHighlightLine(g, 31, 313, expOffset * 178 / (player.getExpNeeded() - player.getLevelExp()));
        SpriteDraw.drawImage(panelImage, 120 - w - 65, 290, 2);
        SpriteDraw.drawImage(panelImage, 185, 290, 0);
        int sw = HudPainter.uiSheet.getImage(1).getWidth();
        for (int i = 0; i < 6; ++i) {
            // Six slots are spaced sw + 6 apart and centred on x 120. With sw 24 the step is 30
            // and the first x is 120 - 75 = 45, so the slots run 45 to 195.
            g.drawImage(HudPainter.uiSheet.getImage(1), 120 - (sw + 6) * 5 / 2 + (sw + 6) * i, 302, 3);
        }
        for (int i = 0; i < 6; ++i) {
            // A slot shows the hero's skill icon only while it is marked empty. Otherwise
            // emptySlots picks a 21-pixel frame, where value 1 is frame 0 and 7 is the frame at x
            // 189.
            if (GameHost.slotEmpty[i]) {
                drawTypeIcon(player.skillKeys[i], 120 - (sw + 6) * 5 / 2 + (sw + 6) * i, 302, 3);
            }
            else if (GameHost.emptySlots[i] == 7) {
                SpriteDraw.drawRegion(HudPainter.uiSheet.getImage(19), 120 - (sw + 6) * 5 / 2 + (sw + 6) * i, 302, 189, 0, 21, 21, 3);
            }
            else {
                SpriteDraw.drawRegion(HudPainter.uiSheet.getImage(19), 120 - (sw + 6) * 5 / 2 + (sw + 6) * i, 302, (GameHost.emptySlots[i] - 1) * 21, 0, 21, 21, 3);
            }
        }
        int overlayW = HudPainter.uiSheet.getImage(1).getWidth();
        int overlayH = HudPainter.uiSheet.getImage(1).getHeight();
        for (int i = 0; i < 6; ++i) {
            SpriteDraw.drawRegion(HudPainter.uiSheet.getImage(2), 120 - (sw + 6) * 5 / 2 + (sw + 6) * i, 302, overlayW * i, 0, overlayW, overlayH, 6);
        }
    }
    
    private void drawSprites(final Graphics g, final int layer) {
        if (this.buttons == null) {
            return;
        }
        for (int i = 0; i < this.buttons.length; ++i) {
            if (this.buttons[i] != null) {
                // Sprites are updated only when their depth matches the layer being drawn, so
                // update runs as part of rendering.
                if (this.buttons[i].getDepth() == layer) {
                    this.buttons[i].update();
                    this.buttons[i].render(g);
                    // The marker and hint show only while score entry 24 is still 0. The hint is
                    // raised once the active wave has finished.
                    if (this.buttons[i].getKind() == 21 && GameScreen.scoreTable.get(24) == 0 && this.mode == 2) {
                        SpriteDraw.drawRegion(HudPainter.uiTwoSheet.getImage(20), MapView.toScreenX(this.buttons[i].x), MapView.toScreenY(this.buttons[i].y - 30), 24, 0, 12, 16, 33);
                        if (GameHost.activeState.isWaveFinished()) {
                            this.assets.showHint(24, false);
                        }
                    }
                    if (this.buttons[i].getKind() == 38 && GameScreen.scoreTable.get(78) == 0 && this.mode == 0 && TaskManager.getStatus(60) == 1) {
                        SpriteDraw.drawRegion(HudPainter.uiTwoSheet.getImage(20), MapView.toScreenX(this.buttons[i].x), MapView.toScreenY(this.buttons[i].y - 30), 24, 0, 12, 16, 33);
                        if (GameHost.activeState.isWaveFinished()) {
                            this.assets.showHint(78, false);
                        }
                    }
                }
            }
        }
    }
    
    public static void startTimer() {
        GameHost.active3 = true;
        GameHost.bonusFrame = 0;
        GameHost.bonusStartTick = elapsedSeconds();
        // Counts every start and is never reset here.
        ++GameHost.bonusValue;
    }
    
    public final void reset() {
        this.dirty2 = true;
        this.animating = true;
        this.animStep = 0;
        this.showExtra = false;
        for (int i = 0; i < 4; ++i) {
            // -1 marks a row as not started. rowProgress must already hold at least four entries.
            this.rowProgress[i] = -1;
        }
    }
    
    private void update(final int playerX, final int playerY) {
        if (!this.animating) {
            return;
        }
        // Each call starts one more row, so rows 0 to 3 begin one tick apart.
        if (this.animStep < 4) {
            this.rowProgress[this.animStep] = 0;
        }
        switch (this.animStep) {
            case 1: {
                this.showExtra = true;
                this.extraX = 585;
                break;
            }
        }
        for (int i = 3; i >= 0; --i) {
            // Each row plays frames 198 to 203 once and then stops at 6.
            if (this.rowProgress[i] >= 0 && this.rowProgress[i] < 6) {
                Hero.sprite.setFrame(198 + this.rowProgress[i]);
                Hero.sprite.draw(60 + i * 36, 170, 0, 100);
                ++this.rowProgress[i];
            }
        }
        if (this.showExtra) {
            Hero.sprite.setFrame(this.extraX);
            Hero.sprite.draw(120, 150, 0, 100);
            // The extra sprite steps from 585 up to 595 and then holds on that frame.
            if (this.extraX < 595) {
                ++this.extraX;
            }
        }
        // This is checked before the increment, so the call with step 14 is the last; the
        // animation draws on 15 calls.
        if (this.animStep > 13) {
            this.animating = false;
        }
        ++this.animStep;
    }
}
