import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

/**
 * A side in battle: the player's Party or an enemy UnitGroupLoader. Only members[0..memberCount)
 * take part; memberIds holds the mate or monster ids those members were built from.
 */
public abstract class Faction {
    /**
     * May be longer than memberCount. Entries past it are not read here.
     */
    public BattleUnit[] members;
    public int memberCount = 0;
    /**
     * Kept equal to memberCount when the party is swapped for a battle.
     */
    public int activeCount = 0;
    // First short of a team head (UnitGroupLoader reads it too); nothing uses it.
    public int columns = 0;
    public short[] memberIds = new short[0];
    /**
     * Per role, the index into GameCore.setNames of the equipment set shown in the role menu.
     */
    public int[] setIndices = new int[4];

    /**
     * Reads the team head shared by /OwnTeam.dat and /EnemyTeam.dat: columns, memberCount, then
     * memberCount ids.
     */
    public void loadFrom(DataInputStream stream) throws IOException {
        // Signed shorts. A negative memberCount throws on the array below.
        columns = stream.readShort();
        memberCount = stream.readShort();
        memberIds = new short[memberCount];
        for (int i = 0; i < memberCount; i++) {
            memberIds[i] = stream.readShort();
        }
    }

    /**
     * Standing members only, unless withDowned is set (items and skills that may target a downed
     * unit). The caller's own unit is included.
     */
    public Vector getMembers(boolean withDowned) {
        Vector list = new Vector();
        for (int i = 0; i < memberCount; i++) {
            // Needs members[0..memberCount) filled.
            if (withDowned || members[i].alive) {
                list.addElement(members[i]);
            }
        }
        return list;
    }

    /**
     * Puts member i on the screen position xy[slots[i]]. Which side the team is on is marked
     * later by BattleController.buildUnitList (isEnemy).
     */
    public void fillSlots(short[][] xy, byte[] slots, boolean players) {
        for (int i = 0; i < memberCount; i++) {
            BattleUnit unit = members[i];
            // slots[i] picks the row of xy. The sprites must already exist, so loadBattleResources
            // runs first.
            unit.posX = xy[slots[i]][0];
            unit.posY = xy[slots[i]][1];
            unit.sprite.posX = unit.posX;
            unit.sprite.posY = unit.posY;
            unit.frozenSprite.posX = unit.posX;
            unit.frozenSprite.posY = unit.posY;
            unit.poisonSprite.posX = unit.posX;
            unit.poisonSprite.posY = unit.posY;
            unit.confusedSprite.posX = unit.posX;
            unit.confusedSprite.posY = unit.posY;
            // The selection marker stands above the unit's head.
            unit.markerSprite.posX = unit.posX;
            unit.markerSprite.posY = unit.posY - unit.height;
        }
    }

    public void clearActive() {
        for (int i = 0; i < memberCount; i++) {
            // Afterwards no member counts as still to act, so nextUnit and findReadyUnit find
            // none, and no name bar shows.
            members[i].isImmune = false;
            members[i].showNameBar = false;
        }
    }

    /**
     * Creates every member's battle sprites. The body comes from the unit's own sheet
     * "/" + imageName; hit, status and the three status marks share the battle effect sheet
     * /f_effect (hit actions 1, 6, 8, 9; marks 4 frozen, 2 poison, 3 confusion; skill effects by
     * the skill's iconData[0]); the selection marker is /ui_point.
     */
    public void loadBattleResources(BattleController battle) {
        for (int i = 0; i < memberCount; i++) {
            BattleUnit unit = members[i];
            unit.sprite = new Actor("/" + unit.imageName, 0, true);
            unit.sprite.visible = true;
            unit.sprite.active = true;
            // Each mark is its own Actor, so every unit animates its own copy.
            unit.hitSprite = new Actor("/f_effect", 0, true);
            unit.statusSprite = new Actor("/f_effect", 0, true);
            // The marks stay visible and looping; BattleUnit.tickTimers(int) draws one only
            // while its status is set.
            unit.frozenSprite = new Actor("/f_effect", 4, true);
            unit.frozenSprite.visible = true;
            unit.poisonSprite = new Actor("/f_effect", 2, true);
            unit.poisonSprite.visible = true;
            unit.confusedSprite = new Actor("/f_effect", 3, true);
            unit.confusedSprite.visible = true;
            unit.markerSprite = new Actor("/ui_point", 0, true);
        }
    }

    public void markActive(BattleController battle) {
        for (int i = 0; i < memberCount; i++) {
            members[i].sprite.dirty = true;
        }
    }

    public void release() {
        for (int i = 0; i < memberCount; i++) {
            BattleUnit unit = members[i];
            // Needs loadBattleResources first. Once the fields are nulled, a second release
            // throws.
            unit.sprite.release();
            unit.hitSprite.release();
            unit.frozenSprite.release();
            unit.poisonSprite.release();
            unit.confusedSprite.release();
            unit.statusSprite.release();
            unit.markerSprite.release();
            unit.sprite = null;
            unit.hitSprite = null;
            unit.frozenSprite = null;
            unit.poisonSprite = null;
            unit.confusedSprite = null;
            unit.statusSprite = null;
            unit.markerSprite = null;
        }
    }

    /**
     * Player side. The standing members that have not acted this round (isImmune) and are under
     * no frozen or confused status are offered to the player, who picks one and its command
     * through selectUnit; null when none is left.
     */
    public BattleUnit findReadyUnit(BattleController battle) {
        Vector ready = new Vector();
        for (int i = 0; i < memberCount; i++) {
            BattleUnit unit = members[i];
            if (unit.alive && unit.isImmune && !unit.isFrozen && !unit.isConfused) {
                ready.addElement(unit);
            }
        }
        if (ready.size() == 0) {
            return null;
        }
        return battle.selectUnit(ready, 0, false);
    }

    public BattleUnit findFrozenUnit() {
        for (int i = 0; i < memberCount; i++) {
            // Frozen and confused units are handed out one at a time, first in member order.
            if (members[i].alive && members[i].isImmune && members[i].isFrozen) {
                return members[i];
            }
        }
        return null;
    }

    public BattleUnit findConfusedUnit() {
        for (int i = 0; i < memberCount; i++) {
            if (members[i].alive && members[i].isImmune && members[i].isConfused) {
                return members[i];
            }
        }
        return null;
    }

    /**
     * Enemy side: the first standing member that has not acted this round; null ends the round.
     */
    public BattleUnit nextUnit() {
        for (int i = 0; i < memberCount; i++) {
            if (members[i].alive && members[i].isImmune) {
                return members[i];
            }
        }
        return null;
    }
}
