/*
 * Extends BattleUnit with five lists of short ids, a skill chance and a weight table read from a
 * stream. It also plays sprite animations per state and returns result codes from a level- and
 * HP-based roll. readFrom fills the lists after the superclass fields, and copyFrom and duplicate
 * allocate fresh arrays for them. canAct uses skillChance and weightTable to pick a bank 2 entry
 * from DataTables as the pending action. calcAttackDamage combines level difference and HP
 * percentage with the BattleUnit CAPTURE constants.
 */
import java.io.DataInputStream;
import java.io.IOException;

public class WeaponUnit extends BattleUnit {

    /**
     * The id lists start empty, so copyFrom and any length loop work before readFrom has run.
     */
    public short[] weaponIds = new short[0];
    public short[] armorIds = new short[0];
    public short[] itemIds = new short[0];
    public short[] accessoryIds = new short[0];
    /**
     * Read in order by canAct. Band i, when hit, selects extraData[i] as the bank 2 row index.
     */
    public short[] weightTable = new short[0];
    public int rankValue = 0;
    /**
     * Compared against a roll of 0..99, so the default 20 passes on rolls 0..19.
     */
    public int skillChance = 20;
    /**
     * The value -1 makes calcAttackDamage return 1 at once; copyFrom multiplies experience by this
     * only when it is positive.
     */
    public short targetIndex2 = -1;
    public static final short[][] spawnCoords = {
        { 53, 171 }, { 40, 203 }, { 27, 235 }, { 86, 187 }, { 73, 214 }
    };

    public void resetCurrentStats() {
        loadBaseStats();
        super.resetCurrentStats();
    }


    /**
     * The source must be a WeaponUnit, otherwise the cast throws ClassCastException. Each id list
     * gets a freshly allocated array of the source's length, so later edits to one unit's lists do
     * not affect the other.
     */
    public void copyFrom(BattleUnit source) {
        super.copyFrom(source);
        WeaponUnit w = (WeaponUnit)source;
        this.weaponIds = new short[w.weaponIds.length];
        MathUtil.copyArray(w.weaponIds, 0, this.weaponIds, 0, this.weaponIds.length);
        this.armorIds = new short[w.armorIds.length];
        MathUtil.copyArray(w.armorIds, 0, this.armorIds, 0, this.armorIds.length);
        this.itemIds = new short[w.itemIds.length];
        MathUtil.copyArray(w.itemIds, 0, this.itemIds, 0, this.itemIds.length);
        this.accessoryIds = new short[w.accessoryIds.length];
        MathUtil.copyArray(w.accessoryIds, 0, this.accessoryIds, 0, this.accessoryIds.length);
        this.weightTable = new short[w.weightTable.length];
        MathUtil.copyArray(w.weightTable, 0, this.weightTable, 0, this.weightTable.length);
        // elementResist is copied into this unit's existing array using this unit's length, so the
        // source array must be at least as long.
        MathUtil.copyArray(w.elementResist, 0, this.elementResist, 0, this.elementResist.length);
        this.tierIndex = w.tierIndex;
        this.targetIndex2 = w.targetIndex2;
        this.rankValue = w.rankValue;
        this.experience = w.experience;
        // experience is scaled only when targetIndex2 is positive. Example: experience 3 with
        // targetIndex2 2 becomes 6 in the copy.
        if (this.targetIndex2 > 0) {
            this.experience *= this.targetIndex2;
        }
        this.skillChance = w.skillChance;
        this.spriteIndex = w.spriteIndex;
        if (w.sprite != null) {
            // The sprite is copied through the sprite's own copyFrom; a null sprite in the source
            // gives a null sprite here.
            this.sprite = w.sprite.copyFrom(w.sprite);
        }
        else {
            this.sprite = null;
        }
    }


    public Object duplicate() {
        WeaponUnit w = new WeaponUnit();
        // Routes through copyFrom, so a duplicate gets the same experience scaling by
        // targetIndex2.
        w.copyFrom(this);
        return w;
    }

    /**
     * After the superclass fields the stream holds: rankValue, skillChance, five
     * short-count-prefixed short lists in the order weapon, armor, item, accessory, weight, then
     * tierIndex, a resist value and targetIndex2.
     */
    public void readFrom(DataInputStream stream) throws IOException {
        super.readFrom(stream);
        // level is taken from rawExtra only after super.readFrom has run.
        this.level = this.rawExtra;
        this.rankValue = stream.readShort();
        this.skillChance = stream.readShort();
        this.weaponIds = new short[stream.readShort()];
        for (int i = 0; i < this.weaponIds.length; ++i) {
            this.weaponIds[i] = stream.readShort();
        }
        this.armorIds = new short[stream.readShort()];
        for (int j = 0; j < this.armorIds.length; ++j) {
            this.armorIds[j] = stream.readShort();
        }
        this.itemIds = new short[stream.readShort()];
        for (int k = 0; k < this.itemIds.length; ++k) {
            this.itemIds[k] = stream.readShort();
        }
        this.accessoryIds = new short[stream.readShort()];
        for (int m = 0; m < this.accessoryIds.length; ++m) {
            this.accessoryIds[m] = stream.readShort();
        }
        this.weightTable = new short[stream.readShort()];
        for (int n = 0; n < this.weightTable.length; ++n) {
            this.weightTable[n] = stream.readShort();
        }
        // Every resist entry is zeroed, so after reading only the slot at tierIndex can be
        // nonzero. tierIndex must be a valid index into elementResist.
        for (int p = 0; p < this.elementResist.length; ++p) {
            this.elementResist[p] = 0;
        }
        this.tierIndex = stream.readShort();
        this.elementResist[this.tierIndex] = stream.readShort();
        this.targetIndex2 = stream.readShort();
    }


    /**
     * Rolls 0..99 against skillChance to decide whether a special action happens. weightTable is
     * a list of cumulative bands consumed in order. Example: weights {30,50} with roll 40 passes
     * the first band, becomes 10 and picks index 1. If the weights sum below 100, a high roll
     * falls through to actionType 0. This method always returns true.
     */
    public boolean canAct(BattleController controller) {
        if (MathUtil.randomInt(0, 99) < this.skillChance) {
            controller.actionType = 1;
            int roll = MathUtil.randomInt(0, 99);
            for (int i = 0; i < this.weightTable.length; ++i) {
                if (roll < this.weightTable[i]) {
                    // The selected entry goes into the static BattleController.pendingAction,
                    // shared by all units.
                    BattleController.pendingAction = DataTables.loadEntry(2, this.extraData[i]);
                    return true;
                }
                roll -= this.weightTable[i];
            }
            // Reached when the roll lands past every band, so the special action is dropped.
            controller.actionType = 0;
        }
        else {
            controller.actionType = 0;
        }
        return true;
    }

    public void checkDeath() {
        super.checkDeath();
        // Plays the hit sprite and hides the body sprite only when alive is false after the
        // superclass check.
        if (!this.alive) {
            this.hitSprite.play(1, true, true, false, false, this.posX, this.posY);
            this.sprite.visible = false;
        }
    }

    
    /**
     * States 5, 8, 11 and 12 all play animation 0 at the sprite anchor, state 13 plays animation 3
     * like state 3, and state 6 recurses into state 0. Only states 0 and 1 play at posX/posY.
     */
    public void setAnimState(int state) {
        switch (state) {
            case 3: {
                this.sprite.play(3, false, false, false, false, this.sprite.anchorX, this.sprite.anchorY);
                break;
            }
            case 1: {
                this.sprite.play(state, true, false, false, false, this.posX, this.posY);
                break;
            }
            case 11: {
                this.sprite.play(0, true, false, false, false, this.sprite.anchorX, this.sprite.anchorY);
                break;
            }
            case 0: {
                // State 0 also sets the hit sprite to loop before starting the body animation.
                this.hitSprite.loop = true;
                this.sprite.play(state, false, false, true, false, this.posX, this.posY);
                break;
            }
            case 6: {
                this.setAnimState(0);
                break;
            }
            case 5:
            case 8:
            case 12: {
                this.sprite.play(0, true, false, false, false, this.sprite.anchorX, this.sprite.anchorY);
                break;
            }
            case 13: {
                this.sprite.play(3, false, false, false, false, this.sprite.anchorX, this.sprite.anchorY);
                break;
            }
            default: {
                this.sprite.play(state, false, false, false, false, this.sprite.anchorX, this.sprite.anchorY);
                break;
            }
        }
    }

    
    public int calcSkillDamage(Item skill) {
        // Always returns 0 for this unit type, whatever the skill.
        return 0;
    }

    
    public int calcAttackDamage(BattleUnit attacker) {
        if (this.targetIndex2 == -1) {
            return 1;
        }
        int resultCode = 0;
        // Result codes: 0 when levelDiff is below -5, 2 when it reaches CAPTURE_MAX_LEVEL_GAP,
        // otherwise a roll decides between 0 and 2.
        int levelDiff = this.level - attacker.level;
        if (levelDiff < -5) {
            resultCode = 0;
        }
        else if (levelDiff >= BattleUnit.CAPTURE_MAX_LEVEL_GAP) {
            resultCode = 2;
        }
        else {
            // Example: if CAPTURE_MAX_LEVEL_GAP is 10 and CAPTURE_FULL_LEVEL_GAP is 0 with levelDiff 4, this gives
            // 100*6/10 = 60.
            int levelChance = (levelDiff < BattleUnit.CAPTURE_FULL_LEVEL_GAP) ? 100 : (100 * (BattleUnit.CAPTURE_MAX_LEVEL_GAP - levelDiff) / (BattleUnit.CAPTURE_MAX_LEVEL_GAP - BattleUnit.CAPTURE_FULL_LEVEL_GAP));
            // Integer percent, for example hp 30 of maxHp 120 gives 25.
            int hpPercent = this.hp * 100 / this.maxHp;
            int successChance;
            if (hpPercent < BattleUnit.CAPTURE_FULL_HP_PERCENT) {
                // successChance is on a 0..10000 scale, so levelChance 60 becomes 6000.
                successChance = levelChance * 100;
            }
            else {
                if (hpPercent >= BattleUnit.CAPTURE_MAX_HP_PERCENT) {
                    return 2;
                }
                // Example: with CAPTURE_FULL_HP_PERCENT 20, CAPTURE_MAX_HP_PERCENT 80, hpPercent
                // 50 and levelChance 60, the factor is 100*30/60 = 50, giving successChance 3000.
                successChance = levelChance * (100 * MathUtil.clamp(BattleUnit.CAPTURE_MAX_HP_PERCENT - hpPercent, 0, BattleUnit.CAPTURE_MAX_HP_PERCENT - BattleUnit.CAPTURE_FULL_HP_PERCENT) / (BattleUnit.CAPTURE_MAX_HP_PERCENT - BattleUnit.CAPTURE_FULL_HP_PERCENT));
            }
            // The roll is inclusive, so successChance 6000 succeeds on 6001 of the 10000 values
            // 0..9999.
            resultCode = ((MathUtil.randomInt(0, 9999) <= successChance) ? 0 : 2);
        }
        return resultCode;
    }

    
    public void drawStatus(BattleUnit target) {
        // Delegates drawing to UiPainter for the given target rather than for this unit.
        UiPainter.drawRoleStatus(target);
    }
}
