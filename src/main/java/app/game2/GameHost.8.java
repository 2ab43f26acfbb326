package app.game2;

import app.effect.BattleEffects;
import app.effect.Creature;
import app.effect.Hero;
import app.effect.RoleSprites;
import game.engine.gfx.SpriteDraw;
import app.item.Equipment;
import app.item.Item;
import app.game.map.MapView;
import app.game.DialogManager;
import app.game.GameCanvas;
import app.game.Logger;
import javax.microedition.lcdui.Graphics;

/**
 * paint draws one screen per frame, chosen by getSlot(): play, menu overlay, staged loading, map
 * selection, room overview, packed-action menu, paged text, a three-line option list, and purchase
 * confirmation.
 */
public final class GameHost {
   private int currentMode;
   private int lastSelectedId = -1;
   private int lastFocusId = -1;
   public GameScreen assets;
   public static MapView mapView;
   public HudPainter panel;
   private static long elapsedMillis = 0L;
   private static long frameTime = 0L;
   private static boolean timerStopped = true;
   private int animFrame;
   private int menuSelection = 0;
   private int menuOffset = 0;
   private boolean active = true;
   private boolean busy = false;
   public Hero player;
   private boolean enabledFlag = true;
   private int stepCount = 0;
   private int subStep = 0;
   public int status = 0;
   public boolean visible = true;
   public static Message defaultMessage = new Message();
   public static int[] keyCodesA = new int[]{-1, -1, -1, -1, -1, -1};
   public static int[] keyCodesB = new int[]{-1, -1, -1, -1, -1, -1};
   public int[] slots;
   public static int counter;
   public int mode;
   public static int globalTick;
   private boolean cameraLock;
   private int targetX;
   private int targetY;
   private int selectedCity;
   public boolean animating2;
   private boolean confirmOpen;
   private boolean[] consumedFlags;
   private int holdCount2;
   private int scrollStart;
   private int animTick;
   private int lastSelected;
   private int listScroll;
   private static int[] bobOffsets;
   private int scrollX;
   private String[] mapNames;
   public int[] itemCounts2;
   private int flashFrame;
   private boolean flashing;
   private int[] labelX;
   private int[] labelY;
   private int listSize;
   private int[] listTypes;
   private int cooldownTimer;
   private int packedLabels;
   private int labelCount;
   private static Message messages;
   public Message[] messageList;
   private static boolean active3;
   private static int bonusStartTick;
   private static int bonusValue;
   private static int bonusFrame;
   private boolean animating;
   public boolean dirty2;
   private String[] npcNames;
   private int menuChoice;
   private int idleTicks;
   private int dialogTicks;
   private boolean hudHidden;
   public static int killCount;
   public static int comboCount;
   private int achievementTick;
   public final int[][] gridData;
   public int[] achieved;
   public Item[] items;
   public int[] extraValues;
   private int selectedItemIndex;
   private static int loadStep;
   public boolean[] unlocked;
   private int panelSize;
   private int cursorFrame2;
   public Creature[] buttons;

   /**
    * The screen is cleared to black first, so every case draws onto a blank frame.
    */
   public final void paint(Graphics graphics) {
      GameCanvas.fillScreen(0);
      switch(this.getSlot()) {
         case 1:
            MapView.scrollOffsetY = 0;
            ensureHeap(2048000L);
            if (this.assets.isIntroActive()) {
               this.assets.drawIntro();
            } else {
               // achievement checks, once every 100 frames
               ++this.achievementTick;
               if (this.achievementTick >= 100) {
                  this.achievementTick = 0;
                  if (this.player != null) {
                     // Each achievement is checked only while its achieved slot is 0, so a slot
                     // that is set stops further calls for it.
                     if (this.achieved[11] == 0 && this.player.getGold() >= 100000) {
                        this.unlockAchievement(11);
                     }

                     if (this.achieved[16] == 0 && killCount >= 1000) {
                        this.unlockAchievement(16);
                     }

                     if (this.achieved[17] == 0 && killCount >= 10000) {
                        this.unlockAchievement(17);
                     }

                     if (this.achieved[12] == 0 && this.player.getLevel() >= 90) {
                        this.unlockAchievement(12);
                     }

                     if (this.achieved[15] == 0 && comboCount >= 19) {
                        this.unlockAchievement(15);
                     }

                     if (this.achieved[13] == 0 && elapsedSeconds() >= 36000) {
                        this.unlockAchievement(13);
                     }
                  }
               }

               TaskManager.updatePending();
               // After more than 15 frames in state 19 with no overlay busy, the player is sent
               // back to map 1 with one hp short of max, and tasks are failed. The return skips
               // the rest of this frame's drawing.
               if (this.player.getState() == 19 && !this.assets.isBusy()) {
                  ++this.idleTicks;
                  if (this.idleTicks > 15) {
                     this.requestMode(4);
                     this.setMode(1);
                     this.player.setState((byte)0);
                     this.player.hp = this.player.getMaxHp() - 1;
                     TaskManager.failTasks();
                     return;
                  }
               }

               BattleEffects.setStats(this.player.getAttack(), this.player.skillLevels);
               // Play time only accumulates while the timer runs. frameTime is refreshed after
               // each addition, so the next frame measures from here.
               if (!timerStopped) {
                  elapsedMillis += System.currentTimeMillis() - frameTime;
                  frameTime = System.currentTimeMillis();
               }

               if (this.player != null) {
                  this.player.setReady(this.cameraLock);
                  Creature.setFrozen(this.player.getState() == 3);
               }

               Creature.setPhysicsDisabled(this.cameraLock);
               mapView.updateAll(this.player.x, this.player.y, true, true, this.player.isFacingRight());
               if (this.player != null) {
                  this.player.updateSprite();
               }

               this.handleKeys();
               // The selection is cleared every frame. getSelected() further down is positive only
               // if something during this frame's drawing set it.
               this.setSelected(0);
               BattleEffects.update();
               if (Hero.effectPending) {
                  mapView.scrollMapUp(0, 0);
                  SpriteDraw.fillAlpha(0, 0, 240, 320, Hero.effectType, Hero.effectTime);
               } else if (Creature.effectActive2) {
                  mapView.scrollMapUp(0, 0);
                  Creature.drawEffect();
               }

               // Layer -1 is drawn only when neither full-screen effect is showing.
               if (!Hero.effectPending && !Creature.effectActive2) {
                  mapView.scrollMap(0, 0, -1);
               }

               // The purchase prompt needs the player within 40 px horizontally and 50 px
               // vertically of the target, plus key 53 or -5. The answer is handled in mode 15.
               if (this.animating2 && Math.abs(this.player.x - this.targetX) < 40 && Math.abs(this.player.y - this.targetY) < 50 && (GameCanvas.currentKey == 53 || GameCanvas.currentKey == -5)) {
                  int city = this.selectedCity;
                  this.confirmOpen = true;
                  // The prompt text is entry city + 19 of imageD.
                  DialogManager.showChoice(GameScreen.imageD.getText(city + 19), "是", "否");
                  DialogManager.resetResult();
                  this.requestMode(15);
                  this.dialogTicks = 0;
               }

               this.drawCursor(false);

               // Rows are drawn top to bottom, and each object is drawn in the row it occupies, so
               // objects on lower rows overlap those above. Rows before 18 are not drawn here.
               for(int row = 18; row <= MapView.updateTileRows(); ++row) {
                  mapView.drawRow(row);
                  this.drawSprites(graphics, row);
                  mapView.paintLayer(graphics, row);
                  BattleEffects.renderRow(row);
                  // The cursor's row is targetY / 8, so targetY 200 puts it in row 25.
                  if (this.targetY / 8 == row) {
                     this.drawCursor(true);
                  }

                  if (this.player.computeColumn() == row) {
                     this.player.draw();
                  }

                  if (this.assets.smallSprites != null && this.assets.smallSprites.computeColumn() == row) {
                     this.assets.smallSprites.draw();
                     this.assets.smallSprites.updateSprite();
                  }

                  if (this.assets.largeSprites != null && this.assets.largeSprites.computeColumn() == row) {
                     this.assets.largeSprites.draw();
                     this.assets.largeSprites.updateSprite();
                  }
               }

               if (!Hero.effectPending) {
                  mapView.scrollMap(0, 0, 45);
               }

               // effectActive2 is cleared after drawing, so the effect lasts only while something
               // sets it again each frame.
               Creature.effectActive2 = false;
               if (GameCanvas.currentKey == -6 && !this.assets.isBusy()) {
                  this.requestMode(2);
               }

               // Key 48 opens the overview (mode 6) in any mode except 1 that inRange accepts.
               // While an overlay is busy, it works only if the player's keyFilter contains "48".
               if (MazeGame.inRange(0, 11, this.mode) && this.mode != 1) {
                  if (this.assets.isBusy()) {
                     if (this.player.keyFilter.contains("48") && GameCanvas.currentKey == 48) {
                        this.requestMode(6);
                     }
                  } else if (GameCanvas.currentKey == 48) {
                     this.requestMode(6);
                  }
               }

               if (this.getSelected() > 0 && !this.assets.isBusy() && !TaskManager.ready && (GameCanvas.currentKey == 53 || GameCanvas.currentKey == -5)) {
                  this.requestMode(8);
               }

               this.drawStatusPanel(graphics, 120, 290, 130, this.player);
               if (!this.assets.isBusy() || this.assets.netService.getState() != 3) {
                  // The bars show the lost share as a percentage: hpDamage 100 with hp 300 gives
                  // 25. A player at 0 hp or below is shown with 1 hp while score flag 8 is 0.
                  this.panel.drawScorePanel(graphics, 10, 25, this.player.getHpDamage() * 100 / (this.player.getHp() + this.player.getHpDamage()), this.player.getMpUsed() * 100 / (this.player.getMpUsed() + this.player.getMp()), this.player.getLevel(), this.player.getHp() <= 0 && GameScreen.scoreTable.getFlag(8) == 0 ? 1 : this.player.getHp(), this.player.getMp(), this.player.getExpPercent());
               }

               // Anchor 36 is BOTTOM | LEFT, so the image sits on the bottom-left corner of the
               // screen.
               graphics.drawImage(HudPainter.uiTwoSheet.getImage(37), 0, 320, 36);
               if (mapView.sprites != null) {
                  for(int i = 0; i < mapView.sprites.length; ++i) {
                     if (mapView.sprites[i] != null) {
                        if (mapView.sprites[i].isHurt()) {
                           Creature.drawHealthBar(mapView.sprites[i], 63, mapView.sprites[i].getScreenX(), mapView.sprites[i].getScreenY());
                        }

                        if (!Creature.showPanel) {
                           mapView.sprites[i].clearSpawnPending(false);
                        }
                     }
                  }
               }

               TaskManager.drawActiveTasks();
               if (!this.assets.isBusy()) {
                  updateMessages();
                  TaskManager.tick(100, 60);
               }

               if (!this.assets.isBusy()) {
                  // npcNames is indexed by mode, so it needs an entry for every map index that
                  // reaches here.
                  HudPainter.drawTitleBar(graphics, this.npcNames[this.mode]);
                  if (this.mode != 1) {
                     // Anchor 24 is TOP | RIGHT.
                     graphics.drawImage(HudPainter.uiTwoSheet.getImage(30), 237, 22, 24);
                  }
               }

               if (active3) {
                  // The bonus number is right-aligned on x 197 with 18 px per digit, so 350 starts
                  // at 143. During its first four frames it is lifted 6 px and overlaid with a
                  // faded copy.
                  HudPainter.drawImageNumber(HudPainter.uiTwoSheet.getImage(32), 197 - (new StringBuffer()).append(bonusValue).append("").toString().length() * 18, 100 + (bonusFrame < 4 ? -6 : 0) + 13, bonusValue, 6, 10);
                  GameCanvas.graphics.drawImage(HudPainter.uiTwoSheet.getImage(33), 238, 113, 10);
                  if (bonusFrame < 4) {
                     HudPainter.drawImageNumber(HudPainter.uiTwoSheet.getFaded(32, (byte)4, 50), 197 - (new StringBuffer()).append(bonusValue).append("").toString().length() * 18, 100 + (bonusFrame < 4 ? -6 : 0) + 13, bonusValue, 6, 10);
                     GameCanvas.graphics.drawImage(HudPainter.uiTwoSheet.getFaded(33, (byte)4, 50), 238, 113, 10);
                  }

                  // The bonus hides once elapsedSeconds() is more than 2 past bonusStartTick.
                  if (-bonusStartTick + elapsedSeconds() > 2) {
                     active3 = false;
                     bonusValue = 0;
                  }

                  ++bonusFrame;
               }

               RoleSprites.drawOverlay(graphics);
               if (TaskManager.ready) {
                  DialogManager.drawBox(GameCanvas.graphics, DialogManager.boxImage, DialogManager.backColor, 70, 0, 142, 240, 54);
                  MazeGame.drawOutlinedString((new StringBuffer()).append("地图 ").append(this.mapNames[TaskManager.pendingTask]).append(" 开启").toString(), 16775557, 3946372, 120, 160, 17);
                  // Any currentKey other than 268435455 dismisses the map-opened banner.
                  if (GameCanvas.currentKey != 268435455) {
                     TaskManager.ready = false;
                  }
               }

               this.update(120, 150);
            }
            break;
         case 2:
            mapView.scrollMapUp(0, 0);

            for(int row = -1; row <= MapView.updateTileRows(); ++row) {
               BattleEffects.renderRow(row);
               if (this.player.computeColumn() == row) {
                  this.player.draw();
               }
            }

            mapView.scrollMap(0, 0, 45);
            // A black overlay at alpha 70 dims the scene under the HUD and menu.
            SpriteDraw.fillAlpha(0, 0, 240, 320, 0, 70);
            this.panel.drawScorePanel(graphics, 10, 25, this.player.getHpDamage() * 100 / (this.player.getHp() + this.player.getHpDamage()), this.player.getMpUsed() * 100 / (this.player.getMpUsed() + this.player.getMp()), this.player.getLevel(), this.player.getHp(), this.player.getMp(), this.player.getExpPercent());
            this.drawHeader(graphics);
            if (!this.hudHidden) {
               this.panel.paintMenu(graphics, HudPainter.menuX, HudPainter.menuY, HudPainter.menuAlign, HudPainter.menuSelected);
            }
            break;
         case 4:
            int mapIndex = this.mode;
            // staged loading: one step every ten frames
            if (counter % 10 == 0) {
               // Load order matters. Step 0 clears effects and per-map flags, 1 loads images, 2
               // loads role sprites, 3 creates any missing map view, player or panel, 4 places the
               // player and fires entry events, and 5 hands control to mode 1. Step 4 uses objects
               // that step 3 creates.
               switch(loadStep) {
                  case 0:
                     BattleEffects.clearStates();
                     Creature.effectActive2 = false;
                     Hero.effectPending = false;
                     Creature.showEffect(0);
                     messages = null;
                     active3 = false;
                     this.dirty2 = false;
                     this.animating = false;
                     this.animating2 = false;
                     // Map 1 always releases role sprites and unloads assets. Other maps do so
                     // only while getLocked() is set, so re-entering a map keeps what is loaded.
                     if (mapIndex == 1) {
                        RoleSprites.releaseAll();
                        MapView.unloadAssets();
                     } else if (this.getLocked()) {
                        RoleSprites.releaseAll();
                        MapView.unloadAssets();
                        RoleSprites.loadRoleExtras();
                     }
                     break;
                  case 1:
                     try {
                        if (mapIndex == 1) {
                           MapView.loadImagesFor(getCategory(mapIndex));
                        } else if (this.getLocked()) {
                           MapView.loadImagesFor(getCategory(mapIndex));
                        }
                     } catch (Exception e) {
                        e.printStackTrace();
                     }
                     break;
                  case 2:
                     try {
                        if (mapIndex == 1) {
                           RoleSprites.loadRoleSprites(mapIndex);
                        } else if (this.getLocked()) {
                           RoleSprites.loadRoleSprites(mapIndex);
                        }
                     } catch (Exception e) {
                        e.printStackTrace();
                     }
                     break;
                  case 3:
                     // Each object is created only when missing, so it persists across map
                     // changes.
                     if (mapView == null) {
                        mapView = new MapView(1, this);
                     }

                     if (this.player == null) {
                        this.player = new Hero(1);
                        this.player.setFrameOffset(MapView.scrollLimitX, MapView.scrollLimitY);
                        this.player.setMaxY(MapView.mapWidth);
                     }

                     if (this.panel == null) {
                        this.panel = new HudPainter();
                     }
                     break;
                  case 4:
                     switch(mapIndex) {
                        case 1:
                           GameScreen.stopTimer();
                           this.setPaused(false);
                           this.assets.onResume();
                           mapView.loadLevel(getCategory(mapIndex));
                           this.player.setPosition(615, 284);
                           mapView.centerOn(this.player.x, this.player.y);
                           this.player.setAttackDone(true);
                           playMusic(mapIndex);
                           // The save slot is loaded only on the first arrival in map 1. Setting
                           // newGame makes later arrivals skip it.
                           if (!this.assets.newGame) {
                              this.assets.loadSlot(GameScreen.lastSlot);
                              TaskManager.rebuildActive();
                              this.assets.newGame = true;
                              // The first item, when present, restores the attack hold time and
                              // key binding.
                              if (this.player.items[0] != null) {
                                 if (this.player.items[0].getEffect() != null) {
                                    this.player.setAttackHold(this.player.items[0].getEffect().getHoldFrames());
                                 }

                                 this.player.setLastKey(this.player.items[0].getKeyCode());
                              }
                           }

                           // While score flag 95 is 0, each arrival runs entry event 95 and
                           // activates tasks 79, 78 and 62.
                           if (GameScreen.scoreTable.getFlag(95) == 0) {
                              this.assets.enterFunc(95, false);
                              TaskManager.activate(79);
                              TaskManager.activate(78);
                              TaskManager.activate(62);
                           }

                           TaskManager.failTasks();
                           this.player.resetAttack();
                           this.player.setState((byte)0);
                           this.player.setFlag(false);
                           break;
                        default:
                           this.player.setAttackDone(false);
                           if (this.getLocked()) {
                              int pathLevel;
                              // Path level by map: 0 and 2 give 4, 3 and 4 give 5, 5 gives 6, 6
                              // and 7 give 7, 8 gives 8, 9 gives 9, 10 and 11 give 10, and
                              // anything else gives 3.
                              switch(mapIndex) {
                                 case 0:
                                 case 2:
                                    pathLevel = 4;
                                    break;
                                 case 3:
                                 case 4:
                                    pathLevel = 5;
                                    break;
                                 case 5:
                                    pathLevel = 6;
                                    break;
                                 case 6:
                                 case 7:
                                    pathLevel = 7;
                                    break;
                                 case 8:
                                    pathLevel = 8;
                                    break;
                                 case 9:
                                    pathLevel = 9;
                                    break;
                                 case 10:
                                 case 11:
                                    pathLevel = 10;
                                    break;
                                 default:
                                    pathLevel = 3;
                                    break;
                              }

                              MazeGame.generatePath(pathLevel);
                              // Clearing the locked flag sends later loads of this map to the else
                              // branch, which keeps the visited flags. unlocked and consumedFlags
                              // are sized to MazeGame.cells.length after the new path is
                              // generated.
                              this.setLocked(false);
                              this.unlocked = new boolean[MazeGame.cells.length];
                              this.consumedFlags = new boolean[MazeGame.cells.length];
                              this.holdCount2 = 0;
                              mapView.loadLevel(getCategory(mapIndex));
                              this.player.setPosition(176, 295);
                              System.out.println("load map first");
                              playMusic(mapIndex);
                           } else {
                              System.out.println("load map not first");
                              MazeGame.generatePath(mapView.facing);
                              mapView.loadLevel(getCategory(mapIndex));
                              this.player.setPosition(mapView.currentFrameX(), mapView.currentFrameY());
                           }

                           // pathIndex 0 is the first room. path.length - 2 is the room the
                           // overview marks with image 34. Each entry event is gated on score
                           // flags or task status.
                           if (mapIndex == 0) {
                              if (MazeGame.pathIndex == MazeGame.path.length - 2 && GameScreen.scoreTable.getFlag(6) != 1) {
                                 this.assets.enterFunc(6, false);
                              }

                              if (MazeGame.pathIndex == 0 && GameScreen.scoreTable.getFlag(78) != 1 && TaskManager.getStatus(60) == 1) {
                                 this.buttons = null;
                                 // buttons is replaced by one creature of type 38 at (287, 210).
                                 this.buttons = new Creature[1];
                                 this.buttons[0] = new Creature((byte)38, 287, 210, false);
                                 this.buttons[0].setState((byte)0);
                              }
                           }

                           if (mapIndex == 2) {
                              if (MazeGame.pathIndex == 0 && GameScreen.scoreTable.getFlag(24) != 1) {
                                 this.assets.showIntroPage(2);
                                 this.buttons = null;
                                 this.buttons = new Creature[1];
                                 this.buttons[0] = new Creature((byte)21, 287, 210, false);
                                 this.buttons[0].setState((byte)3);
                              }

                              if (MazeGame.pathIndex == MazeGame.path.length - 2 && GameScreen.scoreTable.getFlag(25) != 1 && TaskManager.getStatus(1) == 1) {
                                 this.assets.enterFunc(25, false);
                              }
                           }

                           if (mapIndex == 3) {
                              if (MazeGame.pathIndex == 0 && TaskManager.getStatus(3) == 1 && GameScreen.scoreTable.getFlag(84) == 0) {
                                 this.assets.enterFunc(84, false);
                              }

                              if (MazeGame.pathIndex == MazeGame.path.length - 2 && GameScreen.scoreTable.getFlag(31) != 1 && TaskManager.getStatus(3) == 1) {
                                 this.assets.enterFunc(31, false);
                              }
                           }

                           if (mapIndex == 4) {
                              if (MazeGame.pathIndex == 0 && TaskManager.getStatus(4) == 1 && GameScreen.scoreTable.getFlag(83) == 0) {
                                 this.assets.enterFunc(83, false);
                              }

                              if (MazeGame.pathIndex == MazeGame.path.length - 2 && GameScreen.scoreTable.getFlag(36) != 1 && TaskManager.getStatus(4) == 1) {
                                 this.assets.enterFunc(36, false);
                              }
                           }

                           if (mapIndex == 5) {
                              if (MazeGame.pathIndex == 0 && TaskManager.getStatus(5) == 1) {
                                 this.assets.showIntroPage(5);
                              }

                              if (MazeGame.pathIndex == 0 && TaskManager.getStatus(6) == 1 && GameScreen.scoreTable.getFlag(44) == 0) {
                                 this.assets.enterFunc(44, false);
                                 TaskManager.startTask(75);
                              }

                              if (MazeGame.pathIndex == MazeGame.path.length - 2 && GameScreen.scoreTable.getFlag(40) != 1 && TaskManager.getStatus(5) == 1) {
                                 this.assets.enterFunc(40, false);
                              }

                              if (MazeGame.pathIndex == MazeGame.path.length - 2 && TaskManager.getStatus(75) == 1) {
                                 TaskManager.completeTask(75);
                              }

                              if (MazeGame.pathIndex == MazeGame.path.length - 2 && TaskManager.getStatus(6) == 1) {
                                 this.assets.enterFunc(45, false);
                              }
                           }

                           if (mapIndex == 6) {
                              if (MazeGame.pathIndex == MazeGame.path.length - 2 && TaskManager.getStatus(7) == 1) {
                                 this.assets.enterFunc(49, false);
                              }

                              if (MazeGame.pathIndex == 0 && GameScreen.scoreTable.getFlag(87) == 0) {
                                 this.assets.enterFunc(87, false);
                              }
                           }

                           if (mapIndex == 7) {
                              if (MazeGame.pathIndex == 0 && GameScreen.scoreTable.getFlag(51) == 0) {
                                 this.assets.enterFunc(51, false);
                                 TaskManager.startTask(76);
                              }

                              if (MazeGame.pathIndex == MazeGame.path.length - 2 && GameScreen.scoreTable.getFlag(52) == 0) {
                                 this.assets.enterFunc(52, false);
                              }
                           }

                           if (mapIndex == 8) {
                              if (MazeGame.pathIndex == 0 && GameScreen.scoreTable.getFlag(54) == 0) {
                                 this.assets.enterFunc(54, false);
                              }

                              if (MazeGame.pathIndex == MazeGame.path.length - 2 && GameScreen.scoreTable.getFlag(55) == 0) {
                                 this.assets.enterFunc(55, false);
                              }
                           }

                           if (mapIndex == 9) {
                              if (MazeGame.pathIndex == 0 && GameScreen.scoreTable.getFlag(58) == 0) {
                                 this.assets.enterFunc(58, false);
                              }

                              if (MazeGame.pathIndex == MazeGame.path.length - 2 && TaskManager.getStatus(11) == 1) {
                                 this.assets.enterFunc(63, false);
                              }
                           }

                           if (mapIndex == 10) {
                              if (MazeGame.pathIndex == 0 && GameScreen.scoreTable.getFlag(71) == 0) {
                                 this.assets.enterFunc(71, false);
                              }

                              if (MazeGame.pathIndex == 1 && GameScreen.scoreTable.getFlag(72) == 0) {
                                 this.assets.enterFunc(72, false);
                              }

                              if (MazeGame.pathIndex == 2 && GameScreen.scoreTable.getFlag(73) == 0) {
                                 this.assets.enterFunc(73, false);
                              }

                              if (MazeGame.pathIndex == MazeGame.path.length - 2 && TaskManager.getStatus(13) == 1) {
                                 this.assets.enterFunc(74, false);
                              }
                           }

                           if (mapIndex == 11) {
                              if (MazeGame.pathIndex == 0 && GameScreen.scoreTable.getFlag(93) == 0) {
                                 this.assets.enterFunc(93, false);
                              }

                              if (MazeGame.pathIndex == MazeGame.path.length - 2 && GameScreen.scoreTable.getFlag(94) == 0) {
                                 this.assets.enterFunc(94, false);
                              }
                           }

                           mapView.centerOn(this.player.x, this.player.y);
                           break;
                     }
                     break;
                  case 5:
                     // Requesting mode 1 ends loading. The player's frame offset and limit are
                     // reapplied from the current MapView values.
                     this.requestMode(1);
                     this.player.setFrameOffset(MapView.scrollLimitX, MapView.scrollLimitY);
                     this.player.setMaxY(MapView.mapWidth);
                     break;
                  default:
                     break;
               }

               if (RoleSprites.enemyPublic == null) {
                  // The log records the step and map when enemyPublic is null, and the load does
                  // not stop.
                  Logger.logLine((new StringBuffer()).append("public is null loadPart=").append(loadStep).append(" mapdi").append(this.mode).toString());
               }
            }

            // loadStep only moves on once counter passes 10, and counter is then reset to 0. The
            // step body runs whenever counter is a multiple of ten, so one step can run more than
            // once before the next begins, and each step has to tolerate repeating.
            if (counter > 10) {
               ++loadStep;
               counter = 0;
            }

            drawBackground(graphics);
            break;
         case 5:
            GameCanvas.fillScreen(5930474);
            mapView.scrollMap(0, 40, -1);
            // lastSelected is clamped to the bounds of listTypes before the indexing below.
            if (this.lastSelected < 0) {
               this.lastSelected = 0;
            }

            if (this.lastSelected > this.listTypes.length - 1) {
               this.lastSelected = this.listTypes.length - 1;
            }

            if (this.listTypes[this.lastSelected] == 9) {
               mapView.scrollMap(0, 40, 14);
            }

            if (this.animTick / 5 % 6 == 0) {
               mapView.scrollMap(0, 40, 12);
            }

            if (this.animTick / 5 % 10 == 0) {
               mapView.scrollMap(0, 40, 13);
            }

            if ((this.animTick + 5) / 3 % 6 == 3) {
               mapView.scrollMap(0, 40, 15);
            }

            mapView.scrollMapDown(0, this.scrollStart / 2 % 2 == 0 ? 40 : 37, this.listTypes[this.lastSelected] + 20, 100);
            if (this.listTypes[this.lastSelected] != 9) {
               mapView.scrollMapDown(0, bobOffsets[this.animTick / 4 % bobOffsets.length] + 40, 14, 100);
            }

            if (this.listTypes[this.lastSelected] != 5) {
               mapView.scrollMapDown(0, bobOffsets[(this.animTick + 3) / 4 % bobOffsets.length] + 40, 16, 100);
            }

            if (this.listTypes[this.lastSelected] != 1) {
               // For type 0 the level label reads "0-10级". Any other type t reads (t-1)*10 to
               // t*10, so type 4 gives "30-40级", and type 1 gets no label. The label sits 25 px
               // above the map's anchor, or 21 px below it for types 6 and 11. For type 8 the x
               // offset cancels to 0.
               MazeGame.drawOutlinedString(this.listTypes[this.lastSelected] == 0 ? "0-10级" : (this.listTypes[this.lastSelected] - 1) * 10 + "-" + this.listTypes[this.lastSelected] * 10 + "级", 16383812, 6755334, this.labelX[this.listTypes[this.lastSelected]] + (this.listTypes[this.lastSelected] == 8 ? -this.labelX[this.listTypes[this.lastSelected]] : 0), this.labelY[this.listTypes[this.lastSelected]] + (this.listTypes[this.lastSelected] != 11 && this.listTypes[this.lastSelected] != 6 ? -25 : 21), this.listTypes[this.lastSelected] != 11 && this.listTypes[this.lastSelected] != 8 ? 33 : 36);
            }

            if (this.flashing) {
               // The flash runs in two-frame phases. Phases 0–1 redraw the map highlight, phase 2
               // is blank, phases 3–5 draw images 43, 44 and 122 stepping up 5 px each, and phase
               // 6 ends the flash.
               switch(this.flashFrame / 2) {
                  case 0:
                  case 1:
                     mapView.scrollMapClamped(0, 40, this.listTypes[this.lastSelected], 100);
                     break;
                  case 2:
                  default:
                     break;
                  case 3:
                     graphics.drawImage(RoleSprites.player.getImage(43), this.labelX[this.listTypes[this.lastSelected]], this.labelY[this.listTypes[this.lastSelected]] + 20, 3);
                     break;
                  case 4:
                     graphics.drawImage(RoleSprites.player.getImage(44), this.labelX[this.listTypes[this.lastSelected]], this.labelY[this.listTypes[this.lastSelected]] + 15, 3);
                     break;
                  case 5:
                     graphics.drawImage(RoleSprites.player.getImage(122), this.labelX[this.listTypes[this.lastSelected]], this.labelY[this.listTypes[this.lastSelected]] + 10, 3);
                     break;
                  case 6:
                     this.flashing = false;
               }

               ++this.flashFrame;
            } else if (this.scrollStart / 3 % 2 == 0) {
               mapView.scrollMapClamped(0, 40, this.listTypes[this.lastSelected], 70);
            }

            this.scrollX += 40;
            ++this.scrollStart;
            ++this.animTick;
            if (!DialogManager.isActive()) {
               switch(GameCanvas.currentKey) {
                  case -4:
                  case 54:
                     // Stepping right onto a map whose itemCounts2 entry is 0 is undone, so this
                     // key never lands on such a map.
                     if (this.lastSelected + 1 <= this.listSize - 1) {
                        ++this.lastSelected;
                        if (this.itemCounts2[this.listTypes[this.lastSelected]] == 0) {
                           --this.lastSelected;
                        }

                        this.scrollStart = 0;
                        this.scrollX = -200;
                        // The six-slot strip scrolls right when the selection comes within three
                        // of its right end. listScroll is capped at 6, so the strip ends at index
                        // 11. listTypes needs at least listScroll + 6 entries for the loop below.
                        if (Math.abs(this.listScroll + 5 - this.lastSelected) < 3 && this.listScroll < this.listSize - 6) {
                           ++this.listScroll;
                        }

                        if (this.listScroll > 6) {
                           this.listScroll = 6;
                        }
                     }
                     break;
                  case -3:
                  case 52:
                     if (this.lastSelected - 1 >= 0) {
                        --this.lastSelected;
                        this.scrollStart = 0;
                        this.scrollX = -200;
                        if (Math.abs(this.listScroll - this.lastSelected) < 3) {
                           --this.listScroll;
                        }

                        if (this.listScroll < 0) {
                           this.listScroll = 0;
                        }
                     }
               }

               // Key 53 confirms at once, but -5 only counts after animTick passes 5, because &&
               // binds tighter than ||.
               if (this.animTick > 5 && GameCanvas.currentKey == -5 || GameCanvas.currentKey == 53) {
                  // Only maps whose itemCounts2 entry is exactly 1 can be entered. Confirming sets
                  // the target map and the locked flag, so the loader treats the load as a first
                  // entry and builds a new path.
                  if (this.itemCounts2[this.listTypes[this.lastSelected]] == 1) {
                     this.requestMode(4);
                     this.setMode(this.listTypes[this.lastSelected]);
                     this.setLocked(true);
                  } else {
                     DialogManager.show("场景尚未开启", -1);
                  }
               }
            }

            // scrollX is set to -200 on each selection change and climbs 40 per frame until it is
            // clamped at 0 here. The slide-in therefore takes five frames.
            if (this.scrollX > 0) {
               this.scrollX = 0;
            }

            this.panel.drawFixedBox(graphics, 120, 248, GameScreen.getSampleWidth() << 2, 18, 9286);
            MazeGame.drawOutlinedString(this.mapNames[this.listTypes[this.lastSelected]], 16383812, 6755334, 120, 268, 33);
            this.panel.drawFixedBox(graphics, 120, 280, 180, 38, 9286);
            SpriteDraw.drawTransformed(HudPainter.uiTwoSheet.getImage(41), 2 + bobOffsets[this.animTick % 4], 278, 2);
            SpriteDraw.drawTransformed(HudPainter.uiTwoSheet.getImage(41), 211 - bobOffsets[this.animTick % 4], 278, 0);

            for(int slot = this.listScroll; slot < this.listScroll + 6; ++slot) {
               if (slot == this.lastSelected) {
                  graphics.drawImage(HudPainter.uiTwoSheet.getImage(18), 45 + 30 * (slot - this.listScroll), 295, 3);
               }

               // Open maps are drawn with shade -1 and the rest with 127. Numbers of 10 and up
               // shift 6 px left.
               HudPainter.drawImageNumber(HudPainter.uiSheet.getShaded(24, (byte)(this.itemCounts2[this.listTypes[slot]] == 1 ? -1 : 127)), 45 + 30 * (slot - this.listScroll) - (slot > 8 ? 6 : 0), 295, slot + 1, 3, 11);
            }

            DialogManager.paint(graphics);
            break;
         case 6:
            mapView.scrollMapUp(0, 0);

            for(int row = -1; row <= MapView.updateTileRows(); ++row) {
               BattleEffects.renderRow(row);
               if (this.player.computeColumn() == row) {
                  this.player.draw();
               }
            }

            // overview of the maze rooms
            int left = 120 - 4 * this.panelSize / 2;
            // left and top centre a square of 4 * panelSize on (120, 160). With panelSize 40, both
            // come out at 40.
            int top = 160 - 4 * this.panelSize / 2;
            int cell = 40;
            graphics.setColor(0);
            graphics.fillRect(left - 4, top - 3, 168, 160);
            this.panel.drawBox(graphics, left + 80, top, 160, 160, false);
            if (this.mode == 1) {
               graphics.drawImage(HudPainter.uiTwoSheet.getImage(35), left + 80 + cell / 2, top + 80 + cell / 2, 3);
            } else {
               graphics.setColor(177549);

               for(int from = 0; from < MazeGame.path.length - 1; ++from) {
                  for(int to = from + 1; to < MazeGame.path.length; ++to) {
                     int fromCell = MazeGame.path[from];
                     int toCell = MazeGame.path[to];
                     boolean adjacent;
                     // The pair made of the first path room and the second-to-last one is never
                     // joined, even when their cells touch.
                     if (fromCell != MazeGame.path[0] || toCell != MazeGame.path[MazeGame.path.length - 2]) {
                        // Cells are numbered row by row in a grid 4 wide. A difference of 1 is a
                        // horizontal neighbour unless it wraps from column 3 into column 0 of the
                        // next row, as with cells 3 and 4. A difference of 4 is the cell directly
                        // below.
                        if (Math.abs(toCell - fromCell) == 1) {
                           if ((toCell % 4 != 3 || fromCell % 4 != 0) && (fromCell % 4 != 3 || toCell % 4 != 0)) {
                              adjacent = true;
                           } else {
                              adjacent = false;
                           }
                        } else if (Math.abs(toCell - fromCell) == 4) {
                           adjacent = true;
                        } else {
                           adjacent = false;
                        }
                     } else {
                        adjacent = false;
                     }

                     if (adjacent) {
                        // A corridor counts as reached once either end has been visited, or when
                        // one end is the current room and the other is visited.
                        boolean reached = this.unlocked[from] && from == MazeGame.pathIndex || this.unlocked[to] && to == MazeGame.pathIndex || this.unlocked[from] && this.unlocked[to] || this.unlocked[to] && from == MazeGame.pathIndex || this.unlocked[from] && to == MazeGame.pathIndex;
                        // Lines are drawn only between consecutive path entries or to the entry at
                        // pathLength. Rooms that touch but are not linked along the path stay
                        // unconnected.
                        if (reached && (Math.abs(to - from) <= 1 || from == MazeGame.pathLength || to == MazeGame.pathLength)) {
                           // Cell c is centred at column c % 4 and row c / 4, each 40 px. Cell 6
                           // lands at (left + 100, top + 60).
                           graphics.drawLine(left + MazeGame.path[from] % 4 * cell + cell / 2, top + MazeGame.path[from] / 4 * cell + cell / 2, left + MazeGame.path[to] % 4 * cell + cell / 2, top + MazeGame.path[to] / 4 * cell + cell / 2);
                        }
                     }
                  }
               }

               for(int room = 0; room < MazeGame.path.length; ++room) {
                  if (this.unlocked[room] || room == MazeGame.pathIndex) {
                     graphics.drawImage(HudPainter.uiTwoSheet.getImage(36), left + MazeGame.path[room] % 4 * cell + cell / 2, top + MazeGame.path[room] / 4 * cell + cell / 2, 3);
                  }

                  // The current room's marker blinks two frames on and two frames off.
                  if (room == MazeGame.pathIndex && this.cursorFrame2 / 2 % 2 == 1) {
                     graphics.drawImage(HudPainter.uiTwoSheet.getImage(35), left + MazeGame.path[room] % 4 * cell + cell / 2, top + MazeGame.path[room] / 4 * cell + cell / 2, 3);
                  }

                  if (room == MazeGame.path.length - 2) {
                     graphics.drawImage(HudPainter.uiTwoSheet.getImage(34), left + MazeGame.path[room] % 4 * cell + cell / 2, top + MazeGame.path[room] / 4 * cell + cell / 2, 3);
                  }
               }

               ++this.cursorFrame2;
               // Masking keeps the counter in 0–4095 so it cannot overflow. 4096 is a multiple of
               // 4, so the blink keeps its rhythm across the wrap.
               this.cursorFrame2 &= 4095;
            }

            graphics.setColor(65535);
            MazeGame.drawOutlinedString("按0键返回游戏", 7059183, 1654123, 120, 280, 33);
            if (GameCanvas.currentKey == 48 || GameCanvas.currentKey == -7) {
               this.requestMode(1);
            }
            break;
         case 8:
            mapView.scrollMapUp(0, 0);
            this.player.draw();
            mapView.scrollMap(0, 0, 45);
            if (HudPainter.menuOpen) {
               this.panel.paintMenu(graphics, HudPainter.menuX, HudPainter.menuY, HudPainter.menuAlign, HudPainter.menuSelected);
               switch(MazeGame.pickValue()) {
                  case -7:
                     HudPainter.menuOpen = false;
                     this.requestMode(1);
                     break;
                  case -6:
                  case -5:
                  case 53:
                     // each menu entry's action is packed as 4 bits
                     if ((this.packedLabels >> (HudPainter.menuSelected << 2) & 15) == 4) {
                        this.requestMode(1);
                     }

                     HudPainter.menuOpen = false;
                     // cooldownTimer keeps the chosen entry's 4-bit action code for drawItem. For
                     // example, menuSelected 2 shifts by 8 and picks bits 8–11. Code 3 needs an
                     // item of kind 0 and type 9. When none exists, the code becomes 100.
                     this.cooldownTimer = this.packedLabels >> (HudPainter.menuSelected << 2) & 15;
                     if (this.cooldownTimer == 3) {
                        for(int i = 0; i < this.items.length; ++i) {
                           if (this.items[i] != null && this.items[i].getKind() == 0 && this.items[i].getType() == 9) {
                              this.selectedItemIndex = i;
                              // This return skips the wrapIndex step below for this frame. The
                              // confirm key does not change menuSelected, so it stays in range.
                              return;
                           }
                        }

                        DialogManager.show("缺少强化石！", -1);
                        this.cooldownTimer = 100;
                     }
                     break;
                  case -2:
                  case 56:
                     ++HudPainter.menuSelected;
                     break;
                  case -1:
                  case 50:
                     --HudPainter.menuSelected;
                     break;
                  default:
                     break;
               }

               HudPainter.menuSelected = GameScreen.wrapIndex(HudPainter.menuSelected, this.labelCount - 1);
            } else {
               this.drawItem(graphics, this.cooldownTimer);
            }
            break;
         case 10:
            if (GameScreen.kcSprites != null) {
               GameScreen.kcSprites.getImage(22);
               if (GameScreen.kcSprites.image != null) {
                  graphics.drawImage(GameScreen.kcSprites.image, 120, 40, 17);
               }
            }

            HudPainter.drawTileRow(graphics, 120, 40, 240, true);
            HudPainter.drawTileRow(graphics, 120, 221, 240, false);
            // Fade-in: alpha falls 100, 80, 60, 40, 20 over five frames before the text starts.
            if (this.active) {
               SpriteDraw.fillAlpha(0, 0, 240, 320, 0, 100 - this.menuOffset * 20);
               ++this.menuOffset;
               if (this.menuOffset > 4) {
                  this.active = false;
               }
            } else {
               if (GameCanvas.currentKey == -7) {
                  this.assets.enterFunc(0, false);
                  this.requestMode(11);
               }

               if (this.busy) {
                  MazeGame.drawTextWithCursor(graphics, GameScreen.imageC.getText(this.animFrame), GameScreen.imageC.getText(this.animFrame).length(), 120, 245, 180 / GameScreen.getSampleWidth());
                  ++this.menuOffset;
                  if (this.menuOffset > 15) {
                     this.busy = false;
                     this.menuSelection = 0;
                     ++this.animFrame;
                  }

                  // After the last page, entry event 0 runs and mode 11 is requested. Key -7 jumps
                  // there at once.
                  if (this.animFrame > GameScreen.imageC.count - 1) {
                     this.assets.enterFunc(0, false);
                     this.requestMode(11);
                  }

                  graphics.drawImage(HudPainter.uiTwoSheet.getImage(12), 235, 315, 40);
               } else {
                  // Text is revealed one character every other frame. Once the page is complete,
                  // busy holds it for 16 frames before moving to the next page.
                  MazeGame.drawTextWithCursor(graphics, GameScreen.imageC.getText(this.animFrame), this.menuSelection, 120, 245, 180 / GameScreen.getSampleWidth());
                  if (this.menuOffset % 2 == 1) {
                     ++this.menuSelection;
                  }

                  if (this.menuSelection > GameScreen.imageC.getText(this.animFrame).length()) {
                     this.busy = true;
                     this.menuOffset = 0;
                  }

                  graphics.drawImage(HudPainter.uiTwoSheet.getImage(12), 235, 315, 40);
                  ++this.menuOffset;
               }
            }
            break;
         case 12:
            if (!MazeGame.storyShown) {
               this.assets.storyData.setAnimation(325);
               this.assets.storyData.draw(0, 0, -1, -1, 100);
               HudPainter.drawTileRow(graphics, 120, 40, 240, true);
               HudPainter.drawTileRow(graphics, 120, 258, 240, false);
               if (!MazeGame.storyPaused) {
                  if (this.active) {
                     SpriteDraw.fillAlpha(0, 0, 240, 320, 0, 100 - this.menuOffset * 20);
                     ++this.menuOffset;
                     if (this.menuOffset > 4) {
                        this.active = false;
                     }
                  } else {
                     if (GameCanvas.currentKey == -7) {
                        this.assets.closeStory();
                     }

                     // Paging works as in mode 10, but the end of the pages or key -7 closes the
                     // story instead.
                     if (this.busy) {
                        MazeGame.drawTextWithCursor(graphics, GameScreen.imageC.getText(this.animFrame), GameScreen.imageC.getText(this.animFrame).length(), 120, 245, 180 / GameScreen.getSampleWidth());
                        ++this.menuOffset;
                        if (this.menuOffset > 15) {
                           this.busy = false;
                           this.menuSelection = 0;
                           ++this.animFrame;
                        }

                        if (this.animFrame > GameScreen.imageC.count - 1) {
                           this.assets.closeStory();
                        }

                        graphics.drawImage(HudPainter.uiTwoSheet.getImage(12), 235, 315, 40);
                     } else {
                        MazeGame.drawTextWithCursor(graphics, GameScreen.imageC.getText(this.animFrame), this.menuSelection, 120, 245, 180 / GameScreen.getSampleWidth());
                        if (this.menuOffset % 2 == 1) {
                           ++this.menuSelection;
                        }

                        if (this.menuSelection > GameScreen.imageC.getText(this.animFrame).length()) {
                           this.busy = true;
                           this.menuOffset = 0;
                        }

                        graphics.drawImage(HudPainter.uiTwoSheet.getImage(12), 235, 315, 40);
                        ++this.menuOffset;
                     }
                  }
               }
            }
            break;
         case 13:
            mapView.scrollMapUp(0, 0);

            for(int row = -1; row <= MapView.updateTileRows(); ++row) {
               BattleEffects.renderRow(row);
               if (this.player.computeColumn() == row) {
                  this.player.draw();
               }
            }

            SpriteDraw.fillAlpha(0, 0, 240, 320, 0, 70);
            switch(MazeGame.pickValue()) {
               case -7:
               case -6:
                  this.requestMode(1);
                  break;
               case -5:
               case 53:
                  // The fire key acts on the highlighted line: 0 adds 10000 gold, 1 gains one
                  // level, 2 reloads map 1.
                  switch(this.menuChoice) {
                     case 0:
                        this.player.addGold(10000);
                        break;
                     case 1:
                        this.player.gainLevel(1, false);
                        break;
                     case 2:
                        this.requestMode(4);
                        this.setMode(1);
                        break;
                     default:
                        break;
                  }
                  break;
               case -2:
               case 56:
                  ++this.menuChoice;
                  break;
               case -1:
               case 50:
                  --this.menuChoice;
                  break;
               default:
                  break;
            }

            // menuChoice is wrapped with upper index 2, matching the three lines drawn below.
            this.menuChoice = GameScreen.wrapIndex(this.menuChoice, 2);

            for(int line = 0; line < 3; ++line) {
               switch(line) {
                  case 0:
                     graphics.setColor(0 == this.menuChoice ? 390633 : 16777215);
                     graphics.drawString("加10000金币", 120, 110, 33);
                     break;
                  case 1:
                     graphics.setColor(1 == this.menuChoice ? 390633 : 16777215);
                     graphics.drawString("升级", 120, 128, 33);
                     break;
                  default:
                     graphics.setColor(2 == this.menuChoice ? 390633 : 16777215);
                     graphics.drawString("回主城", 120, 146, 33);
               }
            }

            graphics.setColor(16777215);
            graphics.drawString("返回游戏", 235, 315, 40);
            graphics.drawString("杀死敌人", 5, 315, 36);
            break;
         case 15:
            if (this.confirmOpen) {
               if (DialogManager.isDismissed()) {
                  this.confirmOpen = false;
                  this.requestMode(1);
               } else if (DialogManager.isAccepted()) {
                  this.confirmOpen = false;
                  // Exactly 10000 gold is refused. Only more than that completes the purchase of
                  // Equipment for selectedCity.
                  if (this.player.getGold() <= 10000) {
                     DialogManager.show("金钱不足！", -1);
                  } else {
                     DialogManager.show("购买成功！", -1);
                     this.player.spendGold(-10000);
                     this.obtainItem(Equipment.create(this.selectedCity), 1, false);
                  }
               }
            } else if (!DialogManager.isActive()) {
               this.confirmOpen = false;
               // With no dialog active, the screen returns to mode 1 on the fifth such frame.
               if (this.dialogTicks > 3) {
                  this.requestMode(1);
               }

               ++this.dialogTicks;
            }

            mapView.scrollMap(0, 0, -1);
            this.drawCursor(false);

            for(int row = 18; row <= MapView.updateTileRows(); ++row) {
               mapView.drawRow(row);
               if (this.player.computeColumn() == row) {
                  this.player.draw();
               }

               if (this.targetY / 8 == row) {
                  this.drawCursor(true);
               }
            }

            mapView.scrollMap(0, 0, 45);
            this.panel.drawScorePanel(graphics, 10, 25, this.player.getHpDamage() * 100 / (this.player.getHp() + this.player.getHpDamage()), this.player.getMpUsed() * 100 / (this.player.getMpUsed() + this.player.getMp()), this.player.getLevel(), this.player.getHp(), this.player.getMp(), this.player.getExpPercent());
            graphics.drawImage(HudPainter.uiTwoSheet.getImage(37), 0, 320, 36);
            HudPainter.drawTitleBar(graphics, this.npcNames[this.mode]);
            DialogManager.paint(graphics);
            break;
         default:
            break;
      }

   }
}
