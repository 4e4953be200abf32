import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/**
 * Shared helpers: resources and images, music, numbers and arrays, text, timing.
 */
public class MathUtil {
	private static final Random random = new Random();

	// Music state. The track is remembered so a level change or resume can restart it.
	private static Player player;
	/**
	 * -1 means no track has been played yet; resumeMusic then picks one by stage.
	 */
	private static int musicTrack = -1;
	private static boolean musicLoop = true;
	// 0 off, 1 small, 2 medium, 3 large (GameCore.settingValues[0]).
	private static int musicLevel = 3;

	private MathUtil() {
	}

	// 资源与图片

	/**
	 * A missing resource gives an empty stream, so the first read throws EOFException (an
	 * IOException, which the callers catch).
	 */
	public static DataInputStream openStream(String path) {
		InputStream in = MathUtil.class.getResourceAsStream(path);
		if (in == null)
			in = new ByteArrayInputStream(new byte[0]);
		return new DataInputStream(in);
	}

	public static DataInputStream openResource(String path) {
		return openStream(path);
	}

	public static Image loadImage(String path) {
		return loadImage(path, false);
	}

	/**
	 * gcFirst frees memory before a large image (the splash logos pass true). A path that cannot
	 * be read is logged and gives null.
	 */
	public static Image loadImage(String path, boolean gcFirst) {
		if (gcFirst)
			System.gc();
		try {
			return Image.createImage(path);
		} catch (IOException e) {
			logError("loadImage " + path, e);
			return null;
		}
	}

	// "/a" and 12 load "/a12.png", cached by GameCore under "/a12".
	public static Image loadNumberedImage(String path, int n) {
		return loadImage(path + n + ".png");
	}

	// Row `row` of a sheet of rows rowHeight high: `cells` cells of cellWidth from the left edge.
	public static Image loadRowImage(String path, int row, int rowHeight, int cells, int cellWidth) {
		return Image.createImage(loadImage(path), 0, row * rowHeight, cells * cellWidth, rowHeight, 0);
	}

	/**
	 * Frame i is the rectangle from (left[i], top[i]) to (left[i + 1], top[i + 1]); the frames
	 * are laid side by side, top-aligned, keeping their alpha.
	 */
	public static Image loadFrameImage(String path, int[] left, int[] top) {
		Image src = loadImage(path);
		int w = 0;
		int h = 0;
		for (int i = 0; i < left.length - 1; i++) {
			w += left[i + 1] - left[i];
			h = Math.max(h, top[i + 1] - top[i]);
		}
		int[] dst = new int[w * h];
		int x = 0;
		for (int i = 0; i < left.length - 1; i++) {
			int fw = left[i + 1] - left[i];
			int fh = top[i + 1] - top[i];
			int[] px = new int[fw * fh];
			src.getRGB(px, 0, fw, left[i], top[i], fw, fh);
			blitPixels(dst, w, px, fw, x, 0, false);
			x += fw;
		}
		return Image.createRGBImage(dst, w, h, true);
	}

	public static Image createImage(int w, int h) {
		return Image.createImage(w, h);
	}

	public static Image createRgbImage(int[] argb, int w, int h, boolean alpha) {
		return Image.createRGBImage(argb, w, h, alpha);
	}

	// Nearest-neighbour scaling; 100 returns src itself.
	public static Image scaleImage(Image src, int percent) {
		if (percent == 100)
			return src;
		int sw = src.getWidth();
		int sh = src.getHeight();
		// At least one pixel per side: a 10-pixel edge at 5% gives 0, raised to 1.
		int dw = Math.max(1, sw * percent / 100);
		int dh = Math.max(1, sh * percent / 100);
		int[] in = new int[sw * sh];
		src.getRGB(in, 0, sw, 0, 0, sw, sh);
		int[] out = new int[dw * dh];
		for (int y = 0; y < dh; y++)
			for (int x = 0; x < dw; x++)
				out[y * dw + x] = in[(y * sh / dh) * sw + x * sw / dw];
		return Image.createRGBImage(out, dw, dh, true);
	}

	// alphaPercent is the opacity in percent (above 100 counts as 100): 0, 8, … 104 fade from
	// clear to solid.
	public static void fillPixels(int[] px, int alphaPercent, int rgb) {
		// 50 gives alpha 127 and 104 gives 265, clamped to 255. A negative percent gives 0.
		int argb = clamp(alphaPercent * 255 / 100, 0, 255) << 24 | (rgb & 0xFFFFFF);
		for (int i = 0; i < px.length; i++)
			px[i] = argb;
	}

	// Copies src (srcW wide) into dst (dstW wide) at (dx, dy); skipZero leaves 0 (clear) pixels.
	public static void blitPixels(int[] dst, int dstW, int[] src, int srcW, int dx, int dy,
			boolean skipZero) {
		for (int i = 0; i < src.length; i++) {
			if (skipZero && src[i] == 0)
				continue;
			// src must fit inside dst at (dx, dy). A pixel past dstW wraps into the next row, and
			// one past the end throws ArrayIndexOutOfBoundsException.
			dst[(dy + i / srcW) * dstW + dx + i % srcW] = src[i];
		}
	}

	// Each ARGB channel moves from c0 (pos 0) towards c1 (pos len).
	public static int gradientColor(int pos, int len, int c0, int c1) {
		int color = 0;
		for (int shift = 0; shift < 32; shift += 8) {
			int a = c0 >>> shift & 0xFF;
			int b = c1 >>> shift & 0xFF;
			// >>> keeps the alpha byte from sign-extending. With len 4 and a channel going 0 to
			// 255, pos 1 gives 63. len must not be 0.
			color |= (a + (b - a) * pos / len) << shift;
		}
		return color;
	}

	public static int[] buildColorRamp(int n, int c0, int c1) {
		int[] ramp = new int[n];
		for (int i = 0; i < n; i++)
			ramp[i] = gradientColor(i, n, c0, c1);
		return ramp;
	}

	// 音乐

	// Music files are "/music<track>.mid"; a track that cannot be played is skipped silently.
	public static synchronized void playMusic(int track, boolean loop) {
		stopMusic();
		musicTrack = track;
		musicLoop = loop;
		try {
			// A missing file gives a null stream, so createPlayer throws and the catch below
			// handles it.
			player = Manager.createPlayer(MathUtil.class.getResourceAsStream("/music" + track + ".mid"),
					"audio/midi");
			player.realize();
			// In MMAPI a loop count of -1 repeats without end.
			player.setLoopCount(loop ? -1 : 1);
			// The volume is set before start, so the track begins at the settings level.
			applyVolume();
			player.start();
		} catch (Exception e) {
			// This closes a partly built player. musicTrack stays set, so resumeMusic retries the
			// same track.
			stopMusic();
		}
	}

	/**
	 * Settings level 1..3: adjusts the playing track, or restarts the remembered one.
	 */
	public static synchronized void playMusic(int level) {
		// The level is kept even with no player, so the next track starts at it.
		musicLevel = level;
		if (player != null)
			applyVolume();
		else
			resumeMusic();
	}

	private static void applyVolume() {
		VolumeControl volume = (VolumeControl) player.getControl("VolumeControl");
		if (volume != null)
			volume.setLevel(musicLevel * 100 / 3);
	}

	public static int getMusicLevel() {
		// With GameCore.musicOn false this reports 0, but musicLevel keeps the chosen level.
		return GameCore.musicOn ? musicLevel : 0;
	}

	// Keeps the track so resumeMusic can start it again.
	public static synchronized void stopMusic() {
		if (player != null) {
			player.close();
			player = null;
		}
	}

	/**
	 * Restarts the last track. Before any track was played (music was off), it starts the one
	 * Scene.enterLevel picks: 0 on stage 0, 1 elsewhere.
	 */
	public static synchronized void resumeMusic() {
		playMusic(musicTrack >= 0 ? musicTrack : (GameCore.stageId == 0 ? 0 : 1), musicLoop);
	}

	// Canvas hidden: music stops until the next playMusic/resumeMusic.
	public static void onHide() {
		stopMusic();
	}

	// 数值与数组

	public static int clamp(int v, int lo, int hi) {
		return v < lo ? lo : (v > hi ? hi : v);
	}

	public static int limit(int v, int lo, int hi) {
		return clamp(v, lo, hi);
	}

	public static int limit(int v, int max) {
		return v > max ? max : v;
	}

	// Both ends inclusive: randomInt(0, 99) < 100 always holds.
	public static int randomInt(int lo, int hi) {
		// hi must be at least lo; otherwise nextInt gets a bound of 0 or less and throws
		// IllegalArgumentException.
		return lo + random.nextInt(hi - lo + 1);
	}

	public static int randomBetween(int lo, int hi) {
		return randomInt(lo, hi);
	}

	public static int randomRange(int lo, int hi) {
		return randomInt(lo, hi);
	}

	public static int random(int lo, int hi) {
		return randomInt(lo, hi);
	}

	// 0 .. n-1
	public static int randomBelow(int n) {
		// n must be positive, or nextInt throws.
		return random.nextInt(n);
	}

	// n parts of random weight 1..10 that sum to total; the rounding rest goes to the last part.
	public static int[] splitRandom(int total, int n) {
		int[] parts = new int[n];
		int weights = 0;
		for (int i = 0; i < n; i++) {
			parts[i] = randomInt(1, 10);
			weights += parts[i];
		}
		int rest = total;
		for (int i = 0; i < n; i++) {
			// With total 10 and weights 3 and 4 (sum 7), the parts are 4 and 5 and the rest is 1,
			// giving 4 and 6. total * weight overflows once total passes Integer.MAX_VALUE / 10.
			parts[i] = total * parts[i] / weights;
			rest -= parts[i];
		}
		// With n 0 the result is an empty array.
		if (n > 0)
			parts[n - 1] += rest;
		return parts;
	}

	public static int indexOf(int v, int[] a) {
		for (int i = 0; i < a.length; i++)
			if (a[i] == v)
				return i;
		return -1;
	}

	public static int indexOf(short v, short[] a) {
		for (int i = 0; i < a.length; i++)
			if (a[i] == v)
				return i;
		return -1;
	}

	public static boolean contains(int v, int[] a) {
		return indexOf(v, a) >= 0;
	}

	public static boolean containsAll(short[] ids, int[] required) {
		for (int i = 0; i < required.length; i++)
			if (indexOf((short) required[i], ids) < 0)
				return false;
		return true;
	}

	// A copy of ids; unique drops repeated ids (a battle group may hold the same monster twice).
	public static short[] collectIds(short[] ids, boolean unique) {
		short[] set = new short[ids.length];
		int count = 0;
		for (int i = 0; i < ids.length; i++) {
			// When unique is false, j starts at count, so the search is skipped and every id is
			// appended.
			int j = unique ? 0 : count;
			while (j < count && set[j] != ids[i])
				j++;
			if (j == count)
				set[count++] = ids[i];
		}
		short[] result = new short[count];
		System.arraycopy(set, 0, result, 0, count);
		return result;
	}

	public static void copyArray(Object src, int srcPos, Object dst, int dstPos, int len) {
		System.arraycopy(src, srcPos, dst, dstPos, len);
	}

	public static void arrayCopy(Object src, int srcPos, Object dst, int dstPos, int len) {
		copyArray(src, srcPos, dst, dstPos, len);
	}

	public static int toInt(boolean b) {
		return b ? 1 : 0;
	}

	public static boolean toBoolean(int v) {
		return v != 0;
	}

	// 文字

	public static String[] splitLines(String s, char sep, int width, boolean flag) {
		return splitLines(s, sep, width, flag, 0);
	}

	/**
	 * Splits on sep, then wraps each piece to width pixels of Graphics.font, breaking after the
	 * last space that fits, or between characters when no space does. No caller shows what the
	 * flag and the count change; they are not used.
	 */
	public static String[] splitLines(String s, char sep, int width, boolean flag, int count) {
		Vector lines = new Vector();
		int pieceStart = 0;
		// <= makes an empty string give one empty line, and a trailing sep give a final empty
		// line.
		while (pieceStart <= s.length()) {
			int pieceEnd = s.indexOf(sep, pieceStart);
			if (pieceEnd < 0)
				pieceEnd = s.length();
			int start = pieceStart;
			do {
				int end = start;
				int lastSpace = -1;
				int w = 0;
				while (end < pieceEnd && w + Graphics.font.charWidth(s.charAt(end)) <= width) {
					w += Graphics.font.charWidth(s.charAt(end));
					if (s.charAt(end) == ' ')
						lastSpace = end;
					end++;
				}
				// A space right after the last fitting character is a break point too.
				if (end < pieceEnd && s.charAt(end) == ' ')
					lastSpace = end;
				// lastSpace must be past start, so a space in the line's first position never
				// produces an empty line. The breaking space itself is dropped.
				if (end < pieceEnd && lastSpace > start) {
					lines.addElement(s.substring(start, lastSpace));
					start = lastSpace + 1;
				} else {
					// A character wider than width still takes one line on its own, so start
					// always advances.
					if (end == start && end < pieceEnd)
						end++;
					lines.addElement(s.substring(start, end));
					start = end;
				}
			} while (start < pieceEnd);
			pieceStart = pieceEnd + 1;
		}
		String[] result = new String[lines.size()];
		lines.copyInto(result);
		return result;
	}

	public static String[] wrapText(String s, char sep, int width, boolean flag, int count) {
		return splitLines(s, sep, width, flag, count);
	}

	public static boolean isEmpty(String s) {
		return s == null || s.length() == 0;
	}

	public static boolean isNotEmpty(String s) {
		return !isEmpty(s);
	}

	/**
	 * Cell of each character in the number strips: '0'-'9' are 0-9, '/' 10, '+' 11, '-' 12 (as
	 * BattleUnit.toGlyphIndices), and ':' (Scene.drawTimer) the next cell, 13. Others give 0.
	 */
	public static int[] toDigitIndices(String text) {
		int[] cells = new int[text.length()];
		for (int i = 0; i < cells.length; i++) {
			char ch = text.charAt(i);
			// The sign's position in this string gives cells 10 to 13.
			int sign = "/+-:".indexOf(ch);
			cells[i] = ch >= '0' && ch <= '9' ? ch - '0' : (sign >= 0 ? 10 + sign : 0);
		}
		return cells;
	}

	public static int[] toDigits(String text) {
		return toDigitIndices(text);
	}

	// 时间、内存与日志

	public static void sleep(int ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
		}
	}

	// Frees memory, then gives the collector ms milliseconds.
	public static void gcPause(int ms) {
		System.gc();
		sleep(ms);
	}

	public static void collectGarbage(int ms) {
		gcPause(ms);
	}

	public static void logError(String tag, IOException e) {
		System.out.println(tag + ": " + e);
		e.printStackTrace();
	}

	// Start of GameCore.initGameData: seeds the random rolls from the clock.
	public static void init() {
		random.setSeed(System.currentTimeMillis());
	}

	// End of GameCore.initGameData: frees what the loaders left behind.
	public static void finishLoading() {
		System.gc();
	}
}
