/*
 * Runs the game's one full-screen MIDP canvas and a static drawing and input toolkit around it.
 * getInstance builds the canvas, which sizes the screen, creates a canvas-sized back buffer whose
 * Graphics is kept in the static graphics field, and loads the dialog images and fade frames.
 * Every draw helper then paints into that buffer, adding the shared offsetX/offsetY, and paint
 * copies the buffer to the screen, shifted sideways by the shake offset. Key callbacks set bits in
 * shared masks that beginPaint and endKeys turn into per-frame held, pressed and repeated states.
 * Bitmap fonts are read from a resource file, and each tinted, outlined or gradient glyph is built
 * once and cached per font.
 */
import com.nokia.mid.ui.DeviceControl;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Hashtable;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

public class Graphics extends Canvas implements Runnable
{
	/**
	 * Offset pair that setOffset stores before replacing the current one, and that swapOffsets
	 * exchanges with it.
	 */
	private static int savedOffsetX = 0;

	private static int savedOffsetY = 0;

	/**
	 * Translation added by every helper that takes layout coordinates; resetClip, restoreClip and
	 * paint do not add it.
	 */
	private static int offsetX = 0;

	private static int offsetY = 0;

	/**
	 * Paints left to shake; paint counts it down by one per paint and flips shakeOffset between 3
	 * and -3 while it is positive.
	 */
	private static int shakeTimer = 0;

	public static int shakeOffset = 0;

	/**
	 * Guards vibrationStopped together with the light call, so a step in run and stopVibration
	 * cannot interleave.
	 */
	private static final Object vibrateLock = new Object();

	/**
	 * run loops only while this is false; stopVibration sets it under vibrateLock.
	 */
	private static boolean vibrationStopped = true;

	private static int panelFillColor = 0xfab300;

	private static int panelBorderColor = 0x664618;

	private static int frameCount = 0;

	/**
	 * Bits of the keys held now, one bit per mask from keyCodeToMask; keyPressed sets bits and
	 * keyReleased or endKeyFrame clears them.
	 */
	private static int keyState = 0;

	/**
	 * Bits that became set between the two latest key frames: keyState with the bits of
	 * keyStatePrev removed.
	 */
	private static int keyPressedNow = 0;

	/**
	 * Bits of keys the platform reported as repeating; each is cleared when its key is released.
	 */
	private static int keyRepeatBits = 0;

	/**
	 * keyState as it was at the last beginKeyFrame, used for edge detection and to decide whether
	 * a release may clear a bit at once.
	 */
	private static int keyStatePrev = 0;

	/**
	 * Releases of keys no frame has seen yet; their held bits are cleared at endKeyFrame, so a tap
	 * shorter than a frame is still reported for one frame.
	 */
	private static int keyReleasedBits = 0;

	/**
	 * True between beginKeyFrame and endKeyFrame; lets beginKeyFrame close a frame that was never
	 * ended.
	 */
	private static boolean keyPolling = false;

	private static int[] frameIds = new int[14];

	private static boolean[] frameDoneFlags = new boolean[14];

	private static int[] frameTimes = new int[14];

	public static boolean mirrored = false;

	/**
	 * Text metrics: drawString moves y up by lineTop and uses lineHeight for bottom and centre
	 * anchors. These starting values give 1 + 11 - 0 = 12; initLineMetrics changes them to 1 and
	 * 16, which gives 16.
	 */
	private static int lineTop = 0;

	private static int lineBottom = 11;

	private static int lineHeight = 1 + lineBottom - lineTop;

	private static Graphics instance;

	public static Font font;

	/**
	 * Canvas-sized offscreen image that every helper draws into through graphics; paint copies it
	 * to the screen.
	 */
	public static Image backBuffer;

	private static Image backgroundImage;

	/**
	 * Graphics of backBuffer, set once in initBuffers; helpers that write through it need
	 * getInstance to have run first.
	 */
	public static javax.microedition.lcdui.Graphics graphics;

	public static int getViewX()
	{
		return viewX;
	}

	private static int viewX = 0;

	private static int screenHeight;

	private static int canvasWidth;

	private static int canvasHeight;

	/**
	 * Fixed layout size, 176 by 208, that centerOffset and drawDialogFull centre against.
	 */
	private static int designWidth;

	private static int designHeight;

	/**
	 * Clip rectangle captured by saveClip, in buffer coordinates, for restoreClip.
	 */
	private static int savedClipX;

	private static int savedClipY;

	private static int savedClipWidth;

	private static int savedClipHeight;

	/**
	 * Fourteen 32x32 fade frames per set, built by loadFrames; activeFrames points at whichever
	 * set stepAnimation last used.
	 */
	public static Image[] blackFrames = null;

	public static Image[] whiteFrames = null;

	public static Image[] activeFrames = null;

	/**
	 * Fade position within activeFrames; once animationDone is true, the next stepAnimation call
	 * restarts from one end.
	 */
	private static int frameIndex = 0;

	private static int frameTick = 0;

	private static boolean animationDone = true;

	public static Image leftSoftKeyImage;

	public static Image rightSoftKeyImage;

	public static Image topCornerImage;

	private static Image bottomCornerImage;

	/**
	 * Edge colours for drawRoundRectColors, read as top, right, bottom, left by indexes 0 to 3.
	 */
	private static final int[] panelColors = { 12021615, 8405056, 5778476, 8405056 };

	/**
	 * A -1 entry makes drawRoundRectColors skip that edge, because it draws only colours above
	 * zero; these sets leave out the bottom or the top edge.
	 */
	private static final int[] tealEdgeColorsNoBottom = { 998712, 998712, -1, 998712 };

	private static final int[] lightTealEdgeColorsNoBottom = { 6211258, 3709583, -1, 3709583 };

	private static final int[] tealEdgeColorsNoTop = { -1, 998712, 998712, 998712 };

	private static final int[] lightTealEdgeColorsNoTop = { -1, 3709583, 2717293, 3709583 };

	public static int highlightColor = 8046007;

	/**
	 * Colour pairs for drawStringColors, whose first entry is the text colour; an array passed to
	 * getGlyphScaled has an alpha byte ORed into its entries in place.
	 */
	public static final int[] unselectedTextColors = { 5124632, 10658466 };

	public static final int[] selectedTextColors = { 16777215, 16429824 };

	public static final int[] listTextColors = { 16777215, 125 };

	/**
	 * Per-font tables indexed by font number and filled by readFontFile: the characters a font
	 * covers, in glyph order, and its cell size.
	 */
	private static String[] fontChars;

	public static int[] fontCellWidths;

	public static int[] fontCellHeights;

	/**
	 * Packed one-bit glyph rows per font; an entry stays null until readFontFile loads that font.
	 */
	private static byte[][] fontBitmaps;

	/**
	 * One cache per font, mapping a key string to a built glyph Image; kept across font reloads
	 * and emptied by releaseFont.
	 */
	private static Hashtable[] glyphCaches;

	public static int currentFontIndex = 0;

	public static int getScreenHeight()
	{
		return screenHeight;
	}

	public static int getCanvasWidth()
	{
		return canvasWidth;
	}

	public static int getCanvasHeight()
	{
		return canvasHeight;
	}

	public static int getDesignWidth()
	{
		return designWidth;
	}

	public static int getDesignHeight()
	{
		return designHeight;
	}

	public static void setFullScreen(boolean fullScreen)
	{
		// Pauses 200 ms on each side of the mode switch; instance must be set, which the
		// constructor does before it calls this.
		MathUtil.sleep(200);
		instance.setFullScreenMode(fullScreen);
		MathUtil.sleep(200);
	}

	public static int getLineHeight()
	{
		return lineHeight;
	}

	/**
	 * Measures a fixed three-character sample rather than a single character.
	 */
	public static int charWidth()
	{
		return getStringWidth("Tôi");
	}

	public static int getStringWidth(String text)
	{
		return font.stringWidth(text);
	}

	public static int getCharWidth(char thisChar)
	{
		return font.charWidth(thisChar);
	}

	public static int getCharAdvance(char thisChar)
	{
		return font.charWidth(thisChar);
	}

	public static void setClipRect(int x, int y, int width, int height)
	{
		// The offset is applied here, so x and y use the same coordinates as the draw helpers.
		// setClip followed by clipRect with the same rectangle leaves exactly that rectangle as
		// the clip, replacing any earlier one.
		int x2 = x + offsetX;
		int y2 = y + offsetY;
		graphics.setClip(x2, y2, width, height);
		graphics.clipRect(x2, y2, width, height);
	}

	public static void saveClip()
	{
		// Reads the clip as stored, which already has the offset in it.
		savedClipX = graphics.getClipX();
		savedClipY = graphics.getClipY();
		savedClipWidth = graphics.getClipWidth();
		savedClipHeight = graphics.getClipHeight();
	}

	public static void restoreClip()
	{
		// The saved clip already includes the offset, so it is set as it was.
		graphics.setClip(savedClipX, savedClipY, savedClipWidth,
				savedClipHeight);
	}

	public static void resetClip()
	{
		// Resets to the whole buffer in buffer coordinates, ignoring the offset, and not to any
		// clip saved by saveClip.
		graphics.setClip(0, 0, getCanvasWidth(),
				getCanvasHeight());
	}

	public static void setOffset(int x, int y)
	{
		// Only one level is kept: a second setOffset overwrites the saved pair, and swapOffsets
		// toggles between the two.
		savedOffsetX = offsetX;
		savedOffsetY = offsetY;
		offsetX = x;
		offsetY = y;
	}

	public static void swapOffsets()
	{
		// Exchanges the current and saved pairs, so two calls in a row bring back the state from
		// before the first.
		int tx = offsetX;
		int ty = offsetY;
		offsetX = savedOffsetX;
		offsetY = savedOffsetY;
		savedOffsetX = tx;
		savedOffsetY = ty;
	}

	public static void resetOffset()
	{
		// Like any setOffset call, this saves the old pair first, so swapOffsets can bring it
		// back.
		setOffset(0, 0);
	}

	public static void centerOffset()
	{
		// Centres the layout area in the canvas: a 240x320 canvas gives ((240 - 176) >> 1, (320 -
		// 208) >> 1) = (32, 56).
		setOffset((getCanvasWidth() - getDesignWidth()) >> 1,
				(getCanvasHeight() - getDesignHeight()) >> 1);
	}

	public static boolean hasOffset()
	{
		if (offsetX == 0 && offsetY == 0)
		{
			return false;
		}		
		return true;
	}

	public static void repaintNow()
    {
        // serviceRepaints waits for the pending paint to run, so the back buffer is on screen when
        // this returns.
        if (instance != null)
        {
            (instance).repaint();
			(instance).serviceRepaints();
        }
    }

    protected void paint(javax.microedition.lcdui.Graphics g)
    {
		// Each paint uses one tick, and the sign follows the parity of the decremented timer:
		// after startShake(4) the offsets are -3, 3, -3, 3 and then 0.
		if (shakeTimer > 0)
		{
			shakeTimer--;
			shakeOffset = (shakeTimer & 1) == 0 ? 3 : -3;
		}
		else
		{
			shakeOffset = 0;
		}		
		int w = 0;
		int h = 0;
		int y2 = 0;
		int x2 = 0;
		// When this branch runs, the buffer is centred over the background; otherwise x2 and y2
		// stay 0 and the buffer is drawn at the top-left.
		if (backgroundImage != null
				&& (backgroundImage.getWidth() > backBuffer.getWidth()
						|| backgroundImage.getWidth() > backBuffer.getWidth()))
		{
			g.drawImage(backgroundImage, shakeOffset, 0,
					20);
			x2 = (canvasWidth - backBuffer.getWidth()) >> 1;
			y2 = (canvasHeight - backBuffer.getHeight()) >> 1;
		}		
		// Anchor 20 is Graphics.TOP | Graphics.LEFT; every final platform draw in this class uses
		// it once the position has been worked out by hand.
		g.drawImage(backBuffer, x2 + shakeOffset, y2,
				20);
	}	
    public static void startShake(int timer)
	{
		// Sets the number of coming paints that shake, replacing any count still left.
		shakeTimer = timer;
	}

	
	public void run()
	{
		// Each pass switches the light on and then sleeps for 90% of the period: 10000 * 90 / 100
		// = 9000 ms.
		int milisecondPeriod = 10000;
		long sleep = milisecondPeriod * 90
				/ 100;
		// The loop ends once stopVibration sets the flag; vibrateStep checks the flag again under
		// the lock, so no light call follows a stop.
		while (!vibrationStopped)
		{
			vibrateStep(milisecondPeriod);
			try
			{
				Thread.sleep(sleep);
			}			
			catch (InterruptedException ex)
			{
			}
		}
	}

	private void vibrateStep(int milisecondPeriod)
	{
		synchronized (vibrateLock)
		{
			if (!vibrationStopped)
			{
				setLights(0, 100);
			}		
		}
	}

	private static void stopVibration()
	{
		synchronized (vibrateLock)
		{
			// The flag is set before the light call. If that call fails and setLights calls back
			// in here, the nested call finds the flag already set and returns, which ends the
			// recursion. The lock is reentrant, so the nested entry does not block.
			if (!vibrationStopped)
			{
				vibrationStopped = true;
				setLights(0, 0);
			}
		}
	}	
    private static void setLights(int lightId, int level)
    {
		try
		{
			// DeviceControl is the Nokia UI API; any Throwable, including an error raised where
			// the class is absent, stops the vibration loop.
			DeviceControl.setLights(lightId, level);
		}		
		catch (Throwable thrAny)
		{
			stopVibration();
		}
    }

    public static void drawString(String text, int x, int y, int alignFlags, int textClr)
	{
		if (text != "" && text != null)
		{
			// An anchor of 0 means TOP|LEFT (20).
			if (alignFlags == 0)
			{
				alignFlags = 20;
			}
			else if (!isValidAnchor(alignFlags)) {}		
			int dx = x;
			// Horizontally, LEFT (4) keeps x, RIGHT (8) moves left by the full string width and
			// HCENTER (1) by half of it; a 40-pixel string at x = 100 with anchor 3 starts at 80.
			if ((alignFlags & 4) == 4)
			{
			}
			else if ((alignFlags & 8) == 8)
			{
				dx -= getStringWidth(text);
			}
			else if ((alignFlags & 1) == 1)
			{
				dx -= getStringWidth(text) >> 1;
			}		
			// Vertically, y first moves up by lineTop, then BOTTOM (32) takes off lineHeight and
			// VCENTER (2) half of it. With lineTop 1 and lineHeight 16, anchor 3 at y = 100 draws
			// from 100 - 1 - 8 = 91. BASELINE gets only the lineTop shift.
			int dy = y - lineTop;
			if ((alignFlags & 0x10) == 16)
			{
			}
			else if ((alignFlags & 0x20) == 32)
			{
				dy -= lineHeight;
			}
			else if ((alignFlags & 2) == 2)
			{
				dy -= lineHeight >> 1;
			}		
			int x1 = dx + offsetX;
			int y1 = dy + offsetY;
			graphics.setColor(textClr);
			// The position is already resolved, so the platform call uses TOP|LEFT; this overload
			// sets textClr before drawing.
			graphics.drawString(text, x1, y1, 20);
		}		
	}	
    public static void drawString(String text, int x, int y, int alignFlags)
	{
		// Same placement as the overload above, but draws in whatever colour is already set on
		// graphics.
		if (MathUtil.isEmpty(text))
		{
			return;
		}		
		if (alignFlags == 0)
		{
			alignFlags = 20;
		}
		else if (!isValidAnchor(alignFlags)) {}		
		int dx = x;
		if ((alignFlags & 4) == 4)
		{
		}
		else if ((alignFlags & 8) == 8)
		{
			dx -= getStringWidth(text);
		}
		else if ((alignFlags & 1) == 1)
		{
			dx -= getStringWidth(text) >> 1;
		}		
		int dy = y - lineTop;
		if ((alignFlags & 0x10) == 16)
		{
		}
		else if ((alignFlags & 0x20) == 32)
		{
			dy -= lineHeight;
		}
		else if ((alignFlags & 2) == 2)
		{
			dy -= lineHeight >> 1;
		}		
		int x1 = dx + offsetX;
		int y1 = dy + offsetY;
		graphics.drawString(text, x1, y1, 20);
	}	
    public static void drawStringColor(String text, int x, int y, int alignFlags, int textClr, int rgb2)
	{
		if (MathUtil.isEmpty(text))
		{
			return;
		}
		// The colour is set here and set again by the drawString overload this calls.
		setColor(textClr);
		drawString(text, x, y, alignFlags, textClr);
	}

	
	public static void drawStringColors(String text, int x, int y, int alignFlags, int[] clr)
	{
		// Passes clr[0] as the text colour and clr[1] as the second colour argument; clr needs at
		// least two entries.
		drawStringColor(text, x, y, alignFlags, clr[0], clr[1]);
	}	
    public static void drawCenteredStringColors(String text, int x, int y, int x2, int y2, int[] clr)
	{
		// x2 and y2 act as width and height: the string is centred on (x + x2/2, y + y2/2) with
		// anchor 3, VCENTER|HCENTER.
		drawStringColors(text, x + (x2 >> 1), y + (y2 >> 1), 3,
				clr);
	}	
    public static void drawStringCentered(String text, int x, int y, int width, int height)
	{
		drawString(text, x + (width >> 1), y + (height >> 1), 3);
	}	
    public static void drawStringCenteredColor(String text, int x, int y, int x2, int y2, int clr)
	{
		setColor(clr);
		drawString(text, x + (x2 >> 1), y + (y2 >> 1), 3);
	}

	
	public static void drawColoredLines(String[] text, int x, int y, int x2, int y2, int[] clr, boolean isCenter, boolean needCheckRect)
	{
		if (text == null)
		{
			return;
		}		
		// Each row takes the line height plus 2, which is 18 with the metrics from
		// initLineMetrics.
		int height = getLineHeight() + 2;
		// In the left-aligned layout this gap is added to every row; 3 lines in y2 = 60 give (60 -
		// 48) / 4 = 3. An empty array divides by 1 and draws nothing.
		int spacing = (y2 - getLineHeight() * text.length)
				/ (text.length + 1);
		int iconSize = 15;
		int startY = y;
		if (isCenter)
		{
			// The centred layout puts the block in the middle of y2: 3 rows of 18 in 60 pixels
			// move startY down (60 - 54) / 2 = 3.
			startY += (y2 - text.length * height) / 2;
		}		
		for (int i = 0; i < text.length; i++)
		{
			if (isCenter)
			{
				drawCenteredStringColors(text[i], x, startY + i * height,
						x2, height, clr);
			}
			else
			{
				// Left-aligned text starts 15 pixels in (iconSize) with anchor 0, which the
				// drawString helpers turn into TOP|LEFT.
				drawStringColors(text[i], x + iconSize, startY + i * height
						+ spacing, 0, clr);
			}
		}
	}

	
	public static void drawTextLines(String[] text, int x, int y, int x2, int y2, int clr, boolean isCenter, boolean needCheckRect)
	{
		if (text == null)
		{
			return;
		}		
		// Same layout as drawColoredLines, with a single colour in place of a colour pair.
		int height = getLineHeight() + 2;
		int spacing = (y2 - getLineHeight() * text.length)
				/ (text.length + 1);
		int iconSize = 15;
		int startY = y;
		if (isCenter)
		{
			startY += (y2 - text.length * height) / 2;
		}		
		for (int i = 0; i < text.length; i++)
		{
			if (isCenter)
			{
				drawStringCenteredColor(text[i], x, startY + i * height, x2,
						height, clr);
			}
			else
			{
				drawString(text[i], x + iconSize, startY + i * height
						+ spacing, 0, clr);
			}
		}
	}

	
    public static void drawWrappedText(String text, int x, int y, int x2, int y2, int[] clr, boolean clip, int inset)
	{
		if (clip)
		{
			// The clip is inset by inset on every side; resetClip afterwards leaves the whole
			// buffer unclipped, not the clip that was set before.
			setClipRect(x + inset, y + inset, x2 - (inset << 1),
					y2 - (inset << 1));
		}		
		drawCenteredStringColors(text, x, y, x2, y2, clr);
		if (clip)
		{
			resetClip();
		}		
	}	
    public static void drawCenteredMessage(String text, int clr)
	{
		setColor(clr);
		// Centres on the canvas rather than the layout area, though drawString still adds the
		// current offset.
		int x = 0 + (getCanvasWidth() >> 1);
		int y = 0 + (getCanvasHeight() >> 1);
		drawString(text, x, y, 3);
	}

	
	public static void drawScrollList(String[] text, int x, int y, int x2, int y2, int gap, int padX, int padY, int[] clr)
	{
		drawScrollList(text, x, y, x2, y2, gap, padX, padY, clr,
				true);
	}

	
	public static void drawScrollList(String[] text, int x, int y, int x2, int y2, int gap, int padX, int padY, int[] clr, boolean needClip)
	{
		if (needClip)
		{
			setClipRect(x + padX, y + padY, x2 - (padX << 1),
					y2 - (padY << 1));
		}		
		for (int i = 0; i < text.length; i++)
		{
			int spacing = 3;
			// gap acts as a scroll position: rows are lineHeight + 3 apart (19 with lineHeight
			// 16), starting gap below y.
			int dy0 = y + gap + i * (lineHeight + spacing);
			// Rows that start above y - lineHeight or below y + y2 are skipped. With gap = -40,
			// row 1 at y - 21 is skipped and row 2 at y - 2 is drawn, then trimmed by the clip.
			if (dy0 >= y - lineHeight && dy0 <= y + y2)
			{
				drawStringColors(text[i], x + padX + 2, dy0, 20,
						clr);
			}			
		}
		if (needClip)
		{
			resetClip();
		}		
	}	
    public static void drawImage(Image img, int x, int y, int anchor)
	{
		// Transform 0 is the identity, so this is a plain anchored draw.
		drawImageAligned(img, getAnchor(false, false), x, y, anchor);
	}

	
	public static void drawImageAligned(Image img, int transform, int x, int y, int anchor)
	{
		if (anchor == 0)
		{
			anchor = 20;
		}
		else if (!isValidAnchor(anchor)) {}
		int dx = x;
		// Same anchor arithmetic as drawString, using the image size and without the lineTop
		// shift.
		if ((anchor & 4) == 4)
		{
		}
		else if ((anchor & 8) == 8)
		{
			dx -= img.getWidth();
		}
		else if ((anchor & 1) == 1)
		{
			dx -= img.getWidth() >> 1;
		}		
		int dy = y;
		if ((anchor & 0x10) == 16)
		{
		}
		else if ((anchor & 0x20) == 32)
		{
			dy -= img.getHeight();
		}
		else if ((anchor & 2) == 2)
		{
			dy -= img.getHeight() >> 1;
		}		
		// Identity draws go straight to drawImage. Any other transform goes through
		// drawImageRegion with the adjusted position and anchor 20, so the offset is added only
		// once, there.
		if (transform == getAnchor(false, false))
		{
			graphics.drawImage(img, dx + offsetX, dy + offsetY,
					20);
		}
		else
		{
			drawImageRegion(img, 0, 0, img.getWidth(),
					img.getHeight(), transform, dx, dy, 20);
		}
	}

	
	public static void drawImageRegion(Image img, int srcX, int srcY, int width, int height, int transform, int x, int y, int anchor)
	{
		if (anchor == 0)
		{
			anchor = 20;
		}
		else if (!isValidAnchor(anchor)) {}
		int dx = x;
		if ((anchor & 4) == 4)
		{
		}
		else if ((anchor & 8) == 8)
		{
			dx -= width;
		}
		else if ((anchor & 1) == 1)
		{
			dx -= width >> 1;
		}		
		int dy = y;
		if ((anchor & 0x10) == 16)
		{
		}
		else if ((anchor & 0x20) == 32)
		{
			dy -= height;
		}
		else if ((anchor & 2) == 2)
		{
			dy -= height >> 1;
		}		
		// A whole image with the identity transform uses drawImage; a sub-rectangle or a transform
		// uses drawRegion. Anchors use the region's own width and height, which the flips and
		// 180-degree turns from getAnchor leave unchanged.
		if (transform == getAnchor(false, false) && srcX == 0 && srcY == 0
				&& width == img.getWidth() && height == img.getHeight())
		{
			graphics.drawImage(img, dx + offsetX, dy + offsetY,
					20);
		}
		else
		{
			graphics.drawRegion(img, srcX, srcY, width, height, transform, dx
					+ offsetX, dy + offsetY, 20);
		}
	}

	
	public static void drawSlotFrame(int dx, int dy, int width, int height)
	{
		// Two overlapping rectangles in the fill colour form a frame with notched corners; the
		// four border lines sit one pixel inside it.
		drawRect(dx, dy + 1, width, height - 2,
				panelFillColor);
		drawRect(dx + 1, dy, width - 2, height,
				panelFillColor);
		drawLine(dx + 2, dy + 1, dx + width - 3, dy + 1,
				panelBorderColor);
		drawLine(dx + 2, dy + height - 2, dx + width - 3, dy + height
				- 2, panelBorderColor);
		drawLine(dx + 1, dy + 2, dx + 1, dy + height - 3,
				panelBorderColor);
		drawLine(dx + width - 2, dy + 2, dx + width - 2, dy + height
				- 3, panelBorderColor);
	}
	
    public static void drawImageCentered(Image img, int x, int y, int x2, int y2)
	{
		drawImage(img, x + (x2 >> 1), y + (y2 >> 1), 3);
	}	


    public static void drawFullImage(Image img)
	{
		// Centres on the middle of the canvas, plus the current offset.
		drawImage(img, 0 + (getCanvasWidth() >> 1),
				0 + (getCanvasHeight() >> 1), 3);
	}	
    public static void drawLine(int x1, int y1, int x2, int y2, int color)
	{
		setColor(color);
		drawLineRaw(x1, y1, x2, y2);
	}

	
	public static void drawLineRaw(int x1, int y1, int x2, int y2)
	{
		int x3 = x1 + offsetX;
		int y3 = y1 + offsetY;
		int x4 = x2 + offsetX;
		int y4 = y2 + offsetY;
		graphics.drawLine(x3, y3, x4, y4);
	}

	
	public static void drawGradientBar(int x, int y, int[] colors, int length, boolean vertical)
	{
		// drawLine includes both end points, so one is taken off to make each line exactly length
		// pixels long: length 10 from x runs from x to x + 9.
		length--;
		// One line per colour, stepping one pixel across the bar, so colors.length sets the bar's
		// thickness.
		for (int i = 0; i < colors.length; i++)
		{
			setColor(colors[i]);
			if (vertical)
			{
				drawLineRaw(x + i, y, x + i, y + length);
			}
			else
			{
				drawLineRaw(x, y + i, x + length, y + i);
			}
		}
	}
	
    public static void drawPoint(int x, int y)
	{
		drawLineRaw(x, y, x, y);
	}	
    public static void drawRect(int x, int y, int width, int height, int color)
	{
		setColor(color);
		drawRectRaw(x, y, width, height);
	}

	
	public static void drawRectRaw(int x, int y, int width, int height)
	{
		int x1 = x + offsetX;
		int y1 = y + offsetY;
		// MIDP drawRect covers width + 1 by height + 1 pixels, so one is taken off each to make
		// the outline exactly width by height.
		graphics.drawRect(x1, y1, width - 1, height - 1);
	}

	
	public static void drawRoundRectOutline(int stackDepth, int x, int y, int width, int height)
	{
		// Draws only the four straight edges, each stopping stackDepth pixels short of the
		// corners; with stackDepth 4 and width 20 the top edge runs from x + 4 to x + 15.
		int x2 = width - 1;
		int y2 = height - 1;
		drawLineRaw(x + stackDepth, y, x + x2 - stackDepth, y);
		drawLineRaw(x + x2, y + stackDepth, x + x2, y + y2
				- stackDepth);
		drawLineRaw(x + x2 - stackDepth, y + y2, x + stackDepth, y
				+ y2);
		drawLineRaw(x, y + y2 - stackDepth, x, y + stackDepth);
	}	
    public static void drawRoundRect(int stackDepth, int x, int y, int width, int height, int color)
	{
		setColor(color);
		drawRoundRectOutline(stackDepth, x, y, width, height);
	}	
    public static void drawRoundRectColors(int stackDepth, int x, int y, int width, int height, int[] colors)
	{
		int x2 = width - 1;
		int y2 = height - 1;
		// Only colours above zero are drawn, so -1 (and 0, black) skips an edge; the array is read
		// as top, right, bottom, left and needs four entries.
		if (colors[0] > 0)
		{
			int color = colors[0];
			drawLine(x + stackDepth, y, x + x2 - stackDepth, y,
					color);
		}		
		if (colors[1] > 0)
		{
			int color = colors[1];
			drawLine(x + x2, y + stackDepth, x + x2, y + y2
					- stackDepth, color);
		}		
		if (colors[2] > 0)
		{
			int color = colors[2];
			drawLine(x + x2 - stackDepth, y + y2, x + stackDepth, y + y2,
					color);
		}		
		if (colors[3] > 0)
		{
			int color = colors[3];
			drawLine(x, y + y2 - stackDepth, x, y + stackDepth,
					color);
		}		
	}	
    public static void fillRectRaw(int x, int y, int width, int height)
	{
		int x1 = x + offsetX;
		int y1 = y + offsetY;
		graphics.fillRect(x1, y1, width, height);
	}

	
	public static void fillRect(int x, int y, int width, int height, int color)
	{
		setColor(color);
		fillRectRaw(x, y, width, height);
	}

	
	public static void drawImageTopLeft(Image img, int x, int y, int x2, int y2)
	{
		tileImage(img, x, y, x2, y2, getAnchor(false, false));
	}

	
	public static void tileImage(Image img, int x, int y, int x2, int y2, int transform)
	{
		// A null image falls back to UiResources.dialogBackground.
		if (img == null)
		{
			img = UiResources.dialogBackground;
		}		
		// Cell counts round up: a width of 100 with 32-pixel tiles gives (99 / 32) + 1 = 4
		// columns, and the clip cuts off the overflow.
		int cellX = (x2 - 1) / img.getWidth() + 1;
		int cellY = (y2 - 1) / img.getHeight() + 1;
		setClipRect(x, y, x2, y2);
		for (int i = 0; i < cellX; i++)
		{
			for (int j = 0; j < cellY; j++)
			{
				drawImageAligned(img, transform, x + i * img.getWidth(), y
						+ j * img.getHeight(), 20);
			}			
		}
		// Leaves the whole buffer as the clip, not the clip that was set before the call.
		resetClip();
	}

	
	public static void fillScreenImage(Image img)
	{
		drawImageTopLeft(img, 0, 0, getCanvasWidth(),
				getCanvasHeight());
	}

	
	public static void clearScreen(int color)
	{
		setColor(color);
		// Fills a canvas-sized area starting at the offset, so a non-zero offset moves the fill
		// with it.
		fillRectRaw(0, 0, getCanvasWidth(), getCanvasHeight());
	}
	
    public static void setColor(int color)
	{
		graphics.setColor(color);
	}	
    public static void setRgbColor(int red, int green, int blue)
	{
		graphics.setColor(red, green, blue);
	}

	
	// Returns the sprite transform for the given mirror flags.
	public static int getAnchor(boolean flipX, boolean flipY)
	{
		// Values are MIDP Sprite transforms: 0 TRANS_NONE, 2 TRANS_MIRROR, 1 TRANS_MIRROR_ROT180
		// (a vertical flip) and 3 TRANS_ROT180 (both flips).
		if (flipX)
		{
			if (flipY)
			{
				return 3;
			}
			return 2;
		}
		if (flipY)
		{
			return 1;
		}
		return 0;
	}

	
	private static boolean isValidAnchor(int alignFlags)
	{
		// 0 and TOP|LEFT are accepted as they are.
		if (alignFlags == 20 || alignFlags == 0)
		{
			return true;
		}
		boolean flag = true;
		if (flag)
		{
			// 0x32 keeps the vertical bits TOP (16), BOTTOM (32) and VCENTER (2); 13 keeps LEFT
			// (4), RIGHT (8) and HCENTER (1). Each group needs exactly one bit, tested as a power
			// of two with mask & (mask - 1). So 3 and 36 pass, while 68 (BASELINE|LEFT) fails
			// because BASELINE is not in the vertical mask.
			int mask = 0x32 & alignFlags;
			flag = mask != 0 && (mask & mask - 1) == 0;
		}
		if (flag)
		{
			int mask = 13 & alignFlags;
			flag = mask != 0 && (mask & mask - 1) == 0;
		}
		return flag;
	}

	
	public static void resetKeys()
	{
		// Clears held, pressed, previous and deferred-release bits; keyRepeatBits is left as it
		// is.
		keyState = 0;
		keyPressedNow = 0;
		keyStatePrev = 0;
		keyReleasedBits = 0;
	}

	
	public static void beginPaint()
	{
		// Opens a key frame: call once per frame before reading keys, and call endKeys after.
		beginKeyFrame();
	}

	
	public static void endKeys()
	{
		endKeyFrame();
	}

	
	public static void updateKeyState()
	{
		// Same edge step as beginKeyFrame, without the polling flag or the closing of an open
		// frame.
		keyPressedNow = ~keyStatePrev & keyState;
		keyStatePrev = keyState;
		frameCount++;
	}

	
	public static void clearReleasedKeys()
	{
		// Same release step as endKeyFrame, without clearing keyPolling.
		keyState &= ~keyReleasedBits;
		keyReleasedBits = 0;
	}

	
	private static void beginKeyFrame()
	{
		// A frame left open is closed first, so its deferred releases are applied.
		if (keyPolling)
		{
			endKeyFrame();
		}
		// Pressed-now bits are those held now but not at the last frame: previous 0 and state 4
		// give 4. On the next frame the previous state is 4, so the result is 0 until the key is
		// released and pressed again.
		keyPressedNow = ~keyStatePrev & keyState;
		keyStatePrev = keyState;
		frameCount++;
		keyPolling = true;
	}

	
	public static void endKeyFrame()
	{
		// Releases that arrived before any frame saw the key are applied here, after the frame
		// that reported the press.
		keyState &= ~keyReleasedBits;
		keyReleasedBits = 0;
		keyPolling = false;
	}

	protected void keyPressed(int keyCode)
	{
		int mask = keyCodeToMask(keyCode);
		keyState |= mask;
	}	
    protected void keyReleased(int keyCode)
	{
		int mask = keyCodeToMask(keyCode);
		// If a frame has already seen this key, its bit is cleared at once; otherwise clearing
		// waits for endKeyFrame, so isKeyPressed can report the tap for one frame.
		if ((keyStatePrev & mask) != 0)
		{
			keyState &= ~mask;
		}
		else
		{
			keyReleasedBits |= mask;
		}		
		keyRepeatBits &= ~mask;
	}

	
	protected void keyRepeated(int keyCode)
	{
		int mask = keyCodeToMask(keyCode);
		keyRepeatBits |= mask;
	}

	
	/**
	 * True from keyPressed until the release is applied.
	 */
	public static boolean isKeyHeld(int mask)
	{
		return (keyState & mask) != 0;
	}

	
	/**
	 * True only during the frame opened by the beginKeyFrame that first saw the key held.
	 */
	public static boolean isKeyPressed(int mask)
	{
		return (keyPressedNow & mask) != 0;
	}

	
	public static boolean isKeyTriggered(int mask)
	{
		// True on the frame of the press, then for as long as repeat events keep the bit set.
		if (isKeyPressed(mask))
		{
			return true;
		}
		if ((keyRepeatBits & mask) != 0)
		{
			return true;
		}
		return false;
	}

	
	public static boolean anyKeyHeld()
	{
		return keyState != 0;
	}

	
	public static boolean isActionPressed()
	{
		// 16383 is 0x3FFF, the union of the fourteen bits keyCodeToMask returns, so any mapped key
		// newly pressed counts.
		return isKeyPressed(16383);
	}

	
	private static int keyCodeToMask(int keyCode)
	{
		// Negative codes are folded to positive, so -5 and 5 give the same bit; unmapped codes
		// give 0, which no check matches.
		if (keyCode < 0)
		{
			keyCode = -keyCode;
		}
		// Several codes share one bit, so a digit key and a letter key can act as the same key.
		switch (keyCode)
		{
			default:
				break;
			case 1: // '\001'
			case 50: // '2'
			case 84: // 'T'
				return 1;
			case 2: // '\002'
			case 56: // '8'
			case 66: // 'B'
				return 16;
			case 3: // '\003'
			case 52: // '4'
			case 70: // 'F'
				return 64;
			case 4: // '\004'
			case 54: // '6'
			case 72: // 'H'
				return 4;
			case 5: // '\005'
			case 53: // '5'
			case 71: // 'G'
				return 256;
			case 6: // '\006'
				return 4096;
			case 7: // '\007'
				return 8192;
			case 35: // '#'
				return 512;
			case 42: // '*'
				return 2048;
			case 48: // '0'
			case 77: // 'M'
				return 1024;
			case 49: // '1'
			case 82: // 'R'
				return 128;
			case 51: // '3'
			case 89: // 'Y'
				return 2;
			case 55: // '7'
			case 86: // 'V'
				return 32;
			case 57: // '9'
			case 78: // 'N'
				return 8;
		}
		return 0;
	}

	
	public static boolean isBackPressed()
	{
		// isKeyMirrored returns false, so this checks bit 8192, the bit that code 7 maps to.
		if (isKeyMirrored())
		{
			return isKeyPressed(4096);
		}
		return isKeyPressed(8192);
	}

	
	public static boolean isLeftSoftKeyOrSelect()
	{
		int mask = 0;
		if (isKeyMirrored())
		{
			mask = 8192;
		}
		else
		{
			mask = 4096;
		}
		// Bit 0x100 (from codes 5, 53 and 71) also counts, so that key confirms as well as the
		// soft key's bit.
		return isKeyPressed(mask | 0x100);
	}

	
	public static boolean isRightSoftKey()
	{
		int mask = 0;
		if (isKeyMirrored())
		{
			mask = 4096;
		}
		else
		{
			mask = 8192;
		}
		return isKeyPressed(mask);
	}

	
	public static boolean isKeyMirrored()
	{
		return false;
	}

	protected void hideNotify()
	{
		MathUtil.onHide();
	}	
    protected void showNotify()
	{
		(this).repaint();
	}

	
	/**
	 * Order matters: instance is set before initCanvasSize, whose setFullScreen uses it; the
	 * canvas size is read before initBuffers sizes the back buffer; loadFrames builds the fade
	 * frames the bar helpers index into.
	 */
	private Graphics()
	{
		instance = this;
		initCanvasSize();
		initBuffers();
		initLineMetrics();
		loadDialogImages();
		loadFrames();
	}

	
	private void initCanvasSize()
	{
		setFullScreen(true);
		// Read after the switch to full-screen mode, so the size is the full-screen one.
		canvasWidth = (this).getWidth();
		canvasHeight = (this).getHeight();
		screenHeight = canvasHeight;
		designWidth = 176;
		designHeight = 208;
	}

	
	private static void initLineMetrics()
	{
		lineTop = 1;
		lineBottom = 16;
		// 1 + 16 - 1 = 16 pixels per line.
		lineHeight = 1 + lineBottom - lineTop;
	}

	
	private void initBuffers()
	{
		// Font.getFont(0, 0, 8) is FACE_SYSTEM, STYLE_PLAIN, SIZE_SMALL.
		font = Font.getFont(0, 0, 8);
		backBuffer = MathUtil.createImage(canvasWidth, canvasHeight);
		graphics = backBuffer.getGraphics();
		graphics.setFont(font);
	}

	
	public static Graphics getInstance()
	{
		// Created on first use; clearInstance drops the reference, so the next call builds a new
		// canvas with new buffers.
		if (instance == null)
		{
			instance = new Graphics();
		}
		return instance;
	}

	
	public static void clearInstance()
	{
		instance = null;
	}

	
	public static javax.microedition.lcdui.Graphics getGraphics()
	{
		return graphics;
	}

	
	public static void drawTip(int percent, String text)
	{
		clearScreen(0);
		// The bar sits at four fifths of the height: 208 * 4 / 5 = 166. At 50% on a 240-wide
		// canvas the fill is 120 pixels; 100 or more fills the whole width.
		int barY = getCanvasHeight() * 4 / 5;
		int maxWidth = 100;
		setColor(14540253);
		// Anchor 33 is BOTTOM|HCENTER, so the percentage text ends 30 pixels below the bar.
		drawString(percent + "%", getCanvasWidth() >> 1, barY + 30,
				33);
		int filledWidth = percent >= 100 ? getCanvasWidth() : getCanvasWidth() * percent / 100;
		setColor(7829367);
		// The bar is three lines, two border lines around a dark middle line, and the filled part
		// is drawn over the middle line in white.
		drawLineRaw(0, barY - 1, getCanvasWidth(), barY - 1);
		drawLineRaw(0, barY + 1, getCanvasWidth(), barY + 1);
		setColor(3355443);
		drawLineRaw(0, barY, getCanvasWidth(), barY);
		setColor(16777215);
		drawLineRaw(0, barY, filledWidth, barY);
		if (text != null)
		{
			drawString(text, getCanvasWidth() >> 1,
					getCanvasHeight() / 5, 3,
					16777215);
		}
		int width = GameCore.bigMenuBigWord.getWidth();
		int height = GameCore.bigMenuBigWord.getHeight();
		int x = getCanvasWidth() - width >> 1;
		int y = barY - height;
		// The logo is revealed from left to right by clipping it to the same fraction as the bar;
		// both GameCore images must already be loaded.
		int clipWidth = percent >= 100 ? width : width * percent / 100;
		setClipRect(x, y, clipWidth, height);
		drawImage(GameCore.bigMenuBigWord, x, y, 0);
		drawImage(GameCore.bigMenuSmallWord, x + 33, y + 3, 0);
		resetClip();
	}

	
	public static void loadFrames()
	{
		int alphaStep = 8;
		int w = 32;
		int h = 32;
		blackFrames = new Image[14];
		whiteFrames = new Image[14];
		Image image = null;
		int[] pixels = new int[1024];
		// Each frame is a solid 32x32 image. The level passed to fillPixels rises by 8 per frame,
		// from 0 to 104 over fourteen frames, and both sets reuse one pixel buffer.
		for (int i = 0; i < blackFrames.length; i++)
		{
			MathUtil.fillPixels(pixels, i * 8, 0);
			blackFrames[i] = MathUtil.createRgbImage(pixels, 32, 32, true);
		}		
		for (int i = 0; i < whiteFrames.length; i++)
		{
			MathUtil.fillPixels(pixels, i * 8, 0xffffff);
			whiteFrames[i] = MathUtil.createRgbImage(pixels, 32, 32, true);
		}		
	}

	
	public static void drawIdleFrame()
	{
		if (!GameCore.effectsOn)
		{
			return;
		}
		if (blackFrames != null)
		{
			// Draws the middle frame, index 7, tiled over the screen.
			fillScreenImage(blackFrames[blackFrames.length / 2]);
		}
	}
	
    public static boolean stepAnimation(boolean forward, boolean black)
	{
		// With effects off, or with no frames loaded, this reports done at once so callers can
		// move on.
		if (!GameCore.effectsOn)
		{
			return true;
		}
		if (blackFrames == null)
		{
			return true;
		}
		activeFrames = black ? blackFrames : whiteFrames;
		// A finished run restarts at frame 0 going forward, or at the last frame going back.
		if (animationDone)
		{
			if (forward)
			{
				frameIndex = 0;
			}
			else
			{
				frameIndex = activeFrames.length - 1;
			}
			animationDone = false;
		}		
		fillScreenImage(activeFrames[frameIndex]);
		if (forward)
		{
			// frameTick reaches 1 on every call, so the index moves on each call. Going forward,
			// fourteen calls draw frames 0 to 13, and the fourteenth returns true; the next call
			// starts over.
			if (++frameTick >= 1)
			{
				frameTick = 0;
				if (++frameIndex >= activeFrames.length)
				{
					animationDone = true;
				}
			}
		}
		else if (++frameTick >= 1)
		{
			frameTick = 0;
			if (--frameIndex < 0)
			{
				animationDone = true;
			}
		}
		return animationDone;
	}

	
	public static void drawSoftKeys()
	{
		if (leftSoftKeyImage != null)
		{
			// Anchors 36 (BOTTOM|LEFT) and 40 (BOTTOM|RIGHT) pin the images 5 pixels in from the
			// bottom corners.
			drawImage(leftSoftKeyImage, 5, getCanvasHeight() - 5, 36);
		}
		if (rightSoftKeyImage != null)
		{
			drawImage(rightSoftKeyImage, getCanvasWidth() - 5, getCanvasHeight() - 5, 40);
		}
	}

	
	public static void drawSoftKeyLabels(String leftText, String rightText)
	{
		drawSoftKeyLabelsDefault(leftText, rightText, 0, 0,
				getCanvasWidth(), getCanvasHeight());
	}	
    public static void drawSoftKeyLabelsAt(String leftText, String rightText, int x, int y, int x2, int y2, int inset)
	{
		int margin = inset;
		String left = leftText;
		String right = rightText;
		if (isKeyMirrored())
		{
			left = rightText;
			right = leftText;
		}		
		if (!MathUtil.isEmpty(left))
		{
			// Same corner anchors as drawSoftKeys, measured inside the given box.
			drawString(left, x + margin, y + y2 - margin,
					36);
		}
		if (!MathUtil.isEmpty(right))
		{
			drawString(right, x + x2 - margin, y + y2 - margin,
					40);
		}
	}

	
	public static void drawSoftKeyLabelsDefault(String leftText, String rightText, int x, int y, int x2, int y2)
	{
		int inset = 5;
		drawSoftKeyLabelsAt(leftText, rightText, x, y, x2, y2, 5);
	}	
    public static void drawCornerImages(Image topImg, Image bottomImg, int x, int y, int width, int height)
	{
		if (topImg != null)
		{
			// The top image is drawn at the top-left and mirrored at the top-right; the bottom
			// image is drawn at the bottom corners in the same way.
			drawImageAligned(topImg, getAnchor(false, false), x, y, 20);
			drawImageAligned(topImg, getAnchor(true, false), x + width, y, 24);
		}
		if (bottomImg != null)
		{
			drawImageAligned(bottomImg, getAnchor(false, false), x, y + height, 36);
			drawImageAligned(bottomImg, getAnchor(true, false), x + width, y + height, 40);
		}
	}

	
	public static void drawImageText(Image fontImg, String text, int[] fontMetrics, int x, int y, int anchor)
	{
		// fontMetrics holds cell width, cell height and advance. Each index from
		// MathUtil.toDigitIndices picks the cell at x = index * cellWidth in a one-row strip, and
		// glyphs are spaced by advance.
		int charWidth = fontMetrics[0];
		int charHeight = fontMetrics[1];
		int advance = fontMetrics[2];
		int[] chars = MathUtil.toDigitIndices(text);
		// The width used for anchoring is count times advance: 3 digits with advance 8 give 24, so
		// HCENTER starts 12 left of x.
		int textWidth = chars.length * advance;
		int dx = x;
		if (anchor == 0)
		{
			anchor = 20;
		}
		else if (!isValidAnchor(anchor)) {}
		if ((anchor & 4) == 4)
		{
		}
		else if ((anchor & 8) == 8)
		{
			dx -= textWidth;
		}
		else if ((anchor & 1) == 1)
		{
			dx -= textWidth >> 1;
		}		
		int dy = y;
		if ((anchor & 0x10) == 16)
		{
		}
		else if ((anchor & 0x20) == 32)
		{
			dy -= charHeight;
		}
		else if ((anchor & 2) == 2)
		{
			dy -= charHeight >> 1;
		}		
		for (int i = 0; i < chars.length; i++)
		{
			drawImageRegion(fontImg, chars[i] * charWidth, 0, charWidth,
					charHeight, getAnchor(false, false), dx + i
							* advance, dy, 20);
		}
	}

	
	public static void drawNumberMarked(Image fontImg, String text, int[] fontMetrics, int x, int y, int anchor, int pad)
	{
		int w = fontMetrics[0];
		int h = fontMetrics[1];
		int spacing = fontMetrics[2];
		int[] chars = MathUtil.toDigitIndices(text);
		// Horizontal anchor bits are not used here. The start moves left by half an advance plus
		// pad + 1 advances: spacing 8 and pad 2 give x - 4 - 24 = x - 28.
		int dx = x - (spacing >> 1) - (pad + 1) * spacing;
		int dy = y;
		if ((anchor & 0x10) == 16)
		{
		}
		else if ((anchor & 0x20) == 32)
		{
			dy -= h;
		}
		else if ((anchor & 2) == 2)
		{
			dy -= h >> 1;
		}		
		for (int i = 0; i < chars.length; i++)
		{
			drawImageRegion(fontImg, chars[i] * w, 0, w, h,
					getAnchor(false, false), dx + i * spacing, dy, 20);
		}
	}

	
	public static void drawDialog(String title, String[] text, int selectedIndex, boolean centerOnCanvas)
	{
		drawDialogFull(title, text, selectedIndex, centerOnCanvas, true);
	}

	
	public static void drawDialogFull(String title, String[] text, int selectedIndex, boolean centerOnCanvas, boolean useUnfocusIcons)
	{
		// Width is 133, or the title width plus 16 when the title is wider than 133.
		int margin = 4;
		int width = 133;
		if (MathUtil.isNotEmpty(title))
		{
			int minWidth = getStringWidth(title);
			if (minWidth > width)
			{
				width = minWidth + 8 + 8;
			}
		}
		int tmpWidth = 0;
		int tmpHeight = 0;
		int height = 0;
		// This local lineHeight (line height + 2 = 18) hides the field of the same name; rows are
		// 19 pixels with the 1-pixel spacing.
		int lineHeight = getLineHeight() + 2;
		int titleSpacing = 1;
		int titleItemHeight = lineHeight + titleSpacing;
		int itemHeight = getLineHeight() + 2;
		int itemSpacing = 1;
		int itemRowHeight = itemHeight + itemSpacing;
		boolean hasTitle = false;
		if (!MathUtil.isEmpty(title))
		{
			hasTitle = true;
			height += margin;
			height += titleItemHeight;
			height += itemHeight >> 1;
		}
		else
		{
			height += margin;
		}
		// Only non-empty items add a row, and the trailing spacing is taken off. A title with
		// three items gives 4 + 19 + 9 + 3 * 19 - 1 + 4 = 92.
		if (text != null)
		{
			for (int i = 0; i < text.length; i++)
			{
				if (!MathUtil.isEmpty(text[i]))
				{
					height += itemRowHeight;
				}				
			}
			height -= itemSpacing;
		}		
		height += margin;
		int panelWidth = width;
		int panelHeight = height;
		// Centres on the design size by default, or on the canvas size when centerOnCanvas is true. (a -
		// b) >> 1 is the subtraction halved.
		int panelX = getDesignWidth() - panelWidth >> 1;
		// With the layout size and a height of 92: x = (176 - 133) >> 1 = 21 and y = ((208 - 92)
		// >> 1) - 10 = 48.
		int panelY = (getDesignHeight() - panelHeight >> 1) - 10;
		if (centerOnCanvas)
		{
			panelX = getCanvasWidth() - panelWidth >> 1;
			panelY = (getCanvasHeight() - panelHeight >> 1) - 10;
		}		
		// A negative top becomes 1, so the panel stays on screen.
		if (panelY < 0)
		{
			panelY = 1;
		}		
		int titleX = panelX;
		int titleY = panelY + margin;
		int itemX = panelX;
		int itemY = panelY + margin;
		if (hasTitle)
		{
			itemY += titleItemHeight;
		}
		drawWhitePanelStyled(panelX, panelY, panelWidth, panelHeight,
				true, false);
		if (!MathUtil.isEmpty(title))
		{
			drawCenteredStringColors(title, titleX, titleY, panelWidth,
					lineHeight, selectedTextColors);
		}		
		if (text != null)
		{
			for (int i = 0; i < text.length; i++)
			{
				if (!MathUtil.isEmpty(text[i]))
				{
					// Unselected items use unselectedTextColors, or plain white when
					// useUnfocusIcons is false.
					if (i != selectedIndex)
					{
						if (useUnfocusIcons)
						{
							drawCenteredStringColors(text[i], itemX, itemY + itemRowHeight * i,
								panelWidth, itemHeight, unselectedTextColors);
						}
						else
						{
							drawStringCenteredColor(text[i], itemX, itemY + itemRowHeight * i,
									panelWidth, itemHeight, 16777215);
						}
					}
					else
					{
						// The selected row gets the selector image, mirrored and drawn 10 pixels
						// in from the panel's left with anchor 0 (TOP|LEFT).
						if (UiResources.selectorImage != null)
						{
							drawImageAligned(UiResources.selectorImage, getAnchor(true, false), itemX + 10, itemY + itemRowHeight
									* i + 4, 0);
						}
						drawCenteredStringColors(text[i], itemX, itemY + itemRowHeight * i, panelWidth,
							itemHeight, selectedTextColors);
					}
				}				
				else
				{
					// An empty item takes no row, as in the height above.
					itemY -= itemRowHeight;
				}
			}
		}		
	}

	
	public static void loadDialogImages()
	{
		// Called once from the constructor; drawSoftKeys draws the soft-key images, and
		// drawPanelFrame draws the corner pair.
		leftSoftKeyImage = MathUtil.loadImage(
				"/ui_confirm.png");
		rightSoftKeyImage = MathUtil.loadImage(
				"/ui_cancel.png");
		UiResources.dialogBackground = MathUtil.loadImage(
				"/ui_dialog.png");
		topCornerImage = MathUtil.loadImage(
				"/ui_topcorner.png");
		bottomCornerImage = MathUtil.loadImage(
				"/ui_bottomcorner.png");
	}

	
	public static void drawPanel(int x, int y, int x2, int y2, boolean fillInside)
	{
		if (fillInside)
		{
			// A panel texture is drawn when one is loaded, otherwise the inside gets a flat fill;
			// the frame lines then go on top.
			if (UiResources.panelTexture != null)
			{
				drawImageRegion(UiResources.panelTexture, x + 1, y + 1, x2 - 2, y2 - 2, 0, x, y, 0);
			}
			else
			{
				fillRect(x + 1, y + 1, x2 - 2, y2 - 2, 10851211);
			}
		}
		// Outer rectangle, then two overlapping fill-colour rectangles that notch the corners,
		// then border lines three pixels in.
		drawRect(x, y, x2, y2, 6296832);
		drawRect(x + 1, y + 2, x2 - 2, y2 - 4, panelFillColor);
		drawRect(x + 2, y + 1, x2 - 4, y2 - 2, panelFillColor);
		drawLine(x + 3, y + 2, x + x2 - 4, y + 2, panelBorderColor);
		drawLine(x + 3, y + y2 - 3, x + x2 - 4, y + y2 - 3,
				panelBorderColor);
		drawLine(x + 2, y + 3, x + 2, y + y2 - 4, panelBorderColor);
		drawLine(x + x2 - 3, y + 3, x + x2 - 3, y + y2 - 4,
				panelBorderColor);
		// Corner images go last, mirrored on the right side; the bottom pair is drawn whenever the
		// top image is loaded.
		if (UiResources.panelTopCorner != null)
		{
			drawImage(UiResources.panelTopCorner, x, y, 0);
			drawImageAligned(UiResources.panelTopCorner, getAnchor(true, false), x + x2, y, 24);
			drawImage(UiResources.panelBottomCorner, x, y + y2, 36);
			drawImageAligned(UiResources.panelBottomCorner, getAnchor(true, false), x + x2, y + y2, 40);
		}
	}
	
    public static void drawPanel(Image img, int x, int y, int x2, int y2)
	{
		if (img != null)
		{
			drawImageTopLeft(img, x, y, x2, y2);
		}
		else
		{
			fillRect(x + 1, y + 1, x2 - 2, y2 - 2, 10851211);
		}
		drawRect(x, y, x2, y2, 6296832);
		drawRect(x + 1, y + 2, x2 - 2, y2 - 4, panelFillColor);
		drawRect(x + 2, y + 1, x2 - 4, y2 - 2, panelFillColor);
		// Same frame as the other drawPanel, except that the border lines stop one pixel sooner,
		// at x2 - 5 and y2 - 5.
		drawLine(x + 3, y + 2, x + x2 - 5, y + 2, panelBorderColor);
		drawLine(x + 3, y + y2 - 3, x + x2 - 5, y + y2 - 3,
				panelBorderColor);
		drawLine(x + 2, y + 3, x + 2, y + y2 - 5, panelBorderColor);
		drawLine(x + x2 - 3, y + 3, x + x2 - 3, y + y2 - 5,
				panelBorderColor);
		if (UiResources.panelTopCorner != null)
		{
			drawImage(UiResources.panelTopCorner, x, y, 0);
			drawImageAligned(UiResources.panelTopCorner, getAnchor(true, false), x + x2, y, 24);
			drawImage(UiResources.panelBottomCorner, x, y + y2, 36);
			drawImageAligned(UiResources.panelBottomCorner, getAnchor(true, false), x + x2, y + y2, 40);
		}
	}

	
	public static void drawCardWithCorners(Image img, int x, int y, int x2, int y2)
	{
		if (img != null)
		{
			drawImageTopLeft(img, x, y, x2, y2);
		}
		else
		{
			fillRect(x + 1, y + 1, x2 - 2, y2 - 2, 10851211);
		}
		// Corner images are loaded into UiResources on first use and reused afterwards.
		if (UiResources.cardTopCorner == null)
		{
			UiResources.cardTopCorner = MathUtil.loadImage(
					"/ui_jiao1.png");
		}		
		drawImage(UiResources.cardTopCorner, x, y, 0);
		drawImageAligned(UiResources.cardTopCorner, getAnchor(true, false), x + x2, y, 24);
		if (UiResources.cardBottomCorner == null)
		{
			UiResources.cardBottomCorner = MathUtil.loadImage(
					"/ui_jiao11.png");
		}		
		drawImage(UiResources.cardBottomCorner, x, y + y2, 36);
		drawImageAligned(UiResources.cardBottomCorner, getAnchor(true, false), x + x2, y + y2, 40);
		// Three nested one-pixel outlines, each covering exactly its width and height through
		// drawRectRaw.
		setRgbColor(96, 21, 0);
		drawRectRaw(x, y, x2, y2);
		setRgbColor(250, 179, 0);
		drawRectRaw(x + 1, y + 1, x2 - 2, y2 - 2);
		setRgbColor(102, 70, 24);
		drawRectRaw(x + 2, y + 2, x2 - 4, y2 - 4);
	}

	
	private static void drawPanelFrame(int x, int y, int x2, int y2)
	{
		int stackDepth = 4;
		// An outer outline with corners cut by 4, an inner coloured outline cut by 3, then the
		// corner images from loadDialogImages.
		drawRoundRect(4, x, y, x2, y2, 6296832);
		drawRoundRectColors(3, x + 1, y + 1, x2 - 2, y2 - 2,
				panelColors);
		drawCornerImages(topCornerImage, bottomCornerImage, x, y,
				x2, y2);
	}

	
	private static void drawPanelWithFill(int x, int y, int x2, int y2, int color)
	{
		// Only colours above zero are filled; drawSelectedPanel passes -1 to get the frame alone.
		if (color > 0)
		{
			fillRect(x + 2, y + 2, x2 - 4, y2 - 4, color);
		}		
		drawPanelFrame(x, y, x2, y2);
	}

	
	private static void drawHeaderBar(int x, int y, int width, int height, Image fill, boolean useFill)
	{
		// An image fill needs both an image and useFill; otherwise the bar gets a flat fill.
		if (fill != null && useFill)
		{
			drawImageTopLeft(fill, x, y, width, height);
		}
		else
		{
			fillRect(x, y, width, height, 15);
		}
		// Three one-pixel lines at the top and three at the bottom form the bar's border.
		drawLine(x, y, x + width, y, 5442819);
		drawLine(x, y + 1, x + width, y + 1, 16769149);
		drawLine(x, y + 2, x + width, y + 2, 0);
		drawLine(x, y + height - 3, x + width, y + height - 3, 5442819);
		drawLine(x, y + height - 2, x + width, y + height - 2, 16769149);
		drawLine(x, y + height - 1, x + width, y + height - 1, 0);
	}

	
	public static void drawBar(int x, int y, int width, int height, boolean useFill)
	{
		// Uses fade frame (14 >> 2) + 1 = 4 as the fill, so loadFrames must have run.
		int index = blackFrames.length >> 2;
		Image fill = blackFrames[index + 1];
		drawHeaderBar(x, y, width, height, fill, useFill);
	}

	
	public static void drawBottomPanel(int x, int y, int width, int height, boolean useFill)
	{
		int index = blackFrames.length >> 2;
		Image fill = blackFrames[index + 1];
		drawHeaderBar(x, y, width, height, fill, useFill);
	}

	
	public static void drawSelectedPanel(int x, int y, int width, int height, boolean useFill, boolean useImageFill)
	{
		if (useFill)
		{
			drawHeaderBar(x, y, width, height, blackFrames[(blackFrames.length >> 2) + 1],
					useImageFill);
		}
		else
		{
			drawPanelWithFill(x, y, width, height, -1);
		}
	}

	
	public static void drawBlackPanelStyled(int x, int y, int width, int height, boolean useFill, boolean forceDefaultFill)
	{
		drawPanel(x, y, width, height, useFill);
	}

	
	public static void drawWhitePanelStyled(int x, int y, int width, int height, boolean useFill, boolean forceDefaultFill)
	{
		drawPanel(x, y, width, height, useFill);
	}

	
	public static void drawLabel(String text, int x, int y, int width, int height, int[] colors, int fontIdx, boolean alignLeft)
	{
		if (alignLeft)
		{
			// Anchor 0 means drawFontTextCore applies no shift; anchor 3 centres the text in the
			// box.
			drawFontText(fontIdx, text, x, y + (height >> 1), 0,
				colors, false);
		}
		else
		{
			drawFontText(fontIdx, text, x + (width >> 1), y + (height >> 1), 3,
					colors, false);
		}
	}

	
	public static void drawOutlinedText(String text, int x, int y, int alignFlags, int[] colors)
	{
		drawFontText(currentFontIndex, text, x, y, alignFlags,
				colors, false);
	}

	
	public static void drawFontText(int fontIdx, String text, int x, int y, int alignFlags, int[] colors, boolean isVertical)
	{
		int cellWidth = fontCellWidths[fontIdx];
		int cellHeight = fontCellHeights[fontIdx];
		// Cells grow by 2n - 1 for n colours: with 2 colours, a 12-pixel cell advances 15 pixels.
		int charWidth = cellWidth + (colors.length * 2 - 1);
		int charHeight = cellHeight + (colors.length * 2 - 1);
		drawFontTextCore(fontIdx, charWidth, charHeight, text, x, y, alignFlags, colors, isVertical);
	}

	
	public static void drawFontTextCore(int fontIdx, int charWidth, int charHeight, String text, int x, int y, int alignFlags, int[] colors, boolean isVertical)
	{
		int dx = 0;
		int dy = 0;
		if (MathUtil.isEmpty(text))
		{
			return;
		}		
		// Centring and right alignment use the string length times charWidth; the bits are tested
		// directly, and 0 applies no shift.
		if ((alignFlags & 1) != 0)
		{
			dx -= text.length() * charWidth >> 1;
		}
		else if ((alignFlags & 8) != 0)
		{
			dx -= text.length() * charWidth;
		}		
		if ((alignFlags & 2) != 0)
		{
			dy -= charHeight >> 1;
		}
		else if ((alignFlags & 0x20) != 0)
		{
			dy -= charHeight;
		}		
		int x2 = x + offsetX;
		int y2 = y + offsetY;
		for (int i = 0; i < text.length(); i++)
		{
			char ch = text.charAt(i);
			// Glyphs are built with direction 2, the layered outline. A character missing from the
			// font gives null and is skipped, but its slot still takes space because i keeps
			// counting.
			Image img = getGlyph(fontIdx, ch, colors, 2);
			if (img != null)
			{
				// Each character below 128 moves the pen 6 pixels left, and the shifts add up: in
				// "ab" the b is drawn at charWidth - 6, and a third character after the b at 2 *
				// charWidth - 12.
				if (i > 0 && text.charAt(i - 1) < 128)
				{
					dx -= 6;
				}				
				if (isVertical)
				{
					// Vertical text stacks downward by charHeight, and the per-character
					// horizontal step is not used.
					graphics.drawImage(img, x2 + dx, y2 + dy + i * charHeight, 0);
				}
				else
				{
					graphics.drawImage(img, x2 + dx + i * charWidth, y2 + dy, 0);
				}
				
			}			
		}
	}

	
	public static void loadFont(int fontIdx)
	{
		// Loads the bitmap of this one font; readFontFile decides what happens to the others.
		readFontFile(new int[] { fontIdx });
	}

	
	private static void readFontFile(int[] usedIdx)
	{
		try
		{
			// Read through the game's own class, whose loader finds the game's files on any host,
			// a desktop JVM included.
			DataInputStream dis = new DataInputStream(Graphics.class
					.getResourceAsStream("/ui.x6f"));
			// File layout: a UTF name and a font count, then for each font a UTF character list,
			// cell width, cell height, byte count and that many bitmap bytes.
			String fontName = dis.readUTF();
			int num = dis.readInt();
			// The tables are replaced on every call, so afterwards only the fonts listed in
			// usedIdx hold bitmaps; buildGlyphPixels reloads any other font when it first needs
			// it.
			fontChars = new String[num];
			fontCellWidths = new int[num];
			fontCellHeights = new int[num];
			fontBitmaps = new byte[num][];
			// Glyph caches are created once and kept across reloads.
			if (glyphCaches == null)
			{
				glyphCaches = new Hashtable[num];
			}		
			for (int i = 0; i < num; i++)
			{
				if (glyphCaches[i] == null)
				{
					glyphCaches[i] = new Hashtable();
				}
				fontChars[i] = dis.readUTF();
				fontCellWidths[i] = dis.readInt();
				fontCellHeights[i] = dis.readInt();
				int dataSize = dis.readInt();
				if (fontBitmaps[i] == null || fontBitmaps.length == 0)
				{
					boolean isFind = MathUtil.contains(i, usedIdx);
					if (isFind)
					{
						fontBitmaps[i] = new byte[dataSize];
						dis.readFully(fontBitmaps[i]);
						continue;
					}					
				}
				// Fonts not asked for are skipped, keeping only their character lists and metrics.
				dis.skipBytes(dataSize);
			}
			dis.close();
		}
		catch (IOException ex)
		{
			MathUtil.logError("loadX6Font", ex);
		}
	}

    public void releaseFont(int fontIndex)
	{
		// Drops the bitmap and the cached glyph images; a later glyph request reloads the font
		// from the file.
		fontBitmaps[fontIndex] = null;
		glyphCaches[fontIndex].clear();
		MathUtil.collectGarbage(200);
	}

	
	public static int[] buildGlyphPixels(int fontIdx, char ch, int tintColor)
	{
		// Loads the font on demand if its bitmap is missing; fontChars must already be filled,
		// since getGlyphScaled reads it first.
		if (fontBitmaps[fontIdx] == null || fontBitmaps[fontIdx].length == 0)
		{
			loadFont(fontIdx);
		}		
		int cellWidth = fontCellWidths[fontIdx];
		int cellHeight = fontCellHeights[fontIdx];
		// Rows are padded to whole bytes: a 12-pixel cell uses 2 bytes per row, and glyph k starts
		// at byte k * 2 * cellHeight.
		int bytesPerRow = cellWidth / 8
				+ (cellWidth % 8 == 0 ? 0 : 1);
		// A glyph's position in the font's character string is also its index in the bitmap.
		int glyphIndex = fontChars[fontIdx].indexOf(ch);
		if (glyphIndex < 0)
		{
			System.out.println("X6Không có nhân vật như vậy trong một font chữ ["
					+ ch + "]");
			return null;
		}		
		byte[] glyphBytes = new byte[bytesPerRow * cellHeight];
		for (int i = 0; i < glyphBytes.length; i++)
		{
			glyphBytes[i] = fontBitmaps[fontIdx][glyphIndex * bytesPerRow
					* cellHeight + i];
		}		
		int[] pixels = new int[cellWidth * cellHeight];
		for (int row = 0; row < cellHeight; row++)
		{
			for (int col = 0; col < cellWidth; col++)
			{
				// Bits are read low bit first: row 3, column 9 of a 12-wide cell is byte 3 * 2 + 1
				// = 7, bit 1 << 1 = 2.
				int bit = 1 << col % 8;
				int byteIndex = row * bytesPerRow + col / 8;
				boolean isPixelSet = (glyphBytes[byteIndex] & bit) != 0;
				if (isPixelSet)
				{
					pixels[row * cellWidth + col] = tintColor;
				}
				else
				{
					// Clear bits become 0, which is fully transparent once the pixels form an
					// image with alpha.
					pixels[row * cellWidth + col] = 0;
				}		
			}			
		}
		return pixels;
	}

	
	public static Image getGlyph(int fontIdx, char ch, int[] colors, int direction)
	{
		return getGlyphScaled(fontIdx, ch, colors, direction, 100);
	}

	
	public static Image getGlyphScaled(int fontIdx, char ch, int[] colors, int direction, int scalePercent)
	{
		// A character the font lacks gives null without building anything; fontChars must be
		// loaded for fontIdx.
		if (fontChars[fontIdx].indexOf(ch) < 0)
		{
			return null;
		}		
		scalePercent = MathUtil.limit(scalePercent, 100);
		StringBuffer cacheKey = new StringBuffer();
		cacheKey.append(ch);
		cacheKey.append(direction);
		cacheKey.append(scalePercent);
		for (int i = 0; i < colors.length; i++)
		{
			// Colors without an alpha byte become fully opaque.
			int alpha;
			if (colors[i] >> 24 == 0)
			{
				alpha = -16777216;
				// This writes into the caller's array, so an array such as selectedTextColors
				// keeps the alpha afterwards, and later keys use the changed values.
				colors[i] |= alpha;
			}
			else
			{
				alpha = colors[i];
			}
			// For 'A', direction 2, scale 100 and colours 0xFF000000 (-16777216) and 0xFFFFFFFF
			// (-1), the key is "A2100-16777216-1".
			cacheKey.append(colors[i]);
		}		
		String key = cacheKey.toString();
		if (glyphCaches[fontIdx].containsKey(key))
		{
			return (Image) glyphCaches[fontIdx].get(key);
		}		
		int maxWidth = fontCellWidths[fontIdx];
		int maxHeight = fontCellHeights[fontIdx];
		Image image = null;
		int[] target = null;
		// The cache key holds everything that changes the bitmap, so each
		// char/direction/scale/color combination is built only once per font.
		switch (direction)
		{
		case 0:
			// Direction 0 is the plain glyph in colors[0].
			target = buildGlyphPixels(fontIdx, ch, colors[0]);
			break;
		case 1:
			// Direction 1 stacks one copy per colour, each one pixel further down and right:
			// colors[last] at (0, 0) through colors[0] at (n - 1, n - 1), so the image grows by n
			// - 1.
			maxWidth += colors.length - 1;
			maxHeight += colors.length - 1;
			target = new int[maxWidth * maxHeight];
			int[][] pixelsList = new int[colors.length][];
			for (int i = 0; i < pixelsList.length; i++)
			{
				pixelsList[i] = buildGlyphPixels(fontIdx, ch, colors[i]);
			}
			for (int i = 0; i < pixelsList.length; i++)
			{
				MathUtil.blitPixels(target, maxWidth, pixelsList[pixelsList.length
						- i - 1], fontCellWidths[fontIdx], i, i, true);
			}
			break;
		case 2:
			// Direction 2 grows the cell by 2(n - 1). Colour c is stamped at every offset of a (2c
			// + 1) square starting at n - c - 1, the outermost colour first. With two colours,
			// colors[1] is stamped at offsets 0 to 2 on both axes and then colors[0] once at (1,
			// 1), which gives a one-pixel outline in colors[1] around colors[0].
			maxWidth += (colors.length - 1) * 2;
			maxHeight += (colors.length - 1) * 2;
			target = new int[maxWidth * maxHeight];
			int offset = 0;
			for (int c = colors.length - 1; c >= 0; c--)
			{
				int[] pattern = buildGlyphPixels(fontIdx, ch, colors[c]);
				offset = colors.length - c - 1;
				for (int row = 0; row < c * 2 + 1; row++)
				{
					for (int col = 0; col < c * 2 + 1; col++)
					{
						MathUtil.blitPixels(target, maxWidth, pattern,
								fontCellWidths[fontIdx], offset + col, offset + row,
								true);
					}		
				}
			}
			break;
		case 3:
		case 4:
			// Directions 3 and 4 recolour the glyph with a gradient from colors[0] to colors[1],
			// across x for 3 and down y for 4. With three or more colours, the last colour is
			// first stamped in a 3x3 block as a one-pixel outline and the gradient glyph goes at
			// (1, 1); otherwise it is placed at (0, 0) and the cell does not grow.
			int[] baseGlyph = buildGlyphPixels(fontIdx, ch, colors[colors.length - 1]);
			maxWidth += colors.length >= 3 ? 2 : 0;
			maxHeight += colors.length >= 3 ? 2 : 0;
			target = new int[maxWidth * maxHeight];
			int index = 0;
			if (colors.length >= 3)
			{
				for (int row = 0; row < 3; row++)
				{
					for (int col = 0; col < 3; col++)
					{
						MathUtil.blitPixels(target, maxWidth, baseGlyph,
								fontCellWidths[fontIdx], col, row, true);
					}		
				}
				index++;
			}		
			for (int x = 0; x < fontCellWidths[fontIdx]; x++)
			{
				for (int y = 0; y < fontCellHeights[fontIdx]; y++)
				{
					int srcIndex = x + y * fontCellWidths[fontIdx];
					if (baseGlyph[srcIndex] != 0)
					{
						if (direction == 3)
						{
							baseGlyph[srcIndex] = MathUtil.gradientColor(x,
									fontCellWidths[fontIdx], colors[0], colors[1]);
						}
						else
						{
							baseGlyph[srcIndex] = MathUtil.gradientColor(y,
									fontCellHeights[fontIdx], colors[0], colors[1]);
						}
					}						
				}
			}
			MathUtil.blitPixels(target, maxWidth, baseGlyph, fontCellWidths[fontIdx],
					index, index, true);
			break;
		default:
			break;
		}
		// Every built image is scaled and cached under its key before it is returned.
		image = MathUtil.scaleImage(Image.createRGBImage(target, maxWidth, maxHeight,
				true), scalePercent);
		glyphCaches[fontIdx].put(key, image);
		return image;
	}
}
