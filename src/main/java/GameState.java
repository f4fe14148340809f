/*
 * Ties the MIDlet lifecycle to GameScreen's static state: the first startApp builds the one
 * screen, shows it and starts the static game thread, while later calls only reshow it and clear
 * the hidden flag that pauseApp sets.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet: it creates the one GameScreen, shows it and starts its game thread.
 */
public class GameState extends MIDlet {
    private GameScreen screen;

    protected void startApp() {
        if (screen == null) {
            screen = new GameScreen(this);
            Display.getDisplay(this).setCurrent(screen);
            GameScreen.gameThread.start();
        } else {
            Display.getDisplay(this).setCurrent(screen);
            GameScreen.hidden = false;
        }
    }

    protected void pauseApp() {
        GameScreen.hidden = true;
    }

    protected void destroyApp(boolean unconditional) {
        GameScreen.shutdown();
    }

    public void exit() {
        GameScreen.shutdown();
        notifyDestroyed();
    }
}
