/*
 * Loads one level from a resource stream (strings, actors, keyframed cutscene tracks and trigger
 * bytecode), builds its tile map and sprite sheets, and runs the frame loop in execute until
 * running is cleared. Each frame handles input, runs trigger 3 and actor behaviour, moves the
 * camera toward the focus actor, collects and y-sorts visible actors, and draws tiles, sprites,
 * weather effects, the timer and overlays. Scripts run on a small interpreter: runTrigger pushes
 * the code pointer, runs a condition-guarded block of ops through executeOp, and pops it. Ops read
 * operands with readArg and can play modal cutscenes (playScript), start battles (runChapter) or
 * change the party. The code pointer (currentCode/codePos) is shared by nested triggers, cutscene
 * events and op 0x04, so each pushCode needs its popCode; particle and timer state is static and
 * shared by every Scene.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Image;

public class Scene {
	/**
	 * Sprite sheets from SpriteSheet.loadAll, indexed by an actor's group number; setupMap gives
	 * each actor layers[group] as its sprite.
	 */
	public SpriteSheet[] layers;
	public String mapName;
	/**
	 * Map size in pixels. It stays Integer.MAX_VALUE when mapId is negative, so placeSprite's
	 * off-map test then only catches negative coordinates.
	 */
	public int pixelWidth;
	public int pixelHeight;
	public TileMap tileMap;
	/**
	 * Number of used entries in sprites. The arrays have ten spare slots past it from readData,
	 * and spawnSprite grows them when they are full.
	 */
	public int spriteCount;
	public Actor[] sprites;
	/**
	 * visibleSprites holds the actors that are on screen and visible this frame; sortedSprites
	 * holds the active ones among them, ordered by posY for drawing.
	 */
	public int visibleCount;
	public Actor[] visibleSprites;
	public int sortedCount;
	public Actor[] sortedSprites;
	/**
	 * Read by script slot 0 through readSlot.
	 */
	public int playerLevel;
	public boolean running;
	// Set by GameCore when a saved game is loaded over this stage; nothing reads it.
	public boolean reloaded;
	public static boolean lowMemory;
	/**
	 * Longs read from the level data and passed unchanged to SpriteSheet.loadAll in setupMap.
	 */
	public long[] timers;
	/**
	 * Entry j names the tile layer that sprite layer j is drawn with; entry 0 also bounds the
	 * single-pass layer test in setupMap. An empty table means a single sprite layer 0 placed
	 * above every tile layer.
	 */
	public byte[] byteData;
	/**
	 * Text table. Script ops pass indexes into it for dialogs, captions, messages, log entries and
	 * image names.
	 */
	public String[] strings;
	/**
	 * Selects the tile map for TileMap.load; a negative id leaves tileMap null.
	 */
	public int mapId;
	/**
	 * Counts down by one per drawEffects call; on every second value the screen is cleared with
	 * shakeAmplitude.
	 */
	private static int shakeTimer;
	private static int shakeAmplitude;
	/**
	 * Countdown shown by drawTimer at 12 ticks per displayed second and lowered by updateScene.
	 */
	private static int timerTicks;
	/**
	 * Gate for drawEffectLayers. Op 0x22 sets it together with an effect bit, fadeScreen sets it
	 * with bit 0x1, and op 0x23 clears it once no bits remain.
	 */
	private boolean effectsActive;
	/**
	 * One bit per effect number n, set as 1 << n by op 0x22: 0x1 black cover, 0x2 leaves, 0x4
	 * snow, 0x8 sun shine, 0x10 wind, 0x20 night windows. checkSkillUnlock tests 0x40.
	 */
	private int effectFlags;
	/**
	 * Overlay state that op 97 sets and op 98 clears. While dialogOpen holds, drawDialog draws the
	 * image and its animated sprite in screen space.
	 */
	private boolean dialogOpen;
	private Image dialogImage;
	private boolean dialogClearScreen;
	private int dialogX;
	private int dialogY;
	private boolean dialogFlipX;
	private boolean dialogFlipY;
	private Actor dialogSprite;
	private int dialogSpriteAction;
	private boolean dialogLoop;
	private int dialogSpriteX;
	private int dialogSpriteY;
	/**
	 * Corner speed-line overlay. Op 0x63 turns it on and op 0x64 turns it off; speedTimer drives
	 * its flicker.
	 */
	public boolean speedVisible;
	public Image speedImage;
	public int speedTimer;
	/**
	 * Particle pools of 120 entries. Snow uses all 120 and leaves use the first leafCount, so the
	 * two effects share them; positions are in map coordinates.
	 */
	private static int[] particleX;
	private static int[] particleY;
	private static int[] particleSize;
	private static int[] particleSpeed;
	private static byte[] particleKind;
	/**
	 * Wind state updated by the snow and leaf effects.
	 */
	private static int windDirection;
	private static int windTimer;
	private static boolean snowInitialized;
	private static boolean leafInitialized;
	/**
	 * When false, snow and leaves are drawn where they are without moving.
	 */
	static boolean animationEnabled;
	static int frameStep;
	static int eventCounter;
	/**
	 * Number of leaf particles, 20 from the static initializer; it must stay at or below the
	 * 120-entry pool size.
	 */
	static int leafCount;
	private Image sunShine1;
	private Image sunShine2;
	private Image sunShine3;
	/**
	 * Sun-shine sway offset, bounced between -3 and 3 by drawSunShine.
	 */
	int sunOffset;
	boolean sunForward;
	private Image nightWindowImage;
	/**
	 * Row of GameCore.nightWindowPositions for this stage, set by op 0x22 with effect 5;
	 * drawNightWindow draws no windows when it is negative.
	 */
	private int nightWindowIndex;
	/**
	 * Top-left of the view in map pixels, clamped to the min/max bounds; drawing subtracts it from
	 * map positions.
	 */
	public int cameraX;
	public int cameraY;
	public int viewWidth;
	public int viewHeight;
	/**
	 * Position updateCamera moves toward. While focusSprite is set it is recomputed from that
	 * actor every frame.
	 */
	public int targetCameraX;
	public int targetCameraY;
	/**
	 * Pixels per frame the camera steps toward its target, used only while cameraLocked is true.
	 */
	public int cameraSpeed;
	public int minCameraX;
	public int maxCameraX;
	public int minCameraY;
	public int maxCameraY;
	/**
	 * One-shot flag that makes the next updateCamera jump straight to the target.
	 */
	public boolean cameraSnap;
	/**
	 * When false the camera jumps to its target every frame; stepping by cameraSpeed happens only
	 * while it is true.
	 */
	public boolean cameraLocked;
	public Actor focusSprite;
	/**
	 * Saved by setFocus; playScript restores it when a cutscene ends.
	 */
	public Actor previousFocus;
	/**
	 * Cutscenes: one entry per script and one track per actor. track[0] is the actor index (bit
	 * 0x8000 skips the track), followed by keyframes of five shorts each.
	 */
	public short[][][] actionScripts;
	public short[][] currentScript;
	/**
	 * Per-script op stream consumed by keyframe events while that script plays; playScript starts
	 * reading it at position 1.
	 */
	public short[][] scriptArgs;
	/**
	 * Frame number within the playing cutscene, raised by one per loop pass in playScript.
	 */
	public int scriptPos;
	/**
	 * True while no cutscene runs. playScript clears it, and it is set again when the first track
	 * passes its last keyframe.
	 */
	public boolean scriptDone;
	/**
	 * For trigger i, triggerIds[i] lists the event numbers that run triggerScripts[i]; runTrigger
	 * matches events against these lists.
	 */
	public byte[][] triggerIds;
	public short[][] triggerScripts;
	/**
	 * The op stream being interpreted and the read position in it; every read advances codePos.
	 */
	public short[] currentCode;
	public int codePos;
	/**
	 * Set by op 0x24 to end the running block early; runTrigger clears it before each block.
	 */
	public boolean codeStopped;
	/**
	 * Saved currentCode/codePos pairs indexed by stackDepth, with room for eight saved levels at
	 * once.
	 */
	public short[][] codeStack;
	public int[] codeStackPos;
	public byte stackDepth;
	/**
	 * Script-readable values returned by readSlot for ids 1 to 9; slot10 is read through id 30.
	 * All start at -1.
	 */
	public int slot1;
	public int slot2;
	public int slot3;
	public int slot4;
	public int slot5;
	public int slot6;
	public int slot7;
	public int slot8;
	public int slot9;
	public int slot10;
	/**
	 * The party leader. refreshParty and op 0x06 set it; handleInput, runTrigger, playScript and
	 * several ops read it.
	 */
	public Actor playerSprite;
	/**
	 * Four slots indexed by the member ids in GameCore.ownTeam.memberIds; refreshParty links the
	 * filled ones into a follow chain.
	 */
	public Actor[] partySprites;
	public Actor secondarySprite;
	/**
	 * Index in sprites of the actor drawFocus draws a hint for, or -1 when updateHover finds none.
	 * hoverActive is also turned off during op 0x18 cutscenes.
	 */
	public int hoveredIndex;
	public boolean hoverActive;

	/**
	 * Starts with an unbounded camera range and map size until setupMap applies the map, no
	 * cutscene running, an empty code stack of eight entries, and every script slot at -1.
	 */
	public Scene() {
		pixelWidth = Integer.MAX_VALUE;
		pixelHeight = Integer.MAX_VALUE;
		playerLevel = 0;
		running = true;
		sunOffset = 0;
		sunForward = true;
		cameraSpeed = 8;
		minCameraX = 0;
		maxCameraX = Integer.MAX_VALUE;
		minCameraY = 0;
		maxCameraY = Integer.MAX_VALUE;
		cameraSnap = true;
		cameraLocked = false;
		scriptPos = -1;
		scriptDone = true;
		codeStopped = true;
		codeStack = new short[8][];
		codeStackPos = new int[8];
		stackDepth = 0;
		slot1 = -1;
		slot2 = -1;
		slot3 = -1;
		slot4 = -1;
		slot5 = -1;
		slot6 = -1;
		slot7 = -1;
		slot8 = -1;
		slot9 = -1;
		slot10 = -1;
		partySprites = new Actor[4];
		hoveredIndex = -1;
		hoverActive = true;
	}

	/**
	 * The level id selects file "/s" + id / 10 and entry id % 10 - 1 of its offset table, so id 23
	 * reads entry 2 of "/s2". When id % 10 is 0 no entry matches and the offset stays 0. Any
	 * exception while loading is caught, and the scene is returned as far as it got.
	 */
	public static Scene create(int id, int width, int height) {
		GameCore.loadBigMenuImages();
		GameCore.showTip(15);
		Scene scene = new Scene();
		try {
			int fileIndex = id / 10;
			DataInputStream stream = MathUtil.openResource(new StringBuffer().append("/s").append(fileIndex).toString());
			GameCore.showTip(17);
			int entryCount = stream.readUnsignedShort();
			GameCore.showTip(18);
			int offset = 0;
			// each file holds ten levels; pick the offset of the requested one
			for (int i = 0; i < entryCount; ++i) {
				final int value = stream.readInt();
				if (i == id % 10 - 1) {
					offset = value;
				}
			}
			// Offsets count from the end of the offset table, because every int of the table is
			// read before skipping.
			stream.skipBytes(offset);
			GameCore.showTip(20);
			scene.readData(stream);
			// The view size is set before setupMap because TileMap.load and the camera bounds use
			// it.
			scene.viewWidth = width;
			scene.viewHeight = height;
			stream.close();
			scene.setupMap();
		} catch (Throwable t) {
		}
		return scene;
	}

	/**
	 * Reads the sections in a fixed order: name, map id, timers, byte table, strings, actors,
	 * cutscene tracks, script arguments and triggers. A short stream throws IOException back to
	 * create.
	 */
	public void readData(DataInputStream stream) throws IOException {
		mapName = stream.readUTF();
		mapId = stream.readShort();
		// Counts read with readByte are signed, so each of these sections holds at most 127
		// entries.
		final byte timerCount = stream.readByte();
		timers = new long[timerCount];
		for (int i = 0; i < timerCount; ++i) {
			timers[i] = stream.readLong();
		}
		GameCore.showTip(25);
		final byte byteCount = stream.readByte();
		byteData = new byte[byteCount];
		for (int i = 0; i < byteCount; ++i) {
			byteData[i] = stream.readByte();
		}
		GameCore.showTip(30);
		final short stringCount = stream.readShort();
		strings = new String[stringCount];
		for (int i = 0; i < stringCount; ++i) {
			strings[i] = stream.readUTF();
		}
		GameCore.showTip(35);
		final short actorCount = stream.readShort();
		spriteCount = actorCount;
		// The ten spare slots let spawnSprite add actors before the arrays have to grow.
		sprites = new Actor[actorCount + 10];
		visibleSprites = new Actor[actorCount + 10];
		sortedSprites = new Actor[actorCount + 10];
		for (int i = 0; i < actorCount; ++i) {
			sprites[i] = new Actor(this);
			sprites[i].load(stream, i);
			// layer holds the actor's index in sprites; scripts, findSprite results and
			// advanceUnscriptedSprites compare against it.
			sprites[i].layer = (short)i;
		}
		GameCore.showTip(40);
		final short scriptCount = stream.readShort();
		actionScripts = new short[scriptCount][][];
		for (int i = 0; i < scriptCount; ++i) {
			final byte trackCount = stream.readByte();
			actionScripts[i] = new short[trackCount][];
			for (int j = 0; j < trackCount; ++j) {
				// Lengths are stored in bytes; shifting right by one gives the number of shorts,
				// so 20 bytes become 10 shorts.
				final int length = stream.readShort() >> 1;
				actionScripts[i][j] = new short[length];
				for (int k = 0; k < length; ++k) {
					actionScripts[i][j][k] = stream.readShort();
				}
			}
		}
		scriptArgs = new short[scriptCount][];
		for (int i = 0; i < scriptCount; ++i) {
			final int length = stream.readShort() >> 1;
			scriptArgs[i] = new short[length];
			for (int j = 0; j < length; ++j) {
				scriptArgs[i][j] = stream.readShort();
			}
		}
		GameCore.showTip(45);
		final short triggerCount = stream.readShort();
		triggerIds = new byte[triggerCount][];
		triggerScripts = new short[triggerCount][];
		for (int i = 0; i < triggerCount; ++i) {
			final byte idCount = stream.readByte();
			triggerIds[i] = new byte[idCount];
			for (int j = 0; j < idCount; ++j) {
				triggerIds[i][j] = stream.readByte();
			}
			final int length = stream.readShort() >> 1;
			triggerScripts[i] = new short[length];
			for (int j = 0; j < length; ++j) {
				triggerScripts[i][j] = stream.readShort();
			}
		}
		GameCore.showTip(55);
	}

	/**
	 * Without a map (mapId negative) only the sheets, actors and party are set up.
	 */
	public void setupMap() throws IOException {
		if (mapId >= 0) {
			tileMap = TileMap.load(mapId, viewWidth, viewHeight);
			pixelWidth = tileMap.cols * tileMap.tileWidth;
			pixelHeight = tileMap.rows * tileMap.tileHeight;
			// Example: 40 columns of 16 pixels give 640 pixels, and with a 240-pixel view the
			// camera ranges from 0 to 400. A map narrower than the view keeps the camera at 0.
			maxCameraX = Math.max(0, pixelWidth - viewWidth);
			maxCameraY = Math.max(0, pixelHeight - viewHeight);
			// singlePass ends true only when every tile layer from 0 to lastLayer has type 2 or 3;
			// drawSprites then draws all tile layers before any sprite layer.
			boolean singlePass = true;
			int lastLayer = 0;
			if (byteData.length > 0) {
				lastLayer = byteData[0];
			} else {
				lastLayer = tileMap.layerCount - 1;
			}
			for (int i = 0; i <= lastLayer; ++i) {
				if (tileMap.layers[i].type != 2 && tileMap.layers[i].type != 3) {
					singlePass = false;
					break;
				}
			}
			tileMap.singlePass = singlePass;
		}
		GameCore.showTip(84);
		this.layers = SpriteSheet.loadAll(this.timers);
		GameCore.showTip(85);
		// Actor.collected is reset before init runs for each actor.
		Actor.collected = 0;
		for (int i = 0; i < this.spriteCount; ++i) {
			// Each actor needs its sheet before init, so layers must be loaded first.
			this.sprites[i].sprite = this.layers[this.sprites[i].group];
			this.sprites[i].init();
		}
		this.refreshParty();
		GameCore.showTip(90);
		// Both GameMenu calls treat team member 0 as a Hero, so the team needs at least one member
		// here.
		GameMenu.updateUnlockedStories((Hero)((Faction)GameCore.ownTeam).members[0]);
		GameMenu.updateKeyBadges();
		GameCore.showTip(92);
	}

	/**
	 * Reloads tile and sheet images after unloadImages and reapplies each actor's current action.
	 * updateHover runs even if loading throws.
	 */
	public void reloadImages() {
		try {
			if (this.tileMap != null) {
				this.tileMap.loadImages();
			}
			GameCore.loadBigMenuImages();
			GameCore.showTip(95);
			for (int i = 0; i < this.spriteCount; ++i) {
				// Reapplying the current action makes each actor pick up its frames again after
				// the sheets were unloaded.
				this.sprites[i].setAction(this.sprites[i].actionId, true);
			}
			for (int i = 0; i < this.layers.length >> 1; ++i) {
				if (this.layers[i] != null) {
					this.layers[i].loadImages();
				}
			}
			GameCore.showTip(97);
			for (int i = (this.layers.length >> 1) - 1; i < this.layers.length; ++i) {
				if (this.layers[i] != null) {
					this.layers[i].loadImages();
				}
			}
			GameCore.showTip(98);
		}
		catch (Throwable t) {
		}
		this.updateHover();
	}

	/**
	 * Frees images only; the objects stay so reloadImages can reload them.
	 */
	public void unloadImages() {
		if (this.tileMap != null) {
			this.tileMap.unloadImages();
		}
		for (int i = 0; i < this.layers.length; ++i) {
			if (this.layers[i] != null) {
				this.layers[i].unloadImages();
			}
		}
	}

	/**
	 * Frees the level in stages, with a progress tip after each. Afterwards tileMap, sprites,
	 * layers, partySprites, actionScripts, the trigger tables and the code stack are null, so the
	 * scene cannot be drawn or run again.
	 */
	public void dispose() {
		if (this.tileMap != null) {
			this.tileMap.destroy();
			this.tileMap = null;
		}
		this.timers = null;
		this.byteData = null;
		GameCore.loadBigMenuImages();
		GameCore.showTip(0);
		if (this.strings != null) {
			for (int i = 0; i < this.strings.length; ++i) {
				this.strings[i] = null;
			}
			this.strings = null;
		}
		GameCore.showTip(1);
		if (this.layers != null) {
			for (int i = 0; i < this.layers.length >> 1; ++i) {
				if (this.layers[i] != null) {
					this.layers[i].destroy();
				}
				this.layers[i] = null;
			}
			GameCore.showTip(2);
		}
		if (this.sprites != null) {
			for (int i = 0; i < this.sprites.length >> 2; ++i) {
				if (this.sprites[i] != null) {
					this.sprites[i].release();
				}
				this.sprites[i] = null;
			}
			GameCore.showTip(3);
			for (int i = (this.sprites.length >> 2) - 1; i < this.sprites.length >> 1; ++i) {
				if (this.sprites[i] != null) {
					this.sprites[i].release();
				}
				this.sprites[i] = null;
			}
			GameCore.showTip(4);
		}
		if (this.actionScripts != null) {
			for (int i = 0; i < this.actionScripts.length; ++i) {
				if (this.actionScripts[i] != null) {
					for (int j = 0; j < this.actionScripts[i].length; ++j) {
						this.actionScripts[i][j] = null;
					}
					this.actionScripts[i] = (short[][])null;
				}
			}
			this.actionScripts = (short[][][])null;
		}
		if (this.layers != null) {
			GameCore.showTip(5);
			for (int i = (this.layers.length >> 1) - 1; i < this.layers.length; ++i) {
				if (this.layers[i] != null) {
					this.layers[i].destroy();
				}
				this.layers[i] = null;
			}
			this.layers = null;
		}
		GameCore.showTip(6);
		if (this.currentScript != null) {
			for (int i = 0; i < this.currentScript.length; ++i) {
				this.currentScript[i] = null;
			}
			this.currentScript = (short[][])null;
		}
		if (this.sortedSprites != null) {
			for (int i = 0; i < this.sortedSprites.length; ++i) {
				if (this.sortedSprites[i] != null) {
					this.sortedSprites[i].release();
				}
				this.sortedSprites[i] = null;
			}
			this.sortedSprites = null;
		}
		GameCore.showTip(7);
		if (this.visibleSprites != null) {
			for (int i = 0; i < this.visibleSprites.length; ++i) {
				if (this.visibleSprites[i] != null) {
					this.visibleSprites[i].release();
				}
				this.visibleSprites[i] = null;
			}
			this.visibleSprites = null;
		}
		GameCore.showTip(8);
		if (this.scriptArgs != null) {
			for (int i = 0; i < this.scriptArgs.length; ++i) {
				this.scriptArgs[i] = null;
			}
		}
		GameCore.showTip(9);
		if (this.triggerIds != null) {
			for (int i = 0; i < this.triggerIds.length; ++i) {
				this.triggerIds[i] = null;
			}
			this.triggerIds = (byte[][])null;
		}
		if (this.triggerScripts != null) {
			for (int i = 0; i < this.triggerScripts.length; ++i) {
				this.triggerScripts[i] = null;
			}
			this.triggerScripts = (short[][])null;
		}
		GameCore.showTip(10);
		this.currentCode = null;
		if (this.codeStack != null) {
			for (int i = 0; i < this.codeStack.length; ++i) {
				this.codeStack[i] = null;
			}
			this.codeStack = (short[][])null;
		}
		this.codeStackPos = null;
		GameCore.showTip(11);
		if (this.sprites != null) {
			for (int i = (this.sprites.length >> 1) - 1; i < this.sprites.length * 3 / 4; ++i) {
				if (this.sprites[i] != null) {
					this.sprites[i].release();
				}
				this.sprites[i] = null;
			}
			GameCore.showTip(12);
			for (int i = this.sprites.length * 3 / 4 - 1; i < this.sprites.length; ++i) {
				if (this.sprites[i] != null) {
					this.sprites[i].release();
				}
				this.sprites[i] = null;
			}
			this.sprites = null;
		}
		this.playerSprite = null;
		for (int i = 0; i < this.partySprites.length; ++i) {
			this.partySprites[i] = null;
		}
		this.partySprites = null;
	}

	/**
	 * Runs the level in order: prepareLevel (images and trigger 0), enterLevel (first frame, music
	 * and trigger 1), the frame loop until running is false, then trigger 2 and dispose.
	 */
	public void execute() {
		this.prepareLevel();
		this.enterLevel();
		// GameMenu.heroes is rebuilt from the current team before the loop. A member whose name
		// equals the literal is renamed while statTable[0] is 29 or less.
		GameMenu.heroes = new Hero[GameCore.ownTeam.memberCount];
		for (int i = 0; i < GameMenu.heroes.length; ++i) {
			GameMenu.heroes[i] = null;
			GameMenu.heroes[i] = (Hero)((Faction)GameCore.ownTeam).members[i];
			if (GameCore.statTable[0] <= 29 && GameMenu.heroes[i].name.equals("Kocho")) {
				GameMenu.heroes[i].name = "H\u1ed3ng Yinv";
			}
		}
		// lowMemory becomes true when the runtime's total memory exceeds 20,000,000 bytes.
		if (Runtime.getRuntime().totalMemory() > 20000000L) {
			Scene.lowMemory = true;
		}
		else {
			Scene.lowMemory = false;
		}
		while (this.running) {
			GameCore.beginFrame();
			// While Graphics.mirrored is set, input, triggers and actors are not updated; the
			// frame is still drawn after GameCore.waitUntilReady(100L).
			if (Graphics.mirrored) {
				GameCore.waitUntilReady(100L);
			}
			else {
				this.updateSprites();
			}
			this.updateFrame();
			GameCore.endFrame();
		}
		this.runEndScript();
		this.dispose();
		GameCore.clearImageCache();
		MathUtil.gcPause(10);
	}

	/**
	 * The camera is updated first, so collection and every draw use this frame's clamped position.
	 * The dialog is drawn last, over everything else.
	 */
	public void updateFrame() {
		this.updateCamera();
		this.collectVisibleSprites();
		this.drawSprites();
		this.drawEffectLayers();
		this.drawEffects();
		this.drawSpeedImage();
		this.drawDialog();
	}

	/**
	 * Same steps as updateFrame without the speed overlay and the dialog.
	 */
	public void paintBackground(boolean full) {
		this.updateCamera();
		this.collectVisibleSprites();
		this.drawSprites();
		this.drawEffectLayers();
		this.drawEffects();
	}

	/**
	 * Example for the multi-pass branch: byteData {1, 0} draws sprite layer 1 (the last entry, so
	 * after the focus hint and skill buttons) in the pass for tile layer 0, then sprite layer 0 in
	 * the pass for tile layer 1.
	 */
	public void drawSprites() {
		// In single-pass mode the sprite layers go in table order. The focus hint, wind and skill
		// buttons are drawn just before the last one, so that layer covers them.
		if (this.tileMap != null && this.tileMap.singlePass) {
			this.tileMap.drawLayers(0, this.tileMap.layerCount - 1);
			if (this.byteData.length == 0) {
				this.drawSpriteLayer(0);
			}
			for (int i = 0; i < this.byteData.length; ++i) {
				if (i == this.byteData.length - 1) {
					this.drawFocus();
					if ((this.effectFlags & 0x10) != 0x0) {
						BattleController.updateWind();
					}
					this.drawSkillButtons();
				}
				this.drawSpriteLayer(i);
			}
		}
		else if (this.tileMap != null) {
			for (int i = 0; i < this.tileMap.layerCount; ++i) {
				this.tileMap.drawLayer(i);
			}
			for (int i = 0; i < this.tileMap.layerCount; ++i) {
				for (int j = 0; j < this.byteData.length; ++j) {
					if (j == this.byteData.length - 1 && this.byteData[j] == i) {
						this.drawFocus();
						if ((this.effectFlags & 0x10) != 0x0) {
							BattleController.updateWind();
						}
						this.drawSkillButtons();
					}
					if (this.byteData[j] == i) {
						this.drawSpriteLayer(j);
					}
				}
			}
			if (this.byteData.length == 0) {
				this.drawSpriteLayer(0);
			}
		}
		// The map name is drawn at (2, 2) every frame, after the sprites.
		Graphics.drawStringColors(GameCore.currentStage.mapName, 2, 2, 0, Graphics.listTextColors);
		// The paths above have drawn them unless there is no tile map or no byte table.
		if (this.tileMap == null || this.byteData.length == 0) {
			this.drawSkillButtons();
		}
		if ((this.effectFlags & 0x20) != 0x0) {
			this.drawNightWindow();
		}
	}

	/**
	 * The hint is drawn only when hovering is on and the index lies within sprites. The clip is
	 * reset to the whole canvas afterwards, even when no hint was drawn.
	 */
	public void drawFocus() {
		if (this.hoverActive && this.hoveredIndex >= 0 && this.hoveredIndex < this.sprites.length && this.playerSprite != null) {
			GameMenu.drawHint(this.sprites[this.hoveredIndex], this.playerSprite);
		}
		Graphics.setClipRect(0, 0, Graphics.getCanvasWidth(), Graphics.getCanvasHeight());
	}

	public void drawSpriteLayer(int layerIndex) {
		for (int i = 0; i < this.sortedCount; ++i) {
			final Actor actor = this.sortedSprites[i];
			// After drawing an actor of this sprite layer, tile layers above the
			// paired layer apply: type 2 calls damageInArea and type 0 calls attackTarget.
			if (actor != null && actor.spriteLayer == layerIndex) {
				actor.draw(this.cameraX, this.cameraY);
				// Without a byte table every tile layer lies under the sprites, as in readData.
				for (int j = (this.byteData.length > 0 ? this.byteData[actor.spriteLayer] : this.tileMap.layerCount - 1) + 1; j < this.tileMap.layerCount; ++j) {
					if (this.tileMap.layers[j].type == 2) {
						actor.damageInArea(j);
					}
					else if (this.tileMap.layers[j].type == 0) {
						actor.attackTarget(j);
					}
				}
			}
		}
	}

	/**
	 * Example: shakeTimer 4 gives 3, 2, 1, 0 over four calls, and the screen is cleared on 2 and
	 * on 0.
	 */
	public void drawEffects() {
		this.drawTimer();
		if (Scene.shakeTimer > 0) {
			--Scene.shakeTimer;
			if ((Scene.shakeTimer & 0x1) == 0x0) {
				Graphics.clearScreen(Scene.shakeAmplitude);
			}
		}
	}

	public static void refreshImages() {
		if (GameCore.currentStage != null) {}
	}

	/**
	 * Draws the countdown in the top-right corner with the big-number image. Nothing is shown at 0
	 * or below.
	 */
	public static void drawTimer() {
		if (Scene.timerTicks > 0) {
			final Image image = GameCore.getCachedImage("/ui_bignumber.png");
			// 12 ticks make one shown second, rounded up: 725 ticks shows 61 s as
			// "1:01"; 1 tick shows "0:01".
			final int seconds = Scene.timerTicks / 12 + 1;
			final int minutes = seconds / 60;
			final int rest = seconds % 60;
			final StringBuffer sb = new StringBuffer();
			sb.append(minutes);
			sb.append(":");
			if (rest < 10) {
				sb.append("0");
			}
			sb.append(rest);
			Graphics.drawImageText(image, sb.toString(), UiPainter.digitWidths, Graphics.getCanvasWidth() - 5, 5, 24);
		}
	}

	/**
	 * Lowers timerTicks by one per call. Below zero it keeps counting until timerTicks / 12 + 1
	 * reaches 0, which first happens at -12 because integer division truncates toward zero, and
	 * then it resets to 0.
	 */
	public static void updateScene() {
		--Scene.timerTicks;
		if (Scene.timerTicks / 12 + 1 <= 0) {
			Scene.timerTicks = 0;
		}
	}

	/**
	 * The order is leaves, snow, sun, then the black cover, so bit 0x1 hides everything drawn
	 * before it, other effects included.
	 */
	public void drawEffectLayers() {
		if (!this.effectsActive) {
			return;
		}
		if ((this.effectFlags & 0x2) != 0x0) {
			this.drawLeaves();
		}
		if ((this.effectFlags & 0x4) != 0x0) {
			this.drawSnow();
		}
		if ((this.effectFlags & 0x8) != 0x0) {
			this.drawSunShine();
		}
		if ((this.effectFlags & 0x1) != 0x0) {
			Graphics.setColor(0);
			Graphics.fillRectRaw(0, 0, this.viewWidth, this.viewHeight);
		}
	}

	/**
	 * The image is drawn in all four corners, mirrored through anchors, and shifted 3 pixels
	 * outward on even speedTimer values to flicker. In battle it hides after six frames: at
	 * speedTimer 7 speedVisible turns false, that call still draws, and the next call drops the
	 * image.
	 */
	public void drawSpeedImage() {
		if (!this.speedVisible) {
			this.speedImage = null;
			return;
		}
		++this.speedTimer;
		if (BattleController.instance != null) {
			this.speedVisible = (this.speedTimer <= 6);
		}
		int n = 0;
		if (this.speedTimer % 2 == 0) {
			n = 3;
		}
		Graphics.drawImageRegion(this.speedImage, 0, 0, this.speedImage.getWidth(), this.speedImage.getHeight(), Graphics.getAnchor(true, false), 0 - n, 0 - n, 20);
		Graphics.drawImage(this.speedImage, Graphics.getCanvasWidth() + n, 0 - n, 24);
		Graphics.drawImageRegion(this.speedImage, 0, 0, this.speedImage.getWidth(), this.speedImage.getHeight(), Graphics.getAnchor(true, true), 0 - n, Graphics.getCanvasHeight() + n, 36);
		Graphics.drawImageRegion(this.speedImage, 0, 0, this.speedImage.getWidth(), this.speedImage.getHeight(), Graphics.getAnchor(false, true), Graphics.getCanvasWidth() + n, Graphics.getCanvasHeight() + n, 40);
	}

	/**
	 * The sprite is drawn with a zero camera, so its position from op 97 is in screen pixels.
	 */
	public void drawDialog() {
		if (!this.dialogOpen) {
			return;
		}
		if (this.dialogClearScreen) {
			Graphics.clearScreen(0);
		}
		Graphics.drawImageAligned(this.dialogImage, Graphics.getAnchor(this.dialogFlipX, this.dialogFlipY), this.dialogX, this.dialogY, 20);
		this.dialogSprite.draw(0, 0);
		this.dialogSprite.advanceFrame();
	}

	/**
	 * The first call only seeds the 120 particles and returns without drawing. Particles live in
	 * map coordinates and are wrapped back into the view each frame.
	 */
	private void drawSnow() {
		final Random random = new Random();
		if (!Scene.snowInitialized) {
			for (int i = 0; i < 120; ++i) {
				// random.nextInt() % 100 lies in -99..99, so seeds spread up to about one view on
				// either side of the camera before the first wrap.
				Scene.particleX[i] = random.nextInt() % 100 * this.viewWidth / 100 + this.cameraX;
				Scene.particleY[i] = random.nextInt() % 100 * this.viewHeight / 100 + this.cameraY;
				Scene.particleSpeed[i] = random.nextInt() % 2;
				Scene.particleKind[i] = (byte)(random.nextInt() % 2);
			}
			Scene.snowInitialized = true;
			return;
		}
		Graphics.setRgbColor(255, 255, 255);
		if (Scene.animationEnabled) {
			if (Scene.windTimer > 1) {
				--Scene.windTimer;
			}
			else {
				Scene.windTimer = 20 + random.nextInt() % 8;
				Scene.windDirection = random.nextInt() % 2;
				while (Scene.windDirection == 0) {
					Scene.windDirection = random.nextInt() % 2;
				}
			}
		}
		for (int j = 0; j < 120; ++j) {
			if (Scene.animationEnabled) {
				Scene.particleX[j] += Scene.particleSpeed[j];
				++Scene.particleY[j];
				// The wrap keeps a particle within one view of the camera. With view width 240,
				// camera 100 and x 95, (95 - 100 + 240) % 240 + 100 gives 335. This holds while
				// the particle is less than one view width left of the camera.
				Scene.particleX[j] = (Scene.particleX[j] - this.cameraX + this.viewWidth) % this.viewWidth + this.cameraX;
				Scene.particleY[j] = (Scene.particleY[j] - this.cameraY + this.viewHeight) % this.viewHeight + this.cameraY;
			}
			// Nonzero kinds are drawn with drawLineRaw using equal end points, and zero kinds with
			// drawPoint.
			if (Scene.particleKind[j] != 0) {
				Graphics.drawLineRaw(Scene.particleX[j] - this.cameraX, Scene.particleY[j] - this.cameraY, Scene.particleX[j] - this.cameraX, Scene.particleY[j] - this.cameraY);
			}
			else {
				Graphics.drawPoint(Scene.particleX[j] - this.cameraX, Scene.particleY[j] - this.cameraY);
			}
		}
	}

	/**
	 * Leaves start spaced 8 pixels apart in x and, like snow, are not drawn on the seeding call.
	 */
	private void drawLeaves() {
		final Random random = new Random();
		if (!Scene.leafInitialized) {
			for (int i = 0; i < Scene.leafCount; ++i) {
				Scene.particleX[i] = i * 8;
				Scene.particleY[i] = random.nextInt() % 100 * this.viewHeight / 100 + this.cameraY;
				Scene.particleSize[i] = 10 + random.nextInt() % 6;
				Scene.particleSpeed[i] = Math.abs(3 + random.nextInt() % 5);
				Scene.particleKind[i] = (byte)(random.nextInt() % 6);
			}
			Scene.leafInitialized = true;
			return;
		}
		Graphics.setRgbColor(167, 167, 167);
		if (Scene.animationEnabled && Scene.windTimer <= 1) {
			Scene.windTimer = 20 + random.nextInt() % 80;
			Scene.windDirection = Math.abs(random.nextInt() % 5);
		}
		for (int j = 0; j < Scene.leafCount; ++j) {
			if (Scene.animationEnabled) {
				// Kind 0 moves 3 left and 5 down per frame and draws a one-pixel diagonal. Other
				// kinds move 5 left and 7 down and draw a longer 7-by-13 streak.
				if (Scene.particleKind[j] == 0) {
					Scene.particleY[j] += 5;
					Scene.particleX[j] -= 3;
				}
				else {
					Scene.particleY[j] += 7;
					Scene.particleX[j] -= 5;
				}
				Scene.particleY[j] = (Scene.particleY[j] - this.cameraY + this.viewHeight) % this.viewHeight + this.cameraY;
				Scene.particleX[j] = (Scene.particleX[j] - this.cameraX + this.viewWidth) % this.viewWidth + this.cameraX;
				final int roll = random.nextInt() % 10;
				if (roll > 8) {
					++Scene.particleSpeed[j];
				}
				if (roll < 2) {
					--Scene.particleSpeed[j];
				}
				if (Scene.particleSpeed[j] < 0) {
					Scene.particleSpeed[j] = 0;
				}
				if (Scene.particleSpeed[j] > 5) {
					Scene.particleSpeed[j] = 4;
				}
			}
			if (Scene.particleKind[j] == 0) {
				Graphics.drawLineRaw(Scene.particleX[j] - this.cameraX, Scene.particleY[j] - this.cameraY, Scene.particleX[j] - this.cameraX - 1, Scene.particleY[j] - this.cameraY + 1);
			}
			else {
				Graphics.drawLineRaw(Scene.particleX[j] - this.cameraX, Scene.particleY[j] - this.cameraY, Scene.particleX[j] - this.cameraX - 7, Scene.particleY[j] - this.cameraY + 13);
			}
		}
	}

	/**
	 * Trace: the offset runs 0, 1, 2, 3, turns at 3, runs down to -3 and turns again, so it stays
	 * within -3..3. The three images add or subtract it so that they sway against each other.
	 */
	private void drawSunShine() {
		int sunOffset;
		if (this.sunForward) {
			sunOffset = this.sunOffset + 1;
			this.sunOffset = sunOffset;
		}
		else {
			sunOffset = this.sunOffset - 1;
			this.sunOffset = sunOffset;
		}
		this.sunOffset = sunOffset;
		if (this.sunOffset > 2) {
			this.sunForward = false;
		}
		else if (this.sunOffset < -2) {
			this.sunForward = true;
		}
		Graphics.drawImage(this.sunShine1, -5 + this.sunOffset + 1, 45 - this.sunOffset, 0);
		Graphics.drawImage(this.sunShine2, -5 - this.sunOffset, 25 + this.sunOffset, 0);
		Graphics.drawImage(this.sunShine3, -5 + this.sunOffset, 0 - this.sunOffset - 1, 0);
	}

	/**
	 * The idle background frame is drawn first, then each window at its map position minus the
	 * camera.
	 */
	private void drawNightWindow() {
		Graphics.drawIdleFrame();
		if (this.nightWindowIndex >= 0) {
			// the list holds x/y pairs
			for (int i = 0; i < GameCore.nightWindowPositions[this.nightWindowIndex].length; ++i) {
				// The y index comes from ++i inside the call, so each pass consumes one x/y pair.
				Graphics.drawImage(this.nightWindowImage, GameCore.nightWindowPositions[this.nightWindowIndex][i] - this.cameraX, GameCore.nightWindowPositions[this.nightWindowIndex][++i] - this.cameraY, 0);
			}
		}
	}

	public void drawSkillButtons() {
		// Shown only outside battle, off stage 0, and while scriptDone is true, which
		// playScript clears for the length of a cutscene.
		if (GameCore.currentStage != null && GameCore.stageId != 0 && BattleController.instance == null && GameCore.currentStage != null && GameCore.currentStage.scriptDone) {
			// Each count is drawn beside its icon: key 1 on the left, and key 3 right-aligned at
			// the canvas edge.
			if (GameMenu.key1Enabled && GameMenu.key1Count > 0) {
				GameMenu.key1Icon.draw(0, 0);
				GameMenu.key1Icon.advanceFrame();
				Graphics.drawStringColors(String.valueOf(GameMenu.key1Count), 32, 60, 36, Graphics.listTextColors);
				Graphics.drawStringColors("1Key", 7, 62, 0, Graphics.listTextColors);
			}
			if (GameMenu.key3Enabled && GameMenu.key3Count > 0) {
				GameMenu.key3Icon.draw(0, 0);
				GameMenu.key3Icon.advanceFrame();
				Graphics.drawStringColors(String.valueOf(GameMenu.key3Count), Graphics.getCanvasWidth() - 7, 60, 40, Graphics.listTextColors);
				Graphics.drawStringColors("3Key", Graphics.getCanvasWidth() - 5, 62, 24, Graphics.listTextColors);
			}
		}
	}

	/**
	 * Aims the view centre at the focus actor, steps toward the target by cameraSpeed without
	 * overshooting, then clamps through setCamera. Example while locked: camera 0, target 20 and
	 * speed 8 give 8, 16, 20 over three frames.
	 */
	public void updateCamera() {
		if (this.focusSprite != null) {
			this.targetCameraX = this.focusSprite.posX - (this.viewWidth >> 1);
			this.targetCameraY = this.focusSprite.posY - (this.viewHeight >> 1);
		}
		if (this.cameraX < this.targetCameraX) {
			this.cameraX += this.cameraSpeed;
			if (this.cameraX > this.targetCameraX) {
				this.cameraX = this.targetCameraX;
			}
		}
		if (this.cameraX > this.targetCameraX) {
			this.cameraX -= this.cameraSpeed;
			if (this.cameraX < this.targetCameraX) {
				this.cameraX = this.targetCameraX;
			}
		}
		if (this.cameraY < this.targetCameraY) {
			this.cameraY += this.cameraSpeed;
			if (this.cameraY > this.targetCameraY) {
				this.cameraY = this.targetCameraY;
			}
		}
		if (this.cameraY > this.targetCameraY) {
			this.cameraY -= this.cameraSpeed;
			if (this.cameraY < this.targetCameraY) {
				this.cameraY = this.targetCameraY;
			}
		}
		// When unlocked, or once after cameraSnap, the stepping above is overridden and the camera
		// jumps to the target.
		if (this.cameraSnap || !this.cameraLocked) {
			this.cameraX = this.targetCameraX;
			this.cameraY = this.targetCameraY;
			this.cameraSnap = false;
		}
		this.setCamera(this.cameraX, this.cameraY);
	}

	/**
	 * Per frame: tile animation, input, trigger 3, then actors from the highest index down. Actors
	 * with flag 0x200 run update and act a second time per frame, without a second frame advance.
	 */
	public void updateSprites() {
		if (this.tileMap != null) {
			this.tileMap.update();
		}
		this.handleInput();
		this.runUpdateTrigger();
		for (int i = this.spriteCount - 1; i >= 0; --i) {
			final Actor actor = this.sprites[i];
			if (actor.visible) {
				actor.update();
				actor.act();
				actor.advanceFrame();
			}
		}
		for (int i = this.spriteCount - 1; i >= 0; --i) {
			final Actor actor = this.sprites[i];
			if ((actor.flags & 0x200) != 0x0 && actor.visible) {
				actor.update();
				actor.act();
			}
		}
	}

	/**
	 * Advances only tile and actor animation frames, without input, triggers or behaviour. Used
	 * while cutscenes, dialogs and waits hold the game.
	 */
	public void updateSpritesLight() {
		if (this.tileMap != null) {
			this.tileMap.update();
		}
		for (int i = this.spriteCount - 1; i >= 0; --i) {
			final Actor actor = this.sprites[i];
			if (actor.visible) {
				actor.advanceFrame();
			}
		}
	}

	/**
	 * visibleSprites keeps the actors marked onScreen and visible; of those, only active ones are
	 * sorted for drawing.
	 */
	public void collectVisibleSprites() {
		this.visibleCount = 0;
		for (int i = 0; i < this.spriteCount; ++i) {
			final Actor actor = this.sprites[i];
			if (actor != null && actor.onScreen && actor.visible) {
				this.visibleSprites[this.visibleCount++] = actor;
			}
		}
		this.sortedCount = 0;
		// insertion sort by y so lower sprites are drawn on top
		for (int j = 0; j < this.visibleCount; ++j) {
			final Actor actor = this.visibleSprites[j];
			if (actor.onScreen && actor.active) {
				int k;
				// The scan stops at the first entry with equal or greater posY, so a new actor
				// goes before equal ones. A and B, both at y 50 and in that index order, sort as
				// B, A, and A is drawn over B.
				for (k = 0; k < this.sortedCount && this.sortedSprites[k].posY < actor.posY; ++k) {}
				for (int l = this.sortedCount; l > k; --l) {
					this.sortedSprites[l] = this.sortedSprites[l - 1];
				}
				this.sortedSprites[k] = actor;
				++this.sortedCount;
			}
		}
	}

	/**
	 * The old focus is kept in previousFocus so that playScript can restore it.
	 */
	public void setFocus(final Actor focusSprite) {
		this.previousFocus = this.focusSprite;
		this.focusSprite = focusSprite;
	}

	/**
	 * Example: x -10 with minCameraX 0 gives 0. The tile map's view follows the clamped value.
	 */
	public void setCamera(final int x, final int y) {
		this.cameraX = MathUtil.clamp(x, this.minCameraX, this.maxCameraX);
		this.cameraY = MathUtil.clamp(y, this.minCameraY, this.maxCameraY);
		if (this.tileMap != null) {
			this.tileMap.setView(this.cameraX, this.cameraY);
		}
	}

	/**
	 * Searches from the end, so the highest-index match wins. With hiddenOnly only invisible
	 * actors count, which lets spawnSprite reuse them. Returns null when nothing matches.
	 */
	public Actor findSprite(final int group, final boolean hiddenOnly) {
		Actor actor = null;
		for (int i = this.spriteCount - 1; i >= 0; --i) {
			if (this.sprites[i] != null && this.sprites[i].group == group && (!hiddenOnly || !this.sprites[i].visible)) {
				actor = this.sprites[i];
				break;
			}
		}
		return actor;
	}

	/**
	 * Shows, activates and positions the actor, keeping its old position in prevX and prevY. A
	 * null actor is ignored.
	 */
	public void placeSprite(final Actor actor, final int action, final int x, final int y) {
		if (actor == null) {
			return;
		}
		actor.visible = true;
		actor.active = true;
		actor.onScreen = true;
		actor.setAction(action, true);
		actor.prevX = actor.posX;
		actor.prevY = actor.posY;
		actor.posX = x;
		actor.posY = y;
		// Placing the player with an action below 8 returns it to ground state: Actor.state 0, the
		// ground layer, direction 0, and a rebuilt party chain.
		if (actor == this.playerSprite && action < 8) {
			Actor.state = 0;
			actor.spriteLayer = Actor.groundLayer;
			actor.direction = 0;
			actor.applyTileEffect();
			this.refreshParty();
		}
		// A flag 0x800 actor placed outside the map is hidden again. Such actors get speed 2, no
		// collision and a 64-by-64 body box centred on the position.
		if ((actor.flags & 0x800) != 0x0) {
			if (x < 0 || x > this.pixelWidth || y < 0 || y > this.pixelHeight) {
				actor.visible = false;
				actor.active = false;
				actor.onScreen = false;
			}
			actor.speed = 2;
			actor.collidable = false;
			actor.resetState();
			actor.bodyBox[0] = -32;
			actor.bodyBox[1] = -32;
			actor.bodyBox[2] = 32;
			actor.bodyBox[3] = 32;
		}
	}

	/**
	 * Reuses a hidden actor of the template's group, or else appends a copy. Example: with all 15
	 * slots used, the arrays grow to 25 and the copy takes index 15 as its layer.
	 */
	public Actor spawnSprite(final Actor template, final int action, final int x, final int y) {
		Actor actor = this.findSprite(template.group, true);
		if (actor == null) {
			actor = template.copy();
			if (this.sprites.length == this.spriteCount) {
				final Actor[] sprites = new Actor[this.spriteCount + 10];
				for (int i = 0; i < this.sprites.length; ++i) {
					sprites[i] = this.sprites[i];
				}
				this.sprites = null;
				this.sprites = sprites;
				// collectVisibleSprites fills these from sprites each frame, so they grow with it.
				this.visibleSprites = new Actor[sprites.length];
				this.sortedSprites = new Actor[sprites.length];
			}
			actor.layer = (short)this.spriteCount;
			this.sprites[this.spriteCount] = actor;
			++this.spriteCount;
		}
		this.placeSprite(actor, action, x, y);
		return actor;
	}

	/**
	 * Plays cutscene index modally. Each pass runs every track for the current frame and then
	 * advances scriptPos, and the loop ends when the first track passes its last keyframe. The
	 * caller's code pointer is pushed before switching to scriptArgs[index] and popped afterwards.
	 */
	public void playScript(final boolean mirrored, final int index) {
		if (this.playerSprite != null) {}
		this.currentScript = this.actionScripts[index];
		this.scriptPos = 0;
		this.scriptDone = false;
		this.prepareTracks(this.currentScript);
		this.pushCode();
		this.currentCode = this.scriptArgs[index];
		this.codePos = 1;
		// Actors with flag 0x10000 are hidden during the cutscene and shown again afterwards; the
		// secondary actor's flipped flag is false while it runs.
		this.setSpritesVisible(false);
		if (this.secondarySprite != null) {
			this.secondarySprite.flipped = false;
		}
		while (!this.scriptDone) {
			GameCore.beginFrame();
			this.runSpriteScripts(this.currentScript, this.scriptPos++);
			this.updateSpritesLight();
			this.updateSpriteVisibility();
			this.advanceUnscriptedSprites(this.currentScript);
			this.updateFrame();
			GameCore.endFrame();
		}
		if (this.secondarySprite != null) {
			this.secondarySprite.flipped = true;
		}
		this.setSpritesVisible(true);
		this.popCode();
		if (this.playerSprite != null && this.playerSprite.applyTileEffect()) {
			this.refreshParty();
			if (Actor.state == 2 && this.partySprites[0] != null) {
				// Example: player actionId 11 gives (11 - 8) % 8 = 3, and actionId 2 gives abs(-6
				// % 8) = 6, because Java's remainder keeps the sign of the dividend.
				this.partySprites[0].setAction(Math.abs((this.playerSprite.actionId - 8) % 8), true);
			}
			Actor.state = 0;
			this.playerSprite.spriteLayer = Actor.groundLayer;
			this.playerSprite.speed = 8;
		}
		this.setFocus(this.previousFocus);
		this.updateCamera();
		// onScreen is recomputed against the restored camera, as in updateSpriteVisibility.
		for (int i = 0; i < this.spriteCount; ++i) {
			final int flags = this.sprites[i].flags;
			if ((flags & 0x800) == 0x0) {
				this.sprites[i].onScreen = (this.sprites[i].posX + this.sprites[i].getBoxRight() >= this.cameraX && this.sprites[i].posX + this.sprites[i].getBoxLeft() <= this.cameraX + this.viewWidth && this.sprites[i].posY + this.sprites[i].getBoxBottom() >= this.cameraY && this.sprites[i].posY + this.sprites[i].getBoxTop() <= this.cameraY + this.viewHeight);
			}
		}
		Graphics.endKeys();
	}

	/**
	 * Only the first track (i == 0) can end the cutscene or force a tile redraw.
	 */
	public void runSpriteScripts(final short[][] script, final int frame) {
		if (this.tileMap != null) {
			this.tileMap.update();
		}
		for (int i = 0; i < script.length; ++i) {
			boolean first;
			if (i == 0) {
				first = true;
			}
			else {
				first = false;
			}
			this.runSpriteScript(script[i], frame, first);
		}
	}

	/**
	 * Clears every track's skip bit and makes the first track's actor the focus. It also
	 * overwrites the first keyframe's x and y (shorts 2 and 3) with each actor's current position,
	 * so the cutscene starts from where the actors stand. Flag 0x20 actors get their tile effect
	 * applied.
	 */
	public void prepareTracks(final short[][] script) {
		for (int i = 0; i < script.length; ++i) {
			script[i][0] &= ~0x8000;
			final Actor actor = this.sprites[script[i][0]];
			if (i == 0) {
				this.setFocus(actor);
			}
			script[i][2] = (short)actor.posX;
			script[i][3] = (short)actor.posY;
			if ((actor.flags & 0x20) != 0x0) {
				actor.applyTileEffect();
			}
		}
	}

	public void runSpriteScript(final short[] track, final int frame, final boolean first) {
		if ((track[0] & 0x8000) != 0x0) {
			return;
		}
		final Actor actor = this.sprites[track[0]];
		int prev = -1;
		int next = -1;
		// keyframes are five shorts each: frame, x, y, mode, event
		for (int i = 1; i < track.length; i += 5) {
			// prev ends as the last keyframe at or before frame, and next as the first keyframe
			// after it, or -1 past the last one.
			if (frame < track[i + 0]) {
				next = i;
				break;
			}
			prev = i;
		}
		// prev must already be set here, so each track needs a keyframe at or before frame 0. Mode
		// bits: 0x4000 hides, 0x8000 deactivates (clear means active and on screen), 0x2000 flipX,
		// 0x1000 flipY; the low byte is the action id.
		final short mode = track[prev + 3];
		if ((mode & 0x4000) != 0x0) {
			actor.visible = false;
		}
		if ((mode & 0x8000) != 0x0) {
			actor.active = false;
		}
		else {
			actor.active = true;
			actor.onScreen = true;
		}
		if ((mode & 0x2000) != 0x0) {
			actor.flipX = true;
		}
		else {
			actor.flipX = false;
		}
		if ((mode & 0x1000) != 0x0) {
			actor.flipY = true;
		}
		else {
			actor.flipY = false;
		}
		int posX = actor.posX;
		int posY = actor.posY;
		// Moves by the remaining distance divided by the frames left, which gives linear motion.
		// From x 0 toward x 100 at frame 10, frame 5 moves 20 to reach 20, and frame 6 moves (100
		// - 20) / 4 = 20 more. Integer remainders are made up on the last step, where frames left
		// is 1.
		if (next > 0) {
			posX += (track[next + 1] - posX) / (track[next + 0] - frame);
			posY += (track[next + 2] - posY) / (track[next + 0] - frame);
		}
		// The action is played with the number of frames elapsed since its keyframe.
		actor.playAction(track[prev + 3] & 0xFF, frame - track[prev + 0]);
		actor.posX = posX;
		actor.posY = posY;
		// An event keyframe fires once, on its exact frame, and consumes a skipped short plus an
		// op code from currentCode.
		if (track[prev + 4] > -1 && frame == track[prev + 0]) {
			final short unused = this.currentCode[this.codePos++];
			this.executeOp(this.currentCode[this.codePos++]);
		}
		if (first) {
			if (next < 0) {
				this.scriptDone = true;
			}
			else if (track[next + 0] - track[prev + 0] <= 1) {
				this.tileMap.forceRedraw = true;
			}
		}
	}

	/**
	 * Event numbers raised in this class: 0 in prepareLevel, 1 in enterLevel, 2 in runEndScript, 3
	 * once per updateSprites, and 8 on the action key in handleInput. Nothing runs when the level
	 * has no trigger table.
	 */
	public void runTrigger(final int event) {
		if (this.triggerIds == null) {
			return;
		}
		for (int i = 0; i < this.triggerIds.length; ++i) {
			for (int j = 0; j < this.triggerIds[i].length; ++j) {
				// Every trigger listing the event runs, in table order, and an id listed twice
				// runs the trigger twice. codeStopped is cleared first so runCodeBlock's loop
				// can run.
				if (event == this.triggerIds[i][j]) {
					this.pushCode();
					this.currentCode = this.triggerScripts[i];
					this.codePos = 0;
					this.codeStopped = false;
					this.runCodeBlock();
					this.popCode();
					// After each trigger run the player's speed becomes 11 in Actor.state 2 and 8
					// otherwise; without a player nothing changes.
					if (this.playerSprite == null || Actor.state == 2) {
						if (this.playerSprite == null) {
							continue;
						}
						if (Actor.state != 2) {
							continue;
						}
						this.playerSprite.speed = 11;
					}
					else {
						this.playerSprite.speed = 8;
					}
				}
			}
		}
	}

	/**
	 * Saves the caller's position; each call must be matched by popCode, which restores positions
	 * in reverse order.
	 */
	public void pushCode() {
		this.codeStack[this.stackDepth] = this.currentCode;
		this.codeStackPos[this.stackDepth] = this.codePos;
		++this.stackDepth;
	}

	public void popCode() {
		--this.stackDepth;
		this.currentCode = this.codeStack[this.stackDepth];
		this.codePos = this.codeStackPos[this.stackDepth];
	}

	/**
	 * When the condition fails, the rest of the block is left unread. Callers pop the code pointer
	 * afterwards, so the position it is left at does not matter.
	 */
	public void runCodeBlock() {
		if (!this.readCondition()) {
			return;
		}
		// A block is a condition, then an op count, then that many ops of two shorts each. The
		// first short of an op is not executed; skipBlock treats it as the op's size in bytes. The
		// loop stops early once an op sets codeStopped (op 0x24).
		final short count = this.currentCode[this.codePos++];
		for (int i = 0; i < count && !this.codeStopped; ++i) {
			final short unused = this.currentCode[this.codePos++];
			this.executeOp(this.currentCode[this.codePos++]);
		}
	}

	/**
	 * Kind 0 compares two args with op 0 ==, 1 !=, 2 <, 3 >, 4 <= or 5 >=; an unknown op gives
	 * false after all operands are read. Kind 1 is AND and any other kind is OR over count
	 * sub-conditions.
	 */
	public boolean readCondition() {
		boolean result = false;
		final int kind = this.readCodeByte();
		if (kind == 0) {
			final int left = this.readArg();
			final int op = this.readCodeByte();
			final int right = this.readArg();
			switch (op) {
				case 0: {
					if (left == right) {
						result = true;
					}
					else {
						result = false;
					}
					return result;
				}
				case 1: {
					if (left != right) {
						result = true;
					}
					else {
						result = false;
					}
					return result;
				}
				case 2: {
					if (left < right) {
						result = true;
					}
					else {
						result = false;
					}
					return result;
				}
				case 3: {
					if (left > right) {
						result = true;
					}
					else {
						result = false;
					}
					return result;
				}
				case 4: {
					if (left <= right) {
						result = true;
					}
					else {
						result = false;
					}
					return result;
				}
				case 5: {
					if (left >= right) {
						result = true;
					}
					else {
						result = false;
					}
					return result;
				}
				default: {
					return false;
				}
			}
		}
		else if (kind == 1) {
			// all sub-conditions must hold
			result = true;
			// Every sub-condition is read even after the result is known, so codePos ends past the
			// whole group. Example: an AND of (1 == 1) and (2 < 1) reads both and gives false.
			for (int count = this.readCodeByte(), i = 0; i < count; ++i) {
				if (!this.readCondition()) {
					result = false;
				}
			}
		}
		else {
			// any sub-condition may hold
			result = false;
			for (int count = this.readCodeByte(), i = 0; i < count; ++i) {
				if (this.readCondition()) {
					result = true;
				}
			}
		}
		return result;
	}

	/**
	 * Each call consumes one short of currentCode.
	 */
	public int readCodeByte() {
		return this.currentCode[this.codePos++];
	}

	/**
	 * Source 1 reads a script slot, 2 reads the global stat table, and any other source takes the
	 * value literally: (2, 5) yields statTable[5], (0, 7) yields 7.
	 */
	public int readValue(final int source, final int value) {
		switch (source) {
			case 1: {
				return this.readSlot(value);
			}
			case 2: {
				return GameCore.statTable[value];
			}
			default: {
				return value;
			}
		}
	}

	public int readArg() {
		// Java evaluates arguments left to right, so the first short read is the source and the
		// second is the value.
		return this.readValue(this.readCodeByte(), this.readCodeByte());
	}

	public int readSlot(final int slot) {
		switch (slot) {
			case 0: {
				return this.playerLevel;
			}
			case 1: {
				return this.slot1;
			}
			case 2: {
				return this.slot2;
			}
			case 3: {
				return this.slot3;
			}
			case 4: {
				return this.slot4;
			}
			case 5: {
				return this.slot5;
			}
			case 6: {
				return this.slot6;
			}
			case 7: {
				return this.slot7;
			}
			case 8: {
				return this.slot8;
			}
			case 9: {
				return this.slot9;
			}
			case 10:
			case 11:
			case 12:
			case 13:
			case 14:
			case 15:
			case 16:
			case 17:
			case 18:
			case 19:
			case 20:
			case 21:
			case 22:
			case 23: {
				// Slots 10 to 23 test key bits: slot 12 checks mask 1 << 2 = 4.
				if (Graphics.isKeyPressed(1 << slot - 10)) {
					return 1;
				}
				return 0;
			}
			case 24: {
				return Graphics.getCanvasWidth();
			}
			case 25: {
				return Graphics.getCanvasHeight();
			}
			case 26: {
				return 0;
			}
			case 27: {
				return 0;
			}
			case 28: {
				return 0;
			}
			case 29: {
				return 0;
			}
			case 30: {
				return this.slot10;
			}
			// An unknown slot id returns the id itself.
			default: {
				return slot;
			}
		}
	}

	public void skipCode(final int count) {
		this.codePos += count;
	}

	/**
	 * Skips one block: its leading short, the op count, then each op by its stored size. Each op's
	 * size short is consumed and size / 2 further shorts are skipped, so a size of 8 skips four.
	 */
	public void skipBlock() {
		this.readCodeByte();
		final int count = this.readCodeByte();
		for (int i = 0; i < count; ++i) {
			this.skipCode(this.readCodeByte() >> 1);
		}
	}

	/**
	 * Each case reads exactly its own operand shorts, so codePos lands on the next op. A target
	 * written as two shorts (source, slot) only writes the stat table when source is 2.
	 */
	public void executeOp(final int op) {
		switch (op) {
			case 0x00: {
				final int delay = this.readArg();
				// The delay is in milliseconds; 0 returns at once.
				if (delay == 0) {
					return;
				}
				GameCore.busyWaitMillis(delay);
				break;
			}
			case 0x01: {
				final int source = this.readCodeByte();
				final int slot = this.readCodeByte();
				if (source == 2) {
					GameCore.statTable[slot] = this.readArg();
					// Writing 1 to stat 57 also resets Actor.state to 0.
					if (slot == 57 && GameCore.statTable[slot] == 1) {
						Actor.state = 0;
					}
					break;
				}
				// With a target other than the stat table, the two shorts of the value argument
				// are skipped unread.
				this.skipCode(2);
				break;
			}
			case 0x02: {
				final int source = this.readCodeByte();
				final int slot = this.readCodeByte();
				if (source == 2) {
					GameCore.statTable[slot] = MathUtil.randomRange(this.readArg(), this.readArg());
					break;
				}
				this.skipCode(4);
				break;
			}
			case 0x03: {
				final int source = this.readCodeByte();
				final int slot = this.readCodeByte();
				if (source == 2) {
					GameCore.statTable[slot] = this.calcOp(this.readArg(), this.readArg(), this.readArg());
					break;
				}
				this.skipCode(6);
				break;
			}
			// Layout: a short, the condition, then a true block and a false block, each made of a
			// short, an op count and the ops. When true, the first block runs and the second is
			// skipped; when false, the first is skipped and the second runs.
			case 0x04: {
				this.readCodeByte();
				final boolean condition = this.readCondition();
				if (condition) {
					this.readCodeByte();
					final int count = this.readCodeByte();
					for (int i = 0; i < count; ++i) {
						this.readCodeByte();
						this.executeOp(this.readCodeByte());
					}
					this.skipBlock();
					break;
				}
				this.skipBlock();
				this.readCodeByte();
				final int count = this.readCodeByte();
				for (int i = 0; i < count; ++i) {
					this.readCodeByte();
					this.executeOp(this.readCodeByte());
				}
				break;
			}
			case 0x05: {
				this.setFocus(this.sprites[this.readArg()]);
				break;
			}
			case 0x06: {
				this.playerSprite = this.sprites[this.readArg()];
				this.setFocus(this.playerSprite);
				break;
			}
			case 0x07: {
				final int index = this.readArg();
				// Arguments are read left to right: index, action, x, y.
				this.placeSprite(this.sprites[index], this.readArg(), this.readArg(), this.readArg());
				break;
			}
			case 0x08: {
				final int index = this.readArg();
				this.sprites[index].visible = true;
				this.sprites[index].active = true;
				this.sprites[index].setAction(this.readArg(), false);
				break;
			}
			case 0x09: {
				this.readCodeByte();
				final int slot = this.readCodeByte();
				GameCore.statTable[slot] = this.sprites[this.readArg()].actionId;
				break;
			}
			case 0x0A: {
				final int index = this.readArg();
				this.sprites[index].prevX = this.sprites[index].posX;
				this.sprites[index].prevY = this.sprites[index].posY;
				this.sprites[index].posX = this.readArg();
				this.sprites[index].posY = this.readArg();
				break;
			}
			case 0x0B: {
				this.readCodeByte();
				final int slotX = this.readCodeByte();
				this.readCodeByte();
				final int slotY = this.readCodeByte();
				final int index = this.readArg();
				GameCore.statTable[slotX] = this.sprites[index].posX;
				GameCore.statTable[slotY] = this.sprites[index].posY;
				break;
			}
			case 0x0C: {
				final int index = this.readArg();
				this.sprites[index].setFlag(this.readArg(), this.readArg() != 0);
				break;
			}
			case 0x0D: {
				this.readCodeByte();
				final int slot = this.readCodeByte();
				GameCore.statTable[slot] = (this.sprites[this.readArg()].getFlag(this.readArg()) ? 1 : 0);
				break;
			}
			case 0x0E: {
				this.sprites[this.readArg()].setParameter(this.readArg(), this.readArg());
				break;
			}
			case 0x0F: {
				this.readCodeByte();
				final int slot = this.readCodeByte();
				GameCore.statTable[slot] = this.sprites[this.readArg()].getParameter(this.readArg());
				break;
			}
			// Starts a move toward (targetX, targetY) under flag 1024 without waiting. The
			// velocity's sign follows the direction and its size is abs(speed): from x 10 to 50
			// with speed -3 gives velocityX 3.
			case 0x10: {
				final int index = this.readArg();
				this.sprites[index].setFlag(1024, true);
				this.sprites[index].targetX = this.readArg();
				this.sprites[index].targetY = this.readArg();
				this.sprites[index].speed = this.readArg();
				if (this.sprites[index].posX < this.sprites[index].targetX) {
					this.sprites[index].velocityX = Math.abs(this.sprites[index].speed);
				}
				else {
					this.sprites[index].velocityX = -Math.abs(this.sprites[index].speed);
				}
				if (this.sprites[index].posY < this.sprites[index].targetY) {
					this.sprites[index].velocityY = Math.abs(this.sprites[index].speed);
				}
				else {
					this.sprites[index].velocityY = -Math.abs(this.sprites[index].speed);
				}
				break;
			}
			// Same as 0x10, then blocks until the actor clears flag 1024.
			case 0x11: {
				final int index = this.readArg();
				this.sprites[index].setFlag(1024, true);
				this.sprites[index].targetX = this.readArg();
				this.sprites[index].targetY = this.readArg();
				this.sprites[index].speed = this.readArg();
				if (this.sprites[index].posX < this.sprites[index].targetX) {
					this.sprites[index].velocityX = Math.abs(this.sprites[index].speed);
				}
				else {
					this.sprites[index].velocityX = -Math.abs(this.sprites[index].speed);
				}
				if (this.sprites[index].posY < this.sprites[index].targetY) {
					this.sprites[index].velocityY = Math.abs(this.sprites[index].speed);
				}
				else {
					this.sprites[index].velocityY = -Math.abs(this.sprites[index].speed);
				}
				this.waitSpriteFlag(this.sprites[index]);
				break;
			}
			// Plays the action and blocks until its animation ends.
			case 0x12: {
				final int index = this.readArg();
				this.sprites[index].visible = true;
				this.sprites[index].active = true;
				this.sprites[index].setAction(this.readArg(), true);
				this.waitSpriteDone(this.sprites[index]);
				break;
			}
			case 0x13: {
				this.spawnSprite(this.sprites[this.readArg()], this.readArg(), this.readArg(), this.readArg());
				break;
			}
			case 0x14: {
				this.spawnSprite(this.sprites[this.readArg()], this.readArg(), this.readArg(), this.readArg());
				break;
			}
			case 0x15: {
				this.sprites[this.readArg()].setVisible(false);
				break;
			}
			// Stores the index of a hidden actor in the given actor's group, or -1 when there is
			// none; 0x17 takes the group number directly.
			case 0x16: {
				this.readCodeByte();
				final int slot = this.readCodeByte();
				final Actor found = this.findSprite(this.sprites[this.readArg()].group, true);
				GameCore.statTable[slot] = ((found == null) ? -1 : found.layer);
				break;
			}
			case 0x17: {
				this.readCodeByte();
				final int slot = this.readCodeByte();
				final Actor found = this.findSprite(this.readArg(), true);
				GameCore.statTable[slot] = ((found == null) ? -1 : found.layer);
				break;
			}
			case 0x18: {
				// Hover hints are turned off for the cutscene and back on afterwards.
				final boolean mirrored = this.readArg() == 1;
				final int scriptIndex = this.readArg();
				this.hoverActive = false;
				this.playScript(mirrored, scriptIndex);
				this.hoverActive = true;
				break;
			}
			case 0x19: {
				final int stage = this.readArg();
				final int x = this.readArg();
				final int y = this.readArg();
				final int action = this.readArg();
				// In Actor.state 2 the action passed to the new stage is increased by 8.
				if (Actor.state == 2) {
					System.out.println(new StringBuffer().append("11olda=").append(action).append(",(olda + 8) =").append(action + 8).toString());
					GameCore.startStage(stage, x, y, action + 8);
					break;
				}
				System.out.println(new StringBuffer().append("22olda=").append(action).append(",(olda + 8) =").append(action + 8).toString());
				GameCore.startStage(stage, x, y, action);
				break;
			}
			// A frame is drawn first, so the dialog opens over the current scene. A speaker of -1
			// gives no anchor; otherwise the speaker's screen position is passed.
			case 0x1A: {
				this.updateSpritesLight();
				this.updateFrame();
				final int speaker = this.readArg();
				final String title = this.strings[this.readArg()];
				final String text = this.strings[this.readArg()];
				if (speaker == -1) {
					GameMenu.showDialog(-1, -1, title, text, -1, -1);
					break;
				}
				GameMenu.showDialog(-1, -1, title, text, this.sprites[speaker].posX - this.cameraX, this.sprites[speaker].posY - this.cameraY);
				break;
			}
			case 0x1B: {
				this.updateSpritesLight();
				this.updateFrame();
				final int duration = this.readArg();
				GameMenu.showMessage(this.strings[this.readArg()], 3, duration, false);
				break;
			}
			// The key icons are switched off. The caption's top margin is 50 on canvases taller
			// than 240 pixels, else 20.
			case 0x1C: {
				GameMenu.key3Enabled = false;
				GameMenu.key1Enabled = false;
				final int mode = this.readArg();
				final String text = this.strings[this.readArg()];
				final boolean first = this.readArg() != 0;
				final boolean second = this.readArg() != 0;
				int top;
				if (Graphics.getCanvasHeight() > 240) {
					top = 50;
				}
				else {
					top = 20;
				}
				GameMenu.showCaption(text, 5, mode == 0, top, first, second);
				MathUtil.gcPause(100);
				break;
			}
			case 0x1D: {
				this.showSpriteEffect(this.readArg());
				break;
			}
			case 0x1E: {
				this.playSpriteAnim(this.readArg(), this.readArg());
				break;
			}
			// 0x1F (31) calls fadeScreen with closing true, and 0x20 calls it with false.
			case 0x1F:
			case 0x20: {
				this.fadeScreen(op == 31, this.readArg());
				break;
			}
			case 0x21: {
				Graphics.startShake(this.readArg());
				break;
			}
			// 0x22 (34) turns effect n on as bit 1 << n and loads what it needs (3 the sun images,
			// 4 the wind sprite, 5 the night window image and row), then draws one frame and waits
			// 80 ms. 0x23 frees these and clears the bit.
			case 0x22:
			case 0x23: {
				final int effect = this.readArg();
				if (op == 34) {
					if (effect == 3) {
						this.sunOffset = 0;
						this.sunShine1 = MathUtil.loadImage("/sunShine1.png");
						this.sunShine2 = MathUtil.loadImage("/sunShine2.png");
						this.sunShine3 = MathUtil.loadImage("/sunShine3.png");
					}
					else if (effect == 5) {
						this.nightWindowImage = MathUtil.loadImage("/night_window.png");
						this.nightWindowIndex = MathUtil.indexOf(GameCore.stageId, GameCore.nightWindowStageIds);
					}
					if (effect == 4) {
						BattleController.windSprite = new Actor("/a_feng", 0, true);
						BattleController.windSprite.flipped = true;
						BattleController.windSprite.setAction(0, true);
					}
					this.effectFlags |= 1 << effect;
					this.effectsActive = true;
					this.updateSpritesLight();
					this.updateFrame();
					Graphics.repaintNow();
					GameCore.busyWaitMillis(80L);
					break;
				}
				if (effect == 3) {
					this.sunOffset = 0;
					this.sunShine1 = null;
					this.sunShine2 = null;
					this.sunShine3 = null;
				}
				else if (effect == 5) {
					this.nightWindowImage = null;
				}
				if (effect == 4 && BattleController.windSprite != null) {
					BattleController.windSprite.release();
					BattleController.windSprite = null;
				}
				this.effectFlags &= ~(1 << effect);
				if (this.effectFlags == 0) {
					this.effectsActive = false;
				}
				break;
			}
			case 0x24: {
				this.readArg();
				// The argument is consumed and ignored. Setting codeStopped ends the current
				// runCodeBlock loop after this op.
				this.codeStopped = true;
				break;
			}
			// With a stat target, one argument (two shorts) is skipped before the title and
			// wrapped text are read. Otherwise all three arguments (six shorts) are skipped.
			case 0x25: {
				final int source = this.readCodeByte();
				final int slot = this.readCodeByte();
				if (source == 2) {
					this.skipCode(2);
					this.updateFrame();
					Graphics.drawIdleFrame();
					Graphics.drawSoftKeys();
					GameCore.statTable[slot] = GameMenu.showChoice(this.strings[this.readArg()], MathUtil.wrapText(this.strings[this.readArg()], '|', Graphics.getCanvasWidth(), false, 0), true);
					break;
				}
				this.skipCode(6);
				break;
			}
			case 0x26: {
				final int source = this.readCodeByte();
				final int slot = this.readCodeByte();
				if (source == 2) {
					GameCore.statTable[slot] = (GameMenu.confirm(this.strings[this.readArg()]) ? 1 : 0);
					break;
				}
				this.skipCode(2);
				break;
			}
			case 0x27: {
				GameCore.showSoundPrompt();
				break;
			}
			case 0x28: {
				final int track = this.readArg();
				// A second argument of 0 means the music loops.
				final boolean loop = this.readArg() == 0;
				if (GameCore.musicOn) {
					MathUtil.playMusic(track, loop);
				}
				break;
			}
			case 0x29: {
				final String text = this.strings[this.readArg()];
				break;
			}
			case 0x2A: {
				this.readCodeByte();
				this.readCodeByte();
				this.readArg();
				this.readArg();
				break;
			}
			case 0x2B: {
				GameMIDlet.openLink(this.strings[this.readArg()], false);
				break;
			}
			case 0x2C: {
				GameMenu.openMenu();
				break;
			}
			// These ops are refused by throwing, which leaves the interpreter through its callers.
			case 0x2D: {
				throw new IllegalArgumentException("Prohibit use ACTION_LOAD_GAME action");
			}
			case 0x2E:
			case 0x2F: {
				this.readArg();
				throw new IllegalArgumentException("Prohibit use ACTION_SHOW_HELP|ACTION_SHOW_ABOUT  action");
			}
			case 0x30: {
				GameCore.stopGame();
				break;
			}
			case 0x31: {
				GameCore.showSaveMenu(true);
				break;
			}
			// Shows a notice, then restarts at stage 0.
			case 0x32: {
				GameMenu.showNotice(this.strings[this.readArg()], 3);
				GameCore.startStage(0, -1, -1, -1);
				break;
			}
			// Counts held items plus matching equipped items on every member, and stores 1 when
			// the total reaches the last argument: 2 held and 1 equipped with 3 required gives 1.
			case 0x33: {
				this.readCodeByte();
				final int slot = this.readCodeByte();
				final int type = this.readArg();
				final int itemId = this.readArg();
				int count = GameCore.ownTeam.getCount(type, itemId);
				// equipped items count as owned
				for (int i = 0; i < GameCore.ownTeam.memberCount; ++i) {
					final Item[] equippedItems = ((Hero)((Faction)GameCore.ownTeam).members[i]).getEquippedItems();
					for (int j = 0; j < equippedItems.length; ++j) {
						if (equippedItems[j] != null && equippedItems[j].id == itemId) {
							++count;
						}
					}
				}
				GameCore.statTable[slot] = ((count >= this.readArg()) ? 1 : 0);
				break;
			}
			// Type 0 is equipment, 1 items, 2 money. A negative amount removes, and stores 0 when
			// not enough is held; money short of the cost also shows a message and may offer a
			// purchase. The target is read after the three arguments, and unknown types throw.
			case 0x34: {
				final int type = this.readArg();
				final int itemId = this.readArg();
				final int amount = this.readArg();
				this.readCodeByte();
				final int slot = this.readCodeByte();
				boolean success = true;
				switch (type) {
					case 0: {
						if (amount < 0) {
							success = GameCore.ownTeam.consumeEquip(itemId, -amount);
							break;
						}
						GameCore.ownTeam.addEquip((short)itemId, (short)0, amount);
						break;
					}
					case 1: {
						if (amount < 0) {
							success = GameCore.ownTeam.removeItem(itemId, -amount);
							break;
						}
						GameCore.ownTeam.addItemCount(itemId, amount);
						break;
					}
					case 2: {
						if (amount < 0 && GameCore.ownTeam.money < -amount) {
							GameMenu.showMessage("Thi\u1ebfu ti\u1ec1n", 3, 20, false);
							if (GameCore.bonusHealFlag) {
								GameMenu.offerPurchase(2);
							}
							success = false;
							break;
						}
						GameCore.ownTeam.money += amount;
						success = true;
						break;
					}
					default: {
						throw new IllegalArgumentException(new StringBuffer().append("ACTION_ADD_ITEM action error. type = ").append(type).toString());
					}
				}
				GameCore.statTable[slot] = (success ? 1 : 0);
				break;
			}
			// Removes everything counted for the item: for types 0 and 1 the whole current count
			// is consumed. Unknown types throw.
			case 0x35: {
				final int type = this.readArg();
				final int itemId = this.readArg();
				final int count = GameCore.ownTeam.getCount(type, itemId);
				switch (type) {
					case 0: {
						GameCore.ownTeam.consumeEquip(itemId, count);
						break;
					}
					case 1: {
						GameCore.ownTeam.removeItem(itemId, count);
						break;
					}
					case 2: {
						if (count < 0 && GameCore.ownTeam.money < -count) {
							GameMenu.showMessage("Thi\u1ebfu ti\u1ec1n", 3, 20, false);
							if (GameCore.bonusHealFlag) {
								GameMenu.offerPurchase(2);
							}
							break;
						}
						GameCore.ownTeam.money += count;
						break;
					}
					default: {
						throw new IllegalArgumentException(new StringBuffer().append("ACTION_ADD_ITEM action error. type = ").append(type).toString());
					}
				}
				break;
			}
			case 0x36: {
				final int member = this.readArg();
				// Experience is scaled by speedLevel. A non-positive result for a specific member
				// clears that member's experience instead; member -1 gives experience to every
				// member with alive set.
				final int experience = this.readArg() * GameCore.speedLevel;
				if (experience <= 0 && member != -1) {
					((Faction)GameCore.ownTeam).members[member].experience = 0;
					break;
				}
				switch (member) {
					case -1: {
						for (int i = 0; i < GameCore.ownTeam.memberCount; ++i) {
							if (((Faction)GameCore.ownTeam).members[i].alive) {
								((Hero)((Faction)GameCore.ownTeam).members[i]).gainExperience(experience);
							}
						}
						break;
					}
					default: {
						if (((Faction)GameCore.ownTeam).members[member].alive) {
							((Hero)((Faction)GameCore.ownTeam).members[member]).gainExperience(experience);
						}
						break;
					}
				}
				break;
			}
			case 0x37: {
				this.readCodeByte();
				this.readCodeByte();
				((Hero)((Faction)GameCore.ownTeam).members[this.readArg()]).addRelation((short)this.readArg());
				break;
			}
			case 0x38: {
				this.readArg();
				this.readArg();
				GameMenu.showPopup("N\u1ebfu kh\u00f4ng c\u00f3 t\u00ednh n\u0103ng n\u00e0y\uff01", 3, 20, true, false);
				break;
			}
			// Runs a battle and stores 1 unless it ended with result 1. Afterwards every member is
			// revived and restored, whatever the outcome.
			case 0x39: {
				this.readCodeByte();
				final int slot = this.readCodeByte();
				final int groupId = this.readArg();
				final boolean retreatAllowed = this.readArg() == 1;
				final int unusedFlag = (this.readArg() == 1) ? 1 : 0;
				GameCore.statTable[slot] = (this.runChapter(groupId, retreatAllowed, false) ? 1 : 0);
				for (int i = 0; i < GameCore.ownTeam.memberCount; ++i) {
					((Faction)GameCore.ownTeam).members[i].alive = true;
					((Hero)((Faction)GameCore.ownTeam).members[i]).restoreStats();
				}
				break;
			}
			case 0x3A: {
				GameCore.difficulty = this.readArg();
				break;
			}
			case 0x3B: {
				GameCore.currentMission = this.strings[this.readArg()];
				break;
			}
			case 0x3C: {
				for (int i = 0; i < GameCore.ownTeam.memberCount; ++i) {
					((Faction)GameCore.ownTeam).members[i].alive = true;
					((Hero)((Faction)GameCore.ownTeam).members[i]).restoreStats();
				}
				break;
			}
			// The party follow chain is rebuilt after each membership change.
			case 0x3D: {
				GameCore.ownTeam.addMember((short)this.readArg());
				this.refreshParty();
				break;
			}
			case 0x3E: {
				GameCore.ownTeam.removeMember((short)this.readArg());
				this.refreshParty();
				break;
			}
			case 0x3F: {
				this.readCodeByte();
				final int slot = this.readCodeByte();
				GameCore.statTable[slot] = (this.checkIntro() ? 1 : 0);
				break;
			}
			case 0x40: {
				this.readCodeByte();
				final int slot = this.readCodeByte();
				GameCore.statTable[slot] = (this.checkSkillUnlock(true) ? 1 : 0);
				break;
			}
			case 0x41: {
				if (this.readArg() == 0) {
					this.setSpritesVisible(false);
					break;
				}
				this.setSpritesVisible(true);
				break;
			}
			// A negative amount is applied only when it is affordable: money 50 with amount -80
			// stores 0 and leaves money at 50. Positive amounts always succeed.
			case 0x42: {
				this.readCodeByte();
				final int slot = this.readCodeByte();
				final int amount = this.readArg();
				if (amount < 0) {
					if (GameCore.ownTeam.money < Math.abs(amount)) {
						GameCore.statTable[slot] = 0;
						break;
					}
					GameCore.ownTeam.money += amount;
					GameCore.statTable[slot] = 1;
					break;
				}
				GameCore.ownTeam.money += amount;
				GameCore.statTable[slot] = 1;
				break;
			}
			case 0x43: {
				GameMenu.playEvent(this.readArg(), this.readArg());
				break;
			}
			case 0x45: {
				final String text = this.strings[this.readArg()];
				break;
			}
			// Shows the sound prompt, then resumes or stops music according to the resulting
			// musicOn.
			case 0x46: {
				GameCore.showSoundPrompt();
				if (GameCore.musicOn) {
					MathUtil.resumeMusic();
					break;
				}
				MathUtil.stopMusic();
				break;
			}
			case 0x47: {
				this.readCodeByte();
				final int slot = this.readCodeByte();
				final int cost = this.readArg();
				final int experience = this.readArg();
				final int groupId = this.readArg();
				GameCore.statTable[slot] = (this.challengeReward(cost, experience, groupId) ? 1 : 0);
				break;
			}
			case 0x48: {
				this.readCodeByte();
				this.readCodeByte();
				final String text = this.strings[this.readArg()];
				this.readArg();
				throw new IllegalArgumentException("ACTION_BUY_SMS action error. not use.");
			}
			case 0x4A: {
				final int mode = this.readArg();
				final String text = this.strings[this.readArg()];
				this.readArg();
				GameMenu.showNotice(text, mode);
				break;
			}
			case 0x4D: {
				this.readArg();
				break;
			}
			// Puts the player and up to two actors up its leader chain back at their saved
			// positions with zero velocity, then clears the keys. Nothing happens without a
			// player.
			case 0x53: {
				this.readArg();
				this.readArg();
				if (this.playerSprite != null) {
					this.playerSprite.restorePosition();
					this.playerSprite.velocityX = 0;
					this.playerSprite.velocityY = 0;
					if (this.playerSprite.leader != null) {
						this.playerSprite.leader.restorePosition();
						this.playerSprite.leader.velocityX = 0;
						this.playerSprite.leader.velocityY = 0;
						if (this.playerSprite.leader.leader != null) {
							this.playerSprite.leader.leader.restorePosition();
							this.playerSprite.leader.leader.velocityX = 0;
							this.playerSprite.leader.leader.velocityY = 0;
						}
					}
					Graphics.resetKeys();
				}
				break;
			}
			// Shows and activates every flag 0x800 actor and resets its parameter 0.
			case 0x54: {
				this.readArg();
				for (int i = 0; i < this.spriteCount; ++i) {
					if ((this.sprites[i].flags & 0x800) != 0x0) {
						this.sprites[i].visible = true;
						this.sprites[i].active = true;
						this.sprites[i].parameters[0] = 0;
					}
				}
				break;
			}
			case 0x55: {
				GameCore.setGameComplete();
				this.showNoticeAndReturnToTitle(this.strings[this.readArg()]);
				break;
			}
			// Argument 1 sets speed 8 with hit box (-8, -15, 7, 0), and any other value sets speed
			// 6 with hit box (-1, -6, 1, -5). Requires a player.
			case 92: {
				if (this.readArg() == 1) {
					this.playerSprite.speed = 8;
					this.playerSprite.hitBox[0] = -8;
					this.playerSprite.hitBox[1] = -15;
					this.playerSprite.hitBox[2] = 7;
					this.playerSprite.hitBox[3] = 0;
					break;
				}
				this.playerSprite.speed = 6;
				this.playerSprite.hitBox[0] = -1;
				this.playerSprite.hitBox[1] = -6;
				this.playerSprite.hitBox[2] = 1;
				this.playerSprite.hitBox[3] = -5;
				break;
			}
			// Mode 0 adds the string to the log and mode 1 removes it; other modes do nothing.
			case 93: {
				final String text = GameCore.currentStage.strings[this.readArg()];
				final int mode = this.readArg();
				if (mode == 0) {
					GameMenu.addLog(text);
					break;
				}
				if (mode == 1) {
					GameMenu.removeLog(text);
				}
				break;
			}
			// Only the first member with typeId decides. If that member is below minLevel the
			// result is 0, even when a later match would qualify.
			case 94: {
				final int typeId = this.readArg();
				final int minLevel = this.readArg();
				this.readCodeByte();
				final int slot = this.readCodeByte();
				boolean reached = false;
				for (int i = 0; i < GameCore.ownTeam.memberCount; ++i) {
					final Hero hero = (Hero)((Faction)GameCore.ownTeam).members[i];
					if (hero.typeId == typeId) {
						if (hero.level >= minLevel) {
							reached = true;
							break;
						}
						reached = false;
						break;
					}
				}
				GameCore.statTable[slot] = (reached ? 1 : 0);
				break;
			}
			// Mode 0 stores 1 when bonusHealFlag is already set, otherwise the result of offering
			// purchase 6. Other modes leave the slot unchanged.
			case 95: {
				final int mode = this.readArg();
				this.readCodeByte();
				final int slot = this.readCodeByte();
				if (mode == 0) {
					if (!GameCore.bonusHealFlag) {
						GameCore.statTable[slot] = (GameMenu.offerPurchase(6) ? 1 : 0);
						break;
					}
					GameCore.statTable[slot] = 1;
				}
				break;
			}
			case 96: {
				this.updateSpritesLight();
				this.updateFrame();
				GameMenu.showDialog(this.readArg(), this.readArg(), this.strings[this.readArg()], this.strings[this.readArg()], -1, -1);
				break;
			}
			// Vertical placement priority is top, bottom, centre, then customY. Centre on a
			// 320-pixel canvas with a 100-pixel image gives (320 - 100) >> 1 = 110, since
			// subtraction binds before the shift. The sprite's y is then offset by the image's
			// top.
			case 97: {
				this.dialogOpen = true;
				final String imageName = this.strings[this.readArg()];
				this.dialogImage = MathUtil.loadImage(new StringBuffer().append("/").append(imageName).append(".png").toString());
				this.dialogClearScreen = (this.readArg() == 1);
				final boolean alignTop = this.readArg() == 1;
				final boolean alignBottom = this.readArg() == 1;
				final boolean alignCenter = this.readArg() == 1;
				final int customY = this.readArg();
				this.dialogFlipX = (this.readArg() == 1);
				this.dialogFlipY = (this.readArg() == 1);
				final String spriteName = this.strings[this.readArg()];
				this.dialogSprite = new Actor(new StringBuffer().append("/").append(spriteName).toString(), 0, true);
				this.dialogSpriteAction = this.readArg();
				this.dialogLoop = (this.readArg() == 1);
				this.dialogSpriteX = this.readArg();
				this.dialogSpriteY = this.readArg();
				this.dialogSprite.setAction(this.dialogSpriteAction, true);
				this.dialogSprite.loop = this.dialogLoop;
				if (alignTop) {
					this.dialogY = 0;
				}
				else if (alignBottom) {
					this.dialogY = Graphics.getCanvasHeight() - this.dialogImage.getHeight();
				}
				else if (alignCenter) {
					this.dialogY = Graphics.getCanvasHeight() - this.dialogImage.getHeight() >> 1;
				}
				else {
					this.dialogY = customY;
				}
				this.dialogSpriteY += this.dialogY;
				this.dialogSprite.posX = this.dialogSpriteX;
				this.dialogSprite.posY = this.dialogSpriteY;
				break;
			}
			// Closes the overlay and releases its sprite, reading and ignoring one argument.
			// Requires an earlier op 97, which created the sprite.
			case 98: {
				this.dialogOpen = false;
				this.readArg();
				this.dialogImage = null;
				this.dialogSprite.release();
				MathUtil.gcPause(100);
				break;
			}
			case 0x63: {
				this.speedVisible = true;
				this.speedImage = MathUtil.loadImage("/speedImg.png");
				break;
			}
			case 0x64: {
				this.speedVisible = false;
				this.speedImage = null;
				this.speedTimer = 0;
				MathUtil.gcPause(100);
				break;
			}
			case 0x65: {
				this.updateHover();
				break;
			}
			// Plays the effect at the canvas centre over the scene until its animation ends, for
			// at most its total duration plus five frames.
			case 0x66: {
				final Actor effect = new Actor("/a_bloodKill", 0, true);
				effect.posX = Graphics.getCanvasWidth() >> 1;
				effect.posY = Graphics.getCanvasHeight() >> 1;
				effect.flipped = true;
				effect.setAction(0, false);
				for (int remaining = effect.totalDuration(); remaining > -5 && !effect.animationEnded; --remaining) {
					GameCore.beginFrame();
					this.updateFrame();
					effect.draw(0, 0);
					effect.advanceFrame();
					GameCore.endFrame();
				}
				MathUtil.gcPause(50);
				break;
			}
			// Sets the member's level, recalculates its stats and resets its HP.
			case 0x67: {
				final int member = this.readArg();
				final int state = this.readArg();
				((Hero)((Faction)GameCore.ownTeam).members[member]).setLevel(state);
				((Hero)((Faction)GameCore.ownTeam).members[member]).recalculate(0);
				((Hero)((Faction)GameCore.ownTeam).members[member]).resetHp();
				break;
			}
			case 0x68: {
				((Hero)((Faction)GameCore.ownTeam).members[this.readArg()]).removeRelation((short)this.readArg());
				break;
			}
			case 0x69: {
				GameMenu.showSummary(true);
				break;
			}
			// The index is offset by GameCore.rewardThresholds.length. An already set flag returns
			// without refreshing the stories.
			case 0x6A: {
				final int index = this.readArg() + GameCore.rewardThresholds.length;
				if (GameMenu.unlockedFlags[index] > 0) {
					return;
				}
				GameMenu.unlockedFlags[index] = 1;
				GameMenu.updateUnlockedStories((Hero)((Faction)GameCore.ownTeam).members[0]);
				break;
			}
			// Mode 0 equips itemId in the slot only when it appears in the team's equipIds; mode 1
			// removes the current item if there is one.
			case 0x6B: {
				final int member = this.readArg();
				final int mode = this.readArg();
				final int itemId = this.readArg();
				final int slotIndex = this.readArg();
				final Hero hero = (Hero)((Faction)GameCore.ownTeam).members[member];
				final Item current = GameMenu.getEquipped(hero, Hero.equipSlotOrder[slotIndex]);
				Item replacement = null;
				for (int i = 0; i < GameCore.ownTeam.equipIds.length; ++i) {
					if (GameCore.ownTeam.equipIds[i] == itemId) {
						replacement = DataTables.loadEntry(0, itemId);
						break;
					}
				}
				if (mode == 0 && replacement != null) {
					hero.replaceEquip(Hero.equipSlotOrder[slotIndex], current, replacement);
					break;
				}
				if (mode == 1 && current != null) {
					hero.replaceEquip(Hero.equipSlotOrder[slotIndex], current, null);
				}
				break;
			}
			// Rebuilds GameMenu.heroes, then stores 1 when the member's item in equipSlot has id
			// itemId, else 0.
			case 0x6C: {
				final int member = this.readArg();
				final int equipSlot = this.readArg();
				final int itemId = this.readArg();
				this.readCodeByte();
				final int slot = this.readCodeByte();
				GameMenu.heroes = new Hero[GameCore.ownTeam.memberCount];
				for (int i = 0; i < GameMenu.heroes.length; ++i) {
					GameMenu.heroes[i] = null;
					GameMenu.heroes[i] = (Hero)((Faction)GameCore.ownTeam).members[i];
				}
				final Item item = GameMenu.heroes[member].getEquippedItem(equipSlot);
				GameCore.statTable[slot] = 0;
				if (item != null) {
					GameCore.statTable[slot] = ((item.id == itemId) ? 1 : 0);
					break;
				}
				GameCore.statTable[slot] = 0;
				break;
			}
			case 0x6D: {
				GameCore.autoSave();
				break;
			}
			// Unknown op codes read no operands.
			default: {
				break;
			}
		}
	}

	/**
	 * Runs a battle against unit group groupId and blocks until it ends. Scene images are unloaded
	 * first and reloaded afterwards, and music switches to track 2 for the battle and back to
	 * track 1. Returns false only when battleResult is 1.
	 */
	public boolean runChapter(final int groupId, final boolean retreatAllowed, final boolean musicOn) {
		this.waitFrames(5, 0);
		GameCore.loadBigMenuImages();
		GameCore.showTip(3);
		this.unloadImages();
		GameCore.showTip(5);
		GameCore.clearImageCache();
		GameCore.showTip(10);
		UnitGroupLoader.initPendingLog();
		GameCore.showTip(15);
		if (GameCore.musicOn) {
			MathUtil.playMusic(2, true);
		}
		UiPainter.loadAllImages();
		GameMenu.swapPartyForSelect();
		GameCore.showTip(30);
		final UnitGroupLoader unitGroupLoader = new UnitGroupLoader(groupId);
		final WeaponUnit[] units = GameCore.loadMonsters(MathUtil.collectIds(unitGroupLoader.memberIds, true));
		GameCore.showTip(45);
		System.out.println(new StringBuffer().append("et.mateid.length=").append(unitGroupLoader.memberIds.length).append(",et.mates.length=").append(((Faction)unitGroupLoader).members.length).toString());
		// units is indexed by member id; each group member takes duplicate() of its entry.
		for (int i = 0; i < unitGroupLoader.memberIds.length; ++i) {
			((Faction)unitGroupLoader).members[i] = (WeaponUnit)units[unitGroupLoader.memberIds[i]].duplicate();
		}
		GameCore.showTip(50);
		BattleController.retreatAllowed = retreatAllowed;
		BattleController.musicOn = musicOn;
		final BattleController battleController = new BattleController(unitGroupLoader);
		GameCore.showTip(60);
		// An exception during init is swallowed, and the battle still runs.
		try {
			battleController.init();
		}
		catch (Throwable t) {}
		GameCore.showTip(100);
		GameCore.releaseBigMenuImages();
		battleController.runBattle();
		GameCore.loadBigMenuImages();
		GameCore.showTip(6);
		battleController.release();
		GameCore.showTip(30);
		final int battleResult = battleController.battleResult;
		// Clearing BattleController.instance matters here, because drawSkillButtons and
		// drawSpeedImage test it.
		BattleController.instance = null;
		BattleController.pendingAction = null;
		BattleController.nextAction = null;
		GameCore.showTip(36);
		UiPainter.unloadAllImages();
		GameCore.showTip(45);
		GameMenu.restoreParty();
		GameCore.showTip(58);
		UnitGroupLoader.flushPendingLog();
		GameCore.showTip(65);
		GameCore.showTip(80);
		this.reloadImages();
		GameCore.showTip(99);
		if (GameCore.musicOn) {
			MathUtil.playMusic(1, true);
		}
		GameCore.showTip(100);
		GameCore.releaseBigMenuImages();
		return battleResult != 1;
	}

	/**
	 * Op 0 adds, 1 subtracts, 2 multiplies and 3 divides with truncation, so 7 / 2 gives 3.
	 * Unknown ops add.
	 */
	public int calcOp(final int left, final int op, final int right) {
		switch (op) {
			case 0: {
				return left + right;
			}
			case 1: {
				return left - right;
			}
			case 2: {
				return left * right;
			}
			case 3: {
				return left / right;
			}
			default: {
				return left + right;
			}
		}
	}

	/**
	 * Only the given actor moves, because updateSpritesLight animates the others without running
	 * their behaviour.
	 */
	public void waitSpriteFlag(final Actor actor) {
		while (actor.getFlag(1024)) {
			GameCore.beginFrame();
			actor.update();
			this.updateSpritesLight();
			this.updateFrame();
			GameCore.endFrame();
		}
	}

	/**
	 * Blocks until the actor's animation ends, keeping other actors animated.
	 */
	public void waitSpriteDone(final Actor actor) {
		while (!actor.animationEnded) {
			GameCore.beginFrame();
			this.updateSpritesLight();
			this.updateFrame();
			GameCore.endFrame();
		}
	}

	/**
	 * Slides the actor's sprite in from the side over a red bar, jolts it, then holds for 800 ms.
	 * Example without flip, view 240 and hit box x from -20 to 20: start -20, target 120 - 40 / 2
	 * = 100; steps of 16, 24, 32, 32, 32 reach -4, 20, 52, 84, 116, which is clamped to 100.
	 */
	public void showSpriteEffect(final int index) {
		final boolean flipX = this.sprites[index].flipX;
		int x = flipX ? this.viewWidth - this.sprites[index].hitBox[0] : 0 - this.sprites[index].hitBox[2];
		final int y = this.viewHeight / 2 + (this.sprites[index].hitBox[3] - this.sprites[index].hitBox[1]) / 2;
		final int targetX = this.viewWidth / 2 + (flipX ? 1 : -1) * (this.sprites[index].hitBox[2] - this.sprites[index].hitBox[0]) / 2;
		final int barHeight = 40;
		int step = 16;
		boolean sliding = true;
		while (sliding) {
			GameCore.beginFrame();
			this.fadeBar(barHeight);
			x += (flipX ? -1 : 1) * step;
			step += 8;
			step = Math.min(step, 32);
			if (x >= targetX && !flipX || x <= targetX && flipX) {
				x = targetX;
				sliding = false;
			}
			this.sprites[index].sprite.drawFrame(x, y, this.sprites[index].flipX, this.sprites[index].flipY, this.sprites[index].frameData);
			this.sprites[index].advanceFrame();
			GameCore.endFrame();
		}
		// short shake after arriving
		for (int i = 0; i < 3; ++i) {
			GameCore.beginFrame();
			this.fadeBar(barHeight);
			// Moves 2 pixels one way, then back, then forward again (+2, -2, +2 relative to
			// facing).
			x += (flipX ? -1 : 1) * 2 * (((i & 0x1) == 0x0) ? 1 : -1);
			this.sprites[index].sprite.drawFrame(x, y, this.sprites[index].flipX, this.sprites[index].flipY, this.sprites[index].frameData);
			this.sprites[index].advanceFrame();
			GameCore.endFrame();
		}
		GameCore.busyWaitMillis(800L);
	}

	/**
	 * Example: view height 200 and height 40 fill rows 80 to 119 with stripes 1 to 5 pixels high;
	 * the last stripe is cut to end at row 120.
	 */
	private void fadeBar(final int height) {
		int y = (this.viewHeight - height) / 2;
		final int green = 0;
		final int blue = 0;
		int band;
		// random red stripes filling a centered bar
		for (int left = height; left > 0; left -= band) {
			Graphics.setRgbColor(MathUtil.randomRange(100, 255), green, blue);
			band = MathUtil.randomRange(1, 5);
			if (y + band > (this.viewHeight - height) / 2 + height) {
				band = (this.viewHeight - height) / 2 + height - y;
			}
			Graphics.fillRectRaw(0, y, this.viewWidth, band);
			y += band;
		}
	}

	/**
	 * Replays the actor's current action from its start, centred on black, then flashes seven
	 * frames.
	 */
	public void playSpriteAnim(final int index, final int color) {
		final int centerX = this.viewWidth / 2;
		final int centerY = this.viewHeight / 2;
		this.sprites[index].setAction(this.sprites[index].actionId, true);
		while (!this.sprites[index].animationEnded) {
			GameCore.beginFrame();
			Graphics.setColor(0);
			Graphics.fillRectRaw(0, 0, this.viewWidth, this.viewHeight);
			this.sprites[index].sprite.drawFrame(centerX, centerY, this.sprites[index].flipX, this.sprites[index].flipY, this.sprites[index].frameData);
			this.sprites[index].advanceFrame();
			GameCore.endFrame();
		}
		this.waitFrames(7, color);
	}

	/**
	 * Even frames are black and odd frames colorOf(color), so seven frames give four black and
	 * three coloured.
	 */
	public void waitFrames(final int frames, final int color) {
		for (int i = 0; i < frames; ++i) {
			GameCore.beginFrame();
			Graphics.setColor((i & 0x1) == 0x0 ? 0 : this.colorOf(color));
			Graphics.fillRectRaw(0, 0, this.viewWidth, this.viewHeight);
			GameCore.endFrame();
		}
	}

	/**
	 * Only mode 0 animates. With closing false, black grows from the left in 25-pixel steps with
	 * two trailing strips, and bit 0x1 then keeps the view black. With closing true, the bit is
	 * cleared and the black recedes from the right. Example: a 240-pixel view gives x 0, 25, ...,
	 * 250, eleven frames, stopping once x passes 265.
	 */
	public void fadeScreen(boolean closing, final int mode) {
		int x = 0;
		final int minX = -25;
		if (mode == 0) {
			final int maxX = this.viewWidth + 25;
			if (closing) {
				this.effectFlags &= ~1;
				x = maxX;
			}
			while (x >= -25 && x <= maxX) {
				this.updateFrame();
				Graphics.setColor(0);
				Graphics.fillRectRaw(0, 0, x, Graphics.getCanvasHeight());
				Graphics.fillRectRaw(x + 6, 0, 18, Graphics.getCanvasHeight());
				Graphics.fillRectRaw(x + 6 + 18 + 16, 0, 8, Graphics.getCanvasHeight());
				if (closing) {
					x -= 25;
				}
				else {
					x += 25;
				}
				Graphics.repaintNow();
				GameCore.busyWaitMillis(60L);
			}
			if (!closing) {
				this.effectsActive = true;
				this.effectFlags |= 0x1;
			}
		}
	}

	/**
	 * 0 gives white (0xFFFFFF), 1 red (0xFF0000), and anything else black.
	 */
	public int colorOf(final int index) {
		if (index == 0) {
			return 16777215;
		}
		if (index == 1) {
			return 16711680;
		}
		if (index == 2) {
			return 0;
		}
		return 0;
	}

	/**
	 * A pending action from GameCore is applied once and then cleared. In Actor.state 2 the player
	 * goes to the flying layer with direction 8; otherwise its tile effect is applied. Trigger 0
	 * runs last.
	 */
	public void prepareLevel() {
		this.reloadImages();
		GameCore.showTip(100);
		GameCore.releaseBigMenuImages();
		if (this.playerSprite != null) {
			if (GameCore.pendingActionId != -1) {
				this.playerSprite.setAction(GameCore.pendingActionId, true);
				GameCore.pendingActionId = -1;
			}
			if (Actor.state == 2) {
				this.playerSprite.direction = 8;
				this.playerSprite.spriteLayer = Actor.flyingLayer;
			}
			else {
				this.playerSprite.applyTileEffect();
			}
		}
		this.runTrigger(0);
	}

	/**
	 * One frame is drawn before the music starts and trigger 1 runs, so trigger output appears
	 * over the scene. Stage 0 plays track 0 and other stages play track 1.
	 */
	public void enterLevel() {
		GameCore.beginFrame();
		this.updateFrame();
		GameCore.endFrame();
		if (GameCore.musicOn) {
			if (GameCore.stageId == 0) {
				MathUtil.playMusic(0, true);
			}
			else {
				MathUtil.playMusic(1, true);
			}
		}
		this.runTrigger(1);
	}

	public void runEndScript() {
		this.runTrigger(2);
	}

	/**
	 * Only one of the menu and skill keys is handled per frame, in the order listed. The action
	 * key is checked separately and runs trigger 8.
	 */
	public void handleInput() {
		if (Graphics.isKeyPressed(4096)) {
			GameMenu.openPauseMenu(this);
			Graphics.resetKeys();
		}
		else if (Graphics.isKeyPressed(8192)) {
			GameMenu.openRoleMenu();
			Graphics.resetKeys();
		}
		else if (Graphics.isKeyPressed(32)) {
			Graphics.centerOffset();
			UiPainter.loadImages(false, 2);
			GameMenu.showMissionLog();
			UiPainter.releaseImages(2);
			Graphics.resetKeys();
			Graphics.resetOffset();
		}
		else if (Graphics.isKeyPressed(8)) {
			// Requires a player sprite.
			this.playerSprite.trySkill(false);
			Graphics.resetKeys();
		}
		else if (Graphics.isKeyPressed(2)) {
			GameMenu.updateUnlockedStories((Hero)((Faction)GameCore.ownTeam).members[0]);
			GameMenu.showStories();
		}
		else if (Graphics.isKeyPressed(128)) {
			GameMenu.runSkillUpgrade();
		}
		if (Graphics.isActionPressed()) {
			this.runTrigger(8);
		}
	}

	/**
	 * Runs trigger 3 once per updateSprites call.
	 */
	public void runUpdateTrigger() {
		this.runTrigger(3);
	}

	/**
	 * memberIds lists party sprite indexes: {2, 0, 1} makes partySprites[2] the player, [0]
	 * follows [2] and [1] follows [0]. Leaders are cleared first so dropped members stop
	 * following.
	 */
	public void refreshParty() {
		Actor actor = null;
		final short[] order = new short[GameCore.ownTeam.memberCount];
		MathUtil.arrayCopy(GameCore.ownTeam.memberIds, 0, order, 0, order.length);
		for (int i = 0; i < this.partySprites.length; ++i) {
			if (this.partySprites[i] != null) {
				this.partySprites[i].leader = null;
			}
		}
		// the first member leads, the others follow the one before them
		for (int j = 0; j < order.length; ++j) {
			if (this.partySprites[order[j]] != null) {
				if (j == 0) {
					this.playerSprite = this.partySprites[order[j]];
					this.playerSprite.leader = null;
					// The focus follows the new leader, so the camera tracks it.
					this.focusSprite = this.playerSprite;
					actor = this.playerSprite;
				}
				else {
					// Members without a party sprite are skipped, and the next member follows the
					// last actor that was placed.
					this.partySprites[order[j]].followActor(actor);
					actor = this.partySprites[order[j]];
				}
				actor.visible = true;
				actor.onScreen = true;
			}
		}
	}

	public void showNoticeAndReturnToTitle(final String text) {
		GameMenu.showNotice(text, 2);
		GameCore.startStage(0, -1, -1, -1);
	}

	/**
	 * Returns true at once when the skill was already bought. A successful unlock shows a message,
	 * marks event three and writes record 7.
	 */
	public boolean checkIntro() {
		if (GameCore.purchasedSkill) {
			return true;
		}
		if (GameMenu.tryUnlock(8)) {
			GameCore.purchasedSkill = true;
			GameMenu.showMessage("Xin ch\u00fac m\u1eebng \u0111\u1ec3 hi\u1ec3u Miaoshoukongkong", 3, 15, false);
			GameCore.markEventThree();
			GameCore.writeRecord(7);
			return true;
		}
		GameMenu.showMessage("M\u1ed9t s\u1ed1 \u0111i\u1ec1u kh\u00f4ng c\u00f2n m\u1ea5t t\u00edch", 3, 15, false);
		return false;
	}

	/**
	 * Returns true without prompting when musicDisabled is set or the stage has effect bit 0x40.
	 * Otherwise it offers purchase 3 when interactive; when not interactive it only shows a
	 * message and returns false.
	 */
	public boolean checkSkillUnlock(final boolean interactive) {
		if (!GameCore.musicDisabled && (GameCore.currentStage.effectFlags & 0x40) == 0x0) {
			if (interactive) {
				if (GameMenu.offerPurchase(3)) {
					GameMenu.showMessage("Xin ch\u00fac m\u1eebng \u0111\u1ec3 th\u1ea5u hi\u1ec3u nh\u1eefng k\u1ef9 n\u0103ng bay", 3, 15, false);
					GameCore.writeRecord(7);
					return true;
				}
				GameMenu.showMessage("C\u0169ng r\u1ea5t t\u1ed1t xu\u1ed1ng tr\u00e1i \u0111\u1ea5t", 3, 15, false);
				return false;
			}
			if (GameCore.bonusHealFlag) {
				GameMenu.showMessage("M\u1edf tr\u00ecnh \u0111\u01a1n h\u1ec7 th\u1ed1ng c\u00e1c k\u1ef9 n\u0103ng bay.", 3, 15, false);
			}
			else {
				GameMenu.showMessage("B\u1edfi v\u00ec c\u00e2u chuy\u1ec7n nhu c\u1ea7u, t\u00ednh n\u0103ng n\u00e0y t\u1ea1m th\u1eddi \u0111\u00f3ng c\u1eeda", 3, 15, false);
			}
			return false;
		}
		return true;
	}

	/**
	 * Asks before spending, and declining skips spendMoney because && short-circuits. On
	 * acceptance every member gains experience times speedLevel before the battle, whatever its
	 * outcome: 50 with speedLevel 2 gives 100.
	 */
	public boolean challengeReward(final int cost, final int experience, final int groupId) {
		final int total = experience * GameCore.speedLevel;
		boolean accepted = false;
		final StringBuffer sb = new StringBuffer("Ti\u00eau");
		sb.append(cost).append("Ag th\u00e1ch th\u1ee9c, sau khi chi\u1ebfn th\u1eafng \u0111\u01b0\u1ee3c").append(total).append("\u0110i\u1ec3m kinh nghi\u1ec7m, l\u00e0 th\u00e1ch th\u1ee9c\uff1f");
		if (GameMenu.confirm(sb.toString()) && GameCore.ownTeam.spendMoney(cost)) {
			for (int i = 0; i < GameCore.ownTeam.memberCount; ++i) {
				((Faction)GameCore.ownTeam).members[i].experience += total;
			}
			this.runChapter(groupId, true, false);
			final StringBuffer sb2 = new StringBuffer();
			sb2.append("Nh\u1eadn to\u00e0n b\u1ed9").append(total).append("Kinh nghi\u1ec7m");
			GameMenu.showPopup(sb2.toString(), 3, 20, true, false);
			accepted = true;
		}
		return accepted;
	}

	/**
	 * Only actors with flag 0x10000 change.
	 */
	public void setSpritesVisible(final boolean visible) {
		for (int i = 0; i < this.spriteCount; ++i) {
			if ((this.sprites[i].flags & 0x10000) != 0x0) {
				this.sprites[i].visible = visible;
			}
		}
	}

	/**
	 * Picks the first actor in index order that has flag 0x20000 and whose condition matches. It
	 * scans the full array, spare null slots included.
	 */
	public void updateHover() {
		this.hoverActive = false;
		for (int i = 0; i < this.sprites.length; ++i) {
			final Actor actor = this.sprites[i];
			if (actor != null && (actor.flags & 0x20000) != 0x0 && actor.matchesCondition()) {
				this.hoveredIndex = i;
				this.hoverActive = true;
				return;
			}
		}
		this.hoveredIndex = -1;
	}

	/**
	 * onScreen is true when the actor's box overlaps the view. At posX 300 with box right 10 and
	 * camera 320, 310 is less than 320, so the actor is off screen. Flag 0x800 actors keep their
	 * own value.
	 */
	public void updateSpriteVisibility() {
		this.updateCamera();
		for (int i = 0; i < this.spriteCount; ++i) {
			final int flags = this.sprites[i].flags;
			if ((flags & 0x800) == 0x0) {
				this.sprites[i].onScreen = (this.sprites[i].posX + this.sprites[i].getBoxRight() >= this.cameraX && this.sprites[i].posX + this.sprites[i].getBoxLeft() <= this.cameraX + this.viewWidth && this.sprites[i].posY + this.sprites[i].getBoxBottom() >= this.cameraY && this.sprites[i].posY + this.sprites[i].getBoxTop() <= this.cameraY + this.viewHeight);
			}
		}
	}

	/**
	 * Actors with no track in the script only animate here; scripted actors are driven by
	 * runSpriteScript.
	 */
	public void advanceUnscriptedSprites(final short[][] script) {
		for (int i = 0; i < this.spriteCount; ++i) {
			if (this.sprites[i].onScreen) {
				boolean scripted = false;
				for (int j = 0; j < script.length; ++j) {
					if (this.sprites[i].layer == script[j][0]) {
						scripted = true;
						break;
					}
				}
				if (!scripted) {
					this.sprites[i].advanceFrame();
				}
			}
		}
	}

	static {
		// The particle pools hold 120 entries, and leafCount 20 uses the first twenty, shared with
		// snow.
		Scene.lowMemory = false;
		Scene.shakeTimer = 0;
		Scene.shakeAmplitude = 0;
		Scene.timerTicks = 0;
		Scene.particleX = new int[120];
		Scene.particleY = new int[120];
		Scene.particleSize = new int[120];
		Scene.particleSpeed = new int[120];
		Scene.particleKind = new byte[120];
		Scene.snowInitialized = false;
		Scene.leafInitialized = false;
		Scene.animationEnabled = true;
		Scene.frameStep = 1;
		Scene.eventCounter = 0;
		Scene.leafCount = 20;
	}
}
