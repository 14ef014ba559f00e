/*
 * Starts, pauses and ends the game as a MIDlet. The first startApp creates, initializes and shows
 * the canvas, then runs it on its own thread. Later startApp calls only resume it. Pause and
 * destroy notify the platform and hand off to the canvas.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class GloftKKPB extends MIDlet {
    static GloftKKPB instance;
    static GameCanvas gameView = null;
    static Display display = null;

    public GloftKKPB() {
        instance = this;
    }

    public final void startApp() {
        if (display == null)
            display = Display.getDisplay(this);
        if (gameView == null) {
            gameView = new GameCanvas();
            gameView.init();
            display.setCurrent(gameView);
            new Thread(gameView).start();
        } else {
            gameView.resume();
        }
    }

    public final void pauseApp() {
        notifyPaused();
        GameCanvas.pauseAll();
    }

    public final void destroyApp(boolean unconditional) {
        GameCanvas.shutdown(true, GameCanvas.exitMode);
        notifyDestroyed();
    }
}
