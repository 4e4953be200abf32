import org.microemu.app.Headless;

/**
 * Starts the game once per test JVM in MicroEmulator's windowless runner, as the phone would
 * start GameMIDlet, and drives its canvas with the key codes MicroEmulator sends.
 */
public class GameRunner {
	/**
	 * Negative key codes as MicroEmulator sends them.
	 */
	public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5;
	public static final int LEFT_SOFT = -6, RIGHT_SOFT = -7;

	public interface Condition {
		boolean holds();
	}

	private static boolean started;

	/** Starts the game and answers the sound prompt with "no", leaving it on the title. */
	public static synchronized void start() {
		// The emulator starts once per JVM; later calls return at once.
		if (started)
			return;
		started = true;
		Headless.main(new String[] { "--usesystemclassloader", "--rms", "memory",
				"--resizableDevice", "240", "320", "GameMIDlet" });
		await("the sound prompt", new Condition() {
			public boolean holds() {
				// ownTeam is read at start-up, before the sound prompt shows.
				return GameCore.ownTeam != null && GameCore.ownTeam.members[0] != null;
			}
		}, 20000);
		pause(1500);
		// The right soft key answers "no".
		press(RIGHT_SOFT);
		await("the title stage", new Condition() {
			public boolean holds() {
				return GameCore.currentStage != null && GameCore.stageId == 0;
			}
		}, 20000);
		pause(1500);
	}

	/** Holds a key for ms milliseconds; the game reads keys once per 80 ms frame. */
	public static void hold(int keyCode, int ms) {
		Graphics canvas = Graphics.getInstance();
		canvas.keyPressed(keyCode);
		pause(ms);
		canvas.keyReleased(keyCode);
		// The gap makes the next press a separate key.
		pause(200);
	}

	public static void press(int keyCode) {
		// 200 ms spans more than two 80 ms frames.
		hold(keyCode, 200);
	}

	public static void await(String what, Condition condition, long ms) {
		long end = System.currentTimeMillis() + ms;
		while (!condition.holds()) {
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out waiting for " + what);
			pause(50);
		}
	}

	/** True while the game thread runs inside the given "Class.method" (a blocking menu or dialog). */
	public static boolean in(String method) {
		// Searches every thread, not only the game thread.
		for (StackTraceElement[] stack : Thread.getAllStackTraces().values())
			for (StackTraceElement e : stack)
				if (method.equals(e.getClassName() + "." + e.getMethodName()))
					return true;
		return false;
	}

	public static void pause(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
		}
	}
}
