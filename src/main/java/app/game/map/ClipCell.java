/*
 * Clip state for a map cell whose raw id has bit 15 set; TileMap builds one per such cell, calls
 * setClipRect while drawing and reset on level reload.
 */
package app.game.map;

import app.game.GameCanvas;

public class ClipCell
{
	private int offsetX;

	private int offsetY;

	private int frame;

	private int[] xs;

	private int[] ys;

	private int[] widths;

	private int[] heights;

	private MapView owner;

	/**
	 * Acts only when (x, y) passes MapView.isVisible with zero size.
	 */
	public final void setClipRect(int x, int y, int clipX, int clipY, int clipWidth, int clipHeight)
	{
		if (MapView.isVisible(x, y, 0, 0))
		{
			GameCanvas.graphics.setClip(MapView.screenX(x), MapView.screenY(y), 0, 0);
			GameCanvas.graphics.setClip(MapView.screenX(clipX), MapView.screenY(clipY),clipWidth, clipHeight);
		}
	}

	protected final void reset()
	{
		this.offsetX = 0;
		this.offsetY = 0;
		this.frame = 0;
		this.heights = null;
		this.widths = null;
		this.xs = null;
		this.ys = null;
		this.owner = null;

		return;
	}
}
