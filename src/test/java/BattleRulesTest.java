import static org.junit.Assert.*;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Map;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The battle rules a battle rests on, on units read from the shipped tables by the game's own
 * readers (Hero.readFrom over /MateData.dat as GameCore.loadMates, GameCore.loadMonsters with
 * WeaponUnit.duplicate as Scene.runChapter). Rules that show a message need the canvas's font and
 * start the game first.
 */
public class BattleRulesTest {
	/**
	 * Monster ids as loadMonsters takes them; the array it returns is indexed by id.
	 */
	private static final int SLIME = 0, WOLF = 1, GHOST = 2;

	@BeforeClass
	public static void loadTables() {
		DataTables.loadTable("/ArmData.dat", 0);
		DataTables.loadTable("/ItemData.dat", 1);
		DataTables.loadTable("/SkillData.dat", 2);
		// GameCore.loadMonsters reads through this index, so it is set before any monster() call.
		GameCore.monsterIndex = GameCore.readIntTable("/MonsterIndex.dat");
	}

	@Test
	public void attackHitsMissesAndCriticals() {
		// The rules run inside a live battle, so a controller is built even where the test never
		// uses it.
		new BattleController(new UnitGroupLoader());
		Hero an = hero(0);
		WeaponUnit ghost = monster(GHOST);
		int hits = 0, misses = 0, dodges = 0, crits = 0;
		for (int i = 0; i < 1000; i++) {
			// The roll is made on the attacker first and saved, because attackUnit resolves
			// against it.
			an.rollHit();
			int rolled = an.rolledDamage;
			ghost.attackUnit(an);
			assertEquals("hit chance: hit rating plus a third of the level gap", an.baseArmor, an.hitChance);
			if (ghost.actionResult == 1) {
				misses++;
				continue;
			}
			if (ghost.actionResult == 2) {
				dodges++;
				continue;
			}
			// Only result 8 is a landed blow; 1 and 2 are the miss and the dodge counted above.
			assertEquals(8, ghost.actionResult);
			hits++;
			// A critical shifts the whole range up by curMaxAtk: with 10-20 a critical rolls
			// 30-40.
			int bonus = an.isCritical ? an.curMaxAtk : 0;
			if (an.isCritical)
				crits++;
			assertTrue("roll " + rolled, rolled >= an.curMinAtk + bonus && rolled <= an.curMaxAtk + bonus);
			assertEquals(an.isCritical, ghost.lastWasCrit);
			// Example: a roll of 40 against element resist 20 and resist 10 gives 40 * 80 * 90 /
			// 10000 = 28, taken as -28.
			int damage = rolled * (100 - ghost.elementResist[an.tierIndex]) * (100 - ghost.curResist) / 10000;
			assertEquals("damage less element and damage resist", -Math.max(damage, 2), ghost.damageDealt);
		}
		// An: hit rating 90 %; the ghost dodges 800/10000; An's critical rate 500/10000
		assertTrue("hits " + hits, hits > 750 && hits < 900);
		// The bounds are wide so 1000 random blows almost never fail on chance alone.
		assertTrue(misses > 50 && dodges > 30 && crits > 10);

		// the level gap counts a third; a blow resisted to nothing still takes 2
		an.recalculate(6);
		ghost.baseResist = 100;
		// Misses and dodges leave no damage to check, so attack until one lands.
		do {
			an.rollHit();
			ghost.attackUnit(an);
		} while (ghost.actionResult != 8);
		assertEquals(an.baseArmor + 2, an.hitChance);
		assertEquals(-2, ghost.damageDealt);
	}

	@Test
	public void statusesCountDownAndTakeTheTurn() {
		BattleController battle = new BattleController(new UnitGroupLoader());
		Hero an = hero(0);
		Party party = new Party();
		party.members[0] = an;
		party.memberCount = 1;

		// the wolf's bite poisons (status column 1) for its 2 turns, at 25 % less An's resist 10
		WeaponUnit wolf = monster(WOLF);
		// Bounded so a table that never poisons fails the asserts instead of hanging.
		for (int i = 0; i < 500 && !an.isPoisoned; i++) {
			wolf.rollHit();
			an.attackUnit(wolf);
		}
		assertEquals(1, wolf.targetColumn);
		assertTrue(an.isPoisoned);
		assertEquals(1, an.statusIndex);
		assertEquals(2, an.statusTurns);
		// Two turns last through two ticks; the third clears the status and resets statusIndex to
		// -1.
		an.onTick();
		an.onTick();
		assertTrue("poisoned through two ticks", an.isPoisoned);
		an.onTick();
		assertFalse(an.isPoisoned);
		assertEquals(-1, an.statusIndex);

		// column 0 freezes: the frozen hero sits out (no command menu), the frozen picker takes it
		WeaponUnit slime = monster(SLIME);
		// One row per status column; only the row of the wanted column is filled.
		slime.currentTable = new int[][] { { 0, 100, 3 }, { 0, 0, 0 }, { 0, 0, 0 } };
		inflict(slime, an, 0);
		assertTrue(an.isFrozen && !an.isPoisoned && !an.isConfused);
		an.isImmune = true;
		// A frozen hero is never ready: the frozen picker returns it, and it acts with no action
		// chosen (-1).
		assertNull(party.findReadyUnit(battle));
		assertSame(an, party.findFrozenUnit());
		assertTrue(an.canAct(battle));
		assertEquals(-1, battle.actionType);

		// column 2 confuses, replacing the freeze: the hero attacks on its own, through the confused picker
		slime.currentTable = new int[][] { { 0, 0, 0 }, { 0, 0, 0 }, { 0, 100, 3 } };
		inflict(slime, an, 2);
		assertTrue(an.isConfused && !an.isFrozen);
		assertNull(party.findReadyUnit(battle));
		assertNull(party.findFrozenUnit());
		assertSame(an, party.findConfusedUnit());
		assertTrue(an.canAct(battle));
		// The confused hero picks the attack (0) on target 0 by itself.
		assertEquals(0, battle.actionType);
		assertEquals(0, an.targetIndex);

		// defend's raised guard (curHit, one turn) falls back at the next tick
		an.curHit = 150 * an.baseHit / 100;
		an.defenseBuffTurns = 1;
		an.onTick();
		assertEquals(an.baseHit, an.curHit);
	}

	@Test
	public void captureNeedsACapturableWeakMonster() {
		Hero lan = hero(1);
		WeaponUnit ghost = monster(GHOST);
		// Capture outcomes: 0 caught, 1 not capturable, 2 slipped away.
		assertEquals("the slime cannot be caught", 1, monster(SLIME).calcAttackDamage(lan));
		assertEquals("at full hp it slips away", 2, ghost.calcAttackDamage(lan));
		// A tenth of maxHp is under the 20 % line.
		ghost.hp = ghost.maxHp / 10;
		assertEquals("below 20 % hp it is caught", 0, ghost.calcAttackDamage(lan));
		ghost.level = lan.level + 15;
		assertEquals("15 levels above the catcher it slips away", 2, ghost.calcAttackDamage(lan));
		ghost.level = lan.level - 6;
		// Back at full hp, so the level gap alone makes the catch.
		ghost.hp = ghost.maxHp;
		assertEquals("6 levels below it is caught at any hp", 0, ghost.calcAttackDamage(lan));

		// Lan's "Thu phục" is a capture action; its outcome is the target's calcAttackDamage
		Item capture = DataTables.loadEntry(2, lan.extraData[2]);
		lan.prepareAction(capture);
		assertEquals(128, lan.actionType);
		// A fresh ghost at full hp, so the capture slips away (2).
		ghost = monster(GHOST);
		ghost.applyHitResult(lan, capture);
		assertEquals(128, ghost.actionResult);
		assertEquals(2, ghost.damageDealt);
	}

	@Test
	public void killRewardsDropsMoneyAndExperienceShares() {
		Hero an = hero(0), lan = hero(1);
		Party party = new Party();
		party.members[0] = an;
		party.members[1] = lan;
		party.memberCount = party.activeCount = 2;
		party.reset();

		WeaponUnit slime = monster(SLIME);
		// armorIds holds a chance per drop in weaponIds: 100 drops ids 4 and 1, 0 drops nothing.
		slime.weaponIds = new short[] { 4, 1, 0 };
		slime.armorIds = new short[] { 100, 100, 0 };
		slime.itemIds = new short[] { 56 };
		slime.accessoryIds = new short[] { 100 };
		party.applyBattleResult(slime);
		assertArrayEquals("a sure drop never stops the list", new int[] { 4, 1 }, party.pendingItemIds);
		assertArrayEquals(new int[] { 56 }, party.pendingMaterialIds);
		assertEquals("the kill's money at an even level", slime.rankValue, party.expGained);
		assertEquals("the slime's experience split by two", slime.experience / 2, an.pendingExp);
		assertEquals(slime.experience / 2, lan.pendingExp);

		// a downed hero earns nothing; a party above the kill's level earns less money
		lan.alive = false;
		// Two levels above the slime: money drops 33 %, experience 20 % a level.
		an.recalculate(2);
		party.reset();
		party.applyBattleResult(monster(SLIME));
		assertEquals(0, lan.pendingExp);
		assertEquals(slime.rankValue - slime.rankValue * 33 / 100, party.expGained);
		// Example: experience 50 leaves 50 - 20 = 30, so An ends with 25 + 15 = 40; the split
		// stays two ways with Lan down.
		int share = slime.experience - slime.experience * 2 * 20 / 100;
		assertEquals(slime.experience / 2 + share / 2, an.pendingExp);
	}

	@Test
	public void itemsHealCureAndFlee() {
		startOnMap(); // the item messages wrap text in the canvas's font
		BattleController battle = new BattleController(new UnitGroupLoader());
		Hero an = hero(0), lan = hero(1);
		Item potion = DataTables.loadEntry(1, 4), antidote = DataTables.loadEntry(1, 1);
		Item smoke = DataTables.loadEntry(1, 2);

		// The user's action type is set before the item is applied, as in a battle.
		lan.chooseActionType(potion);
		an.hp = 10;
		an.applyItem(lan, potion);
		assertEquals(8, an.actionResult);
		assertEquals("Thuốc hồi máu heals 60", 60, an.damageDealt);
		// Five below maxHp, so the 60 heal is cut to 5.
		an.hp = an.maxHp - 5;
		an.applyItem(lan, potion);
		assertEquals("but not past maxHp", 5, an.damageDealt);

		// Poison set by hand, as the wolf's bite leaves it.
		an.statusIndex = 1;
		an.statusTurns = 2;
		an.isPoisoned = true;
		lan.chooseActionType(antidote);
		an.applyItem(lan, antidote);
		assertEquals(512, an.actionResult);
		assertFalse(an.isPoisoned);
		assertEquals(-1, an.statusIndex);

		lan.chooseActionType(smoke);
		// 256 is the flee action; the smoke is used on the user itself.
		assertEquals(256, lan.actionType);
		lan.applyItem(lan, smoke);
		assertEquals(2, battle.battleResult);
		assertTrue(battle.battleOver && battle.roundEnded);
	}

	@Test
	public void experienceLevelsUp() throws Exception {
		startOnMap(); // the level-up messages run frames, drawn over the map
		// Cleared so the level-up runs as outside a battle.
		BattleController.instance = null; // left by the other tests' battles
		Hero an = hero(0);
		int maxHp = an.maxHp;
		// Exactly the cost of levels 2 and 3 plus one, so 1 point remains.
		an.gainExperience(GameCore.levelUpExp[1] + GameCore.levelUpExp[2] + 1);
		assertEquals("two levels from one gain", 3, an.level);
		assertEquals(1, an.experience);
		assertTrue("maxHp grows by level", an.maxHp >= maxHp + 2 * an.perLevelZ);
		assertEquals(an.maxHp, an.hp);
		assertTrue("level 3 teaches skill 8 (GameCore.levelSkills)",
				MathUtil.indexOf((short) 8, an.extraData) >= 0);
	}

	/** Attacks until the status of the given column sticks (the chance is below 100 %). */
	private static void inflict(BattleUnit attacker, BattleUnit target, int column) {
		// Bounded so a status that never sticks fails the asserts instead of hanging.
		for (int i = 0; i < 500 && target.statusIndex != column; i++) {
			attacker.rollHit();
			target.attackUnit(attacker);
		}
		assertEquals(column, attacker.targetColumn);
		assertEquals(column, target.statusIndex);
		// Every caller's row ends in 3, the turn count asserted here.
		assertEquals(3, target.statusTurns);
	}

	/** Mate id as GameCore.loadMates reads it and GameCore.resetGame readies it for a new game. */
	private static Hero hero(int id) {
		Hero hero = null;
		try {
			DataInputStream in = MathUtil.openStream("/MateData.dat");
			// The file opens with a short ahead of the records.
			in.readShort();
			// Records are read in order, so reaching id reads each earlier one into a throwaway
			// Hero.
			for (int i = 0; i <= id; i++) {
				hero = new Hero();
				hero.readFrom(in);
			}
			in.close();
		} catch (IOException e) {
			throw new AssertionError(e);
		}
		// recalculate takes a level change; this one brings the mate to rawExtra.
		hero.recalculate(hero.rawExtra - hero.level);
		hero.resetHp();
		return hero;
	}

	/** A monster as a battle gets it: duplicated from loadMonsters, then reset (BattleUnit.init). */
	private static WeaponUnit monster(int id) {
		// Duplicated so a test's changes never reach the loaded unit.
		WeaponUnit unit = (WeaponUnit) GameCore.loadMonsters(new short[] { (short) id })[id].duplicate();
		unit.resetCurrentStats();
		return unit;
	}

	/** The game on stage 1's map, where FIRE away from people does nothing. */
	private static void startOnMap() {
		GameRunner.start();
		// Only the first caller finds the title; later calls are already on stage 1.
		if (GameCore.stageId == 0) {
			GameRunner.press(GameRunner.FIRE);
			GameRunner.await("the new game", new GameRunner.Condition() {
				public boolean holds() {
					Thread game = gameThread();
					// A dialog blocks the game thread until FIRE closes it.
					if (inFrame(game, "GameMenu.showDialog"))
						GameRunner.press(GameRunner.FIRE);
					// Ready once stage 1 runs its scene loop outside any script block.
					return GameCore.stageId == 1 && !inFrame(game, "Scene.runCodeBlock")
							&& inFrame(game, "Scene.execute");
				}
			}, 20000);
		}
	}

	private static Thread gameThread() {
		// The game thread is the one with GameCore.run on its stack; null if none.
		for (Map.Entry<Thread, StackTraceElement[]> e : Thread.getAllStackTraces().entrySet())
			for (StackTraceElement s : e.getValue())
				if (s.getClassName().equals("GameCore") && s.getMethodName().equals("run"))
					return e.getKey();
		return null;
	}

	private static boolean inFrame(Thread thread, String frame) {
		for (StackTraceElement s : thread.getStackTrace())
			if (frame.equals(s.getClassName() + "." + s.getMethodName()))
				return true;
		return false;
	}
}
