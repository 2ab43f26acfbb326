package app.game2;

import app.effect.SpriteDraw;
import app.effect.Hero;
import app.game.DialogManager;
import app.game.GameCanvas;
import app.game.TextPager;
import app.game.map.MapView;
import app.item.Equipment;
import app.item.Item;
import app.item.Potion;
import app.item.Stone;
import javax.microedition.lcdui.Graphics;

/**
 * Holds the hero, the inventory arrays and the menu state for the NPC, shop and enchant screens
 * that drawItem drives.
 */
public final class GameHost {
   public GameScreen assets;
   public static MapView mapView;
   public HudPainter panel;
   private static long elapsedMillis = 0L;
   public Hero player;
   public static int[] emptySlots = new int[]{-1, -1, -1, -1, -1, -1};
   public static int[] keyCodesB = new int[]{-1, -1, -1, -1, -1, -1};
   public static int counter;
   public int mode;
   public boolean animating;
   public int[] itemCounts;
   private int blinkTick;
   private int selected;
   private int scrollTop;
   private int shopX;
   private int shopY;
   /**
    * goodsNames, goodsPrices, goodsDescriptions and goodsIcons are parallel arrays indexed by the
    * good's row.
    */
   private final String[] goodsNames;
   private final int[] goodsPrices;
   private final String[] goodsDescriptions;
   private final int[] goodsIcons;
   private boolean buying;
   private int buyAmount;
   private int cooldownTimer;
   public IntList[] buttons;
   public boolean dirty;
   private int npcId;
   private int blinkTick2;
   public static int focusCount;
   public int[] achievementFlags;
   public Item[] items;
   public int[] counts;
   private int focusArea;
   private int cursor;
   private int tabIndex;
   private boolean confirmEnchant;
   private int menuIndex;
   private int selectedItemIndex;
   private boolean enchantMode;
   private static int filterEquip;

   /**
    * Paints one frame of the NPC interaction and handles one key, chosen by step: 0 starts the NPC
    * event, 1 handles quests, 2 the shop, 3 enchanting, 5 delegates to paintShop, and 100 waits
    * for a dialog to close. Other steps do nothing.
    */
   private void drawItem(Graphics g, int step) {
      switch(step) {
      case 0:
         // Each NPC id from 31 to 39 starts its own event. Any other id starts none but still
         // requests mode 1.
         switch(this.npcId) {
         case 31:
            this.assets.startEvent(13, false);
            break;
         case 32:
            this.assets.startEvent(12, false);
            break;
         case 33:
            this.assets.startEvent(14, false);
            break;
         case 34:
            this.assets.startEvent(10, false);
            break;
         case 35:
            this.assets.startEvent(11, false);
            break;
         case 36:
            this.assets.startEvent(9, false);
            break;
         case 37:
            this.assets.startEvent(15, false);
            break;
         case 38:
            this.assets.startEvent(77, false);
            break;
         case 39:
            this.assets.startEvent(91, false);
         }

         this.requestMode(1, true);
         break;
      case 1:
         // Each NPC checks its quests in a fixed order and acts on the first one not done. State 0
         // accepts it; state 2, or holding the required potion, finishes it; anything else calls
         // open(). Mode 1 is requested afterwards in every case.
         switch(this.npcId) {
         case 31:
            if (!QuestLog.isDone(0)) {
               if (QuestLog.getState(0) == 0) {
                  QuestLog.accept(0);
               } else {
                  this.open();
               }
            } else if (!QuestLog.isDone(2)) {
               if (QuestLog.getState(2) == 2) {
                  QuestLog.finish(2);
               } else {
                  this.open();
               }
            } else {
               this.open();
            }
            break;
         case 32:
            if (!QuestLog.isDone(62)) {
               if (QuestLog.getState(62) == 0) {
                  QuestLog.accept(62);
               } else {
                  this.open();
               }
            } else if (!QuestLog.isDone(63)) {
               if (QuestLog.getState(63) == 0) {
                  QuestLog.accept(63);
               } else if (this.hasEnough(new Potion((byte)12), QuestLog.requiredCounts[63])) {
                  QuestLog.finish(63);
               } else {
                  this.open();
               }
            } else if (!QuestLog.isDone(71)) {
               if (this.hasEnough(new Potion((byte)13), QuestLog.requiredCounts[71])) {
                  QuestLog.finish(71);
               } else {
                  this.open();
               }
            } else {
               this.open();
            }
            break;
         case 33:
            if (!QuestLog.isDone(65)) {
               if (QuestLog.getState(65) == 0) {
                  QuestLog.accept(65);
               } else if (this.hasItem(new Potion((byte)6))) {
                  QuestLog.finish(65);
               } else {
                  this.open();
               }
            } else if (!QuestLog.isDone(66)) {
               if (this.hasItem(new Potion((byte)8))) {
                  QuestLog.finish(66);
               } else {
                  this.open();
               }
            } else if (!QuestLog.isDone(68)) {
               if (this.hasItem(new Potion((byte)9))) {
                  QuestLog.finish(68);
               } else {
                  this.open();
               }
            } else if (!QuestLog.isDone(69)) {
               if (this.hasItem(new Potion((byte)10))) {
                  QuestLog.finish(69);
               } else {
                  this.open();
               }
            } else if (!QuestLog.isDone(70)) {
               if (this.hasItem(new Potion((byte)11))) {
                  QuestLog.finish(70);
               } else {
                  this.open();
               }
            } else {
               this.open();
            }
            break;
         case 34:
            if (!QuestLog.isDone(60)) {
               if (QuestLog.getState(60) == 0) {
                  QuestLog.accept(60);
               } else if (QuestLog.getState(60) == 2) {
                  QuestLog.finish(60);
               } else {
                  this.open();
               }
            } else {
               this.open();
            }
            break;
         case 35:
            QuestLog.isDone(61);
            QuestLog.isDone(73);
            if (!QuestLog.isDone(80)) {
               if (QuestLog.getState(80) == 2) {
                  QuestLog.finish(80);
               } else {
                  this.open();
               }
            } else {
               this.open();
            }
            break;
         case 36:
            if (!QuestLog.isDone(78)) {
               if (QuestLog.getState(78) == 0) {
                  QuestLog.accept(78);
               } else {
                  this.open();
               }
            } else {
               QuestLog.isDone(3);
               if (!QuestLog.isDone(8)) {
                  if (QuestLog.getState(8) == 0) {
                     QuestLog.accept(8);
                  } else {
                     this.open();
                  }
               } else {
                  this.open();
               }
            }
            break;
         case 37:
            if (!QuestLog.isDone(79)) {
               if (QuestLog.getState(79) == 0) {
                  QuestLog.accept(79);
               } else {
                  this.open();
               }
            } else {
               QuestLog.isDone(5);
               if (!QuestLog.isDone(6)) {
                  if (QuestLog.getState(6) == 0) {
                     QuestLog.accept(6);
                  } else if (QuestLog.getState(6) == 2) {
                     QuestLog.finish(6);
                  } else {
                     this.open();
                  }
               } else {
                  this.open();
               }
            }
            break;
         case 38:
            if (!QuestLog.isDone(4)) {
               if (QuestLog.getState(4) == 0) {
                  QuestLog.accept(4);
               } else if (QuestLog.getState(4) == 2) {
                  QuestLog.finish(4);
               } else {
                  this.open();
               }
            } else {
               this.open();
            }
            break;
         case 39:
            // This NPC acts only while flag 50 is 1. Otherwise nothing happens before the mode
            // change.
            if (GameScreen.flags.get(50) == 1) {
               if (!QuestLog.isDone(10)) {
                  if (QuestLog.getState(10) == 2) {
                     QuestLog.finish(10);
                  } else {
                     this.open();
                  }
               } else {
                  this.open();
               }
            }
         }

         this.requestMode(1, true);
         break;
      case 2:
         // Shop: list of goods, description box and a buy-amount dialog
         this.panel.drawBox(g, 120, 50, 150, 24, true);
         this.drawMenuIcon();
         this.drawImage();
         this.panel.drawPanel(g, 120, 90, 180, 160);
         HudPainter.drawCursor(g, this.shopX + 50, this.shopY + (this.selected - this.scrollTop) * 25 + 5, 13);

         // Exactly four rows are drawn from scrollTop at a 25-pixel pitch. selected - scrollTop is
         // the on-screen row, which the cursor also uses.
         for(int row = this.scrollTop; row < this.scrollTop + 4; ++row) {
            g.drawImage(HudPainter.uiSheet.getImage(14), this.shopX - 5 - 15, this.shopY + (row - this.scrollTop) * 25 - 3, 17);
            SpriteDraw.drawRegion(HudPainter.uiSheet.getImage(19), this.shopX - 5 - 15, this.shopY + (row - this.scrollTop) * 25 - 3, this.goodsIcons[row] * 21, 0, 21, 21, 17);
            if (row == this.selected) {
               // blinkTick / 2 % 2 switches between two frames every two ticks and also shifts the
               // name by one pixel.
               g.drawImage(HudPainter.uiSheet.getImage(31 + this.blinkTick / 2 % 2), this.shopX - 5 - 15, this.shopY + (row - this.scrollTop) * 25 - 3 - 5, 17);
               UiKit.drawOutlinedString(this.goodsNames[row], 16383812, 6755334, 120, 51 - this.blinkTick / 2 % 2, 17);
            }

            g.setColor(1048575);
            g.drawString(this.goodsPrices[row] + "", this.shopX + 5 + 10, this.shopY + (row - this.scrollTop) * 25, 20);
         }

         g.setColor(12841471);
         TextPager.drawScrollBar(200, this.shopY - 3, this.scrollTop, 4, this.goodsNames.length, 8, 100);
         HudPainter.drawTextBox(g, 38, this.shopY + 100, 164, 46);
         UiKit.drawWrappedText(g, this.goodsDescriptions[this.selected], 40, this.shopY + 105, 9);
         SpriteDraw.drawRegion(HudPainter.uiSheet.getImage(19), 55, this.shopY + 105 + 60, 504, 0, 21, 20, 3);
         HudPainter.drawNumber(HudPainter.uiSheet.getImage(21), 75, this.shopY + 105 + 60, this.player.getGold(), 6, 12);
         if (this.buying) {
            // Cost is computed from the amount before this frame's keys are handled, so a confirm
            // buys the amount that was drawn. On the first frame after opening, buyAmount is still
            // 0, so a confirm gives cost 0 and the cost > 0 check buys nothing.
            int cost = this.goodsPrices[this.selected] * this.buyAmount;
            this.panel.drawBox(g, 120, 133, GameScreen.getSampleWidth() * 10, 72, true);
            g.setColor(16514217);
            g.drawString("购买数量:", 120 - GameScreen.getSampleWidth() * 5, 142, 20);
            g.drawString("花费:" + cost, 120 - GameScreen.getSampleWidth() * 5, 163, 20);
            g.setColor(16417090);
            g.drawString("" + this.buyAmount, 60 + g.getFont().stringWidth("购买数量:") + 20, 142, 20);
            HudPainter.drawUnderline(60 + g.getFont().stringWidth("购买数量:") + g.getFont().stringWidth("" + this.buyAmount) / 2 + 20, 144, g.getFont().stringWidth("" + this.buyAmount) + 20);
            ++this.blinkTick;
            // The mask keeps the tick within 0..4095 so it never overflows; only its low bits are
            // read.
            this.blinkTick &= 4095;
            // Each action takes a negative key code or the matching number key. 50, 52, 53, 54 and
            // 56 are Canvas KEY_NUM2, 4, 5, 6 and 8.
            switch(UiKit.pickValue()) {
            case -7:
               this.buying = false;
               break;
            case -6:
            case -5:
            case 53:
               if (cost <= this.player.getGold()) {
                  if (cost > 0) {
                     Item item;
                     // The first seven goods are potions, the rest are stones
                     switch(this.selected <= 6 ? 2 : 0) {
                     case 0:
                        // From good 12 on, the second argument steps up every four rows: 12 to 15
                        // give 0 and 16 to 19 give 1. Goods 7 to 11 get 0.
                        item = new Stone(this.toFrameIndex(this.selected), this.selected >= 12 ? (this.selected - 12) / 4 : 0);
                        break;
                     case 2:
                        item = new Potion(this.toFrameIndex(this.selected));
                        break;
                     default:
                        item = null;
                     }

                     // The item is added before the gold is taken. Both happen only when the cost
                     // is positive and affordable.
                     this.onItemGained(item, this.buyAmount, false);
                     this.player.spendGold(cost);
                     DialogManager.show("购买成功！", 10);
                  }
               } else {
                  DialogManager.show("金钱不足，无法购买！", 10);
               }

               this.buying = false;
               this.buyAmount = 0;
               break;
            case -4:
            case 54:
               ++this.buyAmount;
               break;
            case -3:
            case 52:
               --this.buyAmount;
            }

            // The 0 set on opening and any decrement below 1 are raised back to 1 here, after the
            // keys are handled.
            if (this.buyAmount < 1) {
               this.buyAmount = 1;
            }

            this.drawMenuIcon();
            this.drawImage();
         } else {
            DialogManager.paint(g);
            // Shop keys are ignored while a message such as the purchase result is still on
            // screen.
            if (!DialogManager.isShowing()) {
               switch(UiKit.pickValue()) {
               case -7:
                  this.requestMode(1, true);
                  break;
               case -6:
               case -5:
               case 53:
                  this.buying = true;
                  this.buyAmount = 0;
                  break;
               case -1:
               case 50:
                  --this.selected;
                  if (this.selected - this.scrollTop < 0) {
                     --this.scrollTop;
                  }
                  break;
               case -2:
               case 56:
                  ++this.selected;
                  if (this.selected - this.scrollTop > 3) {
                     ++this.scrollTop;
                  }
                  break;
               default:
                  // The offset of the code from 1050, plus scrollTop, is the good. Picking the row
                  // that is already selected opens the amount dialog; any other row is only
                  // selected.
                  if (UiKit.inRange(1050, 1056, GameCanvas.currentKey)) {
                     if (this.selected == GameCanvas.currentKey - 1050 + this.scrollTop) {
                        this.buying = true;
                        this.buyAmount = 0;
                     } else {
                        this.selected = GameCanvas.currentKey - 1050 + this.scrollTop;
                     }
                  }
               }

               // Moving up from the first good jumps to the last and sets scrollTop to the end,
               // which the clamp below pulls back to length - 4. With 10 goods, selected -1
               // becomes 9 and scrollTop 9 becomes 6. Moving down past the last returns to the
               // top.
               if (this.selected < 0) {
                  this.selected = this.goodsNames.length - 1;
                  this.scrollTop = this.goodsNames.length - 1;
               } else if (this.selected > this.goodsNames.length - 1) {
                  this.selected = 0;
                  this.scrollTop = 0;
               }

               // This keeps four full rows in view. The row loop reads four entries from
               // scrollTop, so the list needs at least four goods.
               if (this.scrollTop > this.goodsNames.length - 4) {
                  this.scrollTop = this.goodsNames.length - 4;
               } else if (this.scrollTop < 0) {
                  this.scrollTop = 0;
               }

               ++this.blinkTick;
               this.blinkTick &= 4095;
               this.drawMenuIcon();
               this.drawImage();
            }
         }
         break;
      case 3:
         // Enchanting: pick an equipment, then confirm with a stone
         if (this.enchantMode) {
            this.panel.drawBox(g, 120, 137, 216, 93, true);
            g.drawImage(HudPainter.uiSheet.getImage(14), 94, 152, 3);
            g.drawImage(HudPainter.uiSheet.getImage(14), 146, 152, 3);
            this.items[this.menuIndex].draw(94, 152, 3);
            this.items[this.selectedItemIndex].draw(146, 152, 3);
            g.setColor(16777215);
            int lines = 0;
            // The cast relies on enchantMode being set only for items whose getKind() is 1, as the
            // grid selection below enforces.
            Equipment equipment = (Equipment)this.items[this.menuIndex];
            Equipment upgraded;
            (upgraded = new Equipment(equipment.getCategory(), equipment.getQuality(), equipment.getLevel())).enchant(equipment.getEnhancement() + 1);
            // Categories 1 to 6 show a line only for stats the extra enhancement raises. Each
            // shown line moves the next one, and the closing question, 20 pixels down.
            switch(this.items[this.menuIndex].getCategory()) {
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
               if (equipment.getDefenseGrowth(equipment.getLevel()) < upgraded.getDefenseGrowth(upgraded.getLevel())) {
                  UiKit.drawOutlinedString("防御: " + equipment.getDefenseBonus() + " → " + (equipment.getDefenseBonus() + (upgraded.getDefenseGrowth(upgraded.getLevel()) - equipment.getDefenseGrowth(equipment.getLevel())) * equipment.getDefenseBonus()), 16383812, 6755334, 120, 183, 33);
                  ++lines;
               }

               if (equipment.getAttackGrowth(equipment.getLevel()) < upgraded.getAttackGrowth(upgraded.getLevel())) {
                  UiKit.drawOutlinedString("攻击: " + equipment.getAttackBonus() + " → " + (equipment.getAttackBonus() + (upgraded.getAttackGrowth(equipment.getLevel()) - equipment.getAttackGrowth(equipment.getLevel())) * equipment.getAttackBonus() / 100), 16383812, 6755334, 120, 183 + lines * 20, 33);
                  ++lines;
               }

               if (equipment.getCritGrowth() < upgraded.getCritGrowth()) {
                  UiKit.drawOutlinedString("暴击: " + equipment.getCritBonus() + " → " + (equipment.getCritBonus() + upgraded.getCritGrowth() - equipment.getCritGrowth()), 16383812, 6755334, 120, 183 + lines * 20, 33);
                  ++lines;
               }

               if (equipment.getMaxHpGrowth() < upgraded.getMaxHpGrowth()) {
                  UiKit.drawOutlinedString("血上限: " + equipment.getHpBonus() + " → " + (equipment.getHpBonus() + upgraded.getMaxHpGrowth() - equipment.getMaxHpGrowth()), 16383812, 6755334, 120, 183 + lines * 20, 33);
                  ++lines;
               }

               if (equipment.getMaxMpGrowth() < upgraded.getMaxMpGrowth()) {
                  UiKit.drawOutlinedString("魔上限: " + equipment.getMpBonus() + " → " + (equipment.getMpBonus() + upgraded.getMaxMpGrowth() - equipment.getMaxMpGrowth()), 16383812, 6755334, 120, 183 + lines * 20, 33);
                  ++lines;
               }
            }

            UiKit.drawOutlinedString("确定强化？", 16580607, 19010, 120, 183 + lines * 20, 33);
            // Confirm here accepts only -6 and 53, not -5. Every confirmed attempt, including a
            // refused or unaffordable one, sets cooldownTimer to 100.
            switch(UiKit.pickValue()) {
            case -7:
               this.confirmEnchant = false;
               this.requestMode(1, true);
               break;
            case -6:
            case 53:
               this.enchantMode = false;
               if (this.items[this.menuIndex].getKind() == 1) {
                  int enhancement = ((Equipment)this.items[this.menuIndex]).getEnhancement();
                  // Cost grows with the item level and its current enhancement
                  int price = (((Equipment)this.items[this.menuIndex]).getLevel() * 900 + ((Equipment)this.items[this.menuIndex]).getLevel() * ((Equipment)this.items[this.menuIndex]).getEnhancement() * 900 * 10 / 100) * 10 / 100;
                  // Below 4, every attempt with enough gold succeeds. Quest 62 is finished before
                  // the gold check, so even an attempt that cannot be paid completes it.
                  if (enhancement < 4) {
                     if (!QuestLog.isDone(62)) {
                        QuestLog.finish(62);
                     }

                     if (price > this.player.getGold()) {
                        DialogManager.show("金钱不足！需要" + price, -1);
                     } else {
                        this.player.spendGold(price);
                        DialogManager.show("强化成功！", -1);
                        this.consumeItem(this.selectedItemIndex);
                        ((Equipment)this.items[this.menuIndex]).enchant(enhancement + 1);
                     }
                  } else if (enhancement >= 4 && enhancement <= 14) {
                     if (price > this.player.getGold()) {
                        DialogManager.show("金钱不足！需要" + price, -1);
                     } else {
                        this.player.spendGold(price);
                        // For enhancement 4 to 14, gold is spent before the roll, so a failed
                        // attempt still costs it. The threshold falls by one per level, from 90 at
                        // 4 to 80 at 14. On failure the stone is still used up and the enhancement
                        // drops by one.
                        if (GameCanvas.random(100) <= 90 - (enhancement - 4)) {
                           DialogManager.show("强化成功！", -1);
                           this.consumeItem(this.selectedItemIndex);
                           ((Equipment)this.items[this.menuIndex]).enchant(enhancement + 1);
                        } else {
                           DialogManager.show("强化失败！强化等级减1", -1);
                           this.consumeItem(this.selectedItemIndex);
                           ((Equipment)this.items[this.menuIndex]).enchant(enhancement - 1);
                        }
                     }
                  } else {
                     if (price > this.player.getGold()) {
                        DialogManager.show("金钱不足！需要" + price, -1);
                     } else {
                        this.player.spendGold(price);
                        // From enhancement 15 the threshold is 20 minus the level, but never below
                        // 1: it is 5 at 15 and 1 at 19 and above. On failure both the stone and
                        // the equipment are consumed.
                        if (GameCanvas.random(100) <= (20 - enhancement > 0 ? 20 - enhancement : 1)) {
                           DialogManager.show("强化成功！", -1);
                           this.consumeItem(this.selectedItemIndex);
                           ((Equipment)this.items[this.menuIndex]).enchant(enhancement + 1);
                        } else {
                           DialogManager.show("强化失败！装备损毁！", -1);
                           this.consumeItem(this.selectedItemIndex);
                           this.consumeItem(this.menuIndex);
                        }
                     }
                  }
               } else {
                  DialogManager.show("不能强化该物品！", -1);
               }

               this.cooldownTimer = 100;
            }

            this.drawMenuIcon();
            this.drawImage();
         } else {
            this.panel.drawBox(g, 120, 100, 200, 166, true);
            g.setColor(16777215);
            g.drawString("请选择要强化的装备", 120, 127, 33);
            this.drawInventory(g, 64, filterEquip);
            this.drawMenuIcon();
            this.drawImage();
            ++this.blinkTick2;
            this.blinkTick2 &= 4095;
            // Focus area 1 is the 7x3 item grid, 2 is the tab column
            switch(this.focusArea) {
            case 1:
               switch(GameCanvas.currentKey) {
               case -7:
                  this.requestMode(1, true);
                  break;
               case -6:
               case -5:
               case 53:
                  // A cell is a slot in a 7x3 page: index = cursor + tabIndex * 21. Only a
                  // non-null kind-1 item with a positive count can be picked.
                  if (this.items[this.cursor + this.tabIndex * 21] != null && this.counts[this.cursor + this.tabIndex * 21] > 0 && this.items[this.cursor + this.tabIndex * 21].getKind() == 1) {
                     this.menuIndex = this.cursor + this.tabIndex * 21;
                     this.enchantMode = true;
                  }
                  break;
               case -4:
               case 54:
                  // Right stops at the last of the seven columns.
                  if ((this.cursor + 1) % 7 != 0) {
                     this.onCursorMoved();
                     ++this.cursor;
                  }
                  break;
               case -3:
               case 52:
                  // Left from the first column hands focus to the tab column, and cursor then
                  // holds the tab index.
                  if (this.cursor % 7 != 0) {
                     this.onCursorMoved();
                     --this.cursor;
                  } else {
                     this.cursor = this.tabIndex;
                     this.focusArea = 2;
                  }
                  break;
               case -2:
               case 56:
                  // Up and down step a whole row of seven and stay within the 21 cells of a page.
                  if (this.cursor + 7 < 21) {
                     this.cursor += 7;
                     this.onCursorMoved();
                  }
                  break;
               case -1:
               case 50:
                  if (this.cursor - 7 >= 0) {
                     this.cursor -= 7;
                     this.onCursorMoved();
                  }
                  break;
               default:
                  // Pointer codes from 20300 address grid cells and codes from 20370 address tabs,
                  // each by its offset.
                  if (UiKit.inRange(20300, 20369, GameCanvas.currentKey)) {
                     if (this.focusArea != 1) {
                        this.focusArea = 1;
                        this.cursor = GameCanvas.currentKey - 20300;
                     } else if (this.cursor != GameCanvas.currentKey - 20300) {
                        this.cursor = GameCanvas.currentKey - 20300;
                     }
                  } else if (UiKit.inRange(20370, 20379, GameCanvas.currentKey)) {
                     if (this.focusArea != 2) {
                        this.focusArea = 2;
                        this.tabIndex = GameCanvas.currentKey - 20370;
                     } else if (this.cursor != GameCanvas.currentKey - 20370) {
                        this.tabIndex = GameCanvas.currentKey - 20370;
                     }
                  }
               }
               break;
            case 2:
               switch(GameCanvas.currentKey) {
               case -7:
                  this.requestMode(1, true);
                  break;
               case -4:
               case 54:
                  // In the tab column, cursor is the tab index, 0 to 2, and tabIndex follows it.
                  // Moving right returns to the first grid cell.
                  this.cursor = 0;
                  this.focusArea = 1;
                  break;
               case -3:
               case 52:
                  break;
               case -2:
               case 56:
                  if (this.cursor + 1 < 3) {
                     ++this.cursor;
                  }

                  this.tabIndex = this.cursor;
                  break;
               case -1:
               case 50:
                  if (this.cursor - 1 >= 0) {
                     --this.cursor;
                  }

                  this.tabIndex = this.cursor;
                  break;
               default:
                  if (UiKit.inRange(20300, 20369, GameCanvas.currentKey)) {
                     if (this.focusArea != 1) {
                        this.focusArea = 1;
                        this.cursor = GameCanvas.currentKey - 20300;
                     } else if (this.cursor != GameCanvas.currentKey - 20300) {
                        this.cursor = GameCanvas.currentKey - 20300;
                     }
                  } else if (UiKit.inRange(20370, 20379, GameCanvas.currentKey)) {
                     if (this.focusArea != 2) {
                        this.focusArea = 2;
                        this.tabIndex = GameCanvas.currentKey - 20370;
                     } else if (this.cursor != GameCanvas.currentKey - 20370) {
                        this.tabIndex = GameCanvas.currentKey - 20370;
                     }
                  }
               }
            }
         }
         break;
      case 5:
         this.paintShop(g);
         break;
      case 100:
         // Keeps painting the dialog until it closes, then returns to mode 1.
         if (!DialogManager.isShowing()) {
            this.requestMode(1, true);
         } else {
            DialogManager.paint(g);
         }
      }
   }
}
