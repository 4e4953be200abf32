import static org.junit.Assert.*;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The start, title, settings, walking, save/load and door jobs played through one running game:
 * each step starts where the one before left it (title → settings → new game → walking → flying →
 * save/load → doors and the ending).
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MapJobsTest {
	/**
	 * Aliases of GameRunner's key codes; the digits ('1', '3', '7', '9') are pressed as plain
	 * chars.
	 */
	static final int UP = GameRunner.UP, DOWN = GameRunner.DOWN, LEFT = GameRunner.LEFT, RIGHT = GameRunner.RIGHT,
			FIRE = GameRunner.FIRE, LSOFT = GameRunner.LEFT_SOFT, RSOFT = GameRunner.RIGHT_SOFT;
	/**
	 * Hero position written to save slot 1 in step07; it is compared with the position after
	 * loading.
	 */
	static int savedX, savedY;

	static void awaitIn(String method) {
		// Up to 10 s for the game thread to be inside the named method.
		GameRunner.await(method, () -> GameRunner.in(method), 10000);
	}

	/** Waits until the menu is open and no timed message runs over it, twice 200 ms apart. */
	static void awaitQuiet(String method) {
		GameRunner.await(method + " idle", () -> {
			if (!GameRunner.in(method) || GameRunner.in("GameMenu.showMessage"))
				return false;
			// A second look after 200 ms catches a message that opens just after the first check,
			// which would otherwise take the next key.
			GameRunner.pause(200);
			return GameRunner.in(method) && !GameRunner.in("GameMenu.showMessage");
		}, 15000);
	}

	static void pressUntil(int key, String what, GameRunner.Condition done) {
		GameRunner.press(key);
		// One press, then up to 20 s for its effect to show, because the key itself is not
		// repeated.
		GameRunner.await(what, done, 20000);
	}

	static Scene stage() {
		return GameCore.currentStage;
	}

	static Actor hero() {
		return GameCore.currentStage.playerSprite;
	}

	/** Holds a direction until the condition holds (checked every 5 ms, well inside a frame). */
	static void walk(int key, GameRunner.Condition until) {
		Graphics canvas = Graphics.getInstance();
		// Held rather than pressed: the hero moves for as long as the key stays down.
		canvas.keyPressed(key);
		try {
			long end = System.currentTimeMillis() + 10000;
			while (!until.holds()) {
				assertTrue("walking with key " + key + " timed out", System.currentTimeMillis() < end);
				GameRunner.pause(5);
			}
		} finally {
			// Released even when the walk times out, so no later step starts with a held key.
			canvas.keyReleased(key);
		}
		// Gives the game time to act on the release before the caller reads positions.
		GameRunner.pause(300);
	}

	/** Waits for the walking state of the given stage, out of every script, menu and dialog. */
	static void awaitMap(int stageId) {
		// Script, trigger and menu states are excluded so the next key goes to the walking hero
		// and not to a dialog.
		GameRunner.await("stage " + stageId, () -> GameCore.stageId == stageId && stage() != null
				&& stage().playerSprite != null && GameRunner.in("Scene.execute") && !GameRunner.in("Scene.runTrigger")
				&& !GameRunner.in("Scene.handleInput"), 20000);
	}

	@Test
	public void step01StartShowsTitleMenu() {
		// Every later step runs in this game, so only step01 starts it.
		GameRunner.start();
		assertEquals(0, GameCore.stageId);
		assertNull("the title has no walker", stage().playerSprite);
		awaitIn("GameMenu.openMenu");
		// the sound prompt was answered "no"
		assertFalse(GameCore.musicOn);
		assertEquals(0, MathUtil.getMusicLevel());
	}

	@Test
	public void step02SettingsMusicAndEffects() {
		GameRunner.press(DOWN);
		// Two steps down from the first entry reach the settings entry.
		GameRunner.press(DOWN);
		GameRunner.press(FIRE);
		awaitIn("GameCore.runSettingsMenu");
		// opening the music player may block the game a while: each key waits for its effect
		assertEquals(0, MathUtil.getMusicLevel());
		// From level 0 the first right press both turns music on and sets level 1.
		pressUntil(RIGHT, "music starts at level 1", () -> GameCore.musicOn && MathUtil.getMusicLevel() == 1);
		pressUntil(RIGHT, "music level 2", () -> MathUtil.getMusicLevel() == 2);
		pressUntil(LEFT, "music level 1", () -> MathUtil.getMusicLevel() == 1);
		pressUntil(LEFT, "music stops", () -> !GameCore.musicOn && MathUtil.getMusicLevel() == 0);
		assertTrue(GameCore.effectsOn);
		// Moves from the music row to the effects row.
		GameRunner.press(DOWN);
		pressUntil(LEFT, "effects off", () -> !GameCore.effectsOn);
		GameRunner.press(RSOFT);
		GameRunner.await("back on the title menu", () -> !GameRunner.in("GameCore.runSettingsMenu"), 5000);
		assertTrue(GameRunner.in("GameMenu.openMenu"));
	}

	@Test
	public void step03NewGameReachesVillage() {
		// a new game rereads record 7, so the effects setting left there comes back
		GameCore.effectsOn = true;
		// The cursor is still on the settings entry, so two steps up return to the first entry.
		GameRunner.press(UP);
		GameRunner.press(UP);
		GameRunner.press(FIRE);
		awaitIn("GameMenu.showDialog");
		assertEquals(1, GameCore.stageId);
		assertEquals("Làng", stage().mapName);
		assertFalse("effects kept in record 7", GameCore.effectsOn);
		// Tile centre x 4*16+8 = 72; y is the tile's bottom pixel, 10*16+15 = 175.
		assertEquals("start tile (4,10)", 4 * 16 + 8, hero().posX);
		assertEquals(10 * 16 + 15, hero().posY);
		// Closes Lan's greeting.
		GameRunner.press(FIRE);
		awaitMap(1);
		assertEquals("Lan joined", 2, GameCore.ownTeam.memberCount);
		assertSame("Lan walks behind the hero", stage().partySprites[1], hero().leader);
	}

	@Test
	public void step04WalkIntoWallStops() {
		Actor hero = hero();
		// 24 = 1*16+8, the centre of column 1.
		walk(LEFT, () -> hero.posX <= 24);
		// Holding 600 ms more shows the wall stops the hero rather than the walk condition.
		GameRunner.hold(LEFT, 600);
		// the hit box (-8..7) ends at the wall tile of column 0
		assertEquals(24, hero.posX);
		// posX - 9 = 15, the last pixel of column 0, just left of the hit box.
		assertEquals(1, stage().tileMap.attributeAt(hero.posX - 9, hero.posY));
		assertEquals(10 * 16 + 15, hero.posY);
	}

	@Test
	public void step05WalkPathFollowerAndCamera() {
		Scene s = stage();
		Actor hero = hero(), lan = s.partySprites[1];
		assertEquals(0, s.cameraX);
		// 12*16+15 = 207, the bottom of row 12; next, 13*16+8 = 216.
		walk(DOWN, () -> hero.posY >= 12 * 16 + 15);
		walk(RIGHT, () -> hero.posX >= 13 * 16 + 8);
		assertEquals(12 * 16 + 15, hero.posY);
		// Within 16 px, one tile, on both axes.
		GameRunner.await("Lan catches up", () -> Math.abs(lan.posX - hero.posX) <= 16
				&& Math.abs(lan.posY - hero.posY) <= 16, 3000);
		assertTrue("Lan moved along", lan.posX > 100 && lan.posY > 175);
		// The camera centres on the hero but stays within 0..maxCamera on each axis.
		GameRunner.await("camera on the hero", () -> s.cameraX == MathUtil.clamp(hero.posX - s.viewWidth / 2, 0, s.maxCameraX)
				&& s.cameraY == MathUtil.clamp(hero.posY - s.viewHeight / 2, 0, s.maxCameraY), 3000);
		assertTrue("camera scrolled", s.cameraX > 0);
	}

	/** The frame loop goes on with more sprites on screen than the first arrays hold, and without a byte table. */
	@Test
	public void step05bSpawnedCopiesAndNoByteTable() {
		// Sorted by name, this runs after step05W ('W' sorts before 'b') and before step06.
		Scene s = stage();
		// the save menu draws no scene: the test thread changes it meanwhile
		GameRunner.press(LSOFT);
		awaitIn("GameMenu.openPauseMenu");
		GameRunner.press(FIRE);
		awaitIn("GameCore.showSaveMenu");
		int room = s.sprites.length;
		Actor[] copies = new Actor[room + 1];
		// room + 1 copies, 4 px apart, need more slots than the first array has.
		for (int i = 0; i < copies.length; i++)
			copies[i] = s.spawnSprite(s.sprites[6], 0, hero().posX - 40 + 4 * i, hero().posY - 48);
		assertTrue("the sprites grew", s.sprites.length > room);
		GameRunner.press(RSOFT);
		GameRunner.press(RSOFT);
		awaitMap(1);
		// The pause between two map checks lets several frames run with the grown array.
		GameRunner.pause(500);
		awaitMap(1);
		// Turned off so the later steps walk without the copies.
		for (int i = 0; i < copies.length; i++)
			copies[i].visible = copies[i].active = false;

		// Kept aside and restored in the finally, so step06 on gets the table back even if a wait
		// fails.
		byte[] byteData = s.byteData;
		GameRunner.press(LSOFT);
		awaitIn("GameMenu.openPauseMenu");
		GameRunner.press(FIRE);
		awaitIn("GameCore.showSaveMenu");
		s.byteData = new byte[0];
		GameRunner.press(RSOFT);
		GameRunner.press(RSOFT);
		try {
			awaitMap(1);
			GameRunner.pause(500);
			awaitMap(1);
		} finally {
			s.byteData = byteData;
		}
	}

	@Test
	public void step06FlyingRefusedUnpaid() {
		// Key 9 asks for flying.
		GameRunner.press('9');
		GameRunner.await("the refusal", () -> GameRunner.in("GameMenu.showMessage") || GameRunner.in("GameMenu.confirm"), 10000);
		// a purchase prompt, if any, is answered yes: only the unpaid billing answer may refuse
		if (GameRunner.in("GameMenu.confirm"))
			GameRunner.press(FIRE);
		awaitMap(1);
		// Walking state and speed are unchanged.
		assertEquals(0, Actor.state);
		assertEquals(8, hero().speed);
		// MenuJobsTest reads this same flag as "flying not unlocked".
		assertFalse(GameCore.musicDisabled);
	}

	@Test
	public void step07SaveMoveLoad() {
		savedX = hero().posX;
		savedY = hero().posY;
		GameRunner.press(LSOFT);
		awaitIn("GameMenu.openPauseMenu");
		GameRunner.press(FIRE);
		awaitIn("GameCore.showSaveMenu");
		GameRunner.press(FIRE); // slot 1 is empty: saved at once
		// Waits until the "saved" message is over, since a key pressed during it goes to the
		// message.
		awaitQuiet("GameCore.showSaveMenu");
		GameRunner.press(RSOFT);
		GameRunner.press(RSOFT);
		awaitMap(1);

		// Moves 40 px from the saved spot so a load that changes nothing would show.
		walk(LEFT, () -> hero().posX <= savedX - 40);
		GameRunner.press(LSOFT);
		awaitIn("GameMenu.openPauseMenu");
		GameRunner.press(FIRE);
		awaitIn("GameCore.showSaveMenu");
		GameRunner.press(FIRE);
		awaitIn("GameMenu.confirm"); // the overwrite question
		GameRunner.press(RSOFT); // no
		awaitQuiet("GameCore.showSaveMenu");
		GameRunner.press(RSOFT);
		awaitQuiet("GameMenu.openPauseMenu");
		// From the save entry, down to the load entry.
		GameRunner.press(DOWN);
		// Kept to recognise the rebuilt stage after loading.
		Scene before = stage();
		GameRunner.press(FIRE); // load
		awaitIn("GameCore.showSaveMenu");
		GameRunner.press(FIRE);
		GameRunner.await("the reloaded stage", () -> stage() != null && stage() != before, 20000);
		awaitMap(1);
		// The first slot is index 0.
		assertEquals(0, GameCore.activeSaveSlot);
		// The refused overwrite left the first save in place.
		assertEquals("position restored, not overwritten", savedX, hero().posX);
		assertEquals(savedY, hero().posY);
	}

	@Test
	public void step08DoorsAndEnding() {
		// door (20,16) at (328, 271): fires within 10 px
		walk(RIGHT, () -> hero().posX >= 322);
		walk(DOWN, () -> GameCore.stageId == 2);
		awaitMap(2);
		assertEquals("Đồi đá", stage().mapName);
		// 3*16+8 = 56.
		assertEquals(3 * 16 + 8, hero().posX);
		// back through the door at (1,5) to the return point (20,14)
		walk(LEFT, () -> GameCore.stageId == 1);
		awaitMap(1);
		// Return point (20,14): x 20*16+8 = 328, y 14*16+15 = 239.
		assertEquals(20 * 16 + 8, hero().posX);
		assertEquals(14 * 16 + 15, hero().posY);
		walk(DOWN, () -> GameCore.stageId == 2);
		awaitMap(2);
		// up to row 3, then east to the stone tablet (11,2)
		walk(UP, () -> hero().posY <= 3 * 16 + 15);
		// 160 = 176 - 16, one tile short of the tablet column's left edge 176.
		walk(RIGHT, () -> hero().posX >= 11 * 16 - 16);
		GameRunner.press(FIRE);
		awaitIn("GameMenu.showDialog");
		GameRunner.press(FIRE);
		awaitIn("GameMenu.confirm");
		GameRunner.press(FIRE);
		awaitIn("GameMenu.showNotice");
		assertTrue(GameCore.gameComplete);
		GameRunner.press(FIRE);
		// The ending sends the game back to the title (stage 0).
		GameRunner.await("the title", () -> GameCore.stageId == 0 && GameRunner.in("GameMenu.openMenu"), 20000);
	}
}
