import static org.junit.Assert.*;

import java.lang.reflect.Field;
import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The talking, chest, skill, menu, mission log, shop, forge and purchase jobs played in one running
 * game on the village map (stage 1):
 * each step walks to a person or opens a menu, answers it with keys and ends back on the map.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuJobsTest {
	static final int UP = GameRunner.UP, DOWN = GameRunner.DOWN, LEFT = GameRunner.LEFT, RIGHT = GameRunner.RIGHT,
			FIRE = GameRunner.FIRE, LSOFT = GameRunner.LEFT_SOFT, RSOFT = GameRunner.RIGHT_SOFT;
	/**
	 * Must match the log entry character for character.
	 */
	static final String QUEST_LOG = "Trưởng làng nhờ diệt quái vật phía nam.";

	/** Waits for the menu, then sends the keys (each one read as a fresh press). */
	static void answer(String method, int... keys) {
		GameRunner.await(method, () -> GameRunner.in(method) && !GameRunner.in("GameMenu.showMessage"), 15000);
		// A short gap after the menu opens before the first key.
		GameRunner.pause(150);
		for (int k : keys)
			GameRunner.press(k);
	}

	/** Waits for a talk box and turns its pages until it closes. */
	static void closeDialog() {
		GameRunner.await("a dialog", () -> GameRunner.in("GameMenu.showDialog"), 15000);
		while (GameRunner.in("GameMenu.showDialog")) {
			// One page per press; the gap keeps each press separate.
			GameRunner.pause(150);
			GameRunner.press(FIRE);
		}
	}

	/** Backs out of a nested page (right soft key) and waits until it has returned. */
	static void leave(String method) {
		answer(method, RSOFT);
		GameRunner.await("leaving " + method, () -> !GameRunner.in(method), 5000);
	}

	/** Walking on the village map, out of every script, menu and dialog. */
	static void awaitMap() {
		// Unlike MapJobsTest, there is no check that playerSprite exists: the stage is already
		// running here.
		GameRunner.await("the village map", () -> GameCore.stageId == 1 && GameRunner.in("Scene.execute")
				&& !GameRunner.in("Scene.runTrigger") && !GameRunner.in("Scene.handleInput"), 20000);
	}

	static Actor hero() {
		return GameCore.currentStage.playerSprite;
	}

	static Hero an() {
		return (Hero) GameCore.ownTeam.members[0];
	}

	static Party party() {
		return GameCore.ownTeam;
	}

	/** Walks along x, then along y, to the tile (col, row), holding the arrow keys. */
	static void walkTo(int col, int row) {
		// Tile (4,5) becomes (72, 95): centre x, bottom y.
		leg(col * 16 + 8, true);
		leg(row * 16 + 15, false);
	}

	static void leg(int target, boolean x) {
		int pos = x ? hero().posX : hero().posY;
		// Within 4 px counts as arrived, and no key is pressed for that axis.
		if (Math.abs(target - pos) <= 4)
			return;
		int key = x ? (target > pos ? RIGHT : LEFT) : (target > pos ? DOWN : UP);
		Graphics.getInstance().keyPressed(key);
		try {
			GameRunner.await("walking to " + target, () -> Math.abs(target - (x ? hero().posX : hero().posY)) <= 4, 10000);
		} finally {
			Graphics.getInstance().keyReleased(key);
		}
		GameRunner.pause(300);
	}

	@SuppressWarnings("unchecked")
	static Vector<String> logs() throws Exception {
		// The private static field is read by name, so renaming it in GameMenu breaks this.
		Field f = GameMenu.class.getDeclaredField("logs");
		f.setAccessible(true);
		return (Vector<String>) f.get(null);
	}

	@BeforeClass
	public static void newGame() {
		GameRunner.start();
		// The first title entry starts a new game.
		answer("GameMenu.openMenu", FIRE);
		// Lan joins and speaks; any key turns her pages
		closeDialog();
		awaitMap();
	}

	/** The elder's dialog, choice and confirmation; "later" gives no quest, "yes" does. */
	@Test
	public void step01ElderGivesQuest() throws Exception {
		walkTo(4, 5);
		GameRunner.press(FIRE);
		closeDialog();
		answer("GameMenu.showChoice", DOWN, FIRE); // "Để sau"
		closeDialog();
		awaitMap();
		assertEquals(1, GameCore.statTable[103]);
		assertEquals(0, GameCore.statTable[110]);
		assertTrue(logs().isEmpty());

		// HP 1 makes the heal checked at the end visible.
		an().hp = 1;
		GameRunner.press(FIRE);
		closeDialog();
		answer("GameMenu.showChoice", FIRE); // "Con sẽ diệt nó"
		answer("GameMenu.confirm", FIRE);
		awaitMap();
		assertEquals(1, GameCore.statTable[104]);
		assertEquals("quest accepted", 1, GameCore.statTable[110]);
		assertEquals("Diệt quái vật phía nam", GameCore.currentMission);
		assertEquals("[" + QUEST_LOG + "]", logs().toString());
		assertEquals("the party was healed", an().maxHp, an().hp);
	}

	/** The chest gives items, equipment and money once; opened again it gives nothing. */
	@Test
	public void step02ChestGivesOnce() {
		walkTo(4, 6);
		walkTo(11, 2);
		Party p = party();
		int money = p.money;
		GameRunner.press(FIRE);
		awaitMap();
		// Kind 0 is equipment and kind 1 items, as the armour, shop and forge steps use them.
		int[] got = { p.getCount(1, 4), p.getCount(1, 2), p.getCount(0, 0), p.getCount(0, 18), p.getCount(0, 63),
				p.getCount(0, 56), p.money - money };
		assertArrayEquals(new int[] { 3, 1, 1, 1, 1, 1, 300 }, got);
		assertEquals(1, GameCore.statTable[105]);
		GameRunner.press(FIRE); // "Rương đã trống."
		awaitMap();
		// Equal counts show the second opening gave nothing.
		assertArrayEquals(got, new int[] { p.getCount(1, 4), p.getCount(1, 2), p.getCount(0, 0), p.getCount(0, 18),
				p.getCount(0, 63), p.getCount(0, 56), p.money - money });
	}

	/** Role menu (right soft key) → equipment → armour slot → the chest's "Áo vải". */
	@Test
	public void step03RoleMenuEquipsArmour() {
		int maxHp = an().maxHp;
		GameRunner.press(RSOFT);
		// The second entry is equipment.
		answer("GameMenu.openRoleMenu", DOWN, FIRE);
		// display slot 1 is storage slot 1 (armour); option 0 is "Không có"
		answer("GameMenu.changeEquipment", DOWN, FIRE, DOWN, FIRE);
		assertEquals(18, an().equipIds[1]);
		assertEquals("taken from the bag", 0, party().getCount(0, 18));
		assertTrue("armour adds max hp", an().maxHp > maxHp);
		leave("GameMenu.changeEquipment");
		answer("GameMenu.openRoleMenu", RSOFT);
		awaitMap();
	}

	/** System menu (left soft key) → help opens; back twice returns to the map. */
	@Test
	public void step04SystemMenuHelp() {
		int x = hero().posX, y = hero().posY;
		GameRunner.press(LSOFT);
		answer("GameMenu.openPauseMenu", DOWN, DOWN, DOWN, FIRE);
		leave("GameMenu.readPages");
		answer("GameMenu.openPauseMenu", RSOFT);
		awaitMap();
		// The hero has not moved, so no menu key reached the walker.
		assertEquals(x, hero().posX);
		assertEquals(y, hero().posY);
	}

	/** The smith's item shop: buying costs basePower, selling pays price. */
	@Test
	public void step05ShopBuyAndSell() {
		walkTo(14, 4);
		Party p = party();
		Item potion = DataTables.loadEntry(1, 14), sold = DataTables.loadEntry(1, 4);
		int money = p.money, held = p.getCount(1, 4);
		GameRunner.press(FIRE);
		answer("GameMenu.showChoice", FIRE); // "Mua thuốc"
		answer("GameMenu.showChoice", FIRE); // "Mua"
		answer("GameMenu.tradeList", FIRE); // the first of the stock: item 14
		answer("GameMenu.trade", FIRE); // count 1
		// The trade shows up a little after the key, so it is awaited.
		GameRunner.await("bought", () -> p.getCount(1, 14) == 1, 5000);
		assertEquals(money - potion.basePower, p.money);
		leave("GameMenu.tradeList");
		answer("GameMenu.showChoice", DOWN, FIRE); // "Bán"
		answer("GameMenu.tradeList", FIRE); // the first held item: item 4 from the chest
		answer("GameMenu.trade", FIRE);
		GameRunner.await("sold", () -> p.getCount(1, 4) == held - 1, 5000);
		assertEquals(money - potion.basePower + sold.price, p.money);
		leave("GameMenu.tradeList");
		answer("GameMenu.showChoice", DOWN, DOWN, FIRE); // "Quay trở lại"
		awaitMap();
	}

	/** The forge turns Kiếm (0) + fire stone (63) + ore (56) into Kiếm +1 (1). */
	@Test
	public void step06Forge() {
		Party p = party();
		// Still beside the smith from step05.
		GameRunner.press(FIRE);
		answer("GameMenu.showChoice", DOWN, DOWN, FIRE); // "Rèn đồ"
		answer("GameMenu.runForge", FIRE);
		GameRunner.await("forged", () -> p.getCount(0, 1) == 1, 5000);
		// All three inputs are consumed.
		assertEquals(0, p.getCount(0, 0) + p.getCount(0, 63) + p.getCount(0, 56));
		answer("GameMenu.runForge", RSOFT); // still listed: Kiếm +1 → +2
		awaitMap();
	}

	/** The challenge master's money offer answered "no", the flying lesson (op 0x40) "yes" but unpaid. */
	@Test
	public void step07OffersDeclinedOrUnpaid() {
		walkTo(14, 5);
		walkTo(19, 4);
		int money = party().money, exp = an().experience;
		GameRunner.press(FIRE);
		closeDialog();
		// Right soft answers "no".
		answer("GameMenu.confirm", RSOFT);
		awaitMap();
		assertEquals(0, GameCore.statTable[109]);
		assertEquals(exp, an().experience);
		// Declining starts no battle.
		assertNull(BattleController.instance);

		walkTo(19, 8);
		walkTo(20, 8); // next to the flyer (21,8)
		// Set to -1 so the 0 read after the talk shows the script wrote it.
		GameCore.statTable[112] = -1;
		GameRunner.press(FIRE);
		closeDialog();
		answer("GameMenu.offerPurchase", FIRE); // yes: the billing stand-in answers unpaid
		awaitMap();
		assertEquals(0, GameCore.statTable[112]);
		assertFalse("flying not unlocked", GameCore.musicDisabled);
		// Money is unchanged because nothing was charged.
		assertEquals(money, party().money);
	}

	/** Key 1 refuses Chém (0) below level 2, then raises it to Chém mạnh (6). */
	@Test
	public void step08SkillUpgrade() {
		GameRunner.press('1');
		answer("GameMenu.runSkillUpgrade", FIRE); // "Chưa đủ điều kiện"
		answer("GameMenu.runSkillUpgrade", RSOFT);
		awaitMap();
		// Skill ids; the first is Chém (0).
		assertArrayEquals(new short[] { 0, 1, 2 }, an().extraData);
		// a won battle would level up; here An gets two levels the way Hero.gainExperience adds them
		an().recalculate(2);
		GameRunner.press('1');
		answer("GameMenu.runSkillUpgrade", FIRE);
		answer("GameMenu.confirmUpgrade", FIRE);
		answer("GameMenu.runSkillUpgrade", RSOFT);
		awaitMap();
		assertArrayEquals(new short[] { 6, 1, 2 }, an().extraData);
	}

	/** Key 7 shows the mission log; key 3 unlocks the level-3 story and marks it read. */
	@Test
	public void step09MissionLogAndStories() throws Exception {
		GameRunner.press('7');
		// No keys: this only waits for the log.
		answer("GameMenu.showMissionLog");
		assertTrue(logs().contains(QUEST_LOG));
		GameRunner.press(RSOFT);
		awaitMap();
		// 0 before reading, 2 once read.
		assertEquals(0, GameMenu.flags[0]);
		GameRunner.press('3');
		answer("GameMenu.readPages");
		assertEquals("read", 2, GameMenu.flags[0]);
		assertEquals("level 10 story still locked", 0, GameMenu.flags[1]);
		GameRunner.press(FIRE);
		awaitMap();
		assertEquals(0, GameMenu.key3Count);
	}
}
