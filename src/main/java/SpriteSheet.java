import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Image;

public class SpriteSheet {
	/**
	 * The image path split after its last '/': folder + fileName is the key the image is cached
	 * under in GameCore, so GameCore.removeCachedImage(folder + fileName) frees it.
	 */
	public String folder;
	public String fileName;
	public Image image;
	/**
	 * Six shorts per frame: region x, y, w, h in the image, then the anchor ox, oy.
	 */
	public short[] frames;
	/**
	 * One array per action of (frame index, ticks) pairs, one pair per step.
	 */
	public short[][] actions;

	/**
	 * Map sheets: entry i is read from "/sp" + desc[i]; a negative value leaves the entry null.
	 */
	public static SpriteSheet[] loadAll(long[] desc) throws IOException {
		final SpriteSheet[] sheets = new SpriteSheet[desc.length];
		for (int i = 0; i < desc.length; ++i) {
			// A negative entry stays null, so callers must check each sheet.
			if (desc[i] >= 0) {
				sheets[i] = load(new StringBuffer().append("/sp").append(desc[i]).toString());
			}
		}
		return sheets;
	}

	/**
	 * Sheet file, big-endian:
	 *   UTF   imagePath     PNG, loaded through GameCore.getCachedImage(imagePath)
	 *   short frameCount
	 *   frameCount x { short x, short y, short w, short h, short ox, short oy }
	 *         region (x, y, w, h) of the image, drawn with its top-left at (screenX - ox,
	 *         screenY - oy): (ox, oy) is the frame's anchor, the actor's feet; mirrored frames
	 *         mirror around it
	 *   short actionCount
	 *   actionCount x { short stepCount, stepCount x { short frameIndex, short ticks } }
	 *         an action is a sequence of frames, each shown `ticks` game frames (ticks >= 1)
	 */
	public static SpriteSheet load(String path) throws IOException {
		final DataInputStream in = MathUtil.openStream(path);
		final SpriteSheet sheet = new SpriteSheet();
		final String imagePath = in.readUTF();
		// With no '/' the index is 0, so the folder is empty and fileName is the whole path.
		// "/img/a.png" gives "/img/" and "a.png".
		final int split = imagePath.lastIndexOf('/') + 1;
		sheet.folder = imagePath.substring(0, split);
		sheet.fileName = imagePath.substring(split);
		// Six shorts per frame, so a count of 3 reads 18 shorts.
		sheet.frames = new short[in.readShort() * 6];
		for (int i = 0; i < sheet.frames.length; ++i) {
			sheet.frames[i] = in.readShort();
		}
		sheet.actions = new short[in.readShort()][];
		for (int i = 0; i < sheet.actions.length; ++i) {
			// Two shorts per step: a frame index and its ticks.
			sheet.actions[i] = new short[in.readShort() * 2];
			for (int j = 0; j < sheet.actions[i].length; ++j) {
				sheet.actions[i][j] = in.readShort();
			}
		}
		in.close();
		// The image is fetched last, so a truncated file throws before any image is fetched.
		sheet.loadImages();
		return sheet;
	}

	public void loadImages() {
		if (this.image == null) {
			// This drops only this reference; the image stays in the GameCore cache until
			// removeCachedImage.
			this.image = GameCore.getCachedImage(this.folder + this.fileName);
		}
	}

	public void unloadImages() {
		this.image = null;
	}

	public void destroy() {
		this.image = null;
		this.frames = null;
		this.actions = null;
	}

	/**
	 * Draws frame `frame` with its anchor at screen point (x, y).
	 */
	public void drawFrame(int x, int y, boolean flipH, boolean flipV, int frame) {
		// The frame index is not checked; an index past frames.length / 6 throws
		// ArrayIndexOutOfBoundsException.
		final int i = frame * 6;
		final int w = this.frames[i + 2];
		final int h = this.frames[i + 3];
		// A mirrored frame keeps its anchor on (x, y): the anchor moves to w - ox (h - oy).
		final int dx = x - (flipH ? w - this.frames[i + 4] : this.frames[i + 4]);
		// Example: with w 20 and ox 5, the region starts 5 pixels left of x unmirrored and 15
		// pixels left when mirrored.
		final int dy = y - (flipV ? h - this.frames[i + 5] : this.frames[i + 5]);
		// Per the file format above, (dx, dy) is the region's top-left corner.
		Graphics.drawImageRegion(this.image, this.frames[i], this.frames[i + 1], w, h, Graphics.getAnchor(flipH, flipV), dx, dy, 20);
	}
}
