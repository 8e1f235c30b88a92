package game;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet: creates the one MainCanvas on the first start and shows it.
 */
public class CMIDlet extends MIDlet {
    public static CMIDlet midlet;
    public static CMIDlet instance;
    private MainCanvas canvas;

    public CMIDlet() {
        CMIDlet.midlet = this;
        CMIDlet.instance = this;
    }

    protected void startApp() {
        if (this.canvas == null) {
            this.canvas = new MainCanvas();
        }
        Display.getDisplay(this).setCurrent(this.canvas);
    }

    protected void pauseApp() {
    }

    public void destroyApp(final boolean unconditional) {
    }
}
