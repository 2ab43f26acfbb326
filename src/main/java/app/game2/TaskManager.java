/*
 * Tracks quest state in static tables indexed by task id from 0 to 99, and runs the side effects
 * of each stage. initialize fills the tables and must run before any other call. activate moves a
 * task from status 4 to 0 and files it in a category button list; startTask sets 1 and opens
 * scenes or maps; markReady sets 2; completeTask sets 3, pays rewards and activates follow-on
 * tasks. Kill-count and item-count tasks also take a slot in activeSlots/activeTypes, which
 * drawActiveTasks renders as progress lines. Tasks 72, 75 and 76 share one countdown checked by
 * tick, and failTasks or expiry set them to 3.
 */
package app.game2;

import app.effect.RoleSprites;
import app.item.Equipment;
import app.item.Potion;
import app.graphics.SpriteDraw;

public final class TaskManager{
	public static IntList taskIds;
	/**
	 * One entry per task id, all starting at 0; isComplete reports a task as complete only when
	 * its entry holds 1.
	 */
	public static IntList completedFlags;
	/**
	 * Status per id: 4 not yet offered (initial), 0 activated, 1 started, 2 condition met, 3
	 * finished or failed; every method indexes this array directly, so ids must stay below
	 * MAX_TASK_COUNT.
	 */
	public static int taskStatus[];
	/**
	 * Current count toward target, shown as progress/target in descriptions and the active panel.
	 */
	public static int progress[];
	/**
	 * Required count per id; 1 unless overridden in initialize.
	 */
	public static int target[];

	/** 任务总数 */
	private final static int MAX_TASK_COUNT = 100;

	private static GameHost game;
	public static boolean ready;
	/**
	 * Set by beginPending and cleared by the first unpaused updatePending, which then raises
	 * ready.
	 */
	private static boolean awaitingSync;
	public static int pendingTask;
	/**
	 * Shared by all timed tasks: startTimedTask sets it, and tick, failTasks and expiry clear it.
	 */
	public static boolean timerActive = false;
	/**
	 * Read through GameHost.elapsedSeconds, so the countdown is measured in whole seconds.
	 */
	private static int startTime = 0;
	private static int timeLimit;
	/**
	 * Parallel to activeTypes: 1 marks a used slot whose task id sits at the same index in
	 * activeTypes; ten slots cap the tracked tasks.
	 */
	public static int activeSlots[] = new int[10];
	public static int activeTypes[] = new int[10];

	/**
	 * Top y of the progress panel; each drawn line sits 20 pixels lower than the one before.
	 */
	private static int panelY = 90;





	public static void initialize(
		GameHost parent)
	{
		game = parent;
		taskIds = new IntList();
		completedFlags = new IntList();
		taskStatus = new int[MAX_TASK_COUNT];
		progress = new int[MAX_TASK_COUNT];
		target = new int[MAX_TASK_COUNT];
		// Every id starts at status 4, so activate works on it once, with a flag of 0 and a target
		// of 1.
		for (int i = 0; i < MAX_TASK_COUNT; ++i) {
			taskIds.add(i);
			completedFlags.add(0);
			taskStatus[i] = 4;
			target[i] = 1;
		}
		// These overrides match the descriptions, e.g. 61 asks for 30 creatures and 9 and 77 for
		// 60.
		target[61] = 30;
		target[63] = 20;
		target[71] = 25;
		target[9] = 60;
		target[73] = 35;
		target[77] = 60;
		target[67] = 4;
	}






	/** 任务类型对应栏位 */
	private static int getSlotIndex(int id)
	{
		// Several ids share a value, so one category list can hold many tasks; ids not listed fall
		// to 0.
		switch (id) {

			case 0:
			case 2:
				return 31;
			case 3:
			case 8:
			case 67:
				return 36;
			case 4:
				return 38;
			case 5:
			case 6:
				return 37;
			case 60:
				return 34;
			case 61:
			case 73:
			case 80:
				return 35;
			case 62:
			case 63:
			case 71:
				return 32;
			case 65:
			case 66:
			case 68:
			case 69:
			case 70:
				return 33;
			case 10:
				return 39;
			case 79:
				return 37;
			case 78:
				return 36;
		}
		return 0;
	}

	/** 击杀计数任务在面板上显示的怪物类别 */
	public static byte getKindCode(int id)
	{
		// Codes 3, 25 and 35 are the ones drawActiveTasks switches on; any other id gets 1, which
		// draws nothing there.
		switch (id) {

			case 61:
				return 3;
			case 77:
				return 35;
			case 9:
				return 25;
		}
		return 1;
	}

	/** 需要击杀一定数量怪物的任务 */
	public static boolean isKillTask(int id)
	{
		// Disjoint from isCounted, so at most one of the two progress lines is ever appended for a
		// task.
		switch (id) {

			case 9:
			case 61:
			case 77:
				return true;
		}
		return false;
	}

	/** 有数量限定的任务 */
	private static boolean isCounted(int id)
	{
		switch (id) {

			case 63:
			case 65:
			case 66:
			case 67:
			case 68:
			case 69:
			case 70:
			case 71:
			case 73:
				return true;
		}
		return false;
	}

	/** 需要获得的东西 */
	private static byte getItemKind(int id)
	{
		// The Potion kind counted and later removed for item tasks; 67 is counted but gets 0 here,
		// so drawActiveTasks gives it its own label.
		switch (id) {

			case 63:
				return 12;
			case 65:
				return 6;
			case 66:
				return 8;
			case 68:
				return 9;
			case 69:
				return 10;
			case 70:
				return 11;
			case 71:
				return 13;
			case 73:
				return 15;
		}
		return 0;
	}

	/** 任务名称 */
	public static String getTaskTitle(int id)
	{
		// Ids without a case, such as 12 or 64, get the placeholder title.
		switch (id) {
			case 0:
				return "比蒙婆婆的信";
			case 1:
				return "找寻秘药";
			case 2:
				return "比蒙的回信";
			case 3:
				return "寻找颂词";
			case 4:
				return "寻找小女孩的姐姐";
			case 5:
				return "前往梦幻海峡侦查";
			case 6:
				return "再次前往梦幻海峡";
			case 7:
				return "寻找大贤者";
			case 8:
				return "继续新的传说";
			case 9:
				return "迷失森林历练";
			case 10:
				return "前往远古洞穴";
			case 11:
				return "救援天使族";
			case 13:
				return "决战路西法";
			case 14:
				return "前往圣都";
			case 60:
				return "寻找玛利亚的宠物";
			case 61:
				return "女仆的请求";
			case 62:
				return "强化装备";
			case 63:
				return "寻找铁矿石";
			case 65:
				return "给流浪过客买酒";
			case 66:
				return "寻找传说中的仙酒";
			case 67:
				return "搜索四颗印的消息 ";
			case 68:
				return "寻找冰酒";
			case 69:
				return "火焰杯";
			case 70:
				return "梦幻之液";
			case 71:
				return "收集精炼石";
			case 72:
				return "杀死漆黑之魂";
			case 73:
				return "野蛮牛肉";
			case 74:
				return "成为英雄";
			case 75:
				return "急速救援";
			case 76:
				return "蒂娃的比赛";
			case 77:
				return "重创魔兽军团";
			case 78:
				return "学习镶嵌";
			case 79:
				return "学习附魔";
			case 80:
				return "天使的嘱托";
			case 81:
				return "试炼";

		}
		return "没有名字";
	}

	public static int getStatus(int id)
	{
		return taskStatus[id];
	}

	/** 任务激活 */
	public static void activate(int id)
	{
		// Only a task still at 4 can be activated, so repeated calls, or calls on a started task,
		// do nothing.
		if (taskStatus[id] != 4) {
			return;
		}
		taskStatus[id] = 0;



		//将任务分类
		if (getSlotIndex(id) > 0) {
			// getSlotIndex returns 31 to 39, so buttonLists needs at least nine entries; 0 means
			// the task has no category.
			if (!game.buttonLists[getSlotIndex(id) - 31].matches("" + id)) {
				game.buttonLists[getSlotIndex(id) - 31].add(id);

			}
		}
	}

	/**
	 * Lowers ready until a later updatePending raises it again.
	 */
	public static void beginPending(
		int task)
	{
		ready = false;
		pendingTask = task;
		awaitingSync = true;
	}

	public static void updatePending()
	{
		// While paused nothing changes, so ready stays false until the game resumes.
		if (game.getPaused()) {
			return;
		}
		if (awaitingSync) {
			awaitingSync = false;
			ready = true;
			return;
		}

	}

	/** 任务计时开始 */
	private static void startTimedTask(int limit)
	{
		// One start time and limit serve every timed task, so starting another one restarts the
		// countdown.
		timerActive = true;
		startTime = GameHost.elapsedSeconds();
		timeLimit = limit;
	}

	/** 失败 */
	public static void failTasks()
	{
		// Any of 72, 75 or 76 still at status 1 is set to 3 with an on-screen message; tasks at
		// other statuses are left alone.
		timerActive = false;
		if (taskStatus[72] == 1) {
			taskStatus[72] = 3;
			GameHost.sideTaskList.remove("" + 72);
			GameHost.addMessage(getTaskTitle(72) + " 任务失败!", game.player.posX, game.player.posY - 50, 0xf9ff44);
		}
		if (taskStatus[75] == 1) {
			taskStatus[75] = 3;
			GameHost.sideTaskList.remove("" + 75);
			GameHost.addMessage(getTaskTitle(75) + "  任务失败!", game.player.posX, game.player.posY - 50, 0xf9ff44);
		}
		if (taskStatus[76] == 1) {
			taskStatus[76] = 3;
			GameHost.sideTaskList.remove("" + 76);
			GameHost.addMessage(getTaskTitle(76) + "  任务失败!", game.player.posX, game.player.posY - 50, 0xf9ff44);
		}
	}

	/** 任务倒计时 */
	public static void tick(
		int screenX,
		int screenY)
	{
		if (!timerActive) {
			return;
		}

		// Example: limit 360 started at second 100, now second 250, gives 210 left, drawn as
		// 03:30.
		int remaining = timeLimit - GameHost.elapsedSeconds() + startTime;
		// On expiry the same three tasks are set to 3 as in failTasks, but without messages.
		if (remaining <= 0) {
			timerActive = false;
			if (taskStatus[72] == 1) {
				taskStatus[72] = 3;
				GameHost.sideTaskList.remove("" + 72);
			}
			if (taskStatus[75] == 1) {
				taskStatus[75] = 3;
				GameHost.sideTaskList.remove("" + 75);
			}
			if (taskStatus[76] == 1) {
				taskStatus[76] = 3;
				GameHost.sideTaskList.remove("" + 76);
			}
			return;
		}

		// Minutes below 10 get a leading zero drawn at x 87 and the digit at x 100; the colon
		// region goes at x 115 and seconds start at x 130.
		if ((remaining / 60) < 10) {
			HudPainter.drawImageNumber(HudPainter.uiSheet.loadFrame(24), 87, 60, 0, 20, 11);
			HudPainter.drawImageNumber(HudPainter.uiSheet.loadFrame(24), 100, 60, (remaining / 60), 20, 11);
		} else {
			HudPainter.drawImageNumber(HudPainter.uiSheet.loadFrame(24), 87, 60, (remaining / 60), 20, 11);
		}
		SpriteDraw.drawRegion(HudPainter.uiSheet.loadFrame(24), 115, 60, 130, 0, 13, 15, 20);
		if (remaining % 60 < 10) {
			HudPainter.drawImageNumber(HudPainter.uiSheet.loadFrame(24), 130, 60, 0, 20, 11);
			HudPainter.drawImageNumber(HudPainter.uiSheet.loadFrame(24), 143, 60, remaining % 60, 20, 11);
		} else {
			HudPainter.drawImageNumber(HudPainter.uiSheet.loadFrame(24), 130, 60, remaining % 60, 20, 11);
		}
	}


	/** 重新添加活动的任务 */
	public static void rebuildActive()
	{
		// Fresh slot arrays mean tasks are re-added in id order, so panel order can differ from
		// start order.
		activeSlots = new int[10];
		activeTypes = new int[10];
		for (int i = 0; i < taskStatus.length; ++i) {
			int id = i;
			if (taskStatus[i] == 1 || taskStatus[id] == 0 || taskStatus[id] == 2) {
				// Status 0 tasks get category buttons but are not listed as main or side tasks
				// until startTask.
				if (taskStatus[id] != 0) {
					if (id < 60) {
						if (!GameHost.mainTaskList.matches("" + id)) {
							GameHost.mainTaskList.add(id);
						}
					} else {
						if (!GameHost.sideTaskList.matches("" + id)) {
							GameHost.sideTaskList.add(id);
						}
					}
				}
				// Task 67 is kept off its button list while running, matching startTask, which
				// removes it at once.
				if (getSlotIndex(id) > 0 && !(id == 67 && taskStatus[id] == 1)) {
					game.buttonLists[getSlotIndex(id) - 31].add(id);
				}
			}
			// Only started or ready kill and count tasks take a panel slot again.
			if (taskStatus[id] == 1 || taskStatus[id] == 2) {
				if (isKillTask(id) || isCounted(id)) {
					addActive(id);
				}
			}
		}

	}

	public static void startTask(int id)
	{
		// Status 1 is set first, so the counted check below can raise it straight to 2.
		taskStatus[id] = 1;
		// Ids below 60 go to mainTaskList, the rest to sideTaskList; completeTask and rebuildActive use
		// the same split.
		if (id < 60) {
			if (!GameHost.mainTaskList.matches("" + id)) {
				GameHost.mainTaskList.add(id);
			}
		} else {
			if (!GameHost.sideTaskList.matches("" + id)) {
				GameHost.sideTaskList.add(id);
			}
		}
		if (isKillTask(id) || isCounted(id)) {
			addActive(id);
		}
		if (isCounted(id)) {
			// Progress is taken from countOf's return value, and if that already meets the target
			// the task goes straight to status 2.
			progress[id] = game.countOf(new Potion(getItemKind(id)));
			if (progress[id] >= target[id]) {
				taskStatus[id] = 2;
			}
		}
		if (getSlotIndex(id) > 0 && !game.buttonLists[getSlotIndex(id) - 31].matches("" + id)) {
			game.buttonLists[getSlotIndex(id) - 31].add(id);
		}
		// Per-task effects: most open a scene through enterFunc or unlock a map, and the timed
		// tasks 72, 75 and 76 start the countdown.
		switch (id) {
			case 0:
				game.screen.enterFunc(20, false);
				game.unlockMap(2);
				break;
			case 1:
				break;
			case 2:
				// Task 2 is ready from the moment it starts.
				taskStatus[2] = 2;
				break;
			case 3:
				game.screen.enterFunc(30, false);
				game.unlockMap(3);
				break;
			case 4:
				game.screen.enterFunc(34, false);
				game.unlockMap(4);
				break;
			case 5:
				game.screen.enterFunc(39, false);
				game.unlockMap(5);
				break;
			case 6:
				game.unlockMap(5);
				game.screen.enterFunc(96, false);
				break;
			case 7:
				game.unlockMap(6);
				break;
			case 8:
				game.screen.enterFunc(48, false);
				break;
			case 9:
				game.unlockMap(7);
				// Kill tasks start their count from zero.
				progress[id] = 0;
				break;
			case 10:
				game.unlockMap(8);
				break;
			case 72:
				// 漆黑之魂限时
				startTimedTask(360);
				break;
			case 11:
				game.unlockMap(9);
				break;
			case 13:
				game.unlockMap(10);
				break;
			case 14:
				break;
			case 75:
				startTimedTask(720);
				break;
			case 76:
				startTimedTask(480);
				break;
			case 60:
				game.screen.enterFunc(16, false);
				break;
			case 61:
				game.screen.enterFunc(17, false);
				progress[id] = 0;
				break;
			case 77:
				progress[id] = 0;
				break;
			case 62:
				game.screen.enterFunc(18, false);
				break;
			case 63:
				game.screen.enterFunc(19, false);
				// For 63 and 71 progress is set to 0 after the count and status check above.
				progress[id] = 0;
				break;
			case 65:
				game.screen.enterFunc(21, false);
				break;
			case 66:

				break;
			case 67:

				// Reverses the button-list insertion made earlier in this method, so 67 has no
				// category entry while at status 1.
				game.buttonLists[getSlotIndex(id) - 31].remove("" + id);
				break;
			case 68:

				break;
			case 69:

				break;
			case 70:

				break;
			case 71:

				progress[id] = 0;
				break;
			case 73:
				game.screen.enterFunc(79, false);
				break;
			case 74:
				break;
			case 78:
				game.screen.enterFunc(89, false);
				break;
			case 79:
				game.screen.enterFunc(90, false);
				break;
			case 80:

				// Like task 2, task 80 starts already at status 2.
				taskStatus[id] = 2;
				break;
		}
	}

	/** 任务描述 */
	public static String getTaskDescription(int id)
	{
		String description = "";
		// Ids without text get a placeholder that names the id.
		switch (id) {
			case 0:
				description += "比蒙婆婆，给正在死亡森林历练的战士比蒙送信.";
				break;
			case 1:
				description += "比蒙，战胜死亡森林的BOSS暗夜法师取得秘药，交给比蒙。";
				break;
			case 2:
				description += "比蒙，给母亲的回信，交给比蒙婆婆";
				break;
			case 3:
				description += "吟游诗人，在冰风峡谷帮游吟诗人找到新的英雄颂词，回复吟游诗人。";
				break;
			case 4:
				description += "小女孩，去火山溶洞寻找小女孩不知名的姐姐，回复小女孩。";
				break;
			case 5:
				description += "治安官，前往梦幻海峡侦查后，报告给治安官";
				break;
			case 6:
				description += "治安官，再次前往梦幻海峡，协助保安官击破魔兽军团，回复治安官";
				break;
			case 7:
				description += "治安官，前往圣嘉雪山寻找大贤者的踪迹。";
				break;
			case 8:
				description += "吟游诗人，成为一名传说中的英雄,完成父亲的未竟事业,杀死路西法。";
				break;
			case 9:
				description += "大贤者，重创魔兽军团，消灭60只独角王。";
				break;
			case 10:
				description += "前往远古洞穴寻找雷之刻印。";
				break;
			case 11:
				description += "大贤者，前往天界，救援天使族。";
				break;
			case 13:
				description += "最终战—杀向地狱，带领反抗军消灭众恶之源，路西法！";
				break;
			case 14:
				description += "前往圣都。";
				break;
			case 60:
				description += "玛利亚，到天堂之路寻找宠物,交给玛利亚。";
				break;
			case 61:
				description += "女仆艾露，到天堂之路抓30只胖胖，交给女仆艾露";
				break;
			case 62:
				description += "凯特大叔，强化任意1件装备。";
				break;
			case 63:
				description += "凯特大叔，在死亡森林从雷鸟身上得到20个铁矿石,交给凯特大叔";
				break;
			case 65:
				description += "流浪的过客，到女仆艾露那买到1瓶酒，交给流浪的过客。";
				break;
			case 66:
				description += "流浪的过客，在死亡森林从独角仙身上寻找传说中的仙酒，交给流浪的过客。";
				break;
			case 67:
				description += "吟游诗人，搜寻四刻印的消息。";
				break;
			case 68:
				description += "流浪的过客，消灭冰封峡谷里的暗法师并得到1瓶冰酒，交给流浪过客";
				break;
			case 69:
				description += "流浪的过客，在火山溶洞的堕天使身上寻找1个火焰杯，交给流浪过客";
				break;
			case 70:
				description += "流浪的过客，在梦幻海峡的毒蝎王身上得到1瓶梦幻之夜，交给流浪过客";
				break;
			case 71:
				description += "凯特大叔，消灭冰封峡谷里的蛮力并得到25个精炼石，交给凯特大叔";
				break;
			case 72:
				description +=

					"在6分钟内战胜BOSS漆黑之魂。";
				break;
			case 73:
				description += "女仆艾露，从火山溶洞的野蛮牛身上打到35块野蛮牛肉，交给艾露";
				break;
			case 74:
				description += "成为一名传说中的英雄（获得英雄的称号）";
				break;
			case 75:
				description += "12分钟内按时跑到海峡深处。";
				break;
			case 76:
				description += "在蒂娃到之前杀死守门人泰瑞尔，设定8分钟时限";
				break;
			case 77:
				description += "大贤者，救援天使族，杀死60只六翼堕天使";
				break;
			case 78:
				description += "吟游诗人，学习使用宝石镶嵌装备";
				break;
			case 79:
				description += "治安官，学习使用附魔石给武器附魔。";
				break;
			case 80:
				description += "不知名的天使，转交给女仆艾露的书";
				break;



			default:
				description += "缺少任务描述 type=" + id;
				break;
		}

		// Status 1 adds progress only for kill or counted tasks, e.g. 61 at 12 of 30 ends with
		// "(任务进行中: 12/30)"; statuses 0 and 4 add nothing.
		switch (taskStatus[id]) {
			case 0:

				break;
			case 1:
				if (isKillTask(id)) {

					description += "(任务进行中: " + progress[id] + "/" + target[id] + ")";
				}
				if (isCounted(id)) {

					description += "(任务进行中: " + progress[id] + "/" + target[id] + ")";
				}
				break;
			case 2:

				description += "(已达成条件)";
				break;
			case 3:
				description += "(任务已完成)";
				break;
		}

		return description;
	}

	/** 添加任务 */
	private static void addActive(int id)
	{
		// Takes the first free slot; when all ten are used the task is not tracked and nothing is
		// reported.
		for (int i = 0; i < activeSlots.length; ++i) {
			if (activeSlots[i] == 0) {
				activeSlots[i] = 1;
				activeTypes[i] = id;
				System.out.println("type=" + id);
				return;
			}
		}
	}

	/** 删除任务 */
	private static void removeActive(int id)
	{
		// Clears every slot holding the id, so a task added twice is fully removed.
		for (int i = 0; i < activeSlots.length; ++i) {
			if (activeSlots[i] == 1 && activeTypes[i] == id) {
				activeSlots[i] = 0;
			}
		}
	}

	/** 绘制目前任务 */
	public static void drawActiveTasks()
	{
		// count advances only for used slots, so gaps in the array leave no blank lines.
		int count = 0;
		for (int i = 0; i < activeSlots.length; ++i) {
			if (activeSlots[i] == 1) {

				// Kill tasks draw a label from LevelData.labels chosen by getKindCode; other kind
				// codes draw nothing but still take a line.
				if (isKillTask(activeTypes[i])) {

					switch (getKindCode(activeTypes[i])) {
						case 3:
							MazeGame.drawOutlinedString(
								LevelData.labels[RoleSprites.statIndex((byte) 3,
									false, false)]
									+ ":"
									+ progress[activeTypes[i]]
									+ "/"
									+ target[activeTypes[i]], 0xffffff, 0, 0, count * 20
									+ panelY, 36);
							break;
						case 25:
							MazeGame.drawOutlinedString(
								LevelData.labels[RoleSprites.statIndex((byte) 0,
									true, false)]
									+ ":"
									+ progress[activeTypes[i]]
									+ "/"
									+ target[activeTypes[i]], 0xffffff, 0, 0, count * 20
									+ panelY, 36);
							break;
						case 35:
							MazeGame.drawOutlinedString(
								LevelData.labels[RoleSprites.statIndex((byte) 7,
									true, false)]
									+ ":"
									+ progress[activeTypes[i]]
									+ "/"
									+ target[activeTypes[i]], 0xffffff, 0, 0, count * 20
									+ panelY, 36);
							break;
					}
				} else if (isCounted(activeTypes[i])) {
					// Task 67 uses a fixed label because getItemKind has no item for it.
					MazeGame.drawOutlinedString(
						(activeTypes[i] == 67
							? "四颗印" : Potion.getItemName(getItemKind(activeTypes[i])))
							+ ":"
							+ progress[activeTypes[i]]
							+ "/"
							+ target[activeTypes[i]], 0xffffff, 0, 0, count * 20
							+ panelY, 36);
				}
				++count;
			}
		}
	}

	public static void markReady(
		int id)
	{
		// Sets the status without touching lists or slots, so the task stays in its list and panel
		// slot until completeTask.
		taskStatus[id] = 2;
	}

	/**
	 * 根据等级计算任务奖励经验
	 */
	private static int experienceFor(
		int level)
	{
		// Example: level 1 gives 1000 experience, level 10 gives 2827.
		return level * 203 + 797;
	}

	public static void completeTask(int id) {
        completedFlags.set("" + 1, id);
        // Status 3 is also what failTasks and the countdown timeout set, so the status alone does
        // not tell success from failure; isComplete reads the completedFlags entry instead.
        taskStatus[id] = 3;
        if (id < 60) {
            if (GameHost.mainTaskList.matches("" + id)) {
                GameHost.mainTaskList.remove("" + id);
            }
        } else {
            if (GameHost.sideTaskList.matches("" + id)) {
                GameHost.sideTaskList.remove("" + id);
            }
        }
        // Frees the panel slot so the finished task's progress line disappears.
        if (isKillTask(id) || isCounted(id)) {
            removeActive(id);
        }
        GameHost.addMessage(getTaskTitle(id) + " 任务完成!", game.player.posX, game.player.posY - 50, 0xf9ff44);
        // experienceFor is evaluated for each call before addExp, so the message and the granted
        // amount use the same pre-reward level.
        GameHost.addMessage("经验↑" + experienceFor(game.player.getLevel()), game.player.posX,
                game.player.posY - 50, 0xf9ff44);
        game.player.addExp(experienceFor(game.player.getLevel()));
        int lvl = game.player.getLevel();
        // The level is read after addExp, so a level-up caused by this reward already
        // raises the money. Example at level 1 with no level-up: 5*5*12 + 5*280 + 1000 = 2700.
        game.player.addGold((lvl + 4) * (lvl + 4) * 12 + (lvl + 4) * 280 + 1000);
		// Per-task follow-ups: scenes, item removal, titles, and activating or starting the next
		// tasks in the chain.
		switch (id) {
			case 60:
				game.screen.enterFunc(28, false);
				break;
			case 0:
				break;
			case 1:
				break;
			case 2:
				game.screen.enterFunc(29, false);
				activate(3);
				break;
			case 3:

				game.screen.enterFunc(33, false);
				// Task 67 is started directly rather than activated, so it appears as running at
				// once.
				startTask(67);
				activate(4);
				activate(73);
				break;
			case 4:

				activate(5);
				activate(74);
				game.screen.enterFunc(38, false);
				break;
			case 78:

				break;
			case 5:
				game.screen.enterFunc(43, false);
				break;
			case 6:

				activate(8);
				game.screen.enterFunc(47, false);
				break;
			case 76:
				// 获得称号
				game.markObtained(6);
				GameHost.addMessage("获得称号：疾风小子", game.player.posX, game.player.posY - 50, 0xf9ff44);
				// Completing 76 stops the shared timer; 72 or 75 still at status 1 are then
				// failed.
				failTasks();
				break;
			case 10:
				game.screen.enterFunc(57, false);
				break;
			case 75:
				failTasks();
				break;
			case 79:

				activate(6);
				break;
			case 61:
				game.screen.enterFunc(27, false);
			    break;
			case 63:
				// Items 63, 71 and 73 take target items (20, 25 and 35); the single-item tasks
				// take one.
				game.removeItem(new Potion((byte) 12), target[id]);
				game.screen.enterFunc(69, false);
			    break;

			case 65:
				game.removeItem(new Potion((byte) 6), 1);
				game.screen.enterFunc(64, false);
			    break;
			case 66:
				game.removeItem(new Potion((byte) 8), 1);
				game.screen.enterFunc(65, false);
			    break;
			case 68:
				game.removeItem(new Potion((byte) 9), 1);
				game.screen.enterFunc(66, false);
			    break;
			case 69:
				game.removeItem(new Potion((byte) 10), 1);
				game.screen.enterFunc(67, false);
			    break;
			case 70:
				game.removeItem(new Potion((byte) 11), 1);
				game.screen.enterFunc(68, false);
			    break;
			case 71:
				game.removeItem(new Potion((byte) 13), target[id]);
				game.screen.enterFunc(70, false);
			    break;
			case 73:
				game.removeItem(new Potion((byte) 15), target[id]);
				game.screen.enterFunc(80, false);
			   	game.markObtained(4);
				// Besides the item removal, task 73 also marks obtained entry 4 and grants a piece
				// of equipment.
				game.onItemGained(new Equipment((byte) 5, 2, 4), 1, true);
				break;
			case 80:
				game.removeItem(new Potion((byte) 19), 1);
				game.screen.enterFunc(92, false);
				game.markObtained(18);

				break;
			case 72:
				failTasks();
				break;
			case 74:

				break;
		}
		// Runs after the switch, so the finished task leaves its category list whatever case
		// applied.
		if (getSlotIndex(id) > 0) {
			game.buttonLists[getSlotIndex(id) - 31].remove("" + id);
		}
	}

	public static boolean isComplete(
		int id)
	{
		// Reads the flag list by id; entries start at 0, so only ids whose entry was set to 1
		// report true.
		if (completedFlags.get(id) == 1) {
			return true;
		}
		return false;
	}


}
