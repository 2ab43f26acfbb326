/*
 * Loads one level from the MapView.mapImages bank and draws it. loadLevel must run first: it
 * discards the previous level's clip cells and scroll buffer, reads the placed cells into parallel
 * arrays indexed by cell, then reads an optional tile grid and an attribute table. It then builds
 * sprite boxes and owner frame anchors and, when a grid exists, a TileScrollBuffer. drawLayer and
 * drawSprites paint one group of placed cells, and the scroll buffer calls back into drawCell for
 * single grid tiles.
 */
package app.game.map;

import app.game.GameCanvas;
import app.graphics.SpriteDraw;
import app.sprite.BinImageBank;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

import app.game2.Settings;

public final class TileMap
{
	private MapView owner;

	private BinImageBank currentBin;

	public int width;

	public int height;

	private int cellCount;

	public int backColor;

	public int[] cellXs;

	public int[] cellYs;

	public int cellWidth = 24;

	public int cellHeight = 24;

	public int rows;

	public int columns;

	private int cellTotal;

	/**
	 * Per grid slot, the frame number from the low 12 bits of its entry, or -1 for an empty slot.
	 */
	private int[] cellIndex;

	public int[] cellAttributes;

	private int loadedIndex = 0;

	public int[] cellTypes;

	private int[] cellGroups;

	private int[] cellStates;

	private boolean[] cellVisible;

	private int attrCols;

	private int attrRows;

	private int attrCount;

	private int[] animFrames;

	private int[] animIndexes;

	/**
	 * Per placed cell: low 10 bits give the image index, bits 12 to 14 the transform passed to the
	 * draw call, bit 15 the clip-cell flag.
	 */
	private int[] cellRaw;

	private int[] cellBinSources;

	private int[] cellBinIds;

	private int[] cellModes;

	private boolean[] cellIsImage;

	private ClipCell[] elements;

	public boolean hasGrid;

	public int spriteCount = 0;

	public int[] spriteTypes;

	public int[] spriteXs;

	public int[] spriteYs;

	public int[] spriteWidths;

	public int[] spriteHeights;

	public TileScrollBuffer scrollBuffer;

	private Graphics savedGraphics;

	public TileMap(MapView owner)
	{
		this.owner = owner;
	}

	public final void loadLevel(int level)
	{
		this.cellXs = null;
		this.cellYs = null;
		
		if (this.elements != null)
		{
			for (int idx = 0; idx < this.elements.length; idx++)
			{
				if (this.elements[idx] != null)
				{
					this.elements[idx].reset();
					this.elements[idx] = null;
				}
			}

			this.elements = null;
		}

		if (this.scrollBuffer != null)
		{
			this.scrollBuffer.release();
		}

		this.loadedIndex = level;
		try
		{
			// mapTable turns the level number into the entry to seek in the shared bank.
			int sizeIndex = MapView.mapTable[level];
			BinImageBank bins = MapView.mapImages;

			DataInputStream stream = bins.seekStream(sizeIndex);

			this.cellCount = stream.readUnsignedShort();
			this.width = stream.readUnsignedShort();
			this.height = stream.readUnsignedShort();
			System.out.println("length=" + this.cellCount + "width="
					+ this.width + " height=" + this.height);
			
			this.backColor = stream.readInt() & 0x00ffffff;
			this.cellRaw = new int[this.cellCount];
			this.cellBinSources = new int[this.cellCount];
			this.cellTypes = new int[this.cellCount];
			this.cellIsImage = new boolean[this.cellCount];
			this.elements = new ClipCell[this.cellCount];
			this.cellVisible = new boolean[this.cellCount];
			this.cellStates = new int[this.cellCount];
			this.cellGroups = new int[this.cellCount];
			this.animFrames = new int[this.cellCount];
			this.animIndexes = new int[this.cellCount];
			this.cellXs = new int[this.cellCount];
			this.cellYs = new int[this.cellCount];

			// Owner storage is sized first because initSpriteEntry is called for each cell below.
			this.owner.allocateFrames(this.cellCount);

			for (int cell = 0; cell < this.cellCount; cell++)
			{
				// Each record: unsigned short raw id, unsigned byte bank id, signed byte type, a
				// group byte unless the type is -1, then signed short x and y.
				this.cellRaw[cell] = stream.readUnsignedShort();
				this.cellBinSources[cell] = stream.readUnsignedByte();
				this.cellTypes[cell] = stream.readByte();

				this.cellGroups[cell] = -1;
				this.cellStates[cell] = 0;

				// Types 2 to 5 are counted and fall through to read a group byte like any other
				// type; type -1 reads none and keeps group -1.
				switch (this.cellTypes[cell])
				{
					case -1:

						break;

					case 2:
					case 3:
					case 4:
					case 5:

						this.spriteCount++;

					default:

						this.cellGroups[cell] = stream.readByte();
				}

				this.cellXs[cell] = stream.readShort();
				this.cellYs[cell] = stream.readShort();
				this.cellVisible[cell] = true;
				this.cellIsImage[cell] = false;

				// bit 15 set marks a clip cell, clear marks an image cell
				if (((this.cellRaw[cell] >> 15) & 1) > 0)
				{
					this.cellIsImage[cell] = false;
					this.elements[cell] = new ClipCell();
				}
				else
				{
					this.cellIsImage[cell] = true;
				}

				this.animFrames[cell] = 0;
				this.animIndexes[cell] = -1;

				this.owner.initSpriteEntry(cell);
			}

			// Zero grid entries leaves tile size, columns and rows at 0, so the grid arrays are
			// created empty.
			int entryCount = stream.readUnsignedShort();
			
			this.cellWidth = 0;
			this.cellHeight = 0;
			this.columns = 0;
			this.rows = 0;

			byte mode = 0;

			if (entryCount > 0)
			{
				this.hasGrid = true;
				
				mode = stream.readByte();
				
				this.cellWidth = stream.readUnsignedByte();
				this.cellHeight = stream.readUnsignedByte();
				// Columns round up: a 250-pixel map with 24-pixel tiles gives 10 with remainder
				// 10, so 11 columns; rows follow the same rule.
				this.columns = this.width / this.cellWidth;
				
				if ((this.width % this.cellWidth) != 0)
				{
					this.columns++;
				}

				this.rows = this.height / this.cellHeight;
				
				if ((this.height % this.cellHeight) != 0)
				{
					this.rows++;
				}
			}

			this.cellTotal = this.columns * this.rows;
			this.cellIndex = new int[this.cellTotal];
			this.cellBinIds = new int[this.cellTotal];
			this.cellModes = new int[this.cellTotal];

			for (int cell = 0; cell < this.cellTotal; cell++)
			{
				this.cellIndex[cell] = -1;
			}

			// Mode 0 is sparse: each entry names a slot, then a packed value and a bank id;
			// unnamed slots stay -1. The top 4 bits are the draw mode and the low 12 the frame, so
			// 0x3005 gives mode 3, frame 5.
			if (mode == 0)
			{
				for (int entry = 0; entry < entryCount; entry++)
				{
					int index = stream.readUnsignedShort();

					this.cellIndex[index] = stream.readUnsignedShort();
					this.cellModes[index] = (this.cellIndex[index] >> 12) & 15;
					this.cellIndex[index] &= 4095;
					this.cellBinIds[index] = stream.readUnsignedByte();
				}
			}
			else
			{
				// Any other mode is dense: one packed value per slot in row order, where 65535
				// marks an empty slot that has no bank byte after it.
				for (int cell = 0; cell < this.cellTotal; cell++)
				{
					this.cellIndex[cell] = stream.readUnsignedShort();

					if (this.cellIndex[cell] == 65535)
					{
						this.cellIndex[cell] = -1;
					}
					else
					{
						this.cellModes[cell] = (this.cellIndex[cell] >> 12) & 15;
						this.cellIndex[cell] &= 4095;
						this.cellBinIds[cell] = stream.readUnsignedByte();
					}
				}
			}

			stream.close();
			bins.closeStream();

			this.loadAttributes(MapView.mapAttrs[level]);
		}
		catch (Exception e)
		{
			// A read failure stops parsing here, yet layoutSprites and the buffer setup below
			// still run on whatever was filled.
			e.printStackTrace();
		}

		this.layoutSprites();
		if (hasGrid)
		{
			this.scrollBuffer = new TileScrollBuffer(this);
			// View size in tiles plus two; a 300-pixel view height with 24-pixel tiles gives 14
			// rows. Rows come first, as initBuffer expects.
			this.scrollBuffer.initBuffer(MapView.getViewHeight() / cellHeight + 2, MapView.getViewWidth() / cellWidth + 2);
		}

		return;
	}

	/**
	 * Paints the grid through the scroll buffer when grid drawing is on and group is -1, then
	 * every placed cell of that group from last to first, so lower-numbered cells land on top.
	 */
	public final void drawLayer(int x, int y, int group)
	{
		if (Settings.drawGrid && group == -1 && hasGrid)
		{
			try
			{
				this.scrollBuffer.paint(GameCanvas.graphics, x, y);
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}

		for (int cell = (cellCount - 1); cell >= 0; cell--)
		{
			if (cellGroups[cell] == group)
			{
				if (owner.isAnimatedType(cellTypes[cell]))
				{
					owner.drawEffect(cellTypes[cell], MapView.toScreenX(x + cellXs[cell]), MapView.toScreenY(y + cellYs[cell]), cell);
				}
				else
				{
					byte tint = -1;
					int alpha = 100;
					// Types 10 and 11 select tints 1 and 2, type 12 draws at alpha 60; every other
					// type uses no tint (-1) and alpha 100.
					if (cellTypes[cell] >= 10 && cellTypes[cell] <= 11)
					{
						tint = (byte) (1 + cellTypes[cell] - 10);
					}
					if (cellTypes[cell] == 12)
					{
						alpha = 60;
					}
					int imageIndex = cellRaw[cell] & 0x03ff;
					if (cellIsImage[cell])
					{
						currentBin = MapView.findBank(cellBinSources[cell]);
						if (currentBin != null)
						{
							currentBin.loadTintedImage(imageIndex, tint, alpha);
							// Type 6 skips the visibility test and places x at its map x plus a
							// fifth of the screen origin, and y at half its screen y plus its map
							// y.
							if (cellTypes[cell] == 6)
							{
								SpriteDraw.drawImage(currentBin.currentImage, cellXs[cell] + MapView.toScreenX(0) / 5,MapView.toScreenY(y + cellYs[cell]) / 2 + cellYs[cell], cellRaw[cell] >> 12 & 7);
							}
							else if (currentBin.currentImage != null && MapView.isVisible(x + cellXs[cell], y + cellYs[cell], currentBin.currentImage.getWidth(), currentBin.currentImage.getHeight()))
							{
								SpriteDraw.drawImage(currentBin.currentImage, MapView.toScreenX(x + cellXs[cell]), MapView.toScreenY(y + cellYs[cell]), cellRaw[cell] >> 12 & 7);
							}
						}
					}
					else
					{
						elements[cell].setClipRect(MapView.toScreenX(x + cellXs[cell]), MapView.toScreenY(y + cellYs[cell]), x, y, width, height);
					}
				}
			}
		}

		return;
	}

	/**
	 * Draws grid slot cell at (x, y) on graphics; out-of-range or empty slots, a missing bank or a
	 * missing frame return without drawing. GameCanvas.graphics is swapped to the target and
	 * restored, so GameCanvas.drawSprite paints there too.
	 */
	public final void drawCell(Graphics graphics, int x, int y, int cell)
	{
		if (cell < 0 || cell >= cellTotal)
		{
			return;
		}
		if (cellIndex[cell] < 0)
		{
			return;
		}
		currentBin = MapView.findBank(cellBinIds[cell]);
		if (currentBin == null)
		{
			System.out.println("  cellbin" + cellBinIds[cell] + " cell" + cell
					+ " bin is null");
			return;
		}
		currentBin.loadFrame(cellIndex[cell]);
		if (currentBin.currentImage == null)
		{
			System.out.println(" index= " + cellIndex[cell]);
			return;
		}
		savedGraphics = GameCanvas.graphics;
		GameCanvas.graphics = graphics;
		if (cellModes[cell] == 0)
		{
			if (GameCanvas.graphics == null)
				System.out.println("g is null  groups");
			GameCanvas.graphics.drawImage(currentBin.currentImage, x, y, Graphics.TOP | Graphics.LEFT);
		}
		else
		{
			GameCanvas.drawSprite(currentBin.currentImage, x, y, cellModes[cell]);
		}
		GameCanvas.graphics = savedGraphics;
		return;
	}

	/**
	 * Like the image path of drawLayer, but loads the frame untinted, applies the given alpha and
	 * skips cells whose bank or frame is missing; no animated path.
	 */
	public final void drawSprites(int x, int y, int group, int alpha)
	{
		for (int cell = (cellCount - 1); cell >= 0; cell--)
		{
			if (cellGroups[cell] == group)
			{
				int imageIndex = cellRaw[cell] & 0x03ff;
				if (cellIsImage[cell])
				{
					currentBin = MapView.findBank(cellBinSources[cell]);
					if (currentBin == null) continue;
					currentBin.loadFrame(imageIndex);
					if (currentBin.currentImage == null) continue;
					if (MapView.isVisible(x + cellXs[cell], y + cellYs[cell], currentBin.currentImage.getWidth(), currentBin.currentImage.getHeight()))
					{
						SpriteDraw.drawImageAlpha(currentBin.currentImage, MapView.toScreenX(x + cellXs[cell]), MapView.toScreenY(y + cellYs[cell]), cellRaw[cell] >> 12 & 7, alpha);
					}
				}
				else
				{
					elements[cell].setClipRect(MapView.toScreenX(x + cellXs[cell]), MapView.toScreenY(y + cellYs[cell]), x, y, width, height);
				}
			}
		}
	}

	/**
	 * Copies each type 2 to 5 cell, in cell order, into the sprite arrays with a fixed 40 by 25
	 * box.
	 */
	private void layoutSprites()
	{
		spriteTypes = new int[spriteCount];
		spriteXs = new int[spriteCount];
		spriteYs = new int[spriteCount];
		spriteWidths = new int[spriteCount];
		spriteHeights = new int[spriteCount];

		int spriteIndex = -1;

		for (int cell = 0; cell < cellCount; cell++)
		{
			switch (cellTypes[cell])
			{
				case 2:
				case 3:
				case 4:
				case 5:
					spriteIndex++;

					spriteTypes[spriteIndex] = cellTypes[cell];
					spriteXs[spriteIndex] = cellXs[cell];
					spriteYs[spriteIndex] = cellYs[cell];
					spriteWidths[spriteIndex] = 40;
					spriteHeights[spriteIndex] = 25;
					break;
			}

			// Anchors sit 30 right of a type 2 box, 30 left of type 3, 40 below type 4, 40 above
			// type 5; a later cell of the same type overwrites. Type 2 at (100, 50) gives frame 2
			// at (170, 62).
			switch (cellTypes[cell])
			{
				case 2:
					owner.frameX[2] = cellXs[cell] + spriteWidths[spriteIndex] + 30;
					owner.frameY[2] = cellYs[cell] + (spriteHeights[spriteIndex] / 2);
					break;

				case 3:
					owner.frameX[3] = cellXs[cell] - 30;
					owner.frameY[3] = cellYs[cell] + (spriteHeights[spriteIndex] / 2);
					break;

				case 4:
					owner.frameX[0] = cellXs[cell] + (spriteWidths[spriteIndex] / 2);
					owner.frameY[0] = cellYs[cell] + 40;
					break;

				case 5:
					owner.frameX[1] = cellXs[cell] + (spriteWidths[spriteIndex] / 2);
					owner.frameY[1] = cellYs[cell] - 40;
					break;
			}
		}
	}

	/**
	 * A first byte above 0 means rows, columns, an entry count and pairs of slot index and signed
	 * byte value follow; unnamed slots stay -1. Otherwise cellAttributes keeps its earlier array.
	 */
	private void loadAttributes(int binIndex) throws IOException
	{
		byte flag;
		BinImageBank bins = MapView.mapImages;
		DataInputStream stream = bins.openFrame(binIndex, false);

		if ((flag = stream.readByte()) > 0)
		{
			attrRows = stream.readUnsignedShort();
			attrCols = stream.readUnsignedShort();
			attrCount = attrRows * attrCols;
			cellAttributes = new int[attrCount];

			for (int idx = 0; idx < cellAttributes.length; idx++)
			{
				cellAttributes[idx] = -1;
			}

			System.out.println("CellAttrNums=" + attrCount);

			int entryCount = stream.readUnsignedShort();

			for (int entry = 0; entry < entryCount; entry++)
			{
				int cell = stream.readUnsignedShort();
				cellAttributes[cell] = stream.readByte();
			}

		}

		stream.close();
		bins.closeStream();
	}
}
