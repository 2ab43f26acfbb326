package app.game2;

import javax.microedition.lcdui.Graphics;
import app.draw.SpriteDraw;
import app.effect.Creature;
import app.effect.Hero;
import app.game.DialogManager;
import app.game.KeyInput;
import app.game.TextPager;
import app.game.map.MapView;
import app.item.Item;
import app.sprite.BinImageBank;

/**
 * Six-tab menu host. While active4 is true the tab header has focus and the body is not drawn.
 * Otherwise the tab chosen by menuState2 draws and handles input itself.
 */
public final class GameHost {
    private int pendingSelection = -1;
    public GameScreen assets;
    public static MapView activeState;
    public HudPainter panel;
    private static long lastTime = 0L;
    private static BinImageBank imageBank;
    private boolean enabled = true;
    public Hero player;
    public int menuState2 = 0;
    public boolean active4 = true;
    /**
     * Frame counter used as an input guard. Keys checked against it act only five or more frames
     * after its last reset.
     */
    private int holdCount = 0;
    /**
     * Indexed by menuState2, so the tab count here fixes the 0 to 5 wrap.
     */
    private String[] tabNames = new String[]{"人物属性", "技能", "背包", "称号", "任务", "系统项"};
    private int pageOffset = 0;
    private int pageCursor = 0;
    private boolean confirmOpen2;
    private boolean detailMode;
    private boolean pendingExit;
    private int animTick3;
    public static boolean[] slotEmpty = new boolean[]{true, true, true, true, true, true};
    public static int[] keyCodesB = new int[]{-1, -1, -1, -1, -1, -1};
    public int[] chapterStates;
    private byte[] skillMenuTypes;
    private byte[] skillSlotsA;
    private int[] attrIconIndex;
    private int[] skillIconIndex;
    public static int counter;
    public int mode;
    public static int lastCursor;
    public boolean animating2;
    private static int[] bobOffsets;
    public int[] itemCounts2;
    public IntList[] buttons2;
    public boolean dirty2;
    private boolean hudHidden;
    private int blinkTick2;
    /**
     * Sub-tab of the skills tab, 0 to 2.
     */
    private int menuState;
    /**
     * Grid id in the skills tab, 0 to 11 (column = id % 3, row = id / 3), or 0 to 3 in sub-tab 2.
     */
    private int cursorIndex;
    /**
     * True while the sub-tab bar, not the grid, has focus.
     */
    private boolean inItemList;
    /**
     * Maps array position to grid id. The array position also indexes skillLevels.
     */
    private final int[] attrSlots;
    private final int[] secondaryIds;
    public static int timer;
    private String[] itemNames2;
    private String[] titleConditions;
    private String[] titleEffects;
    private int titleScroll;
    private int textScroll;
    private boolean detailShown;
    private int selectedTitle;
    public int[] achievementFlags;
    public Item[] items;
    public int[] itemValues;
    private int subCursor;
    private int focusIndex;
    private int actionFlag;
    private int selectedMenuType;
    /**
     * One 4-bit command per popup entry, entry 0 in the lowest bits.
     */
    private int cmdSlots;
    /**
     * Kept within 0 to 255.
     */
    private int bobPhase;
    public boolean[] unlocked;
    public Creature[] creatures;

    /**
     * Runs one frame of the menu. It draws and reads KeyInput.currentKey in the same pass, so
     * every branch both paints and changes state. Keys pair platform codes with number keys: 50,
     * 52, 53, 54 and 56 are digits 2, 4, 5, 6 and 8.
     */
    private void drawHeader(Graphics graphics) {
        if (this.active4) {
            MazeGame.drawOutlinedString(tabNames[this.menuState2], 16383812, 6755334, 120, 140, 33);
            this.panel.drawPanelFrame(graphics, 120, 160, this.menuState2);
            HudPainter.drawArrows(120, 168, 160);
        }

        if (this.active4) {
            switch (KeyInput.currentKey) {
                case -7:
                    // holdCount counts frames since it was last reset to 0. Requiring 5 means a -7
                    // within five frames of that reset does not call requestMode.
                    if (this.holdCount >= 5) {
                        requestMode(1, true);
                    }
                    break;
                case -6:
                case -5:
                case 53:
                    // Select drops focus into the tab body and clears its cursors and the hold
                    // counter.
                    this.detailMode = false;
                    this.active4 = false;
                    this.pendingExit = false;
                    this.confirmOpen2 = false;
                    this.active4 = false;
                    this.subCursor = 0;
                    this.holdCount = 0;
                    this.actionFlag = 0;
                    this.focusIndex = 0;
                    break;
                case -4:
                case 54:
                    // Tabs wrap 0 to 5 to match the six tabNames. Switching tabs also resets the
                    // sub-tab, detail view and paging, so each tab opens at its start.
                    ++this.menuState2;
                    if (this.menuState2 > 5) {
                        this.menuState2 = 0;
                    }

                    this.menuState = 0;
                    this.detailShown = false;
                    this.pageOffset = 0;
                    this.pageCursor = 0;
                    break;
                case -3:
                case 52:
                    --this.menuState2;
                    if (this.menuState2 < 0) {
                        this.menuState2 = 5;
                    }

                    this.menuState = 0;
                    this.detailShown = false;
                    this.pageOffset = 0;
                    this.pageCursor = 0;
                    break;
                default:
                    // Codes 2020 to 2025 name tabs 0 to 5 directly. The current tab's code leaves
                    // the header like select does. Any other code in the range switches tabs.
                    if (MazeGame.inRange(2020, 2025, KeyInput.currentKey)) {
                        if (KeyInput.currentKey - 2020 == this.menuState2) {
                            this.active4 = false;
                            this.subCursor = 0;
                            this.holdCount = 0;
                            KeyInput.clearKeys();
                            this.detailMode = false;
                            this.active4 = false;
                            this.pendingExit = false;
                            this.confirmOpen2 = false;
                        } else {
                            this.menuState2 = KeyInput.currentKey - 2020;
                            this.menuState = 0;
                            this.detailShown = false;
                            this.pageOffset = 0;
                            this.pageCursor = 0;
                        }
                    }
                    break;
            }

            drawMenuIconRight();
            drawMenuIconLeft();
            ++this.holdCount;
            // 1048575 is 2^20 - 1. The counter wraps to 0 instead of overflowing negative, so the
            // holdCount >= 5 checks start passing again five frames after a wrap.
            this.holdCount &= 1048575;
            // The header returns early, so the tab body and the final DialogManager.paint are
            // skipped while it has focus.
            return;
        }

        switch (this.menuState2) {
            case 0: {
                GameHost host = this;
                // -7 from the tab body gives focus back to the header.
                if (MazeGame.pickValue() == -7) {
                    host.active4 = true;
                }

                host.panel.drawSliderPanel(graphics, 120, 85, 170, 150);
                // Cycles four frames starting at 758, each held two ticks. For example, animTick3
                // 0 and 1 show 758, 2 and 3 show 759, and 8 shows 758 again.
                Hero.spriteDraw.setFrame(758 + host.animTick3 / 2 % 4);
                Hero.spriteDraw.setState(1, host.player.getLastKey(), host.player.getAttackHold());
                Hero.spriteDraw.draw(70, 145, 0, 100);
                // The third and fourth arguments are hp + missing hp and mp + missing mp. The
                // missing amounts are also passed separately at the end.
                host.panel.drawStatPanel(graphics, 100, 115, host.player.getMissingHp() + host.player.getHp(), host.player.getMp() + host.player.getMissingMp(), host.player.getExp(), host.player.getExpNeeded(), host.player.getMissingHp(), host.player.getMissingMp());
                graphics.setColor(12841471);
                graphics.drawRect(52, 160, 50, 20);
                graphics.drawLine(55, 163, 185, 163);
                graphics.drawImage(HudPainter.uiSheet.loadFrame(45), 55, 165, 20);
                HudPainter.drawImageNumber(HudPainter.uiSheet.loadFrame(21), 82, 167, host.player.getLevel(), 20, 12);
                host.panel.drawStatGrid(graphics, 50, 185, host.player.getAttack(), host.player.getHitRate(), host.player.getDefense(), host.player.addExtra(), host.player.getDodgeRate());
                ++host.animTick3;
                drawMenuIconRight();
                break;
            }
            case 1: {
                GameHost host = this;
                if (!this.inItemList) {
                    graphics.setColor(0);
                    graphics.fillRect(0, 0, 240, 23);
                    // Strings are grouped per sub-tab. Sub-tab 0 names are at attrIconIndex, with
                    // the description 8 later. Sub-tab 1 names are at skillIconIndex + 16, with
                    // the description 9 later. Sub-tab 2 names are at cursorIndex + 34, with the
                    // description 4 later. The label shows the description line.
                    host.drawLabel(graphics,
                            host.menuState == 0 ? GameScreen.imageB.getString(host.attrIconIndex[host.cursorIndex] + 8)
                            : host.menuState == 1 ? GameScreen.imageB.getString(host.skillIconIndex[host.cursorIndex] + 16 + 9)
                            : GameScreen.imageB.getString(host.cursorIndex + 16 + 18 + 4), 0, 2, 240);
                    // Any movement key restarts the label's scrolling for the newly focused entry.
                    switch (KeyInput.currentKey) {
                        case -4:
                        case -3:
                        case -2:
                        case -1:
                        case 50:
                        case 52:
                        case 54:
                        case 56:
                            host.resetScroll();
                            break;
                        default:
                            break;
                    }
                }

                host.panel.drawSliderPanel(graphics, 120, 85, 170, 150);

                for (int tab = 0; tab < 3; ++tab) {
                    // The sheet holds three 49 px selected cells, then the unselected ones from x
                    // 147 (3 × 49). For example, sub-tab 1 reads x 49 when selected and 196 when
                    // not.
                    SpriteDraw.drawRegion(HudPainter.uiSheet.loadFrame(47), 70 + 50 * tab, 120, 49 * tab + (tab == host.menuState ? 0 : 147), 0, 49, 13, 33);
                }

                HudPainter.drawRectFrame(graphics, 45, 135, 150, 140);
                graphics.drawImage(HudPainter.uiSheet.loadFrame(5), 47, 273, 36);
                HudPainter.drawImageNumber(HudPainter.uiSheet.loadFrame(6), 65, 273, host.player.getRemainingAttackTime(), 36, 10);
                // The sub-tab highlight bobs only while the bar has focus. The +3 starts the
                // offset table three steps ahead of bobPhase.
                host.panel.drawBox(graphics, 70 + host.menuState * 50, 105 + (host.inItemList ? bobOffsets[(host.bobPhase + 3) % bobOffsets.length] : 0), 44, 10, false);
                switch (host.menuState) {
                    case 0: {
                        int top = 155;
                        for (int col = 0; col < 3; ++col) {
                            drawBevelLine(graphics, 120 + 50 * (col - 1), top, 120 + 50 * (col - 1), top + 70 + 17);
                        }

                        drawBevelLine(graphics, 70, top + 70 + 17, 172, top + 70 + 17);

                        // Connectors are drawn in a separate pass before the icons, so the icons
                        // paint over them. A slot in row 0 (id / 3 == 0) has nothing above it and
                        // gets no connector.
                        for (int slot = 0; slot < host.attrSlots.length; ++slot) {
                            if (host.attrSlots[slot] / 3 != 0) {
                                // The connector is anchored BOTTOM|HCENTER (33) at 11 px above the
                                // icon centre, so it ends at the top edge of the 22 px icon. For
                                // example, id 4 is centred at y 190, and its connector ends at
                                // 179.
                                graphics.drawImage(HudPainter.uiSheet.loadFrame(4), 120 + 50 * (host.attrSlots[slot] % 3 - 1) + 1, 35 * (host.attrSlots[slot] / 3) + top - 11, 33);
                            }
                        }

                        for (int slot = 0; slot < host.attrSlots.length; ++slot) {
                            // Slot ids are grid positions: column = id % 3, row = id / 3. x = 120
                            // + 50 * (column - 1) gives columns at 70, 120 and 170, and y = top +
                            // 35 * row. Id 4 lands at (120, 190). The icon source and the level
                            // come from the array position slot, not from the id.
                            graphics.drawImage(HudPainter.uiSheet.loadFrame(14), 120 + 50 * (host.attrSlots[slot] % 3 - 1), 35 * (host.attrSlots[slot] / 3) + top, 3);
                            if (host.player.skillLevels[slot] > 0) {
                                SpriteDraw.drawRegion(HudPainter.uiSheet.loadFrame(18), 120 + 50 * (host.attrSlots[slot] % 3 - 1), 35 * (host.attrSlots[slot] / 3) + top, slot * 22, 0, 22, 22, 3);
                                HudPainter.drawImageNumber(HudPainter.uiSheet.loadFrame(27), 120 + 50 * (host.attrSlots[slot] % 3 - 1), 35 * (host.attrSlots[slot] / 3) + top, host.player.skillLevels[slot], 20, 11);
                            } else {
                                // Level 0 draws the same cell from the 127 variant of sheet 18.
                                SpriteDraw.drawRegion(HudPainter.uiSheet.loadImage(18, (byte) 127), 120 + 50 * (host.attrSlots[slot] % 3 - 1), 35 * (host.attrSlots[slot] / 3) + top, slot * 22, 0, 22, 22, 3);
                            }
                        }
                        break;
                    }
                    case 1: {
                        int top = 155;
                        for (int col = 0; col < 3; ++col) {
                            if (col == 1) {
                                drawBevelLine(graphics, 120, top + 40, 120, top + 70 + 17);
                            } else {
                                drawBevelLine(graphics, 120 + 50 * (col - 1), top, 120 + 50 * (col - 1), top + 70 + 17);
                            }
                        }

                        drawBevelLine(graphics, 70, top + 70 + 17, 172, top + 70 + 17);
                        drawBevelLine(graphics, 70, top + 70 + 17 - 50, 172, top + 70 + 17 - 50);

                        for (int slot = 0; slot < host.secondaryIds.length; ++slot) {
                            if (host.secondaryIds[slot] / 3 != 0) {
                                graphics.drawImage(HudPainter.uiSheet.loadFrame(4), 120 + 50 * (host.secondaryIds[slot] % 3 - 1) + 1, 35 * (host.secondaryIds[slot] / 3) + top - 11, 33);
                            }
                        }

                        for (int slot = 0; slot < host.secondaryIds.length; ++slot) {
                            graphics.drawImage(HudPainter.uiSheet.loadFrame(14), 120 + 50 * (host.secondaryIds[slot] % 3 - 1), 35 * (host.secondaryIds[slot] / 3) + top, 3);
                            if (host.player.stats[slot] > 0) {
                                SpriteDraw.drawRegion(HudPainter.uiSheet.loadFrame(17), 120 + 50 * (host.secondaryIds[slot] % 3 - 1), 35 * (host.secondaryIds[slot] / 3) + top, slot * 22, 0, 22, 22, 3);
                                HudPainter.drawImageNumber(HudPainter.uiSheet.loadFrame(27), 120 + 50 * (host.secondaryIds[slot] % 3 - 1), 35 * (host.secondaryIds[slot] / 3) + top, host.player.stats[slot], 20, 11);
                            } else {
                                SpriteDraw.drawRegion(HudPainter.uiSheet.loadImage(17, (byte) 127), 120 + 50 * (host.secondaryIds[slot] % 3 - 1), 35 * (host.secondaryIds[slot] / 3) + top, slot * 22, 0, 22, 22, 3);
                            }
                        }
                        break;
                    }
                    case 2: {
                        int top = 165;
                        graphics.setColor(12445693);

                        for (int slot = 0; slot < 4; ++slot) {
                            int slotX = 120 + (slot % 2 == 0 ? -30 : 30);
                            int slotY = (slot < 2 ? 0 : 60) + top;
                            switch (slot) {
                                case 0:
                                    // Slot 0 draws one 60×60 square from (90,165) to (150,225).
                                    // Its corners are the centres of the four cells, so the lines
                                    // join all four icons.
                                    drawBevelLine(graphics, slotX, slotY, slotX + 60, slotY);
                                    drawBevelLine(graphics, slotX, slotY, slotX, slotY + 60);
                                    drawBevelLine(graphics, slotX, slotY + 60, slotX + 60, slotY + 60);
                                    drawBevelLine(graphics, slotX + 60, slotY, slotX + 60, slotY + 60);
                                    break;
                                default:
                                    break;
                            }

                            graphics.drawImage(HudPainter.uiSheet.loadFrame(14), slotX, slotY, 3);
                            if (host.player.statBonus[slot] > 0) {
                                // The bonus icons use cells 8 to 11 of sheet 18, offset past the
                                // eight skill icons.
                                SpriteDraw.drawRegion(HudPainter.uiSheet.loadFrame(18), slotX, slotY, (slot + 8) * 22, 0, 22, 22, 3);
                                HudPainter.drawImageNumber(HudPainter.uiSheet.loadFrame(27), slotX, slotY, host.player.statBonus[slot], 20, 11);
                            } else {
                                SpriteDraw.drawRegion(HudPainter.uiSheet.loadImage(18, (byte) 127), slotX, slotY, (slot + 8) * 22, 0, 22, 22, 3);
                            }
                        }
                        break;
                    }
                    default:
                        break;
                }

                if (!host.active4) {
                    if (host.inItemList) {
                        ++host.bobPhase;
                        host.bobPhase &= 255;
                    }

                    // Only one of these branches runs each frame. hudHidden, the sub-tab bar, an
                    // active DialogManager dialog, the info dialog and the popup each take the
                    // frame's key before grid navigation.
                    if (host.hudHidden) {
                        host.drawPanel(graphics, 120, 100);
                    } else if (host.inItemList) {
                        switch (KeyInput.currentKey) {
                            case -7:
                                host.active4 = true;
                                break;
                            case -4:
                            case 54:
                                ++host.menuState;
                                if (host.menuState > 2) {
                                    host.menuState = 0;
                                }
                                break;
                            case -3:
                            case 52:
                                --host.menuState;
                                if (host.menuState < 0) {
                                    host.menuState = 2;
                                }
                                break;
                            case -2:
                            case 56:
                                // Same five-frame guard. The counter is reset here so the next
                                // guarded key waits again.
                                if (host.holdCount >= 5) {
                                    host.holdCount = 0;
                                    host.inItemList = false;
                                    host.cursorIndex = 0;
                                }
                                break;
                            case -1:
                            case 50:
                                if (host.holdCount >= 5) {
                                    host.holdCount = 0;
                                    host.active4 = true;
                                }
                                break;
                            case 2010:
                            case 2011:
                            case 2012:
                                if (host.menuState != KeyInput.currentKey - 2010) {
                                    host.menuState = KeyInput.currentKey - 2010;
                                }
                                break;
                            default:
                                // For sub-tabs 0 and 1, the code offset is an array index and is
                                // mapped to a grid id. For sub-tab 2, the offset is the cell
                                // itself.
                                if (MazeGame.inRange(20100, 20110, KeyInput.currentKey)) {
                                    host.holdCount = 0;
                                    host.inItemList = false;
                                    if (host.menuState == 0) {
                                        host.cursorIndex = host.attrSlots[KeyInput.currentKey - 20100];
                                        break;
                                    }
                                    if (host.menuState == 1) {
                                        host.cursorIndex = host.secondaryIds[KeyInput.currentKey - 20100];
                                        break;
                                    }
                                    if (host.menuState == 2) {
                                        host.cursorIndex = KeyInput.currentKey - 20100;
                                    }
                                }
                                break;
                        }
                    } else if (DialogManager.isActive()) {
                        DialogManager.paint(graphics);
                    } else if (HudPainter.dialogOpen) {
                        host.panel.paintDialog(graphics);
                        switch (KeyInput.currentKey) {
                            case -7:
                            case -6:
                            case -5:
                            case 53:
                                HudPainter.dialogOpen = false;
                                break;
                            default:
                                break;
                        }
                    } else if (HudPainter.menuOpen) {
                        host.panel.paintMenu(graphics, HudPainter.menuX, HudPainter.menuY, HudPainter.menuAlign, HudPainter.menuSelected);
                        menuInput:
                        switch (KeyInput.currentKey) {
                            case -7:
                                HudPainter.menuOpen = false;
                                break;
                            case -6:
                            case -5:
                            case 53:
                                // each menu entry's command is packed as a 4-bit value
                                switch (host.cmdSlots >> (HudPainter.menuSelected << 2) & 15) {
                                    case 0:
                                        if (host.menuState == 0) {
                                            // Dialog width is a multiple of the sample width: 8
                                            // here and for sub-tab 2, 6 for sub-tab 1.
                                            HudPainter.showDialog(GameScreen.imageB.getString(host.attrIconIndex[host.cursorIndex]), GameScreen.imageB.getString(host.attrIconIndex[host.cursorIndex] + 8), GameScreen.getSampleWidth() << 3);
                                        }
                                        if (host.menuState == 1) {
                                            HudPainter.showDialog(GameScreen.imageB.getString(host.skillIconIndex[host.cursorIndex] + 16), GameScreen.imageB.getString(host.skillIconIndex[host.cursorIndex] + 16 + 9), GameScreen.getSampleWidth() * 6);
                                        }
                                        if (host.menuState == 2) {
                                            HudPainter.showDialog(GameScreen.imageB.getString(host.cursorIndex + 16 + 18), GameScreen.imageB.getString(host.cursorIndex + 16 + 18 + 4), GameScreen.getSampleWidth() << 3);
                                        }
                                        HudPainter.menuOpen = false;
                                        break menuInput;
                                    case 1:
                                        switch (host.menuState) {
                                            case 0:
                                                // cursorIndex is a grid position here, not a
                                                // skillLevels index. Positions 0 to 2 use the
                                                // position as the index. The later cases map
                                                // positions to fixed level indexes and unlock only
                                                // when every prerequisite has reached the cap of 8.
                                                // imageD string 1 is shown for an unmet prerequisite
                                                // and string 0 when the target is already at 8.
                                                switch (host.cursorIndex) {
                                                    case 0:
                                                    case 1:
                                                    case 2:
                                                        if (host.player.skillLevels[host.cursorIndex] < 8) {
                                                            ++host.player.skillLevels[host.cursorIndex];
                                                            host.player.addSkillCount();
                                                        } else {
                                                            DialogManager.show(GameScreen.imageD.getString(0), -1);
                                                        }

                                                        HudPainter.menuOpen = false;
                                                        break menuInput;
                                                    // Position 4 raises skillLevels[3] and needs
                                                    // skillLevels[1] at 8. Positions 5, 7 and 8 follow
                                                    // the same pattern with the pairs 2→4, 3→5 and 4→6.
                                                    case 4:
                                                        if (host.player.skillLevels[1] < 8) {
                                                            DialogManager.show(GameScreen.imageD.getString(1), -1);
                                                            break;
                                                        }
                                                        if (host.player.skillLevels[3] < 8) {
                                                            ++host.player.skillLevels[3];
                                                            host.player.addSkillCount();
                                                        } else {
                                                            DialogManager.show(GameScreen.imageD.getString(0), -1);
                                                        }

                                                        HudPainter.menuOpen = false;
                                                        break menuInput;
                                                    case 5:
                                                        if (host.player.skillLevels[2] < 8) {
                                                            DialogManager.show(GameScreen.imageD.getString(1), -1);
                                                            break;
                                                        }
                                                        if (host.player.skillLevels[4] < 8) {
                                                            ++host.player.skillLevels[4];
                                                            host.player.addSkillCount();
                                                        } else {
                                                            DialogManager.show(GameScreen.imageD.getString(0), -1);
                                                        }

                                                        HudPainter.menuOpen = false;
                                                        break menuInput;
                                                    case 7:
                                                        if (host.player.skillLevels[3] < 8) {
                                                            DialogManager.show(GameScreen.imageD.getString(1), -1);
                                                            break;
                                                        }
                                                        if (host.player.skillLevels[5] < 8) {
                                                            ++host.player.skillLevels[5];
                                                            host.player.addSkillCount();
                                                        } else {
                                                            DialogManager.show(GameScreen.imageD.getString(0), -1);
                                                        }

                                                        HudPainter.menuOpen = false;
                                                        break menuInput;
                                                    case 8:
                                                        if (host.player.skillLevels[4] < 8) {
                                                            DialogManager.show(GameScreen.imageD.getString(1), -1);
                                                            break;
                                                        }
                                                        if (host.player.skillLevels[6] < 8) {
                                                            ++host.player.skillLevels[6];
                                                            host.player.addSkillCount();
                                                        } else {
                                                            DialogManager.show(GameScreen.imageD.getString(0), -1);
                                                        }

                                                        HudPainter.menuOpen = false;
                                                        break menuInput;
                                                    case 10:
                                                        // Position 10 needs skillLevels 0, 5 and 6 all at 8
                                                        // before skillLevels[7] can rise.
                                                        if (host.player.skillLevels[0] >= 8 && host.player.skillLevels[6] >= 8 && host.player.skillLevels[5] >= 8) {
                                                            if (host.player.skillLevels[7] < 8) {
                                                                ++host.player.skillLevels[7];
                                                                host.player.addSkillCount();
                                                                break;
                                                            }
                                                            DialogManager.show(GameScreen.imageD.getString(0), -1);
                                                            break;
                                                        }
                                                        DialogManager.show(GameScreen.imageD.getString(1), -1);
                                                        break;
                                                    // Positions with no upgrade rule leave the popup
                                                    // open. The plain breaks above fall through to the
                                                    // close below instead.
                                                    default:
                                                        break menuInput;
                                                }
                                                // Reached by the inner switch's plain breaks: an
                                                // unmet prerequisite, and position 10 in every
                                                // outcome. All of these close the popup.
                                                HudPainter.menuOpen = false;
                                                break;
                                            case 1:
                                                switch (host.cursorIndex) {
                                                    case 0:
                                                    case 1:
                                                    case 2:
                                                        if (host.player.stats[host.cursorIndex] < 8) {
                                                            ++host.player.stats[host.cursorIndex];
                                                            host.player.addSkillCount();
                                                        } else {
                                                            DialogManager.show(GameScreen.imageD.getString(0), -1);
                                                        }

                                                        HudPainter.menuOpen = false;
                                                        break menuInput;
                                                    case 3:
                                                    case 5:
                                                    case 6:
                                                    case 8:
                                                        // Cursor positions are grid ids, so indexOf maps
                                                        // them back to the stats index. The prerequisite is
                                                        // the cell one row up (cursorIndex - 3). For
                                                        // example, position 5 needs the stat at grid id 2 to
                                                        // be at 8.
                                                        if (host.player.stats[indexOf(host.secondaryIds, host.cursorIndex - 3)] < 8) {
                                                            DialogManager.show(GameScreen.imageD.getString(1), -1);
                                                            break;
                                                        }
                                                        if (host.player.stats[indexOf(host.secondaryIds, host.cursorIndex)] < 8) {
                                                            host.player.addSkillCount();
                                                            ++host.player.stats[indexOf(host.secondaryIds, host.cursorIndex)];
                                                        } else {
                                                            DialogManager.show(GameScreen.imageD.getString(0), -1);
                                                        }

                                                        HudPainter.menuOpen = false;
                                                        break menuInput;
                                                    case 7:
                                                        // Unlike the cases above, these prerequisites are
                                                        // stats indexes, not grid ids.
                                                        if (host.player.stats[3] >= 8 && host.player.stats[4] >= 8) {
                                                            if (host.player.stats[6] < 8) {
                                                                ++host.player.stats[6];
                                                                host.player.addSkillCount();
                                                            } else {
                                                                DialogManager.show(GameScreen.imageD.getString(0), -1);
                                                            }

                                                            HudPainter.menuOpen = false;
                                                            break menuInput;
                                                        }
                                                        DialogManager.show(GameScreen.imageD.getString(1), -1);
                                                        break;
                                                    case 10:
                                                        if (host.player.stats[6] >= 8 && host.player.stats[7] >= 8 && host.player.stats[5] >= 8) {
                                                            if (host.player.stats[8] < 8) {
                                                                ++host.player.stats[8];
                                                                host.player.addSkillCount();
                                                                break;
                                                            }
                                                            DialogManager.show(GameScreen.imageD.getString(0), -1);
                                                            break;
                                                        }
                                                        DialogManager.show(GameScreen.imageD.getString(1), -1);
                                                        break;
                                                    default:
                                                        break menuInput;
                                                }
                                                // Closes the popup after an unmet-prerequisite
                                                // message or after any position-10 outcome. The
                                                // other cases already broke out of menuInput.
                                                HudPainter.menuOpen = false;
                                                break;
                                            case 2:
                                                if (host.player.statBonus[host.cursorIndex] < 8) {
                                                    ++host.player.statBonus[host.cursorIndex];
                                                    host.player.addSkillCount();
                                                } else {
                                                    DialogManager.show(GameScreen.imageD.getString(0), -1);
                                                }
                                                HudPainter.menuOpen = false;
                                                break;
                                            default:
                                                break;
                                        }
                                        break menuInput;
                                    case 2:
                                        host.handleSkillCommand();
                                        break;
                                    case 3:
                                        break;
                                    default:
                                        break menuInput;
                                }
                                HudPainter.menuOpen = false;
                                break;
                            case -2:
                            case 56:
                                if (++HudPainter.menuSelected > HudPainter.menuLast) {
                                    HudPainter.menuSelected = 0;
                                }
                                break;
                            case -1:
                            case 50:
                                if (--HudPainter.menuSelected < 0) {
                                    HudPainter.menuSelected = HudPainter.menuLast;
                                }
                                break;
                            default:
                                break;
                        }
                    } else {
                        // Leaving to the header also sets inItemList, so returning to this tab
                        // resumes on the sub-tab bar.
                        if (MazeGame.pickValue() == -7) {
                            host.inItemList = true;
                            host.active4 = true;
                        }

                        switch (KeyInput.currentKey) {
                            case 2010:
                            case 2011:
                            case 2012:
                                // Changing sub-tab from the grid restarts at cell 0, since the old
                                // position may not exist in the new grid.
                                if (host.menuState != KeyInput.currentKey - 2010) {
                                    host.menuState = KeyInput.currentKey - 2010;
                                    host.cursorIndex = 0;
                                }
                                break;
                            default:
                                break;
                        }

                        switch (host.menuState) {
                            case 0:
                                switch (KeyInput.currentKey) {
                                    case -6:
                                    case -5:
                                    case 53:
                                        // The popup opens beside the cell, toward the screen's
                                        // centre. The right column (column 2) shifts 24 px left
                                        // and passes 24, which equals Graphics TOP|RIGHT. Other
                                        // columns shift 24 px right and pass 20, which equals
                                        // TOP|LEFT. For example, cursor 5 gives x 146, y 190 with
                                        // anchor 24. Cursor 3 gives x 94 with anchor 20.
                                        HudPainter.showMenu(graphics, host.buildButtonLabels(), 120 + 50 * (host.cursorIndex % 3 - 1) + (host.cursorIndex % 3 == 2 ? -24 : 24), 35 * (host.cursorIndex / 3) + 135 + 20, host.cursorIndex % 3 == 2 ? 24 : 20, true);
                                        host.selectedMenuType = host.skillMenuTypes[host.cursorIndex];
                                        break;
                                    case -4:
                                    case 54:
                                        // A move happens only if the target id exists in
                                        // attrSlots. ±1 does not check row edges: from id 2, +1
                                        // reaches id 3 if it exists.
                                        if (MazeGame.contains(host.attrSlots, host.cursorIndex + 1)) {
                                            ++host.cursorIndex;
                                        }
                                        break;
                                    case -3:
                                    case 52:
                                        if (MazeGame.contains(host.attrSlots, host.cursorIndex - 1)) {
                                            --host.cursorIndex;
                                        }
                                        break;
                                    case -2:
                                    case 56:
                                        if (MazeGame.contains(host.attrSlots, host.cursorIndex + 3)) {
                                            host.cursorIndex += 3;
                                        }
                                        break;
                                    case -1:
                                    case 50:
                                        // Moving up from row 0 returns focus to the sub-tab bar
                                        // instead of going negative.
                                        if (host.cursorIndex - 3 >= 0) {
                                            host.cursorIndex -= 3;
                                            break;
                                        }
                                        host.inItemList = true;
                                        break;
                                    default:
                                        if (MazeGame.inRange(20100, 20110, KeyInput.currentKey)) {
                                            // A code for a different cell only moves the cursor. A
                                            // code for the cell already under the cursor opens its
                                            // popup, so selecting takes two codes.
                                            if (host.cursorIndex != host.attrSlots[KeyInput.currentKey - 20100]) {
                                                host.cursorIndex = host.attrSlots[KeyInput.currentKey - 20100];
                                                break;
                                            }
                                            HudPainter.showMenu(graphics, host.buildButtonLabels(), 120 + 50 * (host.cursorIndex % 3 - 1) + (host.cursorIndex % 3 == 2 ? -24 : 24), 35 * (host.cursorIndex / 3) + 135 + 20, host.cursorIndex % 3 == 2 ? 24 : 20, true);
                                            host.selectedMenuType = host.skillMenuTypes[host.cursorIndex];
                                        }
                                        break;
                                }
                                graphics.drawImage(HudPainter.uiSheet.loadFrame(31 + host.blinkTick2 % 2), 120 + 50 * (host.cursorIndex % 3 - 1), 35 * (host.cursorIndex / 3) + 135 + 20, 3);
                                break;
                            case 1:
                                switch (KeyInput.currentKey) {
                                    case -6:
                                    case -5:
                                    case 53:
                                        HudPainter.showMenu(graphics, host.buildButtonLabels(), 120 + 50 * (host.cursorIndex % 3 - 1) + (host.cursorIndex % 3 == 2 ? -24 : 24), 35 * (host.cursorIndex / 3) + 135 + 20, host.cursorIndex % 3 == 2 ? 24 : 20, true);
                                        break;
                                    case -4:
                                    case 54:
                                        if (MazeGame.contains(host.secondaryIds, host.cursorIndex + 1)) {
                                            ++host.cursorIndex;
                                        }
                                        break;
                                    case -3:
                                    case 52:
                                        if (MazeGame.contains(host.secondaryIds, host.cursorIndex - 1)) {
                                            --host.cursorIndex;
                                        }
                                        break;
                                    case -2:
                                    case 56:
                                        if (MazeGame.contains(host.secondaryIds, host.cursorIndex + 3)) {
                                            host.cursorIndex += 3;
                                        }
                                        break;
                                    case -1:
                                    case 50:
                                        if (host.cursorIndex - 3 >= 0) {
                                            host.cursorIndex -= 3;
                                            break;
                                        }
                                        host.inItemList = true;
                                        break;
                                    default:
                                        if (MazeGame.inRange(20100, 20110, KeyInput.currentKey)) {
                                            if (host.cursorIndex != host.secondaryIds[KeyInput.currentKey - 20100]) {
                                                host.cursorIndex = host.secondaryIds[KeyInput.currentKey - 20100];
                                                break;
                                            }
                                            HudPainter.showMenu(graphics, host.buildButtonLabels(), 120 + 50 * (host.cursorIndex % 3 - 1) + (host.cursorIndex % 3 == 2 ? -24 : 24), 35 * (host.cursorIndex / 3) + 135 + 20, host.cursorIndex % 3 == 2 ? 24 : 20, true);
                                        }
                                        break;
                                }

                                graphics.drawImage(HudPainter.uiSheet.loadFrame(31 + host.blinkTick2 % 2), 120 + 50 * (host.cursorIndex % 3 - 1), 35 * (host.cursorIndex / 3) + 135 + 20, 3);
                                break;
                            case 2:
                                switch (KeyInput.currentKey) {
                                    case -6:
                                    case -5:
                                    case 53:
                                        HudPainter.showMenu(graphics, host.buildButtonLabels(), 120, 35 * (host.cursorIndex / 3) + 135 + 20, host.cursorIndex % 3 == 2 ? 24 : 20, true);
                                        host.selectedMenuType = host.skillSlotsA[host.cursorIndex];
                                        break;
                                    case -4:
                                    case 54:
                                        if (host.cursorIndex == 0) {
                                            host.cursorIndex = 1;
                                        }

                                        // These ifs run in sequence, and no target value is tested
                                        // by the later if. A key press therefore moves at most one
                                        // cell in the 2×2 layout (0 1 / 2 3). The same holds for
                                        // the other keys in this sub-tab.
                                        if (host.cursorIndex == 2) {
                                            host.cursorIndex = 3;
                                        }
                                        break;
                                    case -3:
                                    case 52:
                                        if (host.cursorIndex == 1) {
                                            host.cursorIndex = 0;
                                        }

                                        if (host.cursorIndex == 3) {
                                            host.cursorIndex = 2;
                                        }
                                        break;
                                    case -2:
                                    case 56:
                                        if (host.cursorIndex == 0) {
                                            host.cursorIndex = 2;
                                        }

                                        if (host.cursorIndex == 1) {
                                            host.cursorIndex = 3;
                                        }
                                        break;
                                    case -1:
                                    case 50:
                                        // Only the top cells (0 and 1) hand focus back to the
                                        // sub-tab bar.
                                        if (host.cursorIndex == 0 || host.cursorIndex == 1) {
                                            host.inItemList = true;
                                        }

                                        if (host.cursorIndex == 2) {
                                            host.cursorIndex = 0;
                                            break;
                                        }
                                        if (host.cursorIndex == 3) {
                                            host.cursorIndex = 1;
                                        }
                                        break;
                                    default:
                                        if (MazeGame.inRange(20100, 20110, KeyInput.currentKey)) {
                                            if (host.cursorIndex != KeyInput.currentKey - 20100) {
                                                host.cursorIndex = KeyInput.currentKey - 20100;
                                                break;
                                            }
                                            HudPainter.showMenu(graphics, host.buildButtonLabels(), 120, 35 * (host.cursorIndex / 3) + 135 + 20, host.cursorIndex % 3 == 2 ? 24 : 20, true);
                                            host.selectedMenuType = host.skillSlotsA[host.cursorIndex];
                                        }
                                        break;
                                }

                                if (host.cursorIndex < 0) {
                                    host.cursorIndex = 0;
                                }

                                // This sub-tab has four cells, so the cursor is clamped to 0 to 3
                                // here. The later clamp to 11 covers the 4×3 grids.
                                if (host.cursorIndex > 3) {
                                    host.cursorIndex = 3;
                                }

                                graphics.drawImage(HudPainter.uiSheet.loadFrame(31 + host.blinkTick2 % 2), 120 + (host.cursorIndex % 2 == 0 ? -30 : 30), (host.cursorIndex < 2 ? 0 : 60) + 135 + 30, 3);
                                break;
                            default:
                                break;
                        }

                        if (host.cursorIndex < 0) {
                            host.cursorIndex = 0;
                        }

                        if (host.cursorIndex > 11) {
                            host.cursorIndex = 11;
                        }

                        // Even and odd ticks alternate cursor frames 31 and 32, so the cursor
                        // blinks every frame.
                        ++host.blinkTick2;
                    }
                }

                if (!this.inItemList) {
                    drawMenuIconLeft();
                }

                drawMenuIconRight();
                break;
            }
            case 2:
                drawBagTab(graphics, 85);
                drawMenuIconRight();
                drawMenuIconLeft();
                break;
            case 3: {
                GameHost host = this;
                this.selectedTitle = host.player.getEquipIndex();
                host.panel.drawSliderPanel(graphics, 120, 85, 192, 150);
                HudPainter.drawRectFrame(graphics, 34, 100, 170, 66);

                for (int row = 0; row < 3; ++row) {
                    // Only two of the three rows are visible: titleScroll and titleScroll + 1. y =
                    // 120 + 30 * (row - titleScroll). With titleScroll 1, row 1 is at 120 and row
                    // 2 at 150.
                    if (row == host.titleScroll || row == host.titleScroll + 1) {
                        for (int col = 0; col < 7; ++col) {
                            graphics.drawImage(HudPainter.uiSheet.loadFrame(14), 47 + 24 * col, 120 + 30 * row - 30 * host.titleScroll, 3);
                            // Reads indexes 0 to 20 (3 rows × 7), so achievementFlags needs at
                            // least 21 entries. The cursor reaches only 0 to 19.
                            if (host.achievementFlags[row * 7 + col] == 1) {
                                SpriteDraw.drawRegion(HudPainter.uiSheet.loadFrame(15), 47 + 24 * col, 120 + 30 * row - 30 * host.titleScroll, (row * 7 + col) * 21, 0, 21, 21, 3);
                            } else {
                                SpriteDraw.drawRegion(HudPainter.uiSheet.loadImage(15, (byte) 127), 47 + 24 * col, 120 + 30 * row - 30 * host.titleScroll, (row * 7 + col) * 21, 0, 21, 21, 3);
                            }

                            if (row * 7 + col == host.focusIndex && !host.active4 && !host.detailShown) {
                                graphics.drawImage(HudPainter.uiSheet.loadFrame(31 + host.blinkTick2 % 2), 47 + 24 * col, 120 + 30 * row - 30 * host.titleScroll, 3);
                            }
                        }
                    }
                }

                TextPager.drawScrollBar(26, 100, host.titleScroll, 2, 3, 7, 66);
                graphics.drawImage(HudPainter.uiSheet.loadFrame(14), 60, 180, 3);
                SpriteDraw.drawRegion(HudPainter.uiSheet.loadFrame(15), 60, 180, host.selectedTitle * 21, 0, 21, 21, 3);
                if (host.detailShown) {
                    graphics.drawImage(HudPainter.uiSheet.loadFrame(31 + host.blinkTick2 % 2), 60, 180, 3);
                }

                graphics.setColor(14875650);
                graphics.drawString("当前称号", 85, 173, 20);
                // Clamped before lineCount indexes titleEffects with focusIndex.
                if (host.focusIndex < 0) {
                    host.focusIndex = 0;
                }

                if (host.focusIndex > host.titleEffects.length - 1) {
                    host.focusIndex = host.titleEffects.length - 1;
                }

                // number of text lines in the scrolling description
                int lineCount = host.titleEffects[host.focusIndex].length() / 9 + 1 + host.titleConditions[host.focusIndex].length() / 9 + 1 + 3;
                HudPainter.drawRectFrame(graphics, 34, 195, 170, 78);
                if (!host.active4) {
                    if (host.detailShown) {
                        // -1 means no title is equipped, and the detail text is skipped.
                        if (host.selectedTitle >= 0) {
                            graphics.setColor(16515604);
                            graphics.drawString(new StringBuffer().append(host.itemNames2[host.selectedTitle]).append(":").toString(), 40, 200, 20);
                            // The description scrolls inside a 160×54 window starting at y 218.
                            // The clip must be reset to the full 240×320 screen before any later
                            // drawing.
                            graphics.setClip(40, 218, 160, 54);
                            graphics.setColor(14875650);
                            graphics.drawString("附加效果：", 40, 218 + host.textScroll, 20);
                            MazeGame.drawWrappedText(graphics, host.titleEffects[host.selectedTitle], 40, 236 + host.textScroll, 9);
                            // The conditions heading follows the effect lines. Effect text starts
                            // two rows down at y 236, and each 9 characters add a row of 18 px. A
                            // 20-character effect fills rows at 236, 254 and 272, putting the
                            // heading at 200 + 18 * 5 = 290.
                            graphics.drawString("达成条件：", 40, 200 + 18 * (3 + host.titleEffects[host.selectedTitle].length() / 9) + host.textScroll, 20);
                            MazeGame.drawWrappedText(graphics, host.titleConditions[host.selectedTitle], 40, 200 + 18 * (4 + host.titleEffects[host.selectedTitle].length() / 9) + host.textScroll, 20);
                            graphics.setClip(0, 0, 240, 320);
                            host.textScroll -= 2;
                            // The text rises 2 px per frame until it has scrolled past lineCount
                            // rows of 18 px. It then restarts at 54, the clip height, so it
                            // re-enters from the bottom of the window. For example, a 20-character
                            // effect and a 10-character condition give 3 + 2 + 3 = 8 lines, so the
                            // text wraps below -144, after 73 frames from 0.
                            if (host.textScroll < -lineCount * 18) {
                                host.textScroll = 54;
                            }
                        }

                        if (MazeGame.pickValue() == -7) {
                            host.active4 = true;
                        }

                        switch (KeyInput.currentKey) {
                            case -6:
                            case -5:
                            case 53:
                                // In the equipped-title view, select unequips by setting the index
                                // to -1.
                                host.player.setEquipIndex(-1);
                                break;
                            case -1:
                            case 50:
                                host.detailShown = false;
                                break;
                            default:
                                break;
                        }

                        ++host.blinkTick2;
                    } else {
                        if (host.focusIndex < 20) {
                            graphics.setColor(16515604);
                            graphics.drawString(new StringBuffer().append(host.itemNames2[host.focusIndex]).append(":").toString(), 40, 200, 20);
                            graphics.setClip(40, 218, 160, 54);
                            graphics.setColor(14875650);
                            graphics.drawString("附加效果：", 40, 218 + host.textScroll, 20);
                            MazeGame.drawWrappedText(graphics, host.titleEffects[host.focusIndex], 40, 236 + host.textScroll, 9);
                            graphics.drawString("达成条件：", 40, 200 + 18 * (3 + host.titleEffects[host.focusIndex].length() / 9) + host.textScroll, 20);
                            MazeGame.drawWrappedText(graphics, host.titleConditions[host.focusIndex], 40, 200 + 18 * (4 + host.titleEffects[host.focusIndex].length() / 9) + host.textScroll, 20);
                            graphics.setClip(0, 0, 240, 320);
                            host.textScroll -= 2;
                            if (host.textScroll < -lineCount * 18) {
                                host.textScroll = 54;
                            }
                        }

                        DialogManager.paint(graphics);
                        // Keys are ignored while a dialog is showing, so the dialog consumes the
                        // frame's input.
                        if (!DialogManager.isActive()) {
                            if (MazeGame.pickValue() == -7) {
                                host.active4 = true;
                            }

                            switch (KeyInput.currentKey) {
                                case -6:
                                case -5:
                                case 53:
                                    // Equipping is allowed only for achieved titles (flag 1).
                                    // Otherwise a message is shown and the scroll restarts.
                                    if (host.achievementFlags[host.focusIndex] == 1) {
                                        host.player.setEquipIndex(host.focusIndex);
                                        break;
                                    }
                                    DialogManager.show("没有获得该称号", -1);
                                    host.textScroll = 0;
                                    break;
                                case -4:
                                case 54:
                                    // Left and right stay within the 7-wide row. Right is also
                                    // capped at 19, the last title.
                                    if ((host.focusIndex + 1) % 7 != 0) {
                                        ++host.focusIndex;
                                    }

                                    if (host.focusIndex >= 20) {
                                        host.focusIndex = 19;
                                    }

                                    host.textScroll = 0;
                                    break;
                                case -3:
                                case 52:
                                    if (host.focusIndex % 7 != 0) {
                                        --host.focusIndex;
                                    }

                                    host.textScroll = 0;
                                    break;
                                case -2:
                                case 56:
                                    // Down past the last row opens the equipped-title detail
                                    // instead of moving.
                                    if (host.focusIndex + 7 < 20) {
                                        host.focusIndex += 7;
                                    } else {
                                        host.detailShown = true;
                                    }

                                    host.textScroll = 0;
                                    break;
                                case -1:
                                case 50:
                                    if (host.focusIndex - 7 >= 0) {
                                        host.focusIndex -= 7;
                                        host.textScroll = 0;
                                        break;
                                    }
                                    // Up from row 0 jumps to the first title.
                                    host.focusIndex = 0;
                                    host.textScroll = 0;
                                    break;
                                default:
                                    break;
                            }
                        }

                        // The view scrolls only when the cursor reaches row 0 or row 2. On row 1
                        // it keeps whichever two rows were showing.
                        if (host.focusIndex / 7 == 2) {
                            host.titleScroll = 1;
                        } else if (host.focusIndex / 7 == 0) {
                            host.titleScroll = 0;
                        }

                        ++host.blinkTick2;
                    }
                }

                drawMenuIconRight();
                drawMenuIconLeft();
                break;
            }
            case 4:
                drawIndexed(graphics, 85);
                drawMenuIconRight();
                break;
            case 5:
                drawSaveMenu(graphics, 90);
                drawMenuIconRight();
                drawMenuIconLeft();
                break;
            default:
                break;
        }

        // Painted after the tab body so an active dialog appears on top.
        DialogManager.paint(graphics);
        ++this.holdCount;
        // Same wrap as in the header branch, but at 2^24 - 1 (16777215).
        this.holdCount &= 16777215;
    }

}
