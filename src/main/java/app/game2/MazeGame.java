/*
 * Gathers helpers for a game on a 4 by 4 grid: keypad code remapping, small integer and array
 * utilities, text drawing on GameCanvas.graphics, a two-bar screen fade and a random path through
 * the grid. generatePath fills path with a chain of distinct adjacent cells plus one branch cell
 * in the last slot, gives slots random bit flags and sets pathIndex to 0. move and updateNeighbors
 * then keep pathIndex and neighborOpen in step. startFade arms a fade, and each paintFade call
 * advances and draws one step.
 */
package app.game2;

import app.game.GameCanvas;
import javax.microedition.lcdui.Graphics;

public final class MazeGame
{
	public static int pickKey()
	{
		// Fewer than 5 idle frames reads currentKey, otherwise pendingKey; the result is also kept
		// in lastKey.
		if(GameCanvas.idleFrames < 5)
			lastKey = GameCanvas.currentKey;
		else
			lastKey = GameCanvas.pendingKey;
		
		return lastKey;
	}
	
	/**
	 * A match in pendingKey rewrites both pendingKey and currentKey; only when pendingKey matches
	 * none of the twelve codes is currentKey remapped alone. So pendingKey 102 with currentKey 104
	 * makes both 52.
	 */
	public static void handleKey()
	{
		switch(GameCanvas.pendingKey)
		{
			case 114: //KEY_UPLEFT
				GameCanvas.pendingKey = GameCanvas.currentKey = 49; //KEY_1
				break;
			case 116: //KEY_UPMID
				GameCanvas.pendingKey = GameCanvas.currentKey = 50; //KEY_2
				break;
			case 121: //KEY_UPRIGHT
				GameCanvas.pendingKey = GameCanvas.currentKey = 51; //KEY_3
				break;
			
			case 102: //KEY_LEFT
				GameCanvas.pendingKey = GameCanvas.currentKey = 52; //KEY_4
				break;
			case 103: //KEY_MID/OK
				GameCanvas.pendingKey = GameCanvas.currentKey = 53; //KEY_5
				break;
			case 104: //KEY_RIGHT
				GameCanvas.pendingKey = GameCanvas.currentKey = 54; //KEY_6
				break;
			
			case 118: //KEY_DOWNLEFT
				GameCanvas.pendingKey = GameCanvas.currentKey = 55; //KEY_7
				break;
			case 98: //KEY_DOWNMID
				GameCanvas.pendingKey = GameCanvas.currentKey = 56; //KEY_8
				break;
			case 110: //KEY_DOWNRIGHT
				GameCanvas.pendingKey = GameCanvas.currentKey = 57; //KEY_9
				break;
			
			case 117:
				GameCanvas.pendingKey = GameCanvas.currentKey = 42; //KEY_STAR
				break;
			case 109:
				GameCanvas.pendingKey = GameCanvas.currentKey = 48; //KEY_0
				break;
			case 106:
				GameCanvas.pendingKey = GameCanvas.currentKey = 35; //KEY_HASH
				break;
			default:
				switch(GameCanvas.currentKey)
				{
					case 114: //KEY_UPLEFT
						GameCanvas.currentKey = 49; //KEY_1
						break;
					case 116: //KEY_UPMID
						GameCanvas.currentKey = 50; //KEY_2
						break;
					case 121: //KEY_UPRIGHT
						GameCanvas.currentKey = 51; //KEY_3
						break;
					
					case 102: //KEY_LEFT
						GameCanvas.currentKey = 52; //KEY_4
						break;
					case 103: //KEY_MID/OK
						GameCanvas.currentKey = 53; //KEY_5
						break;
					case 104: //KEY_RIGHT
						GameCanvas.currentKey = 54; //KEY_6
						break;
					
					case 118: //KEY_DOWNLEFT
						GameCanvas.currentKey = 55; //KEY_7
						break;
					case 98: //KEY_DOWNMID
						GameCanvas.currentKey = 56; //KEY_8
						break;
					case 110: //KEY_DOWNRIGHT
						GameCanvas.currentKey = 57; //KEY_9
						break;
					
					case 117:
						GameCanvas.currentKey = 42; //KEY_STAR
						break;
					case 109:
						GameCanvas.currentKey = 48; //KEY_0
						break;
					case 106:
						GameCanvas.currentKey = 35; //KEY_HASH
						break;
				}
				break;
		}
	}
	
	public static int indexOf(int[] array, int search)
	{
		for(int c = 0; c < array.length; c++)
			if(array[c] == search)
				return c;
		
		return -1;
	}
	
	public static int max(int a, int b)
	{
		if(a > b)
			return a;
		else
			return b;
	}
	
	/**
	 * Measures with the font currently set on GameCanvas.graphics; an empty array gives 0.
	 */
	public static int maxStringWidth(String[] lines)
	{
		int widest = 0;
		
		for(int a = 0; a < lines.length; a++)
			if(GameCanvas.graphics.getFont().stringWidth(lines[a]) > widest)
				widest = GameCanvas.graphics.getFont().stringWidth(lines[a]);
		
		return widest;
	}
	
	/**
	 * Inclusive and order-free: a larger a is swapped with b by add and subtract, so inRange(5, 2,
	 * 2) and inRange(2, 5, 5) are both true.
	 */
	public static boolean inRange(int a, int b, int value)
	{
		if(a > b)
		{
			a = a+b;
			b = a-b;
			a = a-b;
		}
		
		if(value < a || value > b)
			return false;
		
		return true;
	}
	/**
	 * A fade-out starts at step 10 and counts down; a fade-in starts at 0 and counts up.
	 */
	public static void startFade(boolean out)
	{
		fadingOut = out;
		fading = true;
		fadeStep = fadingOut ? 10 : 0;
	}
	/**
	 * Steps before drawing, so a fade-out's first frame shows step 9. Black bars
	 * fadeStep*barHeight tall cover the top and bottom of a 240 by 320 area; at step 10 each is
	 * 160 high and they meet. Only a finished fade-in sets fadeDone.
	 */
	public static void paintFade(Graphics graphics)
	{
		if(!fading)
			return;
		
		if(fadingOut)
		{
			fadeStep--;
			if(fadeStep <= 0)
				fading = false;
		}
		else
		{
			fadeStep++;
			if(fadeStep >= 10)
			{
				fading = false;
				fadeDone = true;
			}
		}
		
		graphics.setColor(0);
		graphics.fillRect(0, 0, 240, fadeStep * barHeight);
		graphics.fillRect(0, 320 - (fadeStep * barHeight), 240, fadeStep * barHeight);
		
		// HudPainter.drawTileRow gets centre x 120, each bar's inner edge as y and width 240, with
		// true for the top bar and false for the bottom one.
		HudPainter.drawTileRow(graphics, 120, fadeStep * barHeight, 240, true);
		HudPainter.drawTileRow(graphics, 120, 320 - (fadeStep * barHeight), 240, false);
		
	}
	
	/**
	 * Doubles 1 b times: b 3 gives 8 and negative b gives 0; b 31 wraps to a negative int and 32
	 * or more gives 0.
	 */
	public static int powerOfTwo(int a, int b)
	{
		int result = 1;
		if(b < 0)
			return 0;
		else if(b == 0)
			return 1;
		
		for(; b > 0; b--)
			result *= 2;
		
		return result;
	}
	
	/**
	 * charsPerLine counts characters, not pixels, and must be positive for non-empty text. Lines
	 * are 18 pixels apart; 25 characters at 10 per line draw as 10, 10 and 5.
	 */
	public static final void drawWrappedText(Graphics graphics, String string, int x, int y, int charsPerLine)
	{
		if(string.length() <= charsPerLine)
			graphics.drawString(string, x, y, Graphics.TOP|Graphics.LEFT);
		else
		{
			int a = 0;
			
			// The break below ends the loop once the tail fits, so 20 characters at 10 per line
			// draw two lines, not three.
			for(a = 0; a < (string.length() / charsPerLine) + 1; a++)
			{
				if(string.substring(a * charsPerLine).length() <= charsPerLine)
				{
					graphics.drawString(string.substring(a * charsPerLine), x, y+(a * 18), Graphics.TOP|Graphics.LEFT);
					break;
				}
				
				graphics.drawString(string.substring(a * charsPerLine, ((a + 1) * charsPerLine)), x, y+(a * 18), Graphics.TOP|Graphics.LEFT);
			}
		}
	}
	
	public static final void drawTextWithCursor(Graphics graphics, String string, int pos, int x, int y, int charsPerLine)
	{
		// A pos past the end shows the whole string; a negative pos makes substring throw.
		if(pos > string.length())
			pos = string.length();
		
		graphics.setColor(0xFFFFFF);
		
		if(string.length() <= charsPerLine)
			graphics.drawString(string.substring(0,pos), x-(string.length()*GameScreen.getCharWidth()/2), y, Graphics.TOP|Graphics.LEFT);
		else
		{
			x = x-(charsPerLine*GameScreen.getCharWidth()/2);
			
			int a = 0;
			
			// Line count is length over charsPerLine rounded up, so 25 at 10 per line gives 3; the
			// break stops at the last revealed line.
			for(a = 0; a < (string.length() / charsPerLine) + ((string.length() % charsPerLine) == 0 ? 0 : 1); a++)
			{
				if(string.substring(0, pos).substring(a * charsPerLine).length() <= charsPerLine)
				{
					graphics.drawString(string.substring(0, pos).substring(a * charsPerLine), x, y+(a * 18), Graphics.TOP|Graphics.LEFT);
					break;
				}
				
				graphics.drawString(string.substring(0, pos).substring(a * charsPerLine, ((a + 1) * charsPerLine)), x, y+(a * 18), Graphics.TOP|Graphics.LEFT);
			}
		}
	}
	
	/**
	 * Draws the string in outlineColor one pixel left, right, up and down, then in color on top;
	 * the graphics colour is left as color.
	 */
	public static final void drawOutlinedString(String string, int color, int outlineColor, int x, int y, int anchor)
	{
		GameCanvas.graphics.setColor(outlineColor);
		GameCanvas.graphics.drawString(string, x-1, y, anchor);
		GameCanvas.graphics.drawString(string, x+1, y, anchor);
		GameCanvas.graphics.drawString(string, x, y-1, anchor);
		GameCanvas.graphics.drawString(string, x, y+1, anchor);
		
		GameCanvas.graphics.setColor(color);
		GameCanvas.graphics.drawString(string, x, y, anchor);
	}
	
	public static boolean contains(int[] array, int search)
	{
		for(int b = 0; b < array.length; b++)
			if(array[b] == search)
				return true;
		
		return false;
	}
	
	/**
	 * Example: duration 10, distance 60, tick 2 gives 120/10 = 12, then 12 - (12/10)*2 = 10. Only
	 * the top is capped, at 23; duration 0 throws.
	 */
	public static int scaleClamp(int duration, int distance, int tick)
	{
		int speed = ((distance<<1) / duration);
		// Dividing before multiplying makes the slowdown whole per tick: speed 9 with duration 10
		// gives 0. Tick 20 in the example above gives 12 - 20 = -8.
		int slowdown = (speed / duration) * tick;
		speed = speed-slowdown;
		
		if(speed > 23) speed = 23;
		
		return speed;
	}
	
	public static final int NONE = -1;

	public static boolean fading;
	private static boolean fadingOut;
	private static int fadeStep;
	/**
	 * Ten steps of 16 pixels make each bar 160 high, half the 320 height.
	 */
	private static int barHeight = 16;
	
	public static boolean fadeDone = false;
	
	public static final int CELLS = 4;
	public static final int NEIGHBORS = 4;
	
	private static int lastKey;
	/**
	 * Cell numbers run row by row, row * CELLS + column, from 0 to 15; only this array's length is
	 * read.
	 */
	public static final int[] cells = new int[CELLS*CELLS];
	
	public static int pathLength = 9;
	private static int filled = 0;
	public static int[] path = new int[pathLength+1];
	private static int[] pathMarks = new int[pathLength+1];
	/**
	 * Bits 0-1 hold a value 1 to 3 and bits 2-3 optionally a different one; a field left 0 is
	 * unset.
	 */
	private static int[] pathFlags = new int[pathLength+1];
	
	public static final int NORTH = 0;
	public static final int SOUTH = 1;
	public static final int WEST = 2;
	public static final int EAST = 3;
	
	/**
	 * Marks which sides of the cell at path[pathIndex] lead to a linked path cell, indexed NORTH
	 * to EAST.
	 */
	public static boolean[] neighborOpen = new boolean[NEIGHBORS];
	
	private static int randomDir = 0;
	private static int nextCell;
	private static int branchFrom;
	public static int pathIndex;
	
	/**
	 * True when GameCanvas.randomRange(0,99) is below prob, so prob acts as a percentage.
	 */
	private static boolean chance(int prob)
	{
		if(GameCanvas.randomRange(0,99) < prob)
			return true;
		return false;
	}
	
	private static int indexInPath(int cell)
	{
		for(int a = 0; a < path.length; a++)
		{
			if(path[a] == cell)
				return a;
		}
		
		return -1;
	}
	
	/**
	 * A side opens when that grid cell is on the path and either its index differs by one from the
	 * current cell's, or one of the two sits in the last, branch slot. With path 0, 1, 5, 4, 9,
	 * cell 4 opens EAST to 5 but not NORTH to 0 (indices 3 and 0), and 9 opens NORTH to 5.
	 */
	private static void updateNeighbors(int currentCell)
	{
		for(int a = 0; a < neighborOpen.length; a++)
			neighborOpen[a] = false;
		
		if(areAdjacent(currentCell, currentCell-CELLS) && indexInPath(currentCell-CELLS) > -1 && (Math.abs(indexInPath(currentCell-CELLS)-indexInPath(currentCell)) == 1 || indexInPath(currentCell-CELLS) == path.length - 1 || indexInPath(currentCell) == path.length - 1))
			neighborOpen[NORTH] = true;
		
		if(areAdjacent(currentCell, currentCell+CELLS) && indexInPath(currentCell+CELLS) > -1 && (Math.abs(indexInPath(currentCell+CELLS)-indexInPath(currentCell)) == 1 || indexInPath(currentCell+CELLS) == path.length - 1 || indexInPath(currentCell) == path.length - 1))
			neighborOpen[SOUTH] = true;
		
		if(areAdjacent(currentCell, currentCell-1) && indexInPath(currentCell-1) > -1 && (Math.abs(indexInPath(currentCell-1)-indexInPath(currentCell)) == 1 || indexInPath(currentCell-1) == path.length - 1 || indexInPath(currentCell) == path.length - 1))
			neighborOpen[WEST] = true;
		
		if(areAdjacent(currentCell, currentCell+1) && indexInPath(currentCell+1) > -1 && (Math.abs(indexInPath(currentCell+1)-indexInPath(currentCell)) == 1 || indexInPath(currentCell+1) == path.length - 1 || indexInPath(currentCell) == path.length - 1))
			neighborOpen[EAST] = true;
	}
	
	/**
	 * Both cells must be on the board and distinct. The row test stops wrap-around: 3 and 4 differ
	 * by one but lie in rows 0 and 1.
	 */
	private static boolean areAdjacent(int from, int to)
	{
		if(from < 0 || to < 0 || from >= cells.length || to >= cells.length)
			return false;
		
		if(from == to)
			return false;
		
		if(from % CELLS == to % CELLS && Math.abs((from/CELLS)-(to/CELLS)) == 1)
			return true;
		
		if(from / CELLS == to / CELLS && Math.abs(from - to) == 1)
			return true;
		
		return false;
	}
	
	/**
	 * Checks only the first filled slots, so cells left from a failed attempt beyond filled do not
	 * count.
	 */
	private static boolean notInPath(int cell)
	{
		for(int a = 0; a < filled; a++)
		{
			if(cell == path[a])
				return false;
		}
		
		return true;
	}
	
	/**
	 * Tries sides from a random start, testing only that the cell is on the board; callers check
	 * notInPath. Every cell of a 4 by 4 board has at least two sides on it, so NONE comes back
	 * only for a from off the board.
	 */
	private static int pickNeighbor(int from)
	{
		randomDir = GameCanvas.randomRange(NORTH,EAST);
		for(int a = 0; a < NEIGHBORS; a++)
		{
			// a blocked direction falls through to the next one
			switch((randomDir+a)%NEIGHBORS)
			{
				case NORTH:
					if(areAdjacent(from, from-CELLS))
						return from-CELLS;
					
				case SOUTH:
					if(areAdjacent(from, from+CELLS))
						return from+CELLS;
					
				case WEST:
					if(areAdjacent(from, from-1))
						return from-1;
					
				case EAST:
					if(areAdjacent(from, from+1))
						return from+1;
					
				default:
					break;
			}
		}
		
		return NONE;
	}
	
	/**
	 * difficulty becomes pathLength; above 16 the first loop can never chain enough cells.
	 */
	public static void generatePath(int difficulty)
	{
		pathLength = difficulty;
		filled = 0;
		path = new int[pathLength+1];
		pathMarks = new int[pathLength+1];
		
		// Each attempt walks from a random cell; a pick already on the path ends it, and the walk
		// restarts until pathLength cells are chained.
		do
		{
			filled = 0;
			path[filled] = GameCanvas.randomRange(0, cells.length-1);
			filled++;
			
			for(int a = 0; a < pathLength-1; a++)
			{
				boolean success = false;
				
				if((nextCell = pickNeighbor(path[filled-1])) != NONE && notInPath(nextCell))
				{
					path[filled] = nextCell;
					filled++;
					
					success = true;
				}
				
				if(!success)
					break;
			}
		} while(filled < pathLength);
		
		// Adds one branch cell in slot pathLength beside the chain cell at slot randomRange(0,
		// pathLength-2), retrying until a pick is free; it never ends if none of those cells has a
		// free side.
		do
		{
			if((nextCell = pickNeighbor(branchFrom = path[GameCanvas.randomRange(0, pathLength-2)])) != NONE && notInPath(nextCell))
			{
				path[filled] = nextCell;
				filled++;
			}
		} while(filled == pathLength);
		
		pathMarks = new int[pathLength+1];
		for(int a = 0; a < pathMarks.length; a++)
			pathMarks[a] = 0;
		pathMarks[0] = 1;
		
		pathFlags = new int[pathLength+1];
		for(int a = 0; a < pathFlags.length; a++)
		{
			// Slot length-2 is the chain's last cell and never gets flags; every other slot, the
			// branch included, gets them when chance(70) passes.
			if(a != pathFlags.length - 2 && chance(70))
			{
				// random value 1-3 in the low two bits
				pathFlags[a] |= GameCanvas.randomRange(1,3);
				
				// a second, different value 1-3 in the next two bits
				if(chance(60))
				{
					do
					{
						// Clearing bits 2-3 first keeps a retry from ORing into the old value; low
						// 2 with high 3 gives 2 | 12 = 14.
						pathFlags[a] &= ~(3<<2);
						pathFlags[a] |= GameCanvas.randomRange(1,3)<<2;
					} while(((pathFlags[a]>>2)&3) == (pathFlags[a]&3));
				}
			}
		}
		
		// Starting at slot 0 and filling neighborOpen here makes it valid before the first move.
		pathIndex = 0;
		updateNeighbors(path[pathIndex]);
	}
	
	/**
	 * Call only for a side set in neighborOpen: a cell off the path gives pathIndex -1, and the
	 * path[pathIndex] read below throws ArrayIndexOutOfBoundsException. Other dir values just
	 * refresh neighborOpen.
	 */
	public static void move(byte dir)
	{
		switch(dir)
		{
			case NORTH:
				pathIndex = indexInPath(path[pathIndex]-CELLS);
				break;
			case SOUTH:
				pathIndex = indexInPath(path[pathIndex]+CELLS);
				break;
			case WEST:
				pathIndex = indexInPath(path[pathIndex]-1);
				break;
			case EAST:
				pathIndex = indexInPath(path[pathIndex]+1);
				break;
		}
		updateNeighbors(path[pathIndex]);
	}
}
