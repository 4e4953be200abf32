/*
 * Runs a turn-based battle between the player's party and an enemy group, and draws it one frame
 * at a time. init loads the images and sprites. runBattle then places both teams and loops over
 * rounds: in each round player units act first and enemy units second. selectNextActor picks the
 * actor, its teams and actionType, and runTurns sends that choice to attack, skill, item, defend
 * or the kill-all action. Every pause goes through waitFrames, which renders through renderFrame
 * and also watches for the combo key, so most methods share state through instance fields and the
 * static instance.
 */
import java.util.Vector;

import javax.microedition.lcdui.Image;

public class BattleController
{
    /**
     * Set only by the one-argument constructor. The combo code reads and writes its flags through
     * this reference rather than through this.
     */
    public static BattleController instance;

    private Image background = null;
    public Actor buttonSprite;
    /**
     * A strip of ten equal-width digit frames. init sets digitWidth to a tenth of its width, so a
     * 200-pixel strip gives 20-pixel digits, and drawCombo cuts frame comboStep - 1 from it.
     */
    private Image comboDigits = null;
    private Image comboBanner = null;
    private int digitWidth = 0;
    private int digitHeight = 0;

    /**
     * Set in init from the battle map table, using the current stage's background index.
     */
    public static int mapId;
    /**
     * init checks the enemy group against these ids to decide whether every enemy sprite gets
     * flipX set.
     */
    private static final int[] requiredIds = { 74, 81 };
    private Party playerTeam;
    private UnitGroupLoader enemyTeam;

    public boolean battleOver = false;
    public boolean roundEnded = false;
    /**
     * Passed on to selectTargets. It is false only when a ready player unit acts, and true for
     * frozen, confused and enemy actors.
     */
    private boolean randomTargets = false;
    /**
     * The action runTurns dispatches on: -1 idle, 0 attack, 1 skill from pendingAction, 2 item
     * from nextAction, 3 defend, 4 kill every target. Any other value does nothing that turn.
     */
    int actionType = -1;
    public BattleUnit activeUnit = null;
    public BattleUnit[] targets = null;
    /**
     * activeTeam and targetTeam are normally the actor's side and the other side. For a confused
     * actor they are swapped, so its targets come from its own side.
     */
    private Faction activeTeam = null;
    private Faction targetTeam = null;
    /**
     * The skill used by actionType 1 and read by selectTargetsForAction, doPreAttack and
     * performAttack. nextAction plays the same part for items (actionType 2).
     */
    public static Item pendingAction = null;
    public static Item nextAction = null;
    public boolean playerPhase = false;
    public Item[] actions = new Item[0];
    public Actor effectSprite = null;
    public Actor[] effectSprites = null;
    public Actor auraSprite = null;
    public Actor pointerSprite = null;
    public static Actor windSprite = null;
    /**
     * Built with players first and enemies after them, but sortUnits reorders it by screen y on
     * every frame, so an index here does not say which side a unit is on.
     */
    private BattleUnit[] allUnits = new BattleUnit[0];
    /**
     * The unit whose info drawOverlay shows while needRedraw is set. chooseTargets and selectUnit
     * update it.
     */
    private BattleUnit selectedUnit = null;
    
    /**
     * When true, a wiped-out party gets a confirmation prompt in checkBattleEnd that can revive it
     * instead of losing at once.
     */
    public static boolean retreatAllowed = true;

    public static boolean musicOn = true;
    /**
     * Stays -1 until checkBattleEnd decides. showResult treats 0 as victory, 1 as defeat and 2 as
     * leaving the battle.
     */
    public int battleResult = -1;
    /**
     * Row n - 1 lists the slot indices used by a team of n members. For example, two heroes use
     * slots 0 and 2. Team sizes must be 1 to 3 here and 1 to 5 in slotOffsets5, or setupTeams
     * indexes past the table.
     */
    private static final byte[][] slotOffsets3 = { { 1 }, { 0, 2 }, { 0, 1, 2 } };
    private static final byte[][] slotOffsets5 = { { 1 }, { 0, 2 }, { 0, 1, 2 }, { 0, 2, 3, 4 }, { 0, 1, 2, 3, 4 } };
    /**
     * finishMove adds one skill id per skill used. flushPending empties the list at the end of
     * every round.
     */
    private Vector pendingValues = new Vector();
    /**
     * Extra frames playAttackSequence waits after an attack: 0 during the player phase and 2
     * during the enemy phase.
     */
    private static int baseOffset = 2;
    /**
     * Reset to zero before each skill's hits are applied in prepareAttack.
     */
    public static int damageSum = 0;
    public boolean comboActive = false;
    public boolean comboFinished = false;
    /**
     * comboLength is the number of steps in the chain, and comboStep is the current step (-1 when
     * no combo runs). comboTimer is the number of frames left in the key-press window, and
     * drawCombo decrements it each frame.
     */
    public int comboLength = -1;
    public int comboStep = -1;
    public int comboTimer = -1;
    /**
     * specialActive turns on combo drawing and key checks. specialReady opens a press window.
     * specialIndex selects the key mask in keyMasks that must be held.
     */
    public boolean specialActive = false;
    public boolean specialReady = false;
    public int specialIndex = -1;
    /**
     * waitFrames sets this when the combo key is caught. playAttackSequence then stops waiting and
     * returns without idling the attacker.
     */
    public boolean actionLocked = false;
    /**
     * Set by advanceCombo while it replays an attack. playAttackSequence then keeps the sprite's
     * current frame instead of restarting animation state 3.
     */
    public boolean skipAnim = false;
    /**
     * Key masks indexed by specialIndex and tested by waitFrames with Graphics.isKeyHeld.
     */
    public static final int[] keyMasks = { 1, 64, 4, 16 };
    public static int moveCounter = 0;
    /**
     * Counts frames drawn by renderFrame outside splash mode. waitFrames resets it and loops until
     * it reaches its target.
     */
    public static int frameCounter = 0;
    boolean introPhase = true;
    /**
     * Background effect state. effectType 0 draws the background normally, 1 draws no image, and 2
     * to 4 shake it. effectMode 1 changes the colour to effectColor every effectInterval frames
     * for effectDuration frames.
     */
    int effectFrame = 0;
    int effectIndex = 0;
    int effectType = 0;
    int effectMode = 0;
    int effectColor = 16711680;
    int effectDuration = 0;
    int effectInterval = 2;
    /**
     * One offset per frame of a shake with shrinking amplitude. After the seventh entry
     * drawBackground sets effectType back to 0.
     */
    public static final int[] shakeOffsets = { 15, 0, -9, 0, 6, 0, -3 };
    boolean menuOpen = false;
    boolean panelVisible = false;
    int menuIndex = 0;
    int panelIndex = 0;
    boolean needRedraw = false;
    boolean overlayShown = false;
    boolean promptShown = false;
    boolean dirtyFlag = false;
    boolean pausedFlag = false;
    /**
     * While showSplash is true, renderFrame draws splashImage instead of the battle scene and does
     * not advance frameCounter.
     */
    boolean showSplash = false;
    public static javax.microedition.lcdui.Image splashImage = null;
    boolean clearScreen = false;

    /**
     * Leaves both teams null and does not set instance, so init and runBattle need the other
     * constructor.
     */
    public BattleController()
    {

    }

    /**
     * The player side always comes from GameCore.ownTeam. The new object becomes the shared
     * instance, and init must run before runBattle.
     */
    public BattleController(UnitGroupLoader enemies)
    {
        playerTeam = GameCore.ownTeam;
        enemyTeam = enemies;
        instance = this;
    }

    public void init()
    {
        // The background image path is looked up through the current stage's battle background
        // index. The same index picks mapId below.
        background = MathUtil.loadImage(GameCore.batImagePaths[GameCore.stageBattleBackground[GameCore.stageId]]);
        comboDigits = MathUtil.loadImage("/lianji_shuzi.png");
        comboBanner = MathUtil.loadImage("/lianji_zhan.png");
        // Integer division: a strip 205 pixels wide still gives 20-pixel digits.
        digitWidth = comboDigits.getWidth() / 10;
        digitHeight = comboDigits.getHeight();
        // The showTip values rise from 70 to 90 as each loading step finishes.
        GameCore.showTip(70);
        mapId = GameCore.battleMapIds[GameCore.stageBattleBackground[GameCore.stageId]];
        // Room for 116 effect sprites, of which only slot 0 is created here. release walks the
        // whole array and skips null slots.
        effectSprites = new Actor[116];
        effectSprites[0] = new Actor("/f_effect", 0, true);
        effectSprite = new Actor("/f_effect", 0, true);
        GameCore.showTip(75);
        auraSprite = new Actor("/a_xz", 0, true);
        buttonSprite = new Actor("/a_button", 0, true);
        // The wind sprite exists only for background index 0. updateWind does nothing while it is
        // null.
        if (GameCore.stageBattleBackground[GameCore.stageId] == 0)
        {
            windSprite = new Actor("/a_feng", 0, true);
            windSprite.flipped = true;
            windSprite.setAction(0, true);
        }
        GameCore.showTip(80);
        pointerSprite = new Actor("/ui_point", 0, true);
        GameCore.showTip(85);
        // Each team loads its own unit resources with this controller as context. Both calls must
        // come before setupTeams uses the members' sprites.
        playerTeam.loadBattleResources(this);
        GameCore.showTip(90);
        enemyTeam.loadBattleResources(this);
        // The enemy sprites are mirrored only when the group contains every id in requiredIds.
        if (MathUtil.containsAll(enemyTeam.memberIds, requiredIds))
        {
            for (int i = 0; i < enemyTeam.memberCount; i++)
                ((Faction) enemyTeam).members[i].sprite.flipX = true;
        }
    }

    /**
     * Blocks until battleOver is set by checkBattleEnd. Each round has three steps: beginRound
     * resets flags, runTurns plays every actor, and flushPending clears the skill id list.
     * showResult then reports the outcome.
     */
    public void runBattle()
    {
        GameMenu.showMessage("<Bắt đầu>");
        setupTeams();
        // Puts every unit into animation state 0, the state the rest of the code returns units to
        // after each action.
        for (int i = 0; i < allUnits.length; i++)
            allUnits[i].setAnimState(0);
        while (!battleOver)
        {
            beginRound();
            runTurns();
            flushPending();
        }
        showResult();
    }

    public void buildUnitList()
    {
        // Player units fill the front of the list and enemies the back. isEnemy is false for
        // players and true for enemies, and later calls pass !isEnemy to the sprite restores.
        allUnits = new BattleUnit[playerTeam.memberCount + enemyTeam.memberCount];
        // A single write index runs across both loops, so enemies start right after the last
        // player slot.
        int i = 0;
        for (int j = 0; j < playerTeam.memberCount; j++)
        {
            ((BattleUnit) ((Faction) playerTeam).members[j]).isEnemy = false;
            allUnits[(i++)] = ((Faction) playerTeam).members[j];
        }
        for (int j = 0; j < enemyTeam.memberCount; j++)
        {
            ((BattleUnit) ((Faction) enemyTeam).members[j]).isEnemy = true;
            allUnits[(i++)] = ((Faction) enemyTeam).members[j];
        }
    }

    private void setupTeams()
    {
        // Places heroes using the positions in Hero.bonusTable and enemies using
        // WeaponUnit.spawnCoords. The slot row comes from team size, and the last argument is true
        // for the player side only.
        playerTeam.fillSlots(Hero.bonusTable, slotOffsets3[(playerTeam.memberCount - 1)], true);
        playerTeam.reset();
        enemyTeam.fillSlots(WeaponUnit.spawnCoords, slotOffsets5[(enemyTeam.memberCount - 1)], false);
        playerTeam.clearActive();
        enemyTeam.clearActive();
        // Reward lists are emptied here so that showResult grants only what this battle collects.
        playerTeam.pendingMaterialIds = new int[0];
        playerTeam.pendingItemIds = new int[0];
        playerTeam.expGained = 0;
        // The combined list must exist before the init loop below walks it.
        buildUnitList();
        for (int i = 0; i < allUnits.length; i++)
            allUnits[i].init();
        // Starts with no shake or flash and asks for the info overlay to be redrawn.
        introPhase = true;
        setEffect(0);
        setAttackMode(0, null);
        needRedraw = true;
        Graphics.repaintNow();
    }

    private void beginRound()
    {
        for (int i = 0; i < allUnits.length; i++)
        {
            // Every unit starts the round with isImmune true. runTurns calls endTurn only for a
            // living actor whose isImmune has been cleared, for example by handleIdleAction.
            allUnits[i].isImmune = true;
            allUnits[i].showNameBar = false;
        }
        playerPhase = true;
        roundEnded = false;
        needRedraw = true;
        // Player members tick at the start of the round. Enemy members tick later, when
        // selectNextActor leaves the player phase.
        for (int i = 0; i < playerTeam.memberCount; i++)
            ((Faction) playerTeam).members[i].onTick();
    }

    private void flushPending()
    {
        clearPending();
    }

    private void addPending(int value)
    {
        // Stores the value boxed, since Vector holds objects only.
        pendingValues.addElement(new Integer(value));
    }

    private void clearPending()
    {
        pendingValues.removeAllElements();
    }

    private void endPlayerPhase()
    {
    }

    private void showResult()
    {
        // A short pause lets the last animation settle before the result box appears.
        waitFrames(5);
        switch (battleResult)
        {
            case 0:
                StringBuffer message = new StringBuffer();
                message.append("Chiến thắng trong trận chiến");
                message.append("|");
                message.append("Nhận");
                // The experience total is shown and also added to the party's money.
                message.append(playerTeam.expGained);
                playerTeam.money += playerTeam.expGained;
                message.append("Hai");
                for (int i = 0; i < playerTeam.pendingMaterialIds.length; i++)
                {
                    message.append("|");
                    message.append("Nhận");
                    // Each material is named from the first column of its row in bank0Strings and
                    // added as one piece through addEquip.
                    message.append(DataTables.bank0Strings[playerTeam.pendingMaterialIds[i]][0]);
                    playerTeam.addEquip((short) playerTeam.pendingMaterialIds[i], (short) 0, 1);
                }
                for (int i = 0; i < playerTeam.pendingItemIds.length; i++)
                {
                    message.append("|");
                    message.append("Nhận");
                    // Item names come from bank1Strings, and each id is added once through
                    // addItem.
                    message.append(DataTables.bank1Strings[playerTeam.pendingItemIds[i]][0]);
                    playerTeam.addItem(playerTeam.pendingItemIds[i]);
                }
                GameMenu.showMessageBox(message.toString(), 3, 20, true, true);
                // Only heroes still alive receive their own pendingExp.
                for (int i = 0; i < playerTeam.memberCount; i++)
                {
                    Hero hero = (Hero) ((Faction) playerTeam).members[i];
                    if (hero.alive)
                        hero.gainExperience(hero.pendingExp);
                }
                // Story unlocks are checked against the first party member only.
                GameMenu.updateUnlockedStories((Hero) ((Faction) playerTeam).members[0]);
                break;
            case 1:
                GameMenu.showMessageBox("Đánh bại", 3, 20, true, true);
                break;
            case 2:
                GameMenu.showMessageBox("Để thoát khỏi chiến đấu", 3, 20, true, true);
        }
    }

    public void release()
    {
        background = null;
        comboDigits = null;
        if (effectSprite != null)
        {
            effectSprite.release();
            effectSprite = null;
        }
        GameCore.showTip(10);
        if (effectSprites != null)
        {
            // Frees the first half of the effect sprite array, reports progress, then frees the
            // second half. The second loop starts one slot before the midpoint, but that slot is
            // already null, so the null check skips it.
            for (int i = 0; i < effectSprites.length >> 1; i++)
                if (effectSprites[i] != null)
                {
                    effectSprites[i].release();
                    effectSprites[i] = null;
                }
            GameCore.showTip(12);
            for (int i = (effectSprites.length >> 1) - 1; i < effectSprites.length; i++)
                if (effectSprites[i] != null)
                {
                    effectSprites[i].release();
                    effectSprites[i] = null;
                }
            effectSprites = null;
        }
        GameCore.showTip(15);
        if (auraSprite != null)
        {
            auraSprite.release();
            auraSprite = null;
        }
        if (buttonSprite != null)
        {
            buttonSprite.release();
            buttonSprite = null;
        }
        if (windSprite != null)
        {
            windSprite.release();
            windSprite = null;
        }
        GameCore.showTip(20);
        if (pointerSprite != null)
        {
            pointerSprite.release();
            pointerSprite = null;
        }
        // The teams are released last and nulled, so the controller cannot run another battle
        // after this.
        if (playerTeam != null)
        {
            playerTeam.release();
            playerTeam = null;
        }
        GameCore.showTip(25);
        if (enemyTeam != null)
        {
            enemyTeam.release();
            enemyTeam = null;
        }
    }

    /**
     * Runs actors until selectNextActor or checkBattleEnd sets roundEnded. The check right after
     * selection stops the loop without acting when the enemy side has nobody left.
     */
    private void runTurns()
    {
        while (!roundEnded)
        {
            selectNextActor();
            if (roundEnded)
                break;
            // An empty hint clears any text left over from the previous actor.
            GameMenu.showHint("");
            switch (actionType)
            {
                case -1:
                    handleIdleAction();
                    break;
                case 0:
                    showStatusText();
                    applyAction();
                    break;
                case 1:
                    performMove();
                    break;
                case 2:
                    performItemUse();
                    break;
                case 3:
                    // Defend sets the current hit value to one and a half times the base value, so
                    // a baseHit of 40 gives 60, for one turn.
                    activeUnit.curHit = (150 * activeUnit.baseHit / 100);
                    activeUnit.defenseBuffTurns = 1;
                    activeUnit.showNameBar = false;
                    activeUnit.hitSprite.restore(8, true, true, false, false, activeUnit.sprite.posX, activeUnit.sprite.posY);
                    GameMenu.showMessage("50%gia tăng phòng thủ");
                    // Waits for the whole defend effect plus 10 frames before the unit's turn is
                    // marked done.
                    waitFrames(activeUnit.hitSprite.totalDuration() + 10);
                    activeUnit.clearImmunity();
                    break;
                case 4:
                    waitFrames(1);
                    // Selects as many targets as the target team has members, sets each one's hp
                    // to 0 and flashes the screen for 10 frames.
                    targets = activeUnit.selectTargets(this, targetTeam.memberCount, true, targetTeam, false);
                    GameMenu.showMessage("Lin Feng-piercing");
                    for (int i = 0; i < targets.length; i++)
                    {
                        targets[i].showNameBar = false;
                        targets[i].hp = 0;
                    }
                    setAttackMode(1, new int[]
                    { 16711680, 10, 2 });
                    waitFrames(10);
                    System.out.println("actRole.ee_type=" + activeUnit.actionResult);
                    // Passes false, so the death and reward checks run but poison damage and
                    // clearImmunity are skipped.
                    endTurnPhase(false);
                    break;
            }
            // Only a living actor that has really acted runs its end-of-turn step.
            if ((activeUnit != null) && (activeUnit.alive) && (!activeUnit.isImmune))
                activeUnit.endTurn();
        }
    }

    private void selectNextActor()
    {
        int i = 0;
        // Loops until an actor is chosen or the round ends. When the player side runs out of
        // actors, playerPhase is cleared and the next pass starts the enemy phase.
        while (i == 0)
            if (playerPhase)
            {
                activeTeam = playerTeam;
                targetTeam = enemyTeam;
                randomTargets = false;
                // Order of precedence on the player side: a ready unit, then a frozen unit,
                // then a confused unit.
                activeUnit = playerTeam.findReadyUnit(this);
                if (activeUnit != null)
                {
                    i = 1;
                }
                else
                {
                    activeUnit = playerTeam.findFrozenUnit();
                    if (activeUnit != null)
                    {
                        randomTargets = true;
                        i = 1;
                        // A frozen player unit is chosen but gets the idle action, which shows its
                        // status and counts its turns down.
                        actionType = -1;
                    }
                    else
                    {
                        activeUnit = playerTeam.findConfusedUnit();
                        if (activeUnit != null)
                        {
                            // A confused player unit is handled as if it were on the enemy side,
                            // so its one random target comes from the player party.
                            activeTeam = enemyTeam;
                            targetTeam = playerTeam;
                            randomTargets = true;
                            i = 1;
                            targets = activeUnit.selectTargets(this, 1, randomTargets, targetTeam, false);
                            // A confused unit whose only possible target is itself, or that has
                            // none, does nothing this turn instead of attacking.
                            if ((targets.length == 0) || ((targets.length == 1) && (targets[0] == activeUnit)))
                                actionType = -1;
                            else
                                actionType = 0;
                        }
                        else
                        {
                            // Once no player unit is left to act, enemies get their tick and the
                            // next loop pass takes the enemy branch.
                            endPlayerPhase();
                            playerPhase = false;
                            for (int k = 0; k < enemyTeam.memberCount; k++)
                                ((Faction) enemyTeam).members[k].onTick();
                        }
                    }
                }
            }
            else
            {
                activeTeam = enemyTeam;
                targetTeam = playerTeam;
                // nextUnit returning null means every enemy has acted, which ends the round.
                activeUnit = enemyTeam.nextUnit();
                if (activeUnit != null)
                {
                    if (((BattleUnit) activeUnit).isFrozen)
                    {
                        randomTargets = true;
                        i = 1;
                        actionType = -1;
                    }
                    else if (activeUnit.isConfused)
                    {
                        i = 1;
                        randomTargets = true;
                        // A confused enemy has its teams swapped, so its single random target
                        // comes from its own group.
                        activeTeam = playerTeam;
                        targetTeam = enemyTeam;
                        actionType = 0;
                        targets = activeUnit.selectTargets(this, 1, randomTargets, targetTeam, false);
                    }
                    else
                    {
                        GameMenu.showMessage(activeUnit.name + "Hoạt động");
                        waitFrames(2);
                        randomTargets = true;
                        i = 1;
                        // actionType is read right after this call. Case 0 picks one random
                        // target, case 1 picks targets for pendingAction, and other values leave
                        // targets as they were.
                        activeUnit.canAct(this);
                        switch (actionType)
                        {
                            case 0:
                                targets = activeUnit.selectTargets(this, 1, randomTargets, targetTeam, false);
                                break;
                            case 1:
                                selectTargetsForAction();
                        }
                    }
                }
                else
                {
                    i = 1;
                    roundEnded = true;
                }
            }
    }

    /**
     * Used for actors that skip their action. Clearing isImmune lets runTurns call endTurn, and
     * tickStatus counts the status down.
     */
    private void handleIdleAction()
    {
        showStatusText();
        activeUnit.isImmune = false;
        tickStatus();
    }

    /**
     * The order matters: beginAction comes first, then rollHit and each target's attackUnit, then
     * the animation, then endTurnPhase(true), which checks deaths, poison and victory.
     */
    private void applyAction()
    {
        activeUnit.beginAction();
        updateTargets();
        playAttackSequence();
        finishAction();
    }

    private void updateTargets()
    {
        // The hit roll is made once for the attacker before the targets react. advanceCombo calls
        // this again for each combo step.
        activeUnit.rollHit();
        for (int i = 0; i < targets.length; i++)
            targets[i].attackUnit(activeUnit);
    }

    private void playAttackSequence()
    {
        if (!skipAnim)
            activeUnit.setAnimState(activeUnit.isCritical ? 3 : 3);
        else
            activeUnit.setAnimState(activeUnit.sprite.frameCount);
        // k holds the attack animation's full length, taken before any combo jump. i is read again
        // after the results are applied, and the final wait uses the difference between the two.
        int i = 0;
        instance.actionLocked = false;
        int k = activeUnit.sprite.totalDuration();
        if (playerPhase)
        {
            baseOffset = 0;
        }
        else
        {
            baseOffset = 2;
        }
        for (int n = 0; n < targets.length; n++)
            targets[n].applyResult(activeUnit.isCritical ? 1 : 0);
        i = activeUnit.sprite.totalDuration();
        if (activeUnit.isCritical)
            setAttackMode(1, new int[]
                    { 16711680, 3, 2 });
        waitFrames(i);
        // The follow-up assist runs only for a player unit with typeId 1 using a plain attack.
        if ((playerPhase) && (actionType == 0) && (activeUnit.typeId == 1))
            activeUnit.assistAttack(targets);
        // While steps remain, a press window opens with a random key. comboWindowFrames gives its
        // length, and waitFrames may catch the press and set actionLocked.
        if ((comboActive) && (comboStep < comboLength))
        {
            instance.specialReady = true;
            spawnComboEffect();
            // comboWindowFrames is indexed by comboStep - 1, so comboStep must already be at least 1
            // here. The same count sets the press window and the wait.
            setComboTimer(GameCore.comboWindowFrames[(instance.comboStep - 1)]);
            waitFrames(GameCore.comboWindowFrames[(instance.comboStep - 1)]);
        }
        else if ((comboActive) && (comboStep >= comboLength))
        {
            endCombo();
        }
        // When the key press cut the wait short, the attacker's animation is left running for the
        // next combo step, and only the targets are reset.
        if (instance.actionLocked)
        {
            for (int n = 0; n < targets.length; n++)
            {
                targets[n].setAnimState(0);
                targets[n].resetEffects();
            }
            return;
        }
        // If the animation length has not changed, k equals i, so this waits only baseOffset
        // frames. With k = i = 24 in the player phase it waits 0 frames.
        waitFrames(k - i + baseOffset);
        activeUnit.setAnimState(0);
        for (int n = 0; n < targets.length; n++)
        {
            targets[n].setAnimState(0);
            targets[n].resetEffects();
        }
    }

    private void finishAction()
    {
        endTurnPhase(true);
    }

    /**
     * Waits 6 frames only if at least one target died, so a death animation can show.
     */
    private void checkDeaths()
    {
        int anyDefeated = 0;
        for (int j = 0; j < targets.length; j++)
        {
            targets[j].checkDeath();
            if (!targets[j].alive)
                anyDefeated = 1;
        }
        if (anyDefeated != 0)
            waitFrames(6);
    }

    private void endTurnPhase(boolean finishTurn)
    {
        // An actionResult of 128 skips the death checks and the rewards for defeated enemies.
        if (activeUnit.actionResult != 128)
        {
            checkDeaths();
            for (int i = 0; i < targets.length; i++)
                if ((!targets[i].alive) && ((targets[i] instanceof WeaponUnit)))
                    playerTeam.applyBattleResult((WeaponUnit) targets[i]);
        }
        // Shows the actor's status mark first, then each surviving target's mark in the loop
        // below.
        activeUnit.showStatusMark(activeUnit);
        // Targets with alive false count as defeated. Only enemy WeaponUnits are removed
        // from their team; a defeated hero stays in the list.
        for (int i = 0; i < targets.length; i++)
            if (!targets[i].alive)
            {
                if ((targets[i] instanceof WeaponUnit))
                    enemyTeam.removeMember(targets[i]);
            }
            else
            {
                targets[i].showStatusMark(targets[i]);
            }
        // Only full turns apply poison and clear immunity. The kill-all action passes false.
        if (finishTurn)
        {
            applyPoison();
            activeUnit.clearImmunity();
        }
        checkBattleEnd();
    }

    /**
     * A party with nobody alive either loses or, if retreatAllowed and the player confirms prompt
     * 9, is fully revived and the battle continues. That revival still counts as a win when no
     * enemies remain. Otherwise, an empty enemy group means victory.
     */
    private void checkBattleEnd()
    {
        int i = 0;
        for (int j = 0; j < playerTeam.memberCount; j++)
            if (((Faction) playerTeam).members[j].alive)
            {
                i = 1;
                break;
            }
        if (i == 0)
        {
            if (retreatAllowed)
            {
                if (GameMenu.confirmAction(9))
                {
                    for (int j = 0; j < playerTeam.memberCount; j++)
                    {
                        ((Faction) playerTeam).members[j].alive = true;
                        ((Hero) ((Faction) playerTeam).members[j]).restoreStats();
                        ((Faction) playerTeam).members[j].setAnimState(0);
                    }
                    // Runs only on the revive path, after every member is restored to full and set
                    // back to idle.
                    GameCore.markEventOne();
                    if (enemyTeam.memberCount <= 0)
                    {
                        battleResult = 0;
                        roundEnded = true;
                        battleOver = true;
                    }
                }
                else
                {
                    battleResult = 1;
                    roundEnded = true;
                    battleOver = true;
                }
            }
            else
            {
                battleResult = 1;
                roundEnded = true;
                battleOver = true;
            }
        }
        else if (enemyTeam.memberCount <= 0)
        {
            battleResult = 0;
            roundEnded = true;
            battleOver = true;
        }
    }

    /**
     * Counts one turn off the actor's status. When it reaches zero, all three status flags are
     * cleared together and the counters are set to -1.
     */
    private void tickStatus()
    {
        activeUnit.statusTurns -= 1;
        if (activeUnit.statusTurns <= 0)
        {
            ((BattleUnit) activeUnit).isFrozen = false;
            ((BattleUnit) activeUnit).isPoisoned = false;
            activeUnit.isConfused = false;
            activeUnit.statusIndex = -1;
            activeUnit.statusTurns = -1;
        }
    }

    private void showStatusText()
    {
        for (int i = 0; i < allUnits.length; i++)
            allUnits[i].showNameBar = false;
        // Turning needRedraw off hides the unit info overlay while the status message is shown.
        needRedraw = false;
        if (((BattleUnit) activeUnit).isFrozen)
        {
            StringBuffer message = new StringBuffer();
            message.append(activeUnit.name);
            message.append("Các hạn chế về di chuyển");
            GameMenu.showMessage(message.toString());
            System.out.println("actRole.posx=" + activeUnit.posX + ",actRole.posy - 10=" + (activeUnit.posY - 10));
        }
        else if (activeUnit.isConfused)
        {
            StringBuffer message = new StringBuffer();
            message.append(activeUnit.name);
            message.append("Trong tình trạng lộn xộn");
            GameMenu.showMessage(message.toString());
        }
        else if (((BattleUnit) activeUnit).isPoisoned)
        {
            StringBuffer message = new StringBuffer();
            message.append(activeUnit.name);
            message.append("Đầu độc");
            GameMenu.showMessage(message.toString());
        }
        StringBuffer label = new StringBuffer();
        if (((BattleUnit) activeUnit).isFrozen)
        {
            label.append("Thiết lập cơ thể cũng");
            label.append(activeUnit.statusTurns);
            label.append("Vòng");
        }
        // Heroes use anchor 24 for the turns label and other units use 0.
        int anchor = 0;
        if ((activeUnit instanceof Hero))
            anchor = 24;
        // A unit under a status shows it for a few frames; others continue at once
        for (int j = 0;; j++)
        {
            GameCore.beginFrame();
            instance.renderFrame();
            if (((BattleUnit) activeUnit).isFrozen)
                Graphics.drawStringColors(label.toString(), activeUnit.posX + 10, activeUnit.posY - 10, anchor, Graphics.listTextColors);
            // A unit with a status breaks out on the pass where j reaches 11, after about a dozen
            // frames. A unit with no status breaks on the first pass.
            if ((((BattleUnit) activeUnit).isFrozen && (j > 10)) || (activeUnit.isConfused && (j > 10)) || (((BattleUnit) activeUnit).isPoisoned && (j > 10)) || ((!((BattleUnit) activeUnit).isFrozen) && (!activeUnit.isConfused) && (!((BattleUnit) activeUnit).isPoisoned)))
                break;
            GameCore.endFrame();
        }
    }

    private void applyPoison()
    {
        if (((BattleUnit) activeUnit).isPoisoned)
        {
            StringBuffer message = new StringBuffer();
            message.append(activeUnit.name);
            message.append("Ngộ độc vết thương");
            GameMenu.showMessage(message.toString());
            // Poison takes a tenth of maxHp, capped at the remaining hp. With maxHp 250 that is
            // 25, or only 12 if hp is 12. With maxHp 9 integer division gives 0, so no damage
            // number is shown.
            int poisonDamage = Math.min(activeUnit.hp, activeUnit.maxHp * 10 / 100);
            activeUnit.hp -= poisonDamage;
            waitFrames(activeUnit.poisonSprite.totalDuration() + 2);
            if (poisonDamage > 0)
            {
                activeUnit.startEffect(-poisonDamage, 0);
                waitFrames(10);
                activeUnit.resetEffects();
                activeUnit.checkDeath();
                // An enemy killed by poison gives its rewards and leaves its group, just as one
                // killed by an attack does.
                if ((!activeUnit.alive) && ((activeUnit instanceof WeaponUnit)))
                {
                    playerTeam.applyBattleResult((WeaponUnit) activeUnit);
                    enemyTeam.removeMember(activeUnit);
                }
            }
        }
    }

    /**
     * Draws frames until renderFrame has advanced frameCounter the requested number of times. It
     * returns early, without ending that frame, when the combo key is caught.
     */
    public void waitFrames(int frames)
    {
        frameCounter = 0;
        while (frameCounter < frames)
        {
            GameCore.beginFrame();
            renderFrame();
            drawCombo();
            // The press counts only during the player phase, inside an open window whose timer has
            // not run out, for the key chosen by spawnComboEffect, and only once per step.
            if ((specialActive) && (playerPhase) && (specialReady) && (Graphics.isKeyHeld(keyMasks[specialIndex])) && (!actionLocked) && (comboTimer >= 0))
            {
                actionLocked = true;
                comboFinished = true;
                // Jumps the attacker's animation to the start frame for the current step, so the
                // next hit plays from the right point.
                activeUnit.sprite.frameCount = GameCore.comboStartFrames[comboStep];
                break;
            }
            GameCore.endFrame();
        }
    }

    private void drawCombo()
    {
        if (!specialActive)
            return;
        if ((specialActive) && (comboStep > 0))
        {
            // Draws the combo count near the top right. For comboStep 3 the source x is twice
            // digitWidth, the third digit in the strip.
            Graphics.drawImageRegion(comboDigits, digitWidth * (comboStep - 1), 0, digitWidth, digitHeight, Graphics.getAnchor(false, false), Graphics.getCanvasWidth() - 55, 55, 24);
            Graphics.drawImage(comboBanner, Graphics.getCanvasWidth() - 60, 40, 0);
        }
        if (specialReady)
        {
            // The press window runs out one frame per drawn frame. When it expires without a
            // press, or the phase changes, the combo ends.
            comboTimer -= 1;
            if (((comboTimer < 0) && (!comboFinished)) || (!playerPhase))
            {
                endCombo();
                return;
            }
            if (comboStep < comboLength)
            {
                buttonSprite.draw(0, 0);
                buttonSprite.advanceFrame();
            }
        }
    }

    /**
     * Picks one target from targetTeam and remembers it for the info overlay. It returns false
     * when there is nobody to target.
     */
    public boolean chooseTargets(BattleUnit unit)
    {
        targets = unit.selectTargets(this, 1, randomTargets, targetTeam, false);
        if (targets.length == 0)
            return false;
        selectedUnit = targets[0];
        return true;
    }

    /**
     * Plays a skill in four steps: wind-up, damage calculation, hit effects, and applying the
     * skill before ending the turn.
     */
    private void performMove()
    {
        doPreAttack();
        prepareAttack();
        performAttack();
        finishMove();
    }

    public boolean selectTargetsForAction()
    {
        Faction faction = null;
        int i = 1;
        // levelReq 0 to 2 targets the actor's own side and 3 to 5 the other side. The count is one
        // unit, pendingAction.rarity units or the whole team. Other values leave the faction null
        // and the count at one.
        switch (pendingAction.levelReq)
        {
            case 0:
                faction = activeTeam;
                i = 1;
                break;
            case 1:
                faction = activeTeam;
                i = pendingAction.rarity;
                break;
            case 2:
                faction = activeTeam;
                i = activeTeam.memberCount;
                break;
            case 3:
                faction = targetTeam;
                i = 1;
                break;
            case 4:
                faction = targetTeam;
                i = pendingAction.rarity;
                break;
            case 5:
                faction = targetTeam;
                i = targetTeam.memberCount;
        }
        targets = activeUnit.selectTargets(this, i, randomTargets, faction, pendingAction.consumable);
        if (targets.length == 0)
            return false;
        return true;
    }

    private void applyActionEffects()
    {
        // flagD switches the background to effectType 1, so no background image is drawn.
        if (pendingAction.flagD)
            setEffect(1);
        // flagE hides every teammate's sprite except the actor's. flagF hides the target team
        // except the chosen targets.
        if (pendingAction.flagE)
        {
            for (int i = 0; i < activeTeam.memberCount; i++)
                ((Faction) activeTeam).members[i].sprite.active = false;
            activeUnit.sprite.active = true;
        }
        if (pendingAction.flagF)
        {
            for (int i = 0; i < targetTeam.memberCount; i++)
                ((Faction) targetTeam).members[i].sprite.active = false;
            for (int i = 0; i < targets.length; i++)
                targets[i].sprite.active = true;
        }
        // flagG hides everyone, then moves the actor and its targets to the middle slot of their
        // sides and shows only them. performAttack or finishItemUse later restores all positions
        // from posX and posY.
        if (pendingAction.flagG)
        {
            for (int i = 0; i < allUnits.length; i++)
                allUnits[i].sprite.active = false;
            activeUnit.sprite.active = true;
            positionUnit(activeUnit);
            setEffect(1);
            for (int i = 0; i < targets.length; i++)
            {
                targets[i].sprite.active = true;
                positionUnit(targets[i]);
            }
        }
        // flagH loads and shows the speed image on the current stage, restarting its timer.
        if (pendingAction.flagH)
        {
            GameCore.currentStage.speedVisible = true;
            GameCore.currentStage.speedImage = MathUtil.loadImage("/speedImg.png");
            GameCore.currentStage.speedTimer = 0;
        }
        setMenuMode(pendingAction.fadeIn);
    }

    /**
     * Moves a unit to slot 1 of its side: enemies 10 pixels right of it, heroes 10 pixels left of
     * it. The hit and status sprites move with it so effects line up.
     */
    private void positionUnit(BattleUnit unit)
    {
        if ((unit instanceof WeaponUnit))
        {
            unit.sprite.posX = (WeaponUnit.spawnCoords[1][0] + 10);
            unit.sprite.posY = WeaponUnit.spawnCoords[1][1];
            unit.hitSprite.posX = unit.sprite.posX;
            unit.hitSprite.posY = unit.sprite.posY;
            if (unit.statusSprite != null)
            {
                unit.statusSprite.posX = unit.sprite.posX;
                unit.statusSprite.posY = unit.sprite.posY;
            }
        }
        else
        {
            unit.sprite.posX = (Hero.bonusTable[1][0] - 10);
            unit.sprite.posY = Hero.bonusTable[1][1];
            unit.hitSprite.posX = unit.sprite.posX;
            unit.hitSprite.posY = unit.sprite.posY;
            if (unit.statusSprite != null)
            {
                unit.statusSprite.posX = unit.sprite.posX;
                unit.statusSprite.posY = unit.sprite.posY;
            }
        }
    }

    private void doPreAttack()
    {
        for (int i = 0; i < targets.length; i++)
            targets[i].showNameBar = false;
        waitFrames(1);
        // In a combo the attacker runs animation 12 and moves toward the targets without the
        // wind-up effect.
        if (comboActive)
        {
            activeUnit.setAnimState(12);
            activeUnit.moveToward(instance.targets);
        }
        else
        {
            activeUnit.setAnimState(8);
            // The last boolean is !isEnemy, so the effect is drawn differently for player units
            // and enemies.
            activeUnit.hitSprite.restore(9, true, true, false, !((BattleUnit) activeUnit).isEnemy, activeUnit.sprite.posX, activeUnit.sprite.posY);
            waitFrames(activeUnit.sprite.totalDuration() / 2);
            // A skill with volume 2 triggers its screen effects halfway through the wind-up.
            // Volume 1 triggers them later, in performAttack.
            if (pendingAction.volume == 2)
                applyActionEffects();
            waitFrames(activeUnit.sprite.totalDuration() / 2);
            activeUnit.setAnimState(0);
            waitFrames(1);
        }
    }

    private void prepareAttack()
    {
        // A combo skips the skill's damage setup, because each combo step rolls its own hit
        // through updateTargets.
        if (instance.comboActive)
            return;
        activeUnit.prepareAction(pendingAction);
        damageSum = 0;
        for (int i = 0; i < targets.length; i++)
            targets[i].applyHitResult(activeUnit, pendingAction);
    }

    private void performAttack()
    {
        // A combo starts here. comboFinished is set so advanceCombo's loop runs its first step,
        // the animation jumps to the first combo frame, and the step count starts from zero.
        if (comboActive)
        {
            specialActive = true;
            comboFinished = true;
            activeUnit.sprite.frameCount = GameCore.comboStartFrames[0];
            resetComboStep();
            advanceCombo();
            return;
        }
        for (int i = 0; i < targets.length; i++)
        {
            byte b = pendingAction.iconData[0];
            targets[i].statusSprite.restore(b, true, true, false, !((BattleUnit) targets[i]).isEnemy, targets[i].sprite.posX, targets[i].sprite.posY);
        }
        // The wait times come from the first target's effect, so at least one target is required
        // here.
        int statusDuration = targets[0].statusSprite.totalDuration();
        // The first maxLuck frames of the effect play before the screen effects and hit results.
        // The rest of the effect plays in the wait further down.
        waitFrames(pendingAction.maxLuck);
        if (pendingAction.volume == 1)
            applyActionEffects();
        applyAttackColor(statusDuration);
        for (int j = 0; j < targets.length; j++)
            if ((pendingAction.kind == 1) && (pendingAction.stage != 0))
            {
                if (pendingAction.stage == 1)
                    targets[j].applyResult(2);
                else if (pendingAction.stage == 2)
                    targets[j].applyResult(3);
            }
            else
            {
                targets[j].applyResult(activeUnit.isCritical ? 1 : 0);
            }
        // Finishes the effect with two extra frames. For a 20-frame effect and maxLuck 6 the waits
        // are 6 and then 16 frames.
        waitFrames(statusDuration + 2 - pendingAction.maxLuck);
        for (int j = 0; j < targets.length; j++)
        {
            targets[j].resetEffects();
            targets[j].handleResult();
        }
        clearMenuMode();
        // Undoes any hiding or moving done by applyActionEffects and puts every unit back to idle
        // at its own position.
        for (int j = 0; j < allUnits.length; j++)
        {
            allUnits[j].sprite.active = true;
            allUnits[j].setAnimState(0);
            allUnits[j].sprite.posX = allUnits[j].posX;
            allUnits[j].sprite.posY = allUnits[j].posY;
        }
        setEffect(0);
        // Shows at most one lasting status effect per target, with frozen taking precedence over
        // confused, and confused over poisoned.
        for (int j = 0; j < targets.length; j++)
            if (((BattleUnit) targets[j]).isFrozen)
            {
                targets[j].frozenSprite.restore(4, true, false, true, false, targets[j].posX, targets[j].posY);
            }
            else if (targets[j].isConfused)
            {
                targets[j].confusedSprite.restore(3, true, false, true, false, targets[j].posX, targets[j].posY);
            }
            else if (((BattleUnit) targets[j]).isPoisoned)
            {
                System.out.println("Đầu độc。。");
                targets[j].poisonSprite.restore(2, true, false, true, false, targets[j].posX, targets[j].posY);
            }
        waitFrames(1);
    }

    public void resetComboStep()
    {
        comboStep = 0;
    }

    /**
     * Clears all combo state and idles the attacker, so activeUnit must be set when this is
     * called.
     */
    public void endCombo()
    {
        comboActive = false;
        comboLength = -1;
        comboStep = -1;
        comboTimer = -1;
        comboFinished = false;
        specialActive = false;
        skipAnim = false;
        specialIndex = -1;
        activeUnit.setAnimState(0);
    }

    public void setComboTimer(int frames)
    {
        comboTimer = frames;
    }

    /**
     * Each pass adds one step and replays the attack. The loop continues only if a key press
     * during that attack sets comboFinished again. With comboLength 3, steps 1 and 2 open press
     * windows, and step 3 makes playAttackSequence end the combo.
     */
    public void advanceCombo()
    {
        if (!comboActive)
            return;
        while (comboFinished)
        {
            comboStep += 1;
            if (comboStep > comboLength)
            {
                endCombo();
                return;
            }
            if (comboStep < comboLength)
                ;
            // Each step is a plain attack with its animation kept from the jump frame, and the
            // lock and window flags are cleared for the next press.
            actionType = 0;
            updateTargets();
            skipAnim = true;
            actionLocked = false;
            comboFinished = false;
            specialReady = false;
            playAttackSequence();
            skipAnim = false;
        }
    }

    public void spawnComboEffect()
    {
        // Picks a random action for the button sprite and uses the same index as the key the
        // player must hold.
        int keyIndex = MathUtil.randomBelow(3);
        buttonSprite.setAction(keyIndex, true);
        // Centres the prompt. On a 240 by 320 canvas it appears at 120, 160.
        buttonSprite.posX = (Graphics.getCanvasWidth() >> 1);
        buttonSprite.posY = (Graphics.getCanvasHeight() >> 1);
        specialIndex = keyIndex;
    }

    /**
     * Sets the menu and panel flags and then clears them, so after this call both are off and both
     * indices are 0, whatever the mode.
     */
    private void setMenuMode(int mode)
    {
        menuOpen = true;
        menuIndex = 0;
        panelVisible = true;
        panelIndex = 0;
        switch (mode)
        {
            case 0:
                clearMenuMode();
                break;
        }
        clearMenuMode();
    }

    private void clearMenuMode()
    {
        menuOpen = false;
        menuIndex = 0;
        panelVisible = false;
        panelIndex = 0;
    }

    private void applyAttackColor(int duration)
    {
        // loop 1 and 2 flash the screen in different colours every second frame, for the effect
        // length minus the frames already waited.
        switch (pendingAction.loop)
        {
            case 1:
                setAttackMode(1, new int[]
                        { 16711680, duration - pendingAction.maxLuck, 2 });
                break;
            case 2:
                setAttackMode(1, new int[]
                        { 16777215, duration - pendingAction.maxLuck, 2 });
        }
        // A nonzero panning value becomes the background effect. For example, 2 gives a horizontal
        // shake.
        switch (pendingAction.panning)
        {
            case 0:
                break;
            default:
                setEffect(pendingAction.panning);
        }
    }

    private void finishMove()
    {
        activeUnit.applySkill(pendingAction);
        endTurnPhase(true);
        // The skill id is recorded only after the turn has fully ended.
        addPending(pendingAction.id);
    }

    private void performItemUse()
    {
        prepareItemUse();
        resolveItemUse();
        finishItemUse();
        endItemUse();
    }

    public boolean selectItemTargets()
    {
        Faction faction = null;
        int i = 1;
        // Follows the same levelReq rules as selectTargetsForAction, but reads the item in
        // nextAction.
        switch (nextAction.levelReq)
        {
            case 0:
                faction = activeTeam;
                i = 1;
                break;
            case 1:
                faction = activeTeam;
                i = nextAction.rarity;
                break;
            case 2:
                faction = activeTeam;
                i = activeTeam.memberCount;
                break;
            case 3:
                faction = targetTeam;
                i = 1;
                break;
            case 4:
                faction = targetTeam;
                i = nextAction.rarity;
                break;
            case 5:
                faction = targetTeam;
                i = targetTeam.memberCount;
        }
        targets = activeUnit.selectTargets(this, i, randomTargets, faction, nextAction.consumable);
        if (targets.length == 0)
            return false;
        return true;
    }

    private void prepareItemUse()
    {
        for (int i = 0; i < targets.length; i++)
            targets[i].showNameBar = false;
        waitFrames(1);
        // The item user plays animation 5 with effect 8 on its hit sprite.
        activeUnit.setAnimState(5);
        activeUnit.hitSprite.restore(8, true, true, false, !((BattleUnit) activeUnit).isEnemy, activeUnit.sprite.posX, activeUnit.sprite.posY);
    }

    private void resolveItemUse()
    {
        activeUnit.chooseActionType(nextAction);
        // Resets the shared move counter before each target applies the item.
        moveCounter = 0;
        for (int i = 0; i < targets.length; i++)
            targets[i].applyItem(activeUnit, nextAction);
    }

    private void finishItemUse()
    {
        for (int i = 0; i < targets.length; i++)
            targets[i].hitSprite.restore(8, true, true, false, !((BattleUnit) targets[i]).isEnemy, targets[i].sprite.posX, targets[i].sprite.posY);
        // The wait time comes from the first target's effect, so an item needs at least one target
        // here.
        int i = targets[0].hitSprite.totalDuration();
        for (int j = 0; j < targets.length; j++)
            targets[j].applyResult(activeUnit.isCritical ? 1 : 0);
        waitFrames(i + 3);
        for (int j = 0; j < targets.length; j++)
            targets[j].resetEffects();
        clearMenuMode();
        waitFrames(1);
        for (int j = 0; j < allUnits.length; j++)
        {
            allUnits[j].sprite.active = true;
            allUnits[j].setAnimState(0);
            allUnits[j].sprite.posX = allUnits[j].posX;
            allUnits[j].sprite.posY = allUnits[j].posY;
        }
        waitFrames(1);
    }

    private void endItemUse()
    {
        // Removes one of the used item from the party through consumeItem, then waits the item's
        // own delay.
        playerTeam.consumeItem(1, nextAction.id, 1);
        waitFrames(nextAction.useDelay);
        // Using an item spends the turn, as defend does.
        activeUnit.clearImmunity();
    }

    /**
     * Draws one battle frame in this order: background, menu, units sorted by y, panel, speed
     * image and info panel. The overlay and scene timer are drawn in both modes.
     */
    public void renderFrame()
    {
        if (!showSplash)
        {
            drawBackground();
            drawMenu();
            sortUnits();
            drawPanel();
            GameCore.currentStage.drawSpeedImage();
            refreshScreen();
            frameCounter += 1;
        }
        else
        {
            Graphics.drawImage(splashImage, 0, 0, 0);
        }
        drawOverlay();
        Scene.updateScene();
        Scene.drawTimer();
    }

    public void idle()
    {
    }

    private void refreshScreen()
    {
        UiPainter.drawInfoPanel(true);
    }

    /**
     * Plays the wind sprite while it is visible. Otherwise it reappears when randomBelow(15)
     * returns zero or less, at a random spot. On a 240 by 320 canvas x falls in 50 to 140 and y in
     * 0 to 135.
     */
    public static void updateWind()
    {
        if (windSprite != null)
        {
            if (windSprite.visible)
            {
                windSprite.draw(0, 0);
                windSprite.advanceFrame();
            }
            else if (MathUtil.randomBelow(15) <= 0)
            {
                windSprite.visible = true;
                windSprite.setAction(0, true);
                windSprite.posX = MathUtil.randomRange(50, Graphics.getCanvasWidth() - 100);
                windSprite.posY = MathUtil.randomRange(0, (Graphics.getCanvasHeight() - 50) / 2);
            }
        }
    }

    private void drawBackground()
    {
        switch (effectType)
        {
            case 0:
                Graphics.setColor(0);
                Graphics.drawImage(background, 0, 0, 0);
                updateWind();
                break;
            case 1:
                Graphics.setColor(0);
                break;
            case 2:
            case 3:
            case 4:
                // bit 0 shakes horizontally, bit 1 vertically
                int i = effectType - 1;
                int j = 0;
                int k = 0;
                if ((i & 0x1) != 0)
                    j = shakeOffsets[effectIndex];
                if ((i & 0x2) != 0)
                    k += shakeOffsets[effectIndex];
                Graphics.setColor(0);
                Graphics.drawImage(background, j, k, 0);
                effectIndex += 1;
                if (effectIndex >= shakeOffsets.length)
                {
                    setEffect(0);
                    effectIndex = 0;
                }
        }
        switch (effectMode)
        {
            case 1:
                // The colour is set on every effectInterval-th frame. With interval 2 and duration
                // 10 that is frames 0, 2, 4, 6 and 8, and then the flash mode switches off.
                if (effectFrame % effectInterval == 0)
                    Graphics.setColor(effectColor);
                effectFrame += 1;
                if (effectFrame >= effectDuration)
                {
                    effectFrame = 0;
                    setAttackMode(0, null);
                }
                break;
        }
    }

    /**
     * Restarting effectIndex makes a new shake begin from the first offset.
     */
    public void setEffect(int type)
    {
        effectType = type;
        effectIndex = 0;
    }

    /**
     * For mode 1, params holds colour, duration in frames and interval, in that order. Other modes
     * ignore params, so null is allowed.
     */
    public void setAttackMode(int mode, int[] params)
    {
        effectMode = mode;
        switch (mode)
        {
            case 1:
                effectColor = params[0];
                effectFrame = 0;
                effectDuration = params[1];
                effectInterval = params[2];
        }
    }

    private void drawMenu()
    {
        if (menuOpen)
            ;
    }

    /**
     * An exchange sort by sprite.posY, ascending, so units higher on the screen come first. Each
     * unit then runs tickTimers with the frame count, in that order.
     */
    private void sortUnits()
    {
        for (int i = 0; i < allUnits.length - 1; i++)
            for (int j = i + 1; j < allUnits.length; j++)
                if (allUnits[i].sprite.posY > allUnits[j].sprite.posY)
                {
                    BattleUnit swap = allUnits[i];
                    allUnits[i] = allUnits[j];
                    allUnits[j] = swap;
                }
        for (int i = 0; i < allUnits.length; i++)
            allUnits[i].tickTimers(frameCounter);
    }

    private void drawPanel()
    {
        if (panelVisible)
            ;
    }

    private void drawOverlay()
    {
        UiPainter.drawTopBar();
        // The selected unit's info and a three-line strip along the bottom edge are drawn only
        // while needRedraw is set.
        if (needRedraw)
        {
            clearScreen = false;
            GameMenu.setInfoTarget(null);
            if (selectedUnit != null)
            {
                GameMenu.showUnitInfo(selectedUnit);
                selectedUnit.drawStatus(selectedUnit);
                int width = Graphics.getCanvasWidth();
                int height = Graphics.getCanvasHeight();
                Graphics.drawLine(0, height - 3, width, height - 3, 5442819);
                Graphics.drawLine(0, height - 2, width, height - 2, 16769149);
                Graphics.drawLine(0, height - 1, width, height - 1, 0);
            }
        }
        if (dirtyFlag)
            UiPainter.drawEmpty();
        if (overlayShown)
            ;
        if (promptShown)
            ;
        if (clearScreen)
            UiPainter.drawInfoPanel(false);
        // The aura is drawn and animated only while it is both visible and active.
        if ((auraSprite != null) && (auraSprite.visible) && (auraSprite.active))
        {
            auraSprite.draw(0, 0);
            auraSprite.advanceFrame();
        }
    }

    /**
     * Copies the candidates into an array. The list must not be empty, because the first unit is
     * read even when confirmed is true and the loop is skipped.
     */
    public BattleUnit selectUnit(Vector candidates, int index, boolean confirmed)
    {
        BattleUnit[] units = new BattleUnit[candidates.size()];
        for (int i = 0; i < units.length; i++)
            units[i] = ((BattleUnit) candidates.elementAt(i));
        int m = 0;
        GameMenu.showMessage((String) null);
        needRedraw = true;
        while (!confirmed)
        {
            GameCore.beginFrame();
            for (int k = 0; k < units.length; k++)
                units[k].showNameBar = false;
            units[m].showNameBar = true;
            setSelectedUnit(units[m]);
            renderFrame();
            // Key mask 17 moves the highlight through the list. The selection key returns a unit
            // only if its canAct check passes.
            if (Graphics.isKeyHeld(17))
            {
                m = GameMenu.scrollIndex(m, units.length, true);
            }
            else
            {
                if ((Graphics.isLeftSoftKeyOrSelect()) && (units[m].canAct(this)))
                    return units[m];
            }
            GameCore.endFrame();
        }
        return units[m];
    }

    public void setSelectedUnit(BattleUnit unit)
    {
        selectedUnit = unit;
    }

    /**
     * Puts a sprite at the horizontal centre, 150 pixels down. Mode 0 flips it, mode 1 shows it
     * unflipped and not looping, and mode 2 makes it loop.
     */
    public void initSprite(Actor sprite, int action, int mode)
    {
        sprite.posX = (Graphics.getCanvasWidth() >> 1);
        sprite.posY = 150;
        sprite.setAction(action, true);
        sprite.visible = true;
        sprite.active = true;
        switch (mode)
        {
            case 0:
                sprite.flipped = true;
                break;
            case 1:
                sprite.flipped = false;
                sprite.loop = false;
                break;
            case 2:
                sprite.loop = true;
        }
    }
}
