package mee;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import unnamed.GameCanvas;
import unnamed.GameScreen;

public class GameMIDlet extends MIDlet {
    public static GameMIDlet instance;
    public static Display display;
    public static GameCanvas gs;
    public static GameScreen sc;

    public GameMIDlet() {
        instance = this;
        gs = new GameCanvas();
        // The canvas gets its midlet reference before GameScreen is built around it, so the screen
        // sees it set.
        GameCanvas.midlet = this;
        gs.setFullScreenMode(true);
        display = Display.getDisplay(this);
        sc = new GameScreen(this, gs);
        display.setCurrent(sc);
    }

    public void startApp() {}

    public void pauseApp() {}

    public void destroyApp(boolean unconditional) {
        // The condition is always true, so the app exits whatever the flag says.
        if (unconditional || !unconditional) {
            notifyDestroyed();
        }
    }
}
