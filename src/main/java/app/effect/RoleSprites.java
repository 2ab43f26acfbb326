/*
 * Keeps role, skill, NPC and effect sprite banks in static fields, loads them in batches picked by
 * a stage or set number, and hands them out by numeric index through getSprite. The loaders mostly
 * follow one pattern: build a BinImageBank, close its stream, decode frames with loadFrame or
 * loadImage, prime related groups in the shared roleGroups cache with resetGroup, then drop raw
 * data with clearData. releaseAll frees part of the banks again. roleGroups exists only after the
 * first RoleSprites is constructed, so that must come before any loader that calls resetGroup.
 */
package app.effect;

import javax.microedition.lcdui.Graphics;

import app.game.map.MapView;
import app.game2.GameHost;
import app.game2.GameScreen;
import app.game2.HudPainter;
import app.graphics.SpriteDraw;
import app.sprite.BinImageBank;

public class RoleSprites {
	/**
	 * Shared group cache over "roledata" with 40 slots, built by the first constructor call; every
	 * resetGroup call below goes through it.
	 */
	public static GroupLoader roleGroups;
	public static BinImageBank weapon;
	public static BinImageBank player;
	public static BinImageBank mapMisc;
	/**
	 * The private banks can be reached from outside only through getSprite.
	 */
	private static BinImageBank skillRdjx;
	private static BinImageBank skillRdxw;
	private static BinImageBank skillRpln;
	public static BinImageBank roleMisc;
	public static BinImageBank enemyPublic;
	public static BinImageBank rolePp;
	private static BinImageBank roleHjingl;
	private static BinImageBank roleAnfashi;
	public static BinImageBank roleManli;
	public static BinImageBank roleManniu;
	public static BinImageBank roleKl;
	public static BinImageBank roleZhuits;
	public static BinImageBank roleDatianshi;
	public static BinImageBank roleLuxifa;
	private static BinImageBank roleTrer;
	public static BinImageBank roleDiyu;
	private static BinImageBank roleQiheizhihun;
	private static BinImageBank npc;
	public static BinImageBank playerFs;
	public static BinImageBank playerQs;
	private static BinImageBank roleIce;
	public static BinImageBank head;
	/**
	 * Counts drawRole calls since startAnimation; the animation ends once it passes 20.
	 */
	private int frameIndex = 0;
	/**
	 * Set by startAnimation and read by drawRole to pick a 16x14 cell; the first cell is 1.
	 */
	private int slot;
	private boolean active = false;
	protected int direction;
	/**
	 * effectActive and effectFrame are driven only by startEffect and tickEffect.
	 */
	private static boolean effectActive = false;
	private static int effectFrame = 0;
	/**
	 * drawPending and drawCount are driven only by armFlash and drawOverlay.
	 */
	private static boolean drawPending = false;
	private static int drawCount = 0;
	public static GameHost owner;
	public int depth;
	public int posX;
	public int posY;
	public static int modeA = 2;
	public static int modeB = 3;
	public static int modeC = 4;
	/**
	 * Sets drawPending whatever armed holds and restarts drawCount, so drawOverlay paints on its
	 * next two calls and then stops.
	 */
	public static void armFlash(boolean armed) {
		drawPending = true;
		drawCount = 0;
	}

	/**
	 * roleGroups is created only when still null, so later instances reuse the same cache and its
	 * loaded groups.
	 */
	RoleSprites() {
		if (roleGroups == null) {
			roleGroups = new GroupLoader("roledata", 40);
		}
	}

	/**
	 * Returns the bank for an index, or null for indices with no case (22 to 29, 31 to 39, above
	 * 45, negatives) and for banks not loaded yet or already freed by releaseAll. Indices 5, 11,
	 * 16, 21 and 41 create their bank on demand when it is null; if that throws, the trace is
	 * printed and the field, possibly still null, is returned.
	 */
	public static BinImageBank getSprite(int index) {
		switch (index) {
			case 0:
				return player;
			case 1:
				return skillRdjx;
			case 2:
				return skillRdxw;
			case 3:
				return skillRpln;
			case 4:
				return rolePp;
			case 5:
				try {
					// A bank already built by loadStage wins over this one; the on-demand path
					// passes 15 as the second size argument where loadStage passes 45.
					if (roleHjingl == null) {
						roleHjingl = new BinImageBank("rolehjingl", 15, 15);
						roleHjingl.closeStream();
					}
				} catch (Exception ex) {
					ex.printStackTrace();
				}

				return roleHjingl;
			case 6:
				return roleAnfashi;
			case 7:
				return roleManli;
			case 8:
				return roleManniu;
			case 9:
				return roleKl;
			case 10:
				return roleZhuits;
			case 11:
				try {
					if (roleDatianshi == null) {
						// loadRoleExtras builds this bank with 76 as the second argument;
						// whichever call runs first decides which bank stays.
						roleDatianshi = new BinImageBank("roledatianshi", 38, 38);
						roleDatianshi.closeStream();
					}
				} catch (Exception ex) {
					ex.printStackTrace();
				}

				return roleDatianshi;
			case 12:
				return roleLuxifa;
			case 13:
				return roleTrer;
			case 14:
				return roleDiyu;
			case 15:
				return roleQiheizhihun;
			case 16:
				try {
					if (npc == null) {
						npc = new BinImageBank("npc", 81, 81);
						npc.closeStream();
					}
				} catch (Exception ex) {
					ex.printStackTrace();
				}

				return npc;
			case 17:
				return playerFs;
			case 18:
				return playerQs;
			case 19:
				return enemyPublic;
			case 20:
				return roleMisc;
			case 21:
				try {
					if (roleIce == null) {
						roleIce = new BinImageBank("roleice", 10, 10);
						roleIce.closeStream();
					}
				} catch (Exception ex) {
					ex.printStackTrace();
				}

				return roleIce;
			case 30:
				return mapMisc;
			case 40:
				return GameScreen.fengmianSprites;
			case 41:
				try {
					if (GameScreen.mainMenuSprites == null) {
						GameScreen.mainMenuSprites = new BinImageBank("mainmenu", 30, 30);
						GameScreen.mainMenuSprites.closeStream();
					}
				} catch (Exception ex) {
					ex.printStackTrace();
				}

				return GameScreen.mainMenuSprites;
			case 42:
				return HudPainter.uiSheet;
			case 43:
				return GameScreen.kcSprites;
			case 44:
				return GameScreen.mapSprites;
			case 45:
				return GameScreen.kc2Sprites;
			default:
				return null;
		}
	}

	/**
	 * Restarts the animation from its first frame; calling it while one is running just starts
	 * over with the new slot.
	 */
	public final void startAnimation(int slotIndex) {
		frameIndex = 0;
		active = true;
		slot = slotIndex;
	}

	public final void drawRole(int x, int y) {
		if (!active) {
			return;
		} else {
			// Slots run four to a row: column (slot - 1) % 4 times 16 gives x, row (slot - 1) / 4
			// times 14 gives y. Slot 6 gives column 1 and row 1, so the cell at 16, 14 in frame
			// 19. Slot 0 gives a remainder of -1 in Java and so an x of -16.
			SpriteDraw.drawRegion(HudPainter.uiTwoSheet.loadFrame(19), x, y, (slot - 1) % 4 << 4, (slot - 1) / 4 * 14, 16, 14, 3);
			++frameIndex;
			// frameIndex reaches 21 on the 21st draw, so exactly 21 frames are drawn before the
			// animation stops.
			if (frameIndex > 20) {
				active = false;
			}

		}
	}

	/**
	 * Types 0–9 map to a base of 0–9. neutral adds 10 and alt adds 20, so type 1 with both flags
	 * gives 9 + 10 + 20 = 39. The other listed types return a fixed index whatever the flags.
	 * Unlisted types return 0, the same as type 3 with no flags.
	 */
	public static int statIndex(byte type, boolean neutral, boolean alt) {
		switch (type) {
			case 0:
                return 2 + (neutral ? 10 : 0) + (alt ? 20 : 0);
			case 1:
                return 9 + (neutral ? 10 : 0) + (alt ? 20 : 0);
			case 2:
                return 5 + (neutral ? 10 : 0) + (alt ? 20 : 0);
			case 3:
                return 0 + (neutral ? 10 : 0) + (alt ? 20 : 0);
			case 4:
                return 1 + (neutral ? 10 : 0) + (alt ? 20 : 0);
			case 5:
                return 4 + (neutral ? 10 : 0) + (alt ? 20 : 0);
			case 6:
                return 3 + (neutral ? 10 : 0) + (alt ? 20 : 0);
			case 7:
                return 6 + (neutral ? 10 : 0) + (alt ? 20 : 0);
			case 8:
                return 7 + (neutral ? 10 : 0) + (alt ? 20 : 0);
			case 9:
                return 8 + (neutral ? 10 : 0) + (alt ? 20 : 0);
			// The fixed results all lie from 40 to 52 and differ from each other. The flagged
			// results stay within 0 to 39, so the two ranges never overlap.
			case 10:
                return 50;
			case 11:
                return 51;
			case 12:
                return 44;
			case 13:
                return 40;
			case 14:
                return 46;
			case 17:
                return 47;
			case 18:
                return 48;
			case 23:
                return 43;
			case 24:
				return 52;
			case 28:
                return 49;
			default:
				return 0;
		}
	}

	// Tile index under a pixel position, or -1 when it lies outside the map.
	public static int tileIndex(int x, int y) {
		if (x >= 0 && y >= 0 && x < MapView.mapW && y < MapView.mapH) {
			// Row-major: with 16-pixel tiles and 10 columns, pixel (40, 35) gives tile 2 + 2 * 10
			// = 22. A coordinate equal to mapW or mapH already counts as outside.
			return x / MapView.tileW + y / MapView.tileH * MapView.cols;
		} else {
			return -1;
		}
	}

	public static void startEffect() {
		effectActive = true;
		effectFrame = 0;
	}

	public static void tickEffect() {
		if (!effectActive) {
			return;
		}
		// After startEffect, the eighth tick sees effectFrame 7, clears effectActive and still
		// increments to 8; later ticks return at once.
		if (effectFrame > 6) {
			effectActive = false;
		}
		++effectFrame;
	}

	/**
	 * Stages build on each other: stage 2 decodes npc as created in stage 1, and stage 3 needs
	 * roleGroups. Stage numbers without a case do nothing.
	 */
	public static void loadStage(int stage) {
		switch (stage) {
			case 0:
				player = new BinImageBank("player", 123, 246);
				player.closeStream();
				break;
			case 1:
				playerFs = new BinImageBank("playerfs", 36, 36);
				playerFs.closeStream();
				playerQs = new BinImageBank("playerqs", 58, 58);
				playerQs.closeStream();
				roleIce = new BinImageBank("roleice", 10, 10);
				roleIce.closeStream();
				roleLuxifa = new BinImageBank("roleluxifa", 23, 69);
				roleLuxifa.closeStream();

				// Decodes every one of the 23 frames now; unlike the other preloaded banks, this
				// one keeps its data because clearData is not called.
				for (int i = 0; i < 23; ++i) {
					roleLuxifa.loadFrame(i);
				}

				npc = new BinImageBank("npc", 81, 81);
				npc.closeStream();
				break;
			case 2:
				for (int i = 0; i < 81; ++i) {
					npc.loadFrame(i);
				}

				// clearData comes after the loop so that all 81 frames are decoded while the data
				// is still held.
				npc.clearData();
				break;
			case 3:
				roleMisc = new BinImageBank("rolemisc", 14, 14);
				roleMisc.closeStream();
				roleHjingl = new BinImageBank("rolehjingl", 15, 45);
				roleHjingl.closeStream();

				for (int i = 0; i < 15; ++i) {
					roleHjingl.loadFrame(i);
					// Each frame is also loaded as an image keyed by the icon id that
					// GameScreen.mapIconId returns for 4.
					roleHjingl.loadImage(i, (byte) GameScreen.mapIconId((byte) 4));
				}

				// resetGroup loads each group through loadGroup, making it the current one and
				// clearing its weapon, then applies mode 0. A group already cached is not reread.
				roleGroups.resetGroup(160, 0);
				roleGroups.resetGroup(159, 0);
				roleHjingl.clearData();
				break;
			case 4:
				weapon = new BinImageBank("wuqi", 29, 29);
				weapon.closeStream();
				for (int i = 0; i < 29; ++i) {
					weapon.loadFrame(i);
				}

				weapon.clearData();
				break;
			case 5:
				mapMisc = new BinImageBank("mapmisc", 16, 16);
				mapMisc.closeStream();

				for (int i = 0; i < 16; ++i) {
					mapMisc.loadFrame(i);
				}

				mapMisc.clearData();
				head = new BinImageBank("tou", 15, 15);
				head.closeStream();

				for (int i = 0; i < 15; ++i) {
					head.loadFrame(i);
				}

				head.clearData();
		}
	}

	/**
	 * Frees and nulls only the banks checked here. player, weapon, mapMisc, roleMisc, head, npc,
	 * roleHjingl, roleDatianshi and roleIce stay loaded, and getSprite returns null for the freed
	 * ones until a loader runs again.
	 */
	public static void releaseAll() {
		if (skillRdjx != null) {
			skillRdjx.release();
			skillRdjx = null;
		}

		if (skillRdxw != null) {
			skillRdxw.release();
			skillRdxw = null;
		}

		if (skillRpln != null) {
			skillRpln.release();
			skillRpln = null;
		}

		if (enemyPublic != null) {
			enemyPublic.release();
			enemyPublic = null;
		}

		if (rolePp != null) {
			rolePp.release();
			rolePp = null;
		}

		if (roleAnfashi != null) {
			roleAnfashi.release();
			roleAnfashi = null;
		}

		if (roleManli != null) {
			roleManli.release();
			roleManli = null;
		}

		if (roleManniu != null) {
			roleManniu.release();
			roleManniu = null;
		}

		if (roleKl != null) {
			roleKl.release();
			roleKl = null;
		}

		if (roleZhuits != null) {
			roleZhuits.release();
			roleZhuits = null;
		}

		if (roleTrer != null) {
			roleTrer.release();
			roleTrer = null;
		}

		if (roleDiyu != null) {
			roleDiyu.release();
			roleDiyu = null;
		}

		if (roleQiheizhihun != null) {
			roleQiheizhihun.release();
			roleQiheizhihun = null;
		}

		if (playerFs != null) {
			playerFs.release();
			playerFs = null;
		}

		if (playerQs != null) {
			playerQs.release();
			playerQs = null;
		}

		if (roleLuxifa != null) {
			roleLuxifa.release();
			roleLuxifa = null;
		}

	}

	/**
	 * Needs roleMisc from stage 3 and player from stage 0; either still being null throws here.
	 */
	public static void updateSprites() {
		roleMisc.resetCache();
		player.resetCache();
	}

	public static void loadRoleExtras() {
		// One try covers all three banks, so a failure skips the banks after it while those before
		// it stay assigned.
		try {
			roleDiyu = new BinImageBank("rolediyu", 33, 66);
			roleDiyu.closeStream();
			roleDatianshi = new BinImageBank("roledatianshi", 38, 76);
			roleDatianshi.closeStream();
            enemyPublic = new BinImageBank("renemypublic", 14, 14);
			enemyPublic.closeStream();
		} catch (Exception ex) {
			ex.printStackTrace();
		}

	}

	/**
	 * Uses only roleMisc: frame 1 at the four corners and frame 0 at eight points along the edges,
	 * each SpriteDraw call with its own final argument. The first image goes through
	 * Graphics.drawImage with anchor 20, which is TOP plus LEFT in MIDP.
	 */
	public static void drawOverlay(Graphics graphics) {
		if (!drawPending) {
			return;
		}

		// drawCount is 1 on the first call after armFlash and 2 on the second, which clears
		// drawPending; both calls still paint.
		++drawCount;
		if (drawCount > 1) {
			drawPending = false;
		}

		graphics.drawImage(roleMisc.loadFrame(1), 0, 0, 20);
		SpriteDraw.drawImage(roleMisc.loadFrame(1), 168, 0, 2);
		SpriteDraw.drawImage(roleMisc.loadFrame(1), 0, 225, 1);
		SpriteDraw.drawImage(roleMisc.loadFrame(1), 168, 225, 3);
		SpriteDraw.drawImage(roleMisc.loadFrame(0), 130, 255, 0);
		SpriteDraw.drawImage(roleMisc.loadFrame(0), 82, 255, 2);
		SpriteDraw.drawImage(roleMisc.loadFrame(0), 130, 0, 1);
		SpriteDraw.drawImage(roleMisc.loadFrame(0), 82, 0, 3);
		SpriteDraw.drawImage(roleMisc.loadFrame(0), 0, 114, 7);
		SpriteDraw.drawImage(roleMisc.loadFrame(0), 0, 179, 5);
		SpriteDraw.drawImage(roleMisc.loadFrame(0), 175, 114, 6);
		SpriteDraw.drawImage(roleMisc.loadFrame(0), 175, 179, 4);
	}

	/**
	 * Set 1 and numbers without a case load nothing. Some sets create banks without decoding
	 * frames or resetting groups, and some skip clearData, so what is decoded differs between sets
	 * that share a bank.
	 */
	public static void loadRoleSprites(int set) {
		switch (set) {
			case 0:
				rolePp = new BinImageBank("rolepp", 23, 46);
				rolePp.closeStream();

				for (int i = 0; i < 23; ++i) {
					rolePp.loadFrame(i);
				}

				roleGroups.resetGroup(323, 0);
				roleGroups.resetGroup(322, 0);
				rolePp.clearData();
				roleQiheizhihun = new BinImageBank("roleqiheizhihun", 32, 64);
				roleQiheizhihun.closeStream();

				for (int i = 0; i < 32; ++i) {
					roleQiheizhihun.loadFrame(i);
				}

				roleGroups.resetGroup(388, 0);
				roleGroups.resetGroup(389, 0);
				roleQiheizhihun.clearData();
				break;
			case 1:
				break;
			case 2:
				skillRpln = new BinImageBank("rpln", 12, 24);
				skillRpln.closeStream();

				for (int i = 0; i < 12; ++i) {
					skillRpln.loadFrame(i);
				}

				roleGroups.resetGroup(322, 0);
				roleGroups.resetGroup(323, 0);
				skillRpln.clearData();
				skillRdjx = new BinImageBank("rdjx", 22, 44);
				skillRdjx.closeStream();

				for (int i = 0; i < 22; ++i) {
					skillRdjx.loadFrame(i);
				}

				roleGroups.resetGroup(101, 0);
				roleGroups.resetGroup(100, 0);
				skillRdjx.clearData();
				roleAnfashi = new BinImageBank("roleanfashi", 20, 40);
				roleAnfashi.closeStream();

				for (int i = 0; i < 20; ++i) {
					roleAnfashi.loadFrame(i);
				}

				roleGroups.resetGroup(37, 0);
				roleGroups.resetGroup(36, 0);
				roleAnfashi.clearData();
				break;
			case 3:
				roleAnfashi = new BinImageBank("roleanfashi", 20, 40);
				roleAnfashi.closeStream();

				for (int i = 0; i < 20; ++i) {
					roleAnfashi.loadFrame(i);
				}

				roleGroups.resetGroup(37, 0);
				roleGroups.resetGroup(36, 0);
				roleAnfashi.clearData();
				roleManli = new BinImageBank("rolemanli", 23, 46);
				roleManli.closeStream();

				for (int i = 0; i < 23; ++i) {
					roleManli.loadFrame(i);
				}

				roleGroups.resetGroup(280, 0);
				roleGroups.resetGroup(281, 0);
				roleManli.clearData();
				roleTrer = new BinImageBank("roletrer", 24, 48);
				roleTrer.closeStream();

				for (int i = 0; i < 24; ++i) {
					roleTrer.loadFrame(i);
				}

				roleGroups.resetGroup(441, 0);
				roleGroups.resetGroup(442, 0);
				roleTrer.clearData();
				break;
			case 4:
				// roleAnfashi and roleTrer are only created here; no frames are decoded and no
				// groups are primed for them.
				roleAnfashi = new BinImageBank("roleanfashi", 20, 40);
				roleAnfashi.closeStream();
				roleTrer = new BinImageBank("roletrer", 24, 48);
				roleTrer.closeStream();
				roleManniu = new BinImageBank("rolemanniu", 17, 34);
				roleManniu.closeStream();

				for (int i = 0; i < 17; ++i) {
					roleManniu.loadFrame(i);
				}

				roleGroups.resetGroup(514, 0);
				roleGroups.resetGroup(515, 0);
				roleManniu.clearData();
				roleZhuits = new BinImageBank("rolezhuits", 18, 36);
				roleZhuits.closeStream();

				for (int i = 0; i < 18; ++i) {
					roleZhuits.loadFrame(i);
				}

				roleGroups.resetGroup(553, 0);
				roleGroups.resetGroup(554, 0);
				roleZhuits.clearData();
				break;
			case 5:
				roleKl = new BinImageBank("rolekl", 13, 26);
				roleKl.closeStream();

				for (int i = 0; i < 13; ++i) {
					roleKl.loadFrame(i);
				}

				roleGroups.resetGroup(188, 0);
				roleGroups.resetGroup(189, 0);
				roleKl.clearData();
				skillRdxw = new BinImageBank("rdxw", 14, 28);
				skillRdxw.closeStream();

				for (int i = 0; i < 14; ++i) {
					skillRdxw.loadFrame(i);
				}

				roleGroups.resetGroup(125, 0);
				roleGroups.resetGroup(126, 0);
				skillRdxw.clearData();
				roleDiyu = new BinImageBank("rolediyu", 33, 66);
				roleDiyu.closeStream();

				// Only 14 of the bank's 33 frames are decoded, and its data is kept because
				// clearData is not called.
				for (int i = 0; i < 14; ++i) {
					roleDiyu.loadFrame(i);
				}

				roleGroups.resetGroup(78, 0);
				roleGroups.resetGroup(79, 0);
				// Three groups are primed for this bank where the other banks prime two.
				roleGroups.resetGroup(80, 0);
				break;
			case 6:
				rolePp = new BinImageBank("rolepp", 23, 46);
				rolePp.closeStream();

				for (int i = 0; i < 23; ++i) {
					// Each frame is loaded as an image for the icon id of 3; the data of rolePp
					// and roleQiheizhihun is kept because neither bank is cleared in this set.
					rolePp.loadImage(i, (byte) GameScreen.mapIconId((byte) 3));
				}

				roleGroups.resetGroup(322, 0);
				roleGroups.resetGroup(323, 0);
				roleQiheizhihun = new BinImageBank("roleqiheizhihun", 32, 64);
				roleQiheizhihun.closeStream();

				// The loop runs to 23 although this bank was created with 32 as its first size
				// argument.
				for (int i = 0; i < 23; ++i) {
					roleQiheizhihun.loadImage(i, (byte) GameScreen.mapIconId((byte) 13));
				}

				roleGroups.resetGroup(388, 0);
				roleGroups.resetGroup(389, 0);
				break;
			case 7:
				roleManli = new BinImageBank("rolemanli", 23, 46);
				roleManli.closeStream();

				// Only the first 12 of the 23 frames are loaded.
				for (int i = 0; i < 12; ++i) {
					roleManli.loadImage(i, (byte) GameScreen.mapIconId((byte) 6));
				}

				roleGroups.resetGroup(281, 0);
				roleGroups.resetGroup(282, 0);
				roleManli.clearData();
				skillRdjx = new BinImageBank("rdjx", 22, 44);
				skillRdjx.closeStream();

				for (int i = 0; i < 22; ++i) {
					skillRdjx.loadImage(i, (byte) GameScreen.mapIconId((byte) 0));
				}

				roleGroups.resetGroup(101, 0);
				roleGroups.resetGroup(100, 0);
				skillRdjx.clearData();
				roleTrer = new BinImageBank("roletrer", 24, 48);
				roleTrer.closeStream();

				for (int i = 0; i < 24; ++i) {
					roleTrer.loadImage(i, (byte) GameScreen.mapIconId((byte) 14));
				}

				roleGroups.resetGroup(440, 0);
				roleGroups.resetGroup(441, 0);
				// A second resetGroup on 441 finds it as the current group, so it only clears the
				// weapon and applies mode 0 again.
				roleGroups.resetGroup(441, 0);
				roleTrer.clearData();
				break;
			case 8:
				roleAnfashi = new BinImageBank("roleanfashi", 20, 40);
				roleAnfashi.closeStream();

				for (int i = 0; i < 20; ++i) {
					roleAnfashi.loadImage(i, (byte) GameScreen.mapIconId((byte) 5));
				}

				roleGroups.resetGroup(37, 0);
				roleGroups.resetGroup(36, 0);
				roleAnfashi.clearData();
				skillRpln = new BinImageBank("rpln", 12, 24);
				skillRpln.closeStream();

				for (int i = 0; i < 12; ++i) {
					skillRpln.loadImage(i, (byte) GameScreen.mapIconId((byte) 2));
				}

				roleGroups.resetGroup(322, 0);
				roleGroups.resetGroup(323, 0);
				skillRpln.clearData();
				playerFs = new BinImageBank("playerfs", 36, 36);
				playerFs.closeStream();
				playerQs = new BinImageBank("playerqs", 58, 58);
				playerQs.closeStream();
				break;
			case 9:
				roleManniu = new BinImageBank("rolemanniu", 17, 34);
				roleManniu.closeStream();

				for (int i = 0; i < 17; ++i) {
					roleManniu.loadImage(i, (byte) GameScreen.mapIconId((byte) 8));
				}

				roleGroups.resetGroup(514, 0);
				roleGroups.resetGroup(515, 0);
				roleManniu.clearData();
				roleZhuits = new BinImageBank("rolezhuits", 18, 36);
				roleZhuits.closeStream();

				for (int i = 0; i < 18; ++i) {
					roleZhuits.loadImage(i, (byte) GameScreen.mapIconId((byte) 7));
				}

				roleGroups.resetGroup(553, 0);
				roleGroups.resetGroup(554, 0);
				roleZhuits.clearData();
				break;
			case 10:
				roleKl = new BinImageBank("rolekl", 13, 26);
				roleKl.closeStream();
				skillRdxw = new BinImageBank("rdxw", 14, 28);
				skillRdxw.closeStream();
				roleLuxifa = new BinImageBank("roleluxifa", 23, 69);
				roleLuxifa.closeStream();
				roleManli = new BinImageBank("rolemanli", 23, 46);
				roleManli.closeStream();
				// Only frame 22 of roleManli is decoded; the other banks in this set are created
				// without decoding anything.
				roleManli.loadFrame(22);
				roleZhuits = new BinImageBank("rolezhuits", 18, 36);
				roleZhuits.closeStream();
				roleManniu = new BinImageBank("rolemanniu", 17, 34);
				roleManniu.closeStream();
				// This set and set 11 pass 33 as the second size argument, where set 5 and
				// loadRoleExtras pass 66.
				roleDiyu = new BinImageBank("rolediyu", 33, 33);
				roleDiyu.closeStream();

				for (int i = 0; i < 14; ++i) {
					roleDiyu.loadFrame(i);
				}

				roleDiyu.clearData();
				break;
			case 11:
				roleLuxifa = new BinImageBank("roleluxifa", 23, 69);
				roleLuxifa.closeStream();
				roleManli = new BinImageBank("rolemanli", 23, 46);
				roleManli.closeStream();
				roleManli.loadFrame(22);
				roleManli.clearData();
				roleDiyu = new BinImageBank("rolediyu", 33, 33);
				roleDiyu.closeStream();

				for (int i = 0; i < 14; ++i) {
					roleDiyu.loadFrame(i);
				}

				roleDiyu.clearData();
				roleManniu = new BinImageBank("rolemanniu", 17, 34);
				roleManniu.closeStream();

				for (int i = 0; i < 17; ++i) {
					roleManniu.loadImage(i, (byte) GameScreen.mapIconId((byte) 8));
				}

				roleGroups.resetGroup(514, 0);
				roleGroups.resetGroup(515, 0);
				roleManniu.clearData();
				roleZhuits = new BinImageBank("rolezhuits", 18, 36);
				roleZhuits.closeStream();

				for (int i = 0; i < 18; ++i) {
					roleZhuits.loadImage(i, (byte) GameScreen.mapIconId((byte) 7));
				}

				roleGroups.resetGroup(553, 0);
				roleGroups.resetGroup(554, 0);
				roleZhuits.clearData();
		}

	}
}
