package app.game2;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import app.game.GameCanvas;

/**
 * The MIDlet: creates the canvas once, shows it and runs its game loop on a thread of its own.
 */
public final class STA extends MIDlet {
    public static STA midlet;
    private GameCanvas canvas;

    public STA() {
        midlet = this;
    }

    protected void startApp() {
        if (canvas == null) {
            canvas = new GameCanvas();
            Display.getDisplay(this).setCurrent(canvas);
            new Thread(canvas).start();
        } else {
            Display.getDisplay(this).setCurrent(canvas);
        }
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
        GameCanvas.stop();
    }
}
