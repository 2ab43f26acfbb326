/*
 * Runs one scrolling map screen: the camera, the loaded TileMap and image banks, the waves of
 * creatures, dropped items and the animated map cells. The constructor fixes a 240×320 view and
 * calls loadLevel, which builds a TileMap and copies its size and the spawn-point count into
 * shared fields. Each frame, updateAll moves the camera toward the hero and resolves hits in both
 * directions between hero, skill effects and creatures. It then counts kills toward tasks, picks
 * up drops, spawns and respawns creatures, and runs the per-mode script once the wave is finished.
 * The draw methods convert world coordinates to screen coordinates through offsetX, offsetY and
 * scrollOffsetY.
 */
package app.game.map;

import app.effect.ActorSprite;
import app.effect.BattleEffects;
import app.effect.Creature;
import app.effect.RoleSprites;
import app.game.GameCanvas;
import app.game2.GameHost;
import app.game2.GameScreen;
import app.game2.HudPainter;
import app.game2.IntList;
import app.game2.MazeGame;
import app.game2.Settings;
import app.game2.TaskManager;
import app.item.Equipment;
import app.item.Potion;
import app.item.Stone;
import app.graphics.SpriteDraw;
import app.sprite.BinImageBank;

import javax.microedition.lcdui.Graphics;

/**
 * Camera, map size and image-bank fields are static, so every MapView shares them and the last
 * loadLevel or loadAssets call decides what the static helpers see.
 */
public final class MapView
{
  /**
   * Left edge of the camera in world pixels; screenX subtracts it and scrollX keeps it inside the
   * scroll bounds.
   */
  public static int offsetX = 0;
  /**
   * Top edge of the camera in world pixels; screenY subtracts it and scrollY clamps it to the map
   * height.
   */
  private static int offsetY = 0;
  /**
   * Set only by computeBlockRows.
   */
  private static int blockRows;
  /**
   * Copied from the TileMap in loadLevel; nothing here writes them otherwise.
   */
  public static int mapH, 
    mapW;
  /**
   * Both tile sizes are fixed at 24 by loadLevel.
   */
  public static int tileW;
  public static int tileH;
  /**
   * Number of whole tiles across the map, derived in loadLevel.
   */
  public static int cols;
  public static TileMap tileMap;

  /**
   * Chooses which frameX/frameY entry the currentFrame methods return: 0 gives entry 1, 1 gives 0,
   * 2 gives 3 and 3 gives 2.
   */
  public byte facing = 0;
  /**
   * actorCount is the size set by allocateFrames and is zeroed again by each loadLevel.
   */
  public int[] frameX = new int[4]; public int[] frameY = new int[4]; private int actorCount = 0; 
  /**
   * Counts type-9 cells that initSpriteEntry registered as spawn points; cleared by clearSprites
   * and resetSprites.
   */
  private int activeSpriteCount; 
  /**
   * Per-cell animation counters, indexed like the TileMap cell arrays, seeded by
   * GameCanvas.randomMask and kept to 16 bits in drawEffect.
   */
  private int[] spriteFrames; 
  /**
   * One ActorSprite per map cell, created only for cell types 8 and 13; other entries stay null.
   */
  private ActorSprite[] spriteImages;
  /**
   * Creatures of the current wave, one per spawn slot; null means the slot is empty. Slot 11 is
   * read as the wave leader, and the last one to three slots hold the boss group.
   */
  public Creature[] sprites;
  /**
   * Spawn-point coordinates added by initSpriteEntry; updateAll reads them back with getAt and
   * Integer.parseInt.
   */
  private IntList spawnXs = new IntList();
  private IntList spawnYs = new IntList();
  /**
   * The six drop lists are parallel: the same index in each describes one dropped item, so every
   * removal or clear must touch all six.
   */
  public IntList dropTypes;
  public IntList dropKinds;
  public IntList dropArgs;
  public IntList dropValues;
  public IntList dropXs;
  public IntList dropYs;
  /**
   * Creatures spawned in this wave, respawns included; forced to twice the wave size when the wave
   * is ended early.
   */
  private int spawnedTotal; 
  /**
   * Number of spawn points, taken from spawnXs at the end of loadLevel; it sizes sprites,
   * slotFills and spriteTimers.
   */
  private int spawnSlots;
  /**
   * How many times each slot has been filled; a slot stops respawning at 2, and isWaveFinished
   * needs 2 in every used slot.
   */
  private int[] slotFills;
  /**
   * Updates a slot's creature has spent in state 6; at 20 the slot may respawn.
   */
  private int[] spriteTimers;
  /**
   * Last result of the slot scan in isWaveFinished; it is kept when the scan finds no creature.
   */
  private boolean waveDone;
  /**
   * Counts updates after the leader's state-6 script falls through; it is zeroed on every update
   * in the spawning phase.
   */
  private int waveTimer = 0;
  /**
   * Cleared only in loadLevel, so at most one creature per loaded level gets the boss flag.
   */
  private boolean bossSpawned = false;
  /**
   * GameHost.elapsedSeconds() at the moment the "shengli" tune was started.
   */
  private int shengliTick = 0;
  private boolean shengliStarted = false;
  /**
   * When false, drawEffect stops after the first switch, so doors skip their arrows and speakers
   * skip their animation and markers.
   */
  private boolean active = true;

  /**
   * Bank opened by loadAssets under the map's name.
   */
  public static BinImageBank mapImages;
  /**
   * Parallel to bankIds, bankNames and bankFrameCounts; entries stay null until loadImagesFor or
   * loadExtraImages fills them.
   */
  private static BinImageBank[] imageBanks;
  private static int bankCount;
  private static int[] bankIds;
  private static String[] bankNames;
  /**
   * A null table passed to loadAssets keeps the previous mapTable.
   */
  public static int[] mapTable;
  public static int[] mapAttrs;
  private static int[] bankFrameCounts;
  /**
   * Drop animation counter, advanced once per drawRow call and wrapped below 4096.
   */
  private int animTick = 0;
  /**
   * Horizontal scroll bounds; loadLevel sets them to 0 and the map width.
   */
  public static int scrollMinX = 100, 
    scrollMaxX = 200;

  /**
   * The camera follows on updates where followCounter % followInterval is 0; with 1 that is every
   * update.
   */
  private int followInterval = 1; 
  private int followCounter = 0; 
  private boolean autoScroll = true;
  /**
   * Added by screenY only; isVisible does not include it.
   */
  public static int scrollOffsetY = 0;
  /**
   * Viewport rectangle in screen pixels, fixed by the constructor at 0, 0, 240, 320.
   */
  private static int viewX; private static int viewY; private static int viewWidth; private static int viewHeight;
  private GameHost game;
  
  /**
   * The view fields are set before loadLevel because scrollBuffer.refresh and the scroll clamps
   * read them. game is assigned afterwards, and loadLevel does not read it.
   */
  public MapView(int level, GameHost host)
  {
    viewX = 0;
    viewY = 0;
    viewWidth = 240;
    viewHeight = 320;
    loadLevel(level);
    game = host;
  }
  
  /**
   * Counts 8-pixel rows, the same row height drawRow uses for drops; for example, mapH 480 gives
   * 60.
   */
  public static int computeBlockRows() {
    blockRows = mapH / 8;
    return blockRows;
  }
  
  /**
   * Resets the per-level flags and replaces the shared TileMap. An exception from
   * TileMap.loadLevel is printed and loading continues with whatever width and height the new
   * TileMap holds.
   */
  public final void loadLevel(int level) {
    shengliStarted = false;
    bossSpawned = false;
    actorCount = 0;
    tileMap = new TileMap(this);
    
    try {
      tileMap.loadLevel(level);
    } catch (Exception e) { e.printStackTrace(); }
    // Copied after the load so the scroll bounds and tile counts below use the new map.
    mapH = tileMap.height;
    mapW = tileMap.width;
    // scrollMinX and scrollMaxX are the left and right horizontal bounds in scrollX.
    scrollMinX = 0;
    // The scroll buffer is refreshed only for maps with a grid; the scroll methods make the same
    // check.
    scrollMaxX = tileMap.width;if (tileMap.hasGrid) tileMap.scrollBuffer.refresh();
    
    tileW = 24;
    tileH = 24;
    
    // Integer division drops a partial column; a 730-pixel-wide map gives 30.
    cols = tileMap.width / tileW;
    
    // spawnXs is not cleared here, so spawnSlots counts every spawn point added since the last
    // clearSprites or resetSprites, including those that initSpriteEntry registered during this
    // load.
    spawnSlots = spawnXs.size(); }
  
  /**
   * Same result as isVisible.
   */
  public static boolean isOnScreen(int x, int y, int w, int h) {
    return isVisible(x, y, w, h);
  }
  
  public static int toScreenX(int worldX) { return screenX(worldX);
  }
  
  public static int toScreenY(int worldY) { return screenY(worldY);
  }
  
  public static int getViewX() { return viewX; }
  public static int getViewY() {
    return viewY;
  }
  
  public static int getViewWidth() { return viewWidth; }
  public static int getViewHeight() {
    return viewHeight;
  }
  
  public static int getCameraX() { return offsetX; }
  public static int getCameraY() {
    return offsetY;
  }
  
  /**
   * Empties the wave and its spawn points and resets waveDone and spawnedTotal. Drops,
   * spriteImages, slotFills and bossSpawned are left as they are.
   */
  public final void clearSprites()
  {
    if (sprites != null) {
      for (int i = 0; i < sprites.length; i++) {
        sprites[i] = null;
      }
    }
    sprites = null;
    activeSpriteCount = 0;

    spawnXs.clear();
    spawnYs.clear();
    
    waveDone = false;
    spawnedTotal = 0;
  }
  

  /**
   * Like clearSprites, but also drops the cell ActorSprites and clears the drop lists; waveDone
   * and spawnedTotal keep their values.
   */
  public final void resetSprites()
  {
    if (sprites != null) {
      for (int i = 0; i < sprites.length; i++) {
        sprites[i] = null;
      }
    }
    sprites = null;
    spriteImages = null;
    activeSpriteCount = 0;
    spawnXs.clear();
    spawnYs.clear();
    resetDrops();
  }
  
  /**
   * Each listed stage draws one of two creature kinds on randomRange(0, 1); stage 4 gives kind 7
   * or 8, and stages 9 and 11 share 35 and 36. Stage 1 and any unlisted stage fall to the last
   * line, which gives 1 or 0.
   */
  private static byte pickEnemyKind(int stage) {
    switch (stage) {
    case 0: 
      return (byte)(GameCanvas.randomRange(0, 1) == 1 ? 3 : 4);
    case 2: 
      return (byte)(GameCanvas.randomRange(0, 1) == 1 ? 0 : 2);
    case 3: 
      return (byte)(GameCanvas.randomRange(0, 1) == 1 ? 5 : 6);
    case 4: 
      return (byte)(GameCanvas.randomRange(0, 1) == 1 ? 7 : 8);
    case 5: 
      return (byte)(GameCanvas.randomRange(0, 1) == 1 ? 9 : 1);
    case 6: 
      return (byte)(GameCanvas.randomRange(0, 1) == 1 ? 30 : 31);
    case 7: 
      return (byte)(GameCanvas.randomRange(0, 1) == 1 ? 25 : 32);
    case 8: 
      return (byte)(GameCanvas.randomRange(0, 1) == 1 ? 33 : 34);
    case 9: 
    case 11: 
      return (byte)(GameCanvas.randomRange(0, 1) == 1 ? 35 : 36);
    case 10: 
      return (byte)(GameCanvas.randomRange(0, 1) == 1 ? 40 : 39); }
    return (byte)(GameCanvas.randomMask(0) == 1 ? 1 : 0);
  }
  
  /**
   * True for stages 6 to 11; passed to every Creature built in updateAll.
   */
  private static boolean isLateStage(int stage)
  {
    switch (stage) {
    case 6: case 7: case 8: case 9: case 10: 
    case 11: 
      return true;
    }
    return false;
  }
  

  /**
   * Sorts a TileMap cell by its type. Types 13 and 8 get an ActorSprite at the cell position, and
   * type 9 becomes a spawn point. spriteImages must already hold more than index entries, so
   * allocateFrames has to run first.
   */
  public final void initSpriteEntry(int index)
  {
    if (tileMap.cellTypes[index] == 13) {
      System.out.println("inti dh");
      spriteImages[index] = new ActorSprite((byte)3, tileMap.cellXs[index], tileMap.cellYs[index]);
    }
    if (tileMap.cellTypes[index] == 8) {
      spriteImages[index] = new ActorSprite((byte)0, tileMap.cellXs[index], tileMap.cellYs[index]);
    }
    if (tileMap.cellTypes[index] == 9) {
      activeSpriteCount += 1;
      spawnXs.add(tileMap.cellXs[index]);
      spawnYs.add(tileMap.cellYs[index]);
    }
  }
  

  /**
   * Replaces both per-cell arrays with count entries; any ActorSprites made earlier are dropped.
   */
  public final void allocateFrames(int count)
  {
    actorCount = count;
    spriteImages = null;
    spriteImages = new ActorSprite[actorCount];
    spriteFrames = new int[actorCount];
    for (int i = 0; i < actorCount; i++)
      spriteFrames[i] = GameCanvas.randomMask(actorCount);
  }
  
  /**
   * Draws one map cell of the given type at screen position drawX, drawY and advances that cell's
   * counter. Types 2 to 5 are doors with arrows, 7 and 8 are animations, and 31 to 39 are speakers
   * that show a talk bubble near the hero or a task marker.
   */
  public final void drawEffect(int type, int drawX, int drawY, int index) {
    int heroX = game.player.posX;
    int heroY = game.player.posY;
    
    switch (type) {
    // In modes where inRange(0, 11, mode) holds, except mode 1, a door draws nothing in the
    // second-to-last room or when its neighbour is closed. Type 2 checks neighborOpen[2], 3 checks
    // [3], 4 checks [0] and 5 checks [1].
    case 2: 
      if ((MazeGame.inRange(0, 11, game.mode)) && (game.mode != 1) && (
        (MazeGame.pathIndex == MazeGame.path.length - 2) || (!MazeGame.neighborOpen[2])))
        return;
      break;
    case 3: 
      if ((MazeGame.inRange(0, 11, game.mode)) && (game.mode != 1) && (
        (MazeGame.pathIndex == MazeGame.path.length - 2) || (!MazeGame.neighborOpen[3])))
        return;
      break;
    case 4: 
      if ((MazeGame.inRange(0, 11, game.mode)) && (game.mode != 1) && (
        (MazeGame.pathIndex == MazeGame.path.length - 2) || (!MazeGame.neighborOpen[0])))
        return;
      break;
    case 5: 
      if ((MazeGame.inRange(0, 11, game.mode)) && (game.mode != 1) && (
        (MazeGame.pathIndex == MazeGame.path.length - 2) || (!MazeGame.neighborOpen[1])))
        return;
      break;
    case 7: 
      // Cycles through five groups from 857, changing group on every call.
      RoleSprites.roleGroups.loadGroup(857 + spriteFrames[index] % 5);
      RoleSprites.roleGroups.drawGroupFrame(drawX, drawY, 3, 0, -1, 100);
      spriteFrames[index] += 1;
      break;
    case 8: 
      spriteImages[index].update();
      spriteImages[index].draw();
      break;
    }
    
    // Keeps the counter in 0..65535; 65536 becomes 0. The divisions below stay non-negative
    // because of this.
    spriteFrames[index] &= 65535;
    
    if (!active) { return;
    }
    int k;
    switch (type) {
    case 2: case 3: case 4: case 5: 
      // Arrows show when the screen is idle and the room is open: outside the checked modes, in
      // mode 1, once the wave is finished, or when this path index is unlocked. isWaveFinished can
      // change wave state as a side effect.
      if ((!game.screen.isBusy()) && (
        (!MazeGame.inRange(0, 11, game.mode)) || (game.mode == 1) || (isWaveFinished()) || (game.unlocked[MazeGame.pathIndex])))
      {
        // The misc bank is loaded on first use and shared through RoleSprites.
        if (RoleSprites.mapMisc == null) {
          try {
            RoleSprites.mapMisc = new BinImageBank("mapmisc", 16, 16);
            RoleSprites.mapMisc.closeStream();
          } catch (Exception e) {
            e.printStackTrace();
          }
        }
        
        // The frame alternates 14 and 15 every two calls, and the mirror transform is on for two
        // of every four steps. Counters 0, 2, 4 and 6 give frame 14 transform 0, 15/0, 14/2 and
        // 15/2.
        k = spriteFrames[index] / 2 % 2 + 14;
        int transform = spriteFrames[index] / 2 % 4 > 1 ? 2 : 0;
        
        // Net shift of 20 left and 9 up from the cell origin.
        SpriteDraw.drawImage(RoleSprites.mapMisc.loadFrame(k), drawX - 40 + 20, drawY - 21 + 12, transform);
        spriteFrames[index] += 1;
      }
      break;
    // Each speaker shows each frame for two calls, counter/2 modulo its frame count; type 35, for
    // example, runs groups 907 to 914.
    case 31: 
      RoleSprites.roleGroups.loadGroup(866 + spriteFrames[index] / 2 % 15);
      RoleSprites.roleGroups.drawGroupFrame(drawX + 17, drawY + 40, 3, 0, -1, 100);spriteFrames[index] += 1;
      break;
    case 32: 
      RoleSprites.roleGroups.loadGroup(897 + spriteFrames[index] / 2 % 4);
      RoleSprites.roleGroups.drawGroupFrame(drawX + 14, drawY + 41, 3, 0, -1, 100);spriteFrames[index] += 1;
      break;
    case 33: 
      RoleSprites.roleGroups.loadGroup(901 + spriteFrames[index] / 2 % 4);
      RoleSprites.roleGroups.drawGroupFrame(drawX + 10, drawY + 40, 3, 2, -1, 100);spriteFrames[index] += 1;
      break;
    case 34: 
      RoleSprites.roleGroups.loadGroup(862 + spriteFrames[index] / 2 % 4);
      RoleSprites.roleGroups.drawGroupFrame(drawX + 11, drawY + 42, 3, 0, -1, 100);spriteFrames[index] += 1;
      break;
    case 35: 
      RoleSprites.roleGroups.loadGroup(907 + spriteFrames[index] / 2 % 8);
      RoleSprites.roleGroups.drawGroupFrame(drawX + 13, drawY + 44, 3, 2, -1, 100);spriteFrames[index] += 1;
      break;
    case 38: 
      RoleSprites.roleGroups.loadGroup(915 + spriteFrames[index] / 2 % 2);
      RoleSprites.roleGroups.drawGroupFrame(drawX + 15, drawY + 35, 3, 0, -1, 100);spriteFrames[index] += 1;
      break;
    case 36: 
      RoleSprites.roleGroups.loadGroup(945 + spriteFrames[index] / 2 % 4);
      RoleSprites.roleGroups.drawGroupFrame(drawX + 11, drawY + 43, 3, 0, -1, 100);spriteFrames[index] += 1;
      break;
    case 37: 
      RoleSprites.roleGroups.loadGroup(960 + spriteFrames[index] / 2 % 8);
      RoleSprites.roleGroups.drawGroupFrame(drawX + 13, drawY + 59, 3, 2, -1, 100);spriteFrames[index] += 1;
      break;
    case 39: 
      // Speaker 39 appears only once plot flag 50 is 1; the next switch returns early for it
      // otherwise.
      if (GameScreen.plotFlags.get(50) == 1) {
        RoleSprites.roleGroups.loadGroup(917 + spriteFrames[index] / 2 % 26);
        RoleSprites.roleGroups.drawGroupFrame(drawX + 15, drawY + 35, 3, 0, -1, 100);
        spriteFrames[index] += 1;
      }
      break;
    }
    // Either a talk bubble or a task marker is drawn, never both, since the bubble path returns.
    switch (type) {
    case 31: case 32: case 33: case 34: case 35: case 36: 
    case 37: case 38: case 39: 
      if ((type == 39) && (GameScreen.plotFlags.get(50) != 1)) {
        return;
      }
      // horizontal offset of the speaker from its cell origin
      switch (type) {
      case 31: 
        k = 24;
        break;
      case 32: 
      case 33: 
        k = 14;
        break;
      case 34: 
      case 36: 
        k = 11;
        break;
      case 35: 
      case 37: 
        k = 13;
        break;
      case 38: 
        k = 15;
        break;
      case 39: 
        k = 16;
        break;
      default: 
        k = 0;
      }
      
      // The hero must be within 24 pixels horizontally of the cell x plus the speaker offset. For
      // type 31 at cell x 300, hero x 340 gives 340-24-300 = 16, which counts as near.
      if (Math.abs(heroX - k - tileMap.cellXs[index]) < 25) {
        // vertical offset of the speaker from its cell origin
        switch (type) {
        case 31: 
          k = 40;
          break;
        case 32: 
        case 33: 
          k = 41;
          break;
        case 34: 
          k = 42;
          break;
        case 35: 
          k = 44;
          break;
        case 36: 
          k = 43;
          break;
        case 37: 
          k = 59;
          break;
        case 38: 
          k = 35;
          break;
        case 39: 
          k = 43;
          break;
        default: 
          k = 0;
        }
        
        // Near on both axes: draw the bubble with one, two or three dots changing every two calls,
        // bobbing by one pixel. setSelected then records the speaker type in the game, and the
        // return skips the marker.
        if (Math.abs(heroY - k - tileMap.cellYs[index]) < 20) {
          // Anchor 33 is HCENTER | BOTTOM in lcdui Graphics; speaker 37 is drawn 14 pixels lower
          // throughout.
          GameCanvas.graphics.drawImage(HudPainter.uiTwoSheet.loadFrame(46), drawX, drawY + (type == 37 ? 14 : 0) + spriteFrames[index] / 2 % 2, 33);
          GameCanvas.graphics.setColor(0);
          GameCanvas.graphics.drawString(spriteFrames[index] / 2 % 3 == 0 ? "." : spriteFrames[index] / 2 % 3 == 1 ? ".." : "...", drawX - 5, drawY + (type == 37 ? 14 : 0) + spriteFrames[index] / 2 % 2 - 4, 36);
          game.setSelected(type);
          return;
        }
      }

      // task marker above the speaker
      if (game.buttonLists[(type - 31)].size() > 0)
      {
        // The first of this speaker's tasks with status 2, 1 or 0 decides the marker: source x 0,
        // 12 or 24 in frame 20. Tasks with other statuses are passed over, and if none matches, no
        // marker is drawn.
        for (int m = 0; m < game.buttonLists[(type - 31)].size(); m++)
        {
          if (TaskManager.taskStatus[game.buttonLists[(type - 31)].get(m)] == 2)
          {
            SpriteDraw.drawRegion(HudPainter.uiTwoSheet.loadFrame(20), drawX + 10, drawY - 5 + (type == 37 ? 14 : 0) + spriteFrames[index] / 2 % 2, 0, 0, 12, 16, 33);
            return;
          }
          else if (TaskManager.taskStatus[game.buttonLists[(type - 31)].get(m)] == 1)
          {
            SpriteDraw.drawRegion(HudPainter.uiTwoSheet.loadFrame(20), drawX + 10, drawY - 5 + (type == 37 ? 14 : 0) + spriteFrames[index] / 2 % 2, 12, 0, 12, 16, 33);
            return;
          }
          else if (TaskManager.taskStatus[game.buttonLists[(type - 31)].get(m)] == 0)
          {
            SpriteDraw.drawRegion(HudPainter.uiTwoSheet.loadFrame(20), drawX + 10, drawY - 5 + (type == 37 ? 14 : 0) + spriteFrames[index] / 2 % 2, 24, 0, 12, 16, 33);
            return;
          }
        }
      }
    }
  }
  
  /**
   * Draws creatures whose depth matches and whose state is not 6, so the caller can interleave
   * depths with other layers.
   */
  public final void paintLayer(Graphics graphics, int depth)
  {
    if (sprites == null) return;
    for (int i = 0; i < sprites.length; i++)
    {
      if ((sprites[i] != null) && (sprites[i].getDepth() == depth) && 
        (sprites[i].getState() != 6))
      {
        sprites[i].render(graphics);
        
        // A hit number stays up for five paints. The first uses style 1 and the second style 2.
        // The third to fifth use style 3, and the fifth also clears the hit flag by falling
        // through from case 4.
        if (sprites[i].isHitFlag()) {
          switch (sprites[i].getComboCount()) {
          case 0: 
            HudPainter.drawNumberAlt(screenX(sprites[i].posX), 
              screenY(sprites[i].posY - 50), 
              sprites[i].getLastHit(), 1);
            break;
          case 1: 
            HudPainter.drawNumberAlt(screenX(sprites[i].posX), 
              screenY(sprites[i].posY - 50), 
              sprites[i].getLastHit(), 2);
            break;
          case 4: 
            sprites[i].setHitFlag(false);
          default: 
            HudPainter.drawNumberAlt(screenX(sprites[i].posX), 
              screenY(sprites[i].posY - 50), 
              sprites[i].getLastHit(), 3);
          }
          
          // Counted on every paint while the flag is set; this counter moves the number through
          // its styles.
          sprites[i].setComboCount(sprites[i].getComboCount() + 1);
        }
      }
    }
  }
  
  /**
   * Rectangle overlap with the viewport, in camera-relative coordinates without scrollOffsetY.
   * With offsetX 90, x 100 and w 24, the left test is 34 > 0 and the right test is 10 < 240, so
   * the rectangle is visible horizontally.
   */
  public static boolean isVisible(int x, int y, int w, int h)
  {
    return (x - offsetX + w > viewX) && (x - offsetX < viewX + viewWidth) && (y - offsetY < viewY + viewHeight) && (y - offsetY + h > viewY);
  }
  
  public static int screenX(int worldX) {
    return worldX - offsetX;
  }
  
  public static int screenY(int worldY) {
    return worldY - offsetY + scrollOffsetY;
  }
  
  /**
   * Same lookup as findBank.
   */
  public static BinImageBank bankFor(int id) {
    return findBank(id);
  }
  


  /**
   * Returns the type of the first sprite rectangle strictly containing the point, or -1. A point
   * exactly on an edge is outside, and overlapping rectangles resolve in list order.
   */
  public final int findTriggerAt(int px, int py)
  {
    for (int i = 0; i < tileMap.spriteCount; i++) {
      if ((px > tileMap.spriteXs[i]) && 
        (px < tileMap.spriteXs[i] + tileMap.spriteWidths[i]) && 
        (py < tileMap.spriteYs[i] + tileMap.spriteHeights[i]) && 
        (py > tileMap.spriteYs[i]))
        return tileMap.spriteTypes[i];
    }
    return -1;
  }
  
  /**
   * Stores the given arrays as they are and sizes the bank slots from names. ids and frameCounts
   * must be at least as long as names. A null table keeps the earlier mapTable, but attrs always
   * replaces mapAttrs.
   */
  public static void loadAssets(String mapName, String[] names, int[] ids, int[] frameCounts, int[] table, int[] attrs, int[] extra)
  {
    bankNames = names;
    bankIds = ids;
    bankCount = bankNames.length;
    bankFrameCounts = frameCounts;
    imageBanks = new BinImageBank[bankCount];
    mapImages = new BinImageBank(mapName, 0, 0);
    if (table != null)
      mapTable = table;
    mapAttrs = attrs;
  }
  
  /**
   * Releases and nulls every loaded bank; the arrays and bankCount stay, so loadImagesFor can
   * refill them.
   */
  public static void unloadAssets() {
    if (imageBanks == null) {
      return;
    }
    for (int i = 0; i < bankCount; i++)
      if (imageBanks[i] != null)
      {
        imageBanks[i].release();
        imageBanks[i] = null;
      }
  }
  
  public static void loadExtraImages() {
    // Assumes at least nine banks were named in loadAssets.
    imageBanks[8] = new BinImageBank(bankNames[8], bankFrameCounts[8], bankFrameCounts[8]);
  }
  
  /**
   * Each group loads fixed slots: 0 loads 6, 1 loads 3 and 2, 2 loads 0 and 1, 3 loads 4, 4 loads
   * 5, and 5 loads 7. Every frame of each bank is fetched right after the stream is closed. An
   * unlisted group loads nothing.
   */
  public static void loadImagesFor(int group) { int i;
    switch (group) {
    case 0: 
      imageBanks[6] = new BinImageBank(bankNames[6], bankFrameCounts[6], bankFrameCounts[6] << 1);
      imageBanks[6].closeStream();
      for (i = 0; i < bankFrameCounts[6]; i++)
        imageBanks[6].loadFrame(i);
      imageBanks[6].clearData();
      break;
    case 1: 
      imageBanks[3] = new BinImageBank(bankNames[3], bankFrameCounts[3], bankFrameCounts[3] << 1);
      imageBanks[3].closeStream();
      imageBanks[2] = new BinImageBank(bankNames[2], bankFrameCounts[2], bankFrameCounts[2]);
      imageBanks[2].closeStream();
      for (i = 0; i < bankFrameCounts[3]; i++)
        imageBanks[3].loadFrame(i);
      for (i = 0; i < bankFrameCounts[2]; i++)
        imageBanks[2].loadFrame(i);
      imageBanks[2].clearData();
      break;
    case 2: 
      imageBanks[0] = new BinImageBank(bankNames[0], bankFrameCounts[0], bankFrameCounts[0] << 1);
      imageBanks[0].closeStream();
      imageBanks[1] = new BinImageBank(bankNames[1], bankFrameCounts[1], bankFrameCounts[1] << 1);
      imageBanks[1].closeStream();
      for (i = 0; i < bankFrameCounts[0]; i++)
        imageBanks[0].loadFrame(i);
      imageBanks[0].clearData();
      for (i = 0; i < bankFrameCounts[1]; i++)
        imageBanks[1].loadFrame(i);
      imageBanks[1].clearData();
      break;
    case 3: 
      imageBanks[4] = new BinImageBank(bankNames[4], bankFrameCounts[4], bankFrameCounts[4] << 1);
      imageBanks[4].closeStream();
      for (i = 0; i < bankFrameCounts[4]; i++)
        imageBanks[4].loadFrame(i);
      imageBanks[4].clearData();
      break;
    case 4: 
      imageBanks[5] = new BinImageBank(bankNames[5], bankFrameCounts[5], bankFrameCounts[5] << 1);
      imageBanks[5].closeStream();
      for (i = 0; i < bankFrameCounts[5]; i++)
        imageBanks[5].loadFrame(i);
      imageBanks[5].clearData();
      break;
    case 5: 
      imageBanks[7] = new BinImageBank(bankNames[7], bankFrameCounts[7], bankFrameCounts[7] << 1);
      imageBanks[7].closeStream();
      for (i = 0; i < bankFrameCounts[7]; i++)
        imageBanks[7].loadFrame(i);
      imageBanks[7].clearData();
      break;
    }
  }
  
  /**
   * Linear search by id. An unknown id falls back to bank 0, which is null until group 2 has been
   * loaded.
   */
  public static BinImageBank findBank(int id)
  {
    for (int i = 0; i < bankCount; i++) {
      if (bankIds[i] == id) {
        return imageBanks[i];
      }
    }
    return imageBanks[0];
  }
  
  /**
   * The row origin y is capped at offsetY before the TileMap draws layer 0 with the given group.
   */
  public final void drawMapLayer(int layer, int y, int group) {
    if (tileMap != null)
    {
      if (y > offsetY) {
        y = offsetY;
      }
      tileMap.drawLayer(0, y, group);
    }
  }
  

  /**
   * Draws the drops whose y falls in this 8-pixel row, so y 100 belongs to row 12. Gold, type 3,
   * cycles frames 22 to 24 on animTick, and every other type uses frame 21. The UI sheet is loaded
   * on first use.
   */
  public final void drawRow(int row)
  {
    if (HudPainter.uiTwoSheet == null) {
      try {
        HudPainter.uiTwoSheet = new BinImageBank("uitwo", 53, 53);
      } catch (Exception e) {
        e.printStackTrace();
      }
    }
    if (dropTypes != null) {
      for (int i = 0; i < dropTypes.size(); i++)
        if (dropYs.get(i) / 8 == row) {
          switch (dropTypes.get(i)) {
          case 3: 
            GameCanvas.graphics.drawImage(HudPainter.uiTwoSheet.loadFrame(
              22 + animTick % 3), screenX(dropXs.get(i)), screenY(dropYs.get(i)), 33);
            
            break;
          default: 
            GameCanvas.graphics.drawImage(HudPainter.uiTwoSheet.loadFrame(21), screenX(dropXs.get(i)), screenY(dropYs.get(i)), 33);
          }
          
        }
    }
    // Advances once per call, so drawing many rows in a frame speeds up the gold animation.
    animTick += 1;
    animTick &= 4095;
  }
  
  /**
   * y is replaced by offsetY only while offsetY is below 40.
   */
  public final void drawSpriteLayer(int layer, int y, int group, int alpha) {
    if (tileMap != null)
    {
      if (40 > offsetY) {
        y = offsetY;
      }
      tileMap.drawSprites(0, y, group, alpha);
    }
  }
  
  /**
   * Draws sprites at full value 100 and passes y through unchanged.
   */
  public final void drawSpriteGroup(int layer, int y, int group, int limit) {
    if (tileMap != null) {
      tileMap.drawSprites(0, y, group, 100);
    }
  }
  
  /**
   * y is replaced by offsetY only when offsetY is negative; group -1 is passed to the TileMap.
   */
  public final void drawBaseLayer(int layer, int y) {
    if (tileMap != null)
    {
      if (0 > offsetY) {
        y = offsetY;
      }
      tileMap.drawLayer(0, y, -1);
    }
  }
  
  /**
   * Scrolls by the distance from the view centre to the point, so both axes use their clamps. With
   * offsetX 0 and a 240-wide view, x 500 asks scrollX for +380.
   */
  public final void centerOn(int x, int y) {
    scrollX(x - (offsetX + viewX + (viewWidth >> 1)), true);
    scrollY(y - (offsetY + viewY + (viewHeight >> 1)), true);
  }
  
  /**
   * offsetX is clamped between scrollMinX - viewX and scrollMaxX - viewWidth - viewX. The
   * upper bound wins when the two cross. scrollBuffer gets the delta actually applied, not dx.
   */
  private void scrollX(int dx, boolean force) {
    int previousX = offsetX;
    offsetX += dx;
    
    if (offsetX < scrollMinX - viewX) {
      offsetX = scrollMinX - viewX;
    }
    if (offsetX >= scrollMaxX - viewWidth - viewX) {
      offsetX = (scrollMaxX - viewWidth - viewX);
    }
    
    // maps narrower than the view are centred
    if (scrollMaxX - scrollMinX < viewWidth) {
      // Example: a 200-pixel map clamps offsetX to 200-240 = -40, then adds 20 to reach -20, so
      // world x 0 draws at screen x 20.
      offsetX += (240 - (scrollMaxX - scrollMinX)) / 2;
    }
    
    if (Settings.smoothScroll) {
      // The buffer follows only with smooth scrolling on and a grid present.
      TileMap map = tileMap;int moved = offsetX - previousX;
      if (map.hasGrid)
        map.scrollBuffer.scrollX(moved);
    }
  }
  
  /**
   * Exceptions from scrollY are printed and dropped; followCamera uses this wrapper for the
   * vertical axis.
   */
  private void safeScrollY(int dy) { try {
      scrollY(dy, true);
    } catch (Exception e) { e.printStackTrace();
    }
  }
  
  /**
   * offsetY is clamped between -viewY and tileMap.height - viewHeight - viewY. On a map shorter
   * than the view, the upper bound wins.
   */
  private void scrollY(int dy, boolean force) {
    int previousY = offsetY;
    offsetY += dy;
    
    if (offsetY < -viewY) {
      offsetY = (-viewY);
    }
    // Example: a 960-pixel-high map with a 320-pixel view and viewY 0 caps offsetY at 640.
    if (offsetY >= tileMap.height - viewHeight - viewY) {
      offsetY = (tileMap.height - viewHeight - viewY);
    }
    
    if (Settings.smoothScroll) {
      TileMap map = tileMap;int moved = offsetY - previousY;
      if (map.hasGrid)
        map.scrollBuffer.scrollY(moved);
    }
  }
  


  /**
   * Runs one frame of map logic. It moves the camera, then for each creature handles skill hits,
   * hero attacks, deaths, kill tasks and hits on the hero. After that it picks up drops, then
   * either runs the finished-room script or spawns creatures. The order matters, because deaths
   * set earlier in the loop are what the finishing checks read.
   */
  public final void updateAll(int heroX, int heroY, boolean lockX, boolean lockY, boolean facingRight)
  {
    if (tileMap == null) return;
    RoleSprites.tickEffect();
    int i;
    // With followInterval 1, the camera follows on every call. When autoScroll is off, only the
    // vertical axis follows.
    if (followCounter % followInterval == 0) {
      if (autoScroll) {
        followCamera(heroX, heroY, true, true, facingRight);
      } else {
        followCamera(heroX, heroY, false, true, facingRight);
      }
    }
    followCounter += 1;
    if (followCounter >= followInterval) {
      followCounter = 0;
    }
    if (sprites != null) {
      for (i = 0; i < sprites.length; i++) {
        if (sprites[i] == null) { continue;
        }
        // Creature target is static and set to the hero for every creature.
        Creature.setTarget(game.player.posX, game.player.posY);
        // Creatures in state 6 are neither fought nor updated; the spawn code waits on that state
        // to respawn.
        if (sprites[i].getState() != 6)
        {
          // skill effects hitting the creature
          if ((sprites[i].getKind() != 15) && (!sprites[i].isFlashing()) &&
              (sprites[i].getState() != 5) && (sprites[i].getState() != 7) &&
              (sprites[i].getState() != 3) && (sprites[i].getState() != 4))
          {
             // A non-negative result marks a hit. The damage is computed again for takeDamage from
             // the same position.
             if (BattleEffects.computeDamage(sprites[i].posX, sprites[i].posY) >= 0)
             {
               if (BattleEffects.getPriority()) {
                 sprites[i].setFacingRight(BattleEffects.getReversed());
               }
               sprites[i].startFlash();
               
               switch (sprites[i].getKind()) {
               // These heavy kinds keep their state and take effect damage only while in state 2
               // or 10; every other kind switches to 7 when the effect is charged and to 5
               // otherwise.
               case 10: case 11: case 12: case 13: case 14: case 17: case 18: case 28:
                 if (sprites[i].getState() == 2 || sprites[i].getState() == 10) {
                   sprites[i].takeDamage(BattleEffects.computeDamage(sprites[i].posX, sprites[i].posY), false);
                 }
                 break;
               default:
                 sprites[i].setState((byte)(BattleEffects.getCharged() ? 7 : 5));
                 sprites[i].takeDamage(BattleEffects.computeDamage(sprites[i].posX, sprites[i].posY), false);
                 break;
               }
             }
          }
          
          // hero attacking the creature
          game.player.setCritical(false);
          if (game.player.canHit(sprites[i].posX, sprites[i].posY)) {
            // The hero's roll must pass and the creature must be inactive. The creature's own roll
            // then decides: false lands the hit, true sends it into the panel and warning path
            // below.
            if (game.player.rollDodge() && !sprites[i].isActive()) {
              if (!sprites[i].rollDodge())
              {
                if (game.player.isAttacking()) {
                  if ((sprites[i].getState() != 7) && (sprites[i].getState() != 3) && (sprites[i].getState() != 4))
                  {
                    sprites[i].setFacingRight(game.player.posX > sprites[i].posX);
                    sprites[i].setState((byte)7);
                    sprites[i].takeDamage(game.player.rollDamage(), true);
                    sprites[i].setBurstActive(game.player.isCritical());
                    sprites[i].setTier(game.player.getState());
                    sprites[i].setCountdown(game.player.tick);
                  }
                }
                else if ((sprites[i].getState() != 7) && (sprites[i].getState() != 3) && (sprites[i].getState() != 4))
                {
                  sprites[i].setFacingRight(game.player.posX > sprites[i].posX);
                  
                  int resistsKnock;
                  switch (sprites[i].getKind()) {
                  case 10: case 11: case 12: case 13: case 14: case 17: case 18: case 24: case 28: 
                    resistsKnock = 1;
                    break;
                  default: 
                    resistsKnock = 0;
                  }
                  
                  // Kinds that resist switch to state 5 only when already in state 10; all other
                  // kinds always switch. Damage is applied either way.
                  if ((resistsKnock == 0) || ((sprites[i].getState() != 2) && (sprites[i].getState() == 10)))
                  {
                    sprites[i].setState((byte)5);
                  }
                  
                  sprites[i].takeDamage(game.player.rollDamage(), true);
                  sprites[i].setBurstActive(game.player.isCritical());
                  sprites[i].setTier(game.player.getState());
                  sprites[i].setCountdown(game.player.tick);
                }
              }
              else if ((sprites[i].getState() != 7) && (sprites[i].getState() != 3) && (sprites[i].getState() != 4) && (sprites[i].getState() != 6)) {
                sprites[i].setTier(game.player.getState());
                sprites[i].activatePanel();
                sprites[i].setCountdown(game.player.tick);
                sprites[i].setWarningActive(true);
              }
            }
          } else if (!game.screen.isBusy()) {
            // Creatures out of the hero's reach try their own attack, but only while the screen is
            // idle.
            sprites[i].tryAttack(game.player.posX, game.player.posY);
          }
          

          // creature death
          if ((sprites[i].getHp() <= 0) && (sprites[i].getState() != 3) && (sprites[i].getState() != 4) && (sprites[i].getState() != 6))
          {
            if (sprites[i].getInitialKind() == 11) {
              // Kind 11 in mode 10's second-to-last room with plot flag 76 unset starts scripted
              // function 75 instead of dying, without adding to killCount.
              if ((game.mode == 10) && (MazeGame.pathIndex == MazeGame.path.length - 2) && (GameScreen.plotFlags.get(76) == 0))
              {
                sprites[i].setState((byte)16);
                game.screen.enterFunc(75, false);
                game.setPaused(true);
              }
              else {
                GameHost.killCount += 1;
                sprites[i].setState((byte)3);
              }
            }
            else {
              GameHost.killCount += 1;
              sprites[i].setState((byte)3);
            }
            
            // Every active kill task for this creature's original kind gains one; reaching its
            // target sets status 2. With target 5, the fifth kill completes it. Tasks 9 and 77 are
            // also completed at once.
            for (int m = 0; m < TaskManager.taskIds.size(); m++) {
              switch (TaskManager.getStatus(m)) {
              case 1: 
                if ((!TaskManager.isKillTask(m)) || (TaskManager.getKindCode(m) != sprites[i].getInitialKind())) {
                  break;
                }
                TaskManager.progress[m] += 1;
                if (TaskManager.progress[m] < TaskManager.target[m]) break;
                TaskManager.taskStatus[m] = 2;
                if ((m != 9) && (m != 77)) break;
                TaskManager.completeTask(m);
              }
            }
          }
          

          // creature striking the hero
          if ((sprites[i].canStrike(game.player.posX, game.player.posY)) &&
             (
              (game.player.getState() != 29) &&
              (game.player.getState() != 15) &&
              (game.player.getState() != 14) &&
              (!game.player.isHurt()) && (!game.player.rollSpeed()) && (!game.player.isAttackState()) && (game.player.getState() != 19)))
          {
            // A creature's strike lands only when the hero is outside the listed states and none
            // of the hero checks pass.
            game.player.onFight(sprites[i].getAttack());
            game.player.hurtTicks = 0;
            game.player.hurt = true;
            
            // With plot flag 8 set, the hero enters state 15 at zero or less HP left. Otherwise
            // negative HP sets damageTaken to getMaxHp() - 2 and the state is always 14.
            if (GameScreen.plotFlags.get(8) == 1) {
              game.player.setState((byte)(game.player.getHpLeft() > 0 ? 14 : 15));
            }
            else {
              if (game.player.getHpLeft() < 0) {
                game.player.damageTaken = (game.player.getMaxHp() - 2);
              }
              game.player.setState((byte)14);
            }
          }
          

          // A skill-effect hit on the hero uses the same guards and response, with this creature's
          // attack value, and is tested once per creature in the loop.
          if ((BattleEffects.checkHit(game.player.posX, game.player.posY)) && (!game.screen.isBusy()) &&
             (
              (game.player.getState() != 29) && (game.player.getState() != 15) && (game.player.getState() != 14) &&
              (!game.player.isHurt()) && (!game.player.rollSpeed()) && (!game.player.isAttackState()) && (game.player.getState() != 19)))
          {
            game.player.onFight(sprites[i].getAttack());
            game.player.hurt = true;
            game.player.hurtTicks = 0;
            
            if (GameScreen.plotFlags.get(8) == 1) {
              game.player.setState((byte)(game.player.getHpLeft() > 0 ? 14 : 15));
            }
            else {
              if (game.player.getHpLeft() < 0) {
                game.player.damageTaken = (game.player.getMaxHp() - 2);
              }
              game.player.setState((byte)14);
            }
          }
          
          // The aggro check's result feeds setDisabled before the creature's own update runs.
          sprites[i].setDisabled(sprites[i].tryAggro(game.player.posX, game.player.posY));
          sprites[i].update();
        }
      }
    }
    
    // pick up dropped items near the hero
    if (dropTypes != null) {
      for (i = 0; i < dropTypes.size(); i++)
        if ((Math.abs(game.player.posX - dropXs.get(i)) < 20) && (Math.abs(game.player.posY - dropYs.get(i)) < 20)) {
          switch (dropTypes.get(i)) {
          case 0: 
            game.onItemGained(new Stone((byte)dropKinds.get(i), dropArgs.get(i)), 1, true);
            break;
          case 1: 
            game.onItemGained(new Equipment((byte)dropKinds.get(i), dropValues.get(i), dropArgs.get(i) / 10), 1, true);
            break;
          case 2: 
            game.onItemGained(new Potion((byte)dropKinds.get(i)), 1, true);
            break;
          case 3: 
            game.player.addGold(dropValues.get(i));
          }
          
          // All six parallel lists lose the same index so they stay aligned.
          dropTypes.remove(i);
          dropArgs.remove(i);
          dropYs.remove(i);
          dropXs.remove(i);
          dropValues.remove(i);
          dropKinds.remove(i);
        }
    }
    // Mode 1 has no waves, and a busy screen with netStarted also stops here.
    if (game.mode == 1) return;
    if (game.screen.isBusy())
    {
      if (game.screen.netStarted) return;
    }
    // Reading slot 11 needs at least 12 spawn slots.
    if ((sprites != null) && (sprites[11] != null)) {
      switch (game.mode) {
      case 8: 
        // The map's music plays again when exactly 3 seconds have passed since the victory music.
        if ((shengliStarted) && (GameHost.elapsedSeconds() - shengliTick == 3)) {
          GameHost.playMusic(game.mode);
        }
        break;
      default: 
        // The first time the leader reaches state 4, the "shengli" tune plays once and its start
        // second is recorded.
        if ((sprites[11].getState() == 4) && (!shengliStarted))
        {
          shengliStarted = true;
          GameScreen.playMusicOnce("shengli");
          shengliTick = GameHost.elapsedSeconds();
        }
        if ((shengliStarted) && (GameHost.elapsedSeconds() - shengliTick == 3)) {
          GameHost.playMusic(game.mode);
        }
        break;
      }
    }

    // Once this room is unlocked, this branch runs the room-clear script and no more spawning
    // happens.
    if (game.unlocked[MazeGame.pathIndex])
    {
      if (sprites != null) {
        // The game is reset on each update unless this is the last room or dirty2 is set.
        if ((MazeGame.pathIndex != MazeGame.pathLength - 1) && (!game.dirty2))
        {
          game.reset();
        }
        if ((MazeGame.pathIndex == MazeGame.pathLength - 2) && (!game.offerShown)) {
          switch (game.mode) {
          case 6: 
            if (GameScreen.plotFlags.get(50) == 0)
              game.setTarget(game.player.posX > 360 ? game.player.posX - 120 + 30 : game.player.posX + 120 - 30, 260, 1); break;
          case 10: 
            game.setTarget(game.player.posX > 360 ? game.player.posX - 120 + 30 : game.player.posX + 120 - 30, 260, 2);
          }
        }
        
        // The leader has finished, so the hero is set to state 0 and the mode's script runs. Modes
        // 0 to 10 each either open a plot function and pause or resume and start the timer, then
        // return.
        if ((sprites[11] != null) && (sprites[11].getState() == 6) && (!game.screen.isBusy()) && (!GameScreen.timerRunning))
        {
          game.player.setState((byte)0);
          switch (game.mode) {
          case 0: 
            if ((GameScreen.plotFlags.get(7) == 0) && (game.mode == 0))
            {
              game.screen.enterFunc(7, false);
              game.setPaused(true);
            }
            else {
              game.setPaused(false);
              game.screen.startTimer();
            }
            if ((TaskManager.getStatus(72) == 1) && (TaskManager.timerActive))
            {
              TaskManager.completeTask(72);
              return;
            }
            return;
          case 2: 
            if ((game.mode == 2) && (TaskManager.getStatus(1) == 1))
            {
              game.screen.enterFunc(26, false);
              return;
            }
            game.setPaused(false);
            game.screen.startTimer();
            return;
          case 3: 
            if ((GameScreen.plotFlags.get(32) == 0) && (game.mode == 3) && 
              (TaskManager.getStatus(3) == 1))
            {
              game.screen.enterFunc(32, false);
              game.setPaused(true);
              return;
            }
            game.setPaused(false);
            game.screen.startTimer();
            return;
          case 4: 
            if ((GameScreen.plotFlags.get(37) == 0) && (TaskManager.getStatus(4) == 1))
            {
              game.screen.enterFunc(37, false);
              game.setPaused(true);
              return;
            }
            game.setPaused(false);
            game.screen.startTimer();
            return;
          case 5: 
            if ((GameScreen.plotFlags.get(41) == 0) && (TaskManager.getStatus(5) == 1))
            {
              game.screen.enterFunc(41, false);
              game.setPaused(true);
              return;
            }
            if (TaskManager.getStatus(6) == 1)
            {
              game.screen.enterFunc(46, false);
              game.setPaused(true);
              return;
            }
            game.setPaused(false);
            game.screen.startTimer();
            return;
          case 6: 
            if (TaskManager.getStatus(7) == 1)
            {
              game.screen.enterFunc(50, false);
              game.setPaused(true);
              return;
            }
            game.setPaused(false);
            game.screen.startTimer();
            return;
          case 7: 
            if (TaskManager.getStatus(76) == 1)
            {
              TaskManager.completeTask(76);
            }
            if (GameScreen.plotFlags.get(53) == 0)
            {
              game.screen.enterFunc(53, false);
              game.setPaused(true);
              return;
            }
            game.setPaused(false);
            game.screen.startTimer();
            return;
          case 8: 
            // Mode 8 also needs slots 9 and 10 finished before function 56 opens.
            if ((sprites[10].getState() == 6) && (sprites[9].getState() == 6) && (TaskManager.getStatus(10) == 1))
            {
              game.screen.enterFunc(56, false);
              game.setPaused(true);
              return;
            }
            RoleSprites.releaseAll();
            game.setPaused(false);
            game.screen.startTimer();
            return;
          case 9: 
            if (GameScreen.plotFlags.get(61) == 0)
            {
              game.screen.enterFunc(61, false);
              game.setPaused(true);
              return;
            }
            game.setPaused(false);
            game.screen.startTimer();
            return;
          case 10: 
            if (GameScreen.plotFlags.get(76) == 0)
            {
              game.screen.enterFunc(76, false);
              game.setPaused(true);
              return;
            }
            game.setPaused(false);
            game.screen.startTimer();
            return;
          // Title 19 is granted only once. comboCount is counted on every update that reaches
          // here until the timer starts.
          case 11: 
            if (game.achievementFlags[19] == 0)
            {
              game.announceObtained(19);
            }
            GameHost.comboCount += 1;
            break;
          }
          
          // Reached by mode 11 and by modes without a case; after 31 such updates the game resumes
          // and the timer starts.
          waveTimer += 1;
          if (waveTimer > 30) {
            game.setPaused(false);
            game.screen.startTimer();
          }
        }
      }
      return;
    }

    // unlocked for this path index is recomputed every update until it turns true. After that,
    // the branch above runs instead.
    game.unlocked[MazeGame.pathIndex] = isWaveFinished();

    // A wave keeps spawning while spawnedTotal is below twice spawnSlots. Each slot can be filled
    // twice: once at the start and once as a respawn. slotFills counts the fills, and
    // isWaveFinished needs every used slot at 2.
    if (spawnedTotal < spawnSlots << 1) {
      // Spawning pauses while the screen is busy and in mode 8's second-to-last room, where the
      // boss group is placed instead.
      if ((!game.screen.isBusy()) && ((game.mode != 8) || (MazeGame.pathIndex != MazeGame.path.length - 2)))
      {
        if (spawnedTotal == 0)
        {
          // The first fill allocates the slot arrays and places getWaveSize creatures at random
          // free slots.
          sprites = new Creature[spawnSlots];
          slotFills = new int[spawnSlots];
          spriteTimers = new int[spawnSlots];
          
          for (int n = 0; n < GameHost.getWaveSize(game.mode); n++)
          {
            byte kind = pickEnemyKind(game.mode);
            int slot;
            // pick a random free slot
            for (slot = GameCanvas.randomRange(0, 10); sprites[slot] != null; slot = GameCanvas.randomRange(0, 10)) {}
            
            int spawnX = Integer.parseInt(spawnXs.getAt(slot));
            int spawnY = Integer.parseInt(spawnYs.getAt(slot));
            
            // Mode 0 never gets a boss-flagged creature; elsewhere at most one creature per level
            // does.
            if ((!bossSpawned) && (GameCanvas.randomRange(n, GameHost.getWaveSize(game.mode) - 1) == n) && (game.mode != 0))
            {
              bossSpawned = true;
              sprites[slot] = new Creature(kind, spawnX, spawnY, isLateStage(game.mode), true);
            }
            else {
              sprites[slot] = new Creature(kind, spawnX, spawnY, isLateStage(game.mode));
            }
            
            slotFills[slot] += 1;
            spawnedTotal += 1;
            spriteTimers[slot] = 0;
          }
        }
        else if (spawnedTotal < GameHost.getWaveSize(game.mode) << 1)
        {
          // respawn dead creatures after a delay, at most twice per slot
          for (int n = 0; n < spawnSlots; n++) {
            if (sprites[n] == null) {
              continue;
            }
            if (sprites[n].getState() == 6) {
              spriteTimers[n] += 1;
            }
            // A slot respawns after its creature has spent 20 updates in state 6, and only if it
            // has been filled fewer than two times.
            if ((sprites[n].getState() == 6) && (slotFills[n] < 2) && (spriteTimers[n] >= 20))
            {
              byte kind = pickEnemyKind(game.mode);
              int spawnX = Integer.parseInt(spawnXs.getAt(n));
              int spawnY = Integer.parseInt(spawnYs.getAt(n));
              
              sprites[n] = new Creature(kind, spawnX, spawnY, isLateStage(game.mode));
              slotFills[n] += 1;
              spawnedTotal += 1;
              spriteTimers[n] = 0;
            }
          }
        }
      }
      
      waveTimer = 0;
      
      // The array may still be null when spawning was skipped because the screen was busy; the
      // boss placement below needs it.
      if (sprites == null) {
        sprites = new Creature[spawnSlots];
      }
      // boss room
      if ((sprites[(spawnSlots - 1)] == null) && (MazeGame.pathIndex == MazeGame.path.length - 2)) {
        // The boss stands at x 150 and faces right when neighborOpen[3] is true. Otherwise it
        // stands at x 570. Its y is always 250.
        int bossX = MazeGame.neighborOpen[3] ? 150 : 570;
        sprites[(spawnSlots - 1)] = new Creature(GameHost.getBossKind(game.mode), bossX, 250, false);
        sprites[(spawnSlots - 1)].setFacingRight(MazeGame.neighborOpen[3]);
        sprites[(spawnSlots - 1)].setState((byte)0);
        
        if ((game.mode == 8) && (MazeGame.pathIndex == MazeGame.path.length - 2)) {
          sprites[(spawnSlots - 2)] = new Creature((byte)17, MazeGame.neighborOpen[3] ? 150 : 570, 210, false);
          sprites[(spawnSlots - 2)].setFacingRight(MazeGame.neighborOpen[3]);
          
          sprites[(spawnSlots - 3)] = new Creature((byte)18, MazeGame.neighborOpen[3] ? 150 : 570, 290, false);
          sprites[(spawnSlots - 3)].setFacingRight(MazeGame.neighborOpen[3]);
          
          if (GameScreen.plotFlags.get(55) == 0) {
            sprites[(spawnSlots - 1)].setState((byte)15);
            sprites[(spawnSlots - 2)].setState((byte)15);
            sprites[(spawnSlots - 3)].setState((byte)15);
          }
        }
      }
    }
  }
  
  /**
   * Clears all six drop lists together; nothing happens while dropTypes is null.
   */
  public final void resetDrops() {
    if (dropTypes != null) {
      dropTypes.clear();
      dropArgs.clear();
      dropXs.clear();
      dropYs.clear();
      dropValues.clear();
      dropKinds.clear();
    }
  }
  

  // moves the camera towards the target by at most 20 pixels per axis
  private void followCamera(int targetX, int targetY, boolean followX, boolean followY, boolean facingRight)
  {
    int i = targetX;
    
    if (!facingRight) {
      i -= 20;
    }
    if (facingRight) {
      i += 20;
    }
    targetX = i;
    
    i = screenX(targetX);
    
    if (i > 120) { if (i - 120 > 20) {
        if (followX) {
          scrollX(20, true);
        }
      }
      else if (followX) {
        scrollX(i - 120, true);
      }
    }
    
    if (i < 120) { if (i - 120 < -20) {
        if (followX) {
          scrollX(-20, true);
        }
      }
      else if (followX) {
        scrollX(i - 120, true);
      }
    }
    
    i = screenY(targetY);
    
    if (i > 160) { if (i - 160 > 20) {
        if (followY) {
          safeScrollY(20);
        }
      }
      else if (followY) {
        safeScrollY(i - 160);
      }
    }
    
    if (i < 160) { if (i - 160 < -20) {
        if (followY) {
          safeScrollY(-20);
        }
      }
      else if (followY) {
        safeScrollY(i - 160);
      }
    }
  }
  
  /**
   * Returns -1 for any facing outside 0 to 3.
   */
  public final int currentFrameX() {
    switch (facing) {
    case 0:  return frameX[1];
    case 1:  return frameX[0];
    case 2:  return frameX[3];
    case 3:  return frameX[2];
    }
    return -1;
  }
  
  /**
   * Uses the same facing mapping as currentFrameX.
   */
  public final int currentFrameY() {
    switch (facing) {
    case 0:  return frameY[1];
    case 1:  return frameY[0];
    case 2:  return frameY[3];
    case 3:  return frameY[2];
    }
    return -1;
  }
  
  /**
   * True for spawn cells (9), doors (2 to 5), cell animations (7 and 8) and speakers (31 to 39).
   */
  public final boolean isAnimatedType(int type) {
    switch (type) {
    case 9:  return true;
    case 2: case 3: case 4: case 5:  return true;
    case 7: case 8:  return true;
    default: 
      if ((type >= 31) && (type <= 39)) return true;
      break;
    }
    return false;
  }
  
  /**
   * Decides whether the current wave is over, and may end it. In mode 13, a currentKey of -6 kills
   * every creature and marks every slot full before the normal checks. A leader in state 3 ends
   * the wave outright, and in mode 8 slots 9 to 11 must all be in state 6. Otherwise the wave is
   * done only when all spawns have happened and every used slot is full with its creature in state
   * 6.
   */
  public final boolean isWaveFinished() {
    if ((sprites != null) && 
      (GameCanvas.currentKey == -6) && (game.getCurrentMode() == 13)) {
      for (int i = 0; i < sprites.length; i++)
        if (sprites[i] != null) {
          sprites[i].kill();
          slotFills[i] = 2;
        }
      // The kill path does not return; the count check and slot scan below then decide the result.
      spawnedTotal = (GameHost.getWaveSize(game.mode) << 1);
    }
    else if ((sprites != null) && (sprites[11] != null)) {
      if (game.mode == 8) { if ((sprites[11].getState() == 6) && (sprites[10].getState() == 6) && (sprites[9].getState() == 6))
        {
          for (int i = 0; i < sprites.length; i++)
            if (sprites[i] != null) {
              // The other creatures are moved to state 4 and every slot is marked full, so no
              // respawn follows.
              sprites[i].setState((byte)4);
              slotFills[i] = 2;
            }
          spawnedTotal = (GameHost.getWaveSize(game.mode) << 1);
          return true;
        }
      } else if (sprites[11].getState() == 3) {
        for (int i = 0; i < sprites.length; i++)
          if (sprites[i] != null) {
            sprites[i].setState((byte)4);
            slotFills[i] = 2;
          }
        spawnedTotal = (GameHost.getWaveSize(game.mode) << 1);
        return true;
      }
    }
    // While creatures exist and spawns remain, the wave cannot be finished.
    if ((sprites != null) && 
      (spawnedTotal < GameHost.getWaveSize(game.mode) << 1)) {
      return false;
    }
    if (sprites != null) {
      // The scan stops at the first slot that is not done. If no slot holds a creature, waveDone
      // keeps its previous value.
      for (int i = 0; i < sprites.length; i++)
        if (sprites[i] != null) {
          if (slotFills[i] < 2) {
            waveDone = false;
            break;
          }
          if (sprites[i].getState() != 6) {
            waveDone = false;
            break;
          }
          waveDone = true;
        }
    }
    return waveDone;
  }
  
  /**
   * With auto-scroll off, updateAll moves the camera only vertically.
   */
  public final void setAutoScroll(boolean autoScroll) {
    this.autoScroll = autoScroll;
  }
  

  /**
   * Controls whether drawEffect draws door arrows, speaker animations, talk bubbles and task
   * markers.
   */
  public final void setActive(boolean active)
  {
    this.active = active;
  }
}
