package ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import app.game.GameCanvas;
import app.graphics.SpriteDraw;

/**
 * A framed panel: a translucent fill inside a border, with a corner image at each corner and an
 * edge image repeated along each side, both turned for the other sides.
 */
public final class PanelFrame {

    private int width;
    private int height;
    /** Inset of the fill from the outer edge. */
    private int border;
    /** Fill opacity in percent; 100 is opaque. */
    private int alpha = 100;
    private int color;
    /** Top-left corner piece. */
    private Image corner;
    /** Top edge piece, tiled from left to right. */
    private Image edge;

    public void setSize(int w, int h) {
        width = w;
        height = h;
    }

    public void setBorder(int px) {
        border = px;
    }

    public void setAlpha(int percent) {
        alpha = percent;
    }

    public void setColor(int rgb) {
        color = rgb;
    }

    /** Either image may be null, and then that part is not drawn. */
    public void setImages(Image cornerImage, Image edgeImage) {
        corner = cornerImage;
        edge = edgeImage;
    }

    /**
     * Draws the panel with its top-left at (x, y). g is swapped into GameCanvas.graphics, which
     * SpriteDraw draws on, and the previous target is put back at the end. Edges are drawn before
     * the corners, so the corners cover any tile overlap.
     */
    public void paint(Graphics g, int x, int y) {
        Graphics previous = GameCanvas.graphics;
        GameCanvas.graphics = g;
        SpriteDraw.fillAlpha(x + border, y + border, width - 2 * border, height - 2 * border, color, alpha);
        int cw = 0;
        if (corner != null) {
            cw = corner.getWidth();
        }
        if (edge != null) {
            int ew = edge.getWidth();
            int eh = edge.getHeight();
            // Top is as drawn, bottom is turned 180, left 270 and right mirrored then turned 90.
            for (int k = cw; k < width - cw; k += ew) {
                SpriteDraw.drawImage(edge, x + k, y, 0);
                SpriteDraw.drawImage(edge, x + k, y + height - eh, 3);
            }
            for (int k = cw; k < height - cw; k += ew) {
                SpriteDraw.drawImage(edge, x, y + k, 6);
                SpriteDraw.drawImage(edge, x + width - eh, y + k, 7);
            }
        }
        if (corner != null) {
            SpriteDraw.drawImage(corner, x, y, 0);
            SpriteDraw.drawImage(corner, x + width - corner.getHeight(), y, 5);
            SpriteDraw.drawImage(corner, x + width - cw, y + height - corner.getHeight(), 3);
            SpriteDraw.drawImage(corner, x, y + height - cw, 6);
        }
        GameCanvas.graphics = previous;
    }
}
