import static org.junit.Assert.*;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The rules the jobs rest on: MathUtil's random ranges, clamping, wrapping and id sets, the save
 * record round trip and the party's inventory and money.
 */
public class RulesTest {
	@BeforeClass
	public static void boot() {
		// Graphics.font (the device font) and the record store come with the running game.
		GameRunner.start();
	}

	@Test
	public void randomRangesAreInclusive() {
		// randomInt(0, 99) < 100 "always succeeds" (Party), randomBetween(0, size - 1) is an index
		// (BattleUnit), randomRange gives script values (Scene op 0x02)
		int[][] seen = new int[3][5];
		// 4000 draws over 5 values, about 800 each, so a value never seen means a narrower range,
		// not chance.
		for (int n = 0; n < 4000; n++) {
			seen[0][MathUtil.randomInt(0, 4)]++;
			// +2 maps -2..2 to indexes 0..4; a value outside the range throws on the array index.
			seen[1][MathUtil.randomBetween(-2, 2) + 2]++;
			seen[2][MathUtil.randomRange(10, 14) - 10]++;
		}
		for (int k = 0; k < 3; k++)
			for (int v = 0; v < 5; v++)
				assertTrue("generator " + k + " reaches value " + v, seen[k][v] > 0);
		// Equal bounds give that bound.
		assertEquals(7, MathUtil.randomBetween(7, 7));
	}

	@Test
	public void clampAndLimit() {
		assertEquals(0, MathUtil.clamp(-5, 0, 999));
		assertEquals(999, MathUtil.clamp(1500, 0, 999));
		assertEquals(42, MathUtil.clamp(42, 0, 999));
		assertEquals(99, MathUtil.clamp(99, 0, 99));
		assertEquals(3, MathUtil.limit(7, 1, 3));
		assertEquals(1, MathUtil.limit(-7, 1, 3));
		// the one-bound limit only caps (Graphics: glyph weight at most 100)
		assertEquals(100, MathUtil.limit(250, 100));
		assertEquals(40, MathUtil.limit(40, 100));
	}

	@Test
	public void textSplitsOnBarAndWrapsToWidth() {
		javax.microedition.lcdui.Font font = Graphics.font;
		// At width 500 only the bar splits.
		assertArrayEquals(new String[] { "Con sẽ diệt nó", "Để sau" },
				MathUtil.splitLines("Con sẽ diệt nó|Để sau", '|', 500, true));
		String text = "Chào cháu! Có một con quái vật đang phá làng ta ở phía nam.";
		// The width of one phrase forces several lines.
		int width = font.stringWidth("Có một con quái");
		String[] lines = MathUtil.wrapText(text, '|', width, false, 0);
		assertTrue("wrapped", lines.length > 1);
		StringBuffer joined = new StringBuffer();
		for (int i = 0; i < lines.length; i++) {
			assertTrue("line '" + lines[i] + "' fits", font.stringWidth(lines[i]) <= width);
			// breaks fall on spaces, which are dropped
			assertFalse("line '" + lines[i] + "' starts with a space", lines[i].startsWith(" "));
			// Rejoined with single spaces it must equal the text: each break drops exactly one
			// space.
			joined.append(i > 0 ? " " : "").append(lines[i]);
		}
		assertEquals(text, joined.toString());
		// a word wider than the line is cut between characters
		String word = "Thiêngliênghơnbaogiờhết";
		lines = MathUtil.splitLines(word, '|', font.stringWidth("Thiêng"), false);
		joined.setLength(0);
		for (int i = 0; i < lines.length; i++) {
			// Every piece is non-empty and fits the width.
			assertTrue(lines[i].length() > 0 && font.stringWidth(lines[i]) <= font.stringWidth("Thiêng"));
			joined.append(lines[i]);
		}
		assertEquals(word, joined.toString());
	}

	@Test
	public void digitCellsFitTheNumberStrips() {
		// '0'-'9' cells 0-9, '/' 10, '-' 12 ("-/-" gauge), ':' 13 (Scene.drawTimer)
		assertArrayEquals(new int[] { 1, 2, 0, 10, 9, 12, 13 }, MathUtil.toDigitIndices("120/9-:"));
		String[] strips = { "/ui_bignumber.png", "/ui_smallnumber.png", "/ui_15.png" };
		int[] cellWidths = { UiPainter.digitWidths[0], UiPainter.columnWidths[0], 6 };
		int[] cells = MathUtil.toDigitIndices("0123456789/-:");
		for (int s = 0; s < strips.length; s++) {
			int width = MathUtil.loadImage(strips[s]).getWidth();
			for (int i = 0; i < cells.length; i++)
				assertTrue(strips[s] + " holds cell " + cells[i], (cells[i] + 1) * cellWidths[s] <= width);
		}
	}

	@Test
	public void idSetsAsTheBattleUsesThem() {
		short[] group = { 1, 1, 0 };
		// Scene.runChapter: each monster of a group is read once
		assertArrayEquals(new short[] { 1, 0 }, MathUtil.collectIds(group, true));
		assertArrayEquals(group, MathUtil.collectIds(group, false));
		// GameCore.loadMonsters: first index, -1 when absent
		assertEquals(0, MathUtil.indexOf((short) 1, group));
		assertEquals(2, MathUtil.indexOf((short) 0, group));
		assertEquals(-1, MathUtil.indexOf((short) 2, group));
		assertEquals(-1, MathUtil.indexOf(5, new int[] { 1, 2 }));
		// BattleController: the sprites are mirrored only when every required id is in the group
		assertTrue(MathUtil.containsAll(new short[] { 81, 3, 74 }, new int[] { 74, 81 }));
		// A repeated 74 does not stand in for 81.
		assertFalse(MathUtil.containsAll(new short[] { 74, 74 }, new int[] { 74, 81 }));
	}

	@Test
	public void partyInventoryAndMoney() {
		Party party = new Party();
		party.addItem(4);
		// addItem added one: 1 + 5 + 0 = 6, still a single stack.
		party.addItemCount(4, 5);
		party.addItemCount(4, 0);
		assertArrayEquals(new short[] { 4 }, party.itemIds);
		assertArrayEquals(new short[] { 6 }, party.itemCounts);
		party.addItemCount(2, 150);
		// 6 + 2000 is capped at 999.
		party.addItemCount(4, 2000);
		assertArrayEquals("a new stack keeps all 150, stacks hold 999", new short[] { 999, 150 }, party.itemCounts);
		// A refused removal leaves the counts as they were.
		assertFalse("fewer held", party.removeItem(2, 151));
		assertFalse("not held", party.removeItem(7, 1));
		assertArrayEquals(new short[] { 999, 150 }, party.itemCounts);
		assertTrue(party.removeItem(4, 999));
		assertArrayEquals("an empty stack goes", new short[] { 2 }, party.itemIds);
		assertArrayEquals(new short[] { 150 }, party.itemCounts);
		// Unheld id 7 is ignored; 150 - 40 = 110.
		party.consumeItem(1, 7, 1);
		party.consumeItem(1, 2, 40);
		assertArrayEquals(new short[] { 110 }, party.itemCounts);
		party.consumeItem(1, 2, 500);
		assertEquals("consuming past the count removes the stack", 0, party.itemIds.length);
		// Two uses; the first consume leaves 1, the second removes the entry from all three
		// arrays.
		party.addEquip((short) 0, (short) 0, 2);
		party.consumeItem(0, 0, 1);
		assertArrayEquals(new short[] { 1 }, party.equipUses);
		party.consumeItem(0, 0, 1);
		assertEquals(0, party.equipIds.length);
		assertEquals(0, party.equipKinds.length);
		// the shop sells no more than a stack takes: equipment stacks hold 99, items 999
		party.addEquip((short) 0, (short) 0, 95);
		// Id first, kind second here: 99-95 = 4, 99 for equipment 1 not held, 999-990 = 9 for item
		// 2.
		assertEquals(4, party.getRemaining(0, 0));
		assertEquals(99, party.getRemaining(1, 0));
		party.addItemCount(2, 990);
		assertEquals(9, party.getRemaining(2, 1));

		party.money = 300;
		// The exact amount is allowed.
		assertTrue(party.spendMoney(300));
		assertEquals("down to exactly zero", 0, party.money);
		party.money = 50;
		assertFalse(party.spendMoney(51));
		assertEquals("refused, nothing taken", 50, party.money);
	}

	@Test
	public void activeMemberJoinsTheLineupOnlyRightAfterIt() {
		// Shared game state, put back in the finally for the other tests.
		Hero[] mates = GameCore.mates;
		Hero third = new Hero();
		GameCore.mates = new Hero[] { mates[0], mates[1], third };
		boolean[] flags = { mates[0].playable, mates[1].playable, mates[1].active };
		try {
			Party party = new Party();
			// A party built by hand, with one active member.
			party.memberIds = new short[] { 0 };
			party.members[0] = mates[0];
			party.memberCount = party.activeCount = 1;
			// Active, so it joins right after the active lineup: activeCount becomes 2.
			third.active = true;
			party.addMember((short) 2);
			assertEquals("right after the lineup", 2, party.activeCount);
			party.removeMember((short) 2);
			assertEquals(1, party.activeCount);

			// an inactive member now follows the lineup: the active newcomer lands behind it
			mates[1].active = false;
			party.addMember((short) 1);
			party.addMember((short) 2);
			assertArrayEquals(new short[] { 0, 1, 2 }, party.memberIds);
			assertEquals("the inactive member stays out", 1, party.activeCount);
		} finally {
			GameCore.mates = mates;
			mates[0].playable = flags[0];
			mates[1].playable = flags[1];
			mates[1].active = flags[2];
		}
	}

	@Test
	public void saveSlotRestoresTheGame() throws Exception {
		enterVillage();
		Party team = GameCore.ownTeam;
		Actor hero = GameCore.currentStage.playerSprite;
		int x = hero.posX, y = hero.posY;
		// A marker value to recognise after loading.
		GameCore.statTable[50] = 4321;
		team.money = 1234;
		team.addItemCount(4, 3);
		short[] members = team.memberIds;
		GameCore.writeRecord(1);

		GameCore.statTable[50] = 0;
		team.money = 7;
		team.removeItem(4, 3);
		// Moves the hero, since readRecord alone does not place it.
		GameRunner.hold(GameRunner.DOWN, 400);
		assertTrue("moved before loading", hero.posY != y);
		GameCore.readRecord(1);
		assertEquals(4321, GameCore.statTable[50]);
		assertEquals(1234, GameCore.ownTeam.money);
		assertArrayEquals(members, GameCore.ownTeam.memberIds);
		assertTrue("items back", GameCore.ownTeam.removeItem(4, 3));

		// a slot never written is a one-byte record: reading it changes nothing
		GameCore.readRecord(2);
		assertEquals(4321, GameCore.statTable[50]);
		assertEquals(1234, GameCore.ownTeam.money);

		// without the record store the save reports that it failed
		RecordStore.deleteRecordStore("p50_record");
		try {
			assertFalse(GameCore.writeRecord(1));
		} finally {
			// rebuilt as on a first start
			java.lang.reflect.Method init = GameCore.class.getDeclaredMethod("initRecordStore");
			init.setAccessible(true);
			init.invoke(null);
		}
		assertTrue(GameCore.writeRecord(1));

		// the position is applied when the stage is rebuilt, as loadSavedGame does
		final Scene before = GameCore.currentStage;
		final int sx = x, sy = y;
		// The saved position is applied when the stage is rebuilt.
		GameCore.restartStage();
		GameRunner.await("the saved position", new GameRunner.Condition() {
			public boolean holds() {
				Scene s = GameCore.currentStage;
				return s != null && s != before && s.playerSprite != null && s.playerSprite.posX == sx
						&& s.playerSprite.posY == sy;
			}
		}, 15000);
	}

	// New game, then past Lan's greeting until the hero walks.
	private static void enterVillage() {
		GameRunner.press(GameRunner.FIRE);
		GameRunner.await("stage 1", new GameRunner.Condition() {
			public boolean holds() {
				return GameCore.stageId == 1 && GameCore.currentStage != null
						&& GameCore.currentStage.playerSprite != null;
			}
		}, 20000);
		// At most 20 tries; each FIRE turns a page, and a walk that moves shows the map is live.
		// The direction alternates so the hero stays near its start.
		for (int i = 0; i < 20; i++) {
			GameRunner.press(GameRunner.FIRE);
			if (walk(i % 2 == 0 ? GameRunner.RIGHT : GameRunner.LEFT))
				return;
		}
		fail("the hero never walked");
	}

	private static boolean walk(int key) {
		Actor hero = GameCore.currentStage.playerSprite;
		int x = hero.posX;
		GameRunner.hold(key, 400);
		return hero.posX != x;
	}
}
