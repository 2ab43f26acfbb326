/*
 * Simulates one map figure as a state machine driven by a byte state and a per-state tick counter,
 * and draws it. Each unfrozen update picks a sprite frame from kind and state and may spawn battle
 * effects or tint the screen. It then applies the timed state transitions, counts down the active
 * and flash timers, advances stateTime and moves the figure over the tile map. Callers steer
 * combat from outside through tryAggro, tryAttack, canStrike, takeDamage and rollDodge. The first
 * entry into state 4 rolls a drop into the six shared mapView drop lists and adds the score bonus
 * to the player's experience. The static flags frozen, physicsDisabled, showPanel, the tint and
 * the one-shot target are shared by all creatures and are read by update, render, drawStatusPanel
 * and drawEffect.
 */
package app.effect;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import app.game.GameCanvas;
import app.game2.GameHost;
import app.game2.GameScreen;
import app.game2.HudPainter;
import app.game2.IntList;
import app.game2.LevelData;
import app.game2.MazeGame;
import app.game2.TaskManager;
import app.game2.Trig;
import app.graphics.SpriteDraw;
import app.game.map.MapView;
import app.sprite.BinImageBank;

/**
 * An enemy or neutral figure on the map, advanced by update and drawn by render. posX holds its
 * horizontal position and posY its vertical one, as the constructors store x and y there. direction
 * is the walking direction.
 */
public final class Creature extends RoleSprites {
	/**
	 * Set to false by the four-argument constructor and true by the five-argument one. render uses
	 * it to choose the tinted shadow from uiTwoSheet over the plain frame 111, and setupStats
	 * passes it on as alt.
	 */
	private boolean useAltSprite;
	/**
	 * Current state number; setState is the only method that writes it, and each write also resets
	 * stateTime to 0.
	 */
	private byte state;
	/**
	 * Ticks spent in the current state. update increments it after checkStateTransition, so a
	 * state entered during update is first animated with stateTime 1, while a state set from
	 * outside update is first animated with 0.
	 */
	private int stateTime;
	/**
	 * The kind used for frames, reach, timing and behaviour. The constructors copy initialKind
	 * into it and then remap values such as 30 to base kinds such as 3.
	 */
	private byte kind;
	/**
	 * The constructor argument, kept unchanged; setupStats reads it for 23 and 24, and the
	 * quest-drop branch of setState switches on it.
	 */
	private byte initialKind;
	/**
	 * kind after the constructor's remap, passed to setupStats as statKind.
	 */
	private byte baseKind;
	/**
	 * roleGroups group index chosen by update for render; 0 when the current kind and state choose
	 * no animation.
	 */
	private int frame;
	private boolean facingRight;
	/**
	 * Multiplier for the walk step and the walked count; no method here changes it from 1.
	 */
	private int speedScale = 1;
	/**
	 * Distance counted in walking frame selection; checkStateTransition ends the walk once it
	 * exceeds walkLength.
	 */
	private int walked = 0;
	/**
	 * Target walk distance rolled in idle state 0: 24, 48, 72 or 0.
	 */
	private int walkLength = 0;
	/**
	 * Left bound for posX; moveAlongGround keeps posX at least minX + 20.
	 */
	private int minX;
	/**
	 * Right bound for posX; moveAlongGround keeps posX at most maxX - 20.
	 */
	private int maxX;
	/**
	 * Reset to 0 by takeDamage; only the accessors read or change it otherwise.
	 */
	private int comboCount = 0;
	/**
	 * Damage of the most recent takeDamage call.
	 */
	private int lastHit = 0;
	/**
	 * Set by takeDamage and cleared only through setHitFlag by the caller.
	 */
	private boolean hitFlag = false;
	/**
	 * Palette or overlay index passed to drawGroupFrame each render; the blink in states 3 and 5
	 * alternates it between 0 and -1.
	 */
	private int overlayFrame;
	/**
	 * Colour palette set by setCostume, -1 for none. overlayFrame returns to it every tick.
	 */
	private int costume = -1;
	/**
	 * Selects the delay from getStateDelay for the active countdown and the warning overlay; set
	 * to -1 when the countdown runs out, which maps to the default delay 10.
	 */
	private byte tier;
	/**
	 * Ticks counted while active and not in state 7; cleared whenever setActive(false) runs.
	 */
	private int countdown;
	/**
	 * Set by activatePanel and cleared after getStateDelay(tier) ticks by update or on leaving
	 * state 7.
	 */
	private boolean active = false;
	/**
	 * Rolled once in setupStats between two LevelData bounds, or between 306 and 490 for kinds 16,
	 * 20 and 22.
	 */
	private int attack;
	/**
	 * Reduced by takeDamage and set to 0 by kill; it can go below 0 and nothing here clamps it.
	 */
	private int hp;
	/**
	 * Experience added to the player once, when setState first enters state 4.
	 */
	private int scoreBonus;
	/**
	 * Value stored in the drop row when the fourth drop weight wins the roll in setState.
	 */
	private int dropValue;
	/**
	 * rollDodge succeeds when randomMask(99) is at most this value; 5 by default and 0 for kinds
	 * 16, 20 and 22.
	 */
	private int dodgeChance = 5;
	/**
	 * hp captured at the end of setupStats; drawStatusPanel uses it as the bar maximum against
	 * totalDamage.
	 */
	private int initialHp;
	private boolean dodged;
	/**
	 * Sum of all damage passed to takeDamage, shown against initialHp in the status panel.
	 */
	private int totalDamage = 0;
	/**
	 * The six weights below are cumulative thresholds compared in order against one
	 * randomMask(999) roll in setState; for kinds 16, 20 and 22 setupStats leaves all of them at
	 * 0.
	 */
	private int coinWeight;
	private int potionWeight;
	private int shieldWeight;
	private int keyWeight;
	private int bombWeight;
	private int trapWeight;
	/**
	 * While true, update counts flashTimer up and clears this once flashTimer exceeds
	 * flashDuration.
	 */
	private boolean flashing = false;
	private int flashDuration = 20;
	private int flashTimer = 0;
	/**
	 * Row into the LevelData stat and drop tables, computed by RoleSprites.statIndex in
	 * setupStats.
	 */
	private int typeIndex;
	/**
	 * Label from LevelData; stays null for kinds 16, 20 and 22, whose branch in setupStats does
	 * not set it.
	 */
	private String nameText;
	/**
	 * Set when activatePanel opens the hidden panel; cleared only through clearSpawnPending.
	 */
	private boolean spawnPending = false;
	/**
	 * Panel width; drawStatusPanel places the panel at x = 240 - 56 = 184.
	 */
	private static int hudWidth = 56;
	/**
	 * Counts drawStatusPanel calls since activatePanel opened the panel; the panel hides once it
	 * passes 30.
	 */
	private static int flashCount = 0;
	/**
	 * Shared by all creatures; only one status panel is shown at a time, for whichever creature
	 * the caller passes.
	 */
	public static boolean showPanel;
	/**
	 * Neutral creatures are drawn with the map icon palette of their kind and only drop quest
	 * items if the quest for kind 0 is running.
	 */
	private boolean isNeutral;
	/**
	 * Ticks in state 8 before the attack state starts; kinds not listed in checkStateTransition
	 * keep the previous value, 0 at first.
	 */
	private int attackDelay;
	/**
	 * Cache written by getHorizReach; kinds 17, 18, 19 and 28 return without updating it.
	 */
	private int horizReach;
	private int vertReach;
	/**
	 * Static target shared by all creatures, written by setTarget only while wantsTarget is
	 * raised.
	 */
	private static int targetX;
	private static int targetY;
	/**
	 * Raised by a kind 10 creature at stateTime 30 of its state 2 or 13 and cleared by the next
	 * setTarget call.
	 */
	private static boolean wantsTarget;
	/**
	 * While true, update does nothing for every creature, so stateTime, frames and positions stay
	 * as they are.
	 */
	private static boolean frozen = false;
	/**
	 * While true, update skips moveAlongGround for every creature.
	 */
	private static boolean physicsDisabled;
	/**
	 * Once set by lockAi, idle creatures never start a walk; no method here clears it.
	 */
	private boolean aiLocked;
	/**
	 * Set by flashScreen and read by drawEffect; this class never sets it back to false.
	 */
	public static boolean tintActive = false;
	private static int tintColor;
	/**
	 * Incremented once per render while bubbles are visible; it makes neighbouring bubbles
	 * alternate between groups 482 and 483.
	 */
	private int bubbleCounter = 0;
	/**
	 * Bubble angles kept as strings in an IntList; filled by kind 10 and 11 attacks and cleared
	 * when the kind 10 states end.
	 */
	private IntList bubbles = new IntList();
	private boolean bubbleVisible = false;
	private boolean bubbleExpired = false;
	/**
	 * Ticks per animation frame. Every branch sets it to 1 or 2, so the divisions in frame
	 * selection and canStrike never divide by zero.
	 */
	private int frameDivisor = 1;
	/**
	 * Frames in the current animation; frameCount * frameDivisor is the tick length used by the
	 * hold checks and by checkStateTransition.
	 */
	private int frameCount = 0;
	/**
	 * Added to posY only when drawing in state 14.
	 */
	private int drawYOffset = 0;
	/**
	 * Set from outside and drawn by render for three calls before it clears itself.
	 */
	private boolean burstActive;
	private boolean warningActive;
	private int burstTimer;
	private int warningTimer;
	/**
	 * Array length for the particle burst; allocateParticles sizes the arrays from it, so it must
	 * be set before that call.
	 */
	private int particleCount = 9;
	private int[] particleX;
	private int[] particleY;
	private int[] particleAngle;
	private int[] particleFrame;
	/**
	 * Passed with each particle angle to Trig.cos and Trig.sin for every drawParticles call that
	 * moves the particle.
	 */
	private int particleSpeed = 12;
	private boolean[] particleAlive;
	/**
	 * True while a burst is running; setState only starts a new burst when it is false.
	 */
	private boolean particlesInit = false;
	/**
	 * Horizontal and vertical aggro distances, written by tryAggro for the current kind; kinds not
	 * listed there keep older values.
	 */
	private int hitRangeX;
	private int hitRangeY;
	/**
	 * A disabled creature never starts a walk and never ends one.
	 */
	private boolean disabled = false;

	/**
	 * Restarts the flash from 0, so update clears it on the 21st tick with flashDuration 20.
	 */
	public final void startFlash() {
		this.flashing = true;
		this.flashTimer = 0;
	}

	/**
	 * Fills the combat stats and drop weights from the LevelData row for this creature.
	 * initialKinds 23 and 24 keep their own row index, and all other kinds use statKind. It must
	 * run after the remap in the constructor, since the kind switch below uses the remapped value.
	 */
	private void setupStats(
			byte statKind,
			boolean neutral,
			boolean alt) {
		this.typeIndex = RoleSprites
				.statIndex(
						this.initialKind != 24 && this.initialKind != 23 ? statKind : this.initialKind, neutral, alt);
		// Kinds 16, 20 and 22 get fixed stats and no LevelData row values, so their drop weights,
		// name and drop arguments stay at their defaults.
		switch (statKind) {
			case 16:
			case 20:
			case 22:
				GameCanvas.randomRange(40, 45);
				this.attack = GameCanvas.randomRange(306, 490);
				this.hp = 20;
				this.scoreBonus = 0;
				this.dropValue = 0;
				this.totalDamage = 0;
				this.dodgeChance = 0;
				break;
			default:
				GameCanvas
						.randomRange(
								LevelData.bytes1[this.typeIndex], LevelData.bytes2[this.typeIndex]);
				this
						.attack = GameCanvas
								.randomRange(
										LevelData.shorts1[this.typeIndex], LevelData.shorts2[this.typeIndex]);
				this
						.hp = LevelData.ints1[this.typeIndex];
				this.scoreBonus = LevelData.ints2[this.typeIndex];
				this
						.dropValue = GameCanvas
								.randomRange(
										LevelData.shorts3[this.typeIndex], LevelData.shorts4[this.typeIndex]);
				this.totalDamage = 0;
				this.dodgeChance = 5;
				// Four of the weights are stored tenfold against the roll range in setState: a
				// table byte of 5 gives a weight of 50.
				this.coinWeight = LevelData.bytes5[this.typeIndex] * 10;
				this.potionWeight = LevelData.bytes7[this.typeIndex] * 10;
				this.shieldWeight = LevelData.shorts5[this.typeIndex];
				this.keyWeight = LevelData.bytes9[this.typeIndex] * 10;
				this.bombWeight = LevelData.shorts6[this.typeIndex];
				this.trapWeight = LevelData.bytes12[this.typeIndex] * 10;
				this.nameText = LevelData.labels[this.typeIndex];
				break;
		}

		// initialHp is taken after both branches, so the panel bar always measures against the hp
		// set here.
		this.initialHp = this.hp;
	}

	/**
	 * Steps at most 6 per axis per call toward x, y without overshooting; from 100 toward 103 it
	 * lands on 103. Only horizontal movement changes facing, and direction is left as it was.
	 */
	public final void moveToward(
			int x,
			int y) {
		// The two horizontal checks run in turn; once the first has clamped posX to x, the second
		// finds them equal and does nothing, so one call never moves both ways.
		if (x > this.posX) {
			this.facingRight = true;
			this.posX += 6;
			if (this.posX > x) {
				this.posX = x;
			}
		}

		if (x < this.posX) {
			this.facingRight = false;
			this.posX -= 6;
			if (this.posX < x) {
				this.posX = x;
			}
		}

		if (this.posY > y) {
			this.posY -= 6;
			if (this.posY < y) {
				this.posY = y;
			}
		}

		if (this.posY < y) {
			this.posY += 6;
			if (this.posY > y) {
				this.posY = y;
			}
		}
	}

	/**
	 * Draws the shared status panel for the given creature when showPanel is set: a head portrait
	 * chosen by kind, bottom-right anchored at (184, 70), and a bar at y 63 comparing totalDamage
	 * with initialHp. Kinds 10 to 14 get the labelled bar and all others the progress bar with the
	 * highlight flag. Each call counts toward the 31 calls after which the panel hides itself.
	 */
	public static void drawStatusPanel(
			Creature creature,
			int index,
			String label,
			boolean highlight) {
		if (!showPanel) {
			return;
		}

		int x = 240 - hudWidth;
		int headIndex;
		Image image;
		// The head sheet order differs from kind order, so for example kind 0 uses head 2 and kind
		// 3 uses head 0. Kinds 17, 18 and 28 take images from uiSheet, and kinds without a case
		// get no portrait.
		switch (creature.kind) {
			case 0:
				headIndex = 2;
				image = head.loadFrame(headIndex);
				break;
			case 1:
				headIndex = 6;
				image = head.loadFrame(headIndex);
				break;
			case 2:
				headIndex = 3;
				image = head.loadFrame(headIndex);
				break;
			case 3:
				headIndex = 0;
				image = head.loadFrame(headIndex);
				break;
			case 4:
				headIndex = 1;
				image = head.loadFrame(headIndex);
				break;
			case 5:
				headIndex = 7;
				image = head.loadFrame(headIndex);
				break;
			case 6:
				headIndex = 4;
				image = head.loadFrame(headIndex);
				break;
			case 7:
				headIndex = 9;
				image = head.loadFrame(headIndex);
				break;
			case 8:
				headIndex = 8;
				image = head.loadFrame(headIndex);
				break;
			case 9:
				headIndex = 5;
				image = head.loadFrame(headIndex);
				break;
			case 10:
				headIndex = 13;
				image = head.loadFrame(headIndex);
				break;
			case 11:
			case 29:
				headIndex = 14;
				image = head.loadFrame(headIndex);
				break;
			case 12:
				headIndex = 12;
				image = head.loadFrame(headIndex);
				break;
			case 13:
				headIndex = 10;
				image = head.loadFrame(headIndex);
				break;
			case 14:
				headIndex = 11;
				image = head.loadFrame(headIndex);
				break;
			case 15:
			case 16:
			case 19:
			case 20:
			case 22:
				image = null;
				break;
			case 17:
				image = HudPainter.uiSheet.loadFrame(51);
				break;
			case 18:
				image = HudPainter.uiSheet.loadFrame(52);
				break;
			case 28:
				image = HudPainter.uiSheet.loadFrame(50);
				break;
			default:
				image = null;
				break;
		}

		if (image != null) {
			// Anchor 40 is Graphics.BOTTOM | Graphics.RIGHT, so the image ends at (184, 70).
			GameCanvas.graphics.drawImage(image, x, 70, 40);
		}

		switch (creature.kind) {
			case 10:
			case 11:
			case 12:
			case 13:
			case 14:
				// The label bar skips the highlight argument that the progress bar receives.
				owner.panel.drawLabeledBar(x, 63, creature.totalDamage, creature.initialHp, label);
				break;
			default:
				owner.panel.drawProgressBar(x, 63, creature.totalDamage, creature.initialHp, label, highlight);
				break;
		}

		// flashCount is reset to 0 by activatePanel and pre-incremented here, so the 31st call
		// still draws and then hides the panel.
		if (++flashCount > 30) {
			showPanel = false;
		}
	}

	/**
	 * Builds a creature at x, y. It remaps the initial kind, chooses the starting state, rolls a
	 * random facing, loads stats and particle arrays, and runs one update so frame is set before
	 * the first render.
	 */
	public Creature(
			byte initialKind,
			int x,
			int y,
			boolean neutral) {
		// initialKind keeps the raw argument for the stats and quest-drop lookups, while kind is
		// remapped below.
		this.initialKind = initialKind;
		this.kind = initialKind;
		this.posX = x;
		this.posY = y;
		this.useAltSprite = false;
		// initialKinds 23 to 40, apart from 27 and 38, are variants of base kinds: 30 becomes kind
		// 3, for example. Each case forces the neutral flag, true for all of them except 24; 28
		// keeps its kind and only becomes neutral. Any other value uses the neutral argument.
		switch (this.kind) {
			case 23:
				this.kind = 10;
				this.isNeutral = true;
				break;
			case 24:
				this.kind = 11;
				this.isNeutral = false;
				break;
			case 25:
				this.kind = 0;
				this.isNeutral = true;
				break;
			case 26:
				this.kind = 13;
				this.isNeutral = true;
				break;
			case 28:
				this.isNeutral = true;
				break;
			case 29:
				this.kind = 11;
				this.isNeutral = true;
				break;
			case 30:
				this.kind = 3;
				this.isNeutral = true;
				break;
			case 31:
				this.kind = 4;
				this.isNeutral = true;
				break;
			case 32:
				this.kind = 6;
				this.isNeutral = true;
				break;
			case 33:
				this.kind = 5;
				this.isNeutral = true;
				break;
			case 34:
				this.kind = 2;
				this.isNeutral = true;
				break;
			case 35:
				this.kind = 7;
				this.isNeutral = true;
				break;
			case 36:
				this.kind = 8;
				this.isNeutral = true;
				break;
			case 37:
				this.kind = 14;
				this.isNeutral = true;
				break;
			case 39:
				this.kind = 9;
				this.isNeutral = true;
				break;
			case 40:
				this.kind = 1;
				this.isNeutral = true;
				break;
			default:
				this.isNeutral = neutral;
		}

		this.baseKind = this.kind;
		// Kinds 15, 21, 27 and 38 start idle in state 0. All others start in state 9, whose seven
		// frames 46 to 52 play once before checkStateTransition sends them to state 0.
		switch (this.kind) {
			case 15:
			case 21:
			case 27:
			case 38:
				this
						.setState((byte) 0);
				break;
			default:
				this
						.setState((byte) 9);
		}

		// Walking bounds come from the map scroll limits at construction time; later changes to
		// MapView are not picked up.
		this.setBounds(MapView.scrollMinX, MapView.scrollMaxX);
		// direction mirrors facingRight: 2 when facing right, 0 when facing left.
		this.facingRight = GameCanvas.randomMask(1) == 1;
		this.direction = this.facingRight ? 2 : 0;
		// setupStats receives the constructor's neutral argument, not the isNeutral value forced
		// by the remap above.
		this.setupStats(this.baseKind, neutral, false);
		// The particle arrays must exist before any setState into states 3, 5 or 7 writes to them.
		this.allocateParticles();
		// Runs one tick so a frame is chosen before the first render. While frozen is set it does
		// nothing and frame stays 0.
		this.update();
	}

	/**
	 * Same setup as the other constructor, but render draws the alternate shadow and alt is passed
	 * to RoleSprites.statIndex.
	 */
	public Creature(
			byte initialKind,
			int x,
			int y,
			boolean neutral,
			boolean alt) {
		this.initialKind = initialKind;
		this.kind = initialKind;
		// This value is replaced after the remap below, where baseKind is assigned again from
		// kind.
		this.baseKind = initialKind;
		this.posX = x;
		this.posY = y;
		this.useAltSprite = true;
		switch (this.kind) {
			case 23:
				this.kind = 10;
				this.isNeutral = true;
				break;
			case 24:
				this.kind = 11;
				this.isNeutral = false;
				break;
			case 25:
				this.kind = 0;
				this.isNeutral = true;
				break;
			case 26:
				this.kind = 13;
				this.isNeutral = true;
				break;
			case 28:
				this.isNeutral = true;
				break;
			case 29:
				this.kind = 11;
				this.isNeutral = true;
				break;
			case 30:
				this.kind = 3;
				this.isNeutral = true;
				break;
			case 31:
				this.kind = 4;
				this.isNeutral = true;
				break;
			case 32:
				this.kind = 6;
				this.isNeutral = true;
				break;
			case 33:
				this.kind = 5;
				this.isNeutral = true;
				break;
			case 34:
				this.kind = 2;
				this.isNeutral = true;
				break;
			case 35:
				this.kind = 7;
				this.isNeutral = true;
				break;
			case 36:
				this.kind = 8;
				this.isNeutral = true;
				break;
			case 37:
				this.kind = 14;
				this.isNeutral = true;
				break;
			case 39:
				this.kind = 9;
				this.isNeutral = true;
				break;
			case 40:
				this.kind = 1;
				this.isNeutral = true;
				break;
			default:
				this.isNeutral = neutral;
		}

		this.baseKind = this.kind;
		switch (this.kind) {
			case 15:
			case 21:
			case 27:
			case 38:
				this
						.setState((byte) 0);
				break;
			default:
				this
						.setState((byte) 9);
		}

		this.setBounds(MapView.scrollMinX, MapView.scrollMaxX);
		this.facingRight = GameCanvas.randomMask(1) == 1;
		this.direction = this.facingRight ? 2 : 0;
		// Same as the four-argument constructor except that alt is true, so statIndex may select a
		// different LevelData row.
		this.setupStats(this.baseKind, neutral, true);
		this.allocateParticles();
		this.update();
	}

	/**
	 * The position is not checked here; the next moveAlongGround call pushes posX back inside the
	 * margins.
	 */
	public final void setPosition(int x, int y) {
		this.posX = x;
		this.posY = y;
	}

	private void setBounds(
			int min,
			int max) {
		this.minX = min;
		this.maxX = max;
	}

	/**
	 * True when the target lies in front of the creature: horizontally within getHorizReach
	 * (inclusive) and vertically strictly within getVertReach. Kinds 15, 19, 21, 27 and 38 never
	 * reach. Example for kind 0 at posX 100 facing left, target x 50: the gap is 50, within 60,
	 * and the target is on the facing side. A target at exactly posX fails both facing tests.
	 */
	private boolean isTargetInReach(
			int x,
			int y) {
		switch (this.kind) {
			case 15:
			case 19:
			case 21:
			case 27:
			case 38:
				return false;
			default:
				if (Math.abs(x - this.posX) <= this.getHorizReach()) {
					if (Math.abs(y - this.posY) < this.getVertReach()) {
						if (this.posX > x && !this.facingRight) {
							return true;
						}

						if (this.posX < x && this.facingRight) {
							return true;
						}
					}
				}

				return false;
		}
	}

	/**
	 * Starts the wind-up state 8 only from idle or walking; checkStateTransition later turns state
	 * 8 into attack state 2, or 10 for some kinds, after attackDelay ticks.
	 */
	public final void tryAttack(
			int x,
			int y) {
		if (this.state != 1 && this.state != 0) {
			return;
		}

		if (this.isTargetInReach(x, y)) {
			this.setState((byte) 8);
		}

	}

	/**
	 * Tells whether the current attack hits a target at x, y on this tick; only attack states 2
	 * and 10 can hit. Some kinds gate by time and then fall to isTargetInReach at the end, others
	 * return their own range test. Kinds without a case here, such as 1, 4 and 9, use
	 * isTargetInReach alone.
	 */
	public final boolean canStrike(
			int x,
			int y) {
		if (this.state != 2 && this.state != 10) {
			return false;
		}

		switch (this.kind) {
			case 0:
				if (this.stateTime < 6) {
					return false;
				}
				break;
			case 2:
				if (this.stateTime < 3) {
					return false;
				}
				break;
			case 3:
				// Kind 3 hits on exactly one tick, stateTime 6, so a caller that skips that tick
				// misses the strike.
				if (this.stateTime != 6) {
					return false;
				}
				break;
			case 5:
			case 7:
				// Kinds 5 and 7 use a box of 20 by 15 around the creature and ignore facing.
				if (Math.abs(x - this.posX) < 20) {
					if (Math.abs(y - this.posY) < 15) {
						return true;
					}
				}

				return false;
			case 6:
				// Kind 6 is a long-range shot: after stateTime 10 it hits up to 250 away within 20
				// vertically, in front only.
				if (this.stateTime <= 10) {
					return false;
				}

				if (Math.abs(x - this.posX) > 250) {
					return false;
				}

				if (Math.abs(y - this.posY) >= 20) {
					return false;
				}

				if (this.posX > x && !this.facingRight) {
					return true;
				}

				if (this.posX < x && this.facingRight) {
					return true;
				}

				return false;
			case 8:
				if (this.stateTime < 2) {
					return false;
				}
				break;
			case 10:
				switch (this.state) {
					case 10:
						// Kind 10 hits only in state 10, anywhere inside an 80 by 80 box around it
						// and with no facing test; its state 2 never hits here.
						if (Math.abs(x - this.posX) >= 80) {
							return false;
						}

						if (Math.abs(y - this.posY) >= 80) {
							return false;
						}

						return true;
				}

				return false;
			case 11:
				return false;
			case 12:
				if (this.state == 2) {
					if (this.stateTime / this.frameDivisor > 2) {
						// Kind 12 in state 2 hits a band from 45 to 80 away on either side, after
						// frame 2: a target 60 to the left with a vertical gap of 20 hits, one 30
						// away does not.
						if (x > this.posX && x - this.posX > 45 && x - this.posX < 80 || x < this.posX && this.posX - x > 45 && this.posX - x < 80) {
							if (Math.abs(y - this.posY) < 50) {
								return true;
							}
						}
					}
				}

				// In state 10 the band widens to 45..150, from tick 11 on.
				if (this.state == 10 && this.stateTime / this.frameDivisor > 10) {
					if (x > this.posX && x - this.posX > 45 && x - this.posX < 150 || x < this.posX && this.posX - x > 45 && this.posX - x < 150) {
						if (Math.abs(y - this.posY) < 50) {
							return true;
						}
					}
				}

				return false;
			case 13:
				switch (this.state) {
					case 2:
						// Kind 13 in state 2 reaches 50 in front and in state 10 reaches 200, both
						// within 40 vertically.
						if (Math.abs(x - this.posX) <= 50) {
							if (Math.abs(y - this.posY) < 40) {
								if (this.posX > x && !this.facingRight) {
									return true;
								}

								if (this.posX < x && this.facingRight) {
									return true;
								}
							}
						}
						break;
					case 10:
						if (Math.abs(x - this.posX) <= 200 && Math.abs(y - this.posY) < 40) {
							if (this.posX > x && !this.facingRight) {
								return true;
							}

							if (this.posX < x && this.facingRight) {
								return true;
							}
						}
				}

				return false;
			case 14:
				switch (this.state) {
					case 2:
						// Kind 14 reaches 70 after tick 6 in state 2 and 135 after tick 12 in
						// state 10.
						if (Math.abs(x - this.posX) <= 70 && Math.abs(y - this.posY) < 40 && this.stateTime / this.frameDivisor > 6) {
							if (this.posX > x && !this.facingRight) {
								return true;
							}

							if (this.posX < x && this.facingRight) {
								return true;
							}
						}
						break;
					case 10:
						if (Math.abs(x - this.posX) <= 135 && Math.abs(y - this.posY) < 40 && this.stateTime / this.frameDivisor > 12) {
							if (this.posX > x && !this.facingRight) {
								return true;
							}

							if (this.posX < x && this.facingRight) {
								return true;
							}
						}
				}

				return false;
			case 17:
			case 19:
				// Kinds 17 and 19 hit anything within 120 by 50 after tick 10, with no facing
				// test.
				if (this.stateTime / this.frameDivisor > 10 && Math.abs(x - this.posX) < 120 && Math.abs(y - this.posY) < 50) {
					return true;
				}

				return false;
			case 18:
				// Kind 18 hits close around itself during the first 10 ticks, pauses from tick 10
				// to 18, and then hits a ring from 45 to 150 away.
				if (this.stateTime / this.frameDivisor < 10) {
					if (Math.abs(x - this.posX) < 65 && Math.abs(y - this.posY) < 40) {
						return true;
					}
				} else if (this.stateTime / this.frameDivisor > 18) {
					if (x > this.posX && x - this.posX > 45 && x - this.posX < 150 || x < this.posX && this.posX - x > 45 && this.posX - x < 150) {
						if (Math.abs(y - this.posY) < 40) {
							return true;
						}
					}
				}

				return false;
			case 28:
				return false;
		}

		if (this.isTargetInReach(x, y)) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Stores the target only while a kind 10 creature has requested one at stateTime 30. Clearing
	 * wantsTarget makes this a one-shot capture, and the values are used at stateTime 32. Without
	 * a call in between, the previous target remains.
	 */
	public static void setTarget(
			int x,
			int y) {
		if (wantsTarget) {
			targetX = x;
			targetY = y;
			wantsTarget = false;
		}
	}

	/**
	 * Advances the creature by one tick unless it is in state 6 or all creatures are frozen. Steps
	 * run in a fixed order: overlay reset, kind-specific frame choice and effects, the state 4 and
	 * 9 overrides, transitions, the active countdown, the flash timer, the stateTime increment and
	 * ground movement. Frame choice must come first, because the transitions read the frameCount
	 * and frameDivisor it sets.
	 */
	public final void update() {
		if (this.state != 6) {
			if (!frozen) {
				// overlayFrame goes back to the costume palette (-1 when none is set) every tick.
				// Only the state 15 cases and the blink in checkStateTransition set it again, so
				// those overlays last exactly as long as the state that sets them.
				this.overlayFrame = this.costume;
				// Looping frames use base + stateTime / frameDivisor % frameCount. For kind 5
				// idle, with divisor 2 and count 8, stateTime 5 gives 38 + 2 = 40. One-shot states
				// hold their last frame once stateTime passes frameCount * frameDivisor - 1.
				switch (this.kind) {
					case 0:
					case 16:
						this.selectFramesE();
						break;
					case 1:
						this.selectFramesC();
						break;
					case 2:
						this.selectFramesB();
						break;
					case 3:
					case 20:
						this.selectFramesA();
						break;
					case 4:
						this.selectFramesD();
						break;
					case 5:
						this.frame = 0;
						switch (this.getState()) {
							case 0:
							case 8:
								this.frameDivisor = 2;
								this.frameCount = 8;
								this.frame = 38 + this.stateTime / this.frameDivisor % this.frameCount;
								break;
							case 1:
								this.frameDivisor = 2;
								this.frameCount = 8;
								this.frame = 38 + this.stateTime / this.frameDivisor % this.frameCount;
								// Walking states also feed walked here, which is how
								// checkStateTransition knows when the walk ends.
								this.walked += this.getMoveStep();
								break;
							case 2:
								this.frameDivisor = 2;
								this.frameCount = 5;
								this.frame = 24 + this.stateTime / this.frameDivisor % this.frameCount;
								// For kind 5 attacks this holds frame 28 from stateTime 10 on;
								// checkStateTransition keeps the state 10 ticks longer for kind 5.
								if (this.stateTime > this.frameCount * this.frameDivisor - 1) {
									this.frame = 24 + this.frameCount - 1;
								}

								// The kind 5 projectile appears on tick 9, 26 ahead of the
								// creature and 43 above it.
								if (this.stateTime == 9) {
									BattleEffects.spawn(22, this
											.facingRight
											? this.posX + 26
											: this.posX - 26, this.posY - 43, this.facingRight, -1);
								}
								break;
							case 3:
								this.frameDivisor = 2;
								this.frameCount = 9;
								this.frame = 29 + this.stateTime / this.frameDivisor % this.frameCount;
								if (this.stateTime > this.frameCount * this.frameDivisor - 1) {
									// The hold expression reduces to the last frame: with count 9
									// and divisor 2, 17 / 2 = 8 and 8 % 9 = 8, giving 37.
									this.frame = 29 + (this.frameCount * this.frameDivisor - 1) / this.frameDivisor % this.frameCount;
								}
								break;
							case 5:
							case 7:
								this.frameDivisor = 2;
								this.frameCount = 2;
								this.frame = 19 + this.stateTime / this.frameDivisor % this.frameCount;
								if (this.stateTime > this.frameCount * this.frameDivisor - 1) {
									this.frame = 19 + (this.frameCount * this.frameDivisor - 1) / this.frameDivisor % this.frameCount;
								}
						}
						break;
					case 6:
						this.frame = 0;
						switch (this.getState()) {
							case 0:
							case 8:
								this.frameDivisor = 1;
								this.frameCount = 8;
								this.frame = 291 + this.stateTime / this.frameDivisor % this.frameCount;
								break;
							case 1:
								this.frameDivisor = 1;
								this.frameCount = 8;
								this.frame = 283 + this.stateTime / this.frameDivisor % this.frameCount;
								this.walked += this.getMoveStep();
								break;
							case 2:
								this.frameDivisor = 2;
								this.frameCount = 16;
								this.frame = 259 + this.stateTime / this.frameDivisor % this.frameCount;
								if (this.stateTime > this.frameCount * this.frameDivisor - 1) {
									this.frame = 259 + this.frameCount - 1;
								}
								break;
							case 3:
							case 7:
								this.frameDivisor = 2;
								this.frameCount = 5;
								this.frame = 275 + this.stateTime / this.frameDivisor % this.frameCount;
								if (this.stateTime > this.frameCount * this.frameDivisor - 1) {
									this.frame = 275 + (this.frameCount * this.frameDivisor - 1) / this.frameDivisor % this.frameCount;
								}
								break;
							case 5:
								this.frameDivisor = 1;
								this.frameCount = 5;
								this.frame = 254 + this.stateTime / this.frameDivisor % this.frameCount;
								if (this.stateTime > this.frameCount * this.frameDivisor - 1) {
									this.frame = 254 + this.frameCount - 1;
								}
						}
						break;
					case 7:
						this.frame = 0;
						switch (this.state) {
							case 0:
							case 8:
								this.frameDivisor = 1;
								this.frameCount = 4;
								this.frame = 555 + this.stateTime / this.frameDivisor % this.frameCount;
								break;
							case 1:
								this.frameDivisor = 1;
								this.frameCount = 4;
								this.frame = 555 + this.stateTime / this.frameDivisor % this.frameCount;
								this.walked += 6 * this.speedScale;
								break;
							case 2:
								this.frameDivisor = 1;
								this.frameCount = 6;
								this.frame = 543 + this.stateTime / this.frameDivisor % this.frameCount;
								if (this.stateTime > this.frameCount * this.frameDivisor - 1) {
									this.frame = 543 + this.frameCount - 1;
								}

								// Kind 7 spawns effect 24 on tick 3, 25 ahead at body height.
								if (this.stateTime == 3) {
									BattleEffects.spawn(24, this
											.posX + (this.facingRight ? 25 : -25), this.posY, this.facingRight, -1);
								}
								break;
							case 3:
								this.frameDivisor = 1;
								this.frameCount = 6;
								this.frame = 549 + this.stateTime / this.frameDivisor % this.frameCount;
								if (this.stateTime > this.frameCount * this.frameDivisor - 1) {
									this.frame = 549 + (this.frameCount * this.frameDivisor - 1) / this.frameDivisor % this.frameCount;
								}
								break;
							case 5:
							case 7:
								this.frameDivisor = 1;
								this.frameCount = 6;
								this.frame = 529 + this.stateTime / this.frameDivisor % this.frameCount;
								if (this.stateTime > this.frameCount * this.frameDivisor - 1) {
									this.frame = 529 + this.frameCount - 1;
								}
						}
						break;
					case 8:
						this.frame = 0;
						switch (this.state) {
							case 0:
							case 8:
								this.frameDivisor = 1;
								this.frameCount = 4;
								this.frame = 525 + this.stateTime / this.frameDivisor % this.frameCount;
								break;
							case 1:
								this.frameDivisor = 1;
								this.frameCount = 9;
								this.frame = 516 + this.stateTime / this.frameDivisor % this.frameCount;
								this.walked += this.getMoveStep();
								break;
							case 2:
								this.frameDivisor = 1;
								this.frameCount = 8;
								this.frame = 499 + this.stateTime / this.frameDivisor % this.frameCount;
								if (this.stateTime > this.frameCount * this.frameDivisor - 1) {
									this.frame = 499 + this.frameCount - 1;
								}
								break;
							case 3:
							case 7:
								this.frameDivisor = 1;
								this.frameCount = 8;
								this.frame = 507 + this.stateTime / this.frameDivisor % this.frameCount;
								if (this.stateTime > this.frameCount * this.frameDivisor - 1) {
									this.frame = 507 + (this.frameCount * this.frameDivisor - 1) / this.frameDivisor % this.frameCount;
								}
								break;
							case 5:
								this.frameDivisor = 1;
								this.frameCount = 5;
								this.frame = 492 + this.stateTime / this.frameDivisor % this.frameCount;
								if (this.stateTime > this.frameCount * this.frameDivisor - 1) {
									this.frame = 492 + (this.frameCount * this.frameDivisor - 1) / this.frameDivisor % this.frameCount;
								}
						}
						break;
					case 9:
					case 22:
						this.frame = 0;
						switch (this.state) {
							case 0:
							case 8:
								this.frameDivisor = 2;
								this.frameCount = 8;
								this.frame = 190 + this.stateTime / this.frameDivisor % this.frameCount;
								break;
							case 1:
								this.frameDivisor = 2;
								this.frameCount = 8;
								this.frame = 190 + this.stateTime / this.frameDivisor % this.frameCount;
								this.walked += 6 * this.speedScale;
								break;
							case 2:
								this.frameDivisor = 2;
								this.frameCount = 5;
								this.frame = 179 + this.stateTime / this.frameDivisor % this.frameCount;
								if (this.stateTime > this.frameCount * this.frameDivisor - 1) {
									this.frame = 179 + this.frameCount - 1;
								}

								// Kinds 9 and 22 spawn effect 23 on tick 3, 18 ahead and 32 above.
								if (this.stateTime == 3) {
									BattleEffects.spawn(23, this
											.posX + (this.facingRight ? 18 : -18), this.posY - 32, this.facingRight, -1);
								}
								break;
							case 3:
								this.frameDivisor = 2;
								this.frameCount = 6;
								this.frame = 184 + this.stateTime / this.frameDivisor % this.frameCount;
								if (this.stateTime > this.frameCount * this.frameDivisor - 1) {
									this.frame = 184 + (this.frameCount * this.frameDivisor - 1) / this.frameDivisor % this.frameCount;
								}
								break;
							case 5:
							case 7:
								this.frameDivisor = 1;
								this.frameCount = 6;
								this.frame = 169 + this.stateTime / this.frameDivisor % this.frameCount;
								if (this.stateTime > this.frameCount * this.frameDivisor - 1) {
									this.frame = 169 + (this.frameCount * this.frameDivisor - 1) / this.frameDivisor % this.frameCount;
								}
						}
						break;
					case 10:
						// Bubbles are hidden by default each tick and only the attack states of
						// kind 10 below show them again.
						this.bubbleVisible = false;
						this.frame = 0;
						switch (this.state) {
							case 0:
							case 8:
							case 14:
								this.frameDivisor = 1;
								this.frameCount = 8;
								this.frame = 484 + this.stateTime / this.frameDivisor % this.frameCount;
								break;
							case 1:
								this.frameDivisor = 1;
								this.frameCount = 8;
								this.frame = 484 + this.stateTime / this.frameDivisor % this.frameCount;
								this.walked += 6 * this.speedScale;
								break;
							case 2:
								this.frameDivisor = 1;
								this.frameCount = 15;
								this.frame = 452 + this.stateTime / this.frameDivisor % this.frameCount;
								if (this.stateTime > this.frameCount * this.frameDivisor - 1) {
									// After the 15 frames it alternates the last two, 465 on odd
									// ticks and 466 on even ones: 452 + 14 - 1 at tick 15, then
									// 452 + 14 at tick 16.
									this.frame = 452 + this.frameCount - 1 - this.stateTime / this.frameDivisor % 2;
								}

								if (this.stateTime >= 3) {
									// From tick 3 the screen tint is set every tick, with the
									// colour 16385318 on ticks 4 and 6 and 0 on all others.
									flashScreen(this.stateTime == 4 || this.stateTime == 6 ? 16385318 : 0);
								}

								this.bubbleVisible = this.stateTime >= this.frameCount * this.frameDivisor;
								if (this.stateTime >= this.frameCount * this.frameDivisor) {
									// From tick 15 one bubble is added per tick at angle 240 +
									// (size + 1) * 30, so angles run 270, 300 up to 600 for twelve
									// bubbles. With twelve present, ticks after 35 mark them
									// expired and render then turns them.
									if (this.bubbles.size() < 12) {
										this.bubbles.add(240 + (this.bubbles.size() + 1) * 30);
									} else if (this.stateTime > 35) {
										this.bubbleExpired = true;
									}
								}

								// The target is requested on tick 30 and used on tick 32, so
								// callers have ticks 30 and 31 to pass it to setTarget.
								if (this.stateTime == 30) {
									wantsTarget = true;
								}

								if (this.stateTime == 32) {
									// Three effect 25 drops land around the stored target, each up
									// to 40 sideways and 230 to 290 above it, differing only in
									// the last argument -1, 2 and 4.
									BattleEffects.spawn(25, targetX + GameCanvas.randomRange(-40, 40), targetY - GameCanvas.randomRange(-30, 30) - 260, true, -1);
									BattleEffects.spawn(25, targetX + GameCanvas.randomRange(-40, 40), targetY - GameCanvas.randomRange(-30, 30) - 260, true, 2);
									BattleEffects.spawn(25, targetX + GameCanvas.randomRange(-40, 40), targetY - GameCanvas.randomRange(-30, 30) - 260, true, 4);
								}
								break;
							case 3:
								this.frameDivisor = 1;
								this.frameCount = 10;
								this.frame = 472 + this.stateTime / this.frameDivisor % this.frameCount;
								if (this.stateTime > this.frameCount * this.frameDivisor - 1) {
									this.frame = 472 + (this.frameCount * this.frameDivisor - 1) / this.frameDivisor % this.frameCount;
								}
								break;
							case 5:
							case 7:
								this.frameDivisor = 1;
								this.frameCount = 6;
								this.frame = 484;
								break;
							case 10:
								this.frameDivisor = 1;
								this.frameCount = 15;
								this.frame = 452 + this.stateTime / this.frameDivisor % this.frameCount;
								if (this.stateTime > this.frameCount * this.frameDivisor - 1) {
									this.frame = 452 + this.frameCount - 1 - this.stateTime / this.frameDivisor % 2;
								}

								if (this.stateTime >= 3) {
									flashScreen(this.stateTime == 4 || this.stateTime == 6 ? 16385318 : 0);
								}

								this.bubbleVisible = this.stateTime >= this.frameCount * this.frameDivisor;
								if (this.stateTime >= this.frameCount * this.frameDivisor) {
									if (this.bubbles.size() < 12) {
										this.bubbles.add(240 + (this.bubbles.size() + 1) * 30);
									} else if (this.stateTime > 35) {
										this.bubbleExpired = true;
									}
								}

								// State 10 of kind 10 lays five effect 26 instances on tick 32,
								// centred on posX and spread 60 to 80 to each side.
								if (this.stateTime == 32) {
									BattleEffects.spawn(26, this.posX, 230, true, -1);
									// Vertical positions here are fixed map values, not relative
									// to posY. Only the horizontal spread follows the creature.
									BattleEffects.spawn(26, this.posX + 80, 190, true, 4);
									BattleEffects.spawn(26, this.posX - 80, 190, true, 8);
									BattleEffects.spawn(26, this.posX + 60, 310, true, 12);
									BattleEffects.spawn(26, this.posX - 60, 260, true, 16);
								}

								// From tick 32 the highlight tint repeats every fourth tick: 32,
								// 36, 40 and so on.
								if ((this.stateTime - 32) % 4 == 0 && this.stateTime >= 32) {
									flashScreen(16385318);
								}
								break;
							case 13:
								this.frameDivisor = 1;
								this.frameCount = 15;
								this.frame = 452 + this.stateTime / this.frameDivisor % this.frameCount;
								if (this.stateTime > this.frameCount * this.frameDivisor - 1) {
									this.frame = 452 + this.frameCount - 1 - this.stateTime / this.frameDivisor % 2;
								}

								if (this.stateTime >= 3) {
									flashScreen(this.stateTime == 4 || this.stateTime == 6 ? 16385318 : 0);
								}

								this.bubbleVisible = this.stateTime >= this.frameCount * this.frameDivisor;
								if (this.stateTime >= this.frameCount * this.frameDivisor) {
									if (this.bubbles.size() < 12) {
										this.bubbles.add(240 + (this.bubbles.size() + 1) * 30);
									} else if (this.stateTime > 35) {
										this.bubbleExpired = true;
									}
								}

								if (this.stateTime == 30) {
									wantsTarget = true;
								}

								// State 13 aims its three drops 70 in front of the creature
								// itself, not at the stored target.
								if (this.stateTime == 32) {
									BattleEffects.spawn(25, this.posX + (this.facingRight ? 70 : -70) + GameCanvas
											.randomRange(-40, 40), this.posY - GameCanvas
											.randomRange(-30, 30) - 260, true, -1);
									BattleEffects.spawn(25, this.posX + (this.facingRight ? 70 : -70) + GameCanvas
											.randomRange(-40, 40), this.posY - GameCanvas
											.randomRange(-30, 30) - 260, true, 2);
									BattleEffects.spawn(25, this.posX + (this.facingRight ? 70 : -70) + GameCanvas
											.randomRange(-40, 40), this.posY - GameCanvas
											.randomRange(-30, 30) - 260, true, 4);
								}
								break;
							case 16:
								// State 16 shows the single frame 471.
								this.frame = 471;
						}
						break;
					case 11:
						this.bubbleVisible = false;
						this.frame = 0;
						switch (this.state) {
							case 0:
							case 8:
								this.frameDivisor = 1;
								this.frameCount = 12;
								this.frame = 242 + this.stateTime / this.frameDivisor % this.frameCount;
								break;
							case 1:
								this.frameDivisor = 1;
								this.frameCount = 12;
								this.frame = 242 + this.stateTime / this.frameDivisor % this.frameCount;
								this.walked += 6 * this.speedScale;
								break;
							case 2:
								this.frameDivisor = 1;
								this.frameCount = 16;
								this.frame = 211 + this.stateTime / this.frameDivisor % this.frameCount;
								if (this.stateTime > this.frameCount * this.frameDivisor - 1) {
									this.frame = 211 + this.frameCount - 1 - this.stateTime / this.frameDivisor % 2;
								}

								// The tint is reset to 0 every tick and then overwritten on ticks
								// 4, 7 and 8; the last flashScreen call of a tick decides the
								// colour drawn.
								flashScreen(0);
								this.bubbleVisible = this.stateTime >= this.frameCount * this.frameDivisor;
								if (this.stateTime >= this.frameCount * this.frameDivisor) {
									if (this.bubbles.size() < 12) {
										this.bubbles.add(240 + (this.bubbles.size() + 1) * 30);
									} else if (this.stateTime > 35) {
										this.bubbleExpired = true;
									}
								}

								if (this.stateTime == 4) {
									flashScreen(16385318);
									// Six effect 27 instances form two mirrored groups of three,
									// the left group passed false and the right group true.
									BattleEffects.spawn(27, this.posX - 35, this.posY + 15, false, -1);
									BattleEffects.spawn(27, this.posX - 70, this.posY, false, -1);
									BattleEffects.spawn(27, this.posX - 35, this.posY - 15, false, -1);
									BattleEffects.spawn(27, this.posX + 35, this.posY + 15, true, -1);
									BattleEffects.spawn(27, this.posX + 70, this.posY, true, -1);
									BattleEffects.spawn(27, this.posX + 35, this.posY - 15, true, -1);
								}

								if (this.stateTime == 7) {
									flashScreen(16385318);
									BattleEffects.spawn(27, this.posX - 35, this.posY + 30, false, -1);
									BattleEffects.spawn(27, this.posX - 70, this.posY, false, 2);
									BattleEffects.spawn(27, this.posX - 105, this.posY + 30, false, 4);
									BattleEffects.spawn(27, this.posX + 35, this.posY + 30, true, -1);
									BattleEffects.spawn(27, this.posX + 70, this.posY + 30, true, 2);
									BattleEffects.spawn(27, this.posX + 105, this.posY + 30, true, 4);
								}

								if (this.stateTime == 8) {
									flashScreen(16777215);
								}
								break;
							case 3:
								this.frameDivisor = 1;
								this.frameCount = 7;
								this.frame = 234 + this.stateTime / this.frameDivisor % this.frameCount;
								if (this.stateTime > this.frameCount * this.frameDivisor - 1) {
									// Kind 11 holds frame 239 after the seventh tick of state 3.
									this.frame = 239;
								}
								break;
							case 5:
							case 7:
								this.frameDivisor = 1;
								this.frameCount = 6;
								this.frame = 242;
								break;
							case 10:
								this.frameDivisor = 1;
								this.frameCount = 12;
								// From tick 5 the frames jump 10 ahead, so tick 5 shows 211 + 5 +
								// 10 = 226. After tick 11 it alternates between 244 and 243.
								this.frame = 211 + this.stateTime / this.frameDivisor % this.frameCount + (this.stateTime > 4 ? 10 : 0);
								if (this.stateTime > this.frameCount * this.frameDivisor - 1) {
									this.frame = 233 + this.frameCount - 1 - this.stateTime % 2;
								}

								flashScreen(0);
								if (this.stateTime >= 3) {
									flashScreen(this.stateTime == 4 || this.stateTime == 6 ? 16385318 : 0);
								}

								// At stateTime 12, twenty effects scatter up to 360 behind the
								// creature's facing direction. Their vertical position is 185..320
								// minus 260 and is not relative to posY.
								if (this.stateTime == 12) {
									// Twenty effect 28 instances scatter behind the creature, each
									// with a random last argument from 0 to 26.
									for (int i = 0; i < 20; ++i) {
										BattleEffects.spawn(28, this.facingRight ? this.posX - GameCanvas
												.randomRange(0, 360) : this.posX + GameCanvas
												.randomRange(0, 360), GameCanvas
												.randomRange(185, 320) - 260, this.facingRight, GameCanvas.randomRange(0, 26));
									}
								}
								break;
							case 16:
								this.frame = 241;
						}
						break;
					case 12:
						this.bubbleVisible = false;
						this.frame = 0;
						switch (this.state) {
							case 0:
							case 8:
								this.frameDivisor = 1;
								this.frameCount = 8;
								this.frame = 87 + this.stateTime / this.frameDivisor % this.frameCount;
								break;
							case 1:
								this.frameDivisor = 1;
								this.frameCount = 6;
								this.frame = 81 + this.stateTime / this.frameDivisor % this.frameCount;
								this.walked += 6 * this.speedScale;
								break;
							case 2:
								this.frameDivisor = 1;
								this.frameCount = 5;
								this.frame = 54 + this.stateTime / this.frameDivisor % this.frameCount;
								if (this.stateTime > this.frameCount * this.frameDivisor - 1) {
									this.frame = 54 + this.frameCount - 1;
								}
								break;
							case 3:
							case 7:
								this.frameDivisor = 1;
								this.frameCount = 5;
								this.frame = 76 + this.stateTime / this.frameDivisor % this.frameCount;
								if (this.stateTime > this.frameCount * this.frameDivisor - 1) {
									// With divisor 1 this holds frame 80, the fifth of the dying
									// frames.
									this.frame = 76 + (this.frameCount * this.frameDivisor - 1);
								}
								break;
							case 5:
								this.frameDivisor = 1;
								this.frameCount = 6;
								this.frame = 53;
								break;
							case 10:
								this.frameDivisor = 1;
								this.frameCount = 17;
								this.frame = 59 + this.stateTime / this.frameDivisor % this.frameCount;
								if (this.stateTime > this.frameCount * this.frameDivisor - 1) {
									this.frame = 59 + this.frameCount - 1;
								}
						}
						break;
					case 13:
						this.bubbleVisible = false;
						this.frame = 0;
						switch (this.state) {
							case 0:
							case 8:
								this.frameDivisor = 1;
								this.frameCount = 4;
								this.frame = 394 + this.stateTime / this.frameDivisor % this.frameCount;
								break;
							case 1:
								this.frameDivisor = 1;
								this.frameCount = 4;
								this.frame = 390 + this.stateTime / this.frameDivisor % this.frameCount;
								this.walked += 6 * this.speedScale;
								break;
							case 2:
								this.frameDivisor = 1;
								this.frameCount = 14;
								this.frame = 357 + this.stateTime / this.frameDivisor % this.frameCount;
								if (this.stateTime > this.frameCount * this.frameDivisor - 1) {
									this.frame = 357 + this.frameCount - 1;
								}

								// Kind 13 fires two effect 29 shots, 45 ahead on tick 6 and 65
								// ahead on tick 12.
								if (this.stateTime == 6) {
									BattleEffects.spawn(29, this.facingRight ? this.posX + 45 : this.posX - 45, this.posY + 11, this.facingRight, -1);
								}

								if (this.stateTime == 12) {
									BattleEffects.spawn(29, this.facingRight ? this.posX + 65 : this.posX - 65, this.posY + 5, this.facingRight, -1);
								}
								break;
							case 3:
							case 7:
								this.frameDivisor = 1;
								this.frameCount = 5;
								this.frame = 385 + this.stateTime / this.frameDivisor % this.frameCount;
								if (this.stateTime > this.frameCount * this.frameDivisor - 1) {
									this.frame = 385 + (this.frameCount * this.frameDivisor - 1);
								}
								break;
							case 5:
								this.frameDivisor = 1;
								this.frameCount = 7;
								this.frame = 349 + this.stateTime / this.frameDivisor % this.frameCount;
								break;
							case 10:
								this.frameDivisor = 1;
								this.frameCount = 14;
								this.frame = 371 + this.stateTime / this.frameDivisor % this.frameCount;
								if (this.stateTime > this.frameCount * this.frameDivisor - 1) {
									this.frame = 371 + this.frameCount - 1;
								}
						}
						break;
					case 14:
						this.frame = 0;
						switch (this.state) {
							case 0:
							case 8:
								this.frameDivisor = 1;
								this.frameCount = 4;
								this.frame = 447 + this.stateTime / this.frameDivisor % this.frameCount;
								break;
							case 1:
								this.frameDivisor = 1;
								this.frameCount = 4;
								this.frame = 443 + this.stateTime / this.frameDivisor % this.frameCount;
								this.walked += 6 * this.speedScale;
								break;
							case 2:
								this.frameDivisor = 1;
								this.frameCount = 11;
								this.frame = 405 + this.stateTime / this.frameDivisor % this.frameCount;
								if (this.stateTime > this.frameCount * this.frameDivisor - 1) {
									this.frame = 405 + this.frameCount - 1;
								}
								break;
							case 3:
								this.frameDivisor = 1;
								this.frameCount = 5;
								this.frame = 438 + this.stateTime / this.frameDivisor % this.frameCount;
								if (this.stateTime > this.frameCount * this.frameDivisor - 1) {
									this.frame = 438 + (this.frameCount * this.frameDivisor - 1) / this.frameDivisor % this.frameCount;
								}
								break;
							case 5:
							case 7:
								this.frameDivisor = 1;
								this.frameCount = 6;
								this.frame = 404;
								break;
							case 10:
								this.frameDivisor = 1;
								this.frameCount = 22;
								this.frame = 416 + this.stateTime / this.frameDivisor % this.frameCount;
								if (this.stateTime > this.frameCount * this.frameDivisor - 1) {
									this.frame = 416 + this.frameCount - 1;
								}

								// The tint is set to 0 on every tick of this state.
								flashScreen(0);
								break;
							case 13:
								this.frameDivisor = 1;
								this.frameCount = 11;
								this.frame = 405 + this.stateTime / this.frameDivisor % this.frameCount;
								if (this.stateTime > this.frameCount * this.frameDivisor - 1) {
									this.frame = 405 + this.frameCount - 1;
								}

								if (this.stateTime == 7) {
									// Effect 30 appears 57 ahead on tick 7; kinds 3, 20 and 21 use
									// the same effect in their own states.
									BattleEffects.spawn(30, this.posX + (this.facingRight ? 57 : -57), this.posY, this.facingRight, 0);
								}
						}
						break;
					// Kind 15 has frames only for idle and walking; in any other state frame stays
					// 0.
					case 15:
						this.frame = 0;
						switch (this.state) {
							case 0:
								this.frameDivisor = 1;
								this.frameCount = 6;
								this.frame = 891 + this.stateTime / this.frameDivisor % this.frameCount;
								break;
							case 1:
								this.frameDivisor = 1;
								this.frameCount = 4;
								this.frame = 887 + this.stateTime / this.frameDivisor % this.frameCount;
						}
						break;
					case 17:
					case 19:
						this.frame = 0;
						switch (this.state) {
							case 0:
							case 5:
							case 8:
								this.frameDivisor = 1;
								this.frameCount = 4;
								this.frame = 813 + this.stateTime / this.frameDivisor % this.frameCount;
								break;
							case 1:
								this.frameDivisor = 1;
								this.frameCount = 4;
								this.frame = 809 + this.stateTime / this.frameDivisor % this.frameCount;
								this.walked += 6 * this.speedScale;
								break;
							case 2:
								this.frameDivisor = 1;
								this.frameCount = 31;
								// The 31-frame attack holds frame 808 once it has played through.
								this.frame = 778 + this.stateTime / this.frameDivisor % this.frameCount;
								if (this.stateTime > this.frameCount * this.frameDivisor - 1) {
									this.frame = 778 + this.frameCount - 1;
								}
								break;
							case 15:
								this.overlayFrame = 127;
								// falls through to the single-frame pose of states 3 and 7
							case 3:
							case 7:
								this.frameDivisor = 1;
								this.frameCount = 1;
								this.frame = 813 + this.stateTime / this.frameDivisor % this.frameCount;
								if (this.stateTime > this.frameCount * this.frameDivisor - 1) {
									this.frame = 813 + (this.frameCount * this.frameDivisor - 1) / this.frameDivisor % this.frameCount;
								}
								break;
							case 10:
								this.frameDivisor = 1;
								this.frameCount = 31;
								this.frame = 778 + this.stateTime / this.frameDivisor % this.frameCount;
								if (this.stateTime > this.frameCount * this.frameDivisor - 1) {
									this.frame = 778 + this.frameCount - 1;
								}
								break;
							case 11:
								this.frameDivisor = 2;
								this.frameCount = 5;
								// State 11 replays the first five attack frames at half speed and
								// holds 782.
								this.frame = 778 + this.stateTime / this.frameDivisor % this.frameCount;
								if (this.stateTime > this.frameCount * this.frameDivisor - 1) {
									this.frame = 778 + this.frameCount - 1;
								}
								break;
							default:
								break;
						}
						break;
					case 18:
						this.frame = 0;
						switch (this.state) {
							case 0:
							case 5:
							case 8:
								this.frameDivisor = 1;
								this.frameCount = 4;
								this.frame = 1001 + this.stateTime / this.frameDivisor % this.frameCount;
								break;
							case 1:
								this.frameDivisor = 1;
								this.frameCount = 4;
								this.frame = 997 + this.stateTime / this.frameDivisor % this.frameCount;
								this.walked += 6 * this.speedScale;
								break;
							case 2:
								this.frameDivisor = 1;
								this.frameCount = 29;
								this.frame = 968 + this.stateTime / this.frameDivisor % this.frameCount;
								if (this.stateTime > this.frameCount * this.frameDivisor - 1) {
									this.frame = 968 + this.frameCount - 1;
								}
								break;
							case 15:
								this.overlayFrame = 127;
								// falls through to the single-frame pose of states 3 and 7
							case 3:
							case 7:
								this.frameDivisor = 1;
								this.frameCount = 1;
								this.frame = 1001 + this.stateTime / this.frameDivisor % this.frameCount;
								if (this.stateTime > this.frameCount * this.frameDivisor - 1) {
									this.frame = 1001 + (this.frameCount * this.frameDivisor - 1) / this.frameDivisor % this.frameCount;
								}
								break;
							case 10:
								this.frameDivisor = 1;
								this.frameCount = 29;
								this.frame = 968 + this.stateTime / this.frameDivisor % this.frameCount;
								if (this.stateTime > this.frameCount * this.frameDivisor - 1) {
									this.frame = 968 + this.frameCount - 1;
								}
								break;
							default:
								break;
						}
						break;
					case 21:
						this.frame = 0;
						switch (this.state) {
							case 0:
								this.frameDivisor = 1;
								this.frameCount = 8;
								this.frame = 960 + this.stateTime / this.frameDivisor % this.frameCount;
								break;
							case 2:
								this.frameDivisor = 1;
								this.frameCount = 10;
								this.frame = 950 + this.stateTime / this.frameDivisor % this.frameCount;
								// The cycle has no hold here; checkStateTransition's default rule
								// ends state 2 after ten ticks, so it plays once.
								if (this.stateTime == 4) {
									BattleEffects.spawn(30, this.posX + (this.facingRight ? 57 : -57), this.posY, this.facingRight, 0);
								}
								break;
							case 3:
								// checkStateTransition skips kind 21 in state 3, so this frame
								// stays until another setState call.
								this.frame = 949;
						}
						break;
					case 27:
						this.frame = 0;
						switch (this.state) {
							case 0:
								this.frameDivisor = 2;
								this.frameCount = 27;
								// Kind 27 idles through 27 frames at half speed, a loop of 54
								// ticks.
								this.frame = 917 + this.stateTime / this.frameDivisor % this.frameCount;
								break;
							default:
								break;
						}
						break;
					case 28:
						this.frame = 0;
						switch (this.state) {
							case 0:
							case 5:
							case 8:
								this.frameDivisor = 2;
								this.frameCount = 4;
								this.frame = 758 + this.stateTime / this.frameDivisor % this.frameCount;
								break;
							case 1:
								this.frameDivisor = 2;
								this.frameCount = 4;
								this.frame = 754 + this.stateTime / this.frameDivisor % this.frameCount;
								this.walked += 6 * this.speedScale;
								break;
							case 2:
								this.frameDivisor = 2;
								this.frameCount = 7;
								this.frame = 607 + this.stateTime / this.frameDivisor % this.frameCount;
								if (this.stateTime > this.frameCount * this.frameDivisor - 1) {
									this.frame = 607 + this.frameCount - 1;
								}

								if (this.stateTime == 6) {
									// Kind 28 sends four effect 32 instances on tick 6, from 50
									// ahead and 35 apart, with last arguments 0, 3, 6 and 9.
									for (int i = 0; i < 4; ++i) {
										BattleEffects.spawn(32, this.facingRight ? this.posX + i * 35 + 50 : this.posX - i * 35 - 50, this.posY, this.facingRight, i * 3);
									}
								}
								break;
							case 15:
								this.overlayFrame = 127;
								this.frame = 758;
								break;
							default:
								// Every other state of kind 28 shows the idle pose 758.
								this.frame = 758;
								break;
						}
						break;
					case 38:
						this.frame = 0;
						switch (this.state) {
							case 0:
								this.frameDivisor = 2;
								this.frameCount = 2;
								this.frame = 905 + this.stateTime / this.frameDivisor % this.frameCount;
								break;
							default:
								break;
						}
				}

				// This switch runs after the kind switch. For states 4 and 9 it overrides
				// frame, frameCount and frameDivisor, whatever the kind.
				switch (this.getState()) {
					case 4:
						this.frameDivisor = 1;
						this.frameCount = 6;
						this.frame = 398 + this.stateTime / this.frameDivisor % this.frameCount;
						if (this.stateTime > this.frameCount * this.frameDivisor - 1) {
							// After frames 398 to 403 the rise loops 401, 402 and 403, two ticks
							// each: stateTime 8 gives (8 - 6) / 2 % 3 = 1, frame 402.
							this.frame = 401 + (this.stateTime - this.frameCount * this.frameDivisor) / 2 % 3;
						}

						// From stateTime 5 the creature rises 10 per tick. checkStateTransition
						// moves it to state 6 once posY drops below 0, and after that it is
						// neither updated nor drawn.
						if (this.stateTime > 4 * this.frameDivisor) {
							this.posY -= 10;
						}
						break;
					case 9:
						this.frameDivisor = 1;
						this.frameCount = 7;
						// State 9 loops without a hold; checkStateTransition ends it once
						// stateTime passes 6.
						this.frame = 46 + this.stateTime / this.frameDivisor % this.frameCount;
				}

				// Transitions see the stateTime used for this tick's frame, before the increment
				// below.
				this.checkStateTransition();
				// While active, countdown grows each tick outside state 7. Once it exceeds the
				// tier delay, setActive(false) resets it and tier becomes -1. With tier 17 the
				// delay is 7, so active ends on the eighth tick.
				if (this.isActive() && this.getState() != 7) {
					this
							.setCountdown(this.getCountdown() + 1);
					if (this
							.getCountdown() > getStateDelay(this.tier)) {
						this.setActive(false);
						this.setTier((byte) -1);
					}
				}

				if (this.isFlashing()) {
					++this.flashTimer;
					if (this.flashTimer > this.flashDuration) {
						this.flashing = false;
					}
				}

				// Because this increment follows checkStateTransition, a state entered during this
				// tick is first animated at stateTime 1.
				++this.stateTime;
				// physicsDisabled stops knockback, walking and the edge clamp, but the dying rise
				// above still moves posY.
				if (!physicsDisabled) {
					this.moveAlongGround();
				}

			}
		}
	}

	/**
	 * Delay in ticks for the active countdown and the warning overlay; tier -1 and any unlisted
	 * tier get 10.
	 */
	private static int getStateDelay(
			byte delayTier) {
		switch (delayTier) {
			case 2:
			case 16:
				return 5;
			case 17:
				return 7;
			case 18:
				return 6;
			case 27:
			case 31:
				return 5;
			case 30:
				return 7;
			default:
				return 10;
		}
	}

	/**
	 * Applies the timed state changes for the current state, using the frameCount and frameDivisor
	 * set earlier in the same update. Most branches return right after setState.
	 */
	private void checkStateTransition() {
		switch (this.state) {
			case 0:
				// Idle waits more than 10 ticks and for a screen that is not busy; after that a
				// new walk roll is made every tick until one starts.
				if (this.stateTime > 10 && !owner.screen.isBusy()) {
					boolean startWalk;
					walkCheck:
					{
						if (!this.disabled && !this.aiLocked) {
							switch (this.kind) {
								case 0:
								case 1:
								case 2:
								case 3:
								case 4:
								case 5:
								case 6:
								case 7:
								case 8:
								case 9:
								case 10:
								case 11:
								case 12:
								case 13:
								case 14:
								case 17:
								case 18:
								case 28:
								{
									int roll = GameCanvas.randomRange(0, 99);
									// The roll picks the walk length: 0 to 14 gives 24, 15 to 34
									// gives 48, 35 to 69 gives 72, and anything higher gives 0.
									// With 0 the creature stays idle and rolls again next tick; a
									// roll of 50 gives 72.
									this.walkLength = MazeGame.inRange(0, 14, roll) ? 24 : (MazeGame.inRange(15, 34, roll) ? 48 : (MazeGame.inRange(35, 59, roll) ? 72 : (MazeGame.inRange(60, 69, roll) ? 72 : 0)));
									break;
								}
								// These kinds never start walking on their own.
								case 15:
								case 16:
								case 19:
								case 20:
								case 21:
								case 22:
								case 27:
								case 38:
									startWalk = false;
									break walkCheck;
								// Kinds without a case keep the walkLength from their previous
								// walk.
								default:
									break;
							}

							startWalk = this.walkLength > 0;
						} else {
							startWalk = false;
						}
					}

					// A walk always begins with walked at 0 and a fresh random direction. direction
					// is kept in step with facingRight: 2 for right, 0 for left.
					if (startWalk) {
						this.setState((byte) 1);
						this.walked = 0;
						this.facingRight = GameCanvas.randomMask(1) == 1;
						this.direction = this.facingRight ? 2 : 0;
						return;
					}
				}
				break;
			case 1:
				// walked grows by 6 * speedScale per walking tick in the frame selection. With
				// walkLength 48 and speedScale 1, the walk ends on the ninth tick at walked 54.
				// A disabled creature keeps walking.
				if (this.walked > this.walkLength && !this.disabled) {
					this
							.setState((byte) 0);
					return;
				}
				break;
			case 2:
				// Attack state 2 ends one animation length after it starts, plus 20 ticks for kind
				// 1 (leaving at stateTime 32), 10 for kind 5 and 30 for kind 10, which also clears
				// its bubbles.
				switch (this.kind) {
					case 1:
						if (this.stateTime > this.frameCount * this.frameDivisor - 1 + 20) {
							this.setState((byte) 0);
							return;
						}
						break;
					case 5:
						if (this.stateTime > this.frameCount * this.frameDivisor - 1 + 10) {
							this.setState((byte) 0);
							return;
						}
						break;
					case 10:
						if (this.stateTime > this.frameCount * this.frameDivisor - 1 + 30) {
							this.setState((byte) 0);
							this.bubbles.clear();
							this.bubbleExpired = false;
							return;
						}
						break;
					default:
						if (this.stateTime > this.frameCount * this.frameDivisor - 1) {
							this.setState((byte) 0);
							return;
						}
				}
				break;
			// After its animation, state 3 blinks the overlay between 0 and -1 for 10 more ticks
			// and then enters the rising state 4. This runs after update has reset overlayFrame,
			// so the blink value is the one render sees.
			case 3:
				if (this.kind != 21) {
					if (this.stateTime > this.frameCount * this.frameDivisor - 1) {
						this.overlayFrame = this.stateTime / this.frameDivisor % 2 == 0 ? 0 : -1;
					}

					if (this.stateTime > this.frameCount * this.frameDivisor - 1 + 10) {
						this.setState((byte) 4);
						return;
					}
				}
				break;
			case 4:
				// The rising state ends once posY is above the top of the map; state 6 is neither
				// updated nor drawn.
				if (this.posY < 0) {
					this.setState((byte) 6);
					return;
				}
				break;
			case 5:
				// Kinds 10, 11 and 12 blink for the whole of state 5.
				switch (this.kind) {
					case 10:
					case 11:
					case 12:
						this.overlayFrame = this.stateTime / this.frameDivisor % 2 == 0 ? 0 : -1;
						break;
					default:
						break;
				}

				// State 5 lasts frameCount * frameDivisor + 1 ticks: for kind 0, with count 2 and
				// divisor 2, it ends at stateTime 5.
				if (this.stateTime > this.frameCount * this.frameDivisor - 1 + 1) {
					this.setState((byte) 0);
				}
				break;
			case 7:
				// State 7 ends 10 ticks after its animation and also ends the active period.
				if (this.stateTime > this.frameCount * this.frameDivisor - 1 + 10) {
					this
							.setState((byte) 0);
					this.setActive(false);
					this.countdown = 0;
					return;
				}
				break;
			case 8:
				// Kinds without a case keep the attackDelay they last had.
				switch (this.kind) {
					case 0:
					case 3:
					case 7:
					case 9:
						this.attackDelay = 10;
						break;
					case 1:
						this.attackDelay = 15;
						break;
					case 2:
					case 4:
					case 5:
					case 6:
					case 8:
					case 10:
					case 11:
					case 12:
					case 14:
					case 17:
					case 19:
					case 28:
						this.attackDelay = 10;
						break;
					case 13:
						this.attackDelay = 20;
				}

				// Kinds 10 to 14 choose between attack states 2 and 10 by a random bit; all other
				// kinds always use 2.
				if (this.stateTime > this.attackDelay) {
					switch (this.kind) {
						case 10:
						case 11:
						case 12:
						case 13:
						case 14:
							this
									.setState(GameCanvas.randomMask(1) == 1 ? (byte) 2 : (byte) 10);
							return;
						default:
							this.setState((byte) 2);
							return;
					}
				}
				break;
			case 9:
				if (this.stateTime > this.frameCount * this.frameDivisor - 1) {
					this.setState((byte) 0);
					return;
				}
				break;
			case 10:
				// State 10 lasts 50 ticks beyond its animation for kind 10 and 30 for kind 11.
				switch (this.kind) {
					case 10:
						if (this.stateTime > this.frameCount * this.frameDivisor - 1 + 50) {
							this.setState((byte) 0);
							this.bubbles.clear();
							this.bubbleExpired = false;
							return;
						}
						break;
					case 11:
						if (this.stateTime > this.frameCount * this.frameDivisor - 1 + 30) {
							this.setState((byte) 0);
							return;
						}
						break;
					default:
						if (this.stateTime > this.frameCount * this.frameDivisor - 1) {
							this.setState((byte) 0);
							return;
						}
				}
				break;
			case 11:
				if (this.stateTime > this.frameCount * this.frameDivisor - 1) {
					this.setState((byte) 0);
					return;
				}
				break;
			// State 12 goes straight to the rising state 4, without the blink of state 3.
			case 12:
				if (this.stateTime > this.frameCount * this.frameDivisor - 1) {
					this.setState((byte) 4);
					return;
				}
				break;
			case 13:
				switch (this.kind) {
					case 10:
						if (this.stateTime > this.frameCount * this.frameDivisor - 1 + 30) {
							this.setState((byte) 0);
							this.bubbles.clear();
							this.bubbleExpired = false;
							return;
						}
						break;
					default:
						if (this.stateTime > this.frameCount * this.frameDivisor - 1) {
							this.setState((byte) 0);
							return;
						}
				}
				break;
			default:
				break;
		}

	}

	/** Turns on the full-screen tint drawn by {@link #drawEffect()} with the given RGB color. */
	public static void flashScreen(
			int color) {
		tintActive = true;
		tintColor = color;
	}

	public final int getDepth() {
		// In state 4 the depth keeps its last value, so a rising corpse keeps its draw order.
		// Otherwise depth is posY / 8, for example 25 for posY 200.
		if (this.state == 4) {
			return this.depth;
		} else {
			this.depth = this.posY / 8;
			return this.depth;
		}
	}

	/**
	 * Same as the 6 * speedScale that most kinds add to walked inline and that moveAlongGround
	 * uses as a horizontal walk step.
	 */
	private int getMoveStep() {
		return 6 * this.speedScale;
	}

	/**
	 * Per-tick slide distance for a state, applied by moveAlongGround against the facing: a
	 * positive value pushes the creature backward and a negative one moves it forward. Kinds 2, 4
	 * and 8 lunge forward during attacks, using MazeGame.scaleClamp with the animation length.
	 */
	private int getSlideSpeed(
			byte forState) {
		switch (forState) {
			case 2:
			case 10:
				switch (this.kind) {
					case 2:
					case 4:
						// Kinds 2 and 4 lunge from tick 3 and pause on tick 8.
						if (this.stateTime >= 3) {
							if (this.stateTime != 8) {
								return -MazeGame
										.scaleClamp(
												this.frameCount * this.frameDivisor - 4, 100, this.stateTime - 3);
							}
						}

						return 0;
					case 8:
						if (this.stateTime < 2) {
							return 0;
						} else {
							return -MazeGame
									.scaleClamp(this.frameCount * this.frameDivisor - 2, 50, this.stateTime);
						}
					default:
						return 0;
				}
			case 3:
				// Knockback states push back 3 per tick for their first five ticks; kind 21 gets
				// no push in state 3.
				if (this.kind != 21) {
					if (this.stateTime < 5) {
						return 3;
					}
				}

				return 0;
			case 5:
				if (this.stateTime < 5) {
					return 3;
				}

				return 0;
			case 7:
				if (this.stateTime < 5) {
					return 3;
				}
				// State 7 also pushes back 3 before tick 5 and falls through to the final 0
				// afterward.
				break;
		}

		return 0;
	}

	/**
	 * minX and maxX bound posX, the horizontal position, with a margin of 20 on each side. A
	 * creature past a margin is pushed back and, if walking, turned around; on that tick it
	 * neither slides nor walks.
	 */
	private void moveAlongGround() {
		if (this.posX < this.minX + 20) {
			this.posX = this.minX + 20;
			if (this.state == 1) {
				switch (this.direction) {
					case 0:
						this.direction = 2;
						this.facingRight = true;
						return;
					case 2:
						this.direction = 0;
						this.facingRight = false;
						break;
					default:
						break;
				}
			}

		} else if (this.posX > this.maxX - 20) {
			this.posX = this.maxX - 20;
			if (this.state == 1) {
				switch (this.direction) {
					case 0:
						this.direction = 2;
						this.facingRight = true;
						return;
					case 2:
						this.direction = 0;
						this.facingRight = false;
						break;
					default:
						break;
				}
			}

		} else {
			switch (this.state) {
				case 2:
				case 3:
				case 5:
				case 7:
				case 10:
					// Facing right with a slide of 3 moves posX 3 to the left; a forward lunge of
					// -4 moves it 4 to the right.
					this.posX += this.facingRight ? -this.getSlideSpeed(this.state) : this
							.getSlideSpeed(this.state);
					if (this.posX < this.minX + 20) {
						this.posX = this.minX + 20;
					}

					if (this.posX > this.maxX - 20) {
						this.posX = this.maxX - 20;
					}

					// Attribute 1 always blocks, while attribute 2 blocks only while posY is
					// above the tile's midline. A blocked slide is placed at the near edge of the
					// tile, offset by the slide speed.
					if (this.facingRight) {
						if (MapView
								.tileMap.cellAttributes[tileIndex(this.posX, this.posY)] == 1) {
							// A blocked slide snaps to the tile's right edge plus the slide speed
							// minus 2: column 5 with tileW 16 and speed 3 gives 80 + 16 + 3 - 2 =
							// 97.
							this.posX = tileIndex(this.posX, this.posY) % MapView.cols * MapView.tileW + MapView.tileW + this
									.getSlideSpeed(this.state) - 2;
						}

						if (MapView
								.tileMap.cellAttributes[tileIndex(this.posX, this.posY)] == 2 && this.posY < tileIndex(this.posX, this.posY) / MapView.cols * MapView.tileW + MapView.tileH / 2) {
							this.posX = tileIndex(this.posX, this.posY) % MapView.cols * MapView.tileW + MapView.tileW + this
									.getSlideSpeed(this.state) - 2;
						}
					} else {
						if (MapView
								.tileMap.cellAttributes[tileIndex(this.posX, this.posY)] == 1) {
							// Facing left it snaps to the tile's left edge minus the slide speed
							// plus 2.
							this.posX = tileIndex(this.posX, this.posY) % MapView.cols * MapView.tileW - this
									.getSlideSpeed(this.state) + 2;
						}

						if (MapView
								.tileMap.cellAttributes[tileIndex(this.posX, this.posY)] == 2 && this.posY < tileIndex(this.posX, this.posY) / MapView.cols * MapView.tileW + MapView.tileH / 2) {
							this.posX = tileIndex(this.posX, this.posY) % MapView.cols * MapView.tileW - this
									.getSlideSpeed(this.state) + 2;
						}
					}
					break;
				default:
					break;
			}
			// Walking moves 6 * speedScale horizontally or 4 * speedScale vertically per tick,
			// chosen by direction: 0 left, 1 up, 2 right, 3 down.
			if (this.state == 1) {
				switch (this.direction) {
					case 0:
						this.posX -= 6 * this.speedScale;
						break;
					case 1:
						this.posY -= 4 * this.speedScale;
						break;
					case 2:
						this.posX += 6 * this.speedScale;
						break;
					case 3:
						this.posY += 4 * this.speedScale;
				}

				// After the step it checks the tile one more step ahead. A solid tile sideways
				// snaps posX to that tile's edge and reverses; attribute 2 blocks only above the
				// tile midline and does not reverse. Vertical moves snap posY and keep the
				// direction.
				switch (this.direction) {
					case 0:
						if (MapView.tileMap.cellAttributes[this.getTileAhead()] == 1) {
							this.posX = this
									.getTileAhead() % MapView.cols * MapView.tileW + MapView.tileW;
							this.direction = 2;
							this.facingRight = true;
							return;
						}

						if (MapView
								.tileMap.cellAttributes[this.getTileAhead()] == 2 && this.posY < this.getTileAhead() / MapView.cols * MapView.tileW + MapView.tileH / 2) {
							this.posX = this
									.getTileAhead() % MapView.cols * MapView.tileW + MapView.tileW;
							return;
						}
						break;
					case 1:
						if (MapView
								.tileMap.cellAttributes[this.getTileAhead()] == 1) {
							// Walking up stops just below the tile, or at its middle for attribute
							// 2; walking down only checks attribute 1.
							this.posY = this
									.getTileAhead() / MapView.cols * MapView.tileW + MapView.tileW + 4 - 2;
						} else if (MapView
								.tileMap.cellAttributes[this.getTileAhead()] == 2) {
							this.posY = this
									.getTileAhead() / MapView.cols * MapView.tileW + MapView.tileW / 2 + 4 - 2;
						}
						break;
					case 2:
						if (MapView
								.tileMap.cellAttributes[this.getTileAhead()] == 1) {
							this.posX = this
									.getTileAhead() % MapView.cols * MapView.tileW;
							this.direction = 0;
							this.facingRight = false;
							return;
						}

						if (MapView
								.tileMap.cellAttributes[this.getTileAhead()] == 2 && this.posY < this.getTileAhead() / MapView.cols * MapView.tileW + MapView.tileH / 2) {
							// Walking right into an attribute 2 tile stops 12 short of its left
							// edge without turning.
							this.posX = this
									.getTileAhead() % MapView.cols * MapView.tileW - 12;
							return;
						}
						break;
					case 3:
						if (MapView
								.tileMap.cellAttributes[this.getTileAhead()] == 1) {
							this.posY = this
									.getTileAhead() / MapView.cols * MapView.tileW - 4 + 2;
						}
				}
			}

		}
	}

	/**
	 * Tile one walk step ahead at speedScale 1, 6 sideways or 4 vertically, in the current
	 * direction.
	 */
	private int getTileAhead() {
		switch (this.direction) {
			case 0:
				return tileIndex(this.posX - 6, this.posY);
			case 1:
				return tileIndex(this.posX, this.posY - 4);
			case 2:
				return tileIndex(this.posX + 6, this.posY);
			case 3:
				return tileIndex(this.posX, this.posY + 4);
			default:
				return -1;
		}
	}

	/**
	 * Frame choice for kinds 3 and 20. Return and break here lead to the same end of the method.
	 */
	private void selectFramesA() {
		this.frame = 0;
		switch (this.state) {
			case 0:
			case 8:
				this.frameDivisor = 2;
				this.frameCount = 5;
				this.frame = 328 + this.stateTime / this.frameDivisor % this.frameCount;
				return;
			case 1:
				this.frameDivisor = 1;
				this.frameCount = 4;
				this.frame = 324 + this.stateTime / this.frameDivisor % this.frameCount;
				this.walked += 6 * this.speedScale;
				return;
			case 2:
				this.frameDivisor = 2;
				this.frameCount = 8;
				this.frame = 308 + this.stateTime / this.frameDivisor % this.frameCount;
				if (this.stateTime > this.frameCount * this.frameDivisor - 1) {
					this.frame = 308 + this.frameCount - 1;
				}
				break;
			case 3:
			case 7:
				this.frameDivisor = 1;
				this.frameCount = 5;
				this.frame = 316 + this.stateTime / this.frameDivisor % this.frameCount;
				if (this.stateTime > this.frameCount * this.frameDivisor - 1) {
					this.frame = 316 + (this.frameCount * this.frameDivisor - 1) / this.frameDivisor % this.frameCount;
				}
				break;
			case 5:
				this.frameDivisor = 1;
				this.frameCount = 8;
				this.frame = 300 + this.stateTime / this.frameDivisor % this.frameCount;
				if (this.stateTime > this.frameCount * this.frameDivisor - 1) {
					this.frame = 300 + (this.frameCount * this.frameDivisor - 1) / this.frameDivisor % this.frameCount;
				}
				break;
			// State 12 plays 26 frames from 559; checkStateTransition moves state 12 to 4 once
			// stateTime passes 25.
			case 12:
				this.frameDivisor = 1;
				this.frameCount = 26;
				this.frame = 559 + this.stateTime / this.frameDivisor % this.frameCount;
				return;
			case 13:
				this.frameDivisor = 2;
				this.frameCount = 8;
				this.frame = 308 + this.stateTime / this.frameDivisor % this.frameCount;
				if (this.stateTime > this.frameCount * this.frameDivisor - 1) {
					this.frame = 308 + this.frameCount - 1;
				}

				// Kind 3 in state 13 spawns effect 30 57 ahead on tick 7.
				if (this.stateTime == 7) {
					BattleEffects.spawn(30, this
							.posX + (this.facingRight ? 57 : -57), this.posY, this.facingRight, 0);
				}
				break;
			default:
				break;
		}

	}

	/**
	 * Frame choice for kind 2; idle, wind-up and walking share the two frames 347 and 348.
	 */
	private void selectFramesB() {
		this.frame = 0;
		switch (this.state) {
			case 0:
			case 8:
				this.frameDivisor = 2;
				this.frameCount = 2;
				this.frame = 347 + this.stateTime / this.frameDivisor % this.frameCount;
				return;
			case 1:
				this.frameDivisor = 2;
				this.frameCount = 2;
				this.frame = 347 + this.stateTime / this.frameDivisor % this.frameCount;
				this.walked += 6 * this.speedScale;
				return;
			case 2:
				this.frameDivisor = 2;
				this.frameCount = 7;
				this.frame = 340 + this.stateTime / this.frameDivisor % this.frameCount;
				if (this.stateTime > this.frameCount * this.frameDivisor - 1) {
					this.frame = 340 + this.frameCount - 1;
				}
				break;
			case 3:
			case 7:
				this.frameDivisor = 2;
				this.frameCount = 3;
				this.frame = 337 + this.stateTime / this.frameDivisor % this.frameCount;
				if (this.stateTime > this.frameCount * this.frameDivisor - 1) {
					this.frame = 337 + (this.frameCount * this.frameDivisor - 1) / this.frameDivisor % this.frameCount;
				}
				break;
			case 5:
				this.frameDivisor = 2;
				this.frameCount = 3;
				this.frame = 333 + this.stateTime / this.frameDivisor % this.frameCount;
				if (this.stateTime > this.frameCount * this.frameDivisor - 1) {
					this.frame = 333 + (this.frameCount * this.frameDivisor - 1) / this.frameDivisor % this.frameCount;
				}
				break;
			default:
				break;
		}

	}

	/**
	 * Frame choice for kind 1.
	 */
	private void selectFramesC() {
		this.frame = 0;
		switch (this.state) {
			case 0:
			case 8:
				this.frameDivisor = 2;
				this.frameCount = 3;
				this.frame = 136 + this.stateTime / this.frameDivisor % this.frameCount;
				return;
			case 1:
				this.frameDivisor = 2;
				this.frameCount = 3;
				this.frame = 133 + this.stateTime / this.frameDivisor % this.frameCount;
				this.walked += 6 * this.speedScale;
				return;
			case 2:
				this.frameDivisor = 2;
				this.frameCount = 6;
				this.frame = 127 + this.stateTime / this.frameDivisor % this.frameCount;
				if (this.stateTime > this.frameCount * this.frameDivisor - 1) {
					this.frame = 127 + this.frameCount - 1;
				}

				// On the last attack tick, 2 * 6 - 1 = 11, kind 1 sends four effect 21 instances
				// from 70 ahead, 30 apart, with last arguments 0, 3, 6 and 9.
				if (this.stateTime == this.frameDivisor * this.frameCount - 1) {
					for (int i = 0; i < 4; ++i) {
						BattleEffects.spawn(21, this.facingRight ? this.posX + 70 + i * 30 : this.posX - 70 - i * 30, this.posY, true, i * 3);
					}
				}
				break;
			case 3:
			case 7:
				this.frameDivisor = 1;
				this.frameCount = 8;
				this.frame = 119 + this.stateTime / this.frameDivisor % this.frameCount;
				if (this.stateTime > this.frameCount * this.frameDivisor - 1) {
					this.frame = 119 + (this.frameCount * this.frameDivisor - 1) / this.frameDivisor % this.frameCount;
				}
				break;
			case 5:
				this.frameDivisor = 2;
				this.frameCount = 3;
				this.frame = 113 + this.stateTime / this.frameDivisor % this.frameCount;
				if (this.stateTime > this.frameCount * this.frameDivisor - 1) {
					this.frame = 113 + (this.frameCount * this.frameDivisor - 1) / this.frameDivisor % this.frameCount;
				}
				break;
			default:
				break;
		}

	}

	/**
	 * Frame choice for kind 4; states 14 and 16 show single frames.
	 */
	private void selectFramesD() {
		this.frame = 0;
		switch (this.state) {
			case 0:
			case 8:
				this.frameDivisor = 2;
				this.frameCount = 8;
				this.frame = 161 + this.stateTime / this.frameDivisor % this.frameCount;
				return;
			case 1:
				this.frameDivisor = 2;
				this.frameCount = 8;
				this.frame = 161 + this.stateTime / this.frameDivisor % this.frameCount;
				this.walked += 6 * this.speedScale;
				return;
			case 2:
				this.frameDivisor = 1;
				this.frameCount = 9;
				this.frame = 144 + this.stateTime / this.frameDivisor % this.frameCount;
				if (this.stateTime > this.frameCount * this.frameDivisor - 1) {
					this.frame = 144 + this.frameCount - 1;
				}
				break;
			case 3:
				this.frameDivisor = 1;
				this.frameCount = 5;
				this.frame = 153 + this.stateTime / this.frameDivisor % this.frameCount;
				if (this.stateTime > this.frameCount * this.frameDivisor - 1) {
					this.frame = 153 + (this.frameCount * this.frameDivisor - 1) / this.frameDivisor % this.frameCount;
				}
				break;
			case 5:
			case 7:
				this.frameDivisor = 2;
				this.frameCount = 5;
				this.frame = 139 + this.stateTime / this.frameDivisor % this.frameCount;
				if (this.stateTime > this.frameCount * this.frameDivisor - 1) {
					this.frame = 139 + (this.frameCount * this.frameDivisor - 1) / this.frameDivisor % this.frameCount;
				}
				break;
			case 14:
				this.frame = 161;
				break;
			case 16:
				this.frame = 157;
				break;
			default:
				break;
		}

	}

	/**
	 * Frame choice for kinds 0 and 16. The attack cycle has no hold; checkStateTransition ends
	 * state 2 after ten ticks.
	 */
	private void selectFramesE() {
		this.frame = 0;
		switch (this.state) {
			case 0:
			case 8:
				this.frameDivisor = 2;
				this.frameCount = 2;
				this.frame = 111 + this.stateTime / this.frameDivisor % this.frameCount;
				return;
			case 1:
				this.frameDivisor = 2;
				this.frameCount = 2;
				this.frame = 109 + this.stateTime / this.frameDivisor % this.frameCount;
				this.walked += 6 * this.speedScale;
				return;
			case 2:
				this.frameDivisor = 2;
				this.frameCount = 5;
				this.frame = 102 + this.stateTime / this.frameDivisor % this.frameCount;
				break;
			case 3:
			case 7:
				this.frameDivisor = 1;
				this.frameCount = 5;
				this.frame = 97 + this.stateTime / this.frameDivisor % this.frameCount;
				if (this.stateTime > this.frameCount * this.frameDivisor - 1) {
					this.frame = 97 + (this.frameCount * this.frameDivisor - 1) / this.frameDivisor % this.frameCount;
				}
				break;
			case 5:
				this.frameDivisor = 2;
				this.frameCount = 2;
				this.frame = 95 + this.stateTime / this.frameDivisor % this.frameCount;
				if (this.stateTime > this.frameCount * this.frameDivisor - 1) {
					this.frame = 95 + (this.frameCount * this.frameDivisor - 1) / this.frameDivisor % this.frameCount;
				}
				break;
			default:
				break;
		}

	}

	/**
	 * Switches to newState and resets stateTime. Entering state 4 from another state rolls the
	 * drop table and awards the score bonus; entering 3, 5 or 7 starts a particle burst if none is
	 * running.
	 */
	public final void setState(
			byte newState) {
		// The death bookkeeping runs only on the first switch into state 4, so repeating
		// setState(4) cannot drop twice.
		if (newState == 4 && this.state != newState) {
			// The six mapView drop lists are created together and appended together, so index i in
			// each list describes the same drop. Every branch below adds to all six or to none.
			if (GameHost.mapView.dropKinds == null) {
				GameHost.mapView.dropTypes = new IntList();
				GameHost.mapView.dropKinds = new IntList();
				GameHost.mapView.dropArgs = new IntList();
				GameHost.mapView.dropValues = new IntList();
				GameHost.mapView.dropXs = new IntList();
				GameHost.mapView.dropYs = new IntList();
			}

			// Roll the drop table once when the creature starts dying.
			int roll;
			// The weights are tried as running sums. With coin 50, potion 30 and shield 20, rolls
			// below 50 give coin, 50 to 79 potion and 80 to 99 shield. A roll at or above the
			// total of all six weights drops nothing.
			if ((roll = GameCanvas
					.randomMask(999)) < this.coinWeight) {
				GameHost.mapView.dropTypes
						.add(0);
				GameHost.mapView.dropKinds
						.add((byte) 9);
				GameHost.mapView.dropArgs
						.add(0);
				GameHost.mapView.dropValues
						.add(0);
				GameHost.mapView.dropXs.add(this.posX);
				GameHost.mapView.dropYs
						.add(this.posY);
			} else if (roll < this.coinWeight + this.potionWeight) {
				GameHost.mapView.dropTypes
						.add(1);
				GameHost.mapView.dropKinds
						.add(GameCanvas.randomRange(1, 6));
				GameHost.mapView.dropArgs
						.add(LevelData.bytes6[this.typeIndex]);
				GameHost.mapView.dropValues
						.add(0);
				GameHost.mapView.dropXs.add(this.posX);
				GameHost.mapView.dropYs
						.add(this.posY);
			} else if (roll < this.coinWeight + this.potionWeight + this.shieldWeight) {
				GameHost.mapView.dropTypes
						.add(1);
				GameHost.mapView.dropKinds
						.add(GameCanvas.randomRange(1, 6));
				GameHost.mapView.dropArgs
						.add(LevelData.bytes8[this.typeIndex]);
				GameHost.mapView.dropValues
						.add(GameCanvas.randomRange(1, 3));
				GameHost.mapView.dropXs.add(this.posX);
				GameHost.mapView.dropYs
						.add(this.posY);
			} else if (roll < this.coinWeight + this.potionWeight + this.shieldWeight + this.keyWeight) {
				GameHost.mapView.dropTypes
						.add(3);
				GameHost.mapView.dropKinds
						.add(0);
				GameHost.mapView.dropArgs
						.add(0);
				GameHost.mapView.dropValues
						.add(this.dropValue);
				GameHost.mapView.dropXs.add(this.posX);
				GameHost.mapView.dropYs
						.add(this.posY);
			} else if (roll < this.coinWeight + this.potionWeight + this.shieldWeight + this.keyWeight + this.bombWeight) {
				GameHost.mapView.dropTypes
						.add(0);
				GameHost.mapView.dropKinds
						.add(GameCanvas.randomRange(5, 8));
				GameHost.mapView.dropArgs
						.add(LevelData.bytes10[this.typeIndex]);
				GameHost.mapView.dropValues
						.add(0);
				GameHost.mapView.dropXs.add(this.posX);
				GameHost.mapView.dropYs
						.add(this.posY);
			} else if (roll < this.coinWeight + this.potionWeight + this.shieldWeight + this.keyWeight + this.bombWeight + this.trapWeight) {
				// The last weight gives a quest item only for raw initialKinds 0, 1, 2, 5, 6, 7
				// and 8 whose task status is 1, and all but kind 0 must also be non-neutral.
				// Remapped initialKinds such as 30 match none of these cases.
				switch (this.initialKind) {
					case 0:
						if (TaskManager.getStatus(66) == 1) {
							GameHost.mapView.dropTypes
									.add(2);
							GameHost.mapView.dropKinds
									.add((byte) 8);
							GameHost.mapView.dropArgs
									.add(LevelData.bytes10[this.typeIndex]);
							GameHost.mapView.dropValues
									.add(0);
							GameHost.mapView.dropXs.add(this.posX);
							GameHost.mapView.dropYs
									.add(this.posY);
						}
						break;
					case 1:
						if (TaskManager.getStatus(70) == 1 && !this.isNeutral) {
							GameHost.mapView.dropTypes
									.add(2);
							GameHost.mapView.dropKinds
									.add((byte) 11);
							GameHost.mapView.dropArgs
									.add(LevelData.bytes10[this.typeIndex]);
							GameHost.mapView.dropValues
									.add(0);
							GameHost.mapView.dropXs.add(this.posX);
							GameHost.mapView.dropYs
									.add(this.posY);
						}
						break;
					case 2:
						if (TaskManager.getStatus(63) == 1 && !this.isNeutral) {
							GameHost.mapView.dropTypes
									.add(2);
							GameHost.mapView.dropKinds
									.add((byte) 12);
							GameHost.mapView.dropArgs
									.add(LevelData.bytes10[this.typeIndex]);
							GameHost.mapView.dropValues
									.add(0);
							GameHost.mapView.dropXs.add(this.posX);
							GameHost.mapView.dropYs
									.add(this.posY);
						}
						break;
					case 5:
						if (TaskManager.getStatus(68) == 1 && !this.isNeutral) {
							GameHost.mapView.dropTypes
									.add(2);
							GameHost.mapView.dropKinds
									.add((byte) 9);
							GameHost.mapView.dropArgs
									.add(LevelData.bytes10[this.typeIndex]);
							GameHost.mapView.dropValues
									.add(0);
							GameHost.mapView.dropXs.add(this.posX);
							GameHost.mapView.dropYs
									.add(this.posY);
						}
						break;
					case 6:
						if (TaskManager.getStatus(71) == 1 && !this.isNeutral) {
							GameHost.mapView.dropTypes
									.add(2);
							GameHost.mapView.dropKinds
									.add((byte) 13);
							GameHost.mapView.dropArgs
									.add(LevelData.bytes10[this.typeIndex]);
							GameHost.mapView.dropValues
									.add(0);
							GameHost.mapView.dropXs.add(this.posX);
							GameHost.mapView.dropYs
									.add(this.posY);
						}
						break;
					case 7:
						if (TaskManager.getStatus(69) == 1 && !this.isNeutral) {
							GameHost.mapView.dropTypes
									.add(2);
							GameHost.mapView.dropKinds
									.add((byte) 10);
							GameHost.mapView.dropArgs
									.add(LevelData.bytes10[this.typeIndex]);
							GameHost.mapView.dropValues
									.add(0);
							GameHost.mapView.dropXs.add(this.posX);
							GameHost.mapView.dropYs
									.add(this.posY);
						}
						break;
					case 8:
						if (TaskManager.getStatus(73) == 1 && !this.isNeutral) {
							GameHost.mapView.dropTypes
									.add(2);
							GameHost.mapView.dropKinds
									.add((byte) 15);
							GameHost.mapView.dropArgs
									.add(LevelData.bytes10[this.typeIndex]);
							GameHost.mapView.dropValues
									.add(0);
							GameHost.mapView.dropXs.add(this.posX);
							GameHost.mapView.dropYs
									.add(this.posY);
						}
						break;
					default:
						break;
				}
			}

			// Experience is granted here, when dying starts, not when the creature leaves the map.
			owner.player.setExp(
					owner.player.getExp() + this.scoreBonus);
		}

		// Every call, even with the current state, restarts stateTime at 0.
		this.state = newState;
		this.stateTime = 0;
		// Nine particles start 30 above the creature at random angles; particleFrame starts at -1
		// or 0, so some appear one draw later.
		if (newState == 5 || newState == 7 || newState == 3) {
			if (!this.particlesInit) {
				for (int i = 0; i < this.particleCount; ++i) {
					this
							.particleX[i] = this.posX;
					this
							.particleY[i] = this.posY - 30;
					this
							.particleAngle[i] = GameCanvas.randomRange(0, 359);
					this
							.particleFrame[i] = GameCanvas.randomRange(-1, 0);
					this.particleAlive[i] = true;
				}

				this.particlesInit = true;
			}
		}

	}

	/**
	 * Covers the full 240 by 320 screen with tintColor at alpha argument 80 while tintActive is
	 * set.
	 */
	public static void drawEffect() {
		if (tintActive) {
			SpriteDraw.fillAlpha(0, 0, 240, 320, tintColor, 80);
		}
	}

	/**
	 * Draws the creature at its map position, centred by anchor 3 (HCENTER | VCENTER): shadow,
	 * body frame, bubbles, particles and hit overlays. State 6 draws nothing, and state 4 draws no
	 * shadow. Several overlays advance their own counters here, so their timing follows render
	 * calls, not update ticks.
	 */
	public final void render(
			Graphics graphics) {
		if (this.state != 6) {
			BinImageBank sprites = getSprite(0);
			if (this.state != 4) {
				if (this.useAltSprite) {
					int large;
					// With the alt sprite, kinds 1, 7, 8, 10, 12 and 14 use the large shadow pair
					// 27 and 28; the rest use 25 and 26, switching image each tick by stateTime
					// parity.
					switch (this.kind) {
						case 1:
						case 7:
						case 8:
						case 10:
						case 12:
						case 14:
							large = 1;
							break;
						default:
							large = 0;
					}

					if (large == 0) {
						graphics.drawImage(HudPainter.uiTwoSheet.loadTintedImage(25 + this.stateTime % 2, (byte) -1, 70), MapView
								.toScreenX(this.posX), MapView.toScreenY(this.posY - 3), 3);
					} else {
						graphics.drawImage(HudPainter.uiTwoSheet.loadTintedImage(27 + this.stateTime % 2, (byte) -1, 70), MapView
								.toScreenX(this.posX), MapView.toScreenY(this.posY - 3), 3);
					}
				} else {
					graphics.drawImage(sprites.loadFrame(111), MapView
							.toScreenX(this.posX), MapView.toScreenY(this.posY - 3), 3);
				}
			}

			roleGroups.loadGroup(this.frame);
			// Neutral creatures outside states 9 and 4 replace an overlayFrame of 0 or below with
			// the map icon palette of their kind, so the blink's 0 value does not show on them.
			if (this.isNeutral && this.state != 9 && this.state != 4) {
				roleGroups
						.drawGroupFrame(MapView
								.toScreenX(this.posX), MapView.toScreenY(this.posY + (this.state == 14 ? this.drawYOffset : 0)), 3, this.facingRight ? 0 : 2, this.overlayFrame > 0 ? this.overlayFrame : GameScreen.mapIconId(this.kind), 100);
			} else {
				roleGroups
						.drawGroupFrame(MapView
								.toScreenX(this.posX), MapView.toScreenY(this.posY + (this.state == 14 ? this.drawYOffset : 0)), 3, this.facingRight ? 0 : 2, this.overlayFrame, 100);
			}

			// Bubbles orbit a point 15 in front of and 95 above the creature, each offset by
			// Trig.cos with 50 and Trig.sin with 70 of its angle.
			int bubbleX = this.facingRight ? this.posX + 15 : this.posX - 15;
			int bubbleY = this.posY - 95;
			if (this.bubbleVisible) {
				for (int i = 0; i < this.bubbles.size(); ++i) {
					roleGroups
							.loadGroup(482 + (this.bubbleCounter + i) % 2);
					roleGroups
							.drawGroupFrame(MapView
									.toScreenX(bubbleX + Trig.cos(Integer.parseInt(this.bubbles.getAt(i)), 50)), MapView.toScreenY(bubbleY + Trig.sin(Integer.parseInt(this.bubbles.getAt(i)), 70)), 3, 0, this.overlayFrame, 100);
					// Once expired, each bubble's stored angle grows by 15 per render, which makes
					// the ring turn.
					if (this.bubbleExpired) {
						this.bubbles.set(new StringBuffer().append(Integer.parseInt(this
								.bubbles.getAt(i)) + 15).append("").toString(), i);
					}
				}

				++this.bubbleCounter;
			}

			// Particles move inside drawParticles, so a burst runs once per render call.
			this.drawParticles(graphics, 0, 0);
			if (this.state == 5 && this.stateTime < 3) {
				// Hit sparks show for the first three ticks of state 5: 614 on tick 0, 616 on tick
				// 2, and on tick 1 one of 615, 617 or 618 picked by two separate randomMask(2)
				// calls.
				int hitFrame = this.stateTime == 0 ? 614 : (this.stateTime == 2 ? 616 : (GameCanvas
						.randomMask(2) == 0 ? 615 : (GameCanvas.randomMask(2) == 1 ? 617 : 618)));
				roleGroups
						.loadGroup(hitFrame);
				roleGroups
						.drawGroupFrame(MapView
								.toScreenX(this.posX), MapView.toScreenY(this.posY - 30), 3, this.facingRight ? 0 : 2, -1, 100);
			}

			// The burst marker is drawn 80 above for three renders while burstTimer counts 1, 2
			// and 3, then it clears itself.
			if (this.burstActive) {
				roleGroups
						.loadGroup(619);
				roleGroups
						.drawGroupFrame(MapView.toScreenX(this.posX), MapView.toScreenY(this.posY) - 80, 3, 0, -1, 100);
				++this.burstTimer;
				if (this.burstTimer > 2) {
					this.burstTimer = 0;
					this.burstActive = false;
				}
			}

			// The warning marker draws 50 above for its first three renders but stays active until
			// warningTimer reaches the tier delay.
			if (this.warningActive) {
				if (this.warningTimer < 3) {
					roleGroups
							.loadGroup(620);
					roleGroups
							.drawGroupFrame(MapView.toScreenX(this.posX), MapView.toScreenY(this.posY) - 50, 3, 0, -1, 100);
				}

				++this.warningTimer;
				if (this.warningTimer >= getStateDelay(this.tier)) {
					this.warningTimer = 0;
					this.warningActive = false;
				}
			}

		}
	}

	/**
	 * Called by both constructors before their update; setState writes into these arrays when a
	 * burst starts.
	 */
	private void allocateParticles() {
		this
				.particleX = new int[this.particleCount];
		this
				.particleY = new int[this.particleCount];
		this
				.particleAngle = new int[this.particleCount];
		this
				.particleFrame = new int[this.particleCount];
		this.particleAlive = new boolean[this.particleCount];
	}

	/**
	 * Moves and draws each live particle once per call. A particle with frame 0 or more moves
	 * particleSpeed along its angle and shows roleMisc frame 2 + frame % 4. Its frame then grows,
	 * and it dies after frame 3, so each particle is drawn at most four times.
	 */
	private void drawParticles(
			Graphics graphics,
			int baseX,
			int baseY) {
		if (this.particlesInit) {
			for (int i = 0; i < this.particleCount; ++i) {
				if (this.particleAlive[i]) {
					int shiftX = 0;
					int shiftY = 0;
					if (this.particleFrame[i] >= 0) {
						this.particleX[i] += Trig
								.cos(this.particleAngle[i], this.particleSpeed);
						this.particleY[i] += Trig
								.sin(this.particleAngle[i], this.particleSpeed);
						graphics.drawImage(roleMisc.loadFrame(2 + this.particleFrame[i] % 4), MapView
								.toScreenX(shiftX + this.particleX[i]), MapView.toScreenY(shiftY + this.particleY[i]), 3);
					}

					++this.particleFrame[i];
					if (this.particleFrame[i] > 3) {
						this.particleAlive[i] = false;
					}
				}
			}

			// particlesInit stays true while any particle lives and becomes false once all are
			// dead, which lets the next setState into 3, 5 or 7 start a fresh burst.
			for (int i = 0; i < this.particleCount; ++i) {
				if (this.particleAlive[i]) {
					this.particlesInit = true;
					return;
				}

				this.particlesInit = false;
			}

		}
	}

	/**
	 * Starts chasing a target within this kind's aggro box and returns whether it did. It only
	 * works from idle or walking and never while the screen is busy. Unlisted kinds get hitRangeX
	 * 0, so only a target at exactly posX passes. Example for kind 4 at (100, 200) with the target
	 * at (210, 240): gap 110 within 120, gap 40 within 60. It then faces right and, since 40
	 * exceeds vertReach 15, walks down.
	 */
	public final boolean tryAggro(
			int targetPosX,
			int targetPosY) {
		if (owner.screen.isBusy()) {
			return false;
		} else if (this.state != 1 && this.state != 0) {
			return false;
		} else {
			int distance = Math.abs(this.posX - targetPosX);
			this.hitRangeX = 0;
			switch (this.kind) {
				case 0:
				case 2:
				case 3:
				case 5:
				case 6:
				case 7:
				case 8:
				case 9:
				case 10:
				case 11:
				case 12:
				case 13:
					this.hitRangeX = 100;
					break;
				case 4:
					this.hitRangeX = 120;
					break;
				case 14:
					this.hitRangeX = 150;
					break;
				case 17:
				case 18:
				case 28:
					this.hitRangeX = 300;
					break;
				default:
					break;
			}

			if (distance <= this.hitRangeX) {
				distance = Math.abs(this.posY - targetPosY);
				switch (this.kind) {
					case 0:
					case 2:
					case 8:
						this.hitRangeY = 50;
						break;
					case 3:
					case 4:
					case 5:
					case 6:
					case 7:
					case 9:
					case 10:
					case 11:
					case 12:
					case 13:
						this.hitRangeY = 60;
						break;
					case 14:
						this.hitRangeY = 80;
						break;
					case 17:
					case 18:
					case 28:
						this.hitRangeY = 250;
						break;
					default:
						break;
				}

				if (distance <= this.hitRangeY) {
					// Facing always turns toward the target. direction changes only when a gap
					// exceeds the attack reach, vertical gaps first, and otherwise keeps its old
					// value.
					this.facingRight = this.posX < targetPosX;
					if (Math.abs(this.posY - targetPosY) > this.getVertReach()) {
						this.direction = this.posY < targetPosY ? 3 : 1;
					} else if (Math.abs(this.posX - targetPosX) > this.getHorizReach()) {
						this.direction = this.facingRight ? 2 : 0;
					}

					// Switching from idle does not reset walked, so the walk ends as soon as
					// checkStateTransition finds walked above walkLength.
					if (this.state != 1) {
						this
								.setState((byte) 1);
					}

					return true;
				}
			}

			return false;
		}
	}

	public final byte getState() {
		return this.state;
	}

	public final int getHp() {
		return this.hp;
	}

	public final int getAttack() {
		return this.attack;
	}

	/**
	 * From the next tick on the creature is drawn with this colour palette, an index into
	 * GameScreen.colorPalettes.
	 */
	public final void setCostume(
			int costume) {
		this.costume = costume;
	}

	public final void setFacingRight(
			boolean facingRight) {
		this.facingRight = facingRight;
	}

	public final boolean isFacingRight() {
		return this.facingRight;
	}

	/**
	 * Marks the creature active. Only when no panel is shown does it open the panel, reset its
	 * 31-call timer and set spawnPending, so a hit during an open panel does not extend it.
	 */
	public final void activatePanel() {
		this.setActive(true);
		if (!showPanel) {
			this.spawnPending = true;
			showPanel = true;
			flashCount = 0;
		}
	}

	/**
	 * Only zeroes hp; the state is left as it is.
	 */
	public final void kill() {
		this
				.hp = 0;
	}

	/**
	 * Records a hit: counts it globally, optionally passes the damage to the player's stealLife,
	 * and lowers hp without clamping. It also sets the hit flag, resets comboCount and opens the
	 * status panel. No state change happens here.
	 */
	public final void takeDamage(
			int damage,
			boolean showOnBorder) {
		GameHost.countHit();
		if (showOnBorder) {
			owner.player.stealLife(damage);
		}

		this.totalDamage += damage;
		this.hp -= damage;
		this.lastHit = damage;
		this.hitFlag = true;
		this.comboCount = 0;
		startEffect();
		this.activatePanel();
	}

	/**
	 * Stores and returns whether this roll dodges; the result stays readable in dodged until the
	 * next roll.
	 */
	public final boolean rollDodge() {
		int roll = GameCanvas.randomMask(99);
		this.dodged = roll <= this.dodgeChance;
		return this.dodged;
	}

	public final boolean isHitFlag() {
		return this.hitFlag;
	}

	public final int getComboCount() {
		return this.comboCount;
	}

	public final void setComboCount(
			int comboCount) {
		this.comboCount = comboCount;
	}

	public final int getLastHit() {
		return this.lastHit;
	}

	public final void setHitFlag(
			boolean hitFlag) {
		this.hitFlag = hitFlag;
	}

	/**
	 * Attack reach in front of the creature. Kinds 17, 18 and 28 return 120 and kind 19 returns 0
	 * without updating the cached field; kinds 1, 5, 6, 7 and 10 to 13 also reach 120.
	 */
	private int getHorizReach() {
		switch (this.kind) {
			case 0:
			case 2:
			case 3:
			case 4:
			case 8:
				this.horizReach = 60;
				break;
			case 1:
				this.horizReach = 120;
				break;
			case 5:
			case 6:
			case 7:
			case 10:
			case 11:
			case 12:
			case 13:
				this.horizReach = 120;
				break;
			case 9:
				this.horizReach = 100;
				break;
			case 14:
				this.horizReach = 70;
				break;
			case 17:
			case 18:
			case 28:
				return 120;
			case 19:
				return 0;
			default:
				this.horizReach = 0;
				break;
		}

		return this.horizReach;
	}

	/**
	 * Vertical attack tolerance: 15 for most kinds, 10 for kind 28, 0 for kind 19 and for unlisted
	 * kinds.
	 */
	private int getVertReach() {
		switch (this.kind) {
			case 0:
			case 2:
			case 3:
			case 4:
			case 5:
			case 6:
			case 7:
			case 8:
			case 9:
			case 10:
			case 11:
			case 12:
			case 13:
			case 14:
			case 17:
			case 18:
				this.vertReach = 15;
				break;
			case 1:
				this.vertReach = 15;
				break;
			case 19:
				return 0;
			case 28:
				return 10;
			default:
				this.vertReach = 0;
				break;
		}

		return this.vertReach;
	}

	public final byte getKind() {
		return this.kind;
	}

	public final void setDisabled(
			boolean disabled) {
		this.disabled = disabled;
	}

	public final void setBurstActive(
			boolean burstActive) {
		this.burstActive = burstActive;
	}

	public final void setWarningActive(
			boolean warningActive) {
		this.warningActive = warningActive;
	}

	public final void setTier(
			byte tier) {
		this.tier = tier;
	}

	public final boolean isActive() {
		return this.active;
	}

	/**
	 * Deactivating also clears countdown, so the next activation counts from 0.
	 */
	private void setActive(
			boolean active) {
		this
				.active = active;
		if (!active) {
			this.countdown = 0;
		}
	}

	private int getCountdown() {
		return this.countdown;
	}

	/**
	 * Public, so callers can shorten or extend the remaining active time directly.
	 */
	public final void setCountdown(
			int countdown) {
		this.countdown = countdown;
	}

	/**
	 * Static: affects every creature on the next update.
	 */
	public static void setPhysicsDisabled(
			boolean disabled) {
		physicsDisabled = disabled;
	}

	/** Locks the idle AI; the argument is ignored. */
	public final void lockAi(
			boolean locked) {
		this
				.aiLocked = true;
	}

	public final boolean isSpawnPending() {
		return this.spawnPending;
	}

	/** Clears the pending flag; the argument is ignored. */
	public final void clearSpawnPending(
			boolean pending) {
		this
				.spawnPending = false;
	}

	public final int getDrawYOffset() {
		return this.drawYOffset;
	}

	public final void setDrawYOffset(
			int drawYOffset) {
		this.drawYOffset = drawYOffset;
	}

	/**
	 * Static: halts update for every creature until cleared, including their state transitions.
	 */
	public static void setFrozen(
			boolean value) {
		frozen = value;
	}

	public final String getNameText() {
		return this.nameText;
	}

	public final byte getInitialKind() {
		return this.initialKind;
	}

	public final boolean isAltSprite() {
		return this.useAltSprite;
	}

	public final boolean isFlashing() {
		return this.flashing;
	}
}
