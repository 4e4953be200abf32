import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Image;

public class TileMap {
	public static class Layer {
		/**
		 * 3 lies under every actor; 0 and 2 are drawn again over the actors of lower sprite
		 * layers (Scene.drawSpriteLayer). singlePass holds when the layers up to the first sprite
		 * layer are all 2 or 3.
		 */
		public int type;
		/**
		 * Row-major, cols * rows entries; 0 is empty, t is tileset cell t - 1.
		 */
		public byte[] tiles;
	}

	public int cols;
	public int rows;
	public int tileWidth;
	public int tileHeight;
	public int layerCount;
	public Layer[] layers;
	public boolean singlePass;
	public boolean forceRedraw;
	public String tilesetPath;
	public Image tileset;
	/**
	 * One per cell: 0 free, 1 blocked, 2 free with a tile effect (Actor.applyTileEffect).
	 */
	public byte[] attributes;
	public int viewX;
	public int viewY;
	public int viewWidth;
	public int viewHeight;

	/**
	 * Tile map file "/map" + mapId, big-endian:
	 *   short cols, short rows, short tileWidth, short tileHeight
	 *   UTF   tilesetImage     PNG; tile t (t >= 1) is cell t - 1, cells laid out left to right,
	 *                          top to bottom, (imageWidth / tileWidth) cells per row
	 *   byte  layerCount
	 *   layerCount x { byte type, cols * rows x byte tile }   row-major; tile 0 = empty
	 *   cols * rows x byte attribute   0 = free, 1 = blocked (walls), 2 = free with a tile
	 *                                  effect (what Actor.applyTileEffect tests)
	 */
	public static TileMap load(int mapId, int viewWidth, int viewHeight) throws IOException {
		final DataInputStream in = MathUtil.openStream(new StringBuffer().append("/map").append(mapId).toString());
		final TileMap map = new TileMap();
		map.cols = in.readShort();
		map.rows = in.readShort();
		map.tileWidth = in.readShort();
		map.tileHeight = in.readShort();
		map.tilesetPath = in.readUTF();
		// readByte is signed, so a count above 127 reads as negative and the array allocation
		// throws.
		map.layerCount = in.readByte();
		map.layers = new Layer[map.layerCount];
		for (int i = 0; i < map.layerCount; ++i) {
			map.layers[i] = new Layer();
			map.layers[i].type = in.readByte();
			map.layers[i].tiles = new byte[map.cols * map.rows];
			// A short file throws EOFException here, and again for the attributes.
			in.readFully(map.layers[i].tiles);
		}
		map.attributes = new byte[map.cols * map.rows];
		in.readFully(map.attributes);
		in.close();
		map.viewWidth = viewWidth;
		map.viewHeight = viewHeight;
		map.loadImages();
		return map;
	}

	public void loadImages() {
		if (this.tileset == null) {
			this.tileset = GameCore.getCachedImage(this.tilesetPath);
		}
	}

	public void unloadImages() {
		this.tileset = null;
	}

	public void destroy() {
		this.tileset = null;
		this.layers = null;
		this.attributes = null;
	}

	public void update() {
		// Tiles are drawn from the tileset every frame and don't animate, so there is nothing to
		// step.
	}

	public void setView(int x, int y) {
		this.viewX = x;
		this.viewY = y;
	}

	public void drawLayers(int from, int to) {
		for (int i = from; i <= to; ++i) {
			this.drawLayer(i);
		}
	}

	public void drawLayer(int i) {
		// The view's right and bottom edges are inclusive, hence the -1.
		this.drawArea(i, this.viewX, this.viewY, this.viewX + this.viewWidth - 1, this.viewY + this.viewHeight - 1);
	}

	/**
	 * Draws the tiles of layer i that touch the map rectangle left..right, top..bottom
	 * (inclusive), as far as they lie in the view.
	 */
	public void drawArea(int i, int left, int top, int right, int bottom) {
		// Only tiles inside the view are drawn. With tileWidth 16 and a view 0..175, the columns
		// are 0..10.
		final int firstCol = Math.max(left, this.viewX) / this.tileWidth;
		// Clamping to cols - 1 keeps a view wider than the map from reading into the next row.
		final int lastCol = Math.min(Math.min(right, this.viewX + this.viewWidth - 1) / this.tileWidth, this.cols - 1);
		final int firstRow = Math.max(top, this.viewY) / this.tileHeight;
		final int lastRow = Math.min(Math.min(bottom, this.viewY + this.viewHeight - 1) / this.tileHeight, this.rows - 1);
		final int perRow = this.tileset.getWidth() / this.tileWidth;
		final byte[] tiles = this.layers[i].tiles;
		for (int row = firstRow; row <= lastRow; ++row) {
			for (int col = firstCol; col <= lastCol; ++col) {
				// & 0xFF makes bytes 128..255 mean tiles 128..255 rather than negative values.
				final int cell = (tiles[row * this.cols + col] & 0xFF) - 1;
				if (cell >= 0) {
					// A tile's screen position is its map position minus the view origin.
					Graphics.drawImageRegion(this.tileset, cell % perRow * this.tileWidth, cell / perRow * this.tileHeight, this.tileWidth, this.tileHeight, Graphics.getAnchor(false, false), col * this.tileWidth - this.viewX, row * this.tileHeight - this.viewY, 20);
				}
			}
		}
	}

	/**
	 * True when the map rectangle (inclusive) leaves the map or touches a blocked cell.
	 */
	public boolean isBlocked(int left, int top, int right, int bottom) {
		// This range check keeps the row and column indices below in bounds. An edge equal to cols
		// * tileWidth is already outside the map.
		if (left < 0 || top < 0 || right >= this.cols * this.tileWidth || bottom >= this.rows * this.tileHeight) {
			return true;
		}
		for (int row = top / this.tileHeight; row <= bottom / this.tileHeight; ++row) {
			for (int col = left / this.tileWidth; col <= right / this.tileWidth; ++col) {
				// Only 1 blocks; cells with 2 stay walkable.
				if (this.attributes[row * this.cols + col] == 1) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Attribute of the cell under map point (x, y); outside the map counts as blocked (1).
	 */
	public int attributeAt(int x, int y) {
		if (x < 0 || y < 0 || x >= this.cols * this.tileWidth || y >= this.rows * this.tileHeight) {
			return 1;
		}
		// With tileWidth 16, x 35 lies in column 2.
		return this.attributes[y / this.tileHeight * this.cols + x / this.tileWidth];
	}
}
