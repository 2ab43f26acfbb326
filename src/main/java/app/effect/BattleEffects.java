/*
 * Runs a fixed pool of up to 40 timed battle effects held in parallel static arrays indexed by
 * slot. spawn claims the first slot whose state is 0. update moves every live slot one frame
 * through its per-type state machine (2 waiting out a delay, 1 active, 3 impact, 0 free) and
 * refreshes its draw row. renderRow draws the live slots whose row matches the map row being
 * painted, and checkHit and computeDamage test a point against live slots through inRange. Types
 * 21 and up only report a hit, while lower types yield damage from the baseDamage and levels given
 * to setStats, and leave priority, charged and reversed for the getters. initArrays, or the
 * constructor, must run before any other call, because the slot arrays start null.
 */
package app.effect;

import app.game.GameCanvas;
import app.game.map.MapView;

public final class BattleEffects
{
	/**
	 * Number of effect slots; spawn ignores a request when all of them are live.
	 */
	private static final int MAX = 40;
	private static int[] type;
	private static int[] frameCount;
	private static int[] state;
	/**
	 * Row of 8 y-units: it selects which renderRow call draws the slot and, shifted left by 3,
	 * serves as the vertical reference in inRange.
	 */
	private static int[] gridRow;
	/**
	 * Frames a slot waits in state 2 before turning active; type 2 also uses it to shorten its
	 * active stage.
	 */
	private static int[] stateFrames;
	private static int[] x;
	private static int[] y;
	/**
	 * Second x position for types 11, 13 and 30; update moves it only for 11 and 13, and only type
	 * 11 draws a sprite there.
	 */
	private static int[] altX;
	/**
	 * Spawn y kept for types 10, 11, 13 and 30; type 10 draws its base sprite there while y moves.
	 */
	private static int[] baseY;
	private static boolean[] facingRight;
	private static int baseDamage;
	/**
	 * computeDamage reads indexes 0 to 7, so an array passed to setStats needs at least 8 entries.
	 */
	private static int[] levels = new int[8];
	/**
	 * priority, reversed and charged hold the outcome of the last computeDamage call that found a
	 * hit, read through the getters below.
	 */
	private static boolean priority;
	private static boolean reversed;
	private static boolean charged;

	public static boolean getPriority()
	{
		return priority;
	}

	public static boolean getReversed()
	{
		return reversed;
	}

	public static boolean getCharged()
	{
		return charged;
	}

	public static void setStats(int baseDamage, int[] levels)
	{
		BattleEffects.baseDamage = baseDamage;
		// The caller's array reference is stored, so later changes to that array show up in damage
		// values.
		BattleEffects.levels = levels;
	}

	/**
	 * Constructing an instance replaces the shared static arrays, which frees every slot for all
	 * users of the class.
	 */
	public BattleEffects()
	{
		initArrays();
	}
	
	/**
	 * Frees all slots by zeroing state only; the other arrays keep old values until spawn
	 * overwrites them.
	 */
	public static void clearStates()
	{
		for (int i = 0; i < MAX; i++)
		state[i] = 0;
	}

	/**
	 * Fresh arrays are zero-filled, so every slot starts free; levels, baseDamage and the flags
	 * are left as they were.
	 */
	public static void initArrays()
	{
		type = new int[MAX];
		frameCount = new int[MAX];
		facingRight = new boolean[MAX];
		state = new int[MAX];
		x = new int[MAX];
		y = new int[MAX];
		gridRow = new int[MAX];
		stateFrames = new int[MAX];
		baseY = new int[MAX];
		altX = new int[MAX];
	}
	
	/**
	 * Sets up the first free slot in index order from the type; if all 40 are live, nothing
	 * happens. The stored frameCount of -1 becomes 0 on the first update, and a waiting slot turns
	 * active once frameCount exceeds delay, so a delay of 0 still costs two updates for types that
	 * always wait.
	 */
	public static void spawn(int effectType, int startX, int startY, boolean faceRight, int delay)
	{
		for (int i = 0; i < MAX; i++)
		{
			if (state[i] == 0)
			{
				type[i] = effectType;
				facingRight[i] = faceRight;
				x[i] = startX;
				y[i] = startY;
				frameCount[i] = 0;
				switch (type[i])
				{
				case 2:
					state[i] = 2;
					stateFrames[i] = delay;
					break;
				case 25:
					// Type 25 starts active at once when delay is 0, and its landing row lies
					// about 260 y-units below the start; update drops it until it reaches that
					// row.
					state[i] = delay > 0 ? 2 : 1;
					stateFrames[i] = delay;
					gridRow[i] = (y[i] + 260) / 8;
					break;
				// Type 10 records its start row and y, then falls through into the 27 and 1
				// branch, so it also begins waiting for delay frames.
				case 10:
					gridRow[i] = y[i] / 8;
					baseY[i] = startY;
				case 27:
				case 1:
					state[i] = 2;
					stateFrames[i] = delay;
					break;
				case 8:
					state[i] = 2;
					stateFrames[i] = delay;
					break;
				case 28:
					state[i] = delay > 0 ? 2 : 1;
					stateFrames[i] = delay;
					gridRow[i] = (y[i] + 260) / 8;
					break;
				// Types 3 and 12, and below them 4 to 7 and 9, ignore delay and start active.
				case 3:
				case 12:
					state[i] = 1;
					break;
				case 11:
				case 13:
				case 30:
					state[i] = 2;
					stateFrames[i] = delay;
					altX[i] = startX;
					baseY[i] = startY;
					gridRow[i] = y[i] / 8 + 1;
					break;
				case 26:
				case 29:
					state[i] = delay > 0 ? 2 : 1;
					stateFrames[i] = delay;
					break;
				case 4:
				case 5:
				case 6:
				case 7:
				case 9:
					state[i] = 1;
					break;
				case 32:
					state[i] = 2;
					stateFrames[i] = delay;
					break;
				case 21:
				case 22:
				case 23:
				case 24:
				// Any other type, 21 to 24 included, waits only when delay is positive.
				default:
					state[i] = delay > 0 ? 2 : 1;
					stateFrames[i] = delay;
				}
				// This overwrites the 0 set above: type 8 starts at a value from
				// GameCanvas.randomMask(3), and all others start at -1 so that the first update
				// brings frameCount to 0.
				frameCount[i] = type[i] == 8 ? GameCanvas.randomMask(3) : -1;
				// Leave after filling one slot, so a single call never claims more than one.
				break;
			}
		}
	}
	
	/**
	 * Advances each live slot by one frame. frameCount goes up first, then the type's state
	 * machine may change the state or position or free the slot, and finally the draw row is
	 * refreshed. The usual pattern is that state 2 waits until frameCount passes stateFrames, then
	 * switches to state 1 with frameCount reset to 0.
	 */
	public static void update()
	{
		for (int i = 0; i < MAX; i++)
		{
			if (state[i] == 0)
			continue;


			frameCount[i]++;

			switch (type[i])
			{
			case 10:
				switch (state[i])
				{
				case 1:
					// The free check runs before the move, so the slot still rises one step on the
					// frame it is freed.
					if (y[i] <= 0)
					state[i] = 0;

					// Type 10 stays at its start for active frames 0 and 1, then rises 30 per
					// frame.
					if (frameCount[i] > 1)
					y[i] -= 30;
					break;
				case 2:
					if (frameCount[i] > stateFrames[i])
					{
						state[i] = 1;
						frameCount[i] = 0;
					}
					break;
				}
				break;
			case 2:
				switch (state[i])
				{
				case 2:
					if (frameCount[i] > stateFrames[i])
					{
						state[i] = 1;
						frameCount[i] = 0;
					}
					break;
				case 1:
					// The active stage shrinks as delay grows: with delay 3 the slot leaves state
					// 1 when frameCount reaches 10 - 3 = 7.
					if (frameCount[i] >= 5 - stateFrames[i] + 5)
					{
						state[i] = 3;
						frameCount[i] = 0;
					}
					break;
				// The impact stage is drawn at frameCount 0 and 1, then the slot is freed.
				case 3:
					if (frameCount[i] > 1)
					state[i] = 0;
					break;
				}
				
				break;
			case 25:
				switch (state[i])
				{
				case 2:
					if (frameCount[i] > stateFrames[i])
					{
						state[i] = 1;
						frameCount[i] = 0;
					}
					break;
				// Falls 40 per frame; once y / 8 reaches the landing row, y snaps to row * 8 and
				// the impact begins. Example: start y 100 gives row (100+260)/8 = 45, y passes
				// 140, 180 and on to 380, and 380/8 = 47 triggers the snap to 360.
				case 1:
					y[i] += 40;
					if (gridRow[i] <= y[i] / 8)
					{
						state[i] = 3;
						y[i] = gridRow[i] << 3;
						frameCount[i] = 0;
					}
					break;
				case 3:
					if (frameCount[i] > 5)
					state[i] = 0;
					break;
				}
				
				break;

			case 28:
				switch (state[i])
				{
				// Same fall as type 25, but at 50 per frame while also moving 50 toward the facing
				// side, so it lands diagonally away from its start x.
				case 1:
					y[i] += 50;
					x[i] += facingRight[i] ? 50 : -50;
					if (gridRow[i] <= y[i] / 8)
					{
						state[i] = 3;
						y[i] = gridRow[i] << 3;
						frameCount[i] = 0;
					}
					break;
				case 2:
					if (frameCount[i] > stateFrames[i])
					{
						state[i] = 1;
						frameCount[i] = 0;
					}
					break;
				case 3:
					if (frameCount[i] > 4)
					state[i] = 0;
					break;
				}
				
				break;
			case 11:
			case 13:
				switch (state[i])
				{
				// The check comes before the move, so the slot still advances on the frame it is
				// freed; x moves 25 and altX 15 per frame, so the altX sprite falls further behind
				// each frame.
				case 1:
					if (frameCount[i] > 20)
					state[i] = 0;
					if (frameCount[i] > 0)
					{
						x[i] += facingRight[i] ? 25 : -25;
						altX[i] += facingRight[i] ? 15 : -15;
					}
					
					break;
				case 2:
					if (frameCount[i] > stateFrames[i])
					{
						state[i] = 1;
						frameCount[i] = 0;
					}
					break;
				}
				
				break;
			case 30:
				switch (state[i])
				{
				// Moves 5 per frame and frees once frameCount passes 6.
				case 1:
					if (frameCount[i] > 6)
					state[i] = 0;
					if (frameCount[i] > 0)
					{
						x[i] += facingRight[i] ? 5 : -5;
						
					}
					
					break;
				case 2:
					if (frameCount[i] > stateFrames[i])
					{
						state[i] = 1;
						frameCount[i] = 0;
					}
					break;
				}
				
				break;
			case 12:
			case 3:
				switch (state[i])
				{
				case 1:
					// Frees at frameCount 10 and parks frameCount at -1; render uses 827 +
					// frameCount, so frames 0 to 9 show ten groups.
					if (frameCount[i] >= 10)
					{
						state[i] = 0;
						frameCount[i] = -1;
					}
					break;
				}
				break;
			case 7:
			case 6:
			case 5:
			case 4:
				switch (state[i])
				{
				case 1:
					if (frameCount[i] >= 10)
					{
						state[i] = 0;
						frameCount[i] = -1;
					}
					break;
				}
				break;
			case 8:
				switch (state[i])
				{
				case 2:
					if (frameCount[i] > stateFrames[i])
					{
						state[i] = 1;
						frameCount[i] = 0;
					}
					break;
				case 1:
					// Moves 32 per frame toward its facing side and frees at frameCount 12.
					if (frameCount[i] >= 12)
					state[i] = 0;
					x[i] += facingRight[i] ? 32 : -32;
					break;
				}
				break;

			case 27:
			case 1:
			case 32:
				switch (state[i])
				{
				case 2:
					if (frameCount[i] > stateFrames[i])
					{
						state[i] = 1;
						frameCount[i] = 0;
					}
					break;
				case 1:
					// Frees at frameCount 5, so render shows frameCount 0 to 4, which are groups
					// 764 to 768.
					if (frameCount[i] >= 5)
					state[i] = 0;
					break;
				}
				
				break;
			case 9:
				switch (state[i])
				{
				// Type 9 has no waiting stage because spawn starts it active.
				case 1:
					if (frameCount[i] > 15)
					state[i] = 0;
					x[i] += facingRight[i] ? 15 : -15;
					break;
				}
				
				break;
			case 29:
				switch (state[i])
				{
				case 2:
					if (frameCount[i] > stateFrames[i])
					{
						state[i] = 1;
						frameCount[i] = 0;
					}
					break;
				case 1:
					if (frameCount[i] > 15)
					state[i] = 0;
					x[i] += facingRight[i] ? 20 : -20;
					break;
				}
				
				break;

			case 21:
				switch (state[i])
				{
				case 2:
					if (frameCount[i] > stateFrames[i])
					{
						state[i] = 1;
						frameCount[i] = 0;
					}
					break;
				case 1:
					if (frameCount[i] > 5)
					state[i] = 0;
					break;
				}
				
				break;
			case 22:
				switch (state[i])
				{
				case 2:
					if (frameCount[i] > stateFrames[i])
					{
						state[i] = 1;
						frameCount[i] = 0;
					}
					break;
				case 1:
					if (frameCount[i] > 20)
					state[i] = 0;
					x[i] += facingRight[i] ? 15 : -15;
					break;
				}
				
				break;
			case 23:
				switch (state[i])
				{
				case 2:
					if (frameCount[i] > stateFrames[i])
					{
						state[i] = 1;
						frameCount[i] = 0;
					}
					break;
				case 1:
					if (frameCount[i] > 3)
					state[i] = 0;
					x[i] += facingRight[i] ? 5 : -5;
					break;
				}
				
				break;
			case 24:
				switch (state[i])
				{
				case 2:
					if (frameCount[i] > stateFrames[i])
					{
						state[i] = 1;
						frameCount[i] = 0;
					}
					break;
				case 1:
					if (frameCount[i] > 15)
					state[i] = 0;
					x[i] += facingRight[i] ? 5 : -5;
					break;
				}
				
				break;
			case 26:
				switch (state[i])
				{
				case 2:
					if (frameCount[i] > stateFrames[i])
					{
						state[i] = 1;
						frameCount[i] = 0;
					}
					break;
				case 1:
					// Frees once frameCount passes 3 and resets frameCount to 0.
					if (frameCount[i] > 3)
					{
						state[i] = 0;
						frameCount[i] = 0;
					}
					break;
				}
				
				break;
			
			}//switch

			// Refreshes the draw row. The types listed first keep the row fixed at spawn (a
			// landing row or a start row), so a falling or rising sprite is drawn in that row for
			// its whole flight. Types whose row spawn does not set depend on this step, so update
			// must run before renderRow or a hit test, otherwise they see the row left by the
			// slot's earlier occupant.
			switch (type[i])
			{
			case 28:
			case 25:
			case 11:
			case 13:
			case 30:
			case 10:
				
				break;
			case 8:
				// Type 8 takes its row from MapView.computeBlockRows() and not from y.
				gridRow[i] = MapView.computeBlockRows();
				break;
			case 9:
				// Type 9 is sorted 63 units below its y, and type 23 below is sorted 32 units
				// below its y, which also moves their vertical hit reference in inRange.
				gridRow[i] = (y[i] + 63) / 8;
				break;
			case 23:
				gridRow[i] = (y[i] + 32) / 8;
				break;
			default:
				gridRow[i] = y[i] / 8;
				break;
			}
		}

	}

	/**
	 * Draws the live slots whose gridRow equals rowY, so effects are painted together with the map
	 * row of the same index. Each branch picks a sprite group from frameCount, loads it, and draws
	 * it at the map position converted by MapView, with facingRight choosing 0 or 2 as the fourth
	 * argument.
	 */
	public static void renderRow(int rowY)
	{
		for (int i = 0; i < MAX; i++)
		{
			if (state[i] == 0 || gridRow[i] != rowY)
			continue;


			switch (type[i])
			{
			case 8:
				if (state[i] == 1)
				{
					// Group 843 for frameCount 0 and 1, then 844 and 845 alternate every two
					// frames: frameCount 2 and 3 give 844, and 4 and 5 give 845.
					if (frameCount[i] <= 1)
					{
						RoleSprites.roleGroups.loadGroup(843);
					}
					else
					{
						RoleSprites.roleGroups.loadGroup(843 + 1 + frameCount[i] / 2 % 2);
					}
					RoleSprites.roleGroups.drawGroupFrame(MapView.toScreenX(x[i]), MapView.toScreenY(y[i]), 3, facingRight[i] ? 0 : 2, -1, 100);
				}
				break;
			case 9:
				if (state[i] == 1)
				{
					RoleSprites.roleGroups.loadGroup(1005 + frameCount[i] / 2 % 2);
					RoleSprites.roleGroups.drawGroupFrame(MapView.toScreenX(x[i]), MapView.toScreenY(y[i]), 3, facingRight[i] ? 0 : 2, -1, 100);
				}
				break;
			case 30:
			case 13:
				if (state[i] == 1)
				{
					RoleSprites.roleGroups.loadGroup(776);
					RoleSprites.roleGroups.drawGroupFrame(MapView.toScreenX(x[i]), MapView.toScreenY(y[i]), 3, facingRight[i] ? 0 : 2, -1, 100);
				}
				break;
			case 11:
				if (state[i] == 1)
				{
					// The sprite at altX appears only from frameCount 2, once the two x positions
					// have moved apart.
					if (frameCount[i] > 1)
					{
						RoleSprites.roleGroups.loadGroup(777);
						RoleSprites.roleGroups.drawGroupFrame(MapView.toScreenX(altX[i]), MapView.toScreenY(y[i]), 3, facingRight[i] ? 0 : 2, -1, 100);
					}
					
					RoleSprites.roleGroups.loadGroup(776);
					RoleSprites.roleGroups.drawGroupFrame(MapView.toScreenX(x[i]), MapView.toScreenY(y[i]), 3, facingRight[i] ? 0 : 2, -1, 100);
				}
				break;
			case 10:
				if (state[i] == 1)
				{
					// The base at spawn height baseY steps through groups 838 to 840 for
					// frameCount 0 to 2 and then holds 841, while group 842 follows the rising y
					// from frameCount 2 on.
					if (frameCount[i] < 3)
					{
						RoleSprites.roleGroups.loadGroup(838 + frameCount[i] % 4);
						RoleSprites.roleGroups.drawGroupFrame(MapView.toScreenX(x[i]), MapView.toScreenY(baseY[i]), 3, facingRight[i] ? 0 : 2, -1, 100);
					}
					else
					{
						RoleSprites.roleGroups.loadGroup(841);
						RoleSprites.roleGroups.drawGroupFrame(MapView.toScreenX(x[i]), MapView.toScreenY(baseY[i]), 3, facingRight[i] ? 0 : 2, -1, 100);
					}
					if (frameCount[i] > 1)
					{
						RoleSprites.roleGroups.loadGroup(842);
						RoleSprites.roleGroups.drawGroupFrame(MapView.toScreenX(x[i]), MapView.toScreenY(y[i]), 3, facingRight[i] ? 0 : 2, -1, 100);
					}
				}
				break;
			case 12:
			case 3:
				if (state[i] == 1)
				{
					RoleSprites.roleGroups.loadGroup(827 + frameCount[i]);
					RoleSprites.roleGroups.drawGroupFrame(MapView.toScreenX(x[i]), MapView.toScreenY(y[i]), 3, facingRight[i] ? 0 : 2, -1, 100);
				}
				break;

			case 27:
			case 1:
			case 32:
				if (state[i] == 1)
				{
					RoleSprites.roleGroups.loadGroup(764 + frameCount[i] % 5);
					RoleSprites.roleGroups.drawGroupFrame(MapView.toScreenX(x[i]), MapView.toScreenY(y[i]), 3, facingRight[i] ? 0 : 2, -1, 100);

				}
				break;
			case 2:
				int k = 0;
				if (state[i] == 1)
				{
					// Active frames hold group 773 once frameCount passes 4; the impact alternates
					// 774 and 775.
					k = frameCount[i] > 4 ? 4 : frameCount[i];
					RoleSprites.roleGroups.loadGroup(769 + k);
					RoleSprites.roleGroups.drawGroupFrame(MapView.toScreenX(x[i]), MapView.toScreenY(y[i]), 3, facingRight[i] ? 0 : 2, -1, 100);
				}
				else if (state[i] == 3)
				{
					k = frameCount[i] % 2;
					RoleSprites.roleGroups.loadGroup(774 + k);
					RoleSprites.roleGroups.drawGroupFrame(MapView.toScreenX(x[i]), MapView.toScreenY(y[i]), 3, facingRight[i] ? 0 : 2, -1, 100);
				}
				break;
			case 6:
				if (state[i] == 1)
				{
					// Type 6 moves y here, inside the draw, by frameCount * 4 for frameCount 0 to
					// 3, a total of 0+4+8+12 = 24 upward. The change happens in renderRow and
					// update then recomputes the row from y, so the motion depends on renderRow
					// drawing this slot once per frame.
					RoleSprites.roleGroups.loadGroup(817 + frameCount[i]);
					// Two extra copies trail 16 and 8 below the main sprite, passing 30 and 60 as
					// the last argument against 90 for the main one.
					if (frameCount[i] < 4)
					{
						y[i] -= frameCount[i] << 2;
						RoleSprites.roleGroups.drawGroupFrame(MapView.toScreenX(x[i]), MapView.toScreenY(y[i] + 16), 3, facingRight[i] ? 0 : 2, -1, 30);
						RoleSprites.roleGroups.drawGroupFrame(MapView.toScreenX(x[i]), MapView.toScreenY(y[i] + 8), 3, facingRight[i] ? 0 : 2, -1, 60);
					}					
					RoleSprites.roleGroups.drawGroupFrame(MapView.toScreenX(x[i]), MapView.toScreenY(y[i]), 3, facingRight[i] ? 0 : 2, -1, 90);
				}
				break;
			case 7:
				if (state[i] == 1)
				{
					RoleSprites.roleGroups.loadGroup(817 + frameCount[i]);
					if (frameCount[i] < 4)
					{
						// Mirror of type 6: y moves down by frameCount * 4 and the copies trail
						// above.
						y[i] += frameCount[i] << 2;
						RoleSprites.roleGroups.drawGroupFrame(MapView.toScreenX(x[i]), MapView.toScreenY(y[i] - 16), 3, facingRight[i] ? 0 : 2, -1, 30);
						RoleSprites.roleGroups.drawGroupFrame(MapView.toScreenX(x[i]), MapView.toScreenY(y[i] - 8), 3, facingRight[i] ? 0 : 2, -1, 60);
					}		
					RoleSprites.roleGroups.drawGroupFrame(MapView.toScreenX(x[i]), MapView.toScreenY(y[i]), 3, facingRight[i] ? 0 : 2, -1, 90);
				}
				break;
			case 5:
				if (state[i] == 1)
				{
					RoleSprites.roleGroups.loadGroup(817 + frameCount[i]);
					if (frameCount[i] < 4)
					{
						// Same pattern along x: the sprite moves right and the copies trail to its
						// left.
						x[i] += frameCount[i] << 2;
						RoleSprites.roleGroups.drawGroupFrame(MapView.toScreenX(x[i] - 16), MapView.toScreenY(y[i]), 3, facingRight[i] ? 0 : 2, -1, 30);
						RoleSprites.roleGroups.drawGroupFrame(MapView.toScreenX(x[i] - 8), MapView.toScreenY(y[i]), 3, facingRight[i] ? 0 : 2, -1, 60);
					}		
					RoleSprites.roleGroups.drawGroupFrame(MapView.toScreenX(x[i]), MapView.toScreenY(y[i]), 3, facingRight[i] ? 0 : 2, -1, 90);
				}
				break;
			case 4:
				if (state[i] == 1)
				{
					RoleSprites.roleGroups.loadGroup(817 + frameCount[i]);
					if (frameCount[i] < 4)
					{
						// Moves left with the copies to its right; all three draws pass 100 as the
						// last argument.
						x[i] -= frameCount[i] << 2;
						RoleSprites.roleGroups.drawGroupFrame(MapView.toScreenX(x[i] + 16), MapView.toScreenY(y[i]), 3, facingRight[i] ? 0 : 2, -1, 100);
						RoleSprites.roleGroups.drawGroupFrame(MapView.toScreenX(x[i] + 8), MapView.toScreenY(y[i]), 3, facingRight[i] ? 0 : 2, -1, 100);
					}		
					RoleSprites.roleGroups.drawGroupFrame(MapView.toScreenX(x[i]), MapView.toScreenY(y[i]), 3, facingRight[i] ? 0 : 2, -1, 100);
				}
				break;

			case 21:
				if (state[i] == 1)
				{
					// Cycles groups 116, 117 and 118, changing every two frames; the fourth
					// argument is fixed at 0, so facing is ignored.
					RoleSprites.roleGroups.loadGroup(116 + frameCount[i] / 2 % 3);
					RoleSprites.roleGroups.drawGroupFrame(MapView.toScreenX(x[i]), MapView.toScreenY(y[i]), 3, 0, -1, 100);
				}
				break;
			case 22:
				if (state[i] == 1)
				{
					RoleSprites.roleGroups.loadGroup(21 + frameCount[i] / 2 % 3);
					RoleSprites.roleGroups.drawGroupFrame(MapView.toScreenX(x[i]), MapView.toScreenY(y[i]), 3, 0, -1, 100);
				}
				break;
			case 23:
				if (state[i] == 1)
				{
					RoleSprites.roleGroups.loadGroup(175 + frameCount[i] % 4);
					RoleSprites.roleGroups.drawGroupFrame(MapView.toScreenX(x[i]), MapView.toScreenY(y[i]), 3, facingRight[i] ? 0 : 2, -1, 100);
				}
				break;
			case 24:
				if (state[i] == 1)
				{
					// Groups 535 to 538 for frameCount 0 to 3, then 539 and 540 alternate.
					if (frameCount[i] < 4)
					{
						RoleSprites.roleGroups.loadGroup(535 + frameCount[i] % 4);
					}
					else
					{
						RoleSprites.roleGroups.loadGroup(539 + frameCount[i] % 2);
					}
					RoleSprites.roleGroups.drawGroupFrame(MapView.toScreenX(x[i]), MapView.toScreenY(y[i]), 3, facingRight[i] ? 0 : 2, -1, 100);
				}
				break;
			case 29:
				if (state[i] == 1)
				{
					RoleSprites.roleGroups.loadGroup(356);
					RoleSprites.roleGroups.drawGroupFrame(MapView.toScreenX(x[i]), MapView.toScreenY(y[i]), 3, facingRight[i] ? 0 : 2, -1, 100);
				}
				break;
			case 25:
				if (state[i] == 1)
				{
					RoleSprites.roleGroups.loadGroup(451);
					RoleSprites.roleGroups.drawGroupFrame(MapView.toScreenX(x[i]), MapView.toScreenY(y[i]), 3, facingRight[i] ? 0 : 2, -1, 100);
				}
				else if (state[i] == 3)
				{

					// The impact ignores facing and cycles six groups starting at 198.
					RoleSprites.roleGroups.loadGroup(198 + frameCount[i] % 6);
					RoleSprites.roleGroups.drawGroupFrame(MapView.toScreenX(x[i]), MapView.toScreenY(y[i]), 3, 0, -1, 100);
				}
				break;
			case 28:
				if (state[i] == 1)
				{
					RoleSprites.roleGroups.loadGroup(204);
					RoleSprites.roleGroups.drawGroupFrame(MapView.toScreenX(x[i]), MapView.toScreenY(y[i]), 3, facingRight[i] ? 0 : 2, -1, 100);
				}
				else if (state[i] == 3)
				{
					RoleSprites.roleGroups.loadGroup(205 + frameCount[i] % 6);
					RoleSprites.roleGroups.drawGroupFrame(MapView.toScreenX(x[i]), MapView.toScreenY(y[i]), 3, 0, -1, 100);
				}
				break;
			case 26:
				if (state[i] == 1)
				{
					RoleSprites.roleGroups.loadGroup(467 + frameCount[i] % 4);
					RoleSprites.roleGroups.drawGroupFrame(MapView.toScreenX(x[i]), MapView.toScreenY(y[i]), 3, 0, -1, 100);
				}
				break;
			}//switch
		}
	}

	/**
	 * Returns true as soon as any live slot of type 21 or higher covers the point; lower types are
	 * left to computeDamage. Type 23 never counts, since inRange returns false for it.
	 */
	public static boolean checkHit(int aX, int aY)
	{
		for (int i = 0; i < MAX; i++)
		{
			if (state[i] == 0 || type[i] < 21)
			continue;


			if (inRange(i, aX, aY))
			return true;
		}
		return false;
	}

	/**
	 * Considers only live slots of type below 21 and returns the damage of the first in-range slot
	 * in index order, or -1 if none is in range. The flags are set only on a hit, so after a -1
	 * the getters still give the previous hit's values.
	 */
	public static int computeDamage(int aX, int aY)
	{
		int value = 0;
		for (int i = 0; i < MAX; i++)
		{
			if (state[i] == 0 || type[i] >= 21)
			continue;


			if (inRange(i, aX, aY))
			{
				priority = false;
				charged = false;

				switch (type[i])
				{
				case 12:
				case 3:
					// Types 3 and 12 count as charged from frameCount 6 on, the later part of
					// their ten active frames.
					charged = frameCount[i] >= 6;
					break;
				case 11:
					charged = priority = true;
					break;
				case 13:
					priority = true;
					break;
				}
				switch (type[i])
				{
				case 11:
				case 13:
					// Only types 11 and 13 report direction: reversed is true when they face left.
					reversed = !facingRight[i];
					break;
				default:
					reversed = false;
				}
				// Damage scales baseDamage by a percentage that grows with the skill level, and
				// the multiply comes before the integer division: baseDamage 50 with levels[0] = 2
				// gives 50 * (140 + 10) / 100 = 75 for type 2.
				switch (type[i])
				{
				case 2:
					value = baseDamage * (140 + 5 * levels[0]) / 100;
					break;
				case 1:
					value = baseDamage * (160 + 7 * levels[1]) / 100;
					break;
				case 11:
					value = baseDamage * (120 + 10 * levels[2]) / 100;
					break;
				case 27:
				case 23:
					value = 200;
					break;
				case 9:
					value = baseDamage * (180 + 12 * levels[3]) / 100;
					break;
				case 3:
					value = baseDamage * (200 + 16 * levels[4]) / 100;
					break;
				case 8:
					value = baseDamage * (220 + 14 * levels[5]) / 100;
					break;
				case 10:
					value = baseDamage * (260 + 20 * levels[6]) / 100;
					break;
				case 12:
					value = baseDamage * (300 + 26 * levels[7]) / 100;
					break;
				case 4:
				case 5:
				case 6:
				case 7:
				case 13:
					// Types 4 to 7 and 13 deal baseDamage unscaled.
					value = baseDamage;
					break;
				default:
					value = 1000;
					break;
				}//switch
				return value;
			}
		}
		return -1;
	}

	/**
	 * Tests a box around the slot, comparing |x - aX| and |row * 8 - aY| with per-type limits
	 * while the slot is in its hitting stage. The vertical reference is the row and not y, so for
	 * most types it is y rounded down to a multiple of 8, and for 25 and 28 it is the landing
	 * height.
	 */
	private static boolean inRange(int i, int aX, int aY)
	{
		switch (type[i])
		{
		case 2:
			if (state[i] == 1 && Math.abs(x[i] - aX) <= 35 && Math.abs((gridRow[i] << 3) - aY) <= 32)
			return true;
			break;
		case 24:
			if (state[i] == 1 && Math.abs(x[i] - aX) <= 40 && Math.abs((gridRow[i] << 3) - aY) <= 40)
			return true;
			break;
		case 25:
			// Types 25 and 28 hit only in impact state 3, after landing.
			if (state[i] == 3 && Math.abs(x[i] - aX) <= 30 && Math.abs((gridRow[i] << 3) - aY) <= 30)
			return true;
			break;
		case 28:
			if (state[i] == 3 && Math.abs(x[i] - aX) <= 80 && Math.abs((gridRow[i] << 3) - aY) <= 80)
			return true;
			break;
		case 1:
			if (state[i] == 1 && Math.abs(x[i] - aX) <= 30 && Math.abs((gridRow[i] << 3) - aY) <= 50)
			return true;
			break;
		case 29:
			if (state[i] == 1 && Math.abs(x[i] - aX) <= 80 && Math.abs((gridRow[i] << 3) - aY) <= 40)
			return true;
			break;
		case 27:
			if (state[i] == 1 && Math.abs(x[i] - aX) <= 50 && Math.abs((gridRow[i] << 3) - aY) <= 50)
			return true;
			break;
		case 32:
			if (state[i] == 1 && Math.abs(x[i] - aX) <= 50 && Math.abs((gridRow[i] << 3) - aY) <= 20)
			return true;
			break;
		case 3:
			if (state[i] == 1 && Math.abs(x[i] - aX) <= 50 && Math.abs((gridRow[i] << 3) - aY) <= 50)
			return true;
			break;
		case 12:
			if (state[i] == 1 && Math.abs(x[i] - aX) <= 80 && Math.abs((gridRow[i] << 3) - aY) <= 80)
			return true;
			break;
		case 7:
		case 6:
		case 5:
		case 4:
			if (state[i] == 1 && Math.abs(x[i] - aX) <= 25 && Math.abs((gridRow[i] << 3) - aY) <= 25)
			return true;
			break;
		case 9:
			if (state[i] == 1 && Math.abs(x[i] - aX) <= 74 && Math.abs((gridRow[i] << 3) - aY) <= 50)
			return true;
			break;
		case 22:
			if (state[i] == 1 && Math.abs(x[i] - aX) <= 50 && Math.abs((gridRow[i] << 3) - aY) <= 50)
			return true;
			break;
		case 21:
			if (state[i] == 1 && Math.abs(x[i] - aX) <= 20 && Math.abs((gridRow[i] << 3) - aY) <= 25)
			return true;
			break;
		case 8:
			// Type 8 checks x alone, so it hits at any height within 100.
			if (state[i] == 1 && Math.abs(x[i] - aX) <= 100)
			return true;
			break;
		case 13:
		case 11:
			// Types 11 and 13 reach only forward: the point must be within 50 vertically and 1 to
			// 136 units ahead on the facing side, so a point at the same x never hits.
			if (state[i] == 1 && Math.abs((gridRow[i] << 3) - aY) <= 50)
			{
				if ((x[i] - aX) < 0 && facingRight[i] && (aX - x[i] < 137))
				return true;
				if ((x[i] - aX) > 0 && !facingRight[i] && (x[i] - aX < 137))
				return true;
			}
			break;
		case 26:
			if (state[i] == 1 && Math.abs(x[i] - aX) <= 80 && Math.abs((gridRow[i] << 3) - aY) <= 80)
			return true;
			break;
		case 10:
			// Type 10 also needs its moving y within 34 of its start row, which limits hits to its
			// first positions. With start y 100 the reference is 96: after one 30 step y is 70,
			// which is 26 away, and after two steps y is 40, which is 56 away.
			if (state[i] == 1 && Math.abs(x[i] - aX) <= 15 && Math.abs((gridRow[i] << 3) - aY) <= 15 && Math.abs((gridRow[i] << 3) - y[i]) <= 34)
			return true;
			break;
		// Type 30 never counts as in range.
		case 30:
			
			break;
		case 23:
			return false;
		}
		return false;
	}
}
