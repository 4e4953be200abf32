/*
 * Starts the game once: the first startApp shows the Graphics canvas and runs GameCore on its own
 * thread. The static instance it keeps lets quit end the MIDlet and openLink hand a URL to the
 * platform.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

/**
 * 程序入口：创建画布，交给 Display，并在自己的线程里启动 GameCore。
 */
public class GameMIDlet extends MIDlet {
	private static GameMIDlet instance;

	protected void startApp() throws MIDletStateChangeException {
		// Set before the early return, so quit and openLink always use the current MIDlet.
		instance = this;
		// a second startApp (after pauseApp) finds the game already running
		if (GameCore.hasInstance())
			return;
		Display.getDisplay(this).setCurrent(Graphics.getInstance());
		new Thread(GameCore.getInstance()).start();
	}

	protected void pauseApp() {
	}

	protected void destroyApp(boolean unconditional) throws MIDletStateChangeException {
	}

	public static void quit() {
		instance.notifyDestroyed();
	}

	public static void openLink(String url, boolean flag) {
		try {
			// A failed request is ignored, and flag is not used.
			instance.platformRequest(url);
		} catch (Exception e) {
		}
	}
}
