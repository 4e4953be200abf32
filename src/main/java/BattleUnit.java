/*
 * Represents one combatant in a turn-based battle and carries its stats, status effects, the rolls
 * behind each action and the per-frame drawing of its sprite, floating numbers and overlays.
 * readFrom or copyFrom fills the raw and template fields, loadBaseStats copies raw values into
 * base values, and init (through resetCurrentStats) sets up the in-battle current values. An
 * acting unit first fills rolledDamage, actionType and targetColumn (rollHit, prepareAction or
 * chooseActionType). The receiving unit then resolves them into actionResult and damageDealt
 * (attackUnit, applyHitResult or applyItem), and applyResult turns that result into hp changes and
 * effects that tickTimers draws each frame. BattleController.instance and the GameCore frame
 * tables are shared state read during resolution and drawing.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

public abstract class BattleUnit {

    // =========================
    // Cấu hình cơ bản
    // =========================
    public boolean isDisabled = false;
    public String name = "";
    public String description = "";
    public int typeId = -1;
    /**
     * Raw stats as read by readFrom; loadBaseStats copies them into the matching base fields.
     */
    public int rawMinAtk = 0;
    public int rawMaxAtk = 0;
    public int rawHit = 0;
    public int rawDodge = 0;
    public int rawCrit = 0;
    public int rawMaxHp = 0;
    public int rawArmor = 0;
    public int rawResist = 0;
    public int rawSpeed = 0;
    /**
     * One row per status index used by setStatus (0 frozen, 1 poisoned, 2 confused). Column 0 acts
     * as the defender's resistance, column 1 as the attacker's infliction chance and column 2 as
     * the number of turns.
     */
    public short[][] rawTable = new short[3][3];
    /**
     * Length and contents come from the stream in readFrom; copyFrom gives each copy its own
     * array.
     */
    public short[] extraData = new short[0];

    public int level = 0;
    public int maxEnergy = 15;
    public int experience = 0;
    public int counter = 0;
    public boolean isImmune = false;
    public boolean canMove = true;
    public boolean alive = true;
    public int stunTurns = 0;
    public int poisonTurns = 0;
    public int shieldTurns = 0;

    /**
     * Same row and column layout as rawTable; read when status chances are rolled and when rollHit
     * picks targetColumn.
     */
    public int[][] currentTable = new int[3][3];
    /**
     * Current stats used in battle. resetCurrentStats sets them from the base values, skill buffs
     * raise them, and onTick puts them back once the buff's turns run out.
     */
    public int curMinAtk = 0;
    public int curMaxAtk = 0;
    public int curHit = 0;
    /**
     * Compared with a roll between 0 and 9999, so 500 means about a 5% chance to dodge.
     */
    public int curDodge = 0;
    /**
     * Also compared with a 0 to 9999 roll; a critical adds curMaxAtk to the rolled damage.
     */
    public int curCrit = 0;
    public int hp = 0;
    /**
     * Percentage used against a 0 to 99 roll; attackUnit recomputes it on the attacker for every
     * swing.
     */
    public int hitChance = 0;
    /**
     * Percentage cut from incoming damage; recomputed as baseResist plus curHit / curSpeed before
     * each hit, so raising curHit lowers the damage taken.
     */
    public int curResist = 0;
    public int curSpeed = 0;
    /**
     * Base stats copied from the raw values by loadBaseStats or from another unit by copyFrom;
     * onTick restores current stats to these.
     */
    public int baseMinAtk = 0;
    public int baseMaxAtk = 0;
    public int baseHit = 0;
    public int baseDodge = 0;
    public int baseCrit = 0;
    public int maxHp = 0;
    public int baseArmor = 0;
    public int baseResist = 0;
    public int baseSpeed = 0;
    /**
     * Filled element by element by loadBaseStats and copyFrom.
     */
    public int[][] baseTable = new int[3][3];

    public int rawExtra = 0;
    /**
     * Active status row, or -1 for none; statusTurns counts down in onTick and clears the status
     * once it goes below 0.
     */
    public int statusIndex = -1;
    public int statusTurns = 0;

    // =========================
    // Vị trí, sprite, kích thước
    // =========================
    public String title = "";
    public short posX = 20;
    public short posY = 20;
    public boolean showNameBar = false;
    public String imageName = "";
    public int bonusAtk = 0;
    public int bonusDef = 0;
    public int defenseBuffTurns = 0;
    public int attackBuffTurns = 0;
    public boolean isEngaged = false;
    public boolean isBoss = false;
    // false on the player side, true on the enemy side (set by BattleController.buildUnitList)
    public boolean isEnemy = false;
    public int spriteIndex = -1;
    public Actor sprite = null;
    public int width = 20;
    public int height = 40;
    public int animTick = 0;

    // =========================
    // Trạng thái animation
    // =========================
    public boolean isFrozen = false;
    public boolean isPoisoned = false;
    public boolean isConfused = false;
    public int skillIndex = -1;

    // =========================
    // Kỹ năng / hành động
    // =========================
    public Item currentSkill = null;
    public Item pendingSkill = null;

    public Actor hitSprite = null;
    public Actor frozenSprite = null;
    public Actor poisonSprite = null;
    public Actor confusedSprite = null;
    public Actor statusSprite = null;
    public Actor markerSprite = null;

    public boolean roundEnded = false;
    /**
     * Result code chosen by the resolution methods: 1 missed, 2 dodged, 8 hp change, 16 skill
     * damage, 32 curHit buff, 64 attack buff, 128 capture, 256 escape, 512 cure, 1024 rage.
     * applyResult and handleResult act on it.
     */
    public int actionResult = 0;
    /**
     * Signed amount from resolution: negative for damage, positive for healing or buff size. For a
     * capture it instead holds the outcome code read by handleResult.
     */
    public int damageDealt = 0;
    public boolean lastWasCrit = false;

    public static int CAPTURE_MAX_LEVEL_GAP = 15;
    public static int CAPTURE_FULL_LEVEL_GAP = 5;
    public static int CAPTURE_MAX_HP_PERCENT = 50;
    public static int CAPTURE_FULL_HP_PERCENT = 20;

    /**
     * Damage rolled by the acting unit before the target applies its resistances; attackUnit
     * scales this field on the attacker in place.
     */
    public int rolledDamage = 0;
    /**
     * Action code chosen by rollHit, prepareAction or chooseActionType; the target copies it into
     * actionResult.
     */
    public int actionType = 0;
    /**
     * Status row the attack may inflict, or -1 for none.
     */
    public int targetColumn = -1;
    public boolean isCritical = false;
    /**
     * Column of the defender's elementResist used in attackUnit.
     */
    public int tierIndex = 0;
    public int ammoIndex = 0;
    /**
     * Per-element damage reduction in percent, indexed by the attacker's tierIndex or the skill's
     * equipKind.
     */
    public int[] elementResist = new int[6];

    // =========================
    // Trạng thái hiệu ứng kỹ năng
    // =========================
    public boolean hasEffects = false;
    public boolean hasDotHits = false;
    /**
     * Per-hit floating numbers used during the player's attack: entry k of dotIndexes, dotTicks,
     * dotActive and frameData all describe hit k, and all four arrays have the same length.
     */
    public int[] dotIndexes = null;
    /**
     * Glyph indices of the single floating number drawn when the damage is not split into per-hit
     * numbers.
     */
    public int[] effectFrames = { 13, 14, 15, 16, 17 };
    /**
     * Glyph indices of each per-hit number, built by startEffect or set to DEFAULT_FRAMES by
     * applyResult.
     */
    public int[][] frameData;
    public int numberStyle = 0;
    /**
     * Vertical offsets for the single number, indexed by effectTick; the index is clamped, so
     * after the eighth frame the number stays at the last offset.
     */
    public static final int[] SHAKE_OFFSETS = new int[]
            { 0, -10, -15, -10, -8, -10, -11, -10 };
    /**
     * Vertical offsets for each per-hit number as it rises; a number stops being drawn once its
     * tick reaches the last index.
     */
    public static final int[] FALL_OFFSETS = new int[]
            { 0, -6, -13, -20, -35, -45, -55, -66, -65, -67 };
    /**
     * Frames each per-hit number has been shown; increased only while that hit is active.
     */
    public int[] dotTicks = null;
    public boolean[] dotActive = null;
    public int effectTick = 0;
    /**
     * Four glyph indices past the digit and sign glyphs, shown for a miss or dodge in place of a
     * number.
     */
    private static final int[] DEFAULT_FRAMES = { 13, 14, 15, 16 };

    public static int DEFAULT_RANGE = 14;

    public String toString()
    {
        return name;
    }

    /**
     * Resolves a basic attack from attacker against this unit. It sets actionResult to 1 (missed),
     * 2 (dodged) or 8 (hit) and, on a hit, sets a negative damageDealt and may inflict a status.
     */
    public void attackUnit(BattleUnit attacker)
    {
        damageDealt = 0;
        // Each three levels the attacker has over the defender add one point of hit chance;
        // integer division truncates toward zero, so a gap of -2 adds nothing.
        attacker.hitChance = attacker.baseArmor + (attacker.level - level) / 3;

        // The first roll checks whether the attack lands at all; the second checks the defender's
        // dodge in 1/10000 units.
        if (MathUtil.randomBetween(0, 99) < attacker.hitChance)
        {
            if (MathUtil.randomBetween(0, 9999) >= curDodge)
            {
                actionResult = 8;
                // The curSpeed check avoids dividing by zero; with speed 0 the previous curResist
                // stays.
                if (curSpeed > 0)
                    curResist = baseResist + curHit / curSpeed;

                // Two percentage cuts applied one after the other. Example: rolledDamage 50,
                // element resist 20, curResist 10 gives 50*80 = 4000, then 4000*90/10000 = 36. The
                // attacker's rolledDamage keeps the scaled value 4000 afterwards.
                int resist = this.elementResist[attacker.tierIndex];
                attacker.rolledDamage *= 100 - resist;
                damageDealt = attacker.rolledDamage * (100 - this.curResist);
                damageDealt /= 10000;

                // A hit that rounds to zero or less still deals 2, so a landed attack always does
                // some damage.
                if (damageDealt <= 0)
                    damageDealt = 2;
                damageDealt *= -1;

                // Combo bonus in percent, using comboStep - 1 as the index, so comboStep must be
                // at least 1 here. Because damage is already negative, -36 with 50% becomes -36 +
                // -18 = -54.
                if (BattleController.instance.comboFinished)
                    damageDealt += damageDealt * GameCore.comboDamagePercents[BattleController.instance.comboStep - 1] / 100;

                lastWasCrit = attacker.isCritical;

                if (attacker.targetColumn != -1)
                {
                    // Inflict chance is the attacker's column-1 value minus the defender's
                    // column-0 resistance for the same status row; a result of 0 or less makes the
                    // roll fail.
                    int chance = attacker.currentTable[attacker.targetColumn][1]
                            - currentTable[attacker.targetColumn][0];

                    if (MathUtil.randomBetween(0, 99) < chance)
                    {
                        statusIndex = attacker.targetColumn;
                        // The duration comes from the attacker's table, not the defender's.
                        statusTurns = attacker.currentTable[attacker.targetColumn][2];
                    }

                    // This runs even when the roll fails, so it re-applies any status already
                    // stored in statusIndex.
                    setStatus(statusIndex);
                }
            } else
            {
                actionResult = 2;
            }
        } else
        {
            actionResult = 1;
        }
    }

    /**
     * Resolves an item used on this unit. The user's actionType, set by chooseActionType, selects
     * the effect, and actionResult and damageDealt are left for applyResult.
     */
    public void applyItem(BattleUnit attacker, Item skill)
    {
        actionResult = attacker.actionType;

        // A consumable item marks the unit alive before any effect, which lets it revive a fallen
        // unit.
        if (skill.consumable)
        {
            alive = true;
        }

        switch (actionResult)
        {
        // Code 8 covers items that restore hp and, on a Hero, hp2 or rage; an item can have
        // several of these at once.
        case 8:
            if (this instanceof Hero)
            {
                // hp2 gets damageDealt as it stands after onSkillHit, which is empty in this class
                // and filled by subclasses.
                if (skill.category != 0 || skill.weight != 0)
                {
                    onSkillHit(skill);
                    ((Hero)this).hp2 += damageDealt;
                }

                // A rage item changes actionResult to 1024, so applyResult plays the rage effect
                // and not the hp change.
                if (this instanceof Hero && (skill.subType != 0 || skill.effectId != 0))
                {
                    Hero hero = (Hero)this;
                    hero.attackRage(skill);
                    hero.rage += damageDealt;
                    actionResult = 1024;
                }
            }

            if (skill.typeCode != 0 || skill.durability != 0)
            {
                // Percent of maxHp first, then the flat amount, each clamped to 0..maxHp. Example:
                // hp 30, maxHp 100, typeCode 20, durability 15 gives 50, then 65, so damageDealt
                // is 35.
                int healed = MathUtil.clamp(hp + maxHp * skill.typeCode / 100, 0, maxHp);
                healed = MathUtil.clamp(healed + skill.durability, 0, maxHp);
                damageDealt = healed - hp;
                // moveCounter is a running total across uses, and the message shows that total
                // rather than this item's amount.
                BattleController.moveCounter += damageDealt;
                GameMenu.showMessage("Sử dụng" + skill.name + "Điều trị"
                        + BattleController.moveCounter + "Thiệt hại" );
            }
            break;
        case 16:
            onSkillHit(skill);
            break;
        // Escape ends the round and the battle at once, with battleResult 2.
        case 256:
            BattleController.instance.roundEnded = true;
            BattleController.instance.battleOver = true;
            BattleController.instance.battleResult = 2;
            GameMenu.showMessage(name + "Sẵn sàng để chạy" );
            break;
        // Cures the current status only when the item carries the flag for that status row;
        // otherwise nothing happens.
        case 512:
            // The cure flags are in the order of the status indices used by setStatus: 0, 1 and 2.
            boolean[] cures = new boolean[]
                    { skill.equippable, skill.usable, skill.tradeable };

            // statusIndex must be checked against -1 before it is used to index the array.
            if (statusIndex != -1 && cures[statusIndex])
            {
                if (statusIndex == 0)
                {
                    GameMenu.showMessage("Loại bỏ di chuyển" + name + "Hiệu ứng của đông lạnh" );
                } else if (statusIndex == 1)
                {
                    GameMenu.showMessage("Loại bỏ di chuyển" + name + "Các hiệu ứng cháy" );
                } else
                {
                    GameMenu.showMessage("Loại bỏ di chuyển" + name + "Nhầm lẫn hiệu lực" );
                }

                statusIndex = -1;
                statusTurns = -1;
                isFrozen = false;
                isPoisoned = false;
                isConfused = false;
            }
        }
    }

    public void onSkillHit(Item skill)
    {
    }

    /**
     * Resolves a skill from attacker against this unit. Kind 0 is an attack that always lands;
     * kind 1 is a support skill whose effect follows the actionType set by prepareAction.
     */
    public void applyHitResult(BattleUnit attacker, Item skill)
    {
        damageDealt = 0;

        switch (skill.kind)
        {
        case 0:
            if (curSpeed > 0)
                curResist = baseResist + curHit / curSpeed;

            // Same two percentage cuts as attackUnit, but the element comes from the skill's
            // equipKind and the result is stored in this unit's rolledDamage, not the attacker's.
            int resist = elementResist[skill.equipKind];
            rolledDamage = attacker.rolledDamage * (100 - resist);
            damageDealt = rolledDamage * (100 - curResist);
            damageDealt /= 10000;

            // The floor here is 2 for any result of 1 or less, so a skill hit always takes at
            // least 2 hp.
            if (damageDealt <= 1)
                damageDealt = 2;
            damageDealt *= -1;
            // damageSum adds up the size of each hit, and the message shows that running total.
            BattleController.damageSum += Math.abs(damageDealt);
            GameMenu.showMessage(attacker.name + "Gây ra" + BattleController.damageSum + "Thiệt hại" );
            attacker.hitChance = 100;
            actionResult = attacker.actionType;
            lastWasCrit = attacker.isCritical;

            if (attacker.targetColumn != -1)
            {
                // The skill's status chance is 100 minus the defender's resistance for that row,
                // with the duration taken from skill.animType.
                int chance = 100 - currentTable[attacker.targetColumn][0];

                if (MathUtil.randomBetween(0, 99) < chance)
                {
                    statusIndex = attacker.targetColumn;
                    statusTurns = skill.animType;
                }

                setStatus(statusIndex);
            }

            // A nonzero cooldown raises curHit by that percent for one turn, which in turn raises
            // curResist on the next hit.
            if (skill.cooldown != 0)
            {
                curHit = baseHit * (100 + skill.cooldown) / 100;
                defenseBuffTurns = 1;
            }
            break;
        // Kind 1 support skills; the unit revives first when the skill is consumable, as in
        // applyItem.
        case 1:
            actionResult = attacker.actionType;

            if (skill.consumable)
            {
                alive = true;
            }

            switch (actionResult)
            {
            case 8:
                // Percent of maxHp plus a flat amount, clamped so hp cannot pass maxHp when
                // applyResult adds it. Example: maxHp 200, fadeOut 10, rangeMin 5, hp 190 gives
                // 25, clamped to 10.
                int heal = maxHp * skill.fadeOut / 100 + skill.rangeMin;
                heal = MathUtil.clamp(heal, 0, maxHp - hp);
                damageDealt = heal;
                BattleController.damageSum += damageDealt;
                GameMenu.showMessage(attacker.name + "Điều trị" + BattleController.damageSum + "Thiệt hại" );
                break;
            case 16:
                damageDealt = calcSkillDamage(skill);
                break;
            case 32:
                int previousHit = curHit;
                // curHit buff of skill.gold percent plus skill.areaSize, lasting skill.stars
                // turns; damageDealt holds the gain so it can be shown as a number.
                curHit = baseHit * (100 + skill.gold) / 100 + skill.areaSize;
                defenseBuffTurns = skill.stars;
                damageDealt = curHit - previousHit;
                break;
            case 64:
                int previousMaxAtk = curMaxAtk;
                // Both attack bounds get the same percent and flat bonus; the shown gain is taken
                // from the maximum.
                curMinAtk = baseMinAtk * (100 + skill.gold) / 100 + skill.areaSize;
                curMaxAtk = baseMaxAtk * (100 + skill.gold) / 100 + skill.areaSize;
                attackBuffTurns = skill.stars;
                damageDealt = curMaxAtk - previousMaxAtk;
                break;
            // Capture attempt; calcAttackDamage must return the outcome code read by handleResult
            // (0 success, 1 or 2 failure).
            case 128:
                damageDealt = calcAttackDamage(attacker);
            }
            break;
        }
    }

    /**
     * Subclasses compute the value of a damage skill; applyHitResult stores it as damageDealt.
     */
    public abstract int calcSkillDamage(Item skill);

    /**
     * Subclasses compute the outcome of a capture attempt by attacker.
     */
    public abstract int calcAttackDamage(BattleUnit attacker);

    /**
     * Clears all three status flags and then sets the one for state; -1 or any other value leaves
     * the unit with no status.
     */
    private void setStatus(int state)
    {
        isFrozen = false;
        isPoisoned = false;
        isConfused = false;

        switch (state)
        {
        case 0:
            isFrozen = true;
            break;
        case 1:
            isPoisoned = true;
            break;
        case 2:
            isConfused = true;
        }
    }

    /**
     * Clamps negative hp to 0 and removes any status from a fallen unit; the caller must run this
     * after applyResult changes hp.
     */
    public void checkDeath()
    {
        if (hp <= 0)
        {
            hp = 0;
            alive = false;
            statusIndex = -1;
            statusTurns = -1;
            isFrozen = false;
            isPoisoned = false;
            isConfused = false;
        }
    }

    /**
     * Rolls a basic attack: damage between curMinAtk and curMaxAtk, then a curCrit chance in
     * 1/10000 to add curMaxAtk again. Example: range 10..20, roll 15, critical gives 35.
     */
    public void rollHit()
    {
        rolledDamage = curMinAtk + MathUtil.randomBetween(0, curMaxAtk - curMinAtk);
        actionType = 8;
        isCritical = false;

        if (MathUtil.randomBetween(0, 9999) < curCrit)
        {
            rolledDamage += curMaxAtk;
            isCritical = true;
        }

        targetColumn = -1;

        // Picks the first status row with a nonzero infliction chance, so only one status can come
        // from a basic attack; -1 when all rows are zero.
        for (int v = 0; v < 3; ++v)
        {
            if (currentTable[v][1] != 0)
            {
                targetColumn = v;
                break;
            }
        }
    }

    /**
     * Sets actionType for using item skill, for applyItem to act on. An escape item wins over
     * everything; any hp or rage field gives 8; else any hp2 field gives 16; else any cure flag
     * gives 512; an item with none of these stays 0.
     */
    public void chooseActionType(Item skill)
    {
        actionType = 0;

        if (skill.sellable)
        {
            actionType = 256;
        } else if (skill.durability == 0 && skill.typeCode == 0 && skill.subType == 0 && skill.effectId == 0)
        {
            if (skill.category == 0 && skill.weight == 0)
            {
                if (skill.tradeable || skill.usable || skill.equippable)
                {
                    actionType = 512;
                }
            } else
            {
                actionType = 16;
            }
        } else
        {
            actionType = 8;
        }
    }

    /**
     * Sets rolledDamage, actionType and targetColumn before applyHitResult runs on each target.
     */
    public void prepareAction(Item skill)
    {
        switch (skill.kind)
        {
        case 0:
            // Pitch 0 rolls normal damage and pitch 1 uses maxHp; any other pitch keeps the
            // previous rolledDamage.
            switch (skill.pitch)
            {
            case 0:
                rolledDamage = curMinAtk + MathUtil.randomBetween(0, curMaxAtk - curMinAtk);
                break;
            case 1:
                rolledDamage = maxHp;
                break;
            }

            actionType = 8;
            isCritical = false;

            if (MathUtil.randomBetween(0, 9999) < curCrit)
            {
                rolledDamage += curMaxAtk;
                isCritical = true;
            }

            // Percent bonus from maxDef plus a flat bonus from maxSpeed. Example: 40 with maxDef
            // 25 and maxSpeed 7 gives (40*125 + 700)/100 = 57.
            rolledDamage *= 100 + skill.maxDef;
            rolledDamage += 100 * skill.maxSpeed;
            rolledDamage /= 100;
            // unlockLevel 1..3 selects status rows 0..2; 0 gives -1, meaning no status.
            targetColumn = skill.unlockLevel - 1;
            break;
        case 1:
            actionType = 0;

            // A capture skill skips the other checks, so flagI alone decides actionType 128.
            if (skill.flagI)
            {
                actionType = 128;
                break;
            }

            // Stage sets a buff type first, but the hp and damage checks below replace it, so
            // healing ranks above damage and damage above buffs.
            switch (skill.stage)
            {
            case 1:
                actionType = 64;
                break;
            case 2:
                actionType = 32;
            }

            if (skill.rangeMin != 0 || skill.fadeOut != 0)
            {
                actionType = 8;
            } else if (skill.exp != 0 || skill.rangeMax != 0)
            {
                actionType = 16;
            }
            break;
        }
    }

    /**
     * Copies the raw values into the base fields; the table loop expects rawTable to have at least
     * three rows of three.
     */
    public void loadBaseStats()
    {
        baseMinAtk = rawMinAtk;
        baseMaxAtk = rawMaxAtk;
        baseHit = rawHit;
        baseDodge = rawDodge;
        baseCrit = rawCrit;
        maxHp = rawMaxHp;
        baseArmor = rawArmor;
        baseResist = rawResist;
        baseSpeed = rawSpeed;

        // Copied element by element so later edits to baseTable do not touch rawTable.
        for (int v1 = 0; v1 < 3; ++v1)
        {
            for (int v2 = 0; v2 < 3; ++v2)
            {
                baseTable[v1][v2] = rawTable[v1][v2];
            }
        }
    }

    /**
     * Puts each current stat back to its base value and gives the unit full hp.
     */
    public void resetCurrentStats()
    {
        curMinAtk = baseMinAtk;
        curMaxAtk = baseMaxAtk;
        curHit = baseHit;
        curDodge = baseDodge;
        curCrit = baseCrit;
        hp = maxHp;
        hitChance = baseArmor;
        curResist = baseResist;
        curSpeed = baseSpeed;

        for (int v1 = 0; v1 < currentTable.length; ++v1)
        {
            for (int v2 = 0; v2 < currentTable[v1].length; ++v2)
            {
                currentTable[v1] = baseTable[v1];
            }
        }
    }

    /**
     * Turns this unit into a copy of unit's template data, raw and base stats, tables, level and
     * appearance; current stats and hp are not copied, so init is needed before battle.
     */
    public void copyFrom(BattleUnit unit)
    {
        name = unit.name;
        description = unit.description;
        typeId = unit.typeId;
        rawMinAtk = unit.rawMinAtk;
        rawMaxAtk = unit.rawMaxAtk;
        rawHit = unit.rawHit;
        rawDodge = unit.rawDodge;
        rawCrit = unit.rawCrit;
        rawMaxHp = unit.rawMaxHp;
        rawArmor = unit.rawArmor;
        rawResist = unit.rawResist;
        rawSpeed = unit.rawSpeed;

        // Loops over this unit's own table sizes, so unit's tables must be at least as large.
        for (int v1 = 0; v1 < rawTable.length; ++v1)
        {
            for (int v2 = 0; v2 < rawTable[v1].length; ++v2)
            {
                rawTable[v1][v2] = unit.rawTable[v1][v2];
            }
        }

        level = unit.level;
        experience = unit.experience;
        baseMinAtk = unit.baseMinAtk;
        baseMaxAtk = unit.baseMaxAtk;
        baseHit = unit.baseHit;
        baseDodge = unit.baseDodge;
        baseCrit = unit.baseCrit;
        maxHp = unit.maxHp;
        baseArmor = unit.baseArmor;
        baseResist = unit.baseResist;
        baseSpeed = unit.baseSpeed;

        for (int v1 = 0; v1 < baseTable.length; ++v1)
        {
            for (int v2 = 0; v2 < baseTable[v1].length; ++v2)
            {
                baseTable[v1][v2] = unit.baseTable[v1][v2];
            }
        }

        title = unit.title;
        imageName = new String(unit.imageName);
        bonusAtk = unit.bonusAtk;
        bonusDef = unit.bonusDef;
        width = unit.width;
        height = unit.height;
        // A new array so the copy and the source do not share extraData.
        extraData = new short[unit.extraData.length];
        MathUtil.copyArray(unit.extraData, 0, extraData, 0, extraData.length);

        // The sprite goes through duplicate so the copy gets its own sprite object; a null sprite
        // stays null.
        if (unit.sprite != null)
        {
            sprite = unit.sprite.duplicate(unit.sprite);
        } else
        {
            sprite = unit.sprite;
        }
    }

    /**
     * Reads one unit record; fields must be read in exactly this order because the stream carries
     * no field tags.
     */
    public void readFrom(DataInputStream in) throws IOException {
        name = in.readUTF();
        description = in.readUTF();
        typeId = in.readShort();
        // These shorts are read and dropped to keep later fields in step.
        in.readShort();
        rawMinAtk = in.readInt();
        rawMaxAtk = in.readInt();
        rawHit = in.readInt();
        rawDodge = in.readInt();
        rawCrit = in.readInt();
        rawMaxHp = in.readInt();
        in.readShort();
        rawArmor = in.readShort();
        rawResist = in.readShort();
        rawSpeed = in.readShort();
        // Java evaluates array sizes left to right, so the row count is read before the column
        // count, and the values then follow row by row.
        rawTable = new short[in.readShort()][in.readShort()];

        for (int row = 0; row < rawTable.length; ++row) {
            for (int col = 0; col < rawTable[row].length; ++col) {
                rawTable[row][col] = in.readShort();
            }
        }

        rawExtra = in.readShort();
        // Read unsigned, so experience is between 0 and 65535.
        experience = in.readUnsignedShort();
        title = in.readUTF();
        spriteIndex = in.readShort();
        imageName = in.readUTF();
        bonusDef = in.readShort();
        bonusAtk = in.readShort();
        width = in.readShort();
        height = in.readShort();
        extraData = new short[in.readShort()];

        for (int k = 0; k < extraData.length; ++k) {
            extraData[k] = in.readShort();
        }
    }

    public abstract boolean canAct(BattleController battle);

    /**
     * Chooses up to maxCount targets from faction's members, either at random or through
     * GameMenu.selectFromList.
     */
    public BattleUnit[] selectTargets(
            BattleController battle, int maxCount, boolean random, Faction faction, boolean memberFlag) {
        Vector members = faction.getMembers(memberFlag);
        int size = members.size();
        // count never exceeds the number of members, so asking for 5 from 3 gives 3.
        int count = Math.min(maxCount, size);

        if (random) {
            BattleUnit[] targets = new BattleUnit[count];
            // Random mode picks one start and takes members in order from there, wrapping at the
            // end, so no member is picked twice. Example: size 5, count 3, start 4 gives members
            // 4, 0 and 1.
            int start = MathUtil.randomBetween(0, size - 1);

            for (int k = 0; k < targets.length; ++k) {
                targets[k] = (BattleUnit) members.elementAt((start + k) % size);
            }

            return targets;
        } else {
            return GameMenu.selectFromList(battle, this, members, count, faction);
        }
    }

    /**
     * Draws one frame of this unit and its overlays and moves each animation on by one frame.
     */
    public void tickTimers(int i) {
        if (sprite.visible && sprite.active) {
            sprite.draw(0, 0);
            if (this instanceof WeaponUnit)
            {
                // Thanh máu phía trên đơn vị
                int barWidth = 20;
                // Bar for WeaponUnit: 20 pixels wide, centred on the sprite and raised by the
                // unit's height, with a dark frame under a full-width track.
                int barY = sprite.posY - height;
                Graphics.fillRect(sprite.posX - (barWidth >> 1) - 1, barY, barWidth + 2, 3, 0);
                Graphics.drawLine(sprite.posX - (barWidth >> 1), barY + 1, sprite.posX - (barWidth >> 1) + barWidth - 1, barY + 1, 2039583);
                // The filled part is hp*20/maxHp pixels wide. When that rounds to 0 but the unit
                // is alive, a 2-pixel sliver is drawn. Example: hp 3, maxHp 100 gives 0, so the
                // sliver shows; hp 50 gives 10 pixels.
                if (hp * barWidth / maxHp >= 1 && hp > 0)
                {
                    Graphics.drawLine(sprite.posX - (barWidth >> 1), barY + 1, sprite.posX - (barWidth >> 1) + hp * barWidth / maxHp - 1, barY + 1, 16711680);
                } else if (hp > 0 && hp * barWidth / maxHp == 0)
                {
                    Graphics.drawLine(sprite.posX - (barWidth >> 1), barY + 1, sprite.posX - (barWidth >> 1) + 1, barY + 1, 16711680);
                }
            }
        }

        // The marker is switched on and off here each frame to follow showNameBar, so this method
        // must run every frame for the flag to take effect.
        if (showNameBar) {
            markerSprite.visible = true;
            markerSprite.active = true;
            markerSprite.loop = true;
            markerSprite.draw(0, 0);
            markerSprite.advanceFrame();
        } else {
            markerSprite.visible = false;
            markerSprite.active = false;
        }

        if (statusSprite != null && statusSprite.visible) {
            statusSprite.posX = posX;
            statusSprite.posY = posY;
            statusSprite.draw(0, 0);
            statusSprite.advanceFrame();
        }

        // During the player's basic attack, the per-hit numbers appear one by one as the
        // attacker's animation reaches each hit frame.
        if (BattleController.instance.playerPhase && BattleController.instance.actionType == 0 && hasEffects) {
            if (BattleController.instance.activeUnit != null
                    && (BattleController.instance.activeUnit.sprite.actionId == 3 || BattleController.instance.comboActive)) {
                int unitType = BattleController.instance.activeUnit.typeId;
                int found = -1;
                int hitIndex;
                // The frame table is the combo's when skipAnim is set and the unit type's
                // otherwise; indexOf gives the hit's position, which selects the matching per-hit
                // number.
                if (BattleController.instance.skipAnim) {
                    hitIndex = MathUtil.indexOf(BattleController.instance.activeUnit.sprite.frameIndex,
                            GameCore.comboHitFrames[BattleController.instance.comboStep - 1]);
                } else {
                    hitIndex = MathUtil.indexOf(BattleController.instance.activeUnit.sprite.frameIndex, GameCore.attackHitFrames[unitType]);
                }

                // On a hit frame the matching number starts rising and the hit sprite restarts
                // from frame 0, and a WeaponUnit also plays its hurt animation.
                if (hitIndex >= 0) {
                    dotActive[hitIndex] = true;
                    hasDotHits = true;
                    hitSprite.frameIndex = 0;
                    hitSprite.flipped = false;
                    hitSprite.loop = true;
                    hitSprite.animationEnded = false;
                    if (this instanceof WeaponUnit) {
                        setAnimState(1);
                    }
                }

                if (hasDotHits && hitSprite.visible && !hitSprite.animationEnded) {
                    hitSprite.posX = posX;
                    hitSprite.posY = posY;
                    if (this instanceof WeaponUnit) {
                        hitSprite.draw(0, 0);
                        hitSprite.advanceFrame();
                    }
                }
            }
        } else {
            // Outside the player's attack, the hit sprite plays on its own and a single number
            // shakes above the unit.
            if (hitSprite.visible && !hitSprite.animationEnded) {
                hitSprite.posX = posX;
                hitSprite.posY = posY;
                hitSprite.draw(0, 0);
                hitSprite.advanceFrame();
            }

            if (hasEffects) {
                // effectTick grows without limit, but the clamp keeps the index inside
                // SHAKE_OFFSETS.
                UiPainter.drawStars(posX,
                        posY - height + SHAKE_OFFSETS[MathUtil.clamp(effectTick, 0, SHAKE_OFFSETS.length - 1)],
                        effectFrames, numberStyle);
                ++effectTick;
            }
        }

        // Each active per-hit number rises by one step a frame and stops being drawn after nine
        // frames, the last index of FALL_OFFSETS.
        if (hasDotHits) {
            for (int k = 0; k < dotIndexes.length; ++k) {
                if (dotActive[k] && dotTicks[k] < FALL_OFFSETS.length - 1) {
                    int dotY = posY - height + FALL_OFFSETS[MathUtil.clamp(dotTicks[k], 0, FALL_OFFSETS.length - 1)];
                    UiPainter.drawStars(posX, dotY, frameData[dotIndexes[k]], numberStyle);
                    ++dotTicks[k];
                }
            }
        }

        // Only one status overlay is drawn, with frozen first, then poisoned, then confused.
        if (isFrozen && frozenSprite.visible) {
            frozenSprite.draw(0, 0);
            frozenSprite.advanceFrame();
        } else if (isPoisoned && poisonSprite.visible) {
            poisonSprite.draw(0, 0);
            poisonSprite.advanceFrame();
        } else if (isConfused && confusedSprite.visible) {
            confusedSprite.draw(0, 0);
            confusedSprite.advanceFrame();
        }

        sprite.advanceFrame();
    }

    /**
     * Shows the status mark of attacker, not of this unit; poison is checked first, so a poisoned
     * unit never shows the confused mark here.
     */
    public void showStatusMark(BattleUnit attacker) {
        if (attacker.isPoisoned) {
            attacker.poisonSprite.visible = true;
        } else if (attacker.isConfused) {
            attacker.confusedSprite.visible = true;
        }
    }

    /**
     * Prepares the floating number for val; style sets the number style. It fills effectFrames or
     * the per-hit arrays and sets hasEffects so tickTimers draws them.
     */
    public void startEffect(int val, int style) {
        StringBuffer buf = new StringBuffer();
        buf.append(val >= 0 ? "+" : "-");
        buf.append(Math.abs(val));

        // During the player's basic attack, the amount is split into one number per hit frame of
        // the current combo step or unit type.
        if (BattleController.instance.playerPhase && BattleController.instance.actionType == 0) {
            int count = 0;
            if (BattleController.instance.specialActive) {
                count = GameCore.comboHitFrames[BattleController.instance.comboStep - 1].length;
            } else {
                count = GameCore.attackHitFrames[BattleController.instance.activeUnit.typeId].length;
            }

            dotTicks = new int[count];
            dotIndexes = new int[count];
            frameData = new int[count][];
            dotActive = new boolean[count];
            int magnitude = 0;
            StringBuffer prefix = new StringBuffer();
            // The absolute amount is split into count parts, and each part is shown with the sign
            // of the total, so -30 over three hits shows three negative numbers.
            int[] parts = MathUtil.splitRandom(Math.abs(val), count);

            for (int j = 0; j < count; ++j) {
                dotIndexes[j] = j;
                prefix.append(val >= 0 ? "+" : "-");
                prefix.append(parts[j]);
                // prefix is emptied after each part so the next number starts fresh.
                frameData[j] = toGlyphIndices(prefix.toString());
                prefix.delete(0, prefix.length());
            }
        } else {
            // Any other action shows the whole amount as one signed number.
            effectFrames = toGlyphIndices(buf.toString());
        }

        numberStyle = style;
        hasEffects = true;
        effectTick = 0;
    }

    // Chuyển ký tự thành chỉ số glyph: số 0-9, '/' = 10, '+' = 11, '-' = 12
    public static int[] toGlyphIndices(String text) {
        // Any character not listed stays 0, the same index as the digit 0.
        int[] result = new int[text.length()];

        for (int k = 0; k < result.length; ++k) {
            char ch = text.charAt(k);
            switch (ch) {
            case '/':
                result[k] = 10;
                break;
            case '0':
            case '1':
            case '2':
            case '3':
            case '4':
            case '5':
            case '6':
            case '7':
            case '8':
            case '9':
                // Subtracting 48, the code of '0', turns a digit character into its value 0..9.
                result[k] = ch - 48;
                break;
            case '+':
                result[k] = 11;
                break;
            case '-':
                result[k] = 12;
            }
        }

        return result;
    }

    /**
     * Clears the floating numbers so tickTimers stops drawing them until startEffect or
     * applyResult sets them again.
     */
    public void resetEffects() {
        hasEffects = false;
        effectTick = 0;
        hasDotHits = false;
        dotIndexes = null;
        dotTicks = null;
        dotActive = null;
        // flipped and loop are left set so the hit sprite stops until tickTimers re-arms it on the
        // next hit frame.
        hitSprite.flipped = true;
        hitSprite.loop = false;
    }

    /**
     * Applies the resolved actionResult to this unit: builds the floating number, picks the
     * animation and hit sprite, and changes hp for code 8. index becomes the number style.
     */
    public void applyResult(int index) {
        switch (actionResult) {
            // Miss and dodge show the DEFAULT_FRAMES glyphs, split per hit during the player's
            // basic attack in the same way as damage numbers.
            case 1:
            case 2:
                if (BattleController.instance.playerPhase && BattleController.instance.actionType == 0) {
                    int columns = BattleController.instance.specialActive
                            ? GameCore.comboHitFrames[BattleController.instance.comboStep - 1].length
                            : GameCore.attackHitFrames[BattleController.instance.activeUnit.typeId].length;

                    dotIndexes = new int[columns];
                    frameData = new int[columns][];
                    dotActive = new boolean[columns];
                    dotTicks = new int[columns];

                    for (int k = 0; k < columns; ++k) {
                        dotIndexes[k] = k;
                        // All hits share the one DEFAULT_FRAMES array.
                        frameData[k] = DEFAULT_FRAMES;
                    }
                } else {
                    effectFrames = DEFAULT_FRAMES;
                }

                numberStyle = index;
                hasEffects = true;
                effectTick = 0;
                GameMenu.showMessage(name + "Dodge các cuộc tấn công" );
                setAnimState(2);
                break;
            // Negative damage plays hurt state 1 with hit sprite 6, positive plays state 0 with
            // sprite 9, and zero plays no animation; the damage message only appears when the
            // battle's actionType is 0.
            case 8:
                startEffect(damageDealt, index);
                if (damageDealt < 0) {
                    setAnimState(1);
                    switch (BattleController.instance.actionType) {
                        case 0:
                            hitSprite.restore(6, true, true, false, false, sprite.posX, sprite.posY);
                            GameMenu.showMessage(name + "Bởi" + Math.abs(damageDealt) + "Thiệt hại" );
                            break;
                    }
                } else if (damageDealt > 0) {
                    setAnimState(0);
                    switch (BattleController.instance.actionType) {
                        case 0:
                            hitSprite.restore(9, true, true, false, false, sprite.posX, sprite.posY);
                            GameMenu.showMessage(name + "Bởi" + damageDealt + "Thiệt hại" );
                            break;
                    }
                }

                // hp can fall below 0 or rise here; checkDeath later clamps it at 0.
                hp += damageDealt;
                break;
            // Skill damage goes to hp2 on a Hero and leaves hp untouched.
            case 16:
                setAnimState(0);
                startEffect(damageDealt, index);
                hitSprite.restore(9, true, true, false, false, sprite.posX, sprite.posY);
                if (this instanceof Hero) {
                    ((Hero) this).hp2 += damageDealt;
                }
                break;
            case 32:
                setAnimState(0);
                startEffect(damageDealt, index);
                hitSprite.restore(9, true, true, false, false, sprite.posX, sprite.posY);
                break;
            case 64:
                setAnimState(0);
                startEffect(damageDealt, index);
                hitSprite.restore(9, true, true, false, false, sprite.posX, sprite.posY);
                break;
            // Rage only shows the number, since applyItem already added it to rage.
            case 1024:
                startEffect(damageDealt, index);
                setAnimState(0);
        }

    }

    /**
     * Moves the sprite next to the first target over four frames; the unit's posX and posY fields
     * stay unchanged.
     */
    public void moveToward(BattleUnit[] targets) {
        if (targets.length >= 1) {
            // The target's x is shifted by 10 before the gap is measured.
            int dx = targets[0].posX - posX + 10;
            int dy = targets[0].posY - posY;
            // The gap between the two bodies, minus half of each width and keeping the direction's
            // sign, is kept in fixed point with 10 fraction bits. Example: dx 110 and widths 20
            // and 20 give 90 pixels.
            int sx = (Math.abs(dx) - width / 2 - targets[0].width / 2) * (dx > 0 ? 1 : -1) << 10;
            int sy = dy << 10;
            int stepX = sx >> 1;
            int stepY = sy >> 1;

            // Offsets are 0, half, full and full again, clamped to the gap; for a 90-pixel gap the
            // sprite moves 0, 45, 90 and 90 pixels.
            for (int i = 0; i < 4; ++i) {
                int ox = sx > 0 ? MathUtil.clamp(stepX * i, 0, sx) : MathUtil.clamp(stepX * i, sx, 0);
                int oy = sy > 0 ? MathUtil.clamp(stepY * i, 0, sy) : MathUtil.clamp(stepY * i, sy, 0);
                int nx = posX + (ox >> 10);
                int ny = posY + (oy >> 10);
                sprite.posX = nx;
                sprite.posY = ny + 1;
                BattleController.instance.waitFrames(1);
            }
        }

    }

    /**
     * Slides the sprite off the left edge 60 pixels a frame; from x 20 it takes four frames to
     * reach -160.
     */
    public void assistAttack(BattleUnit[] targets)
    {
        if (targets.length < 1)
        {
            return;
        }

        int step = 60;
        int limitX = -150;

        // Stops only once posX is at or below -150, so a sprite already past that point does not
        // move.
        while (sprite.posX > limitX)
        {
            sprite.posX -= step;
            BattleController.instance.waitFrames(1);
        }
    }

    /**
     * Per-turn countdown of status and buff durations.
     */
    public void onTick()
    {
        // A status set with statusTurns 2 is cleared on the third call, when the count goes from 0
        // to -1.
        statusTurns--;

        if (statusTurns < 0)
        {
            isFrozen = false;
            isPoisoned = false;
            isConfused = false;
            statusIndex = -1;
            statusTurns = -1;
        }

        // When the count reaches zero, curHit goes back to base, which also drops the defence gain
        // it gave through curResist.
        defenseBuffTurns--;

        if (defenseBuffTurns <= 0)
            curHit = baseHit;

        attackBuffTurns--;

        if (attackBuffTurns <= 0)
        {
            curMinAtk = baseMinAtk;
            curMaxAtk = baseMaxAtk;
        }
    }

    /**
     * Per-battle reset, run for every unit after the teams are placed. resetCurrentStats is the
     * subclass's: a monster (duplicated with hp 0) gets its full stats, a hero keeps its hp and
     * only clears the battle's experience.
     */
    public void init()
    {
        resetCurrentStats();
        statusIndex = -1;
        statusTurns = -1;
        isFrozen = false;
        isPoisoned = false;
        isConfused = false;
        resetEffects();
    }

    /**
     * Only lowers isImmune; nothing in this class raises it.
     */
    public void clearImmunity()
    {
        isImmune = false;
    }

    /**
     * Starts this unit's special attack: shows the announcement, sets animation state 12, hides
     * the status mark that showStatusMark made visible, then moves toward the controller's current
     * targets.
     */
    public void endTurn()
    {
        GameMenu.showAnnouncement(name + "Tổng tấn công" );
        setAnimState(12);
        // Same order as showStatusMark, so the mark that was shown is the one hidden.
        if (isPoisoned)
        {
            poisonSprite.visible = false;
        } else if (isConfused)
        {
            confusedSprite.visible = false;
        }

        moveToward(BattleController.instance.targets);
    }

    /**
     * Subclasses map state codes to animations: 0 idle or healed, 1 hurt, 2 dodge, 12 special
     * attack.
     */
    public abstract void setAnimState(int state);

    public void applySkill(Item skill)
    {
    }

    public void beginAction()
    {
    }

    /**
     * Subclasses draw this unit's status display for attacker.
     */
    public abstract void drawStatus(BattleUnit attacker);

    /**
     * Shows the outcome of a capture; any actionResult other than 128 is ignored.
     */
    public void handleResult()
    {
        if (actionResult != 128)
        {
            return;
        }

        // Outcome 0 captures the unit: hp goes to 0 so checkDeath removes it, and a WeaponUnit is
        // added to the player's team. Outcomes 1 and 2 are two kinds of failure, and any other
        // value shows nothing.
        switch (damageDealt)
        {
            case 0:
                hp = 0;
                checkDeath();

                if (this instanceof WeaponUnit)
                {
                    // Adds one item to the player's team equipment, identified by this unit's
                    // targetIndex2.
                    GameCore.ownTeam.addEquip(((WeaponUnit)this).targetIndex2, (short)0, 1);
                }

                BattleController.instance.waitFrames(2);
                GameMenu.showPopup("Các bộ sưu tập thành công", 3, 30, true, true);
                break;
            case 1:
                setAnimState(0);
                GameMenu.showPopup("Thu nhập của không", 3, 30, true, true);
                break;
            case 2:
                setAnimState(0);
                GameMenu.showPopup("Bộ sưu tập của thất bại", 3, 30, true, true);
            }
        }
}
