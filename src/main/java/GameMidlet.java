/*
 * MIDP entry point: the constructor stores the single instance, creates the GameScreen and shows
 * it; the lifecycle callbacks are empty, and quit ends the application.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class GameMidlet extends MIDlet {

	public static  GameMidlet instance;
	public static  GameScreen canvas;
	public static  Display display;

	public GameMidlet() {
		instance = this;
		canvas = new GameScreen();
		display = Display.getDisplay(this);
		display.setCurrent(canvas);
	}

	protected final void startApp() {
	}

	protected final void pauseApp() {
	}

	protected final void destroyApp(final boolean unconditional) {
	}

	/**
	 * Calls notifyDestroyed directly, so destroyApp is not invoked, then clears the static
	 * reference.
	 */
	public static void quit() {
		instance.notifyDestroyed();
		instance = null;
	}
}
