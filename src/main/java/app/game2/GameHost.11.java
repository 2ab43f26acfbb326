package app.game2;

import java.util.Vector;

import app.effect.Actor;
import app.effect.Hero;
import app.effect.RoleSprites;
import app.game.map.MapView;
import app.graphics.SpriteDraw;
import app.item.Equipment;
import app.item.Item;
import app.item.Stone;
import javax.microedition.lcdui.Graphics;

public final class GameHost {
    private int currentMode;
    public static MapView activeState;
    public Hero player;
    public boolean enabled = true;
    public int[] levels;
    public static int counter;
    public int state;
    public static int stage;
    private boolean cameraLock;
    public boolean busy;
    public int[] params;
    private int selected;
    private int blinkTick2;
    private int menuState;
    private int cursorIndex;
    private final int[] attrSlots;
    private final int[] secondaryIds;
    public Item[] items;
    public int[] counts;
    private int actionCount;
    private int focusIndex;
    private int actionFlag;
    private static int filterAll;
    private static int filterRare;
    private static int filterEquip;
    private String[] labels2;
    private int cmdSlots;
    private int labelCount2;
    private boolean locked;
    public boolean[] flags;
    public Actor[] actors;
    private Vector ballast;

    // ── Cleanup ──

    public final void dispose() {
        // Shared sprite and map assets are released before the static activeState is cleared.
        // Because activeState is static, this clears it for every instance.
        RoleSprites.releaseAll();
        MapView.unloadAssets();
        if (activeState != null) {
            activeState.resetSprites();
            activeState = null;
        }
        if (player != null) {
            player = null;
        }
    }

    // ── Audio ──

    public static void playMusic(int trackId) {
        // Ids outside 0 to 11 play nothing.
        switch (trackId) {
        case 0:   TextMetrics.playTrack("0_10");       break;
        case 1:   TextMetrics.playTrack("shengdu");    break;
        case 2:   TextMetrics.playTrack("10_20");      break;
        case 3:   TextMetrics.playTrack("20_30");      break;
        case 4:   TextMetrics.playTrack("100_110");    break;
        case 5:   TextMetrics.playTrack("40_50");       break;
        case 6:   TextMetrics.playTrack("50_60");       break;
        case 7:   TextMetrics.playTrack("60_70");       break;
        case 8:   TextMetrics.playTrack("70_80");       break;
        case 9:   TextMetrics.playTrack("80_90");       break;
        case 10:  TextMetrics.playTrack("90_100");      break;
        case 11:  TextMetrics.playTrack("100_110");     break;
        default: break;
        }
    }

    private static int getCategory(int type) {
        switch (type) {
        case 9: case 0: return 0;
        case 1:         return 1;
        case 7:         return 2;
        case 3: case 5: case 6: return 3;
        case 4: case 8: return 4;
        case 2: case 10: return 5;
        // Types 2 and 10 fall into the same category as any unknown type.
        default: return 5;
        }
    }

    public static byte getIconId(int id) {
        switch (id) {
        case 9: return 10; case 0: return 13;
        case 5: return 12; case 3: return 14; case 4: return 23;
        case 8: return 28; case 6: return 26; case 7: return 37;
        case 2: return 5; case 10: return 11; case 11: return 24;
        // Unknown ids map to icon 0.
        default: return 0;
        }
    }

    public static int getRowSize(int id) {
        switch (id) {
        case 2: case 0: return 5;
        case 3: case 4: case 5: return 8;
        case 6: case 7: case 8: return 10;
        case 9: case 10: case 11: return 10;
        // Any id not listed gets a row size of 3.
        default: return 3;
        }
    }

    // ── 面板渲染 ──
    private void drawPanel2(Graphics g, int panelY, int tabType) {
        BorderPainter.drawBorder(g, 44, panelY + 67, 170, 89);
        // actionCount selects the focus area: 0 is the equipped list, 1 is the inventory grid and
        // 2 is the page selector.
        if (actionCount == 0) {
            // Wraps focus back to 0 when the equipped list is shorter than the grid, so the
            // description lookup stays in range.
            if (focusIndex > player.equipped.length - 1) {
                focusIndex = 0;
            }
            if (player.equipped[focusIndex] != null) {
                g.setColor(0);
                g.fillRect(0, 0, 240, 23);
                drawLabel(g, player.equipped[focusIndex].getDescription(), 0, 2, 240);
            }
        }
        // The inventory is paged as 3 rows of 7, which is 21 slots per page, and actionFlag
        // selects the page. For example, page 1, row 2, col 3 is 2*7 + 3 + 21 = 38.
        if (actionCount == 1 && items[focusIndex + actionFlag * 21] != null && counts[focusIndex + actionFlag * 21] > 0) {
            switch (items[focusIndex + actionFlag * 21].getType()) {
            case 1:
                if (tabType != filterAll && tabType != filterEquip) {
                    break;
                }
                g.setColor(0);
                g.fillRect(0, 0, 240, 23);
                drawLabel(g, ((Equipment) items[focusIndex + actionFlag * 21]).getDescription(), 0, 2, 240);
                break;

            default:
                // Show the name only when the selected item belongs to the current tab
                if (((tabType == filterAll) || (items[focusIndex + actionFlag * 21].getType() == 0)) && (
                        (tabType != 0) || ((((Stone) items[focusIndex + actionFlag * 21]).getSubType() >= 1) && (((Stone) items[focusIndex
                        + actionFlag * 21]).getSubType() <= 4)))
                        && ((tabType != filterRare) || ((((Stone) items[focusIndex + actionFlag * 21]).getSubType() >= 5) && (((Stone) items[focusIndex
                        + actionFlag * 21]).getSubType() < 9)))
                        && ((tabType != filterEquip) || (items[focusIndex + actionFlag * 21].getType() == 1))) {
                    g.setColor(0);
                    g.fillRect(0, 0, 240, 23);
                    g.setColor(0xf2e18a);
                    // The description is appended only on tab 0 and the rare tab. Other tabs show
                    // the name alone.
                    g.drawString(items[focusIndex + actionFlag * 21].getName() + (((tabType == 0) || (tabType == filterRare)) ? items[focusIndex
                            + actionFlag * 21].getDescription() : ""), 120, 2, Graphics.TOP | Graphics.HCENTER);
                }
                break;
            }

        }
        int row = 0;
        while (row < 3) {
            // Only the current page's marker uses the highlighted frame, and it blinks only while
            // the page selector has focus.
            if (row == actionFlag) {
                SpriteDraw.draw(BorderPainter.imageBank.getImage(29), 35, panelY + 88 + row * 26, 48, 0, 24, 20, Graphics.HCENTER | Graphics.VCENTER);
                if (actionCount == 2) {
                    // blinkTick2 % 2 alternates between images 31 and 32 to make the cursor blink.
                    g.drawImage(BorderPainter.imageBank.getImage(31 + blinkTick2 % 2), 35, panelY + 88 + row * 26, Graphics.HCENTER | Graphics.VCENTER);
                }
            } else {
                g.drawImage(BorderPainter.imageBank.getImage(9), 35, panelY + 88 + row * 26, Graphics.HCENTER | Graphics.VCENTER);
            }
            int col = 0;
            while (col < 7) {
                g.drawImage(BorderPainter.imageBank.getImage(14), 57 + col * 24, panelY + 88 + row * 26, Graphics.HCENTER | Graphics.VCENTER);
                // A slot is drawn only when it holds an item with a positive count that matches
                // the tab. Tab 0 takes type 0 with subtype 1 to 4, the rare tab takes type 0 with
                // subtype 5 to 8, the equip tab takes type 1, and the all tab takes everything.
                if ((items[row * 7 + col + actionFlag * 21] != null)
                        && (counts[row * 7 + col + actionFlag * 21] > 0)
                        && ((tabType == filterAll)
                        || ((items[row * 7 + col + actionFlag * 21].getType() == 0) && (tabType == 0) && (items[row * 7 + col + actionFlag * 21]
                                .getSubType() >= 1) && (items[row * 7 + col + actionFlag * 21].getSubType() <= 4))
                        || ((items[row * 7 + col + actionFlag * 21].getType() == 0)
                        && (tabType == filterRare) && (items[row * 7 + col
                        + actionFlag * 21].getSubType() >= 5) && (items[row * 7 + col + actionFlag * 21].getSubType() <= 8))
                        || ((tabType == filterEquip) && (items[row * 7 + col + actionFlag * 21].getType() == 1)))) {
                    items[row * 7 + col + actionFlag * 21].draw(57 + col * 24, panelY + 88 + row * 26,
                            Graphics.HCENTER | Graphics.VCENTER);
                    // Only type 0 and type 2 items get a count bar.
                    if ((items[row * 7 + col + actionFlag * 21].getType() == 2) || (items[row * 7 + col + actionFlag * 21].getType() == 0)) {
                        BorderPainter.drawBar(BorderPainter.imageBank.getImage(25), 57 + col * 24 - 7, panelY + 88 + row * 26 + 12, counts[row * 7 + col + actionFlag * 21],
                                33,
                                11);
                    }
                }
                if ((actionCount == 1) && (row * 7 + col == focusIndex)) {
                    g.drawImage(BorderPainter.imageBank.getImage(31 + blinkTick2 % 2), 57 + col * 24, panelY + 88 + row * 26, Graphics.HCENTER | Graphics.VCENTER);
                }
                col++;
            }
            row = row + 1;
        }
    }

    // Each label index is packed as a 4-bit nibble in cmdSlots
    private String[] buildButtonLabels() {
        // Worked example: 12801 is 0x3201, so the four labels are labels2[1], labels2[0],
        // labels2[2], labels2[3]. 800 (0x320) gives indexes 0, 2, 3; 769 (0x301) gives 1, 0, 3; 48
        // (0x30) gives 0, 3.
        switch (menuState) {
        case 0:
            // The four-label set appears only when free points remain and the level is between 1
            // and 7. Level 8 or higher drops index 1, and level 0 drops index 2.
            if (player.getFreePoints() > 0) {
                if (player.attrLevels[indexOf(attrSlots, cursorIndex)] > 0) {
                    if (player.attrLevels[indexOf(attrSlots, cursorIndex)] < 8) {
                        cmdSlots = 12801;
                        labelCount2 = 4;
                    } else {
                        cmdSlots = 800;
                        labelCount2 = 3;
                    }
                } else {
                        cmdSlots = 769;
                        labelCount2 = 3;
                }
            } else if (player.attrLevels[indexOf(attrSlots, cursorIndex)] > 0) {
                cmdSlots = 800;
                labelCount2 = 3;
            } else {
                cmdSlots = 48;
                labelCount2 = 2;
            }
            break;

        case 1:
            if (player.getFreePoints() > 0) {
                // This tab never produces the four-label set, so levels 1 to 7 here get the same
                // three labels as level 0.
                if (player.secondaryLevels[indexOf(secondaryIds, cursorIndex)] > 0) {
                    if (player.secondaryLevels[indexOf(secondaryIds, cursorIndex)] < 8) {
                        cmdSlots = 769;
                        labelCount2 = 3;
                    } else {
                        cmdSlots = 48;
                        labelCount2 = 2;
                    }
                } else {
                        cmdSlots = 769;
                        labelCount2 = 3;
                }
            } else if (player.secondaryLevels[indexOf(secondaryIds, cursorIndex)] > 0) {
                cmdSlots = 48;
                labelCount2 = 2;
            } else {
                cmdSlots = 48;
                labelCount2 = 2;
            }
            break;

        case 2:
            if (player.getFreePoints() > 0) {
                // The extra tab indexes extraLevels by cursorIndex directly, while the other two
                // tabs first map the cursor through indexOf.
                if (player.extraLevels[cursorIndex] > 0) {
                    if (player.extraLevels[cursorIndex] < 8) {
                        cmdSlots = 12801;
                        labelCount2 = 4;
                    } else {
                        cmdSlots = 800;
                        labelCount2 = 3;
                    }
                } else {
                        cmdSlots = 769;
                        labelCount2 = 3;
                }
            } else if (player.extraLevels[cursorIndex] > 0) {
                cmdSlots = 800;
                labelCount2 = 3;
            } else {
                cmdSlots = 48;
                labelCount2 = 2;
            }
            break;
        }
        // If menuState is not 0, 1 or 2, cmdSlots and labelCount2 keep their previous values, so
        // the labels from the last build are rebuilt.
        String[] labels = new String[labelCount2];
        for (int i2 = 0; i2 < labelCount2; i2++) {
            // The shift and mask take nibble i2 counting from the low end, so labels2 must hold at
            // least 16 entries for any nibble value.
            labels[i2] = labels2[cmdSlots >> i2 * 4 & 15];
        }

        return labels;
    }

    private int getSelected() { return selected; }
    public final void setSelected(int value) { this.selected = value; }
    public final boolean getPaused() { return cameraLock; }
    public final void setPaused(boolean value) { this.cameraLock = value; }
    private boolean getLocked() { return locked; }
    public final void setLocked(boolean value) { this.locked = value; }
    public final int getSlot() { return currentMode; }

    // Allocates ballast blocks until the runtime reports at least the requested heap size
    private void ensureHeap(long requiredBytes) {
        // Each pass adds a 10240-byte block and keeps it reachable in ballast, so it is not
        // reclaimed before totalMemory is checked again.
        for (long totalMem = Runtime.getRuntime().totalMemory(); totalMem < requiredBytes; totalMem = Runtime.getRuntime().totalMemory()) {
            ballast.addElement(new byte[10240]);
        }

    }
}
