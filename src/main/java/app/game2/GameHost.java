/*
 * Runs the in-game screens of a role-playing game: each frame, paint draws the screen chosen by
 * currentMode and reads GameCanvas.currentKey in the same pass, so drawing and input handling are
 * interleaved throughout. Mode changes take two steps: requestMode only records pendingMode, and
 * applyPendingMode later swaps it in and runs exit and enter work such as pausing the play timer
 * or compacting the bag. The bag lives in the parallel items and counts arrays, which the bag,
 * shop, enchant and inlay screens all read and change. Map loading in mode 4 advances one loadStep
 * every few frames and ends by requesting play mode 1.
 */
package app.game2;

import app.effect.Creature;
import app.effect.Hero;
import app.effect.RoleSprites;
import app.item.Item;
import app.game.map.MapView;
import app.sprite.BinImageBank;
import app.game.TextPager;
import java.util.Vector;
import app.game.GameCanvas;
import javax.microedition.lcdui.Graphics;
import app.graphics.SpriteDraw;
import app.game.DialogManager;
import app.item.Equipment;
import app.item.Potion;
import app.item.Stone;
import javax.microedition.lcdui.Image;
import app.effect.BattleEffects;
import app.game.Logger;
public final class GameHost {
    /**
     * Mode that paint draws and handles; only applyPendingMode assigns it, copying it from
     * pendingMode. The screens here are 1 play, 2 in-game menu, 4 map loading, 5 map selection, 6
     * maze overview, 8 NPC interaction, 10 and 12 story text, 13 a three-entry option list and 15
     * the purchase confirmation. Any other value draws only the cleared screen.
     */
    private int currentMode;
    /**
     * Mode left at the last applied switch, so the exit switch in applyPendingMode knows what to
     * release; -1 until the first switch.
     */
    private int previousMode = -1;
    /**
     * Queued target mode, or -1 when nothing is queued. requestMode writes it and applyPendingMode
     * consumes it, so when two requests come before one apply, only the later one takes effect.
     */
    private int pendingMode = -1;
    public GameScreen screen;
    /**
     * Static, so every instance shares one map view. The startState methods and refresh replace
     * it, the loader creates one only when it is null, and dispose clears it.
     */
    public static MapView mapView;
    public HudPainter panel;
    /**
     * Play time measured in this session, in milliseconds; elapsedSeconds adds GameScreen.playTime
     * to it.
     */
    private static long elapsedMillis = 0L;
    /**
     * Wall-clock time up to which elapsedMillis has been counted. pauseTimer and each running play
     * frame add the time since it, and the play frame then moves it forward to now.
     */
    private static long frameTime = 0L;
    /**
     * While this is true, nothing is added to elapsedMillis. It starts true, so time counts only
     * after resumeTimer, which is called when play mode is entered.
     */
    private static boolean timerStopped = true;
    /**
     * Loading-screen image bank. It is created on first need, by the mode-4 enter step or by
     * drawBackground, and kept for later loads.
     */
    private static BinImageBank loadingResource;
    private int modeTick;
    private int enhanceItemIndex = 0;
    private int storyTick = 0;
    private boolean menuVisible = true;
    private boolean menuLocked = false;
    public Hero player;
    private boolean firstFrame = true;
    private int frameCounter = 0;
    private int tabIndex = 0;
    private int tabScroll = 0;
    private int tabCount;
    private int backMenuIndex = 0;
    private String[] backLabels = {"返回游戏", "技能设置"};
    public int skillSubTab = 0;
    public boolean inputEnabled = true;
    private int tabCursor = 0;
    /**
     * Header titles for menuTab 0 to 5; drawGameMenu wraps menuTab over exactly these six indices.
     */
    private String[] tabNames = {"人物属性", "技能", "背包", "称号", "任务", "系统项"};
    /**
     * Task ids listed under the side-task heading of drawTaskTab. Being static, this list and
     * mainTaskList are shared by every instance.
     */
    public static IntList sideTaskList = new IntList();
    public static IntList mainTaskList = new IntList();
    private boolean hudVisible = true;
    private int hudTick = 0;
    private int hudFrame = 0;
    private int hudLines = 3;
    private int listCursor;
    private int listScroll;
    private int listTop;
    private int listBottom;
    /**
     * Longest task title, in characters, that is drawn in full; the constructor sets it from a
     * 150-pixel width.
     */
    private int maxTextLength;
    private String[] systemMenuLabels;
    private int systemCursor;
    private int systemScroll;
    private boolean confirmOpen;
    private boolean helpOpen;
    private boolean settingsOpen;
    private int confirmCursor;
    private TextPager textPager;
    private int keyCursor;
    private int[] shortcutKeyCodes;
    private byte[] slotSkillIds;
    private static int[] shortcutSkills = {-1, -1, -1, -1, -1, -1};
    /**
     * true means the shortcut slot holds no bag item, so the HUD draws the hero's skill icon for
     * it. false means slotItemCategory and slotItemIndex describe the bound item. Slot order
     * matches shortcutKeyCodes.
     */
    public static boolean[] slotEmpty = {true, true, true, true, true, true};
    public static int[] shortcutIds = {-1, -1, -1, -1, -1, -1};
    public static int[] shortcutTypes = {-1, -1, -1, -1, -1, -1};
    public static String[] keyHints;
    public int[] slotKeyCodes;
    private byte[] skillIdByCell;
    private byte[] buffSkillIdByCell;
    private int[] skillTextIndex;
    private int[] statTextIndex;
    public static int loadingX;
    public int mode;
    /**
     * Loading-screen frame counter. drawBackground adds one every frame, and the mode-4 branch of
     * paint runs a load step when the counter is a multiple of 10 and resets it once it passes 10.
     */
    public static int counter;
    private static int panelLimit;
    private static int panelPadding;
    private boolean needsRedraw;
    private static String message;
    private int messageTimer;
    private int popupX;
    private int popupY;
    private int popupKind;
    public boolean paused;
    private int scrollSpeed;
    private boolean mapOpen;
    private boolean[] visitedFlags;
    private int mapCursor;
    private int mapScrollX;
    private int mapScrollY;
    private int mapTick;
    private int mapFrame;
    /**
     * Vertical offsets 0, -1, -2, -1. Indexing them with a tick modulo 4 makes markers and arrows
     * bob by up to 2 pixels.
     */
    private static int[] bobOffsets;
    private int slideOffset;
    private String[] mapNames;
    /**
     * Open state of each map index 0 to 11: 1 lets the selection screen enter the map, 0 keeps it
     * closed. unlockMap sets entries to 1.
     */
    public int[] mapUnlocked;
    private int selectedMap;
    private boolean travelling;
    /**
     * Point of each map on the selection screen. It is indexed by map index, not by list position,
     * so paint reaches it through listTypes.
     */
    private int[] mapPointX;
    private int[] mapPointY;
    private int listSize;
    /**
     * Map index shown at each position of the selection list. The list order differs from the map
     * numbering only at its first two positions.
     */
    private int[] listTypes;
    private int shopCursor;
    private int shopScroll;
    private int shopPage;
    private int originX;
    private int originY;
    /**
     * goodsNames, goodsPrices, goodsDescriptions and goodsIcons are parallel tables of 28 shop
     * rows. A row number indexes all four, and goodsCategory turns the same row number into an
     * item category.
     */
    private final String[] goodsNames;
    private final int[] goodsPrices;
    private final String[] goodsDescriptions;
    private final int[] goodsIcons;
    private boolean confirmBuy;
    private int buyCount;
    private int buyIndex;
    /**
     * Ten RGB colours. The equipment shop colours each row by its tier, row / 6.
     */
    private int[] textColors;
    /**
     * Labels for the NPC menu. Each 4-bit group of packedLabels picks one of them by position, and
     * that position is also the step code drawNpcStep runs.
     */
    private String[] npcOptions;
    private int npcOptionIndex;
    private int npcBaseId;
    private int npcOptionCount;
    /**
     * lifetimes, xs, ys, offsets and messages are parallel lists of floating texts. addMessage
     * creates them together and updateMessages trims them together; setting messages to null drops
     * all of them.
     */
    private static IntList lifetimes;
    private static IntList xs;
    private static IntList ys;
    private static IntList offsets;
    private static IntList messages;
    public IntList[] buttonLists;
    private static boolean introSkipped;
    private static int stageCount;
    private int animStep;
    public boolean lineComplete;
    private boolean flashing;
    private int flashFrame;
    private int[] accessorySlots;
    private int accessoryCursor;
    private String[] mapTitles;
    private int cityCursor;
    private int cityScroll;
    private int cityTick;
    private boolean cityConfirm;
    private int titleCursor;
    private int titleScroll;
    private int titleTick;
    private int titleFrame;
    private boolean titleListDirty;
    private final int[] skillCells;
    private final int[] statCells;
    public static int sharedCounter;
    public static int sharedTimer;
    private int titleIndex;
    private String[] titleNames;
    private String[] titleConditions;
    private String[] titleEffects;
    /**
     * One row of eight percentages per title, in titleNames order. Matching the rows against
     * titleEffects, the columns read attack, defense, crit, HP, MP, gold, experience and life
     * steal. For example, row 10 holds 30, 20, 10 and 5 in the attack, MP, crit and life-steal
     * columns.
     */
    public final int[][] titleBonuses;
    private int bagCursor;
    private int bagScroll;
    private boolean bagDetail;
    private int bagCount;
    /**
     * Title ownership, where 1 means obtained, indexed like titleNames. It has 21 entries, and the
     * title grid draws indices 0 to 20.
     */
    public int[] achievementFlags;
    public Item[] items;
    public int[] counts;
    private int itemCursor;
    private int itemScroll;
    private int itemPage;
    private boolean itemMenuOpen;
    private boolean itemConfirm;
    private boolean itemSelling;
    private boolean itemEquipping;
    private int socketCursor;
    private int socketIndex;
    private int enchantCursor;
    private boolean enchantConfirm;
    private int itemActionCursor;
    private int itemActionCount;
    private boolean shortcutMode;
    private int shortcutCursor;
    private final String[] itemActionLabels;
    private int skillPage;
    private int skillScroll;
    private int skillCursor;
    private boolean skillMenuOpen;
    private boolean skillConfirm;
    private int skillActionCursor;
    private static int skillStateNone;
    private static int skillStateLocked;
    private static int skillStateOpen;
    private static int skillStateLearned;
    private final int[] slotOffsetX;
    private final int[] slotOffsetY;
    private Hero previewHero;
    private String[] skillActionLabels;
    private int skillTick;
    private int skillFrame;
    private int skillLevel;
    private int questCursor;
    private boolean questDetail;
    private static int questScroll;
    public boolean[] questFlags;
    private int questLineHeight;
    private int questTick;
    private boolean questDone;
    public Creature[] creatures;
    /**
     * Blocks kept reachable by ensureHeap; no code in this class removes them.
     */
    private Vector heapBallast;

    static {
        int[] iconOrder = {0, 1, 2, 0, 3, 4, 0, 5, 6, 0, 7};
        int[] skillOrder = {0, 1, 2, 3, -1, 4, 5, 6, 7, -1, 8};
        loadingX = 0;
        counter = 0;
        // The loading runner walks along y 175 and moves loadingStep pixels, here 4, to the right
        // on each drawBackground call.
        loadingY = 175;
        loadingStep = 4;
        bobOffsets = new int[]{0, -1, -2, -1};
        introSkipped = false;
        focusCount = 0;
        stageCount = 0;
        sharedCounter = 0;
        sharedTimer = 0;
        skillStateNone = -1;
        skillStateLocked = 0;
        skillStateOpen = 1;
        skillStateLearned = 2;
        questScroll = 0;
    }

    /**
     * Builds the lookup tables, then the hero, the HUD painter and the per-map lists. The hero
     * gets MapView's static scroll bounds as they are at this moment, and the loader sets them
     * again after every map load.
     */
    public GameHost(GameScreen screen) {
        new TextPager();
        listCursor = 0;
        listScroll = 0;
        listTop = 0;
        listBottom = 0;
        // Integer division: with 12-pixel characters, 150 / 12 truncates 12.5 to 12.
        maxTextLength = 150 / GameScreen.getCharWidth();
        // Five entries whose positions 0 to 4 are the menuCursor values drawSaveMenu acts on.
        // Judging by what each case does, they are save, load, settings, help and return to the
        // main menu.
        systemMenuLabels = new String[]{"\u5b58\u50a8\u8bb0\u5f55", "\u8bfb\u53d6\u8bb0\u5f55", "\u6e38\u620f\u8bbe\u7f6e",
                "\u5e2e \u52a9", "\u56de\u4e3b\u83dc\u5355"};
        systemCursor = 0;
        systemScroll = 0;
        confirmOpen = false;
        helpOpen = false;
        settingsOpen = false;
        confirmCursor = 0;
        keyCursor = 0;
        String[] skillNames = {"\u5730\u88c2\u65a9", "\u5206\u8eab\u65a9", "\u6597\u6c14\u6ce2", "\u534a\u6708\u5f0f",
                "\u5168\u6708\u5f0f", "\u7ec8 \u5f0f", "\u9f99 \u95ea", "\u5251\u6c14\u4e71\u821e", "\u8f85\u52a9"};
        // One hint label per shortcut slot, in slot order 0 to 5.
        keyHints = new String[]{"1\u952e", "3\u952e", "7\u952e", "9\u952e", "*\u952e", "#\u952e"};
        // These are the character codes of '1', '3', '7', '9', '*' and '#', in the same order as
        // keyHints. Both arrays and the six static shortcut arrays are indexed by the same slot
        // number 0 to 5.
        shortcutKeyCodes = new int[]{49, 51, 55, 57, 42, 35};
        // The first eight entries are the non-negative values of skillIdByCell in order (5, 4, 7, 10,
        // 6, 8, 9, 12). The last four are the same set as buffSkillIdByCell, though in a different
        // order.
        slotSkillIds = new byte[]{5, 4, 7, 10, 6, 8, 9, 12, 11, 20, 21, 22};
        // Parallel to slotSkillIds (12 entries). The nonzero values reuse codes from shortcutKeyCodes,
        // and positions holding 0 carry no key code.
        slotKeyCodes = new int[]{51, 55, 57, 0, 49, 42, 35, 0, 0, 0, 0, 0};
        // Eleven entries, with -1 at positions 3, 6 and 9. This is the same layout in which
        // skillTextIndex repeats 0.
        skillIdByCell = new byte[]{5, 4, 7, -1, 10, 6, -1, 8, 9, -1, 12};
        // One skill id per buff cell 0 to 3 of sub-tab 2. The order 11, 20, 22, 21 differs from
        // the order of the last four entries of slotSkillIds.
        buffSkillIdByCell = new byte[]{11, 20, 22, 21};
        // Per-cell text index for sub-tab 0. The name is menuTexts line value and the description
        // is line value + 8. The 0 entries at positions 3, 6 and 9 are on cells that skillCells
        // leaves out.
        skillTextIndex = new int[]{0, 1, 2, 0, 3, 4, 0, 5, 6, 0, 7};
        // Per-cell text index for sub-tab 1, read as menuTexts line value + 16 for the name and
        // value + 25 for the description. Positions 4 and 9, which statCells leaves out, hold the
        // 0 placeholder.
        statTextIndex = new int[]{0, 1, 2, 3, 0, 4, 5, 6, 7, 0, 8};
        mode = 0;
        needsRedraw = true;
        messageTimer = 0;
        paused = false;
        scrollSpeed = 10;
        mapCursor = 0;
        mapScrollX = 0;
        mapScrollY = 0;
        mapTick = 0;
        mapFrame = 0;
        slideOffset = -200;
        mapNames = new String[]{"\u5929\u5802\u4e4b\u8def", "\u5723\u90fd", "\u6b7b\u4ea1\u68ee\u6797",
                "\u51b0\u5c01\u5ce1\u8c37", "\u706b\u5c71\u6eb6\u6d1e", "\u68a6\u5e7b\u6d77\u5ce1",
                "\u5723\u5609\u96ea\u5c71", "\u8ff7\u5931\u68ee\u6797", "\u8fdc\u53e4\u6d1e\u7a74", "\u5929\u754c",
                "\u5730\u72f1", "\u795e\u79d8\u7a7a\u95f4"};
        String[] bossNames = {"\u80d6\u80d6\u3001\u706b\u7cbe\u7075", "", "\u72ec\u89d2\u4ed9\u3001\u96f7\u9e1f",
                "\u6697\u6cd5\u5e08\u3001\u86ee\u529b", "\u5760\u5929\u4f7f\u3001\u91ce\u86ee\u725b",
                "\u5c0f\u6050\u9f99\u3001\u6bd2\u874e\u738b", "\u80d6\u4e01\u3001\u51b0\u7cbe\u7075",
                "\u72ec\u89d2\u738b\u3001\u65e0\u53cc\u86ee\u529b", "\u6697\u591c\u6cd5\u5e08\u3001\u72c2\u96f7\u9e1f",
                "\u516d\u7ffc\u5760\u5929\u4f7f\u3001\u91ce\u86ee\u725b\u738b", "\u54e5\u65af\u62c9\u3001\u96f7\u714c",
                "\u672a\u77e5"};
        mapUnlocked = new int[12];
        selectedMap = 0;
        travelling = false;
        // x and y of each map point on the selection screen; the level label and the unlock
        // animation are placed relative to these points.
        mapPointX = new int[]{122, 100, 50, 162, 142, 163, 179, 99, 24, 188, 66, 30};
        mapPointY = new int[]{210, 27, 97, 54, 92, 143, 27, 76, 147, 233, 180, 22};
        shopCursor = 0;
        shopScroll = 0;
        shopPage = 0;
        // Anchor of the shop lists: icons sit at originX - 20, prices at originX + 15, and visible
        // row r is drawn at originY + 25 * r.
        originX = 95;
        originY = 115;
        goodsNames = new String[]{"\u7ea2\u74f6", "\u5927\u7ea2\u74f6", "\u84dd\u74f6", "\u5927\u84dd\u74f6", "\u7d2b\u74f6",
                "\u56de\u7a0b\u5377", "\u9152", "\u9752\u9f99\u4e4b\u529b", "\u72c2\u66b4\u767d\u864e",
                "\u4e0d\u7834\u7384\u6b66", "\u6731\u96c0\u6ce3\u8840", "\u5f3a\u5316\u77f3",
                "\u7834\u788e\u7684\u84dd\u5b9d\u77f3", "\u7834\u788e\u7684\u7eff\u5b9d\u77f3",
                "\u7834\u788e\u7684\u7ea2\u5b9d\u77f3", "\u7834\u788e\u7684\u7d2b\u5b9d\u77f3",
                "\u5c0f\u5757\u7684\u84dd\u5b9d\u77f3", "\u5c0f\u5757\u7684\u7eff\u5b9d\u77f3",
                "\u5c0f\u5757\u7684\u7ea2\u5b9d\u77f3", "\u5c0f\u5757\u7684\u7d2b\u5b9d\u77f3",
                "\u5b8c\u7f8e\u7684\u84dd\u5b9d\u77f3", "\u5b8c\u7f8e\u7684\u7eff\u5b9d\u77f3",
                "\u5b8c\u7f8e\u7684\u7ea2\u5b9d\u77f3", "\u5b8c\u7f8e\u7684\u7d2b\u5b9d\u77f3",
                "\u6781\u81f4\u7684\u84dd\u5b9d\u77f3", "\u6781\u81f4\u7684\u7eff\u5b9d\u77f3",
                "\u6781\u81f4\u7684\u7ea2\u5b9d\u77f3", "\u6781\u81f4\u7684\u7d2b\u5b9d\u77f3"};
        // Price per shop row. The amount charged is this price times the quantity chosen in the
        // buy dialog.
        goodsPrices = new int[]{200, 3000, 400, 6000, 50000, 2000, 500, 30000, 40000, 20000, 40000, 1000, 5000, 5000, 5000, 5000,
                15000, 15000, 15000, 15000, 35000, 35000, 35000, 35000, 80000, 80000, 80000, 80000};
        goodsDescriptions = new String[]{"HP\u589e\u52a01000", "HP\u589e\u52a060%", "MP\u589e\u52a0500", "MP\u589e\u52a060%",
                "HP\u589e\u52a0100%\uff0cMP\u589e\u52a0100%", "\u77ac\u95f4\u56de\u5230\u4e3b\u57ce",
                "\u653b\u51fb20\u79d2\u5185\u52a0100\uff08\u4e0d\u80fd\u53e0\u52a0\uff09", "\u653b\u51fb\u52a020%",
                "\u66b4\u51fb\u52a020%", "\u9632\u5fa1\u52a020%", "\u653b\u51fb\u5438\u88401%",
                "\u5f3a\u5316\u88c5\u5907\u7b49\u7ea7", "HP\u589e\u52a060", "\u9632\u5fa1\u589e\u52a02",
                "\u653b\u51fb\u589e\u52a05", "\u66b4\u51fb\u589e\u52a01 ", "HP\u589e\u52a0120",
                "\u9632\u5fa1\u589e\u52a04", "\u653b\u51fb\u589e\u52a010", "\u66b4\u51fb\u589e\u52a02",
                "HP\u589e\u52a0200", "\u9632\u5fa1\u589e\u52a07", "\u653b\u51fb\u589e\u52a015",
                "\u66b4\u51fb\u589e\u52a03", "HP\u589e\u52a0400", "\u9632\u5fa1\u589e\u52a010",
                "\u653b\u51fb\u589e\u52a025", "\u66b4\u51fb\u589e\u52a04"};
        // Column of each row's icon in the 21-pixel strip of uiSheet frame 19. The gem rows repeat
        // columns 11 to 14 for each of their four levels.
        goodsIcons = new int[]{0, 1, 2, 3, 4, 9, 5, 15, 16, 17, 18, 19, 11, 12, 13, 14, 11, 12, 13, 14, 11, 12, 13, 14, 11, 12,
                13, 14};
        confirmBuy = false;
        buyCount = 1;
        buyIndex = 0;
        textColors = new int[]{1048575, 16742777, 6487976, 16753209, 0, 16721703, 10747701, 8175103, 15333022, 16093439};
        npcOptions = new String[]{"\u4ea4\u8c08", "\u4efb\u52a1", "\u8d2d\u4e70", "\u5f3a\u5316", "\u53d6\u6d88",
                "\u8d2d\u4e70"};
        // 1040 is 0x410. Read four bits at a time from the low end, it gives 0, 1 and 4, the same
        // packing labelsFor uses for most NPCs.
        npcBaseId = 1040;
        npcOptionCount = 3;
        animating = false;
        animStep = 0;
        lineComplete = false;
        flashing = false;
        flashFrame = 0;
        // There is one entry per buffSkillIdByCell value, and -1 in every slot at start.
        accessorySlots = new int[]{-1, -1, -1, -1};
        accessoryCursor = 0;
        // Title-bar text per map index. The play and purchase screens index it with mode, so it
        // needs an entry for every map that can be loaded.
        mapTitles = new String[]{"\u5929\u5802\u4e4b\u8def", "\u5723\u90fd", "\u6b7b\u4ea1\u68ee\u6797",
                "\u51b0\u5cf0\u5ce1\u8c37", "\u706b\u5c71\u6eb6\u6d1e", "\u68a6\u5e7b\u6d77\u5ce1",
                "\u5723\u5609\u96ea\u5c71", "\u8ff7\u5931\u68ee\u6797", "\u8fdc\u53e4\u6d1e\u7a74", "\u5929\u754c",
                "\u5730\u72f1", "\u795e\u79d8\u7a7a\u95f4"};
        cityCursor = 0;
        cityScroll = 0;
        cityTick = 0;
        cityConfirm = false;
        titleCursor = 0;
        titleScroll = 0;
        titleTick = 0;
        titleFrame = 0;
        titleListDirty = true;
        // These eight indices are exactly the positions of skillIdByCell that are not -1 (0, 1, 2, 4,
        // 5, 7, 8, 10), so the two arrays must change together.
        skillCells = new int[]{0, 1, 2, 4, 5, 7, 8, 10};
        // These nine indices are the positions of statTextIndex that are not the 0 placeholder at
        // 4 and 9. There are nine, one per entry of skillNames.
        statCells = new int[]{0, 1, 2, 3, 5, 6, 7, 8, 10};
        String[] buffNames = {"\u72c2\u66b4\u4e4b\u6012", "\u5723\u5149\u793c\u8d5e", "\u5929\u5802\u4e4b\u76fe",
                "\u8363\u8a89\u4e4b\u5149"};
        titleIndex = 0;
        // Twenty titles. titleConditions, titleEffects and titleBonuses follow the same order, and
        // achievementFlags uses the same index.
        titleNames = new String[]{"\u7edd\u5bf9\u6b63\u4e49", "\u5760\u5929\u4f7f\u4e4b\u53cb", "\u5927\u9a97\u5b50",
                "\u5c60\u9f99\u8005", "\u827e\u9732\u7684\u9a91\u58eb", "\u6b64\u6068\u7ef5\u7ef5\u65e0\u7edd\u671f",
                "\u75be\u98ce\u5c0f\u5b50", "\u82f1\u96c4\u540e\u88d4", "\u547d\u8fd0\u4e4b\u5b50",
                "\u5343\u53e4\u4fe1\u4eba", "\u5f11\u795e\u8005", "\u5927\u5bcc\u7fc1", "\u5251\u5723",
                "\u63a2\u7d22\u8005", "\u5bfb\u5b9d\u730e\u4eba", "\u5929\u4e0b\u65e0\u53cc", "\u5343\u4eba\u65a9",
                "\u4e07\u592b\u83ab\u654c", "\u82f1\u96c4", "\u8bd5\u7ec3\u8005"};
        // Condition text per title, shown in the title tab's scrolling description under the
        // effects.
        titleConditions = new String[] {
            "可在第三章剧情中选择获得", "完成第四章剧情", "完成第四章剧情", "完成第五章剧情", "完成获得牛肉任务",
            "完成流浪过客任务链", "规定时间内杀死守门人", "完成第六章剧情", "完成第十章剧情", "玩家选择剧情发展可能获得",
            "完成第十一章剧情", "金钱达到10万", "战士达到90级", "游戏时间达到10小时", "每个场景都去过",
            "通过19次试练空间", "杀死1000个敌人", "杀死10000个敌人", "完成一周目", "战胜撒旦"
        };
        titleEffects = new String[] {
            "攻击加5%", "HP加10%", "获得金钱加20%", "防御加5%", "MP加10%",
            "攻击加10%", "MP加10%，爆击加5%", "攻击加10%，防御加15%", "攻击加15%，防御加10%，爆击加5%",
            "HP加20%，MP加10%", "攻击加30%，MP加20%，爆击加10%，吸血加5%", "金钱+100%", "HP加60%",
            "经验+30%", "经验加20%，MP加20%", "全属性加30%", "攻击加20%，防御加20%", "攻击加40%，防御加40%，爆击加15%",
            "攻击加20%，防御加30%，HP加30%", "爆击加10%，获得金钱加20%"
        };
        titleBonuses = new int[][]{{5, 0, 0, 0, 0, 0, 0, 0}, {0, 0, 0, 10, 0, 0, 0, 0}, {0, 0, 0, 0, 0, 20, 0, 0},
                {0, 5, 0, 0, 0, 0, 0, 0}, {0, 0, 0, 0, 10, 0, 0, 0}, {10, 0, 0, 0, 0, 0, 0, 0},
                {0, 0, 5, 0, 10, 0, 0, 0}, {10, 15, 0, 0, 0, 0, 0, 0}, {15, 10, 5, 0, 0, 0, 0, 0},
                {0, 0, 0, 20, 10, 0, 0, 0}, {30, 0, 10, 0, 20, 0, 0, 5}, {0, 0, 0, 0, 0, 100, 0, 0},
                {0, 0, 0, 60, 0, 0, 0, 0}, {0, 0, 0, 0, 0, 0, 30, 0}, {0, 0, 0, 0, 20, 0, 20, 0},
                {30, 30, 30, 30, 30, 0, 0, 0}, {20, 20, 0, 0, 0, 0, 0, 0}, {40, 40, 15, 0, 0, 0, 0, 0},
                {20, 30, 0, 30, 0, 0, 0, 0}, {0, 0, 10, 0, 0, 20, 0, 0}};
        bagCursor = 0;
        bagScroll = 0;
        // items and counts are parallel, with a fixed capacity of 63. Index i in one
        // describes the same slot in the other.
        items = new Item[63];
        counts = new int[63];
        itemCursor = 0;
        itemScroll = 0;
        itemPage = 0;
        itemMenuOpen = false;
        enchantCursor = 0;
        itemActionCursor = 0;
        shortcutCursor = 0;
        // The position of a label is also the action code onSlotAction receives when that label is
        // chosen. Codes 0 to 7 each have a case there; 8 has none, so choosing it only closes the
        // menu.
        itemActionLabels = new String[]{"\u7b80\u4ecb", "\u51fa\u552e", "\u9576\u5d4c", "\u9644\u9b54", "\u88c5\u5907",
                "\u5378\u4e0b", "\u5feb\u6377", "\u4f7f\u7528", "\u53d6\u6d88"};
        skillPage = 0;
        skillCursor = 0;
        skillActionCursor = 0;
        int[] emptySlots = {-1, -1, -1, -1, -1, -1};
        // Offsets of the six equipment cells from (120, top) in drawBagTab. Cells 0 to 2 are on
        // the left and 3 to 5 are mirrored on the right, with 1 and 4 raised and 2 and 5 lowered.
        slotOffsetX = new int[]{-65, -39, -39, 65, 39, 39};
        slotOffsetY = new int[]{30, 15, 44, 30, 15, 44};
        // Entry i is chosen by a 4-bit value i in packedSkillActions, and drawGameMenu treats the
        // same value as the command: 0 shows the info dialog, 1 raises the level, 2 opens the
        // shortcut panel and 3 only closes the menu.
        skillActionLabels = new String[]{"\u7b80\u4ecb", "\u5b66\u4e60", "\u5feb\u6377", "\u53d6\u6d88"};
        questCursor = 0;
        questDetail = false;
        panelSize = 40;
        questTick = 0;
        questDone = false;
        heapBallast = new Vector();

        this.screen = screen;
        // panel has no initializer, so this test is always true here; the loader's step 3
        // re-creates the painter only if it has become null.
        if (panel == null) {
            panel = new HudPainter();
        }

        // Hero of kind 1, clamped to MapView's current static scroll range and map height. Step 5
        // of the loader refreshes both after each map load.
        player = new Hero(1);
        player.setBounds(MapView.scrollMinX, MapView.scrollMaxX);
        player.setMaxY(MapView.mapH);
        // Static back-reference used by RoleSprites; a GameHost built later replaces it.
        RoleSprites.owner = this;
        mapUnlocked = new int[12];
        // the first two maps start unlocked
        for (int i = 0; i < 12; i++) {
            if (i < 2) {
                mapUnlocked[i] = 1;
            } else {
                mapUnlocked[i] = 0;
            }
        }

        // Ten empty lists, one per index, created before anything reads them.
        buttonLists = new IntList[10];
        for (int i = 0; i < buttonLists.length; i++) {
            buttonLists[i] = new IntList();
        }
        // 21 entries for 20 titles, because the title grid reads indices up to 20.
        achievementFlags = new int[21];
        // Twelve list positions, one per map; listTypes maps each position to a map index.
        listSize = 12;
        listTypes = new int[listSize];
        // Every map once: index 0 gets 1 (the city), index 1 gets 0, the rest their own number.
        for (int i = 0; i < listTypes.length; i++) {
            if (i == 0) {
                listTypes[i] = 1;
            } else {
                listTypes[i] = i == 1 ? 0 : i;
            }
        }
    }

	private int storyPage;
	private int revealedChars = 0;
	private boolean runModeHooks = true;
	private int stepIndex = 0;

	private int cycleA = 0;
	private int lastPage = 0;
	private int pageCode;

	public int menuTab = 0;
	public boolean headerFocused = true;
	public static int[] slotItemCategory = { -1, -1, -1, -1, -1, -1 };
	public static int[] slotItemIndex = { -1, -1, -1, -1, -1, -1 };
	private static String loadingText;
	private int animFrameB;
	private int lastSelected;
	private int scrollStart;
	private int taskCursor;
	private int equipShopScroll;
	private boolean buyMode;
	private int labelCount;

	public boolean dirty2;
	private int selectedNpc;
	private int dialogTicks;

	private int bagFocusArea;
	private int focusIndex;

	private static int loadStep;
	public Creature[] sideActors;

	/**
	 * Resets measured play time to zero and leaves the timer stopped; resumeTimer then starts a
	 * fresh measurement.
	 */
	public static void init() {
		elapsedMillis = 0L;
		timerStopped = true;
		frameTime = System.currentTimeMillis();
	}

	/**
	 * Whole seconds of play: the time measured here plus GameScreen.playTime, both in
	 * milliseconds. For example, 3500 measured and 61000 stored give 64. While the timer runs,
	 * only time already added by pauseTimer or a play frame is counted.
	 */
	public static int elapsedSeconds() {
		return (int) ((elapsedMillis + GameScreen.playTime) / 1000L);
	}

	/**
	 * Adds the time since frameTime, clears GameScreen.lastTickCount and stops. A second call
	 * while stopped does nothing, so no time is counted twice.
	 */
	public static void pauseTimer() {
		if (!timerStopped) {
			elapsedMillis += System.currentTimeMillis() - frameTime;
			GameScreen.lastTickCount = 0;
			timerStopped = true;
		}
	}

	/**
	 * Restarts measurement from now without adding anything, so paused time is skipped. A call
	 * while the timer is already running is ignored.
	 */
	public static void resumeTimer() {
		if (timerStopped) {
			timerStopped = false;
			frameTime = System.currentTimeMillis();
		}
	}

	/**
	 * Releases the sprites of the current map view before replacing it with a new view of kind 3
	 * tied to this host. The three methods below do the same for kinds 4, 5 and 2.
	 */
	public final void startStateThree() {
		if (mapView != null) {
			mapView.resetSprites();
			mapView = null;
		}
		mapView = new MapView(3, this);
	}

	public final void startStateFour() {
		if (mapView != null) {
			mapView.resetSprites();
			mapView = null;
		}
		mapView = new MapView(4, this);
	}

	public final void refresh() {
		if (mapView != null) {
			mapView.resetSprites();
			mapView = null;
		}
		mapView = new MapView(5, this);
	}

	public final void startStateTwo() {
		if (mapView != null) {
			mapView.resetSprites();
			mapView = null;
		}
		mapView = new MapView(2, this);
	}

	/**
	 * Applies a switch queued by requestMode: it records the previous mode, runs the exit step of
	 * the mode left and then the enter step of the mode entered. Requests made while a frame is
	 * drawn take effect only when this runs.
	 */
	public final void applyPendingMode() {
		// Local name for the bag array, used by the compaction in the mode-2 enter step.
		Item[] items;
		// A negative pendingMode means no switch is pending. requestMode only records the target,
		// and the switch takes effect here.
		if (pendingMode < 0) {
			return;
		}
		previousMode = currentMode;
		currentMode = pendingMode;
		pendingMode = -1;

		// A request made with runHooks false switches the mode without running the exit and enter steps
		// below. The flag is restored so the next request runs them by default.
		if (!runModeHooks) {
			runModeHooks = true;
			return;
		}
		
		// Restarts the frame count that mode 15 waits on before returning to play.
		dialogTicks = 0;
		// 退出
		switch (previousMode) {
		case 1:
			pauseTimer();
			break;
		case 5:
			MapView.unloadAssets();
			break;
		case 10:
			if (GameScreen.kcSprites != null) {
				GameScreen.kcSprites.release();
				GameScreen.kcSprites = null;
			}
			break;
		}

		// 进入
		switch (currentMode) {
		// Entering play resumes the timer and rebuilds player.skillSlots from slotKeyCodes.
		case 1:
			resumeTimer();
			updateKeyMapping();
			break;
		case 2:
			// The menu always opens on tab 0 with the header focused.
			menuTab = 0;
			headerFocused = true;
			items = this.items;
			// nextIdx is the first free slot seen so far, or -1 before one is found, and skipped
			// counts free slots. A slot is free when it is null or its count is 0.
			int nextIdx = -1;
			int skipped = 0;
			// 压缩物品列表，并把指向被移动物品的快捷栏改到新位置
			for (int idx = 0; idx < items.length; idx++) {
				// Example: A, null, B, null, C becomes A, B, C, null, null. B moves to slot 1 and
				// C to slot 2, and nextIdx advances one slot per move. Every slot from nextIdx up
				// to idx is free whenever a move happens.
				if ((items[idx] == null) || (counts[idx] == 0)) {
					skipped++;
					if (nextIdx < 0) {
						nextIdx = idx;
					}
				} else if ((nextIdx >= 0) && (nextIdx < idx) && (skipped > 0)) {
					// Only shortcut slots marked in use are repointed, and only those holding the
					// index being moved.
					for (int slot = 0; slot < slotItemIndex.length; slot++) {
						if ((!slotEmpty[slot]) && (slotItemIndex[slot] == idx)) {
							slotItemIndex[slot] = nextIdx;
						}
					}
					items[nextIdx] = items[idx];
					counts[nextIdx] = counts[idx];

					items[idx] = null;
					counts[idx] = 0;
					// skipped is always positive here, so nextIdx simply steps to the following
					// slot, which the invariant above keeps free.
					nextIdx = skipped > 0 ? nextIdx + 1 : -1;
				}
			}
			break;
		case 3:
			break;
		case 4:
			// Entering the loader picks a random tip line, resets the load counters and the runner
			// position, drops side actors, clears the old map's sprites and drops, and puts the
			// hero in state 0.
			screen.clearBusy();
			loadingText = GameScreen.loadingTips.getLine(GameCanvas.randomRange(0, GameScreen.loadingTips.lineCount - 1));
			counter = 0;
			loadStep = 0;
			loadingX = 0;
			sideActors = null;

			if (mapView != null) {
				mapView.clearSprites();
				mapView.resetDrops();
			}
			player.setState((byte) 0);
			// The bank may already exist from an earlier load; drawBackground also loads it when
			// it is missing.
			if (loadingResource == null)
				try {
					loadingResource = new BinImageBank("loadse", 7, 7);
					loadingResource.closeStream();
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			break;

		case 5:

			// Starts the cursor on the position before the first closed map, searching from
			// position 1, and sets scrollStart from it, clamped to 0 to listSize - 6. Example:
			// positions 0 to 3 open and 4 closed give lastSelected 3 and scrollStart 1. With every
			// map open the loop finds nothing, and lastSelected keeps its old value.
			for (int idx = 1; idx < listSize; idx++) {
				if (mapUnlocked[listTypes[idx]] != 0) {
					continue;
				}
				lastSelected = (idx - 1);

				scrollStart = (lastSelected - 2);
				if (scrollStart < 0) {
					scrollStart = 0;
				}
				if (scrollStart > listSize - 6) {
					scrollStart = listSize - 6;
				}
				break;
			}
			System.out.println("seletIndex=" + lastSelected);
			animFrameB = 0;
			// The selection backdrop is the last mapTable entry, and offsetX is reset so it is
			// drawn from the left edge.
			mapView.loadLevel(MapView.mapTable.length - 1);
			MapView.offsetX = 0;
			try {
				MapView.loadExtraImages();
			} catch (Exception ex) {
				ex.printStackTrace();
			}
			break;
			
		case 8:
			int npcId = selectedNpc;
			// Width of one label text plus 10, but at least 50; the menu is centred on x 120 using
			// this width.
			int labelWidth = GameCanvas.graphics.getFont().stringWidth("强化装备") + 10;
			if (labelWidth < 50) {
				labelWidth = 50;
			}
			// Only NPC ids 31 to 39 open the option menu; any other id leaves it closed.
			switch (npcId) {
			default:
				break;

			case 31:
			case 33:
			case 34:
			case 35:
			case 36:
			case 37:
			case 38:
			case 39:
				// labelsFor runs as the second argument, before the y expression reads labelCount,
				// because Java evaluates arguments from left to right. With five labels, y is 160
				// - 55 = 105.
				HudPainter.showMenu(GameCanvas.graphics, labelsFor(npcId), 120 - labelWidth / 2, 160 - labelCount * 22 / 2, 20, true);
				break;
			case 32:
				HudPainter.showMenu(GameCanvas.graphics, labelsFor(npcId), 120 - labelWidth / 2, 160 - labelCount * 22 / 2, 20, true);
			}

			// Resets the shop and enhance state, so each visit starts on the first row with no
			// purchase pending.
			this.taskCursor = 0;
			this.equipShopScroll = 0;

			this.buyMode = false;
			this.enhanceItemIndex = 0;
			this.dirty = false;

			// The enhance picker opens with the bag grid focused on its first cell.
			this.bagFocusArea = 1;
			this.focusIndex = 0;
			// The 强化 grid keeps the same focus in focusArea and cursor.
			this.focusArea = 1;
			this.cursor = 0;
			break;
		case 9:
			break;
		case 10:
			// Story mode 10 starts at page 0 with no characters shown, starts its music and loads
			// frame 22 of the kc bank once. The bank is released when mode 10 is left.
			storyPage = 0;
			revealedChars = 0;
			GameScreen.playMusicLoop("90_100");
			try {
				if (GameScreen.kcSprites == null) {
					GameScreen.kcSprites = new BinImageBank("kc", 23, 23);
					GameScreen.kcSprites.loadFrame(22);
					GameScreen.kcSprites.clearData();
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
			break;
		case 12:
			// The story texts are reloaded from resource frame 23 only when a previous set exists.
			// fadeDone is cleared so that paint draws the story screen.
			storyPage = 0;
			revealedChars = 0;
			try {
				if (GameScreen.storyTexts != null) {
					GameScreen.storyTexts.clear();
					GameScreen.storyTexts = null;
					GameScreen.storyTexts = new TextPager(GameScreen.resourceBank.openFrame(23, false));
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
			MazeGame.fadeDone = false;
			break;
		}
	}

	/**
	 * Queues a switch that will run the mode's exit and enter steps.
	 */
	public final void requestMode(int nextMode) {
		requestMode(nextMode, true);
	}

	/**
	 * Only records the request; nothing changes until applyPendingMode runs. A later request
	 * before that overwrites both the target and the hook flag.
	 */
	public final void requestMode(int nextMode, boolean runHooks) {
		System.out.println("set mode:" + nextMode);
		runModeHooks = runHooks;
		pendingMode = nextMode;
	}

	// 游戏中按 1、3、7、9、*、# 使用绑定在该快捷格上的背包道具
	public final void update() {
		// indexOf takes the key code as a character, so 49 ('1') gives slot 0 and 35 ('#') gives
		// slot 5, matching shortcutKeyCodes; other keys give -1. Action 7, use, runs only in play
		// mode and only for a slot holding a bag item.
		int cell = "1379*#".indexOf(GameCanvas.currentKey);
		if (currentMode == 1 && cell >= 0 && !slotEmpty[cell])
			onSlotAction(slotItemIndex[cell], 7);
	}

	// 数字键 1、2、3 分别循环切换三个索引
	public final void handleKeyPress() {
		// Key '1' cycles cycleA over 0 to 5, '2' toggles lastPage between 0 and 1, and '3' steps
		// through an eight-entry table.
		switch (GameCanvas.currentKey) {
		case '1':
			cycleA++;
			if (cycleA > 5) {
				cycleA = 0;
			}
			break;
		case '2':
			lastPage++;
			if (lastPage > 1) {
				lastPage = 0;
			}
			break;
		case '3':
			// Each press stores pageCode for the current step before advancing, so eight presses
			// produce 0, 3, 6, 5, 2, 1, 4, 7, and then the sequence repeats.
			switch (stepIndex) {
			case 0:
				pageCode = 0;
				break;
			case 1:
				pageCode = 3;
				break;
			case 2:
				pageCode = 6;
				break;
			case 3:
				pageCode = 5;
				break;
			case 4:
				pageCode = 2;
				break;
			case 5:
				pageCode = 1;
				break;
			case 6:
				pageCode = 4;
				break;
			case 7:
				pageCode = 7;
				break;
			}
			stepIndex++;
			if (stepIndex > 7) {
				stepIndex = 0;
			}
			break;

		}

	}

    /*
     * Six-tab menu host. While headerFocused is true the tab header has focus and the body is not drawn.
     * Otherwise the tab chosen by menuTab draws and handles input itself.
     */
    private int pendingSelection = -1;
    private static long lastTime = 0L;
    private static BinImageBank imageBank;
    /**
     * Frames since focus last changed in the menu. Several moves act only once it is 5 or more, so
     * a key is not acted on in the first frames after focus moves. Masking keeps it non-negative.
     */
    private int holdCount = 0;
    private int taskScroll = 0;
    private boolean slotPickerOpen;
    private int heroAnimTick;
    public boolean offerShown;
    public IntList[] buttons2;
    private boolean shortcutPanelOpen;
    /**
     * Blink counter; its parity picks uiSheet frame 31 or 32 for the cursor.
     */
    private int cursorBlinkTick;
    /**
     * In sub-tabs 0 and 1, a grid position from 0 to 10, laid out three per row. In sub-tab 2, a
     * buff cell from 0 to 3.
     */
    private int cursorIndex;
    /**
     * true while the sub-tab bar of the skill tab has focus instead of its grid.
     */
    private boolean subTabBarFocused;
    public static int timer;
    private int textScroll;
    private boolean detailShown;
    private int selectedTitle;
    public int[] itemValues;
    private int subCursor;
    /**
     * Bag page 0 to 2. Each page covers 21 slots, so a flat index is focusIndex + bagPage * 21.
     */
    private int bagPage;
    /**
     * Skill id of the cell confirmed last; the shortcut panel binds it to a key.
     */
    private int selectedSkillId;
    /**
     * Four bits per popup entry, lowest first. buildButtonLabels fills it, and the popup reads the
     * same bits back as the command.
     */
    private int packedSkillActions;
    private int bobPhase;
    /**
     * Visited flag per room of the current maze path, indexed by path position. The loader
     * allocates it when a map is entered fresh.
     */
    public boolean[] unlocked;

    /**
     * Runs one frame of the menu. It draws and reads GameCanvas.currentKey in the same pass, so
     * every branch both paints and changes state. Keys pair platform codes with number keys: 50,
     * 52, 53, 54 and 56 are digits 2, 4, 5, 6 and 8.
     */
    private void drawGameMenu(Graphics graphics) {
        // While the header holds focus, only the tab title, frame and arrows are drawn; the body
        // waits until focus moves down.
        if (this.headerFocused) {
            MazeGame.drawOutlinedString(tabNames[this.menuTab], 16383812, 6755334, 120, 140, 33);
            this.panel.drawPanelFrame(graphics, 120, 160, this.menuTab);
            HudPainter.drawArrows(120, 168, 160);
        }

        if (this.headerFocused) {
            switch (GameCanvas.currentKey) {
                case -7:
                    // Back returns to play only once holdCount is at least 5.
                    if (this.holdCount >= 5) {
                        requestMode(1, true);
                    }
                    break;
                case -6:
                case -5:
                // Confirm enters the tab body, closing any sub-view the save tab could have left
                // open and resetting the cursors it uses.
                case 53:
                    this.settingsOpen = false;
                    this.headerFocused = false;
                    this.helpOpen = false;
                    this.slotPickerOpen = false;
                    this.headerFocused = false;
                    this.subCursor = 0;
                    this.holdCount = 0;
                    this.bagPage = 0;
                    this.focusIndex = 0;
                    break;
                case -4:
                case 54:
                    // Right and left wrap menuTab over 0 to 5 and reset the skill sub-tab, the
                    // title detail and the task cursor, so each tab opens fresh.
                    ++this.menuTab;
                    if (this.menuTab > 5) {
                        this.menuTab = 0;
                    }

                    this.skillSubTab = 0;
                    this.detailShown = false;
                    this.taskCursor = 0;
                    this.taskScroll = 0;
                    break;
                case -3:
                case 52:
                    --this.menuTab;
                    if (this.menuTab < 0) {
                        this.menuTab = 5;
                    }

                    this.skillSubTab = 0;
                    this.detailShown = false;
                    this.taskCursor = 0;
                    this.taskScroll = 0;
                    break;
                default:
                    // Codes 2020 to 2025 pick a tab directly. Picking the tab already shown enters
                    // its body; picking another only switches to it. For example, 2023 with
                    // menuTab 1 selects tab 3.
                    if (MazeGame.inRange(2020, 2025, GameCanvas.currentKey)) {
                        if (GameCanvas.currentKey - 2020 == this.menuTab) {
                            this.headerFocused = false;
                            this.subCursor = 0;
                            this.holdCount = 0;
                            GameCanvas.clearKeys();
                            this.settingsOpen = false;
                            this.headerFocused = false;
                            this.helpOpen = false;
                            this.slotPickerOpen = false;
                        } else {
                            this.menuTab = GameCanvas.currentKey - 2020;
                            this.skillSubTab = 0;
                            this.detailShown = false;
                            this.taskCursor = 0;
                            this.taskScroll = 0;
                        }
                    }
                    break;
            }

            drawMenuIconRight();
            drawMenuIconLeft();
            ++this.holdCount;
            // Masking to 20 bits keeps holdCount from overflowing.
            this.holdCount &= 1048575;
            return;
        }

        switch (this.menuTab) {
            case 0: {
                GameHost host = this;
                // pickKey is read once here, and back returns focus to the header.
                if (MazeGame.pickKey() == -7) {
                    host.headerFocused = true;
                }

                host.panel.drawSliderPanel(graphics, 120, 85, 170, 150);
                // Cycles four frames starting at 758, each held two ticks. For example, heroAnimTick
                // 0 and 1 show 758, 2 and 3 show 759, and 8 shows 758 again.
                Hero.roleGroups.loadGroup(758 + host.heroAnimTick / 2 % 4);
                Hero.roleGroups.setPart(1, host.player.getWeaponLevel(), host.player.getWeaponGem());
                Hero.roleGroups.drawAt(70, 145, 0, 100);
                // The maxima are rebuilt from what is left and what is spent: HP max is hpLeft +
                // damageTaken, and MP max is mpUsed + mpLeft.
                host.panel.drawStatPanel(graphics, 100, 115, host.player.getHpLeft() + host.player.getDamageTaken(), host.player.getMpUsed() + host.player.getMpLeft(), host.player.getExp(), host.player.getExpNeeded(), host.player.getHpLeft(), host.player.getMpLeft());
                graphics.setColor(12841471);
                graphics.drawRect(52, 160, 50, 20);
                graphics.drawLine(55, 163, 185, 163);
                graphics.drawImage(HudPainter.uiSheet.loadFrame(45), 55, 165, 20);
                // The level is drawn as image digits beside the icon at x 55.
                HudPainter.drawImageNumber(HudPainter.uiSheet.loadFrame(21), 82, 167, host.player.getLevel(), 20, 12);
                host.panel.drawStatGrid(graphics, 50, 185, host.player.getAttack(), host.player.getHitRate(), host.player.getDefense(), host.player.getSpeedRate(), host.player.getDodgeRate());
                ++host.heroAnimTick;
                drawMenuIconRight();
                break;
            }
            case 1: {
                GameHost host = this;
                // Outside the sub-tab bar, the top strip shows the description of the cell under
                // the cursor. Any move key resets its scroll, so the new text starts at the left.
                if (!this.subTabBarFocused) {
                    graphics.setColor(0);
                    graphics.fillRect(0, 0, 240, 23);
                    // Strings are grouped per sub-tab. Sub-tab 0 names are at skillTextIndex, with
                    // the description 8 later. Sub-tab 1 names are at statTextIndex + 16, with
                    // the description 9 later. Sub-tab 2 names are at cursorIndex + 34, with the
                    // description 4 later. The label shows the description line.
                    host.drawLabel(graphics,
                            host.skillSubTab == 0 ? GameScreen.menuTexts.getLine(host.skillTextIndex[host.cursorIndex] + 8)
                            : host.skillSubTab == 1 ? GameScreen.menuTexts.getLine(host.statTextIndex[host.cursorIndex] + 16 + 9)
                            : GameScreen.menuTexts.getLine(host.cursorIndex + 16 + 18 + 4), 0, 2, 240);
                    switch (GameCanvas.currentKey) {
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
                    // Three sub-tab buttons from frame 47. The selected one takes the source strip
                    // at 49 * tab, and the others take the strip 147 pixels further on. Example:
                    // tab 1, when not selected, uses x 196.
                    SpriteDraw.drawRegion(HudPainter.uiSheet.loadFrame(47), 70 + 50 * tab, 120, 49 * tab + (tab == host.skillSubTab ? 0 : 147), 0, 49, 13, 33);
                }

                HudPainter.drawRectFrame(graphics, 45, 135, 150, 140);
                graphics.drawImage(HudPainter.uiSheet.loadFrame(5), 47, 273, 36);
                HudPainter.drawImageNumber(HudPainter.uiSheet.loadFrame(6), 65, 273, host.player.getFreePoints(), 36, 10);
                // The highlight under the current sub-tab bobs only while the bar has focus.
                host.panel.drawBox(graphics, 70 + host.skillSubTab * 50, 105 + (host.subTabBarFocused ? bobOffsets[(host.bobPhase + 3) % bobOffsets.length] : 0), 44, 10, false);
                switch (host.skillSubTab) {
                    case 0: {
                        // Grid cell c sits at x 120 + 50 * (c % 3 - 1) and y top + 35 * (c / 3);
                        // for example, cell 4 is at (120, 190).
                        int top = 155;
                        for (int col = 0; col < 3; ++col) {
                            drawBevelLine(graphics, 120 + 50 * (col - 1), top, 120 + 50 * (col - 1), top + 70 + 17);
                        }

                        drawBevelLine(graphics, 70, top + 70 + 17, 172, top + 70 + 17);

                        // Every cell below the first row gets a connector image 11 pixels above
                        // it.
                        for (int slot = 0; slot < host.skillCells.length; ++slot) {
                            if (host.skillCells[slot] / 3 != 0) {
                                graphics.drawImage(HudPainter.uiSheet.loadFrame(4), 120 + 50 * (host.skillCells[slot] % 3 - 1) + 1, 35 * (host.skillCells[slot] / 3) + top - 11, 33);
                            }
                        }

                        for (int slot = 0; slot < host.skillCells.length; ++slot) {
                            graphics.drawImage(HudPainter.uiSheet.loadFrame(14), 120 + 50 * (host.skillCells[slot] % 3 - 1), 35 * (host.skillCells[slot] / 3) + top, 3);
                            // skillLevels is indexed by the cell's position in skillCells, which
                            // is also its icon column at slot * 22. An unlearned skill is drawn
                            // from the 127 variant of frame 18.
                            if (host.player.skillLevels[slot] > 0) {
                                SpriteDraw.drawRegion(HudPainter.uiSheet.loadFrame(18), 120 + 50 * (host.skillCells[slot] % 3 - 1), 35 * (host.skillCells[slot] / 3) + top, slot * 22, 0, 22, 22, 3);
                                HudPainter.drawImageNumber(HudPainter.uiSheet.loadFrame(27), 120 + 50 * (host.skillCells[slot] % 3 - 1), 35 * (host.skillCells[slot] / 3) + top, host.player.skillLevels[slot], 20, 11);
                            } else {
                                SpriteDraw.drawRegion(HudPainter.uiSheet.loadImage(18, (byte) 127), 120 + 50 * (host.skillCells[slot] % 3 - 1), 35 * (host.skillCells[slot] / 3) + top, slot * 22, 0, 22, 22, 3);
                            }
                        }
                        break;
                    }
                    case 1: {
                        int top = 155;
                        // The stat grid's middle line starts at top + 40, so it does not reach the
                        // first row, and a second horizontal line runs 50 pixels above the bottom
                        // one.
                        for (int col = 0; col < 3; ++col) {
                            if (col == 1) {
                                drawBevelLine(graphics, 120, top + 40, 120, top + 70 + 17);
                            } else {
                                drawBevelLine(graphics, 120 + 50 * (col - 1), top, 120 + 50 * (col - 1), top + 70 + 17);
                            }
                        }

                        drawBevelLine(graphics, 70, top + 70 + 17, 172, top + 70 + 17);
                        drawBevelLine(graphics, 70, top + 70 + 17 - 50, 172, top + 70 + 17 - 50);

                        for (int slot = 0; slot < host.statCells.length; ++slot) {
                            if (host.statCells[slot] / 3 != 0) {
                                graphics.drawImage(HudPainter.uiSheet.loadFrame(4), 120 + 50 * (host.statCells[slot] % 3 - 1) + 1, 35 * (host.statCells[slot] / 3) + top - 11, 33);
                            }
                        }

                        // statPoints is indexed by position in statCells, in the same way as the
                        // skill grid, with icons taken from frame 17.
                        for (int slot = 0; slot < host.statCells.length; ++slot) {
                            graphics.drawImage(HudPainter.uiSheet.loadFrame(14), 120 + 50 * (host.statCells[slot] % 3 - 1), 35 * (host.statCells[slot] / 3) + top, 3);
                            if (host.player.statPoints[slot] > 0) {
                                SpriteDraw.drawRegion(HudPainter.uiSheet.loadFrame(17), 120 + 50 * (host.statCells[slot] % 3 - 1), 35 * (host.statCells[slot] / 3) + top, slot * 22, 0, 22, 22, 3);
                                HudPainter.drawImageNumber(HudPainter.uiSheet.loadFrame(27), 120 + 50 * (host.statCells[slot] % 3 - 1), 35 * (host.statCells[slot] / 3) + top, host.player.statPoints[slot], 20, 11);
                            } else {
                                SpriteDraw.drawRegion(HudPainter.uiSheet.loadImage(17, (byte) 127), 120 + 50 * (host.statCells[slot] % 3 - 1), 35 * (host.statCells[slot] / 3) + top, slot * 22, 0, 22, 22, 3);
                            }
                        }
                        break;
                    }
                    case 2: {
                        int top = 165;
                        graphics.setColor(12445693);

                        // The four buff cells form a 2x2 block at x 90 and 150 and y 165 and 225.
                        // Only cell 0 draws the 60-pixel square of lines, whose corners reach the
                        // other three cells. Icons use columns 8 to 11 of frame 18, after the
                        // eight skill icons.
                        for (int slot = 0; slot < 4; ++slot) {
                            int slotX = 120 + (slot % 2 == 0 ? -30 : 30);
                            int slotY = (slot < 2 ? 0 : 60) + top;
                            switch (slot) {
                                case 0:
                                    drawBevelLine(graphics, slotX, slotY, slotX + 60, slotY);
                                    drawBevelLine(graphics, slotX, slotY, slotX, slotY + 60);
                                    drawBevelLine(graphics, slotX, slotY + 60, slotX + 60, slotY + 60);
                                    drawBevelLine(graphics, slotX + 60, slotY, slotX + 60, slotY + 60);
                                    break;
                                default:
                                    break;
                            }

                            // Every buff cell gets the empty frame, then its icon: in colour with
                            // the level when the level is above 0, otherwise the 127 variant.
                            graphics.drawImage(HudPainter.uiSheet.loadFrame(14), slotX, slotY, 3);
                            if (host.player.buffLevels[slot] > 0) {
                                SpriteDraw.drawRegion(HudPainter.uiSheet.loadFrame(18), slotX, slotY, (slot + 8) * 22, 0, 22, 22, 3);
                                HudPainter.drawImageNumber(HudPainter.uiSheet.loadFrame(27), slotX, slotY, host.player.buffLevels[slot], 20, 11);
                            } else {
                                SpriteDraw.drawRegion(HudPainter.uiSheet.loadImage(18, (byte) 127), slotX, slotY, (slot + 8) * 22, 0, 22, 22, 3);
                            }
                        }
                        break;
                    }
                    default:
                        break;
                }

                if (!host.headerFocused) {
                    if (host.subTabBarFocused) {
                        // bobPhase advances only while the bar has focus, and wraps at 256.
                        ++host.bobPhase;
                        host.bobPhase &= 255;
                    }

                    // Only one of these branches runs each frame. shortcutPanelOpen, the sub-tab bar, an
                    // active DialogManager dialog, the info dialog and the popup each take the
                    // frame's key before grid navigation.
                    if (host.shortcutPanelOpen) {
                        host.drawShortcutPanel(graphics, 120, 100);
                    } else if (host.subTabBarFocused) {
                        switch (GameCanvas.currentKey) {
                            case -7:
                                host.headerFocused = true;
                                break;
                            case -4:
                            case 54:
                                // Left and right wrap skillSubTab over 0 to 2.
                                ++host.skillSubTab;
                                if (host.skillSubTab > 2) {
                                    host.skillSubTab = 0;
                                }
                                break;
                            case -3:
                            case 52:
                                --host.skillSubTab;
                                if (host.skillSubTab < 0) {
                                    host.skillSubTab = 2;
                                }
                                break;
                            case -2:
                            case 56:
                                // Down moves into the grid at position 0 once holdCount is 5 or
                                // more; up, with the same wait, returns to the header.
                                if (host.holdCount >= 5) {
                                    host.holdCount = 0;
                                    host.subTabBarFocused = false;
                                    host.cursorIndex = 0;
                                }
                                break;
                            case -1:
                            case 50:
                                if (host.holdCount >= 5) {
                                    host.holdCount = 0;
                                    host.headerFocused = true;
                                }
                                break;
                            // Touch codes 2010 to 2012 select a sub-tab directly.
                            case 2010:
                            case 2011:
                            case 2012:
                                if (host.skillSubTab != GameCanvas.currentKey - 2010) {
                                    host.skillSubTab = GameCanvas.currentKey - 2010;
                                }
                                break;
                            default:
                                // Codes from 20100 pick a grid cell. The offset is a position in
                                // skillCells or statCells for sub-tabs 0 and 1, and a buff cell
                                // for sub-tab 2. Example: 20103 in sub-tab 0 lands on cell
                                // skillCells[3], which is 4.
                                if (MazeGame.inRange(20100, 20110, GameCanvas.currentKey)) {
                                    host.holdCount = 0;
                                    host.subTabBarFocused = false;
                                    if (host.skillSubTab == 0) {
                                        host.cursorIndex = host.skillCells[GameCanvas.currentKey - 20100];
                                        break;
                                    }
                                    if (host.skillSubTab == 1) {
                                        host.cursorIndex = host.statCells[GameCanvas.currentKey - 20100];
                                        break;
                                    }
                                    if (host.skillSubTab == 2) {
                                        host.cursorIndex = GameCanvas.currentKey - 20100;
                                    }
                                }
                                break;
                        }
                    } else if (DialogManager.isActive()) {
                        DialogManager.paint(graphics);
                    } else if (HudPainter.dialogOpen) {
                        // The info dialog stays until confirm or back closes it, and no other key
                        // reaches the grid meanwhile.
                        host.panel.paint(graphics);
                        switch (GameCanvas.currentKey) {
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
                        // The popup from buildButtonLabels is painted and takes the keys until it
                        // closes.
                        host.panel.paintMenu(graphics, HudPainter.menuX, HudPainter.menuY, HudPainter.menuAlign, HudPainter.menuSelected);
                        menuInput:
                        switch (GameCanvas.currentKey) {
                            case -7:
                                HudPainter.menuOpen = false;
                                break;
                            case -6:
                            case -5:
                            case 53:
                                // each menu entry's command is packed as a 4-bit value
                                switch (host.packedSkillActions >> (HudPainter.menuSelected << 2) & 15) {
                                    // Command 0 opens the info dialog with the cell's name and
                                    // description, using the same text offsets as the top strip.
                                    case 0:
                                        if (host.skillSubTab == 0) {
                                            HudPainter.showDialog(GameScreen.menuTexts.getLine(host.skillTextIndex[host.cursorIndex]), GameScreen.menuTexts.getLine(host.skillTextIndex[host.cursorIndex] + 8), GameScreen.getCharWidth() << 3);
                                        }
                                        if (host.skillSubTab == 1) {
                                            HudPainter.showDialog(GameScreen.menuTexts.getLine(host.statTextIndex[host.cursorIndex] + 16), GameScreen.menuTexts.getLine(host.statTextIndex[host.cursorIndex] + 16 + 9), GameScreen.getCharWidth() * 6);
                                        }
                                        if (host.skillSubTab == 2) {
                                            HudPainter.showDialog(GameScreen.menuTexts.getLine(host.cursorIndex + 16 + 18), GameScreen.menuTexts.getLine(host.cursorIndex + 16 + 18 + 4), GameScreen.getCharWidth() << 3);
                                        }
                                        HudPainter.menuOpen = false;
                                        break menuInput;
                                    case 1:
                                        // buildButtonLabels offers the learn command only while
                                        // the hero has free points, so each usePoint here has a
                                        // point to spend. A refusal shown by showMessage breaks
                                        // out of the position switch and still closes the popup
                                        // below.
                                        switch (host.skillSubTab) {
                                            case 0:
                                                // cursorIndex is a grid position here, not a
                                                // skillLevels index. Positions 0 to 2 use the
                                                // position as the index. The later cases map
                                                // positions to fixed level indexes and unlock only
                                                // when every prerequisite has reached the cap of 8.
                                                // messageTexts string 1 is shown for an unmet
                                                // prerequisite and string 0 when the target is
                                                // already at 8.
                                                switch (host.cursorIndex) {
                                                    case 0:
                                                    case 1:
                                                    case 2:
                                                        if (host.player.skillLevels[host.cursorIndex] < 8) {
                                                            ++host.player.skillLevels[host.cursorIndex];
                                                            host.player.usePoint();
                                                        } else {
                                                            DialogManager.showMessage(GameScreen.messageTexts.getLine(0), -1);
                                                        }

                                                        HudPainter.menuOpen = false;
                                                        break menuInput;
                                                    // Prerequisite chains: position 4 needs
                                                    // skillLevels[1] at 8 and raises [3]; 5 needs [2]
                                                    // and raises [4]; 7 needs [3] and raises [5]; 8
                                                    // needs [4] and raises [6]; 10 needs [0], [5] and
                                                    // [6] and raises [7].
                                                    case 4:
                                                        if (host.player.skillLevels[1] < 8) {
                                                            DialogManager.showMessage(GameScreen.messageTexts.getLine(1), -1);
                                                            break;
                                                        }
                                                        if (host.player.skillLevels[3] < 8) {
                                                            ++host.player.skillLevels[3];
                                                            host.player.usePoint();
                                                        } else {
                                                            DialogManager.showMessage(GameScreen.messageTexts.getLine(0), -1);
                                                        }

                                                        HudPainter.menuOpen = false;
                                                        break menuInput;
                                                    case 5:
                                                        if (host.player.skillLevels[2] < 8) {
                                                            DialogManager.showMessage(GameScreen.messageTexts.getLine(1), -1);
                                                            break;
                                                        }
                                                        if (host.player.skillLevels[4] < 8) {
                                                            ++host.player.skillLevels[4];
                                                            host.player.usePoint();
                                                        } else {
                                                            DialogManager.showMessage(GameScreen.messageTexts.getLine(0), -1);
                                                        }

                                                        HudPainter.menuOpen = false;
                                                        break menuInput;
                                                    case 7:
                                                        if (host.player.skillLevels[3] < 8) {
                                                            DialogManager.showMessage(GameScreen.messageTexts.getLine(1), -1);
                                                            break;
                                                        }
                                                        if (host.player.skillLevels[5] < 8) {
                                                            ++host.player.skillLevels[5];
                                                            host.player.usePoint();
                                                        } else {
                                                            DialogManager.showMessage(GameScreen.messageTexts.getLine(0), -1);
                                                        }

                                                        HudPainter.menuOpen = false;
                                                        break menuInput;
                                                    case 8:
                                                        if (host.player.skillLevels[4] < 8) {
                                                            DialogManager.showMessage(GameScreen.messageTexts.getLine(1), -1);
                                                            break;
                                                        }
                                                        if (host.player.skillLevels[6] < 8) {
                                                            ++host.player.skillLevels[6];
                                                            host.player.usePoint();
                                                        } else {
                                                            DialogManager.showMessage(GameScreen.messageTexts.getLine(0), -1);
                                                        }

                                                        HudPainter.menuOpen = false;
                                                        break menuInput;
                                                    case 10:
                                                        if (host.player.skillLevels[0] >= 8 && host.player.skillLevels[6] >= 8 && host.player.skillLevels[5] >= 8) {
                                                            if (host.player.skillLevels[7] < 8) {
                                                                ++host.player.skillLevels[7];
                                                                host.player.usePoint();
                                                                break;
                                                            }
                                                            DialogManager.showMessage(GameScreen.messageTexts.getLine(0), -1);
                                                            break;
                                                        }
                                                        DialogManager.showMessage(GameScreen.messageTexts.getLine(1), -1);
                                                        break;
                                                    default:
                                                        break menuInput;
                                                }
                                                HudPainter.menuOpen = false;
                                                break;
                                            case 1:
                                                switch (host.cursorIndex) {
                                                    case 0:
                                                    case 1:
                                                    case 2:
                                                        if (host.player.statPoints[host.cursorIndex] < 8) {
                                                            ++host.player.statPoints[host.cursorIndex];
                                                            host.player.usePoint();
                                                        } else {
                                                            DialogManager.showMessage(GameScreen.messageTexts.getLine(0), -1);
                                                        }

                                                        HudPainter.menuOpen = false;
                                                        break menuInput;
                                                    case 3:
                                                    case 5:
                                                    case 6:
                                                    case 8:
                                                        // Positions 3, 5, 6 and 8 need the cell directly
                                                        // above at 8, and indexOf turns both cells into
                                                        // statPoints indices. Example: position 6 checks
                                                        // cell 3 (index 3) and raises index 5.
                                                        if (host.player.statPoints[indexOf(host.statCells, host.cursorIndex - 3)] < 8) {
                                                            DialogManager.showMessage(GameScreen.messageTexts.getLine(1), -1);
                                                            break;
                                                        }
                                                        if (host.player.statPoints[indexOf(host.statCells, host.cursorIndex)] < 8) {
                                                            host.player.usePoint();
                                                            ++host.player.statPoints[indexOf(host.statCells, host.cursorIndex)];
                                                        } else {
                                                            DialogManager.showMessage(GameScreen.messageTexts.getLine(0), -1);
                                                        }

                                                        HudPainter.menuOpen = false;
                                                        break menuInput;
                                                    case 7:
                                                        // Position 7 (index 6) needs indices 3 and 4, which
                                                        // are cells 3 and 5. Position 10 (index 8) needs
                                                        // indices 5, 6 and 7, which are cells 6, 7 and 8.
                                                        if (host.player.statPoints[3] >= 8 && host.player.statPoints[4] >= 8) {
                                                            if (host.player.statPoints[6] < 8) {
                                                                ++host.player.statPoints[6];
                                                                host.player.usePoint();
                                                            } else {
                                                                DialogManager.showMessage(GameScreen.messageTexts.getLine(0), -1);
                                                            }

                                                            HudPainter.menuOpen = false;
                                                            break menuInput;
                                                        }
                                                        DialogManager.showMessage(GameScreen.messageTexts.getLine(1), -1);
                                                        break;
                                                    case 10:
                                                        if (host.player.statPoints[6] >= 8 && host.player.statPoints[7] >= 8 && host.player.statPoints[5] >= 8) {
                                                            if (host.player.statPoints[8] < 8) {
                                                                ++host.player.statPoints[8];
                                                                host.player.usePoint();
                                                                break;
                                                            }
                                                            DialogManager.showMessage(GameScreen.messageTexts.getLine(0), -1);
                                                            break;
                                                        }
                                                        DialogManager.showMessage(GameScreen.messageTexts.getLine(1), -1);
                                                        break;
                                                    default:
                                                        break menuInput;
                                                }
                                                HudPainter.menuOpen = false;
                                                break;
                                            case 2:
                                                // Buff levels have no prerequisite, and each of the
                                                // four rises to at most 8.
                                                if (host.player.buffLevels[host.cursorIndex] < 8) {
                                                    ++host.player.buffLevels[host.cursorIndex];
                                                    host.player.usePoint();
                                                } else {
                                                    DialogManager.showMessage(GameScreen.messageTexts.getLine(0), -1);
                                                }
                                                HudPainter.menuOpen = false;
                                                break;
                                            default:
                                                break;
                                        }
                                        break menuInput;
                                    case 2:
                                        // Command 2 opens the shortcut panel, and the popup then
                                        // closes.
                                        host.openShortcutPanel();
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
                                // Down and up wrap menuSelected over 0 to menuLast.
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
                        // Leaving to the header also sets subTabBarFocused, so returning to this tab
                        // resumes on the sub-tab bar.
                        if (MazeGame.pickKey() == -7) {
                            host.subTabBarFocused = true;
                            host.headerFocused = true;
                        }

                        switch (GameCanvas.currentKey) {
                            case 2010:
                            case 2011:
                            case 2012:
                                if (host.skillSubTab != GameCanvas.currentKey - 2010) {
                                    host.skillSubTab = GameCanvas.currentKey - 2010;
                                    host.cursorIndex = 0;
                                }
                                break;
                            default:
                                break;
                        }

                        switch (host.skillSubTab) {
                            case 0:
                                switch (GameCanvas.currentKey) {
                                    case -6:
                                    case -5:
                                    case 53:
                                        // Cells in the right column open the popup to their left,
                                        // anchored by its right edge (24 is TOP | RIGHT); the
                                        // others open to the right with TOP | LEFT. The cell's
                                        // skill id is kept for a later shortcut binding.
                                        HudPainter.showMenu(graphics, host.buildButtonLabels(), 120 + 50 * (host.cursorIndex % 3 - 1) + (host.cursorIndex % 3 == 2 ? -24 : 24), 35 * (host.cursorIndex / 3) + 135 + 20, host.cursorIndex % 3 == 2 ? 24 : 20, true);
                                        host.selectedSkillId = host.skillIdByCell[host.cursorIndex];
                                        break;
                                    case -4:
                                    case 54:
                                        // A move happens only if the target id exists in
                                        // skillCells. ±1 does not check row edges: from id 2, +1
                                        // reaches id 3 if it exists.
                                        if (MazeGame.contains(host.skillCells, host.cursorIndex + 1)) {
                                            ++host.cursorIndex;
                                        }
                                        break;
                                    case -3:
                                    case 52:
                                        if (MazeGame.contains(host.skillCells, host.cursorIndex - 1)) {
                                            --host.cursorIndex;
                                        }
                                        break;
                                    case -2:
                                    case 56:
                                        if (MazeGame.contains(host.skillCells, host.cursorIndex + 3)) {
                                            host.cursorIndex += 3;
                                        }
                                        break;
                                    case -1:
                                    case 50:
                                        // Up checks only that the target stays non-negative, not
                                        // that the cell exists. From the first row it gives focus
                                        // back to the sub-tab bar.
                                        if (host.cursorIndex - 3 >= 0) {
                                            host.cursorIndex -= 3;
                                            break;
                                        }
                                        host.subTabBarFocused = true;
                                        break;
                                    default:
                                        if (MazeGame.inRange(20100, 20110, GameCanvas.currentKey)) {
                                            // A touch on another cell moves the cursor there; a
                                            // touch on the focused cell opens its popup.
                                            if (host.cursorIndex != host.skillCells[GameCanvas.currentKey - 20100]) {
                                                host.cursorIndex = host.skillCells[GameCanvas.currentKey - 20100];
                                                break;
                                            }
                                            HudPainter.showMenu(graphics, host.buildButtonLabels(), 120 + 50 * (host.cursorIndex % 3 - 1) + (host.cursorIndex % 3 == 2 ? -24 : 24), 35 * (host.cursorIndex / 3) + 135 + 20, host.cursorIndex % 3 == 2 ? 24 : 20, true);
                                            host.selectedSkillId = host.skillIdByCell[host.cursorIndex];
                                        }
                                        break;
                                }
                                // Cursor frame 31 or 32, by blink parity, drawn at the cell's own
                                // position.
                                graphics.drawImage(HudPainter.uiSheet.loadFrame(31 + host.cursorBlinkTick % 2), 120 + 50 * (host.cursorIndex % 3 - 1), 35 * (host.cursorIndex / 3) + 135 + 20, 3);
                                break;
                            case 1:
                                switch (GameCanvas.currentKey) {
                                    case -6:
                                    case -5:
                                    case 53:
                                        // Stat cells open the same popup but leave selectedSkillId
                                        // as it was.
                                        HudPainter.showMenu(graphics, host.buildButtonLabels(), 120 + 50 * (host.cursorIndex % 3 - 1) + (host.cursorIndex % 3 == 2 ? -24 : 24), 35 * (host.cursorIndex / 3) + 135 + 20, host.cursorIndex % 3 == 2 ? 24 : 20, true);
                                        break;
                                    case -4:
                                    case 54:
                                        if (MazeGame.contains(host.statCells, host.cursorIndex + 1)) {
                                            ++host.cursorIndex;
                                        }
                                        break;
                                    case -3:
                                    case 52:
                                        if (MazeGame.contains(host.statCells, host.cursorIndex - 1)) {
                                            --host.cursorIndex;
                                        }
                                        break;
                                    case -2:
                                    case 56:
                                        if (MazeGame.contains(host.statCells, host.cursorIndex + 3)) {
                                            host.cursorIndex += 3;
                                        }
                                        break;
                                    case -1:
                                    case 50:
                                        if (host.cursorIndex - 3 >= 0) {
                                            host.cursorIndex -= 3;
                                            break;
                                        }
                                        host.subTabBarFocused = true;
                                        break;
                                    default:
                                        if (MazeGame.inRange(20100, 20110, GameCanvas.currentKey)) {
                                            if (host.cursorIndex != host.statCells[GameCanvas.currentKey - 20100]) {
                                                host.cursorIndex = host.statCells[GameCanvas.currentKey - 20100];
                                                break;
                                            }
                                            HudPainter.showMenu(graphics, host.buildButtonLabels(), 120 + 50 * (host.cursorIndex % 3 - 1) + (host.cursorIndex % 3 == 2 ? -24 : 24), 35 * (host.cursorIndex / 3) + 135 + 20, host.cursorIndex % 3 == 2 ? 24 : 20, true);
                                        }
                                        break;
                                }

                                graphics.drawImage(HudPainter.uiSheet.loadFrame(31 + host.cursorBlinkTick % 2), 120 + 50 * (host.cursorIndex % 3 - 1), 35 * (host.cursorIndex / 3) + 135 + 20, 3);
                                break;
                            case 2:
                                switch (GameCanvas.currentKey) {
                                    case -6:
                                    case -5:
                                    case 53:
                                        HudPainter.showMenu(graphics, host.buildButtonLabels(), 120, 35 * (host.cursorIndex / 3) + 135 + 20, host.cursorIndex % 3 == 2 ? 24 : 20, true);
                                        host.selectedSkillId = host.buffSkillIdByCell[host.cursorIndex];
                                        break;
                                    case -4:
                                    case 54:
                                        // The 2x2 buff block is numbered 0 1 on top and 2 3 below.
                                        // Each key moves within it, and up from the top row
                                        // focuses the sub-tab bar.
                                        if (host.cursorIndex == 0) {
                                            host.cursorIndex = 1;
                                        }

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
                                        if (host.cursorIndex == 0 || host.cursorIndex == 1) {
                                            host.subTabBarFocused = true;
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
                                        if (MazeGame.inRange(20100, 20110, GameCanvas.currentKey)) {
                                            if (host.cursorIndex != GameCanvas.currentKey - 20100) {
                                                host.cursorIndex = GameCanvas.currentKey - 20100;
                                                break;
                                            }
                                            HudPainter.showMenu(graphics, host.buildButtonLabels(), 120, 35 * (host.cursorIndex / 3) + 135 + 20, host.cursorIndex % 3 == 2 ? 24 : 20, true);
                                            host.selectedSkillId = host.buffSkillIdByCell[host.cursorIndex];
                                        }
                                        break;
                                }

                                if (host.cursorIndex < 0) {
                                    host.cursorIndex = 0;
                                }

                                if (host.cursorIndex > 3) {
                                    host.cursorIndex = 3;
                                }

                                graphics.drawImage(HudPainter.uiSheet.loadFrame(31 + host.cursorBlinkTick % 2), 120 + (host.cursorIndex % 2 == 0 ? -30 : 30), (host.cursorIndex < 2 ? 0 : 60) + 135 + 30, 3);
                                break;
                            default:
                                break;
                        }

                        // A final clamp to 0 to 11 covers every sub-tab.
                        if (host.cursorIndex < 0) {
                            host.cursorIndex = 0;
                        }

                        if (host.cursorIndex > 11) {
                            host.cursorIndex = 11;
                        }

                        ++host.cursorBlinkTick;
                    }
                }

                if (!this.subTabBarFocused) {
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
                // The cell below the grid shows the title the hero has equipped.
                this.selectedTitle = host.player.getEquipIndex();
                host.panel.drawSliderPanel(graphics, 120, 85, 192, 150);
                HudPainter.drawRectFrame(graphics, 34, 100, 170, 66);

                // Three rows of seven title icons, two of them visible: titleScroll 0 shows rows 0
                // and 1, and 1 shows rows 1 and 2, each row drawn at y 120 + 30 * (row -
                // titleScroll).
                for (int row = 0; row < 3; ++row) {
                    if (row == host.titleScroll || row == host.titleScroll + 1) {
                        for (int col = 0; col < 7; ++col) {
                            graphics.drawImage(HudPainter.uiSheet.loadFrame(14), 47 + 24 * col, 120 + 30 * row - 30 * host.titleScroll, 3);
                            // Owned titles use their icon at column index * 21 of frame 15; the
                            // others use the 127 variant of it.
                            if (host.achievementFlags[row * 7 + col] == 1) {
                                SpriteDraw.drawRegion(HudPainter.uiSheet.loadFrame(15), 47 + 24 * col, 120 + 30 * row - 30 * host.titleScroll, (row * 7 + col) * 21, 0, 21, 21, 3);
                            } else {
                                SpriteDraw.drawRegion(HudPainter.uiSheet.loadImage(15, (byte) 127), 47 + 24 * col, 120 + 30 * row - 30 * host.titleScroll, (row * 7 + col) * 21, 0, 21, 21, 3);
                            }

                            if (row * 7 + col == host.focusIndex && !host.headerFocused && !host.detailShown) {
                                graphics.drawImage(HudPainter.uiSheet.loadFrame(31 + host.cursorBlinkTick % 2), 47 + 24 * col, 120 + 30 * row - 30 * host.titleScroll, 3);
                            }
                        }
                    }
                }

                // Scroll bar for two visible rows out of three.
                TextPager.drawScrollBar(26, 100, host.titleScroll, 2, 3, 7, 66);
                graphics.drawImage(HudPainter.uiSheet.loadFrame(14), 60, 180, 3);
                SpriteDraw.drawRegion(HudPainter.uiSheet.loadFrame(15), 60, 180, host.selectedTitle * 21, 0, 21, 21, 3);
                if (host.detailShown) {
                    graphics.drawImage(HudPainter.uiSheet.loadFrame(31 + host.cursorBlinkTick % 2), 60, 180, 3);
                }

                graphics.setColor(14875650);
                graphics.drawString("当前称号", 85, 173, 20);
                if (host.focusIndex < 0) {
                    host.focusIndex = 0;
                }

                // Clamps to the 20 titles before titleEffects is indexed below.
                if (host.focusIndex > host.titleEffects.length - 1) {
                    host.focusIndex = host.titleEffects.length - 1;
                }

                // number of text lines in the scrolling description
                int lineCount = host.titleEffects[host.focusIndex].length() / 9 + 1 + host.titleConditions[host.focusIndex].length() / 9 + 1 + 3;
                // Description box for the title under the cursor or, in the detail view, for the
                // equipped one.
                HudPainter.drawRectFrame(graphics, 34, 195, 170, 78);
                if (!host.headerFocused) {
                    if (host.detailShown) {
                        // selectedTitle -1, meaning no title is equipped, leaves the box empty.
                        if (host.selectedTitle >= 0) {
                            graphics.setColor(16515604);
                            graphics.drawString(new StringBuffer().append(host.titleNames[host.selectedTitle]).append(":").toString(), 40, 200, 20);
                            graphics.setClip(40, 218, 160, 54);
                            graphics.setColor(14875650);
                            graphics.drawString("附加效果：", 40, 218 + host.textScroll, 20);
                            MazeGame.drawWrappedText(graphics, host.titleEffects[host.selectedTitle], 40, 236 + host.textScroll, 9);
                            // The conditions heading sits below the wrapped effects at 200 + 18 *
                            // (3 + length / 9), so an effect of up to 8 characters puts it at 254.
                            graphics.drawString("达成条件：", 40, 200 + 18 * (3 + host.titleEffects[host.selectedTitle].length() / 9) + host.textScroll, 20);
                            MazeGame.drawWrappedText(graphics, host.titleConditions[host.selectedTitle], 40, 200 + 18 * (4 + host.titleEffects[host.selectedTitle].length() / 9) + host.textScroll, 20);
                            graphics.setClip(0, 0, 240, 320);
                            // The text scrolls up 2 pixels per frame and restarts 54 pixels down
                            // once it has moved lineCount * 18 pixels, for example -126 for seven
                            // lines.
                            host.textScroll -= 2;
                            if (host.textScroll < -lineCount * 18) {
                                host.textScroll = 54;
                            }
                        }

                        if (MazeGame.pickKey() == -7) {
                            host.headerFocused = true;
                        }

                        switch (GameCanvas.currentKey) {
                            case -6:
                            case -5:
                            case 53:
                                // Confirm in the detail view takes the current title off; up
                                // returns to the grid.
                                host.player.setEquipIndex(-1);
                                break;
                            case -1:
                            case 50:
                                host.detailShown = false;
                                break;
                            default:
                                break;
                        }

                        ++host.cursorBlinkTick;
                    } else {
                        if (host.focusIndex < 20) {
                            graphics.setColor(16515604);
                            graphics.drawString(new StringBuffer().append(host.titleNames[host.focusIndex]).append(":").toString(), 40, 200, 20);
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
                        if (!DialogManager.isActive()) {
                            if (MazeGame.pickKey() == -7) {
                                host.headerFocused = true;
                            }

                            switch (GameCanvas.currentKey) {
                                case -6:
                                case -5:
                                case 53:
                                    // Only an obtained title can be equipped. Otherwise a message
                                    // is shown and the scroll restarts.
                                    if (host.achievementFlags[host.focusIndex] == 1) {
                                        host.player.setEquipIndex(host.focusIndex);
                                        break;
                                    }
                                    DialogManager.showMessage("没有获得该称号", -1);
                                    host.textScroll = 0;
                                    break;
                                case -4:
                                case 54:
                                    // Right stays within the row of seven and stops at title 19;
                                    // left stops at a row's first cell.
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
                                    // Down past the last row opens the detail view of the equipped
                                    // title. Example: focus 15 + 7 is 22, which is past 19, so the
                                    // detail view opens.
                                    if (host.focusIndex + 7 < 20) {
                                        host.focusIndex += 7;
                                    } else {
                                        host.detailShown = true;
                                    }

                                    host.textScroll = 0;
                                    break;
                                case -1:
                                case 50:
                                    // Up from the top row jumps to cell 0.
                                    if (host.focusIndex - 7 >= 0) {
                                        host.focusIndex -= 7;
                                        host.textScroll = 0;
                                        break;
                                    }
                                    host.focusIndex = 0;
                                    host.textScroll = 0;
                                    break;
                                default:
                                    break;
                            }
                        }

                        // The visible window follows the focused row: row 2 scrolls to 1, row 0
                        // scrolls back to 0, and row 1 keeps the current window.
                        if (host.focusIndex / 7 == 2) {
                            host.titleScroll = 1;
                        } else if (host.focusIndex / 7 == 0) {
                            host.titleScroll = 0;
                        }

                        ++host.cursorBlinkTick;
                    }
                }

                drawMenuIconRight();
                drawMenuIconLeft();
                break;
            }
            case 4:
                drawTaskTab(graphics, 85);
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

        // Dialogs paint over every tab, and holdCount wraps at 24 bits here.
        DialogManager.paint(graphics);
        ++this.holdCount;
        this.holdCount &= 16777215;
    }

	public static int focusCount;

	public static int levelCount;

	public boolean dirty;

	private boolean suspended = false;

	/**
	 * Which list the task tab shows; left or right toggles it.
	 */
	private boolean showMainTasks = true;

	/**
	 * Number of rows visible in the task list.
	 */
	private int visibleTaskRows = 3;

	/**
	 * labelScrollX and labelScrollTick carry drawLabel's scroll position between frames, and
	 * resetScroll zeroes them.
	 */
	private int labelScrollX;

	private int labelScrollTick;

	/**
	 * Scroll state for drawScrollingLabel, kept apart from drawLabel's so that a long task title
	 * and the description can scroll at the same time.
	 */
	private int taskTitleScrollX;

	private int taskTitleScrollTick;

	// 任务标题的最大显示长度，超出时截断或滚动


	private int menuCursor;

	private int systemCursorTick;

	/**
	 * Save slot 0 to 2 in the slot picker.
	 */
	private int selectedSlot;

	private TextPager helpPager;

	/**
	 * For each key slot 0 to 5, the slotSkillIds index bound to it, or -1; updateKeyMapping
	 * rebuilds it.
	 */
	public static int[] mappedKeyIndex = { -1, -1, -1, -1, -1, -1 };

	private static int loadingY;

	private static int loadingStep;

	/**
	 * Passed to the hero through setReady and to Creature as disabled physics. While it is true,
	 * handleKeys ignores map triggers.
	 */
	private boolean playPaused;

	/**
	 * Animation counter for the offer marker, advanced by drawOffer(false) and masked to 16 bits.
	 */
	private int offerFrame;

	/**
	 * Map position of the offer; setTarget fixes y at 260.
	 */
	private int targetX;

	private int targetY;

	private int offerKind;

	/**
	 * Per path room, whether its door delay has already run. The loader allocates it together with
	 * unlocked.
	 */
	private boolean[] doorWaitDone;

	/**
	 * Frames waited before doors react in the current maze; it is reset only when a maze is
	 * entered fresh.
	 */
	private int doorWait;

	private int unlockedMap;


	public IntList[] taskGroups;

	private static void drawMenuIconLeft() {
		try {
			// Loads the main-menu bank on first use; both corner icons share it.
			if (GameScreen.mainMenuSprites == null) {
				GameScreen.mainMenuSprites = new BinImageBank("mainmenu", 30, 30);
				GameScreen.mainMenuSprites.closeStream();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Frame 9 is anchored BOTTOM | LEFT (36) in the bottom-left corner, with icon 3 centred on
		// it. drawMenuIconRight mirrors this with BOTTOM | RIGHT (40) and icon 4.
		GameCanvas.graphics.drawImage(GameScreen.mainMenuSprites.loadFrame(9), 0, 320, 36);
		GameCanvas.graphics.drawImage(GameScreen.mainMenuSprites.loadFrame(3), 17, 309, 3);
	}

	private static void drawMenuIconRight() {
		try {
			if (GameScreen.mainMenuSprites == null) {
				GameScreen.mainMenuSprites = new BinImageBank("mainmenu", 30, 30);
				GameScreen.mainMenuSprites.closeStream();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		GameCanvas.graphics.drawImage(GameScreen.mainMenuSprites.loadFrame(9), 240, 320, 40);
		GameCanvas.graphics.drawImage(GameScreen.mainMenuSprites.loadFrame(4), 223, 309, 3);
	}

	private void resetScroll() {
		labelScrollX = 0;
		labelScrollTick = 0;
	}

	/**
	 * Draws text in a one-line strip clipped to clipWidth. When the text is wider than the strip,
	 * it waits 10 frames and then moves 5 pixels left per frame. After moving past its own width,
	 * it re-enters from the right edge.
	 */
	private void drawLabel(Graphics dst, String text, int x, int y, int clipWidth) {
		int tw = GameCanvas.font.stringWidth(text);
		dst.setClip(x, y, clipWidth, GameCanvas.fontHeight);
		dst.setColor(0xf2e18a);
		dst.drawString(text, x + labelScrollX, y, Graphics.TOP | Graphics.LEFT);
		dst.setClip(0, 0, 240, 320);
		if (tw > clipWidth) {
			if (labelScrollTick > 10) {
				// When the text comes back to 0 to 5 pixels after a full pass, it snaps to 0 and
				// the tick restarts, giving another 10-frame pause. The tick > 11 test stops this
				// from firing at the very start of the first pass.
				if (labelScrollX >= 0 && labelScrollX - 5 <= 0 && labelScrollTick > 11) {
					labelScrollX = 0;
					labelScrollTick = 0;
					return;
				}
				labelScrollX -= 5;
				if (labelScrollX < 0 - tw)
					labelScrollX = clipWidth;
			}
			labelScrollTick++;
		}
	}

	/**
	 * Same scrolling as drawLabel, for task titles, clipped to the strip from x 49 that is 150
	 * pixels wide and using its own scroll fields.
	 */
	private void drawScrollingLabel(Graphics dst, String text, int tx, int ty, int tw) {
		int textWidth = GameCanvas.font.stringWidth(text);
		dst.setClip(49, ty, 150, GameCanvas.fontHeight);
		dst.setColor(0xf2e18a);
		dst.drawString(text, 49 + taskTitleScrollX, ty, Graphics.TOP | Graphics.LEFT);
		dst.setClip(0, 0, 240, 320);
		if (textWidth > 150) {
			if (taskTitleScrollTick > 10) {
				if (taskTitleScrollX >= 0 && taskTitleScrollX - 5 <= 0 && taskTitleScrollTick > 11) {
					taskTitleScrollX = 0;
					taskTitleScrollTick = 0;
					return;
				}
				taskTitleScrollX -= 5;
				if (taskTitleScrollX < 0 - textWidth)
					taskTitleScrollX = 150;
			}
			taskTitleScrollTick++;
		}
	}

	/**
	 * 绘制主线/支线任务列表并处理翻页与切换按键
	 */
	private void drawTaskTab(final Graphics dst, final int panelY) {
		panel.drawSliderPanel(dst, 120, 85, 192, 150);
		int w = dst.getFont().stringWidth("主线任务");
		// The box under the active heading bobs with bobPhase: it sits left of centre for main
		// tasks and right of centre for side tasks.
		panel.drawBox(dst, showMainTasks ? 105 - w / 2 : 135 + w / 2, 105 + bobOffsets[bobPhase % bobOffsets.length],
				w, 18, true);
		dst.setColor(0xf2e18a);
		dst.drawString("主线任务", 105, 105, Graphics.TOP | Graphics.RIGHT);
		dst.drawString("支线任务", 135, 105, Graphics.TOP | Graphics.LEFT);
		HudPainter.drawRectFrame(dst, 39, 138, 162, 60);
		if (showMainTasks) {
			if (mainTaskList.size() > 3) {
				// With 3 tasks or fewer, a full-length bar is drawn, 99 visible out of 100.
				TextPager.drawScrollBar(39, 141, taskScroll, 3, mainTaskList.size(), 5, 57);
			} else {
				TextPager.drawScrollBar(39, 141, 0, 99, 100, 5, 57);
			}
		} else {
			if (sideTaskList.size() > 3) {
				TextPager.drawScrollBar(39, 141, taskScroll, 3, sideTaskList.size(), 5, 57);
			} else {
				TextPager.drawScrollBar(39, 141, 0, 99, 100, 5, 57);
			}
		}
		HudPainter.drawRectFrame(dst, 39, 208, 162, 60);
		dst.setColor(0xf2e18a);
		if (showMainTasks) {
			if (mainTaskList.size() == 0) {
				dst.drawString("暂无任务", 120, 175, Graphics.BOTTOM | Graphics.HCENTER);
			} else {
				// taskScroll is the top visible row and taskCursor the selected one. Rows are
				// drawn at 125 + 18 * (i + 1 - taskScroll), and the highlight sits 5 px lower on
				// the selected row.
				HudPainter.drawTrack(dst, 120, 130 + 18 * (taskCursor + 1 - taskScroll), 140);
				dst.setColor(0xf2e18a);
				// The selected task's description scrolls in the lower box.
				drawLabel(dst, TaskManager.getTaskDescription(mainTaskList.get(taskCursor)), 42, 226, 160);
				// The size check skips rows past the end of a short list; the selected row is
				// always inside the list.
				for (int i = taskScroll; i < taskScroll + visibleTaskRows; i++) {
					// Only the selected row scrolls a long title. Other rows over maxTextLength
					// show their first maxTextLength - 1 characters.
					if (i == taskCursor && TaskManager.getTaskTitle(mainTaskList.get(i)).length() > maxTextLength) {
						drawScrollingLabel(dst, TaskManager.getTaskTitle(mainTaskList.get(i)), 49,
								125 + 18 * (i + 1 - taskScroll), 150);
					} else {
						if (i < mainTaskList.size())
							dst.drawString(TaskManager.getTaskTitle(mainTaskList.get(i)).length() > maxTextLength
									? TaskManager.getTaskTitle(mainTaskList.get(i)).substring(0, maxTextLength - 1)
									: TaskManager.getTaskTitle(mainTaskList.get(i)),
									49, 125 + 18 * (i + 1 - taskScroll), Graphics.TOP | Graphics.LEFT);
					}
				}
			}
		} else {
			if (sideTaskList.size() == 0) {
				dst.setColor(0xf2e18a);
				dst.drawString("暂无任务", 120, 175, Graphics.BOTTOM | Graphics.HCENTER);
			} else {
				HudPainter.drawTrack(dst, 120, 130 + 18 * (taskCursor + 1 - taskScroll), 140);
				dst.setColor(0xf2e18a);
				drawLabel(dst, TaskManager.getTaskDescription(sideTaskList.get(taskCursor)), 42, 226, 160);
				for (int i = taskScroll; i < taskScroll + visibleTaskRows; i++) {
					if (i == taskCursor && TaskManager.getTaskTitle(sideTaskList.get(i)).length() > maxTextLength) {
						drawScrollingLabel(dst, TaskManager.getTaskTitle(sideTaskList.get(i)), 49,
								125 + 18 * (i + 1 - taskScroll), 150);
					} else {
						if (i < sideTaskList.size()) {
							dst.drawString(TaskManager.getTaskTitle(sideTaskList.get(i)).length() > maxTextLength
									? TaskManager.getTaskTitle(sideTaskList.get(i)).substring(0, maxTextLength - 1)
									: TaskManager.getTaskTitle(sideTaskList.get(i)),
									49, 125 + 18 * (i + 1 - taskScroll), Graphics.TOP | Graphics.LEFT);
						}
					}
				}
			}
		}

		// With the header focused, the tab is only drawn.
		if (headerFocused) {
			return;
		} else {
			bobPhase++;
			bobPhase &= 0xffff;
			if (!headerFocused) {
				if (MazeGame.pickKey() == -7)
					headerFocused = true;
				// Left or right switches lists and restarts the cursor, the window and the scroll.
				switch (MazeGame.pickKey()) {
				case -4:
				case -3:
				case 52:
				case 54:
					resetScroll();
					labelScrollX = labelScrollTick = 0;
					showMainTasks = !showMainTasks;
					taskCursor = taskScroll = 0;
					break;
				}
				if (showMainTasks) {
					// An empty list takes no cursor keys.
					if (mainTaskList.size() == 0)
						return;
				} else {
					if (sideTaskList.size() == 0)
						return;
				}
				switch (MazeGame.pickKey()) {
				case -2:
				case 56:
					resetScroll();
					taskCursor++;
					break;
				case -1:
				case 50:
					resetScroll();
					taskCursor--;
					if (taskCursor < 0)
						taskCursor = 0;
					break;
				}
				// wrapIndex brings taskCursor back into 0 to size - 1 after a move.
				taskCursor = GameScreen.wrapIndex(taskCursor, showMainTasks ? mainTaskList.size() - 1 : sideTaskList.size() - 1);
				// The visible window moves at most one row per frame, so after a jump of several
				// rows it takes several frames to catch up. Example: with 3 rows, taskScroll 2 and
				// taskCursor 5, 2 < 3, so taskScroll becomes 3.
				if (taskScroll < taskCursor - visibleTaskRows + 1) {
					taskScroll++;
					return;
				} else if (taskScroll > taskCursor) {
					taskScroll--;
					return;
				}
				return;
			}
		}
	}

	private void drawSaveMenu(Graphics dst, int panelY) {
		panel.drawSliderPanel(dst, 120, 90, 170, 150);
		// The item list is hidden while help, settings or the slot picker is open.
		if (slotPickerOpen || helpOpen || settingsOpen) {

		} else {
			// The frame is five characters or 100 pixels wide, whichever is larger, and centred on
			// x 120.
			HudPainter.drawRectFrame(dst, 120 - MazeGame.max(GameScreen.getCharWidth() * 5, 100) / 2, 105,
					MazeGame.max(GameScreen.getCharWidth() * 5, 100), 160);
			for (int i = 0; i < systemMenuLabels.length; i++) {
				if (menuCursor == i && !headerFocused) {
					// The selected item gets an arrow that shifts 1 pixel each frame; items are
					// spaced 25 pixels apart from y 130.
					SpriteDraw.drawImage(HudPainter.uiSheet.loadFrame(20),
							120 - MazeGame.max(GameScreen.getCharWidth() * 3, 45) + (systemCursorTick % 2), i * 25 + 90 + 40
									+ 9 - 5,
							2);
					dst.setColor(0xfaee8b);
					dst.drawString(systemMenuLabels[i], 120, i * 25 + 90 + 40, Graphics.TOP | Graphics.HCENTER);
				} else {
					dst.setColor(0xe2c713);
					dst.drawString(systemMenuLabels[i], 120, i * 25 + 90 + 40, Graphics.TOP | Graphics.HCENTER);
				}
			}
		}
		// While the header has focus the menu takes no input, and it reopens on item 0 with the confirm
		// and exit views closed.
		if (headerFocused) {
			menuCursor = 0;
			slotPickerOpen = helpOpen = false;
			return;
		} else {
			if (MazeGame.pickKey() == -7)
				headerFocused = true;
		}
		if (helpOpen) {
			// Help stays open until back is pressed; the pager was built when the item was chosen.
			helpPager.setColorA(0xf7eb05);
			helpPager.drawPage(47, 115, null, 0xf7eb05);
			if (GameCanvas.currentKey == -7)
				helpOpen = false;
			return;
		}

		if (settingsOpen) {
			// The volume selector closes on back or on the left soft key.
			screen.drawVolumeSelector(dst, 120, 195);
			switch (GameCanvas.currentKey) {
			case -7:
			case -6:
				settingsOpen = false;
				break;
			}
			return;
		}
		if (slotPickerOpen) {
			// Three save slots are shown; a pending confirmation from this view is answered first.
			screen.drawSaveSlots(dst, 120, 130, selectedSlot);

			if (DialogManager.isActive()) {
				if (DialogManager.isAccepted()) {
					// An accepted confirmation saves when the cursor is on item 0. Otherwise it
					// loads, but only from an occupied slot, by setting lastSlot and switching
					// GameScreen to state 15.
					if (menuCursor == 0) {
						screen.saveSlot(selectedSlot);
						slotPickerOpen = false;
						GameScreen.slotUsed[selectedSlot] = true;
						DialogManager.showMessage("存储成功！", 10);
					} else {
						if (GameScreen.slotUsed[selectedSlot]) {
							GameScreen.lastSlot = selectedSlot;
							GameScreen.changeState(15);
						}
					}
				}
				return;
			}
			switch (GameCanvas.currentKey) {
			case -7:
				if (DialogManager.isActive())
					slotPickerOpen = false;
				System.out.println("clean");
				break;
			// Touch codes 6000 to 6002: the first touch selects a slot, and a second touch on the
			// selected slot falls through to confirm.
			case 6000:
			case 6001:
			case 6002:
				if (selectedSlot != GameCanvas.currentKey - 6000) {
					selectedSlot = GameCanvas.currentKey - 6000;
					break;
				}
			case -5:
			case -6:
			case 53:
				switch (menuCursor) {
				// Saving to an occupied slot asks first; an empty slot is written at once and
				// marked used.
				case 0:
					if (GameScreen.slotUsed[selectedSlot]) {
						DialogManager.showConfirm("覆盖当前存档？", "是", "否");
					} else {
						screen.saveSlot(selectedSlot);
						slotPickerOpen = false;
						GameScreen.slotUsed[selectedSlot] = true;
						DialogManager.showMessage("存储成功！", 10);
					}
					break;
				case 1:// 读档
					DialogManager.showConfirm("确认读取记录？", "是", "否");
					break;
				}
				break;
			case -1:
			case 50:
				selectedSlot--;
				break;
			case -2:
			case 56:
				selectedSlot++;
				break;
			}
			// Keeps selectedSlot within the three slots 0 to 2 after moves.
			selectedSlot = GameScreen.wrapIndex(selectedSlot, 2);
			return;
		}
		if (DialogManager.isActive()) {

			// With a dialog open and no sub-view, only the confirmation of item 4 acts: accepting
			// switches GameScreen to state 2, resumes the screen and closes the dialog.
			switch (menuCursor) {
			case 4:
				if (DialogManager.isAccepted()) {
					GameScreen.changeState(2);
					screen.onResume();
					DialogManager.active = false;
				}
				break;
			case 3:
				return;
			}
			return;
		}
		mainSwitch: {
			// Confirm keys fall out of this switch into the item action below; every other handled
			// key leaves through the label.
			switch (GameCanvas.currentKey) {
			case -7:
				headerFocused = true;
				break mainSwitch;
			case -6:
			case -5:
			case 53:
				break;
			case -2:
			case 56:
				// Down moves only when holdCount is positive.
				if (holdCount > 0)
					menuCursor++;
				break mainSwitch;
			case -1:
			case 50:
				menuCursor--;
				break mainSwitch;
			default:
				if (MazeGame.inRange(1050, 1059, GameCanvas.currentKey)) {
					// 重复点击同一项时执行该项
					if (menuCursor == GameCanvas.currentKey - 1050)
						break;
					menuCursor = GameCanvas.currentKey - 1050;
				}
				break mainSwitch;
			}
			switch (menuCursor) {
			// Saving is allowed only while mode is 1; elsewhere a message is shown. Loading works
			// from any map.
			case 0:
				if (mode != 1) {
					DialogManager.showMessage("只能在圣都存档", -1);
				} else {
					slotPickerOpen = true;
				}
				break;
			case 1:
				slotPickerOpen = true;
				break;
			case 2:
				settingsOpen = true;
				break;
			case 3:
				helpOpen = true;
				try {
					// The help text is loaded fresh from resource frame 5 each time and laid out
					// 130 by 150; if loading fails, helpPager keeps its previous value.
					helpPager = new TextPager(GameScreen.resourceBank.openFrame(5, false));
					helpPager.layout(130, 150, '|');
				} catch (Exception e) {

				}
				break;
			case 4:
				DialogManager.showConfirm("回主菜单？", "是", "否");
				break;
			}
		}
		// The cursor wraps over systemMenuLabels; items beyond index 4 have no action in the switch
		// above.
		if (menuCursor < 0)
			menuCursor = systemMenuLabels.length - 1;
		else if (menuCursor > systemMenuLabels.length - 1)
			menuCursor = 0;
		systemCursorTick++;
	}

	public final void bindSkillKey(byte skillId, int keyCode) {
		// keyCode should be one of the six shortcutKeyCodes values, because updateKeyMapping
		// ignores any other code, such as 0.
		int i = 0;
		// Every slot whose skill equals skillId gets keyCode, not just the first one, and the skill
		// mapping is rebuilt right away.
		while (i < slotSkillIds.length) {
			if (slotSkillIds[i] == skillId)
				slotKeyCodes[i] = keyCode;
			i++;
		}
		updateKeyMapping();
	}

	/**
	 * 将所有槽位的按键绑定清为 -1
	 */
	public final void resetValues() {
		// -1 matches no case in updateKeyMapping, so every key is unbound once the mapping is next
		// rebuilt; this method does not rebuild it.
		for (int i = 0; i < slotKeyCodes.length; i++)
			slotKeyCodes[i] = -1;
	}

	/**
	 * 更新键值操作
	 */
	public final void updateKeyMapping() {
		// Rebuilds player.skillSlots and mappedKeyIndex from slotKeyCodes, where each code picks a
		// key slot in shortcutKeyCodes order. Unbound slots stay -1, and when two entries share a
		// code the later one wins. Example with the initial codes: entry 0 holds 51, so
		// skillSlots[1] = 5 and mappedKeyIndex[1] = 0.
		if (player == null)
			return;
		for (int i = 0; i < player.skillSlots.length; i++)
			player.skillSlots[i] = -1;
		for (int i = 0; i < mappedKeyIndex.length; i++)
			mappedKeyIndex[i] = -1;
		for (int i = 0; i < slotKeyCodes.length; i++) {
			switch (slotKeyCodes[i]) {
			case 35:
				player.skillSlots[5] = slotSkillIds[i];
				mappedKeyIndex[5] = i;
				break;
			case 42:
				player.skillSlots[4] = slotSkillIds[i];
				mappedKeyIndex[4] = i;
				break;
			case 49:
				player.skillSlots[0] = slotSkillIds[i];
				mappedKeyIndex[0] = i;
				break;
			case 51:
				player.skillSlots[1] = slotSkillIds[i];
				mappedKeyIndex[1] = i;
				break;
			case 55:
				player.skillSlots[2] = slotSkillIds[i];
				mappedKeyIndex[2] = i;
				break;
			case 57:
				player.skillSlots[3] = slotSkillIds[i];
				mappedKeyIndex[3] = i;
				break;
			}
		}
	}

	/**
	 * 绘制加载画面并推进加载动画
	 */
	public static void drawBackground(Graphics dst) {

		if (loadingResource == null) {
			try {
				loadingResource = new BinImageBank("loadse", 7, 7);
				loadingResource.closeStream();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		// White for the tip text, which wraps at 190 pixels' worth of characters.
		dst.setColor(0xffffff);
		if (loadingText != null)
			MazeGame.drawTextWithCursor(dst, loadingText, loadingText.length(), 120, 88,
					190 / GameScreen.getCharWidth());
		SpriteDraw.drawImage(loadingResource.loadFrame(1), 34, 149, 0);
		SpriteDraw.drawImage(loadingResource.loadFrame(1), 120, 149, 2);
		SpriteDraw.drawImage(loadingResource.loadFrame(2), 65, 154, 0);
		SpriteDraw.drawImage(loadingResource.loadFrame(2), 120, 154, 2);
		if (loadingX > 65) {
			// A clip width of loadingX - 65 fills the bar from x 65 up to the marker. Example:
			// loadingX 100 gives a 35 px fill.
			GameCanvas.graphics.setClip(65, 154, loadingX - 120 + 55, 13);
			SpriteDraw.drawImage(loadingResource.loadFrame(3), 65, 154, 0);
			SpriteDraw.drawImage(loadingResource.loadFrame(3), 120, 154, 2);
			GameCanvas.graphics.setClip(0, 0, 240, 320);
		}
		// Two tinted images are stacked 15 pixels above the runner and follow loadingX with it.
		dst.drawImage(loadingResource.loadTintedImage(6, (byte) -1, 25), loadingX, loadingY - 15,
				Graphics.VCENTER | Graphics.HCENTER);
		dst.drawImage(loadingResource.loadTintedImage(5, (byte) -1, 20), loadingX, loadingY - 15,
				Graphics.VCENTER | Graphics.HCENTER);
		// Runner frame counter % 4 from a 42-pixel strip, anchored bottom-centre on loadingY.
		SpriteDraw.drawRegion(loadingResource.loadFrame(0), loadingX, loadingY, counter % 4 * 42, 0, 42, 42,
				Graphics.BOTTOM | Graphics.HCENTER);
		MazeGame.drawOutlinedString("加载中...", 3801087, 1580122, 120, 220, Graphics.BOTTOM | Graphics.HCENTER);

		// Nothing here wraps loadingX. Entering mode 4 resets it to 0, and at 4 pixels per call it
		// reaches 240 after 60 calls.
		loadingX += loadingStep;
		counter++;

	}

	public final void setMode(int mode) {
		// Map index that the loader loads and that the play screens use to index mapTitles; it is
		// separate from currentMode.
		this.mode = mode;
	}

	/**
	 * Shows an offer at x targetX on the fixed y 260; offerKind picks its image and its prompt
	 * text.
	 */
	public final void setTarget(int targetX, int unused, int offerKind) {
		this.targetX = targetX;
		targetY = 260;
		offerShown = true;
		this.offerKind = offerKind;
	}

	/**
	 * With inRange true, the offer item is drawn on its spot, and the byte argument of loadImage
	 * alternates while the hero stands within 40 pixels horizontally and 50 vertically. With
	 * inRange false, a marker is drawn 40 pixels left and 21 pixels up. paint draws the marker
	 * once per frame and the item on the offer's row.
	 */
	private void drawOffer(boolean inRange) {
		if (!offerShown)
			return;
		try {
			if (GameScreen.cleanSprites == null) {
				GameScreen.cleanSprites = new BinImageBank("canclean", 8, 8);
				GameScreen.cleanSprites.closeStream();
			}
		} catch (Exception exception) {
		}
		if (inRange) {
			if (Math.abs(player.posX - targetX) < 40 && Math.abs(player.posY - targetY) < 50)
				GameCanvas.graphics.drawImage(
						GameScreen.cleanSprites.loadImage(4 + offerKind,
								(byte) (offerFrame / 2 % 3 == 1 ? 0 : -1)),
						MapView.toScreenX(targetX), MapView.toScreenY(targetY + bobOffsets[offerFrame % 4]),
						Graphics.BOTTOM | Graphics.HCENTER);
			else {
				GameCanvas.graphics.drawImage(GameScreen.cleanSprites.loadFrame(4 + offerKind),
						MapView.toScreenX(targetX), MapView.toScreenY(targetY + bobOffsets[offerFrame % 4]),
						Graphics.BOTTOM | Graphics.HCENTER);
			}
		} else {
			SpriteDraw.drawImage(RoleSprites.mapMisc.loadFrame(14 + offerFrame / 2 % 2),
					MapView.toScreenX(targetX - 40), MapView.toScreenY(targetY - 21),
					offerFrame / 2 % 4 > 1 ? 2 : 0);
		}
		// offerFrame advances only when inRange is false. Masking to 16 bits keeps the % 3 and %
		// 4 indices non-negative.
		if (!inRange)
			offerFrame++;
		offerFrame &= 0xffff;
	}

	/**
	 * Reacts to map triggers under the hero; paused play ignores them. In the city, triggers 2, 3
	 * and 5 lead to map selection. In maze maps, triggers 2 to 5 are the west, east, north and
	 * south doors.
	 */
	private void handleKeys() {
		if (playPaused)
			return;
		switch (mode) {
		case 1:
			// Only a hero in state 0 can use a city exit.
			switch (player.getState()) {
			case 0:
				switch (mapView.findTriggerAt(player.posX, player.posY)) {
				case 2:
				case 3:
				case 5:
					// While the count for 98 is zero, this only runs function 98 and resets the
					// player state. Entering needs key 53 or -5, and function 97 runs first while
					// its count is zero and getFreePoints is positive.
					if (GameScreen.plotFlags.get(98) == 0) {
						screen.enterFunc(98, false);
						player.setState((byte) 0);
						return;
					}
					if (GameCanvas.currentKey != 53 && GameCanvas.currentKey != -5)
						return;
					if (GameScreen.plotFlags.get(97) == 0 && player.getFreePoints() > 0) {
						screen.enterFunc(97, false);
						return;
					}
					requestMode(5, true);
					return;
				default:
					return;
				}
			default:
				break;
			}
			return;
		default:
			// For modes 0..11 on an unlocked stage, the second-to-last stage never opens doors.
			// Doors react only once doorWait has reached 15, and then the stage is flagged in
			// doorWaitDone.
			if (MazeGame.inRange(0, 11, mode) && unlocked[MazeGame.pathIndex]) {
				if (MazeGame.pathIndex == MazeGame.path.length - 2)
					return;
				if (!doorWaitDone[MazeGame.pathIndex]) {
					if (doorWait < 15) {
						doorWait++;
						return;
					}
					doorWaitDone[MazeGame.pathIndex] = true;
				}
				switch (mapView.findTriggerAt(player.posX, player.posY)) {
				case 2:
					if (MazeGame.neighborOpen[MazeGame.WEST]) {
						if (GameScreen.plotFlags.get(98) == 0) {
							screen.enterFunc(98, false);
							player.setState((byte) 0);
							return;
						}
						if (GameCanvas.currentKey != 53 && GameCanvas.currentKey != -5)
							break;
						// facing tells the loader which way MazeGame.move goes on the next load.
						// The door works only when the neighbour in that direction is open.
						mapView.facing = MazeGame.WEST;
						requestMode(4, true);
						return;
					}
					break;
				case 3:
					if (MazeGame.neighborOpen[MazeGame.EAST]) {
						if (GameScreen.plotFlags.get(98) == 0) {
							screen.enterFunc(98, false);
							player.setState((byte) 0);
							return;
						}
						if (GameCanvas.currentKey != 53 && GameCanvas.currentKey != -5)
							break;
						mapView.facing = MazeGame.EAST;
						requestMode(4, true);
						return;
					}
					break;
				case 4:
					if (MazeGame.neighborOpen[MazeGame.NORTH]) {
						if (GameScreen.plotFlags.get(98) == 0) {
							screen.enterFunc(98, false);
							player.setState((byte) 0);
							return;
						}
						if (GameCanvas.currentKey != 53 && GameCanvas.currentKey != -5)
							break;
						mapView.facing = MazeGame.NORTH;
						requestMode(4, true);
					}
					break;
				case 5:
					if (MazeGame.neighborOpen[MazeGame.SOUTH]) {
						if (GameScreen.plotFlags.get(98) == 0) {
							screen.enterFunc(98, false);
							player.setState((byte) 0);
							return;
						}
						if (GameCanvas.currentKey != 53 && GameCanvas.currentKey != -5)
							break;
						mapView.facing = MazeGame.SOUTH;
						requestMode(4, true);
						return;
					}
					break;
				default:
					break;
				}
			}
			return;
		}
	}

	public final void unlockMap(int map) {
		// Marks the map open, queues its banner, and restarts the flash from frame 0 for this map.
		mapUnlocked[map] = 1;
		TaskManager.beginPending(map);
		flashing = true;
		flashFrame = 0;
		this.unlockedMap = map;
	}

	/**
	 * Category of a shop row: rows 0 to 4 give 1 to 5, row 5 gives 7, row 6 gives 6, rows 7 to 10
	 * give 1 to 4, row 11 gives 9, and from row 12 on the values 5 to 8 repeat every four rows.
	 * Example: row 18 gives 5 + 6 % 4 = 7. Negative rows give 0.
	 */
	private static byte goodsCategory(int index) {
		if (index >= 0 && index <= 6) {
			if (index <= 4)
				return (byte) (index + 1);
			if (index == 5)
				return 7;
			if (index == 6)
				return 6;
		}
		if (index >= 7 && index <= 10)
			return (byte) (index + 1 - 7);
		if (index == 11)
			return 9;
		if (index >= 12)
			return (byte) (5 + (index - 12) % 4);
		return 0;
	}

	/**
	 * The tier is index / 6. Tier 0 rows cost 125. Later tiers cost 500 for the first kind of the
	 * tier and 250 for the others, multiplied by MazeGame.powerOfTwo(2, tier - 1). Example: row 7
	 * is tier 1, second kind, so it costs 250 * powerOfTwo(2, 0).
	 */
	private static int equipmentPrice(int index) {
		if (index / 6 == 0)
			return 125;
		return (index % 6 == 0 ? 500 : 250) * MazeGame.powerOfTwo(2, index / 6 - 1);
	}
  private int blinkTick;
  private int equipShopCursor;
  private int packedLabels;

  private void drawEquipmentShop(Graphics g){
	    drawMenuIconRight();
	    drawMenuIconLeft();

	    panel.drawBox(g, 120, 50, 150, 24, true);
	    panel.drawSliderPanel(g, 120, 90, 180, 160);

	    HudPainter.drawTrack(g, this.originX + 50, this.originY + (this.equipShopCursor -
	      this.equipShopScroll) * 25 + 5, 10);

	    // Four rows are visible, 25 px apart, starting at equipShopScroll.
	    for (int i = this.equipShopScroll; i < this.equipShopScroll + 4; i++)
	    {
	      g.drawImage(HudPainter.uiSheet.loadFrame(14), 
	        this.originX - 5 - 15, this.originY + (i - this.equipShopScroll) * 25 - 3, 17);
	      // From tier 3 on, the first kind of a tier uses a 21-pixel icon from frame 19, column
	      // 126 below tier 7 and 147 from tier 7. Other rows use frame 16, column i % 6 * 22.
	      if ((i % 6 == 0) && (i / 6 > 2))
	      {
	        if (i / 6 < 7)
	        {
	          SpriteDraw.drawRegion(HudPainter.uiSheet.loadFrame(19), 
	            this.originX - 5 - 15, this.originY + (i - this.equipShopScroll) * 25 - 3, 126, 0, 21, 21, 17);
	        }
	        else {
	          SpriteDraw.drawRegion(HudPainter.uiSheet.loadFrame(19), 
	            this.originX - 5 - 15, this.originY + (i - this.equipShopScroll) * 25 - 3, 147, 0, 21, 21, 17);
	        }
	      }
	      else
	      {
	        SpriteDraw.drawRegion(HudPainter.uiSheet.loadFrame(16), 
	          this.originX - 5 - 15, this.originY + (i - this.equipShopScroll) * 25 - 3, i % 6 * 22, 0, 22, 22, 
	          17);
	      }

	      if (i == this.equipShopCursor)
	      {
	        g.drawImage(HudPainter.uiSheet.loadFrame(31 + this.blinkTick / 2 % 2), 
	          this.originX - 5 - 15, this.originY + (i - this.equipShopScroll) * 25 - 3 - 5, 17);
	        g.setColor(this.textColors[(i / 6)]);
	        g.drawString(GameScreen.itemNames.getLine(i % 6 * 10 + i / 6), 120, 51 - this.blinkTick / 2 % 2, 17);
	      }
	      g.setColor(this.textColors[(i / 6)]);
	      g.drawString(new StringBuffer().append("").append(equipmentPrice(i)).toString(), 
	        this.originX + 5 + 10, this.originY + (i - this.equipShopScroll) * 25, 20);
	    }

	    g.setColor(12841471);
	    TextPager.drawScrollBar(200, this.originY - 3, this.equipShopScroll, 4, GameScreen.itemNames.lineCount, 
	      8, 100);

	    HudPainter.drawRectFrame(g, 38, this.originY + 100, 164, 46);

	    MazeGame.drawWrappedText(g, "\u5c5e\u6027\u672a\u77e5", 45, this.originY + 100 + 5, 9);
	    // The required level shown is tier * 10, the same rule onSlotAction checks when the item
	    // is equipped.
	    MazeGame.drawWrappedText(g, new StringBuffer().append("\u88c5\u5907\u7b49\u7ea7").append(this.equipShopCursor / 6 * 10).append("\u7ea7")
	      .toString(), 45, this.originY + 100 + 5 + 18, 9);

	    SpriteDraw.drawRegion(HudPainter.uiSheet.loadFrame(19), 55, this.originY + 100 + 5 + 60, 504, 0, 21, 20, 3);
	    HudPainter.drawImageNumber(HudPainter.uiSheet.loadFrame(21), 75, this.originY + 100 + 5 + 60, this.player.getGold(), 
	      6, 12);

	    if (this.buyMode)
	    {
	      int price = equipmentPrice(this.equipShopCursor);
	      // The total is unit price times count. The count is drawn with arrows that resize to its
	      // width.
	      int totalPrice = price * this.buyCount;
	      this.panel.drawBox(g, 120, 113 + 20, GameScreen.getCharWidth() * 10, 72, true);
	      g.setColor(16514217);
	      g.drawString("\u8d2d\u4e70\u6570\u91cf:", 120 - GameScreen.getCharWidth() * 5, 122 + 20, 20);
	      g.drawString(new StringBuffer().append("\u82b1\u8d39:").append(totalPrice).toString(), 
	        120 - GameScreen.getCharWidth() * 5, 143 + 20, 20);
	      g.setColor(16417090);
	      g.drawString(new StringBuffer().append("").append(this.buyCount).toString(), 
	        60 + g.getFont().stringWidth("\u8d2d\u4e70\u6570\u91cf:") + 20, 122 + 20, 20);
	      HudPainter.drawArrows(60 + g.getFont().stringWidth("\u8d2d\u4e70\u6570\u91cf:") + 
	        g.getFont().stringWidth(new StringBuffer().append("").append(this.buyCount).toString()) / 2 + 20, 
	        124 + 20, 
	        g.getFont().stringWidth(new StringBuffer().append("").append(this.buyCount).toString()) + 20);
	      this.blinkTick += 1;
	      this.blinkTick &= 4095;

	      switch (MazeGame.pickKey())
	      {
	      case -7:
	        this.buyMode = false;
	        break;
	      case -6:
	      case -5:
	      case 53:
	        // A zero total buys nothing. After any confirm, buyCount is set to 0, and the clamp
	        // below raises it to 1.
	        if (totalPrice <= this.player.getGold())
	        {
	          if (totalPrice > 0)
	          {
	            int position = this.equipShopCursor;
	            byte kind = 0;
	            // The kind is the column within the tier plus one, from 1 to 6.
	            switch (position % 6)
	            {
	            case 0:
	              kind = 1;
	              break;
	            case 1:
	              kind = 2;
	              break;
	            case 2:
	              kind = 3;
	              break;
	            case 3:
	              kind = 4;
	              break;
	            case 4:
	              kind = 5;
	              break;
	            case 5:
	              kind = 6;
	              break;
	            }
	            for (int unit = 0; unit < this.buyCount; unit++) {
	              // Each unit is a separate Equipment and takes its own bag slot.
	              onItemGained(new Equipment(kind, 0, position / 6), 1, false);
	            }
	            this.player.spendGold(totalPrice);
	            DialogManager.showMessage("\u8d2d\u4e70\u6210\u529f\uff01", 10);
	          }
	        } else {
	          DialogManager.showMessage("\u91d1\u94b1\u4e0d\u8db3\uff01", 10);
	        }this.buyMode = false;
	        this.buyCount = 0;
	        break;
	      case -4:
	      case 54:
	        this.buyCount += 1;
	        break;
	      case -3:
	      case 52:
	        this.buyCount -= 1;
	      }

	      // buyCount is held at 1 or more while the dialog is open.
	      if (this.buyCount < 1) {
	        this.buyCount = 1;
	      }
	      return;
	    }

	    DialogManager.paint(g);
	    if (DialogManager.isActive()) {
	      return;
	    }
	    switch (MazeGame.pickKey())
	    {
	    case -7:
	      requestMode(1, true);
	      break;
	    case -5:
	    case 53:
	      // Entering the buy dialog sets buyCount to 0; the clamp at the end of the first buy
	      // frame raises it to 1.
	      this.buyMode = true;
	      this.buyCount = 0;
	      break;
	    case -1:
	    case 50:
	      this.equipShopCursor -= 1;
	      if (this.equipShopCursor - this.equipShopScroll < 0) {
	        this.equipShopScroll -= 1;
	      }
	      break;
	    case -2:
	    case 56:
	      this.equipShopCursor += 1;
	      if (this.equipShopCursor - this.equipShopScroll > 3) {
	        this.equipShopScroll += 1;
	      }
	      break;
	    }

	    // Up from row 0 wraps to the last row, with the window scrolled so that row is the bottom
	    // visible one. Down past the end returns to row 0 and the top of the list.
	    if (this.equipShopCursor < 0) {
	      this.equipShopCursor = (GameScreen.itemNames.lineCount - 1);
	      this.equipShopScroll = (this.equipShopCursor - 3);
	    }
	    else if (this.equipShopCursor > GameScreen.itemNames.lineCount - 1) {
	      this.equipShopCursor = 0;
	      this.equipShopScroll = 0;
	    }

	    // The window is kept within 0 to lineCount - 4.
	    if (this.equipShopScroll > GameScreen.itemNames.lineCount - 4) {
	      this.equipShopScroll = (GameScreen.itemNames.lineCount - 4);
	    }
	    else if (this.equipShopScroll < 0) {
	      this.equipShopScroll = 0;
	    }

	    this.blinkTick += 1;
	    this.blinkTick &= 4095;
	  }
  /**
   * Any NPC id not listed here reuses the packedLabels and labelCount left by the previous call.
   */
  private String[] labelsFor(int npcId){
	  // The packed values decode four bits at a time from the low end: 1040 (0x410) gives 0, 1, 4;
	  // 275728 (0x43510) gives 0, 1, 5, 3, 4; 16912 (0x4210) gives 0, 1, 2, 4. The same value is
	  // the step code drawNpcStep runs, and 4 returns to play.
	  switch (npcId) {
	  case 31:
	  case 33:
	  case 34:
	  case 36:
	  case 37:
	  case 38:
	  case 39:
	    this.packedLabels = 1040;
	    this.labelCount = 3;
	    break;
	  case 32:
	    this.packedLabels = 275728;
	    this.labelCount = 5;
	    break;
	  case 35:
	    this.packedLabels = 16912;
	    this.labelCount = 4;
	    break;
	  }

	  // each 4-bit group of packedLabels is an index into labels
	  String[] result = new String[labelCount];
	  for (int i = 0; i < labelCount; i++) {
	    result[i] = this.npcOptions[(this.packedLabels >> i * 4 & 0xF)];
	  }
	  return result;
	}
	/**
	 * Adds the counts of every slot that matches item's slot type and category, returning true as
	 * soon as the total reaches count. Example: stacks of 3 and 4 with count 5 return true at the
	 * second stack. Nothing is removed.
	 */
	private boolean hasEnough(Item item, int count)
	  {
	    int total = 0;
	    for (int i = 0; i < this.items.length; i++)
	      if ((this.items[i] != null) && (this.counts[i] > 0) && (this.items[i].getSlots() == item.getSlots()) && 
	        (this.items[i].getCategory() == item.getCategory()))
	      {
	        total += this.counts[i];
	        if (total >= count) return true;
	      }
	    return false;
	  }

	  /**
	   * Total units in the bag that match the template's slot type and category; 0 when none
	   * match.
	   */
	  public final int countOf(Item template)
	  {
	    int count = 0;
	    for (int i = 0; i < this.items.length; i++)
	      if ((this.items[i] != null) && (this.counts[i] > 0) && (this.items[i].getSlots() == template.getSlots()) && 
	        (this.items[i].getCategory() == template.getCategory()))
	        count += this.counts[i];
	    return count;
	  }

	  /**
	   * Takes count units from matching stacks in bag order. A stack larger than what is still
	   * owed is reduced and the method returns; any other matching stack is cleared and emptied.
	   * Example: stacks of 2 and 5 with count 4 clear the first and leave 3 in the second. With
	   * too few units, every matching stack is cleared.
	   */
	  public final void removeItem(Item template, int count)
	  {
	    int removed = 0;
	    for (int i = 0; i < this.items.length; i++)
	      if ((this.items[i] != null) && (this.counts[i] > 0) && (this.items[i].getSlots() == template.getSlots()) && 
	        (this.items[i].getCategory() == template.getCategory()))
	        if (this.counts[i] > count - removed)
	        {
	          this.counts[i] -= count - removed;
	          return;
	        }
	        else
	        {
	          removed += this.counts[i];
	          this.items[i].clear();
	          this.items[i] = null;
	          this.counts[i] = 0;
	        }
	  }

	  /**
	   * Uses the same match as countOf and stops at the first stack with units.
	   */
	  private boolean hasItem(Item item)
	  {
	    for (int i = 0; i < this.items.length; i++)
	      if ((this.items[i] != null) && (this.counts[i] > 0) && (this.items[i].getSlots() == item.getSlots()) && 
	        (this.items[i].getCategory() == item.getCategory()))
	        return true;
	    return false;
	  }

	  // queues a floating text at the given map position
	  public static void addMessage(String text, int destX, int destY, int type)
	  {
	    // The five lists are created together on first use and stay parallel. type is stored in
	    // offsets and later passed to drawOutlinedString in the position where other calls pass a
	    // colour.
	    if (messages == null)
	    {
	      messages = new IntList();
	      lifetimes = new IntList();
	      xs = new IntList();
	      ys = new IntList();
	      offsets = new IntList();
	    }
	    messages.add(text);
	    lifetimes.add(0);
	    xs.add(destX);
	    ys.add(destY);
	    offsets.add(type);
	  }

	  // draws the floating texts, moves them upwards and drops the expired ones
	  private static void updateMessages() {
	    if (messages == null) {
	      return;
	    }
	    for (int i = 0; i < messages.size(); i++) {
	      MazeGame.drawOutlinedString(messages.getAt(i), 
	        0, offsets.get(i), 
	        MapView.screenX(xs.get(i)), MapView.screenY(ys.get(i)), 33);

	      // For its first 15 frames a message rises by MazeGame.scaleClamp(25, 40, age); after
	      // that it rises 2 pixels a frame. It is removed once its age passes 24.
	      if (lifetimes.get(i) < 15)
	      {
	        ys.set(ys.get(i) - MazeGame.scaleClamp(25, 40, lifetimes.get(i)), i);
	        // While a message is younger than 7 frames, the method returns right after it, so
	        // messages after it in the list are neither drawn nor moved in that frame.
	        if (lifetimes.get(i) < 7)
	        {
	          lifetimes.set(lifetimes.get(i) + 1, i);
	          return;
	        }
	      }
	      else if (lifetimes.get(i) < 30)
	      {
	        ys.set(ys.get(i) - 2, i);
	      }
	      lifetimes.set(lifetimes.get(i) + 1, i);
	      if (lifetimes.get(i) > 24)
	      {
	        messages.remove(i);
	        lifetimes.remove(i);
	        xs.remove(i);
	        ys.remove(i);
	        offsets.remove(i);
	        // Stepping back keeps the next message, now at index i, from being skipped.
	        i--;
	      }
	    }
	  }

    /*
     * Holds the hero, the inventory arrays and the menu state for the NPC, shop and enchant screens
     * that drawNpcStep drives.
     */
   public boolean animating;
   private boolean buying;
   private int buyAmount;
   /**
    * Step that drawNpcStep runs in mode 8: the chosen menu code, or 100, which waits for the open
    * message and then returns to play.
    */
   private int npcStep;
   /**
    * focusArea and cursor are the enhance picker's focus; they are copied into bagFocusArea and
    * focusIndex before the grid is drawn.
    */
   private int focusArea;
   private int cursor;
   private boolean confirmEnchant;
   private int enhanceStoneIndex;
   private boolean enchantMode;
   /**
    * Grid filter values: 0 shows stones of category 1 to 4, filterAll 1 shows everything,
    * filterRare 2 shows stones of category 5 to 8, and filterEquip 3 shows equipment.
    */
   private static int filterEquip = 3;

   /**
    * Runs one step of the NPC interaction chosen in the mode-8 menu: 0 starts the NPC's talk
    * script, 1 starts or hands in its tasks, 2 is the goods shop, 3 is enhancing, 5 is the
    * equipment shop, and 100 waits on the last message. Steps 0 and 1 finish in one frame and
    * request play.
    */
   private void drawNpcStep(Graphics g, int step) {
      switch(step) {
      case 0:
         switch(this.selectedNpc) {
         case 31:
            this.screen.enterFunc(13, false);
            break;
         case 32:
            this.screen.enterFunc(12, false);
            break;
         case 33:
            this.screen.enterFunc(14, false);
            break;
         case 34:
            this.screen.enterFunc(10, false);
            break;
         case 35:
            this.screen.enterFunc(11, false);
            break;
         case 36:
            this.screen.enterFunc(9, false);
            break;
         case 37:
            this.screen.enterFunc(15, false);
            break;
         case 38:
            this.screen.enterFunc(77, false);
            break;
         case 39:
            this.screen.enterFunc(91, false);
         }

         this.requestMode(1, true);
         break;
      case 1:
         switch(this.selectedNpc) {
         // Each NPC walks its tasks in order. A task that is not complete is started when its
         // status is 0, completed when its status or the bag contents allow, and otherwise open()
         // runs the shared script. Example: NPC 31 handles task 0 first, then task 2.
         case 31:
            if (!TaskManager.isComplete(0)) {
               if (TaskManager.getStatus(0) == 0) {
                  TaskManager.startTask(0);
               } else {
                  this.open();
               }
            } else if (!TaskManager.isComplete(2)) {
               if (TaskManager.getStatus(2) == 2) {
                  TaskManager.completeTask(2);
               } else {
                  this.open();
               }
            } else {
               this.open();
            }
            break;
         case 32:
            if (!TaskManager.isComplete(62)) {
               if (TaskManager.getStatus(62) == 0) {
                  TaskManager.startTask(62);
               } else {
                  this.open();
               }
            } else if (!TaskManager.isComplete(63)) {
               if (TaskManager.getStatus(63) == 0) {
                  TaskManager.startTask(63);
               } else if (this.hasEnough(new Potion((byte)12), TaskManager.target[63])) {
                  TaskManager.completeTask(63);
               } else {
                  this.open();
               }
            } else if (!TaskManager.isComplete(71)) {
               if (this.hasEnough(new Potion((byte)13), TaskManager.target[71])) {
                  TaskManager.completeTask(71);
               } else {
                  this.open();
               }
            } else {
               this.open();
            }
            break;
         case 33:
            if (!TaskManager.isComplete(65)) {
               if (TaskManager.getStatus(65) == 0) {
                  TaskManager.startTask(65);
               } else if (this.hasItem(new Potion((byte)6))) {
                  TaskManager.completeTask(65);
               } else {
                  this.open();
               }
            } else if (!TaskManager.isComplete(66)) {
               if (this.hasItem(new Potion((byte)8))) {
                  TaskManager.completeTask(66);
               } else {
                  this.open();
               }
            } else if (!TaskManager.isComplete(68)) {
               if (this.hasItem(new Potion((byte)9))) {
                  TaskManager.completeTask(68);
               } else {
                  this.open();
               }
            } else if (!TaskManager.isComplete(69)) {
               if (this.hasItem(new Potion((byte)10))) {
                  TaskManager.completeTask(69);
               } else {
                  this.open();
               }
            } else if (!TaskManager.isComplete(70)) {
               if (this.hasItem(new Potion((byte)11))) {
                  TaskManager.completeTask(70);
               } else {
                  this.open();
               }
            } else {
               this.open();
            }
            break;
         case 34:
            if (!TaskManager.isComplete(60)) {
               if (TaskManager.getStatus(60) == 0) {
                  TaskManager.startTask(60);
               } else if (TaskManager.getStatus(60) == 2) {
                  TaskManager.completeTask(60);
               } else {
                  this.open();
               }
            } else {
               this.open();
            }
            break;
         case 35:
            TaskManager.isComplete(61);
            TaskManager.isComplete(73);
            if (!TaskManager.isComplete(80)) {
               if (TaskManager.getStatus(80) == 2) {
                  TaskManager.completeTask(80);
               } else {
                  this.open();
               }
            } else {
               this.open();
            }
            break;
         case 36:
            if (!TaskManager.isComplete(78)) {
               if (TaskManager.getStatus(78) == 0) {
                  TaskManager.startTask(78);
               } else {
                  this.open();
               }
            } else {
               TaskManager.isComplete(3);
               if (!TaskManager.isComplete(8)) {
                  if (TaskManager.getStatus(8) == 0) {
                     TaskManager.startTask(8);
                  } else {
                     this.open();
                  }
               } else {
                  this.open();
               }
            }
            break;
         case 37:
            if (!TaskManager.isComplete(79)) {
               if (TaskManager.getStatus(79) == 0) {
                  TaskManager.startTask(79);
               } else {
                  this.open();
               }
            } else {
               TaskManager.isComplete(5);
               if (!TaskManager.isComplete(6)) {
                  if (TaskManager.getStatus(6) == 0) {
                     TaskManager.startTask(6);
                  } else if (TaskManager.getStatus(6) == 2) {
                     TaskManager.completeTask(6);
                  } else {
                     this.open();
                  }
               } else {
                  this.open();
               }
            }
            break;
         case 38:
            if (!TaskManager.isComplete(4)) {
               if (TaskManager.getStatus(4) == 0) {
                  TaskManager.startTask(4);
               } else if (TaskManager.getStatus(4) == 2) {
                  TaskManager.completeTask(4);
               } else {
                  this.open();
               }
            } else {
               this.open();
            }
            break;
         case 39:
            // NPC 39 does anything only after plot flag 50 is 1.
            if (GameScreen.plotFlags.get(50) == 1) {
               if (!TaskManager.isComplete(10)) {
                  if (TaskManager.getStatus(10) == 2) {
                     TaskManager.completeTask(10);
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
         this.drawMenuIconRight();
         this.drawMenuIconLeft();
         this.panel.drawSliderPanel(g, 120, 90, 180, 160);
         // The track marks the cursor's visible row, 25 pixels per row below originY.
         HudPainter.drawTrack(g, this.originX + 50, this.originY + (this.shopCursor - this.shopScroll) * 25 + 5, 13);

         // Exactly four rows are drawn from shopScroll at a 25-pixel pitch. shopCursor - shopScroll is
         // the on-screen row, which the cursor also uses.
         for(int row = this.shopScroll; row < this.shopScroll + 4; ++row) {
            g.drawImage(HudPainter.uiSheet.loadFrame(14), this.originX - 5 - 15, this.originY + (row - this.shopScroll) * 25 - 3, 17);
            // Icon column goodsIcons[row] * 21 of frame 19, the same strip the equipment shop
            // uses.
            SpriteDraw.drawRegion(HudPainter.uiSheet.loadFrame(19), this.originX - 5 - 15, this.originY + (row - this.shopScroll) * 25 - 3, this.goodsIcons[row] * 21, 0, 21, 21, 17);
            if (row == this.shopCursor) {
               g.drawImage(HudPainter.uiSheet.loadFrame(31 + this.blinkTick / 2 % 2), this.originX - 5 - 15, this.originY + (row - this.shopScroll) * 25 - 3 - 5, 17);
               // The selected row's name is drawn at the top, bobbing 1 pixel with blinkTick.
               MazeGame.drawOutlinedString(this.goodsNames[row], 16383812, 6755334, 120, 51 - this.blinkTick / 2 % 2, 17);
            }

            g.setColor(1048575);
            g.drawString(this.goodsPrices[row] + "", this.originX + 5 + 10, this.originY + (row - this.shopScroll) * 25, 20);
         }

         g.setColor(12841471);
         // Scroll bar for four visible rows out of the 28 goods.
         TextPager.drawScrollBar(200, this.originY - 3, this.shopScroll, 4, this.goodsNames.length, 8, 100);
         HudPainter.drawRectFrame(g, 38, this.originY + 100, 164, 46);
         // The description box shows the selected row's text.
         MazeGame.drawWrappedText(g, this.goodsDescriptions[this.shopCursor], 40, this.originY + 105, 9);
         SpriteDraw.drawRegion(HudPainter.uiSheet.loadFrame(19), 55, this.originY + 105 + 60, 504, 0, 21, 20, 3);
         HudPainter.drawImageNumber(HudPainter.uiSheet.loadFrame(21), 75, this.originY + 105 + 60, this.player.getGold(), 6, 12);
         if (this.buying) {
            int cost = this.goodsPrices[this.shopCursor] * this.buyAmount;
            this.panel.drawBox(g, 120, 133, GameScreen.getCharWidth() * 10, 72, true);
            g.setColor(16514217);
            g.drawString("购买数量:", 120 - GameScreen.getCharWidth() * 5, 142, 20);
            g.drawString("花费:" + cost, 120 - GameScreen.getCharWidth() * 5, 163, 20);
            g.setColor(16417090);
            g.drawString("" + this.buyAmount, 60 + g.getFont().stringWidth("购买数量:") + 20, 142, 20);
            HudPainter.drawArrows(60 + g.getFont().stringWidth("购买数量:") + g.getFont().stringWidth("" + this.buyAmount) / 2 + 20, 144, g.getFont().stringWidth("" + this.buyAmount) + 20);
            ++this.blinkTick;
            this.blinkTick &= 4095;
            switch(MazeGame.pickKey()) {
            case -7:
               this.buying = false;
               break;
            case -6:
            case -5:
            case 53:
               // A purchase needs the cost to be within the hero's gold, and a zero cost buys
               // nothing.
               if (cost <= this.player.getGold()) {
                  if (cost > 0) {
                     Item item;
                     // The first seven goods are potions, the rest are stones
                     switch(this.shopCursor <= 6 ? 2 : 0) {
                     case 0:
                        // The stone level is (row - 12) / 4 from row 12 on, and 0 before that, so
                        // row 21 gives level 2. All units go into one stack through onItemGained.
                        item = new Stone(this.goodsCategory(this.shopCursor), this.shopCursor >= 12 ? (this.shopCursor - 12) / 4 : 0);
                        break;
                     case 2:
                        item = new Potion(this.goodsCategory(this.shopCursor));
                        break;
                     default:
                        item = null;
                     }

                     this.onItemGained(item, this.buyAmount, false);
                     this.player.spendGold(cost);
                     DialogManager.showMessage("购买成功！", 10);
                  }
               } else {
                  DialogManager.showMessage("金钱不足，无法购买！", 10);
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

            if (this.buyAmount < 1) {
               this.buyAmount = 1;
            }

            this.drawMenuIconRight();
            this.drawMenuIconLeft();
         } else {
            DialogManager.paint(g);
            if (!DialogManager.isActive()) {
               switch(MazeGame.pickKey()) {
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
                  --this.shopCursor;
                  if (this.shopCursor - this.shopScroll < 0) {
                     --this.shopScroll;
                  }
                  break;
               case -2:
               case 56:
                  ++this.shopCursor;
                  if (this.shopCursor - this.shopScroll > 3) {
                     ++this.shopScroll;
                  }
                  break;
               default:
                  // Touch codes 1050 to 1056 address visible rows: the first touch selects a row,
                  // and a second touch on the selected row opens the buy dialog.
                  if (MazeGame.inRange(1050, 1056, GameCanvas.currentKey)) {
                     if (this.shopCursor == GameCanvas.currentKey - 1050 + this.shopScroll) {
                        this.buying = true;
                        this.buyAmount = 0;
                     } else {
                        this.shopCursor = GameCanvas.currentKey - 1050 + this.shopScroll;
                     }
                  }
               }

               // Up from row 0 sets both cursor and window to the last row; the clamp below then
               // pulls the window back to length - 4, which is 24.
               if (this.shopCursor < 0) {
                  this.shopCursor = this.goodsNames.length - 1;
                  this.shopScroll = this.goodsNames.length - 1;
               } else if (this.shopCursor > this.goodsNames.length - 1) {
                  this.shopCursor = 0;
                  this.shopScroll = 0;
               }

               if (this.shopScroll > this.goodsNames.length - 4) {
                  this.shopScroll = this.goodsNames.length - 4;
               } else if (this.shopScroll < 0) {
                  this.shopScroll = 0;
               }

               ++this.blinkTick;
               this.blinkTick &= 4095;
               this.drawMenuIconRight();
               this.drawMenuIconLeft();
            }
         }
         break;
      case 3:
         // Enchanting: pick an equipment, then confirm with a stone
         if (this.enchantMode) {
            this.panel.drawBox(g, 120, 137, 216, 93, true);
            g.drawImage(HudPainter.uiSheet.loadFrame(14), 94, 152, 3);
            g.drawImage(HudPainter.uiSheet.loadFrame(14), 146, 152, 3);
            // The equipment and the enhance stone found in mode 8 are drawn side by side.
            this.items[this.enhanceItemIndex].draw(94, 152, 3);
            this.items[this.enhanceStoneIndex].draw(146, 152, 3);
            g.setColor(16777215);
            int lines = 0;
            Equipment equipment = (Equipment)this.items[this.enhanceItemIndex];
            // A copy one enhancement level higher is used only to compare growth values for the
            // preview.
            Equipment upgraded;
            (upgraded = new Equipment(equipment.getCategory(), equipment.getQuality(), equipment.getLevel())).setEnhancement(equipment.getEnhancement() + 1);
            switch(this.items[this.enhanceItemIndex].getCategory()) {
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
               // Each stat whose growth rises with one more level gets an "old → new" line, 20
               // pixels below the previous one; lines counts them so the question sits below the
               // last line.
               if (equipment.getDefenseGrowth(equipment.getLevel()) < upgraded.getDefenseGrowth(upgraded.getLevel())) {
                  MazeGame.drawOutlinedString("防御: " + equipment.getDefenseBonus() + " → " + (equipment.getDefenseBonus() + (upgraded.getDefenseGrowth(upgraded.getLevel()) - equipment.getDefenseGrowth(equipment.getLevel())) * equipment.getDefenseBonus()), 16383812, 6755334, 120, 183, 33);
                  ++lines;
               }

               if (equipment.getAttackGrowth(equipment.getLevel()) < upgraded.getAttackGrowth(upgraded.getLevel())) {
                  MazeGame.drawOutlinedString("攻击: " + equipment.getAttackBonus() + " → " + (equipment.getAttackBonus() + (upgraded.getAttackGrowth(equipment.getLevel()) - equipment.getAttackGrowth(equipment.getLevel())) * equipment.getAttackBonus() / 100), 16383812, 6755334, 120, 183 + lines * 20, 33);
                  ++lines;
               }

               if (equipment.getCritGrowth() < upgraded.getCritGrowth()) {
                  MazeGame.drawOutlinedString("暴击: " + equipment.getCritBonus() + " → " + (equipment.getCritBonus() + upgraded.getCritGrowth() - equipment.getCritGrowth()), 16383812, 6755334, 120, 183 + lines * 20, 33);
                  ++lines;
               }

               if (equipment.getHpGrowth() < upgraded.getHpGrowth()) {
                  MazeGame.drawOutlinedString("血上限: " + equipment.getHpBonus() + " → " + (equipment.getHpBonus() + upgraded.getHpGrowth() - equipment.getHpGrowth()), 16383812, 6755334, 120, 183 + lines * 20, 33);
                  ++lines;
               }

               if (equipment.getMpGrowth() < upgraded.getMpGrowth()) {
                  MazeGame.drawOutlinedString("魔上限: " + equipment.getMpBonus() + " → " + (equipment.getMpBonus() + upgraded.getMpGrowth() - equipment.getMpGrowth()), 16383812, 6755334, 120, 183 + lines * 20, 33);
                  ++lines;
               }
            }

            MazeGame.drawOutlinedString("确定强化？", 16580607, 19010, 120, 183 + lines * 20, 33);
            // Confirm here accepts only -6 and 53, not -5. Every confirmed attempt, including a
            // refused or unaffordable one, sets npcStep to 100.
            switch(MazeGame.pickKey()) {
            case -7:
               this.confirmEnchant = false;
               this.requestMode(1, true);
               break;
            case -6:
            case 53:
               this.enchantMode = false;
               if (this.items[this.enhanceItemIndex].getSlots() == 1) {
                  // Example for the price below: level 3 and enhancement 2 give (2700 + 540) * 10
                  // / 100 = 324.
                  int enhancement = ((Equipment)this.items[this.enhanceItemIndex]).getEnhancement();
                  // Cost grows with the item level and its current enhancement
                  int price = (((Equipment)this.items[this.enhanceItemIndex]).getLevel() * 900 + ((Equipment)this.items[this.enhanceItemIndex]).getLevel() * ((Equipment)this.items[this.enhanceItemIndex]).getEnhancement() * 900 * 10 / 100) * 10 / 100;
                  // Below enhancement 4 the attempt always succeeds when the gold is there. The
                  // first confirmed attempt here also completes task 62, even one refused for lack
                  // of gold.
                  if (enhancement < 4) {
                     if (!TaskManager.isComplete(62)) {
                        TaskManager.completeTask(62);
                     }

                     if (price > this.player.getGold()) {
                        DialogManager.showMessage("金钱不足！需要" + price, -1);
                     } else {
                        this.player.spendGold(price);
                        DialogManager.showMessage("强化成功！", -1);
                        this.consumeItem(this.enhanceStoneIndex);
                        ((Equipment)this.items[this.enhanceItemIndex]).setEnhancement(enhancement + 1);
                     }
                  } else if (enhancement >= 4 && enhancement <= 14) {
                     if (price > this.player.getGold()) {
                        DialogManager.showMessage("金钱不足！需要" + price, -1);
                     } else {
                        this.player.spendGold(price);
                        // From 4 to 14, the attempt succeeds when the roll is at most 90 -
                        // (enhancement - 4), which is 88 at enhancement 6. A failure still uses
                        // the stone and lowers the level by one.
                        if (GameCanvas.randomRange(0, 99) <= 90 - (enhancement - 4)) {
                           DialogManager.showMessage("强化成功！", -1);
                           this.consumeItem(this.enhanceStoneIndex);
                           ((Equipment)this.items[this.enhanceItemIndex]).setEnhancement(enhancement + 1);
                        } else {
                           DialogManager.showMessage("强化失败！强化等级减1", -1);
                           this.consumeItem(this.enhanceStoneIndex);
                           ((Equipment)this.items[this.enhanceItemIndex]).setEnhancement(enhancement - 1);
                        }
                     }
                  } else {
                     if (price > this.player.getGold()) {
                        DialogManager.showMessage("金钱不足！需要" + price, -1);
                     } else {
                        this.player.spendGold(price);
                        // From 15 on, the bound is 20 - enhancement, but at least 1, so 5 at
                        // enhancement 15. A failure uses the stone and destroys the equipment.
                        if (GameCanvas.randomRange(0, 99) <= (20 - enhancement > 0 ? 20 - enhancement : 1)) {
                           DialogManager.showMessage("强化成功！", -1);
                           this.consumeItem(this.enhanceStoneIndex);
                           ((Equipment)this.items[this.enhanceItemIndex]).setEnhancement(enhancement + 1);
                        } else {
                           DialogManager.showMessage("强化失败！装备损毁！", -1);
                           this.consumeItem(this.enhanceStoneIndex);
                           this.consumeItem(this.enhanceItemIndex);
                        }
                     }
                  }
               } else {
                  DialogManager.showMessage("不能强化该物品！", -1);
               }

               this.npcStep = 100;
            }

            this.drawMenuIconRight();
            this.drawMenuIconLeft();
         } else {
            this.panel.drawBox(g, 120, 100, 200, 166, true);
            g.setColor(16777215);
            g.drawString("请选择要强化的装备", 120, 127, 33);
            // drawItemGrid draws the focus from bagFocusArea, focusIndex and bagPage.
            this.bagFocusArea = this.focusArea;
            this.focusIndex = this.cursor;
            this.bagPage = this.tabIndex;
            // filterEquip limits the grid to equipment.
            this.drawItemGrid(g, 64, filterEquip);
            this.drawMenuIconRight();
            this.drawMenuIconLeft();
            ++this.cursorBlinkTick;
            this.cursorBlinkTick &= 4095;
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
                  // The flat index is cursor + tabIndex * 21, and only equipment (slot type 1) can
                  // be picked.
                  if (this.items[this.cursor + this.tabIndex * 21] != null && this.counts[this.cursor + this.tabIndex * 21] > 0 && this.items[this.cursor + this.tabIndex * 21].getSlots() == 1) {
                     this.enhanceItemIndex = this.cursor + this.tabIndex * 21;
                     this.enchantMode = true;
                  }
                  break;
               case -4:
               case 54:
                  if ((this.cursor + 1) % 7 != 0) {
                     this.resetScroll();
                     ++this.cursor;
                  }
                  break;
               case -3:
               case 52:
                  if (this.cursor % 7 != 0) {
                     this.resetScroll();
                     --this.cursor;
                  } else {
                     // Left from the first column moves focus to the tab column, on the current
                     // tab.
                     this.cursor = this.tabIndex;
                     this.focusArea = 2;
                  }
                  break;
               case -2:
               case 56:
                  if (this.cursor + 7 < 21) {
                     this.cursor += 7;
                     this.resetScroll();
                  }
                  break;
               case -1:
               case 50:
                  if (this.cursor - 7 >= 0) {
                     this.cursor -= 7;
                     this.resetScroll();
                  }
                  break;
               default:
                  // Touch codes 20300 to 20369 pick grid cells, and 20370 to 20379 pick tabs.
                  if (MazeGame.inRange(20300, 20369, GameCanvas.currentKey)) {
                     if (this.focusArea != 1) {
                        this.focusArea = 1;
                        this.cursor = GameCanvas.currentKey - 20300;
                     } else if (this.cursor != GameCanvas.currentKey - 20300) {
                        this.cursor = GameCanvas.currentKey - 20300;
                     }
                  } else if (MazeGame.inRange(20370, 20379, GameCanvas.currentKey)) {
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
                  this.cursor = 0;
                  this.focusArea = 1;
                  break;
               case -3:
               case 52:
                  break;
               case -2:
               case 56:
                  // The tab column runs from 0 to 2, and tabIndex follows the cursor.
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
                  if (MazeGame.inRange(20300, 20369, GameCanvas.currentKey)) {
                     if (this.focusArea != 1) {
                        this.focusArea = 1;
                        this.cursor = GameCanvas.currentKey - 20300;
                     } else if (this.cursor != GameCanvas.currentKey - 20300) {
                        this.cursor = GameCanvas.currentKey - 20300;
                     }
                  } else if (MazeGame.inRange(20370, 20379, GameCanvas.currentKey)) {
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
         this.drawEquipmentShop(g);
         break;
      case 100:
         // Waits for the last dialog to close before returning to play.
         if (!DialogManager.isActive()) {
            this.requestMode(1, true);
         } else {
            DialogManager.paint(g);
         }
      }
   }
    /**
     * Per-row frame counters for the animation run by reset and update(int, int); -1 means the row
     * has not started.
     */
    private int[] rowProgress = new int[4];
    public int[] values;
    private boolean showExtra;
    private int extraX;
    private static boolean hitCountShown;
    private static int lastHitSecond;
    private static int hitCount;
    private static int hitCountFrame;

    /**
     * Runs script 23 and returns to play; it is used when an NPC has nothing to start or hand in.
     */
    private void open() {
        this.screen.enterFunc(23, false);
        this.requestMode(1, true);
    }
    
    /**
     * Maps a skill id to its column in frame 18. Ids 5, 4, 7, 10, 6, 8, 9, 12 give 0 to 7, the
     * skill grid's icon order, and 11, 20, 22, 21 give 8 to 11, the buff cells' order. Any other
     * id, including -1, draws nothing.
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
        SpriteDraw.drawRegion(HudPainter.uiSheet.loadFrame(18), x, y, frame * 22, 0, 22, 22, 3);
    }
    
    /**
     * Bottom HUD: the experience bar and the six shortcut cells, with their icons and key labels.
     */
    private void drawStatusPanel(final Graphics g, final int vx, final int vy, final int vw, final Hero player) {
        final Image panelImage = HudPainter.uiSheet.loadFrame(0);
        final int w = panelImage.getWidth();
        HudPainter.drawSeparator(g, 55, 299, 130);
        HudPainter.drawSeparator(g, 55, 317, 130);
        // Progress within the level, clamped at 0 and scaled to 178 pixels over expNeeded -
        // levelExp. Example: levelExp 1000, expNeeded 2000 and exp 1500 give 89 pixels.
        int expOffset = player.getExp() - player.getLevelExp();
        if (expOffset < 0) {
            expOffset = 0;
        }
        HudPainter.drawHighlightLine(g, 31, 313, expOffset * 178 / (player.getExpNeeded() - player.getLevelExp()));
        SpriteDraw.drawImage(panelImage, 120 - w - 65, 290, 2);
        SpriteDraw.drawImage(panelImage, 185, 290, 0);
        int frameWidth = HudPainter.uiSheet.loadFrame(1).getWidth();
        for (int i = 0; i < 6; ++i) {
            // Six slots are spaced frameWidth + 6 apart and centred on x 120. With frameWidth 24 the step is 30
            // and the first x is 120 - 75 = 45, so the slots run 45 to 195.
            g.drawImage(HudPainter.uiSheet.loadFrame(1), 120 - (frameWidth + 6) * 5 / 2 + (frameWidth + 6) * i, 302, 3);
        }
        for (int i = 0; i < 6; ++i) {
            // A slot shows the hero's skill icon only while it is marked empty. Otherwise
            // slotItemCategory picks a 21-pixel frame, where value 1 is frame 0 and 7 is the frame at x
            // 189.
            if (GameHost.slotEmpty[i]) {
                drawTypeIcon(player.skillSlots[i], 120 - (frameWidth + 6) * 5 / 2 + (frameWidth + 6) * i, 302, 3);
            }
            else if (GameHost.slotItemCategory[i] == 7) {
                SpriteDraw.drawRegion(HudPainter.uiSheet.loadFrame(19), 120 - (frameWidth + 6) * 5 / 2 + (frameWidth + 6) * i, 302, 189, 0, 21, 21, 3);
            }
            else {
                SpriteDraw.drawRegion(HudPainter.uiSheet.loadFrame(19), 120 - (frameWidth + 6) * 5 / 2 + (frameWidth + 6) * i, 302, (GameHost.slotItemCategory[i] - 1) * 21, 0, 21, 21, 3);
            }
        }
        // Key labels are cut from frame 2 in slices as wide as frame 1, one slice per slot.
        int overlayW = HudPainter.uiSheet.loadFrame(1).getWidth();
        int overlayH = HudPainter.uiSheet.loadFrame(1).getHeight();
        for (int i = 0; i < 6; ++i) {
            SpriteDraw.drawRegion(HudPainter.uiSheet.loadFrame(2), 120 - (frameWidth + 6) * 5 / 2 + (frameWidth + 6) * i, 302, overlayW * i, 0, overlayW, overlayH, 6);
        }
    }
    
    /**
     * Updates and draws every side actor on this depth row. paint calls it once per row, so each
     * actor is updated at most once per frame.
     */
    private void drawSprites(final Graphics g, final int layer) {
        if (this.sideActors == null) {
            return;
        }
        for (int i = 0; i < this.sideActors.length; ++i) {
            if (this.sideActors[i] != null) {
                if (this.sideActors[i].getDepth() == layer) {
                    this.sideActors[i].update();
                    this.sideActors[i].render(g);
                    // The marker and hint show only while plot flag 24 is still 0. The hint is
                    // raised once the active wave has finished.
                    if (this.sideActors[i].getKind() == 21 && GameScreen.plotFlags.get(24) == 0 && this.mode == 2) {
                        SpriteDraw.drawRegion(HudPainter.uiTwoSheet.loadFrame(20), MapView.toScreenX(this.sideActors[i].posX), MapView.toScreenY(this.sideActors[i].posY - 30), 24, 0, 12, 16, 33);
                        if (mapView.isWaveFinished()) {
                            this.screen.enterFunc(24, false);
                        }
                    }
                    // A kind 38 actor gets the same marker in mode 0 while task 60 is active and
                    // plot flag 78 is 0, and it starts script 78 once the wave is finished.
                    if (this.sideActors[i].getKind() == 38 && GameScreen.plotFlags.get(78) == 0 && this.mode == 0 && TaskManager.getStatus(60) == 1) {
                        SpriteDraw.drawRegion(HudPainter.uiTwoSheet.loadFrame(20), MapView.toScreenX(this.sideActors[i].posX), MapView.toScreenY(this.sideActors[i].posY - 30), 24, 0, 12, 16, 33);
                        if (mapView.isWaveFinished()) {
                            this.screen.enterFunc(78, false);
                        }
                    }
                }
            }
        }
    }
    
    public static void countHit() {
        // Shows the hit counter and records the second of this hit; paint hides and zeroes the
        // counter once more than 2 seconds have passed since then.
        GameHost.hitCountShown = true;
        GameHost.hitCountFrame = 0;
        GameHost.lastHitSecond = elapsedSeconds();
        // Counts every hit and is never reset here.
        ++GameHost.hitCount;
    }
    
    /**
     * Starts the animation that update(int, int) plays: all rows idle, animStep 0, extra group
     * hidden.
     */
    public final void reset() {
        this.dirty2 = true;
        this.animating = true;
        this.animStep = 0;
        this.showExtra = false;
        for (int i = 0; i < 4; ++i) {
            this.rowProgress[i] = -1;
        }
    }
    
    /**
     * Advances the animation one frame. Frames 0 to 3 each start one more row, a started row plays
     * groups 198 to 203 at x 60 + 36 * i, and from frame 1 an extra group runs from 585 up to 595.
     * After 15 calls, animating turns off.
     */
    private void update(final int playerX, final int playerY) {
        if (!this.animating) {
            return;
        }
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
        // Rows are drawn from 3 down to 0, so lower-numbered rows end up on top; a row stops
        // drawing after six frames.
        for (int i = 3; i >= 0; --i) {
            if (this.rowProgress[i] >= 0 && this.rowProgress[i] < 6) {
                Hero.roleGroups.loadGroup(198 + this.rowProgress[i]);
                Hero.roleGroups.drawAt(60 + i * 36, 170, 0, 100);
                ++this.rowProgress[i];
            }
        }
        if (this.showExtra) {
            Hero.roleGroups.loadGroup(this.extraX);
            Hero.roleGroups.drawAt(120, 150, 0, 100);
            if (this.extraX < 595) {
                ++this.extraX;
            }
        }
        if (this.animStep > 13) {
            this.animating = false;
        }
        ++this.animStep;
    }

    /*
     * paint draws one screen per frame, chosen by getCurrentMode(): play, menu overlay, staged loading, map
     * selection, room overview, packed-action menu, paged text, a three-line option list, and purchase
     * confirmation.
     */
   private boolean fadingIn = true;
   private boolean enabledFlag = true;
   private int stepCount = 0;
   private int subStep = 0;
   public int status = 0;
   public boolean visible = true;
   public static IntList defaultMessage = new IntList();
   public int[] slots;
   public static int globalTick;
   private int animTick;
   private int scrollX;
   public IntList[] messageList;
   private int menuChoice;
   private int idleTicks;
   /**
    * killCount and comboCount are static totals checked by the title checks in paint.
    */
   public static int killCount;
   public static int comboCount;
   private int achievementTick;
   public int[] extraValues;
   private int panelSize;
   private int roomBlinkTick;

   /**
    * Clears the screen, then draws and handles input for the screen of currentMode. Switches it
    * requests take effect at the next applyPendingMode.
    */
   public final void paint(Graphics graphics) {
      GameCanvas.fillScreen(0);
      switch(this.getCurrentMode()) {
         case 1:
            MapView.scrollOffsetY = 0;
            // Grows the heap to at least 2,048,000 bytes before play drawing.
            ensureHeap(2048000L);
            if (this.screen.isIntroActive()) {
               this.screen.drawIntro();
            } else {
               // achievement checks, once every 100 frames
               ++this.achievementTick;
               if (this.achievementTick >= 100) {
                  this.achievementTick = 0;
                  if (this.player != null) {
                     // Each check runs until its flag is set. The thresholds are 100000 gold, 1000
                     // and 10000 kills, level 90, 19 combos, and 36000 seconds, which is 10 hours.
                     if (this.achievementFlags[11] == 0 && this.player.getGold() >= 100000) {
                        this.announceObtained(11);
                     }

                     if (this.achievementFlags[16] == 0 && killCount >= 1000) {
                        this.announceObtained(16);
                     }

                     if (this.achievementFlags[17] == 0 && killCount >= 10000) {
                        this.announceObtained(17);
                     }

                     if (this.achievementFlags[12] == 0 && this.player.getLevel() >= 90) {
                        this.announceObtained(12);
                     }

                     if (this.achievementFlags[15] == 0 && comboCount >= 19) {
                        this.announceObtained(15);
                     }

                     if (this.achievementFlags[13] == 0 && elapsedSeconds() >= 36000) {
                        this.announceObtained(13);
                     }
                  }
               }

               TaskManager.updatePending();
               // After more than 15 frames in state 19 with no overlay busy, the player is sent
               // back to map 1 with 1 hp left, and tasks are failed. The return skips
               // the rest of this frame's drawing.
               if (this.player.getState() == 19 && !this.screen.isBusy()) {
                  ++this.idleTicks;
                  if (this.idleTicks > 15) {
                     this.idleTicks = 0;
                     this.requestMode(4);
                     this.setMode(1);
                     this.player.setState((byte)0);
                     this.player.damageTaken = this.player.getMaxHp() - 1;
                     TaskManager.failTasks();
                     return;
                  }
               }

               BattleEffects.setStats(this.player.getAttack(), this.player.skillLevels);
               // Play time accumulates every frame while the timer runs, which keeps
               // elapsedSeconds current.
               if (!timerStopped) {
                  elapsedMillis += System.currentTimeMillis() - frameTime;
                  frameTime = System.currentTimeMillis();
               }

               if (this.player != null) {
                  // Hero readiness follows the pause flag, and creatures freeze while the hero is
                  // in state 3.
                  this.player.setReady(this.playPaused);
                  Creature.setFrozen(this.player.getState() == 3);
               }

               Creature.setPhysicsDisabled(this.playPaused);
               mapView.updateAll(this.player.posX, this.player.posY, true, true, this.player.isFacingRight());
               if (this.player != null) {
                  this.player.updateSprite();
               }

               // handleKeys may queue a loading or selection switch; drawing continues for the
               // rest of this frame.
               this.handleKeys();
               this.setSelected(0);
               BattleEffects.update();
               // A hero effect draws the base layer under a coloured alpha fill, and a creature
               // tint draws the base layer with its effect. Otherwise the full map layer is drawn.
               if (Hero.effectActive) {
                  mapView.drawBaseLayer(0, 0);
                  SpriteDraw.fillAlpha(0, 0, 240, 320, Hero.effectColor, Hero.effectAlpha);
               } else if (Creature.tintActive) {
                  mapView.drawBaseLayer(0, 0);
                  Creature.drawEffect();
               }

               if (!Hero.effectActive && !Creature.tintActive) {
                  mapView.drawMapLayer(0, 0, -1);
               }

               // Confirm within 40 pixels horizontally and 50 vertically of the offer opens its
               // prompt and the mode-15 confirmation.
               if (this.offerShown && Math.abs(this.player.posX - this.targetX) < 40 && Math.abs(this.player.posY - this.targetY) < 50 && (GameCanvas.currentKey == 53 || GameCanvas.currentKey == -5)) {
                  this.confirmOpen = true;
                  // The prompt text is entry offerKind + 19 of messageTexts.
                  DialogManager.showConfirm(GameScreen.messageTexts.getLine(this.offerKind + 19), "是", "否");
                  DialogManager.resetResult();
                  this.requestMode(15);
                  this.dialogTicks = 0;
               }

               this.drawOffer(false);

               // Rows from 18 on are drawn in depth order: map row, side actors, layer, effects,
               // the offer on row targetY / 8, the hero and the two screen sprites. Example:
               // targetY 260 puts the offer on row 32.
               for(int row = 18; row <= MapView.computeBlockRows(); ++row) {
                  mapView.drawRow(row);
                  this.drawSprites(graphics, row);
                  mapView.paintLayer(graphics, row);
                  BattleEffects.renderRow(row);
                  if (this.targetY / 8 == row) {
                     this.drawOffer(true);
                  }

                  if (this.player.getDepth() == row) {
                     this.player.draw();
                  }

                  if (this.screen.smallSprites != null && this.screen.smallSprites.getDepth() == row) {
                     this.screen.smallSprites.draw();
                     this.screen.smallSprites.updateSprite();
                  }

                  if (this.screen.largeSprites != null && this.screen.largeSprites.getDepth() == row) {
                     this.screen.largeSprites.draw();
                     this.screen.largeSprites.updateSprite();
                  }
               }

               if (!Hero.effectActive) {
                  mapView.drawMapLayer(0, 0, 45);
               }

               // tintActive is cleared after drawing, so the effect lasts only while something
               // sets it again each frame.
               Creature.tintActive = false;
               // The left soft key opens the menu unless a script keeps the screen busy.
               if (GameCanvas.currentKey == -6 && !this.screen.isBusy()) {
                  this.requestMode(2);
               }

               // Key 0 opens the maze overview on maps other than the city. While the screen is
               // busy, it does so only when the hero's code buffer also matches "48".
               if (MazeGame.inRange(0, 11, this.mode) && this.mode != 1) {
                  if (this.screen.isBusy()) {
                     if (this.player.codeBuffer.matches("48") && GameCanvas.currentKey == 48) {
                        this.requestMode(6);
                     }
                  } else if (GameCanvas.currentKey == 48) {
                     this.requestMode(6);
                  }
               }

               // Confirm near a selected NPC opens the NPC menu, unless the screen is busy or a
               // map banner is up.
               if (this.getSelected() > 0 && !this.screen.isBusy() && !TaskManager.ready && (GameCanvas.currentKey == 53 || GameCanvas.currentKey == -5)) {
                  this.requestMode(8);
               }

               this.drawStatusPanel(graphics, 120, 290, 130, this.player);
               if (!this.screen.isBusy() || this.screen.scriptRunner.getPosition() != 3) {
                  // The HP and MP bars take percentages: damageTaken * 100 / (hpLeft +
                  // damageTaken), so 100 taken with 300 left gives 25. With no HP left and plot
                  // flag 8 at 0, 1 is shown as the HP.
                  this.panel.drawScorePanel(graphics, 10, 25, this.player.getDamageTaken() * 100 / (this.player.getHpLeft() + this.player.getDamageTaken()), this.player.getMpUsed() * 100 / (this.player.getMpUsed() + this.player.getMpLeft()), this.player.getLevel(), this.player.getHpLeft() <= 0 && GameScreen.plotFlags.get(8) == 0 ? 1 : this.player.getHpLeft(), this.player.getMpLeft(), this.player.getKind());
               }

               graphics.drawImage(HudPainter.uiTwoSheet.loadFrame(37), 0, 320, 36);
               // Status panels appear for creatures whose spawn is pending; the pending flag is
               // cleared once Creature.showPanel is off.
               if (mapView.sprites != null) {
                  for(int i = 0; i < mapView.sprites.length; ++i) {
                     if (mapView.sprites[i] != null) {
                        if (mapView.sprites[i].isSpawnPending()) {
                           Creature.drawStatusPanel(mapView.sprites[i], 63, mapView.sprites[i].getNameText(), mapView.sprites[i].isAltSprite());
                        }

                        if (!Creature.showPanel) {
                           mapView.sprites[i].clearSpawnPending(false);
                        }
                     }
                  }
               }

               TaskManager.drawActiveTasks();
               // Floating texts and the task timer advance only when no script is running.
               if (!this.screen.isBusy()) {
                  updateMessages();
                  TaskManager.tick(100, 60);
               }

               if (!this.screen.isBusy()) {
                  // mapTitles is indexed by mode, so it needs an entry for every map index that
                  // reaches here.
                  HudPainter.drawTitleBar(graphics, this.mapTitles[this.mode]);
                  // Every map except the city also gets frame 30 at the top right.
                  if (this.mode != 1) {
                     graphics.drawImage(HudPainter.uiTwoSheet.loadFrame(30), 237, 22, 24);
                  }
               }

               if (hitCountShown) {
                  // The hit count is right-aligned on x 197 with 18 px per digit, so 350 starts
                  // at 143. During its first four frames it is lifted 6 px and overlaid with a
                  // faded copy.
                  HudPainter.drawImageNumber(HudPainter.uiTwoSheet.loadFrame(32), 197 - (new StringBuffer()).append(hitCount).append("").toString().length() * 18, 100 + (hitCountFrame < 4 ? -6 : 0) + 13, hitCount, 6, 10);
                  GameCanvas.graphics.drawImage(HudPainter.uiTwoSheet.loadFrame(33), 238, 113, 10);
                  if (hitCountFrame < 4) {
                     HudPainter.drawImageNumber(HudPainter.uiTwoSheet.loadTintedImage(32, (byte)4, 50), 197 - (new StringBuffer()).append(hitCount).append("").toString().length() * 18, 100 + (hitCountFrame < 4 ? -6 : 0) + 13, hitCount, 6, 10);
                     GameCanvas.graphics.drawImage(HudPainter.uiTwoSheet.loadTintedImage(33, (byte)4, 50), 238, 113, 10);
                  }

                  // The hit count hides once elapsedSeconds() is more than 2 past lastHitSecond.
                  if (-lastHitSecond + elapsedSeconds() > 2) {
                     hitCountShown = false;
                     hitCount = 0;
                  }

                  ++hitCountFrame;
               }

               RoleSprites.drawOverlay(graphics);
               // The map-open banner names the map TaskManager.pendingTask and closes on any
               // currentKey other than 268435455.
               if (TaskManager.ready) {
                  DialogManager.drawBox(GameCanvas.graphics, DialogManager.boxImage, DialogManager.backColor, 70, 0, 142, 240, 54);
                  MazeGame.drawOutlinedString((new StringBuffer()).append("地图 ").append(this.mapNames[TaskManager.pendingTask]).append(" 开启").toString(), 16775557, 3946372, 120, 160, 17);
                  if (GameCanvas.currentKey != 268435455) {
                     TaskManager.ready = false;
                  }
               }

               // Advances the reset/update animation, which does nothing unless animating is set.
               this.update(120, 150);
            }
            break;
         case 2:
            // Menu mode draws the world dimmed under the menu, then draws the popup above it
            // unless the shortcut panel is open.
            mapView.drawBaseLayer(0, 0);

            for(int row = -1; row <= MapView.computeBlockRows(); ++row) {
               BattleEffects.renderRow(row);
               if (this.player.getDepth() == row) {
                  this.player.draw();
               }
            }

            mapView.drawMapLayer(0, 0, 45);
            SpriteDraw.fillAlpha(0, 0, 240, 320, 0, 70);
            this.panel.drawScorePanel(graphics, 10, 25, this.player.getDamageTaken() * 100 / (this.player.getHpLeft() + this.player.getDamageTaken()), this.player.getMpUsed() * 100 / (this.player.getMpUsed() + this.player.getMpLeft()), this.player.getLevel(), this.player.getHpLeft(), this.player.getMpLeft(), this.player.getKind());
            this.drawGameMenu(graphics);
            if (!this.shortcutPanelOpen) {
               this.panel.paintMenu(graphics, HudPainter.menuX, HudPainter.menuY, HudPainter.menuAlign, HudPainter.menuSelected);
            }
            break;
         case 4:
            // mapIndex is mode at this moment, which is the map setMode chose before the load was
            // requested.
            int mapIndex = this.mode;
            // staged loading: one step every ten frames
            if (counter % 10 == 0) {
               switch(loadStep) {
                  case 0:
                     BattleEffects.clearStates();
                     Creature.tintActive = false;
                     Hero.effectActive = false;
                     Creature.flashScreen(0);
                     messages = null;
                     hitCountShown = false;
                     this.dirty2 = false;
                     this.animating = false;
                     this.offerShown = false;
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
                     if (mapView == null) {
                        mapView = new MapView(1, this);
                     }

                     if (this.player == null) {
                        this.player = new Hero(1);
                        this.player.setBounds(MapView.scrollMinX, MapView.scrollMaxX);
                        this.player.setMaxY(MapView.mapH);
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
                           this.screen.onResume();
                           mapView.loadLevel(getCategory(mapIndex));
                           this.player.setPosition(615, 284);
                           mapView.centerOn(this.player.posX, this.player.posY);
                           this.player.setAttackDone(true);
                           playMusic(mapIndex);
                           if (!this.screen.newGame) {
                              this.screen.loadSlot(GameScreen.lastSlot);
                              TaskManager.rebuildActive();
                              this.screen.newGame = true;
                              if (this.player.equipped[0] != null) {
                                 if (this.player.equipped[0].getMagicGem() != null) {
                                    this.player.setWeaponGem(this.player.equipped[0].getMagicGem().getCategory());
                                 }

                                 this.player.setWeaponLevel(this.player.equipped[0].getLevel());
                              }
                           }

                           if (GameScreen.plotFlags.get(95) == 0) {
                              this.screen.enterFunc(95, false);
                              TaskManager.activate(79);
                              TaskManager.activate(78);
                              TaskManager.activate(62);
                           }

                           TaskManager.failTasks();
                           this.player.endBuffs();
                           this.player.setState((byte)0);
                           this.player.setTinted(false);
                           break;
                        default:
                           this.player.setAttackDone(false);
                           if (this.getLocked()) {
                              int pathLevel;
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
                              // branch, which keeps the visited flags. unlocked and doorWaitDone
                              // are sized to MazeGame.cells.length after the new path is
                              // generated.
                              this.setLocked(false);
                              this.unlocked = new boolean[MazeGame.cells.length];
                              this.doorWaitDone = new boolean[MazeGame.cells.length];
                              this.doorWait = 0;
                              mapView.loadLevel(getCategory(mapIndex));
                              this.player.setPosition(176, 295);
                              System.out.println("load map first");
                              playMusic(mapIndex);
                           } else {
                              System.out.println("load map not first");
                              MazeGame.move(mapView.facing);
                              mapView.loadLevel(getCategory(mapIndex));
                              this.player.setPosition(mapView.currentFrameX(), mapView.currentFrameY());
                           }

                           if (mapIndex == 0) {
                              if (MazeGame.pathIndex == MazeGame.path.length - 2 && GameScreen.plotFlags.get(6) != 1) {
                                 this.screen.enterFunc(6, false);
                              }

                              if (MazeGame.pathIndex == 0 && GameScreen.plotFlags.get(78) != 1 && TaskManager.getStatus(60) == 1) {
                                 this.sideActors = null;
                                 // sideActors is replaced by one creature of type 38 at (287, 210).
                                 this.sideActors = new Creature[1];
                                 this.sideActors[0] = new Creature((byte)38, 287, 210, false);
                                 this.sideActors[0].setState((byte)0);
                              }
                           }

                           if (mapIndex == 2) {
                              if (MazeGame.pathIndex == 0 && GameScreen.plotFlags.get(24) != 1) {
                                 this.screen.showIntroPage(2);
                                 this.sideActors = null;
                                 this.sideActors = new Creature[1];
                                 this.sideActors[0] = new Creature((byte)21, 287, 210, false);
                                 this.sideActors[0].setState((byte)3);
                              }

                              if (MazeGame.pathIndex == MazeGame.path.length - 2 && GameScreen.plotFlags.get(25) != 1 && TaskManager.getStatus(1) == 1) {
                                 this.screen.enterFunc(25, false);
                              }
                           }

                           if (mapIndex == 3) {
                              if (MazeGame.pathIndex == 0 && TaskManager.getStatus(3) == 1 && GameScreen.plotFlags.get(84) == 0) {
                                 this.screen.enterFunc(84, false);
                              }

                              if (MazeGame.pathIndex == MazeGame.path.length - 2 && GameScreen.plotFlags.get(31) != 1 && TaskManager.getStatus(3) == 1) {
                                 this.screen.enterFunc(31, false);
                              }
                           }

                           if (mapIndex == 4) {
                              if (MazeGame.pathIndex == 0 && TaskManager.getStatus(4) == 1 && GameScreen.plotFlags.get(83) == 0) {
                                 this.screen.enterFunc(83, false);
                              }

                              if (MazeGame.pathIndex == MazeGame.path.length - 2 && GameScreen.plotFlags.get(36) != 1 && TaskManager.getStatus(4) == 1) {
                                 this.screen.enterFunc(36, false);
                              }
                           }

                           if (mapIndex == 5) {
                              if (MazeGame.pathIndex == 0 && TaskManager.getStatus(5) == 1) {
                                 this.screen.showIntroPage(5);
                              }

                              if (MazeGame.pathIndex == 0 && TaskManager.getStatus(6) == 1 && GameScreen.plotFlags.get(44) == 0) {
                                 this.screen.enterFunc(44, false);
                                 TaskManager.startTask(75);
                              }

                              if (MazeGame.pathIndex == MazeGame.path.length - 2 && GameScreen.plotFlags.get(40) != 1 && TaskManager.getStatus(5) == 1) {
                                 this.screen.enterFunc(40, false);
                              }

                              if (MazeGame.pathIndex == MazeGame.path.length - 2 && TaskManager.getStatus(75) == 1) {
                                 TaskManager.completeTask(75);
                              }

                              if (MazeGame.pathIndex == MazeGame.path.length - 2 && TaskManager.getStatus(6) == 1) {
                                 this.screen.enterFunc(45, false);
                              }
                           }

                           if (mapIndex == 6) {
                              if (MazeGame.pathIndex == MazeGame.path.length - 2 && TaskManager.getStatus(7) == 1) {
                                 this.screen.enterFunc(49, false);
                              }

                              if (MazeGame.pathIndex == 0 && GameScreen.plotFlags.get(87) == 0) {
                                 this.screen.enterFunc(87, false);
                              }
                           }

                           if (mapIndex == 7) {
                              if (MazeGame.pathIndex == 0 && GameScreen.plotFlags.get(51) == 0) {
                                 this.screen.enterFunc(51, false);
                                 TaskManager.startTask(76);
                              }

                              if (MazeGame.pathIndex == MazeGame.path.length - 2 && GameScreen.plotFlags.get(52) == 0) {
                                 this.screen.enterFunc(52, false);
                              }
                           }

                           if (mapIndex == 8) {
                              if (MazeGame.pathIndex == 0 && GameScreen.plotFlags.get(54) == 0) {
                                 this.screen.enterFunc(54, false);
                              }

                              if (MazeGame.pathIndex == MazeGame.path.length - 2 && GameScreen.plotFlags.get(55) == 0) {
                                 this.screen.enterFunc(55, false);
                              }
                           }

                           if (mapIndex == 9) {
                              if (MazeGame.pathIndex == 0 && GameScreen.plotFlags.get(58) == 0) {
                                 this.screen.enterFunc(58, false);
                              }

                              if (MazeGame.pathIndex == MazeGame.path.length - 2 && TaskManager.getStatus(11) == 1) {
                                 this.screen.enterFunc(63, false);
                              }
                           }

                           if (mapIndex == 10) {
                              if (MazeGame.pathIndex == 0 && GameScreen.plotFlags.get(71) == 0) {
                                 this.screen.enterFunc(71, false);
                              }

                              if (MazeGame.pathIndex == 1 && GameScreen.plotFlags.get(72) == 0) {
                                 this.screen.enterFunc(72, false);
                              }

                              if (MazeGame.pathIndex == 2 && GameScreen.plotFlags.get(73) == 0) {
                                 this.screen.enterFunc(73, false);
                              }

                              if (MazeGame.pathIndex == MazeGame.path.length - 2 && TaskManager.getStatus(13) == 1) {
                                 this.screen.enterFunc(74, false);
                              }
                           }

                           if (mapIndex == 11) {
                              if (MazeGame.pathIndex == 0 && GameScreen.plotFlags.get(93) == 0) {
                                 this.screen.enterFunc(93, false);
                              }

                              if (MazeGame.pathIndex == MazeGame.path.length - 2 && GameScreen.plotFlags.get(94) == 0) {
                                 this.screen.enterFunc(94, false);
                              }
                           }

                           mapView.centerOn(this.player.posX, this.player.posY);
                           break;
                     }
                     break;
                  case 5:
                     this.requestMode(1);
                     this.player.setBounds(MapView.scrollMinX, MapView.scrollMaxX);
                     this.player.setMaxY(MapView.mapH);
                     break;
                  default:
                     break;
               }

               if (RoleSprites.enemyPublic == null) {
                  Logger.logLine((new StringBuffer()).append("public is null loadPart=").append(loadStep).append(" mapdi").append(this.mode).toString());
               }
            }

            if (counter > 10) {
               ++loadStep;
               counter = 0;
            }

            drawBackground(graphics);
            break;
         case 5:
            GameCanvas.fillScreen(5930474);
            mapView.drawMapLayer(0, 40, -1);
            if (this.lastSelected < 0) {
               this.lastSelected = 0;
            }

            if (this.lastSelected > this.listTypes.length - 1) {
               this.lastSelected = this.listTypes.length - 1;
            }

            if (this.listTypes[this.lastSelected] == 9) {
               mapView.drawMapLayer(0, 40, 14);
            }

            if (this.animTick / 5 % 6 == 0) {
               mapView.drawMapLayer(0, 40, 12);
            }

            if (this.animTick / 5 % 10 == 0) {
               mapView.drawMapLayer(0, 40, 13);
            }

            if ((this.animTick + 5) / 3 % 6 == 3) {
               mapView.drawMapLayer(0, 40, 15);
            }

            mapView.drawSpriteGroup(0, this.scrollStart / 2 % 2 == 0 ? 40 : 37, this.listTypes[this.lastSelected] + 20, 100);
            if (this.listTypes[this.lastSelected] != 9) {
               mapView.drawSpriteGroup(0, bobOffsets[this.animTick / 4 % bobOffsets.length] + 40, 14, 100);
            }

            if (this.listTypes[this.lastSelected] != 5) {
               mapView.drawSpriteGroup(0, bobOffsets[(this.animTick + 3) / 4 % bobOffsets.length] + 40, 16, 100);
            }

            if (this.listTypes[this.lastSelected] != 1) {
               MazeGame.drawOutlinedString(this.listTypes[this.lastSelected] == 0 ? "0-10级" : (this.listTypes[this.lastSelected] - 1) * 10 + "-" + this.listTypes[this.lastSelected] * 10 + "级", 16383812, 6755334, this.mapPointX[this.listTypes[this.lastSelected]] + (this.listTypes[this.lastSelected] == 8 ? -this.mapPointX[this.listTypes[this.lastSelected]] : 0), this.mapPointY[this.listTypes[this.lastSelected]] + (this.listTypes[this.lastSelected] != 11 && this.listTypes[this.lastSelected] != 6 ? -25 : 21), this.listTypes[this.lastSelected] != 11 && this.listTypes[this.lastSelected] != 8 ? 33 : 36);
            }

            if (this.flashing) {
               switch(this.flashFrame / 2) {
                  case 0:
                  case 1:
                     mapView.drawSpriteLayer(0, 40, this.listTypes[this.lastSelected], 100);
                     break;
                  case 2:
                  default:
                     break;
                  case 3:
                     graphics.drawImage(RoleSprites.player.loadFrame(43), this.mapPointX[this.listTypes[this.lastSelected]], this.mapPointY[this.listTypes[this.lastSelected]] + 20, 3);
                     break;
                  case 4:
                     graphics.drawImage(RoleSprites.player.loadFrame(44), this.mapPointX[this.listTypes[this.lastSelected]], this.mapPointY[this.listTypes[this.lastSelected]] + 15, 3);
                     break;
                  case 5:
                     graphics.drawImage(RoleSprites.player.loadFrame(122), this.mapPointX[this.listTypes[this.lastSelected]], this.mapPointY[this.listTypes[this.lastSelected]] + 10, 3);
                     break;
                  case 6:
                     this.flashing = false;
               }

               ++this.flashFrame;
            } else if (this.scrollStart / 3 % 2 == 0) {
               mapView.drawSpriteLayer(0, 40, this.listTypes[this.lastSelected], 70);
            }

            this.scrollX += 40;
            ++this.scrollStart;
            ++this.animTick;
            if (!DialogManager.isActive()) {
               switch(GameCanvas.currentKey) {
                  case -4:
                  case 54:
                     // Stepping right onto a map whose mapUnlocked entry is 0 is undone, so this
                     // key never lands on such a map.
                     if (this.lastSelected + 1 <= this.listSize - 1) {
                        ++this.lastSelected;
                        if (this.mapUnlocked[this.listTypes[this.lastSelected]] == 0) {
                           --this.lastSelected;
                        }

                        this.scrollStart = 0;
                        this.scrollX = -200;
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

               if (this.animTick > 5 && GameCanvas.currentKey == -5 || GameCanvas.currentKey == 53) {
                  // Only maps whose mapUnlocked entry is exactly 1 can be entered. Confirming sets
                  // the target map and the locked flag, so the loader treats the load as a first
                  // entry and builds a new path.
                  if (this.mapUnlocked[this.listTypes[this.lastSelected]] == 1) {
                     this.requestMode(4);
                     this.setMode(this.listTypes[this.lastSelected]);
                     this.setLocked(true);
                  } else {
                     DialogManager.showMessage("场景尚未开启", -1);
                  }
               }
            }

            if (this.scrollX > 0) {
               this.scrollX = 0;
            }

            this.panel.drawFixedBox(graphics, 120, 248, GameScreen.getCharWidth() << 2, 18, 9286);
            MazeGame.drawOutlinedString(this.mapNames[this.listTypes[this.lastSelected]], 16383812, 6755334, 120, 268, 33);
            this.panel.drawFixedBox(graphics, 120, 280, 180, 38, 9286);
            SpriteDraw.drawImage(HudPainter.uiTwoSheet.loadFrame(41), 2 + bobOffsets[this.animTick % 4], 278, 2);
            SpriteDraw.drawImage(HudPainter.uiTwoSheet.loadFrame(41), 211 - bobOffsets[this.animTick % 4], 278, 0);

            for(int slot = this.listScroll; slot < this.listScroll + 6; ++slot) {
               if (slot == this.lastSelected) {
                  graphics.drawImage(HudPainter.uiTwoSheet.loadFrame(18), 45 + 30 * (slot - this.listScroll), 295, 3);
               }

               HudPainter.drawImageNumber(HudPainter.uiSheet.loadImage(24, (byte)(this.mapUnlocked[this.listTypes[slot]] == 1 ? -1 : 127)), 45 + 30 * (slot - this.listScroll) - (slot > 8 ? 6 : 0), 295, slot + 1, 3, 11);
            }

            DialogManager.paint(graphics);
            break;
         case 6:
            mapView.drawBaseLayer(0, 0);

            for(int row = -1; row <= MapView.computeBlockRows(); ++row) {
               BattleEffects.renderRow(row);
               if (this.player.getDepth() == row) {
                  this.player.draw();
               }
            }

            // overview of the maze rooms
            int left = 120 - 4 * this.panelSize / 2;
            // left and top centre a square of 4 * panelSize on (120, 160). With panelSize 40, both
            // come out at 40 and 80.
            int top = 160 - 4 * this.panelSize / 2;
            int cell = 40;
            graphics.setColor(0);
            graphics.fillRect(left - 4, top - 3, 168, 160);
            this.panel.drawBox(graphics, left + 80, top, 160, 160, false);
            if (this.mode == 1) {
               graphics.drawImage(HudPainter.uiTwoSheet.loadFrame(35), left + 80 + cell / 2, top + 80 + cell / 2, 3);
            } else {
               graphics.setColor(177549);

               for(int from = 0; from < MazeGame.path.length - 1; ++from) {
                  for(int to = from + 1; to < MazeGame.path.length; ++to) {
                     int fromCell = MazeGame.path[from];
                     int toCell = MazeGame.path[to];
                     boolean adjacent;
                     if (fromCell != MazeGame.path[0] || toCell != MazeGame.path[MazeGame.path.length - 2]) {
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
                        boolean reached = this.unlocked[from] && from == MazeGame.pathIndex || this.unlocked[to] && to == MazeGame.pathIndex || this.unlocked[from] && this.unlocked[to] || this.unlocked[to] && from == MazeGame.pathIndex || this.unlocked[from] && to == MazeGame.pathIndex;
                        if (reached && (Math.abs(to - from) <= 1 || from == MazeGame.pathLength || to == MazeGame.pathLength)) {
                           graphics.drawLine(left + MazeGame.path[from] % 4 * cell + cell / 2, top + MazeGame.path[from] / 4 * cell + cell / 2, left + MazeGame.path[to] % 4 * cell + cell / 2, top + MazeGame.path[to] / 4 * cell + cell / 2);
                        }
                     }
                  }
               }

               for(int room = 0; room < MazeGame.path.length; ++room) {
                  if (this.unlocked[room] || room == MazeGame.pathIndex) {
                     graphics.drawImage(HudPainter.uiTwoSheet.loadFrame(36), left + MazeGame.path[room] % 4 * cell + cell / 2, top + MazeGame.path[room] / 4 * cell + cell / 2, 3);
                  }

                  if (room == MazeGame.pathIndex && this.roomBlinkTick / 2 % 2 == 1) {
                     graphics.drawImage(HudPainter.uiTwoSheet.loadFrame(35), left + MazeGame.path[room] % 4 * cell + cell / 2, top + MazeGame.path[room] / 4 * cell + cell / 2, 3);
                  }

                  if (room == MazeGame.path.length - 2) {
                     graphics.drawImage(HudPainter.uiTwoSheet.loadFrame(34), left + MazeGame.path[room] % 4 * cell + cell / 2, top + MazeGame.path[room] / 4 * cell + cell / 2, 3);
                  }
               }

               ++this.roomBlinkTick;
               this.roomBlinkTick &= 4095;
            }

            graphics.setColor(65535);
            MazeGame.drawOutlinedString("按0键返回游戏", 7059183, 1654123, 120, 280, 33);
            if (GameCanvas.currentKey == 48 || GameCanvas.currentKey == -7) {
               this.requestMode(1);
            }
            break;
         case 8:
            mapView.drawBaseLayer(0, 0);
            this.player.draw();
            mapView.drawMapLayer(0, 0, 45);
            if (HudPainter.menuOpen) {
               this.panel.paintMenu(graphics, HudPainter.menuX, HudPainter.menuY, HudPainter.menuAlign, HudPainter.menuSelected);
               switch(MazeGame.pickKey()) {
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
                     // npcStep keeps the chosen entry's 4-bit action code for drawNpcStep. For
                     // example, menuSelected 2 shifts by 8 and picks bits 8–11. Code 3 needs an
                     // item of kind 0 and type 9. When none exists, the code becomes 100.
                     this.npcStep = this.packedLabels >> (HudPainter.menuSelected << 2) & 15;
                     if (this.npcStep == 3) {
                        for(int i = 0; i < this.items.length; ++i) {
                           if (this.items[i] != null && this.items[i].getSlots() == 0 && this.items[i].getCategory() == 9) {
                              this.enhanceStoneIndex = i;
                              return;
                           }
                        }

                        DialogManager.showMessage("缺少强化石！", -1);
                        this.npcStep = 100;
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
               this.drawNpcStep(graphics, this.npcStep);
            }
            break;
         case 10:
            if (GameScreen.kcSprites != null) {
               GameScreen.kcSprites.loadFrame(22);
               if (GameScreen.kcSprites.currentImage != null) {
                  graphics.drawImage(GameScreen.kcSprites.currentImage, 120, 40, 17);
               }
            }

            HudPainter.drawTileRow(graphics, 120, 40, 240, true);
            HudPainter.drawTileRow(graphics, 120, 221, 240, false);
            if (this.fadingIn) {
               SpriteDraw.fillAlpha(0, 0, 240, 320, 0, 100 - this.storyTick * 20);
               ++this.storyTick;
               if (this.storyTick > 4) {
                  this.fadingIn = false;
               }
            } else {
               if (GameCanvas.currentKey == -7) {
                  this.screen.enterFunc(0, false);
                  this.requestMode(11);
               }

               if (this.lineComplete) {
                  MazeGame.drawTextWithCursor(graphics, GameScreen.storyTexts.getLine(this.storyPage), GameScreen.storyTexts.getLine(this.storyPage).length(), 120, 245, 180 / GameScreen.getCharWidth());
                  ++this.storyTick;
                  if (this.storyTick > 15) {
                     this.lineComplete = false;
                     this.revealedChars = 0;
                     ++this.storyPage;
                  }

                  if (this.storyPage > GameScreen.storyTexts.lineCount - 1) {
                     this.screen.enterFunc(0, false);
                     this.requestMode(11);
                  }

                  graphics.drawImage(HudPainter.uiTwoSheet.loadFrame(12), 235, 315, 40);
               } else {
                  // Text is revealed one character every other frame. Once the page is complete,
                  // lineComplete holds it for 16 frames before moving to the next page.
                  MazeGame.drawTextWithCursor(graphics, GameScreen.storyTexts.getLine(this.storyPage), this.revealedChars, 120, 245, 180 / GameScreen.getCharWidth());
                  if (this.storyTick % 2 == 1) {
                     ++this.revealedChars;
                  }

                  if (this.revealedChars > GameScreen.storyTexts.getLine(this.storyPage).length()) {
                     this.lineComplete = true;
                     this.storyTick = 0;
                  }

                  graphics.drawImage(HudPainter.uiTwoSheet.loadFrame(12), 235, 315, 40);
                  ++this.storyTick;
               }
            }
            break;
         case 12:
            if (!MazeGame.fadeDone) {
               this.screen.storyData.loadGroupNoPlay(325);
               this.screen.storyData.drawGroup(0, 0, -1, -1, 100);
               HudPainter.drawTileRow(graphics, 120, 40, 240, true);
               HudPainter.drawTileRow(graphics, 120, 258, 240, false);
               if (!MazeGame.fading) {
                  if (this.fadingIn) {
                     SpriteDraw.fillAlpha(0, 0, 240, 320, 0, 100 - this.storyTick * 20);
                     ++this.storyTick;
                     if (this.storyTick > 4) {
                        this.fadingIn = false;
                     }
                  } else {
                     if (GameCanvas.currentKey == -7) {
                        this.screen.controller.onPauseGame();
                     }

                     if (this.lineComplete) {
                        MazeGame.drawTextWithCursor(graphics, GameScreen.storyTexts.getLine(this.storyPage), GameScreen.storyTexts.getLine(this.storyPage).length(), 120, 245, 180 / GameScreen.getCharWidth());
                        ++this.storyTick;
                        if (this.storyTick > 15) {
                           this.lineComplete = false;
                           this.revealedChars = 0;
                           ++this.storyPage;
                        }

                        if (this.storyPage > GameScreen.storyTexts.lineCount - 1) {
                           this.screen.controller.onPauseGame();
                        }

                        graphics.drawImage(HudPainter.uiTwoSheet.loadFrame(12), 235, 315, 40);
                     } else {
                        MazeGame.drawTextWithCursor(graphics, GameScreen.storyTexts.getLine(this.storyPage), this.revealedChars, 120, 245, 180 / GameScreen.getCharWidth());
                        if (this.storyTick % 2 == 1) {
                           ++this.revealedChars;
                        }

                        if (this.revealedChars > GameScreen.storyTexts.getLine(this.storyPage).length()) {
                           this.lineComplete = true;
                           this.storyTick = 0;
                        }

                        graphics.drawImage(HudPainter.uiTwoSheet.loadFrame(12), 235, 315, 40);
                        ++this.storyTick;
                     }
                  }
               }
            }
            break;
         case 13:
            mapView.drawBaseLayer(0, 0);

            for(int row = -1; row <= MapView.computeBlockRows(); ++row) {
               BattleEffects.renderRow(row);
               if (this.player.getDepth() == row) {
                  this.player.draw();
               }
            }

            SpriteDraw.fillAlpha(0, 0, 240, 320, 0, 70);
            switch(MazeGame.pickKey()) {
               case -7:
               case -6:
                  this.requestMode(1);
                  break;
               case -5:
               case 53:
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
                  // Equipment for offerKind.
                  if (this.player.getGold() <= 10000) {
                     DialogManager.showMessage("金钱不足！", -1);
                  } else {
                     DialogManager.showMessage("购买成功！", -1);
                     this.player.spendGold(10000);
                     this.onItemGained(Equipment.create(this.offerKind), 1, false);
                  }
               }
            } else if (!DialogManager.isActive()) {
               this.confirmOpen = false;
               if (this.dialogTicks > 3) {
                  this.requestMode(1);
               }

               ++this.dialogTicks;
            }

            mapView.drawMapLayer(0, 0, -1);
            this.drawOffer(false);

            for(int row = 18; row <= MapView.computeBlockRows(); ++row) {
               mapView.drawRow(row);
               if (this.player.getDepth() == row) {
                  this.player.draw();
               }

               if (this.targetY / 8 == row) {
                  this.drawOffer(true);
               }
            }

            mapView.drawMapLayer(0, 0, 45);
            this.panel.drawScorePanel(graphics, 10, 25, this.player.getDamageTaken() * 100 / (this.player.getHpLeft() + this.player.getDamageTaken()), this.player.getMpUsed() * 100 / (this.player.getMpUsed() + this.player.getMpLeft()), this.player.getLevel(), this.player.getHpLeft(), this.player.getMpLeft(), this.player.getKind());
            graphics.drawImage(HudPainter.uiTwoSheet.loadFrame(37), 0, 320, 36);
            HudPainter.drawTitleBar(graphics, this.mapTitles[this.mode]);
            DialogManager.paint(graphics);
            break;
         default:
            break;
      }

   }
  private int cursorCol;
  private boolean pickingEnchantStone;
  private int pendingSlot;
  private boolean choosingSlot;
  private int packedItemActions;
  private int itemMenuSize;
  private boolean confirmClose;
  private boolean confirmDiscard;
  private int discardIndex;

  private static int indexOf(int[] values, int target) {
    for (int i = 0; i < values.length; i++) {
      if (values[i] == target) return i;
    }
    return -1;
  }

  private static void drawBevelLine(Graphics graphics, int x1, int y1, int x2, int y2) {
    graphics.setColor(12445693);
    graphics.drawLine(x1, y1, x2, y2);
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
    if (index == 18) {
      TaskManager.completeTask(currentMode);
    }
  }

  public final void announceObtained(int index) {
    markObtained(index);
    addMessage("获得称号:" + titleNames[index], player.posX, player.posY - 50, 16383812);
  }

  public final void onItemGained(Item item, int count, boolean announce) {
    if (item == null) return;
    if (announce) {
      switch (item.getSlots()) {
        case 0:
          addMessage("获得：" + ((Stone) item).getName(), player.posX, player.posY - 50, 392197);
          break;
        case 1:
          addMessage(
              "获得：" + ((Equipment) item).getQualityName() + ((Equipment) item).getName(),
              player.posX,
              player.posY - 50,
              522998);
          break;
        case 2:
          addMessage("获得：" + ((Potion) item).getName(), player.posX, player.posY - 50, 8060741);
          break;
      }
    }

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

  private String[] itemMenuLabels(Item item) {
    // A slot type outside 4, 0, 1 and 2 keeps the packedItemActions and itemMenuSize left by the previous
    // call.
    switch (item.getSlots()) {
      case 4:
        packedItemActions = 128;
        itemMenuSize = 2;
        break;
      case 0:
        packedItemActions = 2064;
        itemMenuSize = 3;
        break;
      case 1:
        if (bagFocusArea == 1) {
          if (((Equipment) item).getSwordKind() == Equipment.UNSELLABLE_KIND) {
            packedItemActions = item.getCategory() == 1 ? 537152 : 33344;
            itemMenuSize = item.getCategory() == 1 ? 5 : 4;
          } else {
            packedItemActions = item.getCategory() == 1 ? 8467008 : 528960;
            itemMenuSize = item.getCategory() == 1 ? 6 : 5;
          }
        } else {
          packedItemActions = 2128;
          itemMenuSize = 3;
        }
        break;
      case 2:
        if (item.getCategory() < 8) {
          packedItemActions = 530032;
          itemMenuSize = 5;
        } else {
          packedItemActions = 128;
          itemMenuSize = 2;
        }
        break;
    }

    String[] texts = new String[itemMenuSize];

    // Each 4-bit nibble of packedItemActions selects one entry of itemActionLabels.
    for (int i = 0; i < itemMenuSize; ++i) {
      // Each 4-bit nibble of packedItemActions, lowest first, picks one itemActionLabels entry. For example, 2064 is
      // 0x810, so with itemMenuSize 3 the result is itemActionLabels[0], itemActionLabels[1], itemActionLabels[8]. Every nibble
      // used must index inside itemActionLabels.
      texts[i] = itemActionLabels[(packedItemActions >> i * 4) & 0xF];
    }

    return texts;
  }

  private void consumeItem(int index) {
    if (counts[index] > 1) {
      counts[index]--;
    } else {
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
        if (bagFocusArea == 1) {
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
              player.equipped[index].getLines(),
              120 - MazeGame.maxStringWidth(player.equipped[index].getLines()) / 2,
              160,
              20,
              false);
        }
        confirmClose = true;
        break;
      case 1:
        if (bagFocusArea == 1) {
          DialogManager.showConfirm(GameScreen.messageTexts.getLine(5) + counts[index] + "X 30", "是", "否");
          // This is the flat bag index, 21 per bagPage step. For example, focusIndex 3 with
          // bagPage 2 gives 45.
          discardIndex = focusIndex + bagPage * 21;
          confirmDiscard = true;
        }
        break;
      case 3:
        pickingEnchantStone = true;
        pendingSlot = focusIndex + bagPage * 21;
        break;
      case 2:
        choosingSlot = true;
        pendingSlot = focusIndex + bagPage * 21;
        break;
      case 4:
        if (((Equipment) items[index]).getLevel() * 10 <= player.getLevel()) {
          player.equip((Equipment) items[index]);
          items[index] = null;
          counts[index] = 0;
          onItemGained(player.removed, 1, false);
          DialogManager.showMessage("装备成功！", -1);
        } else {
          DialogManager.showMessage(GameScreen.messageTexts.getLine(7), -1);
        }
        break;
      case 5:
        player.unequip(player.equipped[index], index == 0);
        onItemGained(player.removed, 1, false);
        player.removed = null;
        break;
      case 6:
        openShortcutPanel();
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
              for (int slot = 0; slot < slotItemIndex.length; slot++)
                if (slotItemIndex[slot] == index) {
                  slotEmpty[slot] = true;
                  slotItemIndex[slot] = -1;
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
              for (int slot = 0; slot < slotItemIndex.length; slot++)
                if (slotItemIndex[slot] == index) {
                  slotEmpty[slot] = true;
                  slotItemIndex[slot] = -1;
                }
            }
            break;
        }
        break;
    }
  }

  private void drawShortcutPanel(final Graphics graphics, final int posX, final int posY) {
    // The panel is drawn and handles keys only while shortcutPanelOpen is true.
    if (!this.shortcutPanelOpen) {
      return;
    }
    this.panel.drawBox(graphics, 120, 100, 192, 100, true);
    for (int slot = 0; slot < 3; ++slot) {
      graphics.drawImage(
          HudPainter.uiSheet.loadFrame(1),
          123 + (HudPainter.uiSheet.loadFrame(1).getWidth() + 6) * slot,
          150,
          6);
    }
    for (int slot = 0; slot < 3; ++slot) {
      graphics.drawImage(
          HudPainter.uiSheet.loadFrame(1),
          117 - (HudPainter.uiSheet.loadFrame(1).getWidth() + 6) * slot,
          150,
          10);
    }
    final int frameWidth = HudPainter.uiSheet.loadFrame(1).getWidth();
    for (int slot = 0; slot < 6; ++slot) {
      if (slotEmpty[slot]) {
        // Six cells are centred on x 120. With frameWidth = 21, each cell is 27 wide and the centres run
        // 53, 80, ... 188.
        this.drawTypeIcon(
            this.player.skillSlots[slot],
            120 - (frameWidth + 6) * 5 / 2 + (frameWidth + 6) * slot,
            150,
            3);
      } else if (slotItemCategory[slot] == 7) {
        SpriteDraw.drawRegion(
            HudPainter.uiSheet.loadFrame(19),
            120 - (frameWidth + 6) * 5 / 2 + (frameWidth + 6) * slot,
            150,
            189,
            0,
            21,
            21,
            3);
      } else {
        SpriteDraw.drawRegion(
            HudPainter.uiSheet.loadFrame(19),
            120 - (frameWidth + 6) * 5 / 2 + (frameWidth + 6) * slot,
            150,
            (slotItemCategory[slot] - 1) * 21,
            0,
            21,
            21,
            3);
      }
    }
    graphics.drawImage(
        HudPainter.uiSheet.loadFrame(31 + this.cursorBlinkTick % 2),
        120 - (frameWidth + 6) * 5 / 2 + (frameWidth + 6) * this.cursorCol,
        150,
        3);
    for (int slot = 0; slot < 6; ++slot) {
      SpriteDraw.drawRegion(
          HudPainter.uiSheet.loadFrame(2),
          120 - (frameWidth + 6) * 5 / 2 + (frameWidth + 6) * slot,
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
        for (int slot = 0; slot < this.slotKeyCodes.length; ++slot) {
          // A confirm first drops any slotKeyCodes entry already holding this cell's id, so one
          // id is never bound twice.
          if (this.shortcutKeyCodes[this.cursorCol] == this.slotKeyCodes[slot]) {
            this.slotKeyCodes[slot] = 0;
          }
        }
        // In menuTab 2 the focused bag item is bound to the cell. Otherwise the cell is freed
        // and its id is copied to the entries whose skill id matches selectedSkillId.
        if (this.menuTab == 2) {
          slotEmpty[this.cursorCol] = false;
          slotItemCategory[this.cursorCol] =
              this.items[this.focusIndex + this.bagPage * 21].getCategory();
          slotItemIndex[this.cursorCol] = this.focusIndex + this.bagPage * 21;
        } else {
          slotEmpty[this.cursorCol] = true;
          slotItemCategory[this.cursorCol] = -1;
          for (int slot = 0; slot < this.slotSkillIds.length; ++slot) {
            if (this.selectedSkillId == this.slotSkillIds[slot]) {
              this.slotKeyCodes[slot] = this.shortcutKeyCodes[this.cursorCol];
            }
          }
        }
        this.updateKeyMapping();
      // fall through
      case -7:
        this.shortcutPanelOpen = false;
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
    if (this.cursorCol < 0) {
      this.cursorCol = 5;
    } else if (this.cursorCol > 5) {
      this.cursorCol = 0;
    }
    if (this.menuTab != 2) {
      ++this.cursorBlinkTick;
    }
  }

  private void openShortcutPanel() {
    this.shortcutPanelOpen = true;
    this.cursorCol = 0;
  }

  public final void resetSlots(byte code, int from, int to) {
    for (int slot = 0; slot < this.shortcutKeyCodes.length; ++slot) {
      if (this.shortcutKeyCodes[slot] == 35) {
        slotEmpty[slot] = false;
        slotItemCategory[slot] = 1;
        slotItemIndex[slot] = 0;
      }
    }
    this.updateKeyMapping();
  }

    // The members below draw and handle keys for the bag panel,
    // the inlay and enchant panels, the item menu and the discard confirmation.
    private static long elapsedTime = 0L;
    public static int[] selectedSlots = {-1, -1, -1, -1, -1, -1};
    public static int page;
    public boolean shown;
    public int[] order;
    private boolean pickingInlayGem;
    private boolean confirmInlay;
    private int targetSlot;
    private int slotChoice;
    private int chosenAction;
    // Item grid filters for drawItemGrid; 0 is the enchant stones.
    private static int filterAll = 1;
    private static int filterRare = 2;
    private Hero hudCache;

    private void drawBagTab(Graphics g, int panelY) {
        panel.drawSliderPanel(g, 120, 85, 192, 150);
        if (!pickingInlayGem && !pickingEnchantStone) {
            int top = 93;
            SpriteDraw.drawImage(HudPainter.uiSheet.loadFrame(8), 95, top + 5, 0);
            SpriteDraw.drawImage(HudPainter.uiSheet.loadFrame(8), 120, top + 5, 2);
            if (hudCache == null) {
                hudCache = new Hero(1);
            }
            Hero.roleGroups.loadGroup(758 + heroAnimTick / 2 % 4);
            Hero.roleGroups.setPart(1, player.getWeaponLevel(), player.getWeaponGem());
            Hero.roleGroups.drawAt(115, top + 51, 0, 100);
            for (int i = 0; i < 6; i++) {
                g.drawImage(HudPainter.uiSheet.loadFrame(14), slotOffsetX[i] + 120, slotOffsetY[i] + top,
                    Graphics.HCENTER | Graphics.VCENTER);
                if (player.equipped[i] != null) {
                    player.equipped[i].draw(slotOffsetX[i] + 120, slotOffsetY[i] + top, 3);
                } else {
                    SpriteDraw.drawRegion(HudPainter.uiSheet.loadImage(16, (byte) 127),
                        slotOffsetX[i] + 120, slotOffsetY[i] + top, i * 22, 0, 22, 22, 3);
                }
                if (bagFocusArea == 0 && i == focusIndex) {
                    g.drawImage(HudPainter.uiSheet.loadFrame(31 + cursorBlinkTick % 2), slotOffsetX[i] + 120,
                        slotOffsetY[i] + top, Graphics.HCENTER | Graphics.VCENTER);
                }
            }

            drawItemGrid(g, top, filterAll);
            SpriteDraw.drawRegion(HudPainter.uiSheet.loadFrame(19), 50, top + 90 + 78, 504, 0, 21, 20, 3);
            HudPainter.drawImageNumber(HudPainter.uiSheet.loadFrame(21), 70, top + 90 + 78,
                player.getGold(), 3, 12);
            heroAnimTick++;
            cursorBlinkTick++;
        }

        if (confirmInlay) {
            panel.drawBox(g, 120, 137, 216, 93, true);
            g.drawImage(HudPainter.uiSheet.loadFrame(14), 94, 160, Graphics.HCENTER | Graphics.VCENTER);
            g.drawImage(HudPainter.uiSheet.loadFrame(14), 146, 160, Graphics.HCENTER | Graphics.VCENTER);
            items[pendingSlot].draw(94, 160, 3);
            items[targetSlot].draw(146, 160, 3);
            g.setColor(0xFFFFFF);
            g.drawString("\u786e\u5b9a\u8981\u9576\u5d4c\u5417\uff1f", 120, 206, Graphics.HCENTER | Graphics.BOTTOM);
            switch (MazeGame.pickKey()) {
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
                    if (items[targetSlot].getSlots() == 0) {
                        switch (items[targetSlot].getCategory()) {
                            case 5:
                            case 6:
                            case 7:
                            case 8:
                                if (slotChoice == 0) {
                                    ((Equipment) items[pendingSlot]).setGemSlot1((Stone) items[targetSlot]);
                                } else {
                                    ((Equipment) items[pendingSlot]).setGemSlot2((Stone) items[targetSlot]);
                                }
                                DialogManager.showMessage("\u9576\u5d4c\u6210\u529f\uff01", -1);
                                consumeItem(targetSlot);
                                if (TaskManager.taskStatus[78] == 1) {
                                    TaskManager.completeTask(78);
                                }
                                drawMenuIconRight();
                                drawMenuIconLeft();
                                return;
                            default:
                                DialogManager.showMessage("\u9576\u5d4c\u5931\u8d25\uff01", -1);
                                drawMenuIconRight();
                                drawMenuIconLeft();
                                return;
                        }
                    }
                    DialogManager.showMessage("\u4e0d\u80fd\u9576\u5d4c\uff01", -1);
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
            g.drawImage(HudPainter.uiSheet.loadFrame(14), 94, 160, Graphics.HCENTER | Graphics.VCENTER);
            g.drawImage(HudPainter.uiSheet.loadFrame(14), 146, 160, Graphics.HCENTER | Graphics.VCENTER);
            items[pendingSlot].draw(94, 160, 3);
            items[targetSlot].draw(146, 160, 3);
            g.setColor(0xFFFFFF);
            if (((Equipment) items[pendingSlot]).getMagicGem() != null) {
                g.drawString("\u786e\u5b9a\u8981\u9644\u9b54\u5417\uff1f", 120, 196, Graphics.HCENTER | Graphics.BOTTOM);
                g.drawString("\u4f1a\u8986\u76d6\u539f\u6709\u7684\u6548\u679c", 120, 214,
                    Graphics.HCENTER | Graphics.BOTTOM);
            } else {
                g.drawString("\u786e\u5b9a\u8981\u9644\u9b54\u5417\uff1f", 120, 206,
                    Graphics.HCENTER | Graphics.BOTTOM);
            }

            switch (MazeGame.pickKey()) {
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
                        switch (items[targetSlot].getCategory()) {
                            case 1:
                            case 2:
                            case 3:
                            case 4:
                                ((Equipment) items[pendingSlot]).setMagicGem((Stone) items[targetSlot]);
                                DialogManager.showMessage("\u9644\u9b54\u6210\u529f\uff01", -1);
                                if (TaskManager.taskStatus[79] == 1) {
                                    TaskManager.completeTask(79);
                                }
                                consumeItem(targetSlot);
                                drawMenuIconRight();
                                drawMenuIconLeft();
                                return;
                            default:
                                DialogManager.showMessage("\u9644\u9b54\u5931\u8d25\uff01", -1);
                                drawMenuIconRight();
                                drawMenuIconLeft();
                                return;
                        }
                    }
                    DialogManager.showMessage("\u4e0d\u80fd\u9644\u9b54\uff01", -1);
                    break;
                default:
                    break;
            }
            drawMenuIconRight();
            drawMenuIconLeft();
            return;
        }

        if (choosingSlot) {
            Equipment equipment = (Equipment) items[pendingSlot];
            int width;

            if (g.getFont().stringWidth("\u8bf7\u9009\u62e9\u9576\u5d4c\u69fd") > 78) {
                width = g.getFont().stringWidth("\u8bf7\u9009\u62e9\u9576\u5d4c\u69fd");
            } else {
                width = 78;
            }

            panel.drawBox(g, 120, 160, width, 72, true);
            g.drawImage(HudPainter.uiSheet.loadFrame(14), 94, 173, Graphics.HCENTER | Graphics.VCENTER);
            g.drawImage(HudPainter.uiSheet.loadFrame(14), 146, 173, Graphics.HCENTER | Graphics.VCENTER);
            g.setColor(0xFFFFFF);
            g.drawString("\u8bf7\u9009\u62e9\u9576\u5d4c\u69fd", 120, 190, Graphics.HCENTER | Graphics.TOP);
            if (equipment.getGemSlot1() != null) {
                equipment.getGemSlot1().draw(94, 173, 3);
            }
            if (equipment.getGemSlot2() != null) {
                equipment.getGemSlot2().draw(146, 173, 3);
            }
            g.drawImage(HudPainter.uiSheet.loadFrame(31 + cursorBlinkTick % 2), 94 + slotChoice * 52, 173,
                Graphics.HCENTER | Graphics.VCENTER);
            switch (MazeGame.pickKey()) {
                case -7:
                    choosingSlot = false;
                    break;
                case -6:
                case -5:
                case 53:
                    choosingSlot = false;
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
            // slotChoice goes through GameScreen.wrapIndex after the key is applied. The next frame
            // therefore draws the cursor from the adjusted value, not the raw increment or
            // decrement.
            slotChoice = GameScreen.wrapIndex(slotChoice, 1);
            return;
        }

        if (pickingInlayGem) {
            panel.drawBox(g, 120, 100, 200, 166, true);
            g.setColor(0xFFFFFF);
            g.drawString("\u8bf7\u9009\u62e9\u9576\u5d4c\u5b9d\u77f3", 120, 127, Graphics.HCENTER | Graphics.BOTTOM);

            drawItemGrid(g, 64, filterRare);

            cursorBlinkTick++;
            cursorBlinkTick &= 0xFFFF;

            switch (bagFocusArea) {
                case 1:
                    switch (GameCanvas.currentKey) {
                        case -7:
                            pickingInlayGem = false;
                            break;
                        case -6:
                        case -5:
                        case 53:
                            targetSlot = focusIndex + bagPage * 21;
                            if (items[targetSlot] != null && items[targetSlot].getSlots() == 0
                                    && items[targetSlot].getCategory() >= 5 && items[targetSlot].getCategory() <= 8) {
                                confirmInlay = true;
                                pickingInlayGem = false;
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
                            focusIndex = bagPage;
                            bagFocusArea = 2;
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
                                if (bagFocusArea != 1) {
                                    bagFocusArea = 1;
                                    focusIndex = GameCanvas.currentKey - 20300;
                                } else if (focusIndex != GameCanvas.currentKey - 20300) {
                                    focusIndex = GameCanvas.currentKey - 20300;
                                }
                                break;
                            }
                            if (MazeGame.inRange(20370, 20379, GameCanvas.currentKey)) {
                                if (bagFocusArea != 2) {
                                    bagFocusArea = 2;
                                    bagPage = GameCanvas.currentKey - 20370;
                                    break;
                                }
                                if (focusIndex != GameCanvas.currentKey - 20370) {
                                    bagPage = GameCanvas.currentKey - 20370;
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
                            bagFocusArea = 1;
                            break;
                        case -3:
                        case 52:
                            break;
                        case -2:
                        case 56:
                            if (focusIndex + 1 < 3) {
                                focusIndex++;
                            }
                            bagPage = focusIndex;
                            break;
                        case -1:
                        case 50:
                            if (focusIndex - 1 >= 0) {
                                focusIndex--;
                            }
                            bagPage = focusIndex;
                            break;
                        default:
                            if (MazeGame.inRange(20300, 20369, GameCanvas.currentKey)) {
                                if (bagFocusArea != 1) {
                                    bagFocusArea = 1;
                                    focusIndex = GameCanvas.currentKey - 20300;
                                } else if (focusIndex != GameCanvas.currentKey - 20300) {
                                    focusIndex = GameCanvas.currentKey - 20300;
                                }
                                break;
                            }
                            if (MazeGame.inRange(20370, 20379, GameCanvas.currentKey)) {
                                if (bagFocusArea != 2) {
                                    bagFocusArea = 2;
                                    bagPage = GameCanvas.currentKey - 20370;
                                    break;
                                }
                                if (focusIndex != GameCanvas.currentKey - 20370) {
                                    bagPage = GameCanvas.currentKey - 20370;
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

        if (pickingEnchantStone) {
            panel.drawBox(g, 120, 100, 200, 166, true);
            g.setColor(0xFFFFFF);
            g.drawString("\u8bf7\u9009\u62e9\u9644\u9b54\u77f3", 120, 127, Graphics.HCENTER | Graphics.BOTTOM);

            drawItemGrid(g, 64, 0);

            cursorBlinkTick++;
            cursorBlinkTick &= 0xFFFF;

            switch (bagFocusArea) {
                case 1:
                    switch (GameCanvas.currentKey) {
                        case -7:
                            pickingEnchantStone = false;
                            break;
                        case -6:
                        case -5:
                        case 53:
                            targetSlot = focusIndex + bagPage * 21;
                            if (items[targetSlot] != null && counts[targetSlot] != 0
                                    && items[targetSlot].getSlots() == 0 && items[targetSlot].getCategory() >= 1
                                    && items[targetSlot].getCategory() <= 4) {
                                confirmEnchant = true;
                                pickingEnchantStone = false;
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
                            focusIndex = bagPage;
                            bagFocusArea = 2;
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
                                if (bagFocusArea != 1) {
                                    bagFocusArea = 1;
                                    focusIndex = GameCanvas.currentKey - 20300;
                                } else if (focusIndex != GameCanvas.currentKey - 20300) {
                                    focusIndex = GameCanvas.currentKey - 20300;
                                }
                                break;
                            }
                            if (MazeGame.inRange(20370, 20379, GameCanvas.currentKey)) {
                                if (bagFocusArea != 2) {
                                    bagFocusArea = 2;
                                    bagPage = GameCanvas.currentKey - 20370;
                                    break;
                                }
                                if (focusIndex != GameCanvas.currentKey - 20370) {
                                    bagPage = GameCanvas.currentKey - 20370;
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
                            bagFocusArea = 1;
                            break;
                        case -3:
                        case 52:
                            break;
                        case -2:
                        case 56:
                            if (focusIndex + 1 < 3) {
                                focusIndex++;
                            }
                            bagPage = focusIndex;
                            break;
                        case -1:
                        case 50:
                            if (focusIndex - 1 >= 0) {
                                focusIndex--;
                            }
                            bagPage = focusIndex;
                            break;
                        default:
                            if (MazeGame.inRange(20300, 20369, GameCanvas.currentKey)) {
                                if (bagFocusArea != 1) {
                                    bagFocusArea = 1;
                                    focusIndex = GameCanvas.currentKey - 20300;
                                } else if (focusIndex != GameCanvas.currentKey - 20300) {
                                    focusIndex = GameCanvas.currentKey - 20300;
                                }
                                break;
                            }
                            if (MazeGame.inRange(20370, 20379, GameCanvas.currentKey)) {
                                if (bagFocusArea != 2) {
                                    bagFocusArea = 2;
                                    bagPage = GameCanvas.currentKey - 20370;
                                    break;
                                }
                                if (focusIndex != GameCanvas.currentKey - 20370) {
                                    bagPage = GameCanvas.currentKey - 20370;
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

        if (DialogManager.isActive()) {
            if (confirmDiscard) {
                switch (MazeGame.pickKey()) {
                    case -7:
                        confirmDiscard = false;
                        return;
                    case -6:
                    case -5:
                    case 53:
                    case 8001:
                        // selling a discarded stack pays 30 gold per piece
                        DialogManager.close();
                        player.addGold(counts[discardIndex] * 30);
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
            if (confirmClose) {
                switch (MazeGame.pickKey()) {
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

            switch (MazeGame.pickKey()) {
                case -7:
                    HudPainter.menuOpen = false;
                    break;
                case -6:
                case -5:
                case 53:
                    HudPainter.menuOpen = false;
                    // each menu entry keeps its action id in four bits of packedItemActions
                    chosenAction = packedItemActions >> (HudPainter.menuSelected << 2) & 0xF;
                    if (bagFocusArea == 0) {
                        onSlotAction(focusIndex, chosenAction);
                        break;
                    }
                    onSlotAction(focusIndex + bagPage * 21, chosenAction);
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
            // menuSelected goes through wrapIndex with itemMenuSize - 1 after each move.
            HudPainter.menuSelected = GameScreen.wrapIndex(HudPainter.menuSelected, itemMenuSize - 1);
            return;
        }

        if (shortcutPanelOpen) {
            drawShortcutPanel(g, 120, 100);
            return;
        }

        if (!headerFocused) {
            if (MazeGame.pickKey() == -7 && holdCount > 5) {
                holdCount = 0;
                headerFocused = true;
            }

            switch (bagFocusArea) {
                case 0:
                    switch (GameCanvas.currentKey) {
                        case -6:
                        case -5:
                        case 53:
                            if (player.equipped[focusIndex] != null) {
                                // Java evaluates arguments left to right, so the y expression
                                // reads itemMenuSize after itemMenuLabels has run for this item. The
                                // menu is centred on y 160 with 22 pixel rows, so 3 entries start
                                // at 160 - 33 = 127.
                                HudPainter.showMenu(g, itemMenuLabels(player.equipped[focusIndex]),
                                    120 - g.getFont().stringWidth("\u4e24\u4e2a") / 2,
                                    160 - itemMenuSize * 22 / 2, 20, true);
                                return;
                            }
                            break;
                        case -4:
                        case 54:
                            if (focusIndex == 0) {
                                focusIndex = 1;
                            } else if (focusIndex == 1) {
                                focusIndex = 4;
                            } else if (focusIndex == 2) {
                                focusIndex = 5;
                            } else if (focusIndex == 4 || focusIndex == 5) {
                                focusIndex = 3;
                            }
                            labelScrollX = 0;
                            labelScrollTick = 0;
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
                            labelScrollX = 0;
                            labelScrollTick = 0;
                            return;
                        case -2:
                        case 56:
                            if (holdCount >= 5) {
                                holdCount = 0;
                                if (focusIndex == 1) {
                                    focusIndex = 2;
                                } else if (focusIndex == 4) {
                                    focusIndex = 5;
                                } else if (focusIndex == 0 || focusIndex == 2 || focusIndex == 5
                                        || focusIndex == 3) {
                                    focusIndex = 0;
                                    bagFocusArea = 1;
                                }
                                labelScrollX = 0;
                                labelScrollTick = 0;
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
                            labelScrollX = 0;
                            labelScrollTick = 0;
                            return;
                        default:
                            if (MazeGame.inRange(20380, 20386, GameCanvas.currentKey)) {
                                if (bagFocusArea != 0) {
                                    bagFocusArea = 0;
                                    focusIndex = GameCanvas.currentKey - 20380;
                                    return;
                                }
                                if (focusIndex != GameCanvas.currentKey - 20380) {
                                    focusIndex = GameCanvas.currentKey - 20380;
                                    return;
                                }
                                if (player.equipped[focusIndex] != null) {
                                    HudPainter.showMenu(g, itemMenuLabels(player.equipped[focusIndex]),
                                        120 - g.getFont().stringWidth("\u4e24\u4e2a") / 2,
                                        160 - itemMenuSize * 22 / 2, 20, true);
                                    return;
                                }
                                break;
                            }
                            if (MazeGame.inRange(20300, 20369, GameCanvas.currentKey)) {
                                if (bagFocusArea != 1) {
                                    bagFocusArea = 1;
                                    focusIndex = GameCanvas.currentKey - 20300;
                                } else if (focusIndex != GameCanvas.currentKey - 20300) {
                                    focusIndex = GameCanvas.currentKey - 20300;
                                }
                                break;
                            }
                            if (MazeGame.inRange(20370, 20379, GameCanvas.currentKey)) {
                                if (bagFocusArea != 2) {
                                    bagFocusArea = 2;
                                    bagPage = GameCanvas.currentKey - 20370;
                                    break;
                                }
                                if (focusIndex != GameCanvas.currentKey - 20370) {
                                    bagPage = GameCanvas.currentKey - 20370;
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
                            if (items[focusIndex + bagPage * 21] != null
                                    && counts[focusIndex + bagPage * 21] > 0) {
                                HudPainter.showMenu(g, itemMenuLabels(items[focusIndex + bagPage * 21]),
                                    120 - g.getFont().stringWidth("\u4e24\u4e2a") / 2,
                                    160 - itemMenuSize * 22 / 2, 20, true);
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
                            focusIndex = bagPage;
                            bagFocusArea = 2;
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
                            if (focusIndex - 7 >= 0) {
                                focusIndex -= 7;
                                resetScroll();
                                return;
                            }
                            focusIndex = 0;
                            bagFocusArea = 0;
                            return;
                        default:
                            if (MazeGame.inRange(20380, 20386, GameCanvas.currentKey)) {
                                if (bagFocusArea != 0) {
                                    bagFocusArea = 0;
                                    focusIndex = GameCanvas.currentKey - 20380;
                                } else if (focusIndex != GameCanvas.currentKey - 20380) {
                                    focusIndex = GameCanvas.currentKey - 20380;
                                }
                                break;
                            }
                            if (MazeGame.inRange(20300, 20369, GameCanvas.currentKey)) {
                                if (bagFocusArea != 1) {
                                    bagFocusArea = 1;
                                    focusIndex = GameCanvas.currentKey - 20300;
                                } else if (focusIndex != GameCanvas.currentKey - 20300) {
                                    focusIndex = GameCanvas.currentKey - 20300;
                                } else if (items[focusIndex + bagPage * 21] != null
                                        && counts[focusIndex + bagPage * 21] > 0) {
                                    HudPainter.showMenu(g, itemMenuLabels(items[focusIndex + bagPage * 21]),
                                        120 - g.getFont().stringWidth("\u4e24\u4e2a") / 2,
                                        160 - itemMenuSize * 22 / 2, 20, true);
                                }
                                break;
                            }
                            if (MazeGame.inRange(20370, 20379, GameCanvas.currentKey)) {
                                if (bagFocusArea != 2) {
                                    bagFocusArea = 2;
                                    bagPage = GameCanvas.currentKey - 20370;
                                    break;
                                }
                                if (focusIndex != GameCanvas.currentKey - 20370) {
                                    bagPage = GameCanvas.currentKey - 20370;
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
                            bagFocusArea = 1;
                            return;
                        case -3:
                        case 52:
                            break;
                        case -2:
                        case 56:
                            if (focusIndex + 1 < 3) {
                                focusIndex++;
                            }
                            bagPage = focusIndex;
                            return;
                        case -1:
                        case 50:
                            if (focusIndex - 1 >= 0) {
                                focusIndex--;
                            }
                            bagPage = focusIndex;
                            break;
                        default:
                            if (MazeGame.inRange(20380, 20386, GameCanvas.currentKey)) {
                                if (bagFocusArea != 0) {
                                    bagFocusArea = 0;
                                    focusIndex = GameCanvas.currentKey - 20380;
                                } else if (focusIndex != GameCanvas.currentKey - 20380) {
                                    focusIndex = GameCanvas.currentKey - 20380;
                                }
                                break;
                            }
                            if (MazeGame.inRange(20300, 20369, GameCanvas.currentKey)) {
                                if (bagFocusArea != 1) {
                                    bagFocusArea = 1;
                                    focusIndex = GameCanvas.currentKey - 20300;
                                } else if (focusIndex != GameCanvas.currentKey - 20300) {
                                    focusIndex = GameCanvas.currentKey - 20300;
                                }
                                break;
                            }
                            if (MazeGame.inRange(20370, 20379, GameCanvas.currentKey)) {
                                if (bagFocusArea != 2) {
                                    bagFocusArea = 2;
                                    bagPage = GameCanvas.currentKey - 20370;
                                    break;
                                }
                                if (focusIndex != GameCanvas.currentKey - 20370) {
                                    bagPage = GameCanvas.currentKey - 20370;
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

        // With no layer active and headerFocused set, focus is cleared. bagFocusArea -1 matches no
        // region, so the equipment cursor above is not drawn.
        bagFocusArea = -1;
        focusIndex = 0;
    }
    public boolean enabled = true;
    public int[] levels;
    public int[] params;
    private int skillMenuSize;
    private boolean locked;

    // ── Cleanup ──

    public final void dispose() {
        // Shared sprite and map assets are released before the static mapView is cleared.
        // Because mapView is static, this clears it for every instance.
        RoleSprites.releaseAll();
        MapView.unloadAssets();
        if (mapView != null) {
            mapView.resetSprites();
            mapView = null;
        }
        if (player != null) {
            player = null;
        }
    }

    // ── Audio ──

    public static void playMusic(int trackId) {
        switch (trackId) {
        case 0:   GameScreen.playMusicLoop("0_10");       break;
        case 1:   GameScreen.playMusicLoop("shengdu");    break;
        case 2:   GameScreen.playMusicLoop("10_20");      break;
        case 3:   GameScreen.playMusicLoop("20_30");      break;
        case 4:   GameScreen.playMusicLoop("30_40");      break;
        case 5:   GameScreen.playMusicLoop("40_50");       break;
        case 6:   GameScreen.playMusicLoop("50_60");       break;
        case 7:   GameScreen.playMusicLoop("60_70");       break;
        case 8:   GameScreen.playMusicLoop("70_80");       break;
        case 9:   GameScreen.playMusicLoop("80_90");       break;
        case 10:  GameScreen.playMusicLoop("90_100");      break;
        case 11:  GameScreen.playMusicLoop("100_110");     break;
        default: break;
        }
    }

    private static int getCategory(int map) {
        switch (map) {
        case 9: case 0: return 0;
        case 1:         return 1;
        case 7:         return 2;
        case 3: case 5: case 6: return 3;
        case 4: case 8: return 4;
        case 2: case 10: return 5;
        // Maps 2 and 10 fall into the same category as any unknown map.
        default: return 5;
        }
    }

    public static byte getBossKind(int map) {
        switch (map) {
        case 9: return 10; case 0: return 13;
        case 5: return 12; case 3: return 14; case 4: return 23;
        case 8: return 28; case 6: return 26; case 7: return 37;
        case 2: return 5; case 10: return 11; case 11: return 24;
        // Unknown maps give kind 0.
        default: return 0;
        }
    }

    public static int getWaveSize(int map) {
        switch (map) {
        case 2: case 0: return 5;
        case 3: case 4: case 5: return 8;
        case 6: case 7: case 8: return 10;
        case 9: case 10: case 11: return 10;
        // Any map not listed gets a wave size of 3.
        default: return 3;
        }
    }

    // ── 面板渲染 ──
    private void drawItemGrid(Graphics g, int panelY, int tabType) {
        HudPainter.drawRectFrame(g, 44, panelY + 67, 170, 89);
        // bagFocusArea selects the focus area: 0 is the equipped list, 1 is the inventory grid and
        // 2 is the page selector.
        if (bagFocusArea == 0) {
            if (focusIndex > player.equipped.length - 1) {
                focusIndex = 0;
            }
            if (player.equipped[focusIndex] != null) {
                g.setColor(0);
                g.fillRect(0, 0, 240, 23);
                drawLabel(g, player.equipped[focusIndex].getDescription(), 0, 2, 240);
            }
        }
        // The inventory is paged as 3 rows of 7, which is 21 slots per page, and bagPage
        // selects the page. For example, page 1, row 2, col 3 is 2*7 + 3 + 21 = 38.
        if (bagFocusArea == 1 && items[focusIndex + bagPage * 21] != null && counts[focusIndex + bagPage * 21] > 0) {
            switch (items[focusIndex + bagPage * 21].getSlots()) {
            case 1:
                if (tabType != filterAll && tabType != filterEquip) {
                    break;
                }
                g.setColor(0);
                g.fillRect(0, 0, 240, 23);
                drawLabel(g, ((Equipment) items[focusIndex + bagPage * 21]).getDescription(), 0, 2, 240);
                break;

            default:
                // Show the name only when the selected item belongs to the current tab
                if (((tabType == filterAll) || (items[focusIndex + bagPage * 21].getSlots() == 0)) && (
                        (tabType != 0) || ((((Stone) items[focusIndex + bagPage * 21]).getCategory() >= 1) && (((Stone) items[focusIndex
                        + bagPage * 21]).getCategory() <= 4)))
                        && ((tabType != filterRare) || ((((Stone) items[focusIndex + bagPage * 21]).getCategory() >= 5) && (((Stone) items[focusIndex
                        + bagPage * 21]).getCategory() < 9)))
                        && ((tabType != filterEquip) || (items[focusIndex + bagPage * 21].getSlots() == 1))) {
                    g.setColor(0);
                    g.fillRect(0, 0, 240, 23);
                    g.setColor(0xf2e18a);
                    g.drawString(items[focusIndex + bagPage * 21].getName() + (((tabType == 0) || (tabType == filterRare)) ? items[focusIndex
                            + bagPage * 21].getDescription() : ""), 120, 2, Graphics.TOP | Graphics.HCENTER);
                }
                break;
            }

        }
        int row = 0;
        while (row < 3) {
            if (row == bagPage) {
                SpriteDraw.drawRegion(HudPainter.uiSheet.loadFrame(29), 35, panelY + 88 + row * 26, 48, 0, 24, 20, Graphics.HCENTER | Graphics.VCENTER);
                if (bagFocusArea == 2) {
                    // cursorBlinkTick % 2 alternates between images 31 and 32 to make the cursor blink.
                    g.drawImage(HudPainter.uiSheet.loadFrame(31 + cursorBlinkTick % 2), 35, panelY + 88 + row * 26, Graphics.HCENTER | Graphics.VCENTER);
                }
            } else {
                g.drawImage(HudPainter.uiSheet.loadFrame(9), 35, panelY + 88 + row * 26, Graphics.HCENTER | Graphics.VCENTER);
            }
            int col = 0;
            while (col < 7) {
                g.drawImage(HudPainter.uiSheet.loadFrame(14), 57 + col * 24, panelY + 88 + row * 26, Graphics.HCENTER | Graphics.VCENTER);
                if ((items[row * 7 + col + bagPage * 21] != null)
                        && (counts[row * 7 + col + bagPage * 21] > 0)
                        && ((tabType == filterAll)
                        || ((items[row * 7 + col + bagPage * 21].getSlots() == 0) && (tabType == 0) && (items[row * 7 + col + bagPage * 21]
                                .getCategory() >= 1) && (items[row * 7 + col + bagPage * 21].getCategory() <= 4))
                        || ((items[row * 7 + col + bagPage * 21].getSlots() == 0)
                        && (tabType == filterRare) && (items[row * 7 + col
                        + bagPage * 21].getCategory() >= 5) && (items[row * 7 + col + bagPage * 21].getCategory() <= 8))
                        || ((tabType == filterEquip) && (items[row * 7 + col + bagPage * 21].getSlots() == 1)))) {
                    items[row * 7 + col + bagPage * 21].draw(57 + col * 24, panelY + 88 + row * 26,
                            Graphics.HCENTER | Graphics.VCENTER);
                    if ((items[row * 7 + col + bagPage * 21].getSlots() == 2) || (items[row * 7 + col + bagPage * 21].getSlots() == 0)) {
                        HudPainter.drawImageNumber(HudPainter.uiSheet.loadFrame(25), 57 + col * 24 - 7, panelY + 88 + row * 26 + 12, counts[row * 7 + col + bagPage * 21],
                                33,
                                11);
                    }
                }
                if ((bagFocusArea == 1) && (row * 7 + col == focusIndex)) {
                    g.drawImage(HudPainter.uiSheet.loadFrame(31 + cursorBlinkTick % 2), 57 + col * 24, panelY + 88 + row * 26, Graphics.HCENTER | Graphics.VCENTER);
                }
                col++;
            }
            row = row + 1;
        }
    }

    // Each label index is packed as a 4-bit nibble in packedSkillActions
    private String[] buildButtonLabels() {
        // Worked example: 12801 is 0x3201, so the four labels are skillActionLabels[1], skillActionLabels[0],
        // skillActionLabels[2], skillActionLabels[3]. 800 (0x320) gives indexes 0, 2, 3; 769 (0x301) gives 1, 0, 3; 48
        // (0x30) gives 0, 3.
        switch (skillSubTab) {
        case 0:
            if (player.getFreePoints() > 0) {
                if (player.skillLevels[indexOf(skillCells, cursorIndex)] > 0) {
                    if (player.skillLevels[indexOf(skillCells, cursorIndex)] < 8) {
                        packedSkillActions = 12801;
                        skillMenuSize = 4;
                    } else {
                        packedSkillActions = 800;
                        skillMenuSize = 3;
                    }
                } else {
                        packedSkillActions = 769;
                        skillMenuSize = 3;
                }
            } else if (player.skillLevels[indexOf(skillCells, cursorIndex)] > 0) {
                packedSkillActions = 800;
                skillMenuSize = 3;
            } else {
                packedSkillActions = 48;
                skillMenuSize = 2;
            }
            break;

        case 1:
            if (player.getFreePoints() > 0) {
                if (player.statPoints[indexOf(statCells, cursorIndex)] > 0) {
                    if (player.statPoints[indexOf(statCells, cursorIndex)] < 8) {
                        packedSkillActions = 769;
                        skillMenuSize = 3;
                    } else {
                        packedSkillActions = 48;
                        skillMenuSize = 2;
                    }
                } else {
                        packedSkillActions = 769;
                        skillMenuSize = 3;
                }
            } else if (player.statPoints[indexOf(statCells, cursorIndex)] > 0) {
                packedSkillActions = 48;
                skillMenuSize = 2;
            } else {
                packedSkillActions = 48;
                skillMenuSize = 2;
            }
            break;

        case 2:
            if (player.getFreePoints() > 0) {
                if (player.buffLevels[cursorIndex] > 0) {
                    if (player.buffLevels[cursorIndex] < 8) {
                        packedSkillActions = 12801;
                        skillMenuSize = 4;
                    } else {
                        packedSkillActions = 800;
                        skillMenuSize = 3;
                    }
                } else {
                        packedSkillActions = 769;
                        skillMenuSize = 3;
                }
            } else if (player.buffLevels[cursorIndex] > 0) {
                packedSkillActions = 800;
                skillMenuSize = 3;
            } else {
                packedSkillActions = 48;
                skillMenuSize = 2;
            }
            break;
        }
        // If skillSubTab is not 0, 1 or 2, packedSkillActions and skillMenuSize keep their previous values, so
        // the labels from the last build are rebuilt.
        String[] labels = new String[skillMenuSize];
        for (int i = 0; i < skillMenuSize; i++) {
            // The shift and mask take nibble i counting from the low end, so skillActionLabels must hold at
            // least 16 entries for any nibble value.
            labels[i] = skillActionLabels[packedSkillActions >> i * 4 & 15];
        }

        return labels;
    }

    private int getSelected() { return selectedNpc; }
    public final void setSelected(int value) { this.selectedNpc = value; }
    public final boolean getPaused() { return playPaused; }
    public final void setPaused(boolean value) { this.playPaused = value; }
    private boolean getLocked() { return locked; }
    public final void setLocked(boolean value) { this.locked = value; }
    public final int getCurrentMode() { return currentMode; }

    // Allocates ballast blocks until the runtime reports at least the requested heap size
    private void ensureHeap(long requiredBytes) {
        // Each pass adds a 10240-byte block and keeps it reachable in heapBallast, so it is not
        // reclaimed before totalMemory is checked again.
        for (long totalMem = Runtime.getRuntime().totalMemory(); totalMem < requiredBytes; totalMem = Runtime.getRuntime().totalMemory()) {
            heapBallast.addElement(new byte[10240]);
        }

    }
}
