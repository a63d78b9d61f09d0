/*
 * Boots the game: the constructor builds the canvas and GameScreen, shares them and the display
 * through static fields, and shows the screen. Of the lifecycle callbacks, only destroyApp does
 * anything; it tells the platform the app has ended.
 */
package mee;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import unnamed.GameCanvas;
import unnamed.GameScreen;

public class GameMIDlet extends MIDlet {
    public static GameMIDlet instance;
    public static Display display;
    public static GameCanvas canvas;
    public static GameScreen screen;

    public GameMIDlet() {
        instance = this;
        canvas = new GameCanvas();
        GameCanvas.midlet = this;
        canvas.setFullScreenMode(true);
        display = Display.getDisplay(this);
        screen = new GameScreen(this, canvas);
        display.setCurrent(screen);
    }

    public void startApp() {}

    public void pauseApp() {}

    public void destroyApp(boolean unconditional) {
        notifyDestroyed();
    }
}
