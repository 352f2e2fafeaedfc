package garvorix;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * Start class. It creates the game canvas once and gives GameCanvas public ways to reach the
 * MIDlet life-cycle calls.
 */
public final class Midlet extends MIDlet {

    public static Midlet midlet;
    /**
     * Set while the MIDlet is paused; the game loop idles until it is cleared.
     */
    public static boolean onPause = false;

    private GameCanvas gameCanvas;

    public Midlet() {
        midlet = this;
    }

    protected void startApp() {
        onPause = false;
        if (GameCanvas.isGameStarted) {
            return;
        }
        gameCanvas = new GameCanvas();
        GameCanvas.isGameStarted = true;
        Display.getDisplay(this).setCurrent(gameCanvas);
        gameCanvas.startGame();
    }

    protected void pauseApp() {
        onPause = true;
        if (gameCanvas != null) {
            gameCanvas.pauseMusic();
        }
    }

    protected void destroyApp(boolean unconditional) {
    }

    public void destroyApp2(boolean unconditional) {
        destroyApp(unconditional);
    }

    public void notifyDestroyed2() {
        notifyDestroyed();
    }

    /**
     * Ends the MIDlet once the game loop has saved the settings.
     */
    public void quit() {
        destroyApp(true);
        notifyDestroyed();
    }
}
