import static org.junit.Assert.*;

import java.util.Map;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * A battle from a new game to each of its results, played through the command popup: the map
 * monster of stage 1 (op 0x39, group 0) for the win, the challenge master (op 0x47, group 3) for
 * the escape and the defeat. The steps share one game and run in name order.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BattleJobTest {
	private static final int FIRE = GameRunner.FIRE, UP = GameRunner.UP, DOWN = GameRunner.DOWN;
	private static final int LEFT = GameRunner.LEFT, RIGHT = GameRunner.RIGHT;
	// command rows of GameMenu.chooseCommand
	private static final int ATTACK = 0, ITEM = 2;
	// ItemData rows "Thuốc hồi máu", "Bột khói"
	private static final int HEAL_POTION = 4, SMOKE = 2;

	private static Thread gameThread;
	private static BattleController battle;

	@Test
	public void step01_winAgainstTheMapMonster() {
		GameRunner.start();
		press(FIRE); // "Trò chơi mới"
		GameRunner.await("Lan joining on stage 1", new GameRunner.Condition() {
			public boolean holds() {
				return GameCore.stageId == 1 && GameCore.ownTeam.memberCount == 2;
			}
		}, 20000);
		awaitMap();
		// the chest (11,1) holds the potions and the smoke used by the later steps
		walk(UP, 6 * 16 + 15);
		walk(RIGHT, 11 * 16 + 8);
		walk(UP, 2 * 16 + 15);
		press(FIRE);
		awaitMap();
		assertEquals(3, GameCore.ownTeam.getCount(1, HEAL_POTION));
		assertEquals(1, GameCore.ownTeam.getCount(1, SMOKE));
		// round the pond to the monster (15,13)
		walk(RIGHT, 17 * 16 + 8);
		walk(DOWN, 13 * 16 + 15);
		// Stops 20 pixels short of the monster's tile centre so the player stands beside it.
		walk(LEFT, 15 * 16 + 8 + 20);

		Party party = GameCore.ownTeam;
		int money = party.money;
		int[] levels = new int[2];
		for (int i = 0; i < 2; i++)
			levels[i] = party.members[i].level;
		// Snapshot of ids 0..63 in both banks, compared after the battle.
		int[][] bag = new int[2][64]; // equipment, items
		for (int id = 0; id < 64; id++)
			for (int bank = 0; bank < 2; bank++)
				bag[bank][id] = party.getCount(bank, id);

		startBattle(false);
		long end = System.currentTimeMillis() + 60000;
		while (!battle.battleOver && System.currentTimeMillis() < end)
			if (waiting("BattleController.selectUnit"))
				turn(ATTACK, 0);
			else
				GameRunner.pause(50);
		awaitMap();

		assertEquals(0, battle.battleResult);
		assertTrue(party.expGained > 0);
		assertEquals("the win pays expGained as money", money + party.expGained, party.money);
		for (int i = 0; i < 2; i++) {
			Hero hero = (Hero) party.members[i];
			assertTrue(hero.name + " levels up", hero.level > levels[i]);
			assertEquals("op 0x39 restores " + hero.name, hero.maxHp, hero.hp);
		}
		// Each pending drop adds one to the expected count, so a repeated id counts twice.
		for (int i = 0; i < party.pendingMaterialIds.length; i++)
			bag[0][party.pendingMaterialIds[i]]++;
		for (int i = 0; i < party.pendingItemIds.length; i++)
			bag[1][party.pendingItemIds[i]]++;
		for (int id = 0; id < 64; id++)
			for (int bank = 0; bank < 2; bank++)
				assertEquals("drops of " + bank + "/" + id + " reach the bag", bag[bank][id],
						party.getCount(bank, id));
		assertEquals("script slot 107 (win)", 1, GameCore.statTable[107]);
		assertEquals("monster marked beaten", 1, GameCore.statTable[108]);
		assertBackOnStage1();
	}

	@Test
	public void step02_anItemEndsTheHerosTurn() {
		// the challenge master (20,4): 50 money for a fight with group 3
		walk(UP, 4 * 16 + 15);
		walk(RIGHT, 20 * 16 + 8 - 20);
		int money = GameCore.ownTeam.money;
		startBattle(true);
		assertEquals(money - 50, GameCore.ownTeam.money);
		Hero an = (Hero) GameCore.ownTeam.members[0];
		// The count is read before the turn because the win may have added more potions.
		int potions = GameCore.ownTeam.getCount(1, HEAL_POTION); // 3, or more from the slime
		turn(ITEM, itemRow(HEAL_POTION));
		awaitLoop("BattleController.selectUnit");
		assertEquals("the potion is used up", potions - 1, GameCore.ownTeam.getCount(1, HEAL_POTION));
		assertTrue("still the party's phase", battle.playerPhase);
		// every other command ends the turn (clearImmunity); BattleController.performItemUse does not
		assertFalse("An's item ended his turn", an.isImmune);
	}

	@Test
	public void step03_smokeEscapes() {
		// This depends on step02 leaving the battle at a hero's turn; the name ordering keeps that
		// sequence.
		turn(ITEM, itemRow(SMOKE));
		awaitMap();
		assertEquals(2, battle.battleResult);
		assertEquals(0, GameCore.ownTeam.getCount(1, SMOKE));
		assertEquals("challenge accepted", 1, GameCore.statTable[109]);
		assertBackOnStage1();
	}

	@Test
	public void step04_partyWipeWithTheReviveUnpaidIsADefeat() {
		// a party at 1 hp falls in the enemies' first rounds; each hero defends
		for (int i = 0; i < GameCore.ownTeam.memberCount; i++)
			GameCore.ownTeam.members[i].hp = 1;
		startBattle(true);
		boolean offered = false, guarded = false;
		long end = System.currentTimeMillis() + 60000;
		while (BattleController.instance != null && System.currentTimeMillis() < end) {
			if (waiting("BattleController.selectUnit")) {
				press(FIRE);
				awaitLoop("GameMenu.pickFromPopup");
				press(UP); // wraps to "Phòng thủ"
				press(FIRE);
				final BattleUnit hero = battle.activeUnit;
				GameRunner.await("the guard of defend", new GameRunner.Condition() {
					public boolean holds() {
						// Defend raises curHit to 150% of baseHit with integer division: baseHit 7
						// gives 10.
						return hero.curHit == 150 * hero.baseHit / 100;
					}
				}, 5000);
				guarded = true;
			} else if (running("GameMenu.offerPurchase") && running("GameMenu.confirm")) {
				offered = true;
				press(FIRE); // buy: the billing stand-in answers unpaid
			} else {
				GameRunner.pause(50);
			}
		}
		awaitMap();
		assertTrue(guarded);
		assertTrue("the revive offer was made", offered);
		assertEquals(1, battle.battleResult);
		assertBackOnStage1();
	}

	@Test
	public void step05_theNextBattleAfterALostChallengeRuns() {
		startBattle(true);
		GameRunner.await("a hero's turn", new GameRunner.Condition() {
			public boolean holds() {
				// A dead game thread ends the wait at once, and the assertion below reports it.
				return !gameThread.isAlive() || waiting("BattleController.selectUnit")
						|| BattleController.instance == null;
			}
		}, 15000);
		// Scene.challengeReward leaves the lost party at hp 0 (op 0x39 restores it)
		assertTrue("the game thread survives the battle", gameThread.isAlive());
	}

	/** FIRE near the person starts the script; a dialog page and a confirm take FIRE too. */
	private static void startBattle(boolean confirm) {
		press(FIRE);
		awaitLoop("GameMenu.showDialog");
		press(FIRE);
		if (confirm) {
			awaitLoop("GameMenu.confirm");
			press(FIRE);
		}
		GameRunner.await("the battle", new GameRunner.Condition() {
			public boolean holds() {
				return BattleController.instance != null;
			}
		}, 10000);
		battle = BattleController.instance;
	}

	/**
	 * One hero's turn: FIRE on the offered hero, the command row (an item's row in the item list
	 * next), then FIRE on the first target.
	 */
	private static void turn(int command, int row) {
		awaitLoop("BattleController.selectUnit");
		press(FIRE);
		awaitLoop("GameMenu.pickFromPopup");
		for (int i = 0; i < command; i++)
			press(DOWN);
		press(FIRE);
		if (command == ITEM) {
			for (int i = 0; i < row; i++)
				press(DOWN);
			press(FIRE);
		}
		awaitLoop("GameMenu.selectFromList");
		press(FIRE);
	}

	/** The row of an item in the battle's item list: bag items usable in battle, in bag order. */
	private static int itemRow(int id) {
		Item[] bag = GameCore.ownTeam.findItemsBy(null, null);
		int row = 0;
		for (int i = 0; i < bag.length; i++) {
			if (bag[i].id == id)
				return row;
			if (bag[i].stackable)
				row++;
		}
		throw new AssertionError("item " + id + " is not in the bag");
	}

	private static void assertBackOnStage1() {
		assertNull(BattleController.instance);
		assertEquals(1, GameCore.stageId);
		assertTrue(running("Scene.execute"));
	}

	/** A press no frame can miss, however slow: held until a frame has begun, then released for one. */
	private static void press(int key) {
		Graphics canvas = Graphics.getInstance();
		canvas.keyPressed(key);
		// Two frames ensure a full frame begins while the key is held.
		awaitFrames(2);
		canvas.keyReleased(key);
		awaitFrames(1);
	}

	/** Waits for n frames to end (GameCore.setMode restarts the count). */
	private static void awaitFrames(final int n) {
		final int from = GameCore.getFrameCount();
		GameRunner.await(n + " frames", new GameRunner.Condition() {
			public boolean holds() {
				int now = GameCore.getFrameCount();
				// now < from covers GameCore.setMode resetting the counter.
				return now >= from + n || now < from;
			}
		}, 5000);
	}

	/** Holds a direction until the player's feet pass the given coordinate on that axis. */
	private static void walk(final int key, final int to) {
		final Actor p = GameCore.currentStage.playerSprite;
		Graphics.getInstance().keyPressed(key);
		try {
			GameRunner.await("the walk to " + to, new GameRunner.Condition() {
				public boolean holds() {
					int at = key == LEFT || key == RIGHT ? p.posX : p.posY;
					return key == RIGHT || key == DOWN ? at >= to : at <= to;
				}
			}, 8000);
		} finally {
			// The key is released even after a timeout, so later steps don't keep walking.
			Graphics.getInstance().keyReleased(key);
		}
		// Lets the last step of the movement settle before the next key.
		GameRunner.pause(200);
	}

	/** Waits for the map's own loop, closing dialog pages on the way; a battle may take a minute. */
	private static void awaitMap() {
		GameRunner.await("the map", new GameRunner.Condition() {
			public boolean holds() {
				// Dialog pages are closed from inside the poll, since the map loop never returns
				// while one is open.
				if (running("GameMenu.showDialog"))
					press(FIRE);
				return BattleController.instance == null && running("Scene.execute")
						&& !running("Scene.runCodeBlock");
			}
		}, 60000);
	}

	private static void awaitLoop(final String frame) {
		GameRunner.await(frame, new GameRunner.Condition() {
			public boolean holds() {
				return waiting(frame);
			}
		}, 15000);
	}

	/** Whether the game thread is inside the method "Class.method" (the blocking loops run there). */
	private static boolean running(String frame) {
		for (StackTraceElement s : stack())
			if (frame.equals(s.getClassName() + "." + s.getMethodName()))
				return true;
		return false;
	}

	/** Whether "Class.method" is the innermost game loop, below the frame pacing of GameCore. */
	private static boolean waiting(String frame) {
		for (StackTraceElement s : stack())
			if (s.getClassName().equals("BattleController") || s.getClassName().equals("GameMenu")
					|| s.getClassName().equals("Scene"))
				return frame.equals(s.getClassName() + "." + s.getMethodName());
		return false;
	}

	private static StackTraceElement[] stack() {
		// The game thread is found once, as the thread running GameCore.run, and kept for all
		// later steps.
		if (gameThread == null)
			for (Map.Entry<Thread, StackTraceElement[]> e : Thread.getAllStackTraces().entrySet())
				for (StackTraceElement s : e.getValue())
					if (s.getClassName().equals("GameCore") && s.getMethodName().equals("run"))
						gameThread = e.getKey();
		return gameThread.getStackTrace();
	}
}
