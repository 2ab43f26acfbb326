package app.game2;

import app.draw.SpriteDraw;
import app.effect.Hero;
import app.game.DialogManager;
import app.game.GameCanvas;
import app.item.Equipment;
import app.item.Item;
import app.item.Stone;
import app.game.map.MapView;
import javax.microedition.lcdui.Graphics;

// Part 10 of 11 of the GameHost class. This part draws and handles keys for the bag panel,
// the inlay and enchant panels, the item menu and the discard confirmation.
public final class GameHost {
    public GameUtil gameUtil;
    public static MapView mapView;
    public HudPainter panel;
    private static long lastTime = 0L;
    private static long elapsedTime = 0L;
    private boolean firstFrame = true;
    public Hero player;
    public int state = 0;
    public boolean active4 = true;
    private int holdCount = 0;
    private int scrollX2;
    private int scrollY;
    private int animTick3;
    public static int[] selectedSlots = {-1, -1, -1, -1, -1, -1};
    public static int page;
    public int[] values;
    public Piece[] pieces;
    public boolean shown;
    private boolean hudHidden;
    private int blinkTick2;
    public static int focusCount;
    public final int[][] grid;
    public int[] order;
    public Item[] items;
    public int[] counts;
    private int actionCount;
    private int focusIndex;
    private int actionFlag;
    private boolean dropPending;
    private boolean pickingInlayGem;
    private boolean confirmInlay;
    private boolean confirmEnchant;
    private int pendingSlot;
    private int targetSlot;
    private int slotChoice;
    private boolean choosingSlot;
    private int glyphBits;
    private int glyphCount;
    private int chosenSlot;
    private boolean confirmClose;
    private boolean confirmDiscard;
    private int discardIndex;
    private static int filterAll;
    private static int filterRare;
    private final int[] slotX;
    private final int[] slotY;
    private Hero hudCache;
    public boolean[] flags;

    /**
     * Draws the bag screen and handles one key per frame for whichever layer is on top. The layers
     * are checked in a fixed order: inlay confirm, enchant confirm, gem slot choice, inlay gem
     * picker, enchant stone picker, open dialog, item menu, info panel, then the bag itself. Each
     * layer returns after its key, so a press reaches only the top layer.
     */
    private void drawPanel(Graphics g, int y) {
        panel.drawSliderPanel(g, 120, 85, 192, 150);
        // The bag is drawn behind only when no picker is open, since the pickers draw their own
        // box and list.
        if (!pickingInlayGem && !dropPending) {
            int top = 93;
            SpriteDraw.draw(HudPainter.uiSheet.getImage(8), 95, top + 5, 0);
            SpriteDraw.draw(HudPainter.uiSheet.getImage(8), 120, top + 5, 2);
            // The Hero is created once and kept in hudCache.
            if (hudCache == null) {
                hudCache = new Hero(1);
            }
            // The stat bar frame steps through 758 to 761, changing every second frame.
            Hero.statBar.setFrame(758 + animTick3 / 2 % 4);
            Hero.statBar.setValues(1, player.getLastKey(), player.getAttackHold());
            Hero.statBar.draw(115, top + 51, 0, 100);
            for (int i = 0; i < 6; i++) {
                g.drawImage(HudPainter.uiSheet.getImage(14), slotX[i] + 120, slotY[i] + top,
                    Graphics.HCENTER | Graphics.VCENTER);
                if (player.items[i] != null) {
                    player.items[i].draw(slotX[i] + 120, slotY[i] + top, 3);
                } else {
                    // Empty slots draw a placeholder from a strip of 22-pixel frames, one per
                    // slot, so slot 3 uses x 66.
                    SpriteDraw.drawRegion(HudPainter.uiSheet.getFrameImage(16, (byte) 127),
                        slotX[i] + 120, slotY[i] + top, i * 22, 0, 22, 22, 3);
                }
                // The blinking cursor marks the focused slot only while focus is on the equipment
                // row.
                if (actionCount == 0 && i == focusIndex) {
                    g.drawImage(HudPainter.uiSheet.getImage(31 + blinkTick2 % 2), slotX[i] + 120,
                        slotY[i] + top, Graphics.HCENTER | Graphics.VCENTER);
                }
            }

            drawPanel2(g, top, filterAll);
            SpriteDraw.drawRegion(HudPainter.uiSheet.getImage(19), 50, top + 90 + 78, 504, 0, 21, 20, 3);
            HudPainter.drawImageNumber(HudPainter.uiSheet.getImage(21), 70, top + 90 + 78,
                player.getGold(), 3, 12);
            animTick3++;
            blinkTick2++;
        }

        if (confirmInlay) {
            panel.drawBox(g, 120, 137, 216, 93, true);
            g.drawImage(HudPainter.uiSheet.getImage(14), 94, 160, Graphics.HCENTER | Graphics.VCENTER);
            g.drawImage(HudPainter.uiSheet.getImage(14), 146, 160, Graphics.HCENTER | Graphics.VCENTER);
            items[pendingSlot].draw(94, 160, 3);
            items[targetSlot].draw(146, 160, 3);
            g.setColor(0xFFFFFF);
            g.drawString("\u786e\u5b9a\u8981\u9576\u5d4c\u5417\uff1f", 120, 206, Graphics.HCENTER | Graphics.BOTTOM);
            switch (MazeGame.pickValue()) {
                case -7:
                    confirmInlay = false;
                    break;
                case -6:
                case -5:
                case 53:
                    if (items[targetSlot] == null) {
                        break;
                    }

                    confirmInlay = false;
                    // Inlay goes ahead only for an item with getSlots() of 0 and a category of 5
                    // to 8. Other categories with no slots show a failure message and return. An
                    // item with slots falls through to a separate message.
                    if (items[targetSlot].getSlots() == 0) {
                        switch (items[targetSlot].getCategory()) {
                            case 5:
                            case 6:
                            case 7:
                            case 8:
                                // slotChoice 0 fills the first gem slot and any other value fills
                                // the second.
                                if (slotChoice == 0) {
                                    ((Equipment) items[pendingSlot]).setGemSlot1((Stone) items[targetSlot]);
                                } else {
                                    ((Equipment) items[pendingSlot]).setGemSlot2((Stone) items[targetSlot]);
                                }
                                DialogManager.show("\u9576\u5d4c\u6210\u529f\uff01", -1);
                                // The stone is consumed only after it has been set into the
                                // equipment.
                                consumeItem(targetSlot);
                                // Task 78 is completed only while its status is 1.
                                if (TaskManager.taskStatus[78] == 1) {
                                    TaskManager.completeTask(78);
                                }
                                drawMenuIconRight();
                                drawMenuIconLeft();
                                return;
                            default:
                                DialogManager.show("\u9576\u5d4c\u5931\u8d25\uff01", -1);
                                drawMenuIconRight();
                                drawMenuIconLeft();
                                return;
                        }
                    }
                    DialogManager.show("\u4e0d\u80fd\u9576\u5d4c\uff01", -1);
                    break;
                default:
                    break;
            }
            drawMenuIconRight();
            drawMenuIconLeft();
            return;
        }

        if (confirmEnchant) {
            panel.drawBox(g, 120, 137, 216, 93, true);
            g.drawImage(HudPainter.uiSheet.getImage(14), 94, 160, Graphics.HCENTER | Graphics.VCENTER);
            g.drawImage(HudPainter.uiSheet.getImage(14), 146, 160, Graphics.HCENTER | Graphics.VCENTER);
            items[pendingSlot].draw(94, 160, 3);
            items[targetSlot].draw(146, 160, 3);
            g.setColor(0xFFFFFF);
            // An extra line is drawn when the equipment already holds a magic gem, so the two-line
            // layout sits higher than the single line.
            if (((Equipment) items[pendingSlot]).getMagicGem() != null) {
                g.drawString("\u786e\u5b9a\u8981\u9644\u9b54\u5417\uff1f", 120, 196, Graphics.HCENTER | Graphics.BOTTOM);
                g.drawString("\u4f1a\u8986\u76d6\u539f\u6709\u7684\u6548\u679c", 120, 214,
                    Graphics.HCENTER | Graphics.BOTTOM);
            } else {
                g.drawString("\u786e\u5b9a\u8981\u9644\u9b54\u5417\uff1f", 120, 206,
                    Graphics.HCENTER | Graphics.BOTTOM);
            }

            switch (MazeGame.pickValue()) {
                case -7:
                    confirmEnchant = false;
                    break;
                case -6:
                case -5:
                case 53:
                    if (items[targetSlot] == null) {
                        break;
                    }

                    confirmEnchant = false;
                    if (items[targetSlot].getSlots() == 0) {
                        // Enchanting accepts only categories 1 to 4, while inlay takes 5 to 8.
                        switch (items[targetSlot].getCategory()) {
                            case 1:
                            case 2:
                            case 3:
                            case 4:
                                ((Equipment) items[pendingSlot]).setMagicGem((Stone) items[targetSlot]);
                                DialogManager.show("\u9644\u9b54\u6210\u529f\uff01", -1);
                                // Unlike inlay, the task is checked before the stone is consumed.
                                if (TaskManager.taskStatus[79] == 1) {
                                    TaskManager.completeTask(79);
                                }
                                consumeItem(targetSlot);
                                drawMenuIconRight();
                                drawMenuIconLeft();
                                return;
                            default:
                                DialogManager.show("\u9644\u9b54\u5931\u8d25\uff01", -1);
                                drawMenuIconRight();
                                drawMenuIconLeft();
                                return;
                        }
                    }
                    DialogManager.show("\u4e0d\u80fd\u9644\u9b54\uff01", -1);
                    break;
                default:
                    break;
            }
            drawMenuIconRight();
            drawMenuIconLeft();
            return;
        }

        if (choosingSlot) {
            Equipment equi = (Equipment) items[pendingSlot];
            int width;

            // The box is at least 78 wide and grows to fit the prompt when the font draws it
            // wider.
            if (g.getFont().stringWidth("\u8bf7\u9009\u62e9\u9576\u5d4c\u69fd") > 78) {
                width = g.getFont().stringWidth("\u8bf7\u9009\u62e9\u9576\u5d4c\u69fd");
            } else {
                width = 78;
            }

            panel.drawBox(g, 120, 160, width, 72, true);
            g.drawImage(HudPainter.uiSheet.getImage(14), 94, 173, Graphics.HCENTER | Graphics.VCENTER);
            g.drawImage(HudPainter.uiSheet.getImage(14), 146, 173, Graphics.HCENTER | Graphics.VCENTER);
            g.setColor(0xFFFFFF);
            g.drawString("\u8bf7\u9009\u62e9\u9576\u5d4c\u69fd", 120, 190, Graphics.HCENTER | Graphics.TOP);
            if (equi.getGemSlot1() != null) {
                equi.getGemSlot1().draw(94, 173, 3);
            }
            if (equi.getGemSlot2() != null) {
                equi.getGemSlot2().draw(146, 173, 3);
            }
            // The cursor sits at x 94 for slot 0 and at 146 for slot 1, 52 apart, over the same
            // places as the gem icons.
            g.drawImage(HudPainter.uiSheet.getImage(31 + blinkTick2 % 2), 94 + slotChoice * 52, 173,
                Graphics.HCENTER | Graphics.VCENTER);
            switch (MazeGame.pickValue()) {
                case -7:
                    choosingSlot = false;
                    break;
                case -6:
                case -5:
                case 53:
                    choosingSlot = false;
                    // Confirming a slot opens the gem picker. The chosen slot stays in slotChoice
                    // until the inlay is confirmed.
                    pickingInlayGem = true;
                    break;
                case -4:
                case 54:
                    slotChoice++;
                    break;
                case -3:
                case 52:
                    slotChoice--;
                    break;
                case 6002:
                case 6003:
                    // a touch on a slot only confirms the slot that is already selected
                    if (slotChoice != GameCanvas.currentKey - 6002) {
                        break;
                    }

                    choosingSlot = false;
                    pickingInlayGem = true;
                    break;
                default:
                    break;
            }
            drawMenuIconRight();
            drawMenuIconLeft();
            // slotChoice goes through GameUtil.wrapIndex after the key is applied. The next frame
            // therefore draws the cursor from the adjusted value, not the raw increment or
            // decrement.
            slotChoice = GameUtil.wrapIndex(slotChoice, 1);
            return;
        }

        if (pickingInlayGem) {
            panel.drawBox(g, 120, 100, 200, 166, true);
            g.setColor(0xFFFFFF);
            g.drawString("\u8bf7\u9009\u62e9\u9576\u5d4c\u5b9d\u77f3", 120, 127, Graphics.HCENTER | Graphics.BOTTOM);

            drawPanel2(g, 64, filterRare);

            blinkTick2++;
            // Masking keeps the blink counter within 16 bits. Only its lowest bit picks the cursor
            // image.
            blinkTick2 &= 0xFFFF;

            switch (actionCount) {
                case 1:
                    switch (GameCanvas.currentKey) {
                        case -7:
                            pickingInlayGem = false;
                            break;
                        case -6:
                        case -5:
                        case 53:
                            // Bag slots come in pages of 21, so the absolute index is the cell
                            // plus the page times 21. Cell 9 on page 2 gives 9 + 42 = 51.
                            targetSlot = focusIndex + actionFlag * 21;
                            // The gem picker accepts only an item with getSlots() of 0 and a
                            // category of 5 to 8, the same rule the inlay confirmation checks
                            // again.
                            if (items[targetSlot] != null && items[targetSlot].getSlots() == 0
                                    && items[targetSlot].getCategory() >= 5 && items[targetSlot].getCategory() <= 8) {
                                confirmInlay = true;
                                pickingInlayGem = false;
                            }
                            break;
                        case -4:
                        case 54:
                            // The grid is 7 cells wide, so moving right stops at the last column.
                            // From cell 13, (13 + 1) % 7 is 0 and the focus stays put.
                            if ((focusIndex + 1) % 7 != 0) {
                                focusIndex++;
                                resetScroll();
                            }
                            break;
                        case -3:
                        case 52:
                            // Left from the first column leaves the grid for the page column.
                            // focusIndex is set to the current page so the marker starts on the
                            // page shown.
                            if (focusIndex % 7 != 0) {
                                focusIndex--;
                                resetScroll();
                                break;
                            }
                            focusIndex = actionFlag;
                            actionCount = 2;
                            break;
                        case -2:
                        case 56:
                            // Three rows of 7 make 21 cells, so moving down stops on the bottom
                            // row.
                            if (focusIndex + 7 < 21) {
                                focusIndex += 7;
                                resetScroll();
                            }
                            break;
                        case -1:
                        case 50:
                            if (focusIndex - 7 >= 0) {
                                focusIndex -= 7;
                                resetScroll();
                            }
                            break;
                        default:
                            // Touch codes from 20300 address bag cells by offset, and codes from
                            // 20370 address pages.
                            if (MazeGame.inRange(20300, 20369, GameCanvas.currentKey)) {
                                if (actionCount != 1) {
                                    actionCount = 1;
                                    focusIndex = GameCanvas.currentKey - 20300;
                                } else if (focusIndex != GameCanvas.currentKey - 20300) {
                                    focusIndex = GameCanvas.currentKey - 20300;
                                }
                                break;
                            }
                            if (MazeGame.inRange(20370, 20379, GameCanvas.currentKey)) {
                                if (actionCount != 2) {
                                    actionCount = 2;
                                    actionFlag = GameCanvas.currentKey - 20370;
                                    break;
                                }
                                if (focusIndex != GameCanvas.currentKey - 20370) {
                                    actionFlag = GameCanvas.currentKey - 20370;
                                }
                            }
                            break;
                    }
                    break;
                case 2:
                    switch (GameCanvas.currentKey) {
                        case -7:
                            requestMode(1, true);
                            break;
                        case -4:
                        case 54:
                            // Right from the page column returns to the first cell of the grid.
                            focusIndex = 0;
                            actionCount = 1;
                            break;
                        case -3:
                        case 52:
                            break;
                        case -2:
                        case 56:
                            // The page column has three entries, 0 to 2, and the shown page
                            // follows the focus as it moves.
                            if (focusIndex + 1 < 3) {
                                focusIndex++;
                            }
                            actionFlag = focusIndex;
                            break;
                        case -1:
                        case 50:
                            if (focusIndex - 1 >= 0) {
                                focusIndex--;
                            }
                            actionFlag = focusIndex;
                            break;
                        default:
                            if (MazeGame.inRange(20300, 20369, GameCanvas.currentKey)) {
                                if (actionCount != 1) {
                                    actionCount = 1;
                                    focusIndex = GameCanvas.currentKey - 20300;
                                } else if (focusIndex != GameCanvas.currentKey - 20300) {
                                    focusIndex = GameCanvas.currentKey - 20300;
                                }
                                break;
                            }
                            if (MazeGame.inRange(20370, 20379, GameCanvas.currentKey)) {
                                if (actionCount != 2) {
                                    actionCount = 2;
                                    actionFlag = GameCanvas.currentKey - 20370;
                                    break;
                                }
                                if (focusIndex != GameCanvas.currentKey - 20370) {
                                    actionFlag = GameCanvas.currentKey - 20370;
                                }
                            }
                            break;
                    }
                    break;
                default:
                    break;
            }
            return;
        }

        if (dropPending) {
            panel.drawBox(g, 120, 100, 200, 166, true);
            g.setColor(0xFFFFFF);
            g.drawString("\u8bf7\u9009\u62e9\u9644\u9b54\u77f3", 120, 127, Graphics.HCENTER | Graphics.BOTTOM);

            // Stones for enchanting are listed with filter 0, while the gem picker passes
            // filterRare.
            drawPanel2(g, 64, 0);

            blinkTick2++;
            blinkTick2 &= 0xFFFF;

            switch (actionCount) {
                case 1:
                    switch (GameCanvas.currentKey) {
                        case -7:
                            dropPending = false;
                            break;
                        case -6:
                        case -5:
                        case 53:
                            targetSlot = focusIndex + actionFlag * 21;
                            // Enchant stones must also have a nonzero count, which the gem picker
                            // does not check.
                            if (items[targetSlot] != null && counts[targetSlot] != 0
                                    && items[targetSlot].getSlots() == 0 && items[targetSlot].getCategory() >= 1
                                    && items[targetSlot].getCategory() <= 4) {
                                confirmEnchant = true;
                                dropPending = false;
                            }
                            break;
                        case -4:
                        case 54:
                            if ((focusIndex + 1) % 7 != 0) {
                                focusIndex++;
                                resetScroll();
                            }
                            break;
                        case -3:
                        case 52:
                            if (focusIndex % 7 != 0) {
                                focusIndex--;
                                resetScroll();
                                break;
                            }
                            focusIndex = actionFlag;
                            actionCount = 2;
                            break;
                        case -2:
                        case 56:
                            if (focusIndex + 7 < 21) {
                                focusIndex += 7;
                                resetScroll();
                            }
                            break;
                        case -1:
                        case 50:
                            if (focusIndex - 7 >= 0) {
                                focusIndex -= 7;
                                resetScroll();
                            }
                            break;
                        default:
                            if (MazeGame.inRange(20300, 20369, GameCanvas.currentKey)) {
                                if (actionCount != 1) {
                                    actionCount = 1;
                                    focusIndex = GameCanvas.currentKey - 20300;
                                } else if (focusIndex != GameCanvas.currentKey - 20300) {
                                    focusIndex = GameCanvas.currentKey - 20300;
                                }
                                break;
                            }
                            if (MazeGame.inRange(20370, 20379, GameCanvas.currentKey)) {
                                if (actionCount != 2) {
                                    actionCount = 2;
                                    actionFlag = GameCanvas.currentKey - 20370;
                                    break;
                                }
                                if (focusIndex != GameCanvas.currentKey - 20370) {
                                    actionFlag = GameCanvas.currentKey - 20370;
                                }
                            }
                            break;
                    }
                    break;
                case 2:
                    switch (GameCanvas.currentKey) {
                        case -7:
                            requestMode(1, true);
                            break;
                        case -4:
                        case 54:
                            focusIndex = 0;
                            actionCount = 1;
                            break;
                        case -3:
                        case 52:
                            break;
                        case -2:
                        case 56:
                            if (focusIndex + 1 < 3) {
                                focusIndex++;
                            }
                            actionFlag = focusIndex;
                            break;
                        case -1:
                        case 50:
                            if (focusIndex - 1 >= 0) {
                                focusIndex--;
                            }
                            actionFlag = focusIndex;
                            break;
                        default:
                            if (MazeGame.inRange(20300, 20369, GameCanvas.currentKey)) {
                                if (actionCount != 1) {
                                    actionCount = 1;
                                    focusIndex = GameCanvas.currentKey - 20300;
                                } else if (focusIndex != GameCanvas.currentKey - 20300) {
                                    focusIndex = GameCanvas.currentKey - 20300;
                                }
                                break;
                            }
                            if (MazeGame.inRange(20370, 20379, GameCanvas.currentKey)) {
                                if (actionCount != 2) {
                                    actionCount = 2;
                                    actionFlag = GameCanvas.currentKey - 20370;
                                    break;
                                }
                                if (focusIndex != GameCanvas.currentKey - 20370) {
                                    actionFlag = GameCanvas.currentKey - 20370;
                                }
                            }
                            break;
                    }
                    break;
                default:
                    break;
            }
            return;
        }

        // While a dialog is open, only the discard confirmation takes keys and every other press
        // is ignored.
        if (DialogManager.isActive()) {
            if (confirmDiscard) {
                switch (MazeGame.pickValue()) {
                    case -7:
                        confirmDiscard = false;
                        return;
                    case -6:
                    case -5:
                    case 53:
                    case 8001:
                        // selling a discarded stack pays 30 gold per piece
                        DialogManager.close();
                        // Gold must be added before the count is zeroed, or the sale pays nothing.
                        // The stack size is the multiplier, so 4 pieces pay 120 gold.
                        player.addGold(counts[discardIndex] * 30);
                        // The item is cleared while the reference is still held. Only then is the
                        // slot emptied by zeroing its count and nulling it.
                        items[discardIndex].clear();
                        counts[discardIndex] = 0;
                        items[discardIndex] = null;
                        confirmDiscard = false;
                        break;
                    default:
                        break;
                }
            }
            return;
        }

        if (HudPainter.menuOpen) {
            panel.paintMenu(g, HudPainter.menuX, HudPainter.menuY, HudPainter.menuAlign, HudPainter.menuSelected);
            // While confirmClose is set, any of these keys just closes the menu without running an
            // action.
            if (confirmClose) {
                switch (MazeGame.pickValue()) {
                    case -7:
                    case -6:
                    case -5:
                    case 53:
                        confirmClose = false;
                        HudPainter.menuOpen = false;
                        break;
                    default:
                        break;
                }
                return;
            }

            switch (MazeGame.pickValue()) {
                case -7:
                    HudPainter.menuOpen = false;
                    break;
                case -6:
                case -5:
                case 53:
                    HudPainter.menuOpen = false;
                    // each menu entry keeps its action id in four bits of glyphBits
                    chosenSlot = glyphBits >> (HudPainter.menuSelected << 2) & 0xF;
                    // On the equipment row the focus is the slot itself. In the bag it becomes the
                    // absolute index across pages.
                    if (actionCount == 0) {
                        onSlotAction(focusIndex, chosenSlot);
                        break;
                    }
                    onSlotAction(focusIndex + actionFlag * 21, chosenSlot);
                    break;
                case -2:
                case 56:
                    HudPainter.menuSelected++;
                    break;
                case -1:
                case 50:
                    HudPainter.menuSelected--;
                    break;
                default:
                    break;
            }

            // Each menu entry takes four bits, so one int holds at most 8 entries. Entry 8 would
            // shift by 32, which Java reduces to a shift of 0, and would read entry 0 again.
            // menuSelected goes through wrapIndex with glyphCount - 1 after each move.
            HudPainter.menuSelected = GameUtil.wrapIndex(HudPainter.menuSelected, glyphCount - 1);
            return;
        }

        if (hudHidden) {
            drawInfoPanel(g, 120, 100);
            return;
        }

        if (!active4) {
            // The bag is left only when -7 arrives and holdCount is above 5.
            if (MazeGame.pickValue() == -7 && holdCount > 5) {
                holdCount = 0;
                active4 = true;
            }

            switch (actionCount) {
                case 0:
                    switch (GameCanvas.currentKey) {
                        case -6:
                        case -5:
                        case 53:
                            if (player.items[focusIndex] != null) {
                                // Java evaluates arguments left to right, so the y expression
                                // reads glyphCount after buildGlyphs has run for this item. The
                                // menu is centred on y 160 with 22 pixel rows, so 3 entries start
                                // at 160 - 33 = 127.
                                HudPainter.showMenu(g, buildGlyphs(player.items[focusIndex]),
                                    120 - g.getFont().stringWidth("\u4e24\u4e2a") / 2,
                                    160 - glyphCount * 22 / 2, 20, true);
                                return;
                            }
                            break;
                        case -4:
                        case 54:
                            // The six equipment slots are not laid out in index order. Right moves
                            // 0 to 1, 1 to 4, 2 to 5, and 4 or 5 to 3, and left reverses this.
                            // Every focus change resets both scroll offsets.
                            if (focusIndex == 0) {
                                focusIndex = 1;
                            } else if (focusIndex == 1) {
                                focusIndex = 4;
                            } else if (focusIndex == 2) {
                                focusIndex = 5;
                            } else if (focusIndex == 4 || focusIndex == 5) {
                                focusIndex = 3;
                            }
                            scrollX2 = 0;
                            scrollY = 0;
                            return;
                        case -3:
                        case 52:
                            if (focusIndex == 3) {
                                focusIndex = 4;
                            } else if (focusIndex == 4) {
                                focusIndex = 1;
                            } else if (focusIndex == 5) {
                                focusIndex = 2;
                            } else if (focusIndex == 1 || focusIndex == 2) {
                                focusIndex = 0;
                            }
                            scrollX2 = 0;
                            scrollY = 0;
                            return;
                        case -2:
                        case 56:
                            // Down acts only once holdCount has reached 5, and it resets the
                            // count. Slots 1 and 4 go to the slot below. Slots 0, 2, 5 and 3 leave
                            // the equipment row and enter the bag at cell 0.
                            if (holdCount >= 5) {
                                holdCount = 0;
                                if (focusIndex == 1) {
                                    focusIndex = 2;
                                } else if (focusIndex == 4) {
                                    focusIndex = 5;
                                } else if (focusIndex == 0 || focusIndex == 2 || focusIndex == 5
                                        || focusIndex == 3) {
                                    focusIndex = 0;
                                    actionCount = 1;
                                }
                                scrollX2 = 0;
                                scrollY = 0;
                                return;
                            }
                            break;
                        case -1:
                        case 50:
                            if (focusIndex == 2) {
                                focusIndex = 1;
                            } else if (focusIndex == 5) {
                                focusIndex = 4;
                            }
                            scrollX2 = 0;
                            scrollY = 0;
                            return;
                        default:
                            // Touch codes 20380 to 20386 address equipment slots. The first touch
                            // on a slot selects it, and a second touch on the same slot opens its
                            // menu.
                            if (MazeGame.inRange(20380, 20386, GameCanvas.currentKey)) {
                                if (actionCount != 0) {
                                    actionCount = 0;
                                    focusIndex = GameCanvas.currentKey - 20380;
                                    return;
                                }
                                if (focusIndex != GameCanvas.currentKey - 20380) {
                                    focusIndex = GameCanvas.currentKey - 20380;
                                    return;
                                }
                                if (player.items[focusIndex] != null) {
                                    HudPainter.showMenu(g, buildGlyphs(player.items[focusIndex]),
                                        120 - g.getFont().stringWidth("\u4e24\u4e2a") / 2,
                                        160 - glyphCount * 22 / 2, 20, true);
                                    return;
                                }
                                break;
                            }
                            if (MazeGame.inRange(20300, 20369, GameCanvas.currentKey)) {
                                if (actionCount != 1) {
                                    actionCount = 1;
                                    focusIndex = GameCanvas.currentKey - 20300;
                                } else if (focusIndex != GameCanvas.currentKey - 20300) {
                                    focusIndex = GameCanvas.currentKey - 20300;
                                }
                                break;
                            }
                            if (MazeGame.inRange(20370, 20379, GameCanvas.currentKey)) {
                                if (actionCount != 2) {
                                    actionCount = 2;
                                    actionFlag = GameCanvas.currentKey - 20370;
                                    break;
                                }
                                if (focusIndex != GameCanvas.currentKey - 20370) {
                                    actionFlag = GameCanvas.currentKey - 20370;
                                }
                            }
                            break;
                    }
                    break;
                case 1:
                    switch (GameCanvas.currentKey) {
                        case -6:
                        case -5:
                        case 53:
                            // A bag cell opens its menu only when it holds an item with a count
                            // above 0.
                            if (items[focusIndex + actionFlag * 21] != null
                                    && counts[focusIndex + actionFlag * 21] > 0) {
                                HudPainter.showMenu(g, buildGlyphs(items[focusIndex + actionFlag * 21]),
                                    120 - g.getFont().stringWidth("\u4e24\u4e2a") / 2,
                                    160 - glyphCount * 22 / 2, 20, true);
                                return;
                            }
                            break;
                        case -4:
                        case 54:
                            if ((focusIndex + 1) % 7 != 0) {
                                focusIndex++;
                                resetScroll();
                                return;
                            }
                            break;
                        case -3:
                        case 52:
                            if (focusIndex % 7 != 0) {
                                focusIndex--;
                                resetScroll();
                                return;
                            }
                            focusIndex = actionFlag;
                            actionCount = 2;
                            return;
                        case -2:
                        case 56:
                            if (focusIndex + 7 < 21) {
                                focusIndex += 7;
                                resetScroll();
                                return;
                            }
                            break;
                        case -1:
                        case 50:
                            // Up from the top row of the bag returns to equipment slot 0.
                            if (focusIndex - 7 >= 0) {
                                focusIndex -= 7;
                                resetScroll();
                                return;
                            }
                            focusIndex = 0;
                            actionCount = 0;
                            return;
                        default:
                            if (MazeGame.inRange(20380, 20386, GameCanvas.currentKey)) {
                                if (actionCount != 0) {
                                    actionCount = 0;
                                    focusIndex = GameCanvas.currentKey - 20380;
                                } else if (focusIndex != GameCanvas.currentKey - 20380) {
                                    focusIndex = GameCanvas.currentKey - 20380;
                                }
                                break;
                            }
                            if (MazeGame.inRange(20300, 20369, GameCanvas.currentKey)) {
                                if (actionCount != 1) {
                                    actionCount = 1;
                                    focusIndex = GameCanvas.currentKey - 20300;
                                } else if (focusIndex != GameCanvas.currentKey - 20300) {
                                    focusIndex = GameCanvas.currentKey - 20300;
                                } else if (items[focusIndex + actionFlag * 21] != null
                                        && counts[focusIndex + actionFlag * 21] > 0) {
                                    HudPainter.showMenu(g, buildGlyphs(items[focusIndex + actionFlag * 21]),
                                        120 - g.getFont().stringWidth("\u4e24\u4e2a") / 2,
                                        160 - glyphCount * 22 / 2, 20, true);
                                }
                                break;
                            }
                            if (MazeGame.inRange(20370, 20379, GameCanvas.currentKey)) {
                                if (actionCount != 2) {
                                    actionCount = 2;
                                    actionFlag = GameCanvas.currentKey - 20370;
                                    break;
                                }
                                if (focusIndex != GameCanvas.currentKey - 20370) {
                                    actionFlag = GameCanvas.currentKey - 20370;
                                }
                            }
                            break;
                    }
                    break;
                case 2:
                    switch (GameCanvas.currentKey) {
                        case -4:
                        case 54:
                            focusIndex = 0;
                            actionCount = 1;
                            return;
                        case -3:
                        case 52:
                            break;
                        case -2:
                        case 56:
                            if (focusIndex + 1 < 3) {
                                focusIndex++;
                            }
                            actionFlag = focusIndex;
                            return;
                        case -1:
                        case 50:
                            if (focusIndex - 1 >= 0) {
                                focusIndex--;
                            }
                            actionFlag = focusIndex;
                            break;
                        default:
                            if (MazeGame.inRange(20380, 20386, GameCanvas.currentKey)) {
                                if (actionCount != 0) {
                                    actionCount = 0;
                                    focusIndex = GameCanvas.currentKey - 20380;
                                } else if (focusIndex != GameCanvas.currentKey - 20380) {
                                    focusIndex = GameCanvas.currentKey - 20380;
                                }
                                break;
                            }
                            if (MazeGame.inRange(20300, 20369, GameCanvas.currentKey)) {
                                if (actionCount != 1) {
                                    actionCount = 1;
                                    focusIndex = GameCanvas.currentKey - 20300;
                                } else if (focusIndex != GameCanvas.currentKey - 20300) {
                                    focusIndex = GameCanvas.currentKey - 20300;
                                }
                                break;
                            }
                            if (MazeGame.inRange(20370, 20379, GameCanvas.currentKey)) {
                                if (actionCount != 2) {
                                    actionCount = 2;
                                    actionFlag = GameCanvas.currentKey - 20370;
                                    break;
                                }
                                if (focusIndex != GameCanvas.currentKey - 20370) {
                                    actionFlag = GameCanvas.currentKey - 20370;
                                }
                            }
                            break;
                    }
                    break;
                default:
                    break;
            }
            return;
        }

        // With no layer active and active4 set, focus is cleared. actionCount -1 matches no
        // region, so the equipment cursor above is not drawn.
        actionCount = -1;
        focusIndex = 0;
    }
}
