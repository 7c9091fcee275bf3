/*
 * MIDlet entry point: it builds the GameCanvas in its constructor, shows it whenever the platform
 * starts the app, and exitApp ends it.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class mid extends MIDlet {

    public GameCanvas gameCanvas;

    public void destroyApp(boolean unconditional) {
    }

    public void pauseApp() {
    }

    public void startApp() {
    	Display.getDisplay(this).setCurrent(this.gameCanvas);
    }

    public mid() {
        this.gameCanvas = new GameCanvas(this);
    }

    public final void exitApp() {
        this.destroyApp(true);
        this.notifyDestroyed();
    }
}
