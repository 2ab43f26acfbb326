package app.game2;

import app.effect.Creature;
import app.effect.Hero;
import app.effect.RoleSprites;
import app.item.Item;
import app.game.map.MapView;
import app.sprite.BinImageBank;
import app.game.TextPager;
import java.util.Vector;

public final class GameHost {
    private int currentMode;
    private int lastSelectedId = -1;
    private int lastFocusId = -1;
    public GameScreen assets;
    public static MapView mapView;
    public HudPainter panel;
    /**
     * This timer state is static, so all instances see one clock. It starts stopped with nothing
     * elapsed.
     */
    private static long elapsedMillis = 0L;
    private static long frameTime = 0L;
    private static boolean timerStopped = true;
    private static BinImageBank loadingResource;
    private int modeTick;
    private int menuIndex = 0;
    private int menuOffset = 0;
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
    public int menuState = 0;
    public boolean inputEnabled = true;
    private int tabCursor = 0;
    private String[] tabNames = {"人物属性", "技能", "背包", "称号", "任务", "系统项"};
    /**
     * These are created once when the class loads. Constructing another GameHost does not clear
     * them.
     */
    public static IntList mapData = new IntList();
    public static IntList mainTaskList = new IntList();
    private boolean hudVisible = true;
    private int hudTick = 0;
    private int hudFrame = 0;
    private int hudLines = 3;
    private int listCursor;
    private int listScroll;
    private int listTop;
    private int listBottom;
    private int maxTextLength;
    private String[] systemMenuLabels;
    private int systemCursor;
    private int systemScroll;
    private boolean confirmOpen;
    private boolean pendingExit;
    private boolean detailMode;
    private int confirmCursor;
    private TextPager textPager;
    private int keyCursor;
    private int[] shortcutKeyCodes;
    private byte[] slotKeys;
    /**
     * These static slot arrays are shared by every GameHost and are not reset by the constructor.
     * Shortcuts assigned through one instance therefore remain for the next.
     */
    private static int[] shortcutSkills = {-1, -1, -1, -1, -1, -1};
    public static boolean[] slotEmpty = {true, true, true, true, true, true};
    public static int[] shortcutIds = {-1, -1, -1, -1, -1, -1};
    public static int[] shortcutTypes = {-1, -1, -1, -1, -1, -1};
    public int[] slotKeyCodes;
    private byte[] keyCodesA;
    private byte[] accessoryIds;
    private int[] attrIconIndex;
    private int[] skillIconIndex;
    public static int lastCursor;
    public int mode;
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
    private static int[] bobOffsets;
    private int slideOffset;
    private String[] mapNames;
    public int[] mapUnlocked;
    private int selectedMap;
    private boolean travelling;
    private int[] mapPointX;
    private int[] mapPointY;
    private int listSize;
    private int[] listTypes;
    private int shopCursor;
    private int shopScroll;
    private int shopPage;
    private int originX;
    private int originY;
    private final String[] goodsNames;
    private final int[] goodsPrices;
    private final String[] goodsDescriptions;
    private final int[] goodsIcons;
    private boolean confirmBuy;
    private int buyCount;
    private int buyIndex;
    private int[] textColors;
    private String[] npcOptions;
    private int npcOptionIndex;
    private int npcBaseId;
    private int npcOptionCount;
    private static IntList lifetimes;
    private static IntList xs;
    private static IntList ys;
    private static IntList offsets;
    private static IntList messages;
    public IntList[] buttonLists;
    private static boolean introSkipped;
    private static int focusCount;
    private static int levelCount;
    private static int stageCount;
    private boolean animating;
    private int animStep;
    public boolean busy;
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
    private final int[] attrSlots;
    private final int[] secondaryIds;
    public static int sharedCounter;
    public static int sharedTimer;
    private int titleIndex;
    private String[] titleNames;
    private String[] titleConditions;
    private String[] titleEffects;
    public final int[][] titleBonuses;
    private int bagCursor;
    private int bagScroll;
    private boolean bagDetail;
    private int bagCount;
    public int[] achievementFlags;
    public Item[] bagItems;
    public int[] bagCounts;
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
    private Vector effects;

    static {
        int[] iconOrder = {0, 1, 2, 0, 3, 4, 0, 5, 6, 0, 7};
        int[] skillOrder = {0, 1, 2, 3, -1, 4, 5, 6, 7, -1, 8};
        lastCursor = 0;
        counter = 0;
        panelLimit = 175;
        panelPadding = 4;
        // This four-step cycle goes 0, -1, -2, -1, so it returns to its starting value every
        // fourth step.
        bobOffsets = new int[]{0, -1, -2, -1};
        introSkipped = false;
        focusCount = 0;
        stageCount = 0;
        sharedCounter = 0;
        sharedTimer = 0;
        // The skill state codes -1 to 2 must stay distinct, because one int holds exactly one of
        // these states.
        skillStateNone = -1;
        skillStateLocked = 0;
        skillStateOpen = 1;
        skillStateLearned = 2;
        questScroll = 0;
    }

    public GameHost(GameScreen assets) {
        new TextPager();
        listCursor = 0;
        listScroll = 0;
        listTop = 0;
        listBottom = 0;
        // getSampleWidth() must not return 0, or this throws ArithmeticException. With a width of
        // 10 the limit is 15 characters. Integer division drops any remainder.
        maxTextLength = 150 / GameScreen.getSampleWidth();
        systemMenuLabels = new String[]{"\u5b58\u50a8\u8bb0\u5f55", "\u8bfb\u53d6\u8bb0\u5f55", "\u6e38\u620f\u8bbe\u7f6e",
                "\u5e2e \u52a9", "\u56de\u4e3b\u83dc\u5355"};
        systemCursor = 0;
        systemScroll = 0;
        confirmOpen = false;
        pendingExit = false;
        detailMode = false;
        confirmCursor = 0;
        keyCursor = 0;
        String[] skillNames = {"\u5730\u88c2\u65a9", "\u5206\u8eab\u65a9", "\u6597\u6c14\u6ce2", "\u534a\u6708\u5f0f",
                "\u5168\u6708\u5f0f", "\u7ec8 \u5f0f", "\u9f99 \u95ea", "\u5251\u6c14\u4e71\u821e", "\u8f85\u52a9"};
        String[] keyLabels = {"1\u952e", "3\u952e", "7\u952e", "9\u952e", "*\u952e", "#\u952e"};
        // These are the character codes of '1', '3', '7', '9', '*' and '#', in the same order as
        // keyLabels. Both arrays and the six static shortcut arrays are indexed by the same slot
        // number 0 to 5.
        shortcutKeyCodes = new int[]{49, 51, 55, 57, 42, 35};
        // The first eight entries are the non-negative values of keyCodesA in order (5, 4, 7, 10,
        // 6, 8, 9, 12). The last four are the same set as accessoryIds, though in a different
        // order.
        slotKeys = new byte[]{5, 4, 7, 10, 6, 8, 9, 12, 11, 20, 21, 22};
        // Parallel to slotKeys (12 entries). The nonzero values reuse codes from shortcutKeyCodes,
        // and positions holding 0 carry no key code.
        slotKeyCodes = new int[]{51, 55, 57, 0, 49, 42, 35, 0, 0, 0, 0, 0};
        // Eleven entries, with -1 at positions 3, 6 and 9. This is the same layout in which
        // attrIconIndex repeats 0.
        keyCodesA = new byte[]{5, 4, 7, -1, 10, 6, -1, 8, 9, -1, 12};
        accessoryIds = new byte[]{11, 20, 22, 21};
        // The 0 at positions 3, 6 and 9 shares its value with the real entry at position 0.
        attrIconIndex = new int[]{0, 1, 2, 0, 3, 4, 0, 5, 6, 0, 7};
        // The same layout as skillOrder, but with 0 in place of -1 at positions 4 and 9.
        skillIconIndex = new int[]{0, 1, 2, 3, 0, 4, 5, 6, 7, 0, 8};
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
        // mapPointX and mapPointY hold one point per entry of mapNames and mapUnlocked (12 each).
        // Index i in all four refers to the same map.
        mapPointX = new int[]{122, 100, 50, 162, 142, 163, 179, 99, 24, 188, 66, 30};
        mapPointY = new int[]{210, 27, 97, 54, 92, 143, 27, 76, 147, 233, 180, 22};
        shopCursor = 0;
        shopScroll = 0;
        shopPage = 0;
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
        // goodsNames, goodsPrices, goodsDescriptions and goodsIcons are parallel, with 28 entries
        // each. An edit to one list needs the matching edit at the same index in the other three.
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
        // The last 16 goods cycle through icons 11 to 14 four times. Each tier of four goods
        // reuses the same four icons.
        goodsIcons = new int[]{0, 1, 2, 3, 4, 9, 5, 15, 16, 17, 18, 19, 11, 12, 13, 14, 11, 12, 13, 14, 11, 12, 13, 14, 11, 12,
                13, 14};
        confirmBuy = false;
        buyCount = 1;
        buyIndex = 0;
        textColors = new int[]{1048575, 16742777, 6487976, 16753209, 0, 16721703, 10747701, 8175103, 15333022, 16093439};
        npcOptions = new String[]{"\u4ea4\u8c08", "\u4efb\u52a1", "\u8d2d\u4e70", "\u5f3a\u5316", "\u53d6\u6d88",
                "\u8d2d\u4e70"};
        npcBaseId = 1040;
        npcOptionCount = 3;
        animating = false;
        animStep = 0;
        busy = false;
        flashing = false;
        flashFrame = 0;
        // There is one entry per accessoryIds value, and -1 in every slot at start.
        accessorySlots = new int[]{-1, -1, -1, -1};
        accessoryCursor = 0;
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
        // These eight indices are exactly the positions of keyCodesA that are not -1 (0, 1, 2, 4,
        // 5, 7, 8, 10), so the two arrays must change together.
        attrSlots = new int[]{0, 1, 2, 4, 5, 7, 8, 10};
        // These nine indices are the positions of skillIconIndex that are not the 0 placeholder at
        // 4 and 9. There are nine, one per entry of skillNames.
        secondaryIds = new int[]{0, 1, 2, 3, 5, 6, 7, 8, 10};
        String[] buffNames = {"\u72c2\u66b4\u4e4b\u6012", "\u5723\u5149\u793c\u8d5e", "\u5929\u5802\u4e4b\u76fe",
                "\u8363\u8a89\u4e4b\u5149"};
        titleIndex = 0;
        titleNames = new String[]{"\u7edd\u5bf9\u6b63\u4e49", "\u5760\u5929\u4f7f\u4e4b\u53cb", "\u5927\u9a97\u5b50",
                "\u5c60\u9f99\u8005", "\u827e\u9732\u7684\u9a91\u58eb", "\u6b64\u6068\u7ef5\u7ef5\u65e0\u7edd\u671f",
                "\u75be\u98ce\u5c0f\u5b50", "\u82f1\u96c4\u540e\u88d4", "\u547d\u8fd0\u4e4b\u5b50",
                "\u5343\u53e4\u4fe1\u4eba", "\u5f11\u795e\u8005", "\u5927\u5bcc\u7fc1", "\u5251\u5723",
                "\u63a2\u7d22\u8005", "\u5bfb\u5b9d\u730e\u4eba", "\u5929\u4e0b\u65e0\u53cc", "\u5343\u4eba\u65a9",
                "\u4e07\u592b\u83ab\u654c", "\u82f1\u96c4", "\u8bd5\u7ec3\u8005"};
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
        // There is one row per entry of titleNames, titleConditions and titleEffects (20 each),
        // and every row has 8 columns. The numbers mirror the percentages in the effect text of
        // the same index. For example, row 11 holds 100 in column 5.
        titleBonuses = new int[][]{{5, 0, 0, 0, 0, 0, 0, 0}, {0, 0, 0, 10, 0, 0, 0, 0}, {0, 0, 0, 0, 0, 20, 0, 0},
                {0, 5, 0, 0, 0, 0, 0, 0}, {0, 0, 0, 0, 10, 0, 0, 0}, {10, 0, 0, 0, 0, 0, 0, 0},
                {0, 0, 5, 0, 10, 0, 0, 0}, {10, 15, 0, 0, 0, 0, 0, 0}, {15, 10, 5, 0, 0, 0, 0, 0},
                {0, 0, 0, 20, 10, 0, 0, 0}, {30, 0, 10, 0, 20, 0, 0, 5}, {0, 0, 0, 0, 0, 100, 0, 0},
                {0, 0, 0, 60, 0, 0, 0, 0}, {0, 0, 0, 0, 0, 0, 30, 0}, {0, 0, 0, 0, 20, 0, 20, 0},
                {30, 30, 30, 30, 30, 0, 0, 0}, {20, 20, 0, 0, 0, 0, 0, 0}, {40, 40, 15, 0, 0, 0, 0, 0},
                {20, 30, 0, 30, 0, 0, 0, 0}, {0, 0, 10, 0, 0, 20, 0, 0}};
        bagCursor = 0;
        bagScroll = 0;
        // bagItems and bagCounts are parallel, with a fixed capacity of 63. Index i in one
        // describes the same slot in the other.
        bagItems = new Item[63];
        bagCounts = new int[63];
        itemCursor = 0;
        itemScroll = 0;
        itemPage = 0;
        itemMenuOpen = false;
        enchantCursor = 0;
        itemActionCursor = 0;
        shortcutCursor = 0;
        itemActionLabels = new String[]{"\u7b80\u4ecb", "\u51fa\u552e", "\u9576\u5d4c", "\u9644\u9b54", "\u88c5\u5907",
                "\u5378\u4e0b", "\u5feb\u6377", "\u4f7f\u7528", "\u53d6\u6d88"};
        skillPage = 0;
        skillCursor = 0;
        skillActionCursor = 0;
        int[] emptySlots = {-1, -1, -1, -1, -1, -1};
        // The six slot offsets are mirrored: slots 0 to 2 sit at negative x and slots 3 to 5 at
        // the matching positive x. Both sides share the y values 30, 15 and 44.
        slotOffsetX = new int[]{-65, -39, -39, 65, 39, 39};
        slotOffsetY = new int[]{30, 15, 44, 30, 15, 44};
        skillActionLabels = new String[]{"\u7b80\u4ecb", "\u5b66\u4e60", "\u5feb\u6377", "\u53d6\u6d88"};
        questCursor = 0;
        questDetail = false;
        questLineHeight = 40;
        questTick = 0;
        questDone = false;
        effects = new Vector<>();

        this.assets = assets;
        // A new instance always has panel null here, so every constructor call creates its own
        // HudPainter.
        if (panel == null) {
            panel = new HudPainter();
        }

        player = new Hero(1);
        // The hero copies MapView's static values as they stand at this moment, so they must
        // already hold the intended numbers when a GameHost is built.
        player.setFrameOffset(MapView.scrollLimitX, MapView.scrollLimitY);
        player.setMaxY(MapView.mapWidth);
        // This is a static field, so the most recently constructed GameHost replaces any earlier
        // owner. It is set before the constructor finishes filling buttonLists and listTypes.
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

        // Each of the ten lists is created here, so no entry of buttonLists is null after
        // construction.
        buttonLists = new IntList[10];
        for (int i = 0; i < buttonLists.length; i++) {
            buttonLists[i] = new IntList();
        }
        achievementFlags = new int[21];
        listSize = 8;
        listTypes = new int[listSize];
        // Index 0 gets 1 and every other index gets i + 4. With listSize 8 this yields {1, 5, 6,
        // 7, 8, 9, 10, 11}.
        for (int i = 0; i < listTypes.length; i++) {
            if (i == 0) {
                listTypes[i] = 1;
            } else {
                listTypes[i] = i + 5 - 1;
            }
        }
    }
}
