/**
 * 一段独立播放的画面效果（GameCore.introEffect）。
 */
public abstract class ScreenEffect {
	/**
	 * Subclasses play the whole effect here; IntroScene blocks until its animation ends.
	 */
	public abstract void play();
}
