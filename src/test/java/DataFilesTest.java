/*
 * Checks that the shipped tables, unit records, enemy groups, stage maps, sprite sheets, PNG
 * images and bitmap font all load through the game's own readers and meet the limits the game
 * relies on. The game is started once first, so start-up data, images and the font are available.
 * The first test reloads the three banks and keeps each bank's row count, then uses those counts
 * to bound every id found in monster and group records. The second test builds stages 0 to 2, then
 * checks the standalone and unit sheets, every PNG path written in the sources, and the glyphs of
 * both fonts.
 */
import static org.junit.Assert.*;

import java.io.File;
import java.io.FileReader;
import java.io.BufferedReader;
import java.io.InputStream;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Every table, unit, group, level, sprite sheet, tile map, the bitmap font and every
 * PNG the code names load through the game's own readers (the readers swallow their errors, so
 * the results are checked instead).
 */
public class DataFilesTest {
	/**
	 * GameRunner.start returns at once after its first call, so the game boots only once per JVM
	 * even when other test classes also start it.
	 */
	@BeforeClass
	public static void boot() {
		// Images and the font need the MicroEmulator device; start-up also runs loadGameData.
		GameRunner.start();
	}

	@Test
	public void tablesUnitsAndGroupsLoad() throws Exception {
		String[] files = { "/ArmData.dat", "/ItemData.dat", "/SkillData.dat" };
		int[] rows = new int[3];
		for (int b = 0; b < 3; b++) {
			// The bank as it was before the load; if the same array object is still there
			// afterwards, loadTable did not install a new bank.
			short[][] before = bankShorts(b);
			DataTables.loadTable(files[b], b);
			// A read that fails part-way keeps the old bank and leaves the staging arrays.
			assertNull(files[b] + " stopped part-way", DataTables.stageShorts);
			assertNotSame(files[b], before, bankShorts(b));
			// Kept as the valid id ranges for the checks below: rows[0] bounds equipment drops and
			// the capture reward, rows[1] item drops, and rows[2] skills.
			rows[b] = bankShorts(b).length;
			assertTrue(files[b] + " is empty", rows[b] > 0);
			for (int i = 0; i < rows[b]; i++) {
				Item it = DataTables.loadEntry(b, i);
				String at = files[b] + " row " + i;
				assertEquals(at + ": id = row index", i, it.id);
				assertTrue(at + ": name", it.name.length() > 0);
				if (b == 2)
					assertTrue(at + ": iconData", it.iconData.length > 0);
			}
		}

		// /e: the one start value the shipped table sets (skill upgrades allowed, Hero.checkRequirements)
		assertEquals("/e read", 1, GameCore.statTable[83]);

		// /MonsterIndex.dat + /MonsterData.dat: all at once, and each alone through the index skips
		int count = GameCore.monsterIndex.length;
		WeaponUnit[] monsters = allMonsters();
		assertEquals("monster count = index count", count, monsters.length);
		for (int k = 0; k < count; k++) {
			WeaponUnit m = monsters[k];
			String at = "monster " + k;
			assertNotNull(at, m);
			// Loading a single id has to seek through the index. A matching name shows the read
			// starts at the right record, and a matching last field shows it reads through to the
			// same end.
			WeaponUnit alone = GameCore.loadMonsters(new short[] { (short) k })[k];
			assertEquals(at + " read alone", m.name, alone.name);
			assertEquals(at + " read alone: last field", m.targetIndex2, alone.targetIndex2);
			checkUnit(at, m);
			assertTrue(at + ": tierIndex", m.tierIndex >= 0 && m.tierIndex < 6);
			// Each chance array is paired with an id array (armorIds with weaponIds, accessoryIds
			// with itemIds), so it must have an entry for every id.
			assertTrue(at + ": drop chances", m.armorIds.length >= m.weaponIds.length
					&& m.accessoryIds.length >= m.itemIds.length);
			assertTrue(at + ": skill weights", m.weightTable.length <= m.extraData.length);
			checkIds(at + " item drops", m.weaponIds, rows[1]);
			checkIds(at + " equipment drops", m.itemIds, rows[0]);
			checkIds(at + " skills", m.extraData, rows[2]);
			// -1 is accepted alongside any valid equipment row.
			assertTrue(at + ": capture reward", m.targetIndex2 >= -1 && m.targetIndex2 < rows[0]);
		}

		// /MateData.dat and /OwnTeam.dat (read at start-up)
		assertTrue("mates", GameCore.mates.length >= 2);
		for (int i = 0; i < GameCore.mates.length; i++) {
			Hero h = GameCore.mates[i];
			checkUnit("mate " + i, h);
			assertTrue("mate " + i + ": typeId", h.typeId >= 0 && h.typeId <= 3);
			assertTrue("mate " + i + ": speed", h.rawSpeed != 0);
			for (int k = 0; k < count; k++)
				assertTrue("mate " + i + ": resist for monster " + k, h.elementResist.length > monsters[k].tierIndex);
		}
		Party team = GameCore.ownTeam;
		assertEquals("OwnTeam members", 1, team.memberCount);
		// The team holds the mate object that its member id names, not a separate copy.
		assertSame(GameCore.mates[team.memberIds[0]], team.members[0]);
		assertTrue(((Hero) team.members[0]).playable);

		// /EnemyTeam.dat: every group whose offset lies in the file
		InputStream in = DataFilesTest.class.getResourceAsStream("/EnemyTeam.dat");
		// The file size in bytes, counted one read at a time, so that group offsets can be
		// compared against it.
		int size = 0;
		while (in.read() >= 0)
			size++;
		int g = 0;
		// The loop stops at the first offset that is not below the size, so later offsets are
		// never checked.
		for (; g < GameCore.enemyGroupOffsets.length && GameCore.enemyGroupOffsets[g] < size; g++) {
			UnitGroupLoader group = new UnitGroupLoader(g);
			String at = "group " + g;
			assertTrue(at + ": members " + group.memberCount, group.memberCount >= 1 && group.memberCount <= 5);
			checkIds(at, group.memberIds, count);
			// as Scene.runChapter loads a battle
			WeaponUnit[] units = GameCore.loadMonsters(MathUtil.collectIds(group.memberIds, true));
			for (int m = 0; m < group.memberCount; m++)
				assertNotNull(at + " member " + m, units[group.memberIds[m]]);
		}
		// Groups 0 to 3 must all lie inside the file.
		assertTrue("the levels fight groups 0 and 3", g >= 4);
	}

	@Test
	public void levelsSheetsFontAndImagesLoad() throws Exception {
		for (int id = 0; id <= 2; id++) {
			Scene s = Scene.create(id, Graphics.getCanvasWidth(), Graphics.getCanvasHeight());
			String at = "stage " + id;
			TileMap map = s.tileMap;
			assertNotNull(at + ": tile map", map);
			assertTrue(at + ": triggers", s.triggerScripts != null && s.triggerScripts.length > 0);
			// Number of tiles the tileset holds. For example, a 128×64 image with 16-pixel tiles
			// holds 8 × 4 = 32, and tile bytes read as 0–255 may be at most 32.
			int cells = map.tileset.getWidth() / map.tileWidth * (map.tileset.getHeight() / map.tileHeight);
			assertEquals(at + ": attributes", map.cols * map.rows, map.attributes.length);
			for (int l = 0; l < map.layerCount; l++)
				for (int c = 0; c < map.layers[l].tiles.length; c++)
					assertTrue(at + ": tile in the tileset", (map.layers[l].tiles[c] & 0xFF) <= cells);
			for (int c = 0; c < map.attributes.length; c++)
				assertTrue(at + ": attribute", map.attributes[c] >= 0 && map.attributes[c] <= 2);
			// Layers with a negative timers entry are skipped. The others must load as a sheet
			// named /sp followed by that value.
			for (int i = 0; i < s.layers.length; i++)
				if (s.timers[i] >= 0)
					checkSheet(at + " sheet /sp" + s.timers[i], s.layers[i], 1);
			// Stage 0 has only its map and layer sheets checked.
			if (id == 0)
				continue;
			assertTrue(at + ": actors", s.spriteCount > 0);
			for (int i = 0; i < s.spriteCount; i++)
				assertNotNull(at + ": actor " + i + " sheet", s.sprites[i].sprite);
			// walking and flying actions, 4 facings each (Actor)
			for (int i = 0; i < s.partySprites.length; i++)
				if (s.partySprites[i] != null)
					checkSheet(at + " party sprite " + i, s.partySprites[i].sprite, 16);
			assertNotNull(at + ": player", s.playerSprite);
		}

		// standalone sheets the code names, and the battle bodies named by the units
		int skills = DataTables.bank2Shorts.length;
		// Starts at 10 and rises to the largest skill iconData[0] plus one. If the largest is 14,
		// f_effect needs at least 15 actions.
		int effects = 10;
		for (int i = 0; i < skills; i++)
			effects = Math.max(effects, DataTables.loadEntry(2, i).iconData[0] + 1);
		String[] paths = { "/f_effect", "/a_xz", "/a_button", "/a_feng", "/ui_point", "/a_bloodKill",
				"/a_key1", "/a_key3" };
		// f_effect: hit actions 1, 6, 8, 9, marks 2-4 and every skill's iconData[0];
		// a_button: one action per combo key (BattleController.randomBelow(3))
		int[] actions = { effects, 1, 3, 1, 1, 1, 1, 1 };
		for (int i = 0; i < paths.length; i++)
			checkSheet(paths[i], new Actor(paths[i], 0, true).sprite, actions[i]);
		WeaponUnit[] monsters = allMonsters();
		for (int i = 0; i < monsters.length; i++)
			checkSheet("/" + monsters[i].imageName, new Actor("/" + monsters[i].imageName, 0, true).sprite, 1);
		for (int i = 0; i < GameCore.mates.length; i++)
			checkSheet("/" + GameCore.mates[i].imageName, new Actor("/" + GameCore.mates[i].imageName, 0, true).sprite, 1);

		// every "/….png" literal of the code
		Pattern png = Pattern.compile("\"(/[^\"]+\\.png)\"");
		int found = 0;
		// Only the files directly under src/main/java, found relative to the working directory.
		File[] sources = new File("src/main/java").listFiles();
		for (int f = 0; f < sources.length; f++) {
			BufferedReader r = new BufferedReader(new FileReader(sources[f]));
			for (String line; (line = r.readLine()) != null;) {
				String code = line.trim();
				// Lines that start as comments are skipped, but a literal that follows code on the
				// same line still counts.
				if (code.startsWith("//") || code.startsWith("*"))
					continue;
				for (Matcher m = png.matcher(code); m.find(); found++)
					assertNotNull(m.group(1) + " (" + sources[f].getName() + ")", MathUtil.loadImage(m.group(1)));
			}
			r.close();
		}
		// A lower bound, so that a scan of the wrong directory, which finds nothing, fails instead
		// of passing empty.
		assertTrue("PNG paths found in the code", found > 50);

		// /ui.x6f: font 1 draws role names and status words (drawLabel), font 0 equipment and set
		// names (drawOutlinedText)
		StringBuffer text = new StringBuffer();
		for (int i = 0; i < GameCore.mates.length; i++)
			text.append(GameCore.mates[i].name);
		for (int i = 0; i < GameCore.mateStatusTexts.length; i++)
			for (int j = 0; j < GameCore.mateStatusTexts[i].length; j++)
				text.append(GameCore.mateStatusTexts[i][j]);
		checkGlyphs(1, text.toString());
		text.setLength(0);
		for (int i = 0; i < DataTables.bank0Shorts.length; i++)
			text.append(DataTables.loadEntry(0, i).name);
		for (int i = 0; i < GameCore.setNames.length; i++)
			text.append(GameCore.setNames[i]);
		// The trailing "0" makes sure the digit glyph is checked as well.
		checkGlyphs(0, text.toString() + "0");
	}

	private static WeaponUnit[] allMonsters() {
		short[] all = new short[GameCore.monsterIndex.length];
		for (short i = 0; i < all.length; i++)
			all[i] = i;
		return GameCore.loadMonsters(all);
	}

	/**
	 * Bank 0 and bank 1 pick their own arrays; any other value gives bank 2.
	 */
	private static short[][] bankShorts(int bank) {
		return bank == 0 ? DataTables.bank0Shorts : bank == 1 ? DataTables.bank1Shorts : DataTables.bank2Shorts;
	}

	/**
	 * Every id must lie in the range 0 to rows minus 1.
	 */
	private static void checkIds(String what, short[] ids, int rows) {
		for (int i = 0; i < ids.length; i++)
			assertTrue(what + ": id " + ids[i] + " of " + rows, ids[i] >= 0 && ids[i] < rows);
	}

	// the constraints BattleUnit/Hero put on every unit record (data.md §11)
	private static void checkUnit(String at, BattleUnit u) {
		// Every unit must have a non-empty name, positive raw hp, and a 3×3 status table.
		assertTrue(at + ": name", u.name != null && u.name.length() > 0);
		assertTrue(at + ": hp", u.rawMaxHp > 0);
		assertEquals(at + ": status table rows", 3, u.rawTable.length);
		for (int r = 0; r < 3; r++)
			assertEquals(at + ": status table columns", 3, u.rawTable[r].length);
	}

	private static void checkSheet(String at, SpriteSheet sheet, int minActions) {
		assertNotNull(at + ": sheet", sheet);
		assertNotNull(at + ": image", sheet.image);
		// frames holds six ints per frame. The first four are checked as x, y, width and height
		// within the image.
		int frames = sheet.frames.length / 6;
		assertTrue(at + ": frames", frames > 0);
		for (int i = 0; i < sheet.frames.length; i += 6)
			assertTrue(at + ": frame " + i / 6 + " inside the image",
					sheet.frames[i] + sheet.frames[i + 2] <= sheet.image.getWidth()
							&& sheet.frames[i + 1] + sheet.frames[i + 3] <= sheet.image.getHeight());
		assertTrue(at + ": " + sheet.actions.length + " actions, " + minActions + " played",
				sheet.actions.length >= minActions);
		for (int a = 0; a < sheet.actions.length; a++) {
			assertTrue(at + ": action " + a + " empty", sheet.actions[a].length > 0);
			// Each action is a list of pairs: a frame index below the frame count, and a second
			// value of at least 1.
			for (int k = 0; k < sheet.actions[a].length; k += 2)
				assertTrue(at + ": action " + a + " step " + k / 2,
						sheet.actions[a][k] < frames && sheet.actions[a][k + 1] >= 1);
		}
	}

	private static void checkGlyphs(int font, String text) {
		try {
			// A missing font stream shows up as a NullPointerException, which is turned into a
			// failure that names the file.
			Graphics.loadFont(font);
		} catch (NullPointerException e) {
			throw new AssertionError("Graphics.readFontFile found no /ui.x6f stream", e);
		}
		assertTrue("font cell", Graphics.fontCellWidths[font] > 0 && Graphics.fontCellHeights[font] > 0);
		for (int i = 0; i < text.length(); i++)
			assertNotNull("font " + font + " glyph '" + text.charAt(i) + "'",
					Graphics.buildGlyphPixels(font, text.charAt(i), -1));
		// The glyph for '0' must have at least one nonzero pixel, so a font that builds blank
		// glyphs fails.
		int[] zero = Graphics.buildGlyphPixels(font, '0', -1);
		int set = 0;
		for (int i = 0; i < zero.length; i++)
			set += zero[i] != 0 ? 1 : 0;
		assertTrue("font " + font + ": '0' has pixels", set > 0);
	}
}
