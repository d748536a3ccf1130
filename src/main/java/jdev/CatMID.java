/*
 * Starts the program by showing a MenuCanvas, rebuilding it if it is null. It keeps the running
 * instance in a static field so quit() can end it from anywhere, and quit() needs that instance to
 * be set.
 */
package jdev;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class CatMID extends MIDlet {
    private MenuCanvas screen = new MenuCanvas();
    private static CatMID instance;

    public CatMID() {
        instance = this;
    }

    public final void destroyApp(boolean unconditional) {
    }

    public final void pauseApp() {
    }

    public static final void quit() {
        instance.notifyDestroyed();
        instance = null;
    }

    public final void startApp() {
        if (this.screen == null) {
            this.screen = new MenuCanvas();
        }
        Display.getDisplay(this).setCurrent(this.screen);
    }
}
