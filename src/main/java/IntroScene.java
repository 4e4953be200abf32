/**
 * 开场效果：在闪屏之后播放一次黑色渐变过渡。
 */
public class IntroScene extends ScreenEffect {
	/**
	 * Blocks, stepping one frame per loop, until Graphics.stepAnimation returns true.
	 */
	public void play() {
		boolean done = false;
		while (!done) {
			GameCore.beginFrame();
			done = Graphics.stepAnimation(true, true);
			GameCore.endFrame();
		}
	}
}
