/*
 * Keeps an off-screen image of tileCols by tileRows tiles used as a wrapping ring over the map
 * grid around the camera. initBuffer sizes it from TileMap and the MapView view; refresh redraws
 * it all for the current camera; scrollX and scrollY shift the offsets and draw only newly exposed
 * columns or rows; paint draws four copies so the wrapped seam is covered. Tiles come from
 * TileMap.drawCell.
 */
package app.game.map;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TileScrollBuffer
{
	private Image buffer;

	private Graphics bufferGraphics;

	private int bufferWidth;

	private int bufferHeight;

	private int offsetX;

	private int offsetY;

	private int scrollX;

	private int scrollY;

	private int tileRows;

	private int tileCols;

	private int tileRow;

	private int tileCol;

	private int tileWidth;

	private int tileHeight;

	private int backColor;

	private int viewX;

	private int viewY;

	private int viewWidth;

	private int viewHeight;

	private int maxRow;

	private int maxCol;

	private TileMap map;

	public TileScrollBuffer(TileMap map)
	{
		this.map = map;
	}

	public final void initBuffer(int rows, int cols)
	{
		viewX = MapView.getViewX();
		viewY = MapView.getViewY();
		viewWidth = MapView.getViewWidth();
		viewHeight = MapView.getViewHeight();

		backColor = map.backColor;
		tileWidth = map.cellWidth;
		tileHeight = map.cellHeight;
		maxRow = map.rows;
		maxCol = map.columns;

		tileRows = rows;
		tileCols = cols;
		bufferWidth = tileCols * tileWidth;
		bufferHeight = tileRows * tileHeight;

		// Centres the buffer on the view: a 264-pixel buffer over a 240-pixel view gives offsetX
		// -12.
		offsetX = -1 * ((bufferWidth - viewWidth) / 2);
		offsetY = -1 * ((bufferHeight - viewHeight) / 2);
		scrollX = 0;
		scrollY = 0;
		tileRow = 0;
		tileCol = 0;

		this.buffer = Image.createImage(bufferWidth, bufferHeight);
		this.bufferGraphics = this.buffer.getGraphics();
		this.bufferGraphics.setColor(backColor);
		this.bufferGraphics.fillRect(0, 0, bufferWidth, bufferHeight);
	}

	public final void release()
	{
		buffer = null;
		bufferGraphics = null;
		map = null;
	}

	public final void refresh()
	{
		// Finds the tile holding the view's top-left corner; offset is that tile's edge relative
		// to the camera, and scroll is where that tile sits in the ring.
		tileCol = (MapView.getCameraX() + viewX) / tileWidth;
		tileRow = (MapView.getCameraY() + viewY) / tileHeight;

		offsetX = (tileCol * tileWidth) - MapView.getCameraX();
		offsetY = (tileRow * tileHeight) - MapView.getCameraY();

		scrollX = tileCol * tileWidth;
		scrollY = tileRow * tileHeight;
		scrollX %= bufferWidth;
		scrollY %= bufferHeight;

		this.bufferGraphics.setClip(0, 0, bufferWidth, bufferHeight);
		this.bufferGraphics.setColor(backColor);
		this.bufferGraphics.fillRect(0, 0, bufferWidth, bufferHeight);

		drawTiles(tileRow, tileCol, tileRows, tileCols);
	}

	public final void scrollX(int delta)
	{
		// A positive delta moves content left; each pass of the first loop draws the column just
		// past the window into the slot it wraps to, until the buffer reaches the view's right
		// edge. The second loop works leftwards, adding bufferWidth before the modulo so scrollX
		// stays non-negative.
		offsetX -= delta;
		while ((offsetX + bufferWidth) < (viewX + viewWidth))
		{
			drawTiles(tileRow, tileCol + tileCols, tileRows, 1);
			offsetX += tileWidth;
			tileCol++;
			scrollX += tileWidth;
			scrollX %= bufferWidth;
		}

		while (offsetX > viewX)
		{
			drawTiles(tileRow, tileCol - 1, tileRows, 1);
			offsetX -= tileWidth;
			tileCol--;
			scrollX -= tileWidth;
			scrollX += bufferWidth;
			scrollX %= bufferWidth;
		}
	}

	public final void scrollY(int delta)
	{
		// Same scheme as scrollX, applied to rows.
		offsetY -= delta;
		while ((offsetY + bufferHeight) < (viewY + viewHeight))
		{
			drawTiles(tileRow + tileRows, tileCol, 1, tileCols);
			offsetY += tileHeight;
			tileRow++;
			scrollY += tileHeight;
			scrollY %= bufferHeight;
		}

		while (offsetY > viewY)
		{
			drawTiles(tileRow - 1, tileCol, 1, tileCols);
			offsetY -= tileHeight;
			tileRow--;
			scrollY -= tileHeight;
			scrollY += bufferHeight;
			scrollY %= bufferHeight;
		}
	}

	private void drawTiles(int startRow, int startCol, int rowSpan, int colSpan)
	{
		for (int row = startRow; row < (startRow + rowSpan); row++)
		{
			if ((row < 0) || (row > maxRow))
			{
				continue;
			}

			for (int col = startCol; col < (startCol + colSpan); col++)
			{
				if ((col < 0) || (col > maxCol))
				{
					continue;
				}

				int pixelX = col * tileWidth;
				int pixelY = row * tileHeight;
				// Ring slot for a tile: with 12 columns, column 13 lands in slot 1, so clipX is 24
				// for 24-pixel tiles.
				int clipX = (col % tileCols) * tileWidth;
				int clipY = (row % tileRows) * tileHeight;

				this.bufferGraphics.setClip(clipX, clipY, tileWidth, tileHeight);
				this.bufferGraphics.setColor(backColor);
				this.bufferGraphics.fillRect(clipX, clipY, tileWidth,
						tileHeight);

				int tileRowIdx = pixelY / tileHeight;
				int tileColIdx = pixelX / tileWidth;

				int index = -1;
				// Row maxRow and column maxCol pass the earlier check but get no index, leaving
				// only the background fill.
				if ((tileRowIdx >= 0) && (tileRowIdx < maxRow)
						&& (tileColIdx >= 0) && (tileColIdx < maxCol))
				{
					index = ((pixelY / tileHeight) * maxCol)
							+ (pixelX / tileWidth);
				}

				if ((index < (maxCol * maxRow)) && (index >= 0))
				{
					if (bufferGraphics == null)
					{
						System.out.println("gforBuffer is null");
					}

					map.drawCell(bufferGraphics, clipX, clipY, index);
					this.bufferGraphics.setClip(0, 0, bufferWidth, bufferHeight);
				}
			}
		}
	}

	/**
	 * Fills and clips a fixed 240 by 320 area, then draws the buffer at its offset and again one
	 * buffer width right, one height down and both, so the part wrapped past the ring edge appears
	 * in place.
	 */
	public final void paint(Graphics graphics, int x, int y)
	{
		graphics.setColor(backColor);
		graphics.fillRect(0, 0, 240, 320);
		graphics.setClip(0, 0, 240, 320);

		graphics.drawImage(buffer, x + offsetX - scrollX, y + offsetY
				- scrollY, Graphics.LEFT | Graphics.TOP);
		graphics.drawImage(buffer, x + offsetX + bufferWidth - scrollX, y
				+ offsetY - scrollY, Graphics.LEFT | Graphics.TOP);
		graphics.drawImage(buffer, x + offsetX - scrollX, y + offsetY
				+ bufferHeight - scrollY, Graphics.LEFT | Graphics.TOP);
		graphics.drawImage(buffer, x + offsetX + bufferWidth - scrollX, y
				+ offsetY + bufferHeight - scrollY, Graphics.LEFT | Graphics.TOP);
	}
}
