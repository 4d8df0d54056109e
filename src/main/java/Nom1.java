import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The game's MIDlet. The first startApp creates the GameScreen, shows it and starts the game thread, whose
 * run() begins with init(): init waits for the first paint, which the emulator delivers only after startApp
 * returns. Every startApp counts a resume for the game loop.
 */
public class Nom1 extends MIDlet {

    private GameScreen screen;

    protected void startApp() {
        boolean first = screen == null;
        if (first) {
            screen = new GameScreen(this);
        }
        screen.resumeCount++;
        screen.resumePending = true;
        Display.getDisplay(this).setCurrent(screen);
        if (first) {
            screen.startThread();
        }
    }

    protected void pauseApp() {
        if (screen != null) {
            screen.onPause();
        }
    }

    protected void destroyApp(boolean unconditional) {
        if (screen != null) {
            screen.running = false;
            screen.stopSound();
        }
    }

    /** Ends the MIDlet; called by the game loop when it stops. */
    public void exitApp() {
        destroyApp(true);
        notifyDestroyed();
    }
}
