package app.game2;

import app.effect.Creature;
import app.effect.Hero;
import app.game.GameCanvas;
import app.game.TextPager;
import app.game.map.MapView;
import app.item.Item;
import app.sprite.BinImageBank;

public final class GameHost {
	private int currentMode;
	private int lastSelectedId = -1;
	private int lastFocusId = -1;

	public GameScreen assets;
	public static MapView mapView;
	private static long elapsedMillis = 0L;
	private static long frameTime = 0L;
	private static boolean timerStopped = true;
	private static BinImageBank loadingResource;

	private int animFrame;
	private int menuSelection = 0;

	public Hero player;
	private boolean active2 = true;
	private int stepIndex = 0;

	private int cycleA = 0;
	private int lastPage = 0;
	private int pageCode;

	public int menuState2 = 0;
	public boolean active4 = true;
	public static boolean[] slotEmpty = { true, true, true, true, true, true };
	public static int[] emptySlots = { -1, -1, -1, -1, -1, -1 };
	public static int[] keyCodesB = { -1, -1, -1, -1, -1, -1 };
	public int[] chapterStates;

	public static int counter;
	public static int lastCursor;
	private static String loadingText;
	private int animFrameB;
	private int lastSelected;
	private int scrollStart;
	public int[] itemCounts;
	private int listSize;
	private int[] listTypes;
	private int pageOffset;
	private int scrollOffset;
	private boolean buyMode;
	private int labelCount;

	public boolean dirty2;
	private int selected;
	private int dialogTicks;
	public Item[] items;
	public int[] counts;

	private int actionCount;
	private int focusIndex;
	private int menuIndex;
	private boolean dirty;

	private static int loadStep;
	public Creature[] buttons;

	public static void init() {
		elapsedMillis = 0L;
		timerStopped = true;
		frameTime = System.currentTimeMillis();
	}

	public static int elapsedSeconds() {
		// Integer division truncates, so 1999 ms counts as 1 second.
		return (int) ((elapsedMillis + GameScreen.playTime) / 1000L);
	}

	public static void pauseTimer() {
		if (!timerStopped) {
			// Only a running timer accumulates, so repeated pauses add nothing.
			elapsedMillis += System.currentTimeMillis() - frameTime;
			GameScreen.lastTickCount = 0;
			timerStopped = true;
		}
	}

	public static void resumeTimer() {
		if (timerStopped) {
			timerStopped = false;
			// Restarting from the current time keeps the paused interval out of elapsedMillis.
			frameTime = System.currentTimeMillis();
		}
	}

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

	public final void applyPendingMode() {
		Item[] items;
		// A negative lastFocusId means no switch is pending. requestMode only records the target,
		// and the switch takes effect here.
		if (lastFocusId < 0) {
			return;
		}
		lastSelectedId = currentMode;
		currentMode = lastFocusId;
		lastFocusId = -1;

		// A request made with z false switches the mode without running the exit and enter steps
		// below. The flag is restored so the next request runs them by default.
		if (!active2) {
			active2 = true;
			return;
		}
		
		dialogTicks = 0;
		// 退出
		switch (lastSelectedId) {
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
		case 1:
			resumeTimer();
			updateKeyMapping();
			break;
		case 2:
			menuState2 = 0;
			active4 = true;
			items = this.items;
			int nextIdx = -1;
			int skipped = 0;
			// 压缩物品列表，并把指向被移动物品的快捷栏改到新位置
			for (int idx = 0; idx < items.length; idx++) {
				if ((items[idx] == null) || (counts[idx] == 0)) {
					skipped++;
					if (nextIdx < 0) {
						nextIdx = idx;
					}
				} else if ((nextIdx >= 0) && (nextIdx < idx) && (skipped > 0)) {
					for (int slot = 0; slot < keyCodesB.length; slot++) {
						if ((!slotEmpty[slot]) && (keyCodesB[slot] == idx)) {
							keyCodesB[slot] = nextIdx;
						}
					}
					items[nextIdx] = items[idx];
					counts[nextIdx] = counts[idx];

					items[idx] = null;
					counts[idx] = 0;
					nextIdx = skipped > 0 ? nextIdx + 1 : -1;
				}
			}
			break;
		case 3:
			break;
		case 4:
			assets.clearBusy();
			loadingText = GameScreen.imageE.getPopupIcon(GameCanvas.randomRange(0, GameScreen.imageE.lastTickCount - 1));
			counter = 0;
			loadStep = 0;
			lastCursor = 0;
			buttons = null;

			if (mapView != null) {
				mapView.clearSprites();
				mapView.resetLayers();
			}
			player.setState((byte) 0);
			if (loadingResource == null)
				try {
					loadingResource = new BinImageBank("loadse", 7, 7);
					loadingResource.closeStream();
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			break;

		case 5:

			// Selects the entry just before the first type with a zero count. The view then starts
			// two rows above it, clamped to a six-row window. Example: with listSize 10 and
			// lastSelected 3, scrollStart is 1. If no count is zero, lastSelected keeps its old
			// value.
			for (int idx = 1; idx < listSize; idx++) {
				if (itemCounts[listTypes[idx]] != 0) {
					continue;
				}
				lastSelected = (idx - 1);

				scrollStart = (lastSelected - 2);
				if (scrollStart < 0) {
					scrollStart = 0;
				}
				// This clamp runs after the zero clamp, so scrollStart goes negative when listSize
				// is below 6.
				if (scrollStart > listSize - 6) {
					scrollStart = listSize - 6;
				}
				break;
			}
			System.out.println("seletIndex=" + lastSelected);
			animFrameB = 0;
			mapView.loadLevel(MapView.tileSizesA.length - 1);
			MapView.cameraX = 0;
			try {
				MapView.loadExtraImages();
			} catch (Exception ex) {
				ex.printStackTrace();
			}
			break;
			
		case 8:
			int popupX = selected;
			int labelWidth = GameCanvas.graphics.getFont().stringWidth("强化装备") + 10;
			if (labelWidth < 50) {
				labelWidth = 50;
			}
			switch (popupX) {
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
				// Centres the menu on x 120 and y 160 at 22 pixels per label. Example: with 3
				// labels, y is 160 - 33 = 127.
				BorderPainter.drawMenu(GameCanvas.graphics, labelsFor(popupX), 120 - labelWidth / 2, 160 - labelCount * 22 / 2, 20, true);
				break;
			case 32:
				BorderPainter.drawMenu(GameCanvas.graphics, labelsFor(popupX), 120 - labelWidth / 2, 160 - labelCount * 22 / 2, 20, true);
			}

			this.pageOffset = 0;
			this.scrollOffset = 0;

			this.buyMode = false;
			this.menuIndex = 0;
			this.dirty = false;

			this.actionCount = 1;
			this.focusIndex = 0;
			break;
		case 9:
			break;
		case 10:
			animFrame = 0;
			menuSelection = 0;
			GameScreen.playMusicLoop("90_100");
			try {
				// The bank is built only once and is released when mode 10 is left.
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
			animFrame = 0;
			menuSelection = 0;
			try {
				// Reloads the pager only if one was already loaded.
				if (GameScreen.imageC != null) {
					GameScreen.imageC.clear();
					GameScreen.imageC = null;
					GameScreen.imageC = new TextPager(GameScreen.resourceBank.loadEntry(23, false));
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
			MazeGame.fadeDone = false;
			break;
		}
	}

	public final void requestMode(int i1) {
		requestMode(i1, true);
	}

	public final void requestMode(int i1, boolean z) {
		System.out.println("set mode:" + i1);
		active2 = z;
		lastFocusId = i1;
	}

	// 数字键 1、2、3 分别循环切换三个索引
	public final void handleKeyPress() {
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
			// The pageCode for the current stepIndex is set before stepIndex advances and wraps
			// from 7 back to 0.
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
}
