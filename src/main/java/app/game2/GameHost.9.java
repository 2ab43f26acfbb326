package app.game2;

import app.effect.Hero;
import app.effect.SpriteDraw;
import app.game.DialogManager;
import app.game.GameCanvas;
import app.item.Equipment;
import app.item.Item;
import app.item.Potion;
import app.item.Stone;
import app.game.map.MapView;
import javax.microedition.lcdui.Graphics;

public final class GameHost {
  /**
   * These three static arrays run in parallel over the six quick-bar cells. keyCodesB holds the
   * bound bag index, and -1 marks a cell with nothing bound.
   */
  public static boolean[] slotEmpty = {true, true, true, true, true, true};
  public static int[] emptySlots = {-1, -1, -1, -1, -1, -1};
  public static int[] keyCodesB = {-1, -1, -1, -1, -1, -1};
  public static int counter;
  public static int focusCount;
  public static MapView mapView;

  public GameScreen assets;
  public HudPainter panel;
  public Hero player;
  public int[] chapterStates;
  public int mode;
  public int menuState2 = 0;
  public int[] achievementFlags;
  public Item[] items;
  public int[] counts;
  public boolean[] unlocked;

  private int lastSelectedId = -1;
  private int currentMode;
  private boolean hudHidden;
  private int cursorCol;
  private int blinkTick2;
  private String[] itemNames2;
  private int actionCount;
  private int focusIndex;
  private int actionFlag;
  private boolean dropPending;
  private int pendingSlot;
  private boolean choosingSlot;
  private int glyphBits;
  private int glyphCount;
  private boolean confirmClose;
  private boolean confirmDiscard;
  private int discardIndex;
  private int currentKey;
  private int[] slotIds;
  private byte[] slotKeys;
  private final String[] glyphs;

  private static int indexOf(int[] values, int target) {
    for (int i = 0; i < values.length; i++) {
      if (values[i] == target) return i;
    }
    return -1;
  }

  private static void drawBevelLine(Graphics graphics, int x1, int y1, int x2, int y2) {
    graphics.setColor(12445693);
    graphics.drawLine(x1, y1, x2, y2);
    // A vertical line gets two more strokes to its right, a horizontal one two below. A single
    // point gets both.
    if (x1 == x2) {
      graphics.setColor(5951454);
      graphics.drawLine(x1 + 1, y1, x2 + 1, y2);
      graphics.setColor(1611181);
      graphics.drawLine(x1 + 2, y1, x2 + 2, y2);
    }
    if (y1 == y2) {
      graphics.setColor(5951454);
      graphics.drawLine(x1, y1 + 1, x2, y2 + 1);
      graphics.setColor(1611181);
      graphics.drawLine(x1, y1 + 2, x2, y2 + 2);
    }
  }

  public final void markObtained(int index) {
    achievementFlags[index] = 1;
    // Title 18 also completes the task for the current mode.
    if (index == 18) {
      TaskManager.completeTask(currentMode);
    }
  }

  public final void announceObtained(int index) {
    markObtained(index);
    addMessage("获得称号:" + itemNames2[index], player.x, player.y - 50, 16383812);
  }

  public final void onItemGained(Item item, int count, boolean flag) {
    if (item == null) return;
    // The flag only controls the pickup message. Task progress and storage below happen either
    // way.
    if (flag) {
      switch (item.getSlots()) {
        case 0:
          addMessage("获得：" + ((Stone) item).getName(), player.x, player.y - 50, 392197);
          break;
        case 1:
          addMessage(
              "获得：" + ((Equipment) item).getQualityName() + ((Equipment) item).getName(),
              player.x,
              player.y - 50,
              522998);
          break;
        case 2:
          addMessage("获得：" + ((Potion) item).getName(), player.x, player.y - 50, 8060741);
          break;
      }
    }

    // Potions in these categories complete their task on the first pickup. Categories 12, 13 and
    // 15 count up and become ready only once progress reaches target. Tasks advance only while
    // their status is 1.
    if (item.getSlots() == 2) {
      switch (item.getCategory()) {
        case 10:
          if (TaskManager.taskStatus[69] == 1) {
            TaskManager.markReady(69);
            TaskManager.progress[69]++;
          }
          break;
        case 9:
          if (TaskManager.taskStatus[68] == 1) {
            TaskManager.markReady(68);
            TaskManager.progress[68]++;
          }
          break;
        case 8:
          if (TaskManager.taskStatus[66] == 1) {
            TaskManager.markReady(66);
            TaskManager.progress[66]++;
          }
          break;
        case 11:
          if (TaskManager.taskStatus[70] == 1) {
            TaskManager.markReady(70);
            TaskManager.progress[70]++;
          }
          break;
        case 6:
          if (TaskManager.taskStatus[65] == 1) {
            TaskManager.markReady(65);
            TaskManager.progress[65]++;
          }
          break;
        case 12:
          if (TaskManager.taskStatus[63] == 1) {
            TaskManager.progress[63]++;
            if (TaskManager.progress[63] >= TaskManager.target[63]) {
              TaskManager.markReady(63);
            }
          }
          break;
        case 13:
          if (TaskManager.taskStatus[71] == 1) {
            TaskManager.progress[71]++;
            if (TaskManager.progress[71] >= TaskManager.target[71]) {
              TaskManager.markReady(71);
            }
          }
          break;
        case 15:
          if (TaskManager.taskStatus[73] == 1) {
            TaskManager.progress[73]++;
            if (TaskManager.progress[73] >= TaskManager.target[73]) {
              TaskManager.markReady(73);
            }
          }
          break;
      }
    }

    // Stones stack only onto a slot holding the same level and category. A slot counts as free
    // when its item is null or its count is 0. With no match and no free slot, the stone is not
    // stored.
    if (item.getSlots() == 0) {
      for (int slot = 0; slot < items.length; slot++) {
        if (items[slot] != null
            && counts[slot] != 0
            && items[slot].getSlots() == item.getSlots()
            && ((Stone) items[slot]).getLevel() == ((Stone) item).getLevel()
            && items[slot].getCategory() == item.getCategory()) {
          counts[slot] += count;
          return;
        }
      }
      for (int slot = 0; slot < items.length; slot++) {
        if (items[slot] == null || counts[slot] == 0) {
          counts[slot] = count;
          items[slot] = item;
          return;
        }
      }
    } else if (item.getSlots() == 2 || item.getSlots() == 0) {
      for (int slot = 0; slot < items.length; slot++) {
        if (items[slot] != null
            && counts[slot] != 0
            && items[slot].getSlots() == item.getSlots()
            && items[slot].getCategory() == item.getCategory()) {
          counts[slot] += count;
          return;
        }
      }
      for (int slot = 0; slot < items.length; slot++) {
        if (items[slot] == null || counts[slot] == 0) {
          counts[slot] = count;
          items[slot] = item;
          return;
        }
      }
    } else if (item.getSlots() == 1) {
      // Equipment never stacks. Each unit takes the first null slot with count 1, and a unit is
      // lost when no slot is null.
      while (count > 0) {
        for (int slot = 0; slot < items.length; slot++) {
          if (items[slot] == null) {
            items[slot] = item;
            counts[slot] = 1;
            break;
          }
        }
        count--;
      }
    }
  }

  private String[] buildGlyphs(Item item) {
    // A slot type outside 4, 0, 1 and 2 keeps the glyphBits and glyphCount left by the previous
    // call.
    switch (item.getSlots()) {
      case 4:
        glyphBits = 128;
        glyphCount = 2;
        break;
      case 0:
        glyphBits = 2064;
        glyphCount = 3;
        break;
      case 1:
        if (actionCount == 1) {
          if (((Equipment) item).getSwordKind() == Equipment.SWORD) {
            glyphBits = item.getCategory() == 1 ? 537152 : 33344;
            glyphCount = item.getCategory() == 1 ? 5 : 4;
          } else {
            glyphBits = item.getCategory() == 1 ? 8467008 : 528960;
            glyphCount = item.getCategory() == 1 ? 6 : 5;
          }
        } else {
          glyphBits = 2128;
          glyphCount = 3;
        }
        break;
      case 2:
        if (item.getCategory() < 8) {
          glyphBits = 530032;
          glyphCount = 5;
        } else {
          glyphBits = 128;
          glyphCount = 2;
        }
        break;
    }

    String[] texts = new String[glyphCount];

    // Each 4-bit nibble of glyphBits selects one entry of glyphs.
    for (int i = 0; i < glyphCount; ++i) {
      // Each 4-bit nibble of glyphBits, lowest first, picks one glyphs entry. For example, 2064 is
      // 0x810, so with glyphCount 3 the result is glyphs[0], glyphs[1], glyphs[8]. Every nibble
      // used must index inside glyphs.
      texts[i] = glyphs[(glyphBits >> i * 4) & 0xF];
    }

    return texts;
  }

  private void consumeItem(int index) {
    if (counts[index] > 1) {
      counts[index]--;
    } else {
      // On the last unit the item is cleared and the slot emptied, so the bag treats it as free.
      items[index].clear();
      counts[index] = 0;
      items[index] = null;
    }
  }

  public final void onSlotAction(int index, int action) {
    if (index < 0) {
      System.out.println("things id is null!!");
      return;
    }
    switch (action) {
      case 0:
        if (actionCount == 1) {
          HudPainter.showMenu(
              GameCanvas.graphics,
              items[index].getLines(),
              120 - MazeGame.maxStringWidth(items[index].getLines()) / 2,
              160,
              20,
              false);
        } else {
          HudPainter.showMenu(
              GameCanvas.graphics,
              player.items[index].getLines(),
              120 - MazeGame.maxStringWidth(player.items[index].getLines()) / 2,
              160,
              20,
              false);
        }
        confirmClose = true;
        break;
      case 1:
        if (actionCount == 1) {
          DialogManager.showChoice(GameScreen.imageD.getString(5) + counts[index] + "X 30", "是", "否");
          // This is the flat bag index, 21 per actionFlag step. For example, focusIndex 3 with
          // actionFlag 2 gives 45.
          discardIndex = focusIndex + actionFlag * 21;
          confirmDiscard = true;
        }
        break;
      case 3:
        dropPending = true;
        pendingSlot = focusIndex + actionFlag * 21;
        break;
      case 2:
        choosingSlot = true;
        pendingSlot = focusIndex + actionFlag * 21;
        break;
      case 4:
        // The item level times 10 must not exceed the player level, so a level 3 item needs player
        // level 30.
        if (((Equipment) items[index]).getLevel() * 10 <= player.getLevel()) {
          player.equip((Equipment) items[index]);
          items[index] = null;
          counts[index] = 0;
          // equip runs before this call, so whatever it left in pendingItem goes back into the
          // bag. A null pendingItem is ignored.
          onItemGained(player.pendingItem, 1, false);
          DialogManager.show("装备成功！", -1);
        } else {
          DialogManager.show(GameScreen.imageD.getString(7), -1);
        }
        break;
      case 5:
        player.useItem(player.items[index], index == 0);
        onItemGained(player.pendingItem, 1, false);
        // Cleared after re-adding so the same item is not stored twice.
        player.pendingItem = null;
        break;
      case 6:
        resetCursor();
        break;
      case 7:
        switch (items[index].getCategory()) {
          case 1:
          case 2:
          case 3:
          case 4:
          case 5:
          case 6:
            player.usePotion((Potion) items[index]);
            if (counts[index] > 1) {
              counts[index]--;
            } else {
              items[index].clear();
              items[index] = null;
              // The last unit is gone, so every quick-bar cell bound to this bag index is unbound
              // too.
              for (int k2 = 0; k2 < keyCodesB.length; k2++)
                if (keyCodesB[k2] == index) {
                  slotEmpty[k2] = true;
                  keyCodesB[k2] = -1;
                }
            }
            break;
          case 7:
            requestMode(4, true);
            mode = 1;
            if (counts[index] > 1) {
              counts[index]--;
            } else {
              counts[index] = 0;
              items[index].clear();
              items[index] = null;
              for (int k2 = 0; k2 < keyCodesB.length; k2++)
                if (keyCodesB[k2] == index) {
                  slotEmpty[k2] = true;
                  keyCodesB[k2] = -1;
                }
            }
            break;
        }
        break;
    }
  }

  private void drawPanel(final Graphics graphics, final int posX, final int posY) {
    // The panel is drawn and handles keys only while hudHidden is true.
    if (!this.hudHidden) {
      return;
    }
    this.panel.drawBox(graphics, 120, 100, 192, 100, true);
    for (int slot = 0; slot < 3; ++slot) {
      graphics.drawImage(
          HudPainter.uiSheet.getImage(1),
          123 + (HudPainter.uiSheet.getImage(1).getWidth() + 6) * slot,
          150,
          6);
    }
    for (int slot = 0; slot < 3; ++slot) {
      graphics.drawImage(
          HudPainter.uiSheet.getImage(1),
          117 - (HudPainter.uiSheet.getImage(1).getWidth() + 6) * slot,
          150,
          10);
    }
    final int n2 = HudPainter.uiSheet.getImage(1).getWidth();
    for (int slot = 0; slot < 6; ++slot) {
      if (slotEmpty[slot]) {
        // Six cells are centred on x 120. With n2 = 21, each cell is 27 wide and the centres run
        // 53, 80, ... 188.
        this.drawTypeIcon(
            this.player.skillKeys[slot],
            120 - (n2 + 6) * 5 / 2 + (n2 + 6) * slot,
            150,
            3);
      } else if (emptySlots[slot] == 7) {
        // Category 7 uses the strip frame at x 189. Other categories use frame (category - 1) *
        // 21.
        SpriteDraw.drawRegion(
            HudPainter.uiSheet.getImage(19),
            120 - (n2 + 6) * 5 / 2 + (n2 + 6) * slot,
            150,
            189,
            0,
            21,
            21,
            3);
      } else {
        SpriteDraw.drawRegion(
            HudPainter.uiSheet.getImage(19),
            120 - (n2 + 6) * 5 / 2 + (n2 + 6) * slot,
            150,
            (emptySlots[slot] - 1) * 21,
            0,
            21,
            21,
            3);
      }
    }
    graphics.drawImage(
        HudPainter.uiSheet.getImage(31 + this.blinkTick2 % 2),
        120 - (n2 + 6) * 5 / 2 + (n2 + 6) * this.cursorCol,
        150,
        3);
    for (int slot = 0; slot < 6; ++slot) {
      SpriteDraw.drawRegion(
          HudPainter.uiSheet.getImage(2),
          120 - (n2 + 6) * 5 / 2 + (n2 + 6) * slot,
          150,
          slot * 23,
          0,
          23,
          21,
          3);
    }
    switch (GameCanvas.currentKey) {
      case -5:
      case -6:
      case 53:
        for (int slot = 0; slot < this.chapterStates.length; ++slot) {
          // A confirm first drops any chapterStates entry already holding this cell's id, so one
          // id is never bound twice.
          if (this.slotIds[this.cursorCol] == this.chapterStates[slot]) {
            this.chapterStates[slot] = 0;
          }
        }
        // In menuState2 2 the focused bag item is bound to the cell. Otherwise the cell is freed
        // and its id is copied to the entries whose key matches currentKey.
        if (this.menuState2 == 2) {
          slotEmpty[this.cursorCol] = false;
          emptySlots[this.cursorCol] =
              this.items[this.focusIndex + this.actionFlag * 21].getCategory();
          keyCodesB[this.cursorCol] = this.focusIndex + this.actionFlag * 21;
        } else {
          slotEmpty[this.cursorCol] = true;
          emptySlots[this.cursorCol] = -1;
          for (int slot = 0; slot < this.slotKeys.length; ++slot) {
            if (this.currentKey == this.slotKeys[slot]) {
              this.chapterStates[slot] = this.slotIds[this.cursorCol];
            }
          }
        }
        this.updateKeyMapping();
      // fall through
      case -7:
        this.hudHidden = false;
        break;
      case 52:
      case -3:
        --this.cursorCol;
        break;
      case 54:
      case -4:
        ++this.cursorCol;
        break;
      default: {
        if (MazeGame.inRange(20110, 20116, GameCanvas.currentKey)
            && this.cursorCol != GameCanvas.currentKey - 20110) {
          this.cursorCol = GameCanvas.currentKey - 20110;
          break;
        }
        break;
      }
    }
    // Cursor movement wraps around the six cells, 0 to 5.
    if (this.cursorCol < 0) {
      this.cursorCol = 5;
    } else if (this.cursorCol > 5) {
      this.cursorCol = 0;
    }
    // The cursor blink frame, image 31 or 32, only advances when not binding.
    if (this.menuState2 != 2) {
      ++this.blinkTick2;
    }
  }

  private void resetCursor() {
    this.hudHidden = true;
    this.cursorCol = 0;
  }

  public final void resetSlots(byte code, int from, int to) {
    for (int slot = 0; slot < this.slotIds.length; ++slot) {
      // Every cell whose id is 35 is bound to category 1 at bag index 0.
      if (this.slotIds[slot] == 35) {
        slotEmpty[slot] = false;
        emptySlots[slot] = 1;
        keyCodesB[slot] = 0;
      }
    }
    this.updateKeyMapping();
  }
}
