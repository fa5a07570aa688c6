/*
 * MIDlet entry point that seeds the shared generator in RandomUtil, builds the Game and waits for
 * it, then shows or hides the game's static screen as the platform starts or pauses the app.
 */
import java.util.Random;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class AgeOfJapan extends MIDlet {
    public Display display;
    public Game game = null;
    public static AgeOfJapan instance;

    public AgeOfJapan() {
        this.display = Display.getDisplay(this);
        instance = this;
        RandomUtil.rng = new Random();
        try {
            this.game = new Game(this, this.display);
            // Blocks the constructor, polling every 10 ms, until initPending reads false; any
            // exception ends the wait silently.
            while (this.game.initPending) {
                Thread.sleep(10L);
            }
        } catch (Exception unused) {
        }
    }

    public void startApp() {
        this.display.setCurrent(Game.screen);
        Game.screen.showNotify();
    }

    public void pauseApp() {
        Game.screen.hideNotify();
    }

    public void destroyApp(boolean z) {
    }

    public void closeThreads() {
        try {
            this.game.thread = null;
        } catch (Exception unused) {
        }
    }
}
