package app.game2;

import app.draw.SpriteDraw;
import app.effect.Hero;
import app.effect.RoleSprites;
import app.game.DialogManager;
import app.game.GameCanvas;
import app.game.TextPager;
import app.game.map.MapView;
import app.sprite.BinImageBank;
import javax.microedition.lcdui.Graphics;

public final class GameHost {
	public GameScreen assets;

	public static MapView mapView;

	public HudPainter panel;

	private static BinImageBank loadingResource;

	private boolean suspended = false;

	public Hero player;

	private boolean enabled = true;

	public int menuState = 0;

	public boolean busy = true;

	private int holdCount = 0;

	public static IntList mainTaskList = new IntList();

	public static IntList mapData = new IntList();

	private boolean showMainTasks = true;

	private int pageOffset = 0;

	private int pageCursor = 0;

	private int visibleTaskRows = 3;

	private int scrollX2;

	private int scrollY;

	private int textOffsetX2;

	private int textTick2;

	// 任务标题的最大显示长度，超出时截断或滚动
	private int maxTitleLength;

	private String[] saveSlotLabels;

	private int menuCursor;

	private int animTick2;

	private boolean confirmOpen2;

	private boolean detailMode;

	private boolean pendingExit;

	private int selectedSlot;

	private TextPager previewArea;

	private byte[] slotKeys;

	/**
	 * Holds the slot index bound to each of the six skills, -1 when none; rebuilt by
	 * updateKeyMapping.
	 */
	private static int[] mappedKeyIndex = { -1, -1, -1, -1, -1, -1 };

	public static int[] emptySlots = { -1, -1, -1, -1, -1, -1 };

	public static int[] keyCodesB = { -1, -1, -1, -1, -1, -1 };

	public int[] chapterStates;

	public static int counter;

	public int mode;

	public static int lastCursor;

	private static int loadingY;

	private static int loadingStep;

	private boolean cameraLock;

	private static String loadingText;

	private int cursorFrame;

	private int targetX;

	private int targetY;

	private int selectedCity;

	public boolean animating2;

	private boolean[] consumedFlags;

	private int holdCount2;

	private int markedTask;

	private static int[] bobOffsets;

	public int[] taskStates;

	private int flashFrame;

	private boolean flashing;

	public IntList[] taskGroups;

	public boolean dirty;

	public static int focusCount;

	public static int levelCount;

	private int bobPhase;

	public boolean[] unlocked;

	private static void drawMenuIconLeft() {
		try {
			if (GameScreen.mainMenuSprites == null) {
				GameScreen.mainMenuSprites = new BinImageBank("mainmenu", 30, 30);
				GameScreen.mainMenuSprites.closeStream();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Anchor 36 is BOTTOM|LEFT and 3 is HCENTER|VCENTER. The sheet is loaded once and shared
		// with drawMenuIconRight.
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
		// Anchor 40 is BOTTOM|RIGHT, so this icon mirrors the left one at the right screen edge.
		GameCanvas.graphics.drawImage(GameScreen.mainMenuSprites.loadFrame(9), 240, 320, 40);
		GameCanvas.graphics.drawImage(GameScreen.mainMenuSprites.loadFrame(4), 223, 309, 3);
	}

	private void resetScroll() {
		scrollX2 = 0;
		scrollY = 0;
	}

	private void drawLabel(Graphics dst, String text, int x, int y, int clipWidth) {
		int index = 0;
		int tw = GameCanvas.font.stringWidth(text);
		dst.setClip(x, y, clipWidth, GameCanvas.fontHeight);
		dst.setColor(0xf2e18a);
		dst.drawString(text, x + scrollX2, y, Graphics.TOP | Graphics.LEFT);
		dst.setClip(0, 0, 240, 320);
		// Text wider than the clip scrolls as a marquee. It waits 10 frames, then moves 5 px left
		// per frame. After it leaves on the left it restarts at the right edge. When it comes back
		// to 0..5 px, the offset and tick reset so it pauses again. Example: clipWidth 160 and
		// text 200 wide give an offset of 0, -5 ... -205, then a jump to 160, a count down to 5,
		// and a snap to 0.
		if (tw > clipWidth) {
			if (scrollY > 10) {
				if (scrollX2 >= 0 && scrollX2 - 5 <= 0 && scrollY > 11) {
					scrollX2 = 0;
					scrollY = 0;
					return;
				}
				scrollX2 -= 5;
				if (scrollX2 < 0 - tw)
					scrollX2 = clipWidth;
			}
			scrollY++;
		}
	}

	/**
	 * This is the same marquee as drawLabel with its own offset and tick, so the title and the
	 * description scroll independently. The clip is always x 49, width 150, whatever tx and tw
	 * say.
	 */
	private void drawScrollingLabel(Graphics dst, String text, int tx, int ty, int tw) {
		int index = 0;
		int length = GameCanvas.font.stringWidth(text);
		dst.setClip(49, ty, 150, GameCanvas.fontHeight);
		dst.setColor(0xf2e18a);
		dst.drawString(text, 49 + textOffsetX2, ty, Graphics.TOP | Graphics.LEFT);
		dst.setClip(0, 0, 240, 320);
		if (length > 150) {
			if (textTick2 > 10) {
				if (textOffsetX2 >= 0 && textOffsetX2 - 5 <= 0 && textTick2 > 11) {
					textOffsetX2 = 0;
					textTick2 = 0;
					return;
				}
				textOffsetX2 -= 5;
				if (textOffsetX2 < 0 - length)
					textOffsetX2 = 150;
			}
			textTick2++;
		}
	}

	/**
	 * 绘制主线/支线任务列表并处理翻页与切换按键
	 */
	private void drawIndexed(final Graphics dst, final int windowX) {
		panel.drawSliderPanel(dst, 120, 85, 192, 150);
		int w = dst.getFont().stringWidth("主线任务");
		// The highlight box follows the active tab and bobs by bobOffsets while input is enabled.
		panel.drawBox(dst, showMainTasks ? 105 - w / 2 : 135 + w / 2, 105 + bobOffsets[bobPhase % bobOffsets.length],
				w, 18, true);
		dst.setColor(0xf2e18a);
		dst.drawString("主线任务", 105, 105, Graphics.TOP | Graphics.RIGHT);
		dst.drawString("支线任务", 135, 105, Graphics.TOP | Graphics.LEFT);
		HudPainter.drawRectFrame(dst, 39, 138, 162, 60);
		if (showMainTasks) {
			if (mainTaskList.size() > 3) {
				TextPager.drawScrollBar(39, 141, pageCursor, 3, mainTaskList.size(), 5, 57);
			} else {
				// Lists that fit in three rows pass the fixed values 0, 99, 100 instead of the
				// real position and size.
				TextPager.drawScrollBar(39, 141, 0, 99, 100, 5, 57);
			}
		} else {
			if (mapData.size() > 3) {
				TextPager.drawScrollBar(39, 141, pageCursor, 3, mapData.size(), 5, 57);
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
				// pageCursor is the top visible row and pageOffset the selected one. Rows are
				// drawn at 125 + 18 * (i + 1 - pageCursor), and the highlight sits 5 px lower on
				// the selected row.
				HudPainter.drawTrack(dst, 120, 130 + 18 * (pageOffset + 1 - pageCursor), 140);
				dst.setColor(0xf2e18a);
				drawLabel(dst, TaskManager.getTaskDescription(mainTaskList.get(pageOffset)), 42, 226, 160);
				for (int i = pageCursor; i < pageCursor + visibleTaskRows; i++) {
					// Only the selected row scrolls a long title. Other rows over maxTitleLength
					// show their first maxTitleLength - 1 characters.
					if (i == pageOffset && TaskManager.getTaskTitle(mainTaskList.get(i)).length() > maxTitleLength) {
						drawScrollingLabel(dst, TaskManager.getTaskTitle(mainTaskList.get(i)), 49,
								125 + 18 * (i + 1 - pageCursor), 150);
					} else {
						// The window can extend past the end of a short list, so rows beyond
						// size() are skipped.
						if (i < mainTaskList.size())
							dst.drawString(TaskManager.getTaskTitle(mainTaskList.get(i)).length() > maxTitleLength
									? TaskManager.getTaskTitle(mainTaskList.get(i)).substring(0, maxTitleLength - 1)
									: TaskManager.getTaskTitle(mainTaskList.get(i)),
									49, 125 + 18 * (i + 1 - pageCursor), Graphics.TOP | Graphics.LEFT);
					}
				}
			}
		} else {
			if (mapData.size() == 0) {
				dst.setColor(0xf2e18a);
				dst.drawString("暂无任务", 120, 175, Graphics.BOTTOM | Graphics.HCENTER);
			} else {
				HudPainter.drawTrack(dst, 120, 130 + 18 * (pageOffset + 1 - pageCursor), 140);
				dst.setColor(0xf2e18a);
				drawLabel(dst, TaskManager.getTaskDescription(mapData.get(pageOffset)), 42, 226, 160);
				for (int i = pageCursor; i < pageCursor + visibleTaskRows; i++) {
					if (i == pageOffset && TaskManager.getTaskTitle(mapData.get(i)).length() > maxTitleLength) {
						drawScrollingLabel(dst, TaskManager.getTaskTitle(mapData.get(i)), 49,
								125 + 18 * (i + 1 - pageCursor), 150);
					} else {
						if (i < mapData.size()) {
							dst.drawString(TaskManager.getTaskTitle(mapData.get(i)).length() > maxTitleLength
									? TaskManager.getTaskTitle(mapData.get(i)).substring(0, maxTitleLength - 1)
									: TaskManager.getTaskTitle(mapData.get(i)),
									49, 125 + 18 * (i + 1 - pageCursor), Graphics.TOP | Graphics.LEFT);
						}
					}
				}
			}
		}

		if (busy) {
			return;
		} else {
			bobPhase++;
			// Masking keeps bobPhase non-negative so the modulo index into bobOffsets stays valid.
			bobPhase &= 0xffff;
			if (!busy) {
				if (MazeGame.pickValue() == -7)
					busy = true;
				switch (MazeGame.pickValue()) {
				case -4:
				case -3:
				case 52:
				case 54:
					resetScroll();
					scrollX2 = scrollY = 0;
					// Switching between the two lists resets the marquee, the selection and the
					// top row, since indices of one list do not apply to the other.
					showMainTasks = !showMainTasks;
					pageOffset = pageCursor = 0;
					break;
				}
				// Navigation runs only with at least one entry, so wrapIndex never gets -1 as its
				// limit.
				if (showMainTasks) {
					if (mainTaskList.size() == 0)
						return;
				} else {
					if (mapData.size() == 0)
						return;
				}
				switch (MazeGame.pickValue()) {
				case -2:
				case 56:
					resetScroll();
					pageOffset++;
					break;
				case -1:
				case 50:
					resetScroll();
					pageOffset--;
					if (pageOffset < 0)
						pageOffset = 0;
					break;
				}
				pageOffset = GameScreen.wrapIndex(pageOffset, showMainTasks ? mainTaskList.size() - 1 : mapData.size() - 1);
				// The visible window moves at most one row per frame, so after a jump of several
				// rows it takes several frames to catch up. Example: with 3 rows, pageCursor 2 and
				// pageOffset 5, 2 < 3, so pageCursor becomes 3.
				if (pageCursor < pageOffset - visibleTaskRows + 1) {
					pageCursor++;
					return;
				} else if (pageCursor > pageOffset) {
					pageCursor--;
					return;
				}
				return;
			}
		}
	}

	private void drawSaveMenu(Graphics dst, int eventTick) {
		panel.drawSliderPanel(dst, 120, 90, 170, 150);
		// While a sub-view is open the item list is not drawn; the sub-view draws itself further
		// down.
		if (confirmOpen2 || pendingExit || detailMode) {

		} else {
			HudPainter.drawRectFrame(dst, 120 - MazeGame.max(GameScreen.getCharWidth() * 5, 100) / 2, 105,
					MazeGame.max(GameScreen.getCharWidth() * 5, 100), 160);
			for (int i = 0; i < saveSlotLabels.length; i++) {
				if (menuCursor == i && !busy) {
					SpriteDraw.draw(HudPainter.uiSheet.loadFrame(20),
							120 - MazeGame.max(GameScreen.getCharWidth() * 3, 45) + (animTick2 % 2), i * 25 + 90 + 40
									+ 9 - 5,
							2);
					dst.setColor(0xfaee8b);
					dst.drawString(saveSlotLabels[i], 120, i * 25 + 90 + 40, Graphics.TOP | Graphics.HCENTER);
				} else {
					dst.setColor(0xe2c713);
					dst.drawString(saveSlotLabels[i], 120, i * 25 + 90 + 40, Graphics.TOP | Graphics.HCENTER);
				}
			}
		}
		// While busy the menu draws but takes no input, and it reopens on item 0 with the confirm
		// and exit views closed.
		if (busy) {
			menuCursor = 0;
			confirmOpen2 = pendingExit = false;
			return;
		} else {
			if (MazeGame.pickValue() == -7)
				busy = true;
		}
		if (pendingExit) {
			previewArea.setTextColor(0xf7eb05);
			previewArea.paint(47, 115, null, 0xf7eb05);
			if (GameCanvas.currentKey == -7)
				pendingExit = false;
			return;
		}

		if (detailMode) {
			assets.drawCounters(dst, 120, 195);
			switch (GameCanvas.currentKey) {
			case -7:
			case -6:
				detailMode = false;
				break;
			}
			return;
		}
		if (confirmOpen2) {
			assets.drawSaveSlots(dst, 120, 130, selectedSlot);

			if (DialogManager.isActive()) {
				// An accepted choice means overwrite for item 0 or load for item 1. Loading goes
				// on to state 15 only for a used slot.
				if (DialogManager.isAccepted()) {
					if (menuCursor == 0) {
						assets.saveSlot(selectedSlot);
						confirmOpen2 = false;
						GameScreen.slotUsed[selectedSlot] = true;
						DialogManager.show("存储成功！", 10);
					} else {
						if (GameScreen.slotUsed[selectedSlot]) {
							GameScreen.lastSlot = selectedSlot;
							GameScreen.requestState(15);
						}
					}
				}
				return;
			}
			switch (GameCanvas.currentKey) {
			case -7:
				if (DialogManager.isActive())
					confirmOpen2 = false;
				System.out.println("clean");
				break;
			case 6000:
			case 6001:
			case 6002:
				// Picking a slot that is not selected only selects it. Picking the selected one
				// falls through and confirms like the fire keys.
				if (selectedSlot != GameCanvas.currentKey - 6000) {
					selectedSlot = GameCanvas.currentKey - 6000;
					break;
				}
			case -5:
			case -6:
			case 53:
				switch (menuCursor) {
				case 0:
					if (GameScreen.slotUsed[selectedSlot]) {
						DialogManager.showChoice("覆盖当前存档？", "是", "否");
					} else {
						assets.saveSlot(selectedSlot);
						confirmOpen2 = false;
						GameScreen.slotUsed[selectedSlot] = true;
						DialogManager.show("存储成功！", 10);
					}
					break;
				case 1:// 读档
					DialogManager.showChoice("确认读取记录？", "是", "否");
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
			selectedSlot = GameScreen.wrapIndex(selectedSlot, 2);
			return;
		}
		if (DialogManager.isActive()) {

			switch (menuCursor) {
			case 4:
				if (DialogManager.isAccepted()) {
					GameScreen.requestState(2);
					assets.onResume();
					DialogManager.active = false;
				}
				break;
			case 3:
				return;
			}
			return;
		}
		mainSwitch: {
			switch (GameCanvas.currentKey) {
			case -7:
				busy = true;
				break mainSwitch;
			case -6:
			case -5:
			case 53:
				break;
			case -2:
			case 56:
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
			case 0:
				// Saving is allowed only in mode 1; other modes show a message dialog instead.
				if (mode != 1) {
					DialogManager.show("只能在圣都存档", -1);
				} else {
					confirmOpen2 = true;
				}
				break;
			case 1:
				confirmOpen2 = true;
				break;
			case 2:
				detailMode = true;
				break;
			case 3:
				pendingExit = true;
				try {
					previewArea = new TextPager(GameScreen.resourceBank.loadEntry(5, false));
					previewArea.layout(130, 150, '|');
				} catch (Exception e) {

				}
				break;
			case 4:
				DialogManager.showChoice("回主菜单？", "是", "否");
				break;
			}
		}
		// The cursor wraps over saveSlotLabels; items beyond index 4 have no action in the switch
		// above.
		if (menuCursor < 0)
			menuCursor = saveSlotLabels.length - 1;
		else if (menuCursor > saveSlotLabels.length - 1)
			menuCursor = 0;
		animTick2++;
	}

	public final void applyCode(byte keyCode, int v) {
		int i = 0;
		// Every slot whose key equals keyCode gets v, not just the first one, and the skill
		// mapping is rebuilt right away.
		while (i < slotKeys.length) {
			if (slotKeys[i] == keyCode)
				chapterStates[i] = v;
			i++;
		}
		updateKeyMapping();
	}

	/**
	 * 将所有槽位的按键绑定清为 -1
	 */
	public final void resetValues() {
		// Only the bindings are cleared; player.skillKeys keeps the old keys until
		// updateKeyMapping runs.
		for (int i = 0; i < chapterStates.length; i++)
			chapterStates[i] = -1;
	}

	/**
	 * 更新键值操作
	 */
	public final void updateKeyMapping() {
		// Without a player nothing is rebuilt, and mappedKeyIndex keeps its previous values.
		if (player == null)
			return;
		for (int i = 0; i < player.skillKeys.length; i++)
			player.skillKeys[i] = -1;
		for (int i = 0; i < mappedKeyIndex.length; i++)
			mappedKeyIndex[i] = -1;
		// A slot bound to key code 35, 42, 49, 51, 55 or 57 (MIDP '#', '*', '1', '3', '7', '9')
		// feeds skill 5, 4, 0, 1, 2 or 3. If two slots hold the same key, the later slot wins.
		// Everything is cleared first, so skills with no bound slot end at -1.
		for (int i = 0; i < chapterStates.length; i++) {
			switch (chapterStates[i]) {
			case 35:
				player.skillKeys[5] = slotKeys[i];
				mappedKeyIndex[5] = i;
				break;
			case 42:
				player.skillKeys[4] = slotKeys[i];
				mappedKeyIndex[4] = i;
				break;
			case 49:
				player.skillKeys[0] = slotKeys[i];
				mappedKeyIndex[0] = i;
				break;
			case 51:
				player.skillKeys[1] = slotKeys[i];
				mappedKeyIndex[1] = i;
				break;
			case 55:
				player.skillKeys[2] = slotKeys[i];
				mappedKeyIndex[2] = i;
				break;
			case 57:
				player.skillKeys[3] = slotKeys[i];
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
		dst.setColor(0xffffff);
		if (loadingText != null)
			MazeGame.drawTextWithCursor(dst, loadingText, loadingText.length(), 120, 88,
					190 / GameScreen.getCharWidth());
		SpriteDraw.draw(loadingResource.loadFrame(1), 34, 149, 0);
		SpriteDraw.draw(loadingResource.loadFrame(1), 120, 149, 2);
		SpriteDraw.draw(loadingResource.loadFrame(2), 65, 154, 0);
		SpriteDraw.draw(loadingResource.loadFrame(2), 120, 154, 2);
		if (lastCursor > 65) {
			// A clip width of lastCursor - 65 fills the bar from x 65 up to the marker. Example:
			// lastCursor 100 gives a 35 px fill.
			GameCanvas.graphics.setClip(65, 154, lastCursor - 120 + 55, 13);
			SpriteDraw.draw(loadingResource.loadFrame(3), 65, 154, 0);
			SpriteDraw.draw(loadingResource.loadFrame(3), 120, 154, 2);
			GameCanvas.graphics.setClip(0, 0, 240, 320);
		}
		dst.drawImage(loadingResource.loadTintedImage(6, (byte) -1, 25), lastCursor, loadingY - 15,
				Graphics.VCENTER | Graphics.HCENTER);
		dst.drawImage(loadingResource.loadTintedImage(5, (byte) -1, 20), lastCursor, loadingY - 15,
				Graphics.VCENTER | Graphics.HCENTER);
		// counter % 4 picks one of four 42 px frames laid side by side in the strip.
		SpriteDraw.drawRegion(loadingResource.loadFrame(0), lastCursor, loadingY, counter % 4 * 42, 0, 42, 42,
				Graphics.BOTTOM | Graphics.HCENTER);
		MazeGame.drawWrappedText("加载中...", 3801087, 1580122, 120, 220, Graphics.BOTTOM | Graphics.HCENTER);

		lastCursor += loadingStep;
		counter++;

	}

	public final void setMode(int mode) {
		this.mode = mode;
	}

	public final void setTarget(int targetX, int unused, int selectedCity) {
		this.targetX = targetX;
		// The second argument is not used; the target always sits at y 260.
		targetY = 260;
		animating2 = true;
		this.selectedCity = selectedCity;
	}

	private void drawCursor(boolean inRange) {
		if (!animating2)
			return;
		try {
			if (GameScreen.cleanSprites == null) {
				GameScreen.cleanSprites = new BinImageBank("canclean", 8, 8);
				GameScreen.cleanSprites.closeStream();
			}
		} catch (Exception exception) {
		}
		if (inRange) {
			// Within 40 px horizontally and 50 px vertically of the target, the image uses 0 as
			// its second argument on every third pair of frames and -1 otherwise.
			if (Math.abs(player.x - targetX) < 40 && Math.abs(player.y - targetY) < 50)
				GameCanvas.graphics.drawImage(
						GameScreen.cleanSprites.loadImage(4 + selectedCity,
								(byte) (cursorFrame / 2 % 3 == 1 ? 0 : -1)),
						MapView.toScreenX(targetX), MapView.toScreenY(targetY + bobOffsets[cursorFrame % 4]),
						Graphics.BOTTOM | Graphics.HCENTER);
			else {
				GameCanvas.graphics.drawImage(GameScreen.cleanSprites.loadFrame(4 + selectedCity),
						MapView.toScreenX(targetX), MapView.toScreenY(targetY + bobOffsets[cursorFrame % 4]),
						Graphics.BOTTOM | Graphics.HCENTER);
			}
		} else {
			SpriteDraw.draw(RoleSprites.mapMisc.loadFrame(14 + cursorFrame / 2 % 2),
					MapView.toScreenX(targetX - 40), MapView.toScreenY(targetY - 21),
					cursorFrame / 2 % 4 > 1 ? 2 : 0);
		}
		// cursorFrame advances only when inRange is false. Masking to 16 bits keeps the % 3 and %
		// 4 indices non-negative.
		if (!inRange)
			cursorFrame++;
		cursorFrame &= 0xffff;
	}

	private void handleKeys() {
		if (cameraLock)
			return;
		switch (mode) {
		case 1:
			switch (player.getState()) {
			case 0:
				switch (mapView.findTriggerAt(player.x, player.y)) {
				case 2:
				case 3:
				case 5:
					// While the count for 98 is zero, this only runs function 98 and resets the
					// player state. Entering needs key 53 or -5, and function 97 runs first while
					// its count is zero and remainingAttackTime is positive.
					if (GameScreen.scoreTable.getCount(98) == 0) {
						assets.enterFunc(98, false);
						player.setState((byte) 0);
						return;
					}
					if (GameCanvas.currentKey != 53 && GameCanvas.currentKey != -5)
						return;
					if (GameScreen.scoreTable.getCount(97) == 0 && player.remainingAttackTime() > 0) {
						assets.enterFunc(97, false);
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
			// Doors react only once holdCount2 has reached 15, and then the stage is flagged in
			// consumedFlags.
			if (MazeGame.inRange(0, 11, mode) && unlocked[MazeGame.stage]) {
				if (MazeGame.stage == MazeGame.stages.length - 2)
					return;
				if (!consumedFlags[MazeGame.stage]) {
					if (holdCount2 < 15) {
						holdCount2++;
						return;
					}
					consumedFlags[MazeGame.stage] = true;
				}
				// Triggers 2, 3, 4 and 5 use doors 2, 3, 0 and 1, and set facing to that door
				// index before requestMode(4).
				switch (mapView.findTriggerAt(player.x, player.y)) {
				case 2:
					if (MazeGame.doorOpen[2]) {
						if (GameScreen.scoreTable.getCount(98) == 0) {
							assets.enterFunc(98, false);
							player.setState((byte) 0);
							return;
						}
						if (GameCanvas.currentKey != 53 && GameCanvas.currentKey != -5)
							break;
						mapView.facing = 2;
						requestMode(4, true);
						return;
					}
					break;
				case 3:
					if (MazeGame.doorOpen[3]) {
						if (GameScreen.scoreTable.getCount(98) == 0) {
							assets.enterFunc(98, false);
							player.setState((byte) 0);
							return;
						}
						if (GameCanvas.currentKey != 53 && GameCanvas.currentKey != -5)
							break;
						mapView.facing = 3;
						requestMode(4, true);
						return;
					}
					break;
				case 4:
					if (MazeGame.doorOpen[0]) {
						if (GameScreen.scoreTable.getCount(98) == 0) {
							assets.enterFunc(98, false);
							player.setState((byte) 0);
							return;
						}
						if (GameCanvas.currentKey != 53 && GameCanvas.currentKey != -5)
							break;
						mapView.facing = 0;
						requestMode(4, true);
					}
					break;
				case 5:
					if (MazeGame.doorOpen[1]) {
						if (GameScreen.scoreTable.getCount(98) == 0) {
							assets.enterFunc(98, false);
							player.setState((byte) 0);
							return;
						}
						if (GameCanvas.currentKey != 53 && GameCanvas.currentKey != -5)
							break;
						mapView.facing = 1;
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

	public final void markTask(int markedTask) {
		// Sets the task to state 1, accepts it, and restarts the flash from frame 0 for this task.
		taskStates[markedTask] = 1;
		TaskManager.acceptTask(markedTask);
		flashing = true;
		flashFrame = 0;
		this.markedTask = markedTask;
	}

	/**
	 * 0..4 map to 1..5, 5 to 7, 6 to 6, 7..10 to 1..4, and 11 to 9. 12 and above cycle through
	 * 5..8, and negatives give 0.
	 */
	private static byte toFrameIndex(int index) {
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
	 * Indices 0..5 give 125. From 6 on, the base is 500 on multiples of 6 and 250 otherwise,
	 * multiplied by MazeGame.pow(2, index / 6 - 1).
	 */
	private static int getDelay(int index) {
		if (index / 6 == 0)
			return 125;
		return (index % 6 == 0 ? 500 : 250) * MazeGame.pow(2, index / 6 - 1);
	}
}
