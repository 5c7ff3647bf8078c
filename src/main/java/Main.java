/*
 * MIDlet entry point: its constructor builds the GameCanvas, which starts the game thread, and
 * stop() clears running so the loop in run() ends.
 */
import javax.microedition.midlet.MIDlet;

public class Main extends MIDlet {

	public static Main instance;
	public static boolean running = true;

	public Main() {
		instance = this;
		try {
			new GameCanvas(this);
		} catch (Exception ex) {

		}
	}

	protected void startApp() {
	}

	protected void pauseApp() {
	}

	protected void destroyApp(boolean arg0) {
	}

	public static void stop() {
		running = false;
	}
}
