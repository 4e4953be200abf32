/*
 * Keeps the player's party: its roster, held items and equipment as parallel id and count arrays,
 * money, and the loot and experience earned in battle. applyBattleResult feeds pendingItemIds,
 * pendingMaterialIds, expGained and each hero's pendingExp, and reset clears the party-level
 * parts. loadFrom reads the starting data and snapshots the starting stock so restoreInitial can
 * bring it back, while saveTo and loadState write and read one shared field order for saves.
 * Buying, selling and using go through useItem, useItemDirect, consumeItem and the equipment
 * helpers, which grow or shrink the arrays by copying. Roster changes keep memberIds, members and
 * GameCore.mates in step.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

/**
 * Builds on Faction, whose members, memberIds, memberCount and activeCount fields are used
 * throughout. The first activeCount slots of members are the ones recomputeAvgLevel and markActive
 * treat as active.
 */
public class Party extends Faction {
    private static final int INITIAL_MONEY = 2000;
    public static final int[] unlockLevels = {0, 0, 5, 5, 10, 10};

    /**
     * Starts at INITIAL_MONEY, but restoreInitial sets it to 0 rather than back to this value.
     */
    public int money = INITIAL_MONEY;

    /**
     * itemIds and itemCounts are parallel. Index i holds an item id and how many are held, and
     * addItemCount caps that count at 999.
     */
    public short[] itemIds = new short[0];
    public short[] itemCounts = new short[0];
    /**
     * equipIds, equipUses and equipKinds are parallel. An entry is keyed by its id together with
     * its kind, so one id can appear once per kind, and addEquip caps each stack at 99.
     */
    public short[] equipIds = new short[0];
    public short[] equipUses = new short[0];
    public short[] equipKinds = new short[0];
    /**
     * Ids won in battle. applyBattleResult appends to these arrays and reset empties them, and
     * nothing here moves them into the held stock.
     */
    public int[] pendingItemIds = new int[0];
    public int[] pendingMaterialIds = new int[0];
    /**
     * Running total of party experience added by applyBattleResult and cleared by reset.
     */
    public int expGained = 0;
    public int speed = 1;
    public int avgLevel = 1;
    /**
     * Copies taken in loadFrom, so restoreInitial can bring back the starting stock after it has
     * changed.
     */
    private short[] initialItemIds = new short[0];
    private short[] initialItemCounts = new short[0];
    private short[] initialEquipIds = new short[0];
    private short[] initialEquipUses = new short[0];
    private short[] initialEquipKinds = new short[0];

    public Party() {
        // members has four slots, which bounds memberCount, because addMember writes
        // members[memberCount] before increasing it.
        this.members = new Hero[4];
        for (int i = 0; i < this.members.length; i++) {
            this.members[i] = new Hero();
        }
    }

    //清空临时背包与累计经验，重算平均等级。
    public void reset() {
        // Only the battle spoils and the experience total are cleared. Money, stock and roster
        // stay as they are.
        this.pendingItemIds = new int[0];
        this.pendingMaterialIds = new int[0];
        this.expGained = 0;
        this.recomputeAvgLevel();
    }

    //按当前阵容重算平均等级。
    public void recomputeAvgLevel() {
        // Takes the integer mean of the first activeCount levels, rounded down: levels 10, 11 and
        // 13 sum to 34, and 34 / 3 gives 11. activeCount must be above zero, because an integer
        // division by zero throws ArithmeticException.
        this.avgLevel = 0;
        for (int i = 0; i < this.activeCount; i++) {
            this.avgLevel += this.members[i].level;
        }
        this.avgLevel /= this.activeCount;
    }

    //把战斗产物掷概率入账，并按等级差给成员追加经验。
    public void applyBattleResult(WeaponUnit result) {
        Object grown = null;
        // grown is sized for the worst case, where every drop succeeds, and starts with the
        // pending ids already held. j counts how many drops land after them.
        grown = new int[this.pendingItemIds.length + result.weaponIds.length];
        MathUtil.copyArray(this.pendingItemIds, 0, (int[]) grown, 0, this.pendingItemIds.length);

        int j = 0;
        for (int i0 = 0; i0 < result.weaponIds.length; i0++) {
            // weaponIds[i0] pairs with armorIds[i0] as its drop chance, and a roll below that
            // chance keeps the drop. A kept drop whose chance is not 100 stops the loop. With
            // chances 100, 30, 50, the first is kept; if the second is kept, the third is never
            // rolled.
            if (MathUtil.randomInt(0, 99) < result.armorIds[i0]) {
                ((int[])grown)[(j += 1) - 1 + this.pendingItemIds.length] = result.weaponIds[i0];
                if (result.armorIds[i0] != 100) {
                    break;
                }
            }
        }

        int oldLength = this.pendingItemIds.length;
        this.pendingItemIds = null;
        // The array is rebuilt at exactly oldLength + j from the front of grown, which drops the
        // unused worst-case slots.
        this.pendingItemIds = new int[oldLength + j];
        MathUtil.copyArray((int[])grown, 0, this.pendingItemIds, 0, this.pendingItemIds.length);
        grown = null;

        // Same pass for materials: itemIds supplies the ids and accessoryIds the chances. A kept
        // drop whose chance is not 100 stops this loop the same way.
        grown = new int[this.pendingMaterialIds.length + result.itemIds.length];
        MathUtil.copyArray(this.pendingMaterialIds, 0, (int[]) grown, 0, this.pendingMaterialIds.length);
        j = 0;

        for (int i0 = 0; i0 < result.itemIds.length; i0++) {
            if (MathUtil.randomInt(0, 99) <  result.accessoryIds[i0]) {
                ((int[])grown)[(j += 1) - 1 + this.pendingMaterialIds.length] = result.itemIds[i0];
                if (result.accessoryIds[i0] != 100) {
                    break;
                }
            }
        }

        oldLength = this.pendingMaterialIds.length;
        this.pendingMaterialIds = null;
        this.pendingMaterialIds = new int[oldLength + j];
        MathUtil.copyArray((int[]) grown, 0, this.pendingMaterialIds, 0, this.pendingMaterialIds.length);

        grown = null;
        // Party experience falls by 33% of rankValue for each level the result is below avgLevel,
        // and it is clamped to 0..rankValue, so a higher level never raises it. With rankValue
        // 100, level 8 and avgLevel 10: 100 + 100*(-2)*33/100 = 34. At four or more levels below,
        // it clamps to 0.
        int partyExp = MathUtil.clamp(result.rankValue + result.rankValue * (result.level - this.avgLevel) * 33 / 100, 0, result.rankValue);
        // A zero result is replaced by a random draw from 2 to 10, so a win far below the party's
        // level still adds some experience.
        if (partyExp == 0) {
            partyExp = MathUtil.randomInt(2, 10);
        }

        this.expGained += partyExp;
        // Only heroes with alive set earn experience; all others have pendingExp zeroed.
        for (int i = 0; i < this.memberCount; i++) {
            Hero hero = (Hero)this.members[i];
            if (hero.alive) {
                int levelGap = result.level - hero.level;
                // Per-hero experience uses 20% per level of gap, clamped to between 0 and
                // experience, then split evenly across memberCount. For example, 60 split among
                // three members gives 20 each.
                int scaledExp = MathUtil.clamp(result.experience + result.experience * levelGap * 20 / 100, 0, result.experience);
                hero.pendingExp += scaledExp / this.memberCount;
                // The test looks at the accumulated pendingExp, so the floor applies only when
                // nothing is already pending. For example, experience 3 split among four members
                // adds 3 / 4 = 0.
                if (hero.pendingExp <= 0) {
                    hero.pendingExp = MathUtil.randomInt(1, 5);
                }

                // This check runs after the floor above, so a hero at level 99 or higher always
                // ends with no pending experience.
                if (hero.level >= 99) {
                    hero.pendingExp = 0;
                }
            } else {
                hero.pendingExp = 0;
            }
        }

    }

    //读取队伍初始数据，并备份初始物品与装备。
    public void loadFrom(DataInputStream stream) throws IOException {
        // The read order must match the data. Faction's fields come first, then speed, then four
        // length-prefixed short lists that are skipped at two bytes per entry: two are skipped
        // before the item arrays are taken and two before the equipment arrays.
        super.loadFrom(stream);
        this.speed = stream.readShort();
        stream.skip(stream.readShort() * 2);
        stream.skip(stream.readShort() * 2);
        // itemIds and itemCounts refer to the GameCore arrays themselves, not copies. In-place
        // changes such as the count increase in addItemCount therefore write into those arrays
        // until a grow or shrink replaces them. The initial snapshots are separate copies.
        this.itemIds = GameCore.emptyShortArrayD;
        this.initialItemIds = new short[this.itemIds.length];
        MathUtil.copyArray(this.itemIds, 0, this.initialItemIds, 0, this.itemIds.length);
        this.itemCounts = GameCore.emptyShortArrayE;
        this.initialItemCounts = new short[this.itemCounts.length];
        MathUtil.copyArray(this.itemCounts, 0, this.initialItemCounts, 0, this.itemCounts.length);
        stream.skip(stream.readShort() * 2);
        stream.skip(stream.readShort() * 2);
        this.equipIds = GameCore.emptyShortArrayA;
        this.initialEquipIds = new short[this.equipIds.length];
        MathUtil.copyArray(this.equipIds, 0, this.initialEquipIds, 0, this.equipIds.length);
        this.equipUses = GameCore.emptyShortArrayB;
        this.initialEquipUses = new short[this.equipUses.length];
        MathUtil.copyArray(this.equipUses, 0, this.initialEquipUses, 0, this.equipUses.length);
        this.equipKinds = GameCore.emptyShortArrayC;
        this.initialEquipKinds = new short[this.equipUses.length];
        MathUtil.copyArray(this.equipKinds, 0, this.initialEquipKinds, 0, this.equipKinds.length);
        // The roster starts with one member, also counted as active. It is taken from
        // GameCore.mates by memberIds[0], which this method does not set, and that hero is marked
        // playable.
        this.memberCount = 1;
        this.activeCount = 1;
        for (int i = 0; i < this.memberCount; i++) {
            this.members[i] = GameCore.mates[this.memberIds[i]];
            if (i == 0) {
                ((Hero) this.members[i]).playable = true;
            }
        }

    }

    //添加一个物品。
    public void addItem(int itemId) {
        this.addItemCount(itemId, 1);
    }

    //按数量添加物品。
    public void addItemCount(int itemId, int amount) {
        // Amounts of zero or below are ignored, so this method can never lower a count.
        if (amount <= 0) {
            return;
        }
        for (int i = 0; i < this.itemIds.length; i++) {
            // An entry already held is increased in place and then clamped: 995 plus 10 stores
            // 999.
            if (itemId == this.itemIds[i]) {
                this.itemCounts[i] += (short) amount;
                this.itemCounts[i] = (short) MathUtil.clamp(this.itemCounts[i], 0, 999);
                return;
            }
        }
        // An item not yet held is appended at the end, and its count is clamped to between 0 and
        // 999.
        short[] grownIds = new short[this.itemIds.length + 1];
        short[] grownCounts = new short[grownIds.length];
        MathUtil.copyArray(this.itemCounts, 0, grownCounts, 0, this.itemCounts.length);
        grownCounts[grownIds.length - 1] = (short) amount;
        grownCounts[grownIds.length - 1] = (short) MathUtil.clamp(grownCounts[grownIds.length - 1], 0, 999);
        MathUtil.copyArray(this.itemIds, 0, grownIds, 0, this.itemIds.length);
        grownIds[grownIds.length - 1] = (short) itemId;
        this.itemIds = grownIds;
        this.itemCounts = grownCounts;
    }

    //按数量移除物品。
    public boolean removeItem(int itemId, int amount) {
        // Returns false without any change when the id is not held or fewer than amount are held.
        // Otherwise it subtracts, and when the count reaches zero the entry is removed by shifting
        // later entries left and copying into arrays one shorter. Holding 3 and removing 3 drops
        // the entry and returns true.
        for (int i = 0; i < this.itemIds.length; i++) {
            if (itemId == this.itemIds[i]) {
                if (this.itemCounts[i] >= amount) {
                    this.itemCounts[i] -= (short) amount;
                    boolean success = true;
                    if (this.itemCounts[i] < 0) {
                        success = false;
                    }
                    if (this.itemCounts[i] <= 0) {
                        for (int j = i; j < this.itemIds.length - 1; j++) {
                            this.itemIds[j] = this.itemIds[j + 1];
                            this.itemCounts[j] = this.itemCounts[j + 1];
                        }
                        short[] shrunkIds = new short[this.itemIds.length - 1];
                        short[] shrunkCounts = new short[shrunkIds.length];
                        MathUtil.copyArray(this.itemCounts, 0, shrunkCounts, 0, shrunkCounts.length);
                        MathUtil.copyArray(this.itemIds, 0, shrunkIds, 0, shrunkIds.length);
                        this.itemCounts = shrunkCounts;
                        this.itemIds = shrunkIds;
                    }
                    return success;
                }
                return false;
            }
        }
        return false;
    }

    //把成员写入队伍成员表并同步到活动数组。
    public void addMember(short memberId) {
        // An id already in memberIds is ignored, so adding the same member twice has no effect.
        for (int i = 0; i < this.memberCount; i++) {
            if (this.memberIds[i] == memberId) {
                return;
            }
        }

        // GameMenu.memberVisible is set false only when id 3 joins, and true for any other new
        // member.
        if (memberId == 3) {
            GameMenu.memberVisible = false;
        } else {
            GameMenu.memberVisible = true;
        }

        System.out.println("existcount=" + this.memberCount + ",id=" + memberId);
        // The mate goes into members[memberCount], so memberCount must be below the four slots of
        // members.
        this.members[this.memberCount] = GameCore.mates[memberId];
        System.out.println("World.mates[id].name=" + GameCore.mates[memberId].name + ",mates[existcount].name=" + this.members[this.memberCount].name);
        this.memberCount += 1;
        // memberIds is rebuilt one entry longer with the new id last. Then every listed mate is
        // marked playable and members is refilled in memberIds order.
        short[] grownIds = new short[this.memberCount];
        MathUtil.copyArray(this.memberIds, 0, grownIds, 0, this.memberCount - 1);
        grownIds[this.memberCount - 1] = memberId;
        this.memberIds = null;
        this.memberIds = grownIds;
        for (int i = 0; i < this.memberIds.length; i++) {
            GameCore.mates[this.memberIds[i]].playable = true;
            this.members[i] = GameCore.mates[this.memberIds[i]];
        }

        // An active mate raises activeCount only through updateActiveCount, which counts it when
        // its position equals activeCount. For example, with position 2 and activeCount 2,
        // activeCount becomes 3.
        if (GameCore.mates[memberId].active) {
            this.updateActiveCount(this.memberCount - 1, memberId);
        }

        // Menu key badges are refreshed after each roster change.
        GameMenu.updateKeyBadges();
    }

    //从队伍表移除成员并压紧队伍表。
    public void removeMember(short memberId) {
        // An id not in memberIds leaves the roster unchanged, though the key badges are still
        // refreshed below.
        for (int i = 0; i < this.memberCount; i++) {
            if (this.memberIds[i] == memberId) {
                this.memberCount -= 1;
                // activeCount drops only if the leaving hero was active. The hero is marked not
                // playable before the ids shift left over its place.
                if (((Hero) this.members[i]).active) {
                    this.activeCount -= 1;
                }

                ((Hero) this.members[i]).playable = false;
                for (int j = i; j < this.memberCount; j++) {
                    this.memberIds[j] = this.memberIds[j + 1];
                }

                // memberIds is shortened by copying. members is refilled for the first memberCount
                // slots only, and later slots are not rewritten.
                short[] shrunkIds = new short[this.memberCount];
                MathUtil.copyArray(this.memberIds, 0, shrunkIds, 0, this.memberCount);
                this.memberIds = shrunkIds;
                for (int j = 0; j < this.memberIds.length; j++) {
                    this.members[j] = GameCore.mates[this.memberIds[j]];
                }
                break;
            }
        }
        GameMenu.updateKeyBadges();
    }

    //成员在队中且位置等于上场人数时，上场人数加一。
    public void updateActiveCount(int position, int memberId) {
        // Returns without change when memberId is not in memberIds.
        int idx = -1;
        for (int j = 0; j < this.memberCount; j++) {
            if (this.memberIds[j] == memberId) {
                idx = j;
                break;
            }
        }

        if (idx == -1) {
            return;
        }

        // The count grows only when position sits right after the current active block. Position 2
        // with activeCount 2 gives 3, while position 3 with activeCount 2 changes nothing.
        if (position == this.activeCount) {
            this.activeCount += 1;
        }

    }

    //返回装备距上限99、物品距上限999还差的数量。
    public int getRemaining(int itemId, int category) {
        // Category 0 looks at equipment uses and category 1 at item counts. An id not held reports
        // the full 99 or 999.
        switch (category) {
            // Equipment is matched by id alone, so the first entry with that id is used whatever
            // its kind. An entry with 40 uses reports 59.
            case 0:
                for (int i = 0; i < this.equipIds.length; i++) {
                    if (itemId == this.equipIds[i]) {
                        return 99 - this.equipUses[i];
                    }
                }
                return 99;
            case 1:
                for (int i = 0; i < this.itemIds.length; i++) {
                    if (itemId == this.itemIds[i]) {
                        return 999 - this.itemCounts[i];
                    }
                }
                // A category other than 0 or 1 also reports 999.
                break;
        }
        return 999;
    }

    //返回装备、物品的数量或金钱。
    public int getCount(int category, int itemId) {
        // Category 0 gives the uses of the first equipment entry with the id, whatever its kind,
        // and category 1 gives the item count. Category 2 with itemId -1 gives GameCore.ownTeam's
        // money. Anything else, including an id not held, gives 0.
        if (category == 0) {
            for (int i = 0; i < this.equipIds.length; i++) {
                if (this.equipIds[i] == itemId) {
                    return this.equipUses[i];
                }
            }
        } else if (category == 1) {
            for (int i = 0; i < this.itemIds.length; i++) {
                if (this.itemIds[i] == itemId) {
                    return this.itemCounts[i];
                }
            }
        } else if (category == 2 && itemId == -1) {
            return GameCore.ownTeam.money;
        }
        return 0;
    }

    //保存物品、装备、金钱与成员状态。
    public void saveTo(DataOutputStream stream) throws IOException {
        // Layout: the item count, then id and count pairs; the equipment count, then id, uses and
        // kind triples; money as an int; memberCount and activeCount as bytes; the member ids as
        // bytes; then every mate's fields. loadState reads the same order, so any change here must
        // be matched there.
        stream.writeShort(this.itemIds.length);
        for (int i = 0; i < this.itemIds.length; i++) {
            stream.writeShort(this.itemIds[i]);
            stream.writeShort(this.itemCounts[i]);
        }
        stream.writeShort(this.equipIds.length);
        for (int i = 0; i < this.equipIds.length; i++) {
            stream.writeShort(this.equipIds[i]);
            stream.writeShort(this.equipUses[i]);
            stream.writeShort(this.equipKinds[i]);
        }
        stream.writeInt(this.money);
        stream.writeByte(this.memberCount);
        stream.writeByte(this.activeCount);
        for (int i = 0; i < this.memberCount; i++) {
            // writeByte keeps only the low eight bits, so member ids must fit in a byte.
            stream.writeByte(this.memberIds[i]);
        }
        for (int i = 0; i < GameCore.mates.length; i++) {
            GameCore.mates[i].writeFields(stream);
        }
    }

    //读取物品、装备、金钱与成员状态。
    public void loadState(DataInputStream stream) throws IOException {
        // Mirrors saveTo field by field, replacing each array with a new one sized from the stored
        // count.
        short itemCount = stream.readShort();
        this.itemIds = new short[itemCount];
        this.itemCounts = new short[itemCount];
        for (int i = 0; i < this.itemIds.length; i++) {
            this.itemIds[i] = stream.readShort();
            this.itemCounts[i] = stream.readShort();
        }
        short equipCount = stream.readShort();
        this.equipIds = new short[equipCount];
        this.equipUses = new short[equipCount];
        this.equipKinds = new short[equipCount];
        for (int i = 0; i < this.equipIds.length; i++) {
            this.equipIds[i] = stream.readShort();
            this.equipUses[i] = stream.readShort();
            this.equipKinds[i] = stream.readShort();
        }
        this.money = stream.readInt();
        this.memberCount = stream.readByte();
        this.activeCount = stream.readByte();
        // activeCount is capped at memberCount, so it never exceeds the roster that was read back.
        this.activeCount = this.activeCount < this.memberCount ? this.activeCount : this.memberCount;
        this.memberIds = new short[this.memberCount];
        for (int i = 0; i < this.memberCount; i++) {
            // readByte is signed, so each stored id comes back in -128..127 before it indexes
            // GameCore.mates.
            this.memberIds[i] = stream.readByte();
            this.members[i] = GameCore.mates[this.memberIds[i]];
        }
        // Every mate, in the party or not, reads its state here, matching the writeFields loop in
        // saveTo.
        for (int i = 0; i < GameCore.mates.length; i++) {
            GameCore.mates[i].readState(stream);
        }
    }

    //恢复初始阵容、物品与装备，并清空金钱。
    public void restoreInitial() {
        // Only members 1, 2 and 3 are removed. removeMember ignores ids not in the roster, so any
        // mix of them may be present.
        this.removeMember((short) 1);
        this.removeMember((short) 2);
        this.removeMember((short) 3);
        this.money = 0;
        // Fresh copies of the snapshots are installed, so later changes to the stock do not alter
        // the snapshots.
        this.itemIds = new short[this.initialItemIds.length];
        MathUtil.copyArray(this.initialItemIds, 0, this.itemIds, 0, this.initialItemIds.length);
        this.itemCounts = new short[this.initialItemCounts.length];
        MathUtil.copyArray(this.initialItemCounts, 0, this.itemCounts, 0, this.initialItemCounts.length);
        this.equipIds = new short[this.initialEquipIds.length];
        MathUtil.copyArray(this.initialEquipIds, 0, this.equipIds, 0, this.initialEquipIds.length);
        this.equipUses = new short[this.initialEquipUses.length];
        MathUtil.copyArray(this.initialEquipUses, 0, this.equipUses, 0, this.initialEquipUses.length);
        this.equipKinds = new short[this.initialEquipKinds.length];
        MathUtil.copyArray(this.initialEquipKinds, 0, this.equipKinds, 0, this.initialEquipKinds.length);
    }

    //按类别扣减装备或物品的数量，减到零时移除。
    public void consumeItem(int category, int itemId, int amount) {
        // Unlike removeItem and tryConsumeEquip, this does not check the amount against what is
        // held. Any amount is subtracted, and the entry is dropped once it reaches zero or below.
        // An id not held, or a category other than 0 or 1, changes nothing, and equipment is
        // matched by id alone.
        switch (category) {
            case 0:
                for (int i = 0; i < this.equipIds.length; i++) {
                    if (itemId == this.equipIds[i]) {
                        this.equipUses[i] -= (short) amount;
                        if (this.equipUses[i] <= 0) {
                            for (int j = i; j < this.equipIds.length - 1; j++) {
                                this.equipIds[j] = this.equipIds[j + 1];
                                this.equipUses[j] = this.equipUses[j + 1];
                                this.equipKinds[j] = this.equipKinds[j + 1];
                            }
                            // Removal shifts later entries left and then copies the first length
                            // minus one entries into new arrays, keeping the parallel arrays
                            // aligned.
                            short[] shrunkIds = new short[this.equipIds.length - 1];
                            short[] shrunkUses = new short[shrunkIds.length];
                            short[] shrunkKinds = new short[shrunkIds.length];
                            MathUtil.copyArray(this.equipUses, 0, shrunkUses, 0, shrunkUses.length);
                            MathUtil.copyArray(this.equipIds, 0, shrunkIds, 0, shrunkIds.length);
                            MathUtil.copyArray(this.equipKinds, 0, shrunkKinds, 0, shrunkKinds.length);
                            this.equipIds = shrunkIds;
                            this.equipUses = shrunkUses;
                            this.equipKinds = shrunkKinds;
                        }
                        return;
                    }
                }
                break;
            case 1:
                for (int i = 0; i < this.itemIds.length; i++) {
                    if (itemId == this.itemIds[i]) {
                        this.itemCounts[i] -= (short) amount;
                        if (this.itemCounts[i] <= 0) {
                            for (int j = i; j < this.itemIds.length - 1; j++) {
                                this.itemIds[j] = this.itemIds[j + 1];
                                this.itemCounts[j] = this.itemCounts[j + 1];
                            }
                            short[] shrunkIds = new short[this.itemIds.length - 1];
                            short[] shrunkCounts = new short[shrunkIds.length];
                            MathUtil.copyArray(this.itemCounts, 0, shrunkCounts, 0, shrunkCounts.length);
                            MathUtil.copyArray(this.itemIds, 0, shrunkIds, 0, shrunkIds.length);
                            this.itemCounts = shrunkCounts;
                            this.itemIds = shrunkIds;
                        }
                        return;
                    }
                }
                break;
        }
    }

    //按种类与装备类别筛选装备。
    public Item[] findEquips(int[] slots, int category) {
        // Each held equipment entry loads a table entry and gives it the stock's kind and use
        // count. It is added once for each element of slots equal to its kind field, provided
        // category is -1 or equals the stock kind. Duplicate values in slots therefore add it more
        // than once.
        Vector filteredEquips = new Vector();
        Item cachedItem = null;
        for (int i = 0; i < this.equipIds.length; i++) {
            cachedItem = DataTables.loadEntry(0, this.equipIds[i]);
            cachedItem.equipKind = (byte) this.equipKinds[i];
            cachedItem.baseValue = this.equipUses[i];
            for (int j = 0; j < slots.length; j++) {
                if (slots[j] == cachedItem.kind) {
                    if (category == -1 || category == cachedItem.equipKind) {
                        filteredEquips.addElement(cachedItem);
                    }
                }
            }
        }
        // The Vector is copied out in insertion order, which is stock order.
        Item[] result = new Item[filteredEquips.size()];
        for (int i = 0; i < result.length; i++) {
            result[i] = (Item) filteredEquips.elementAt(i);
        }
        return result;
    }

    //扣除一件装备，再添加另一件装备。
    public void swapEquip(short newItemId, short newKind, short oldItemId, short oldKind) {
        // The newly worn item leaves the stock and the one taken off goes back into it.
        this.consumeEquipOne(newItemId, newKind);
        this.addEquip(oldItemId, oldKind, 1);
    }

    //按数量添加装备。
    public void addEquip(short itemId, short slot, int amount) {
        // Amounts of zero or below, and an id or slot of -1, are ignored.
        if (amount <= 0 || itemId == -1 || slot == -1) {
            return;
        }
        // For an id whose first value in DataTables.bank0Bytes is 2, the slot comes from
        // DataTables.bank0Tail instead of from the caller.
        if (DataTables.bank0Bytes[itemId][0] == 2) {
            slot = (short) DataTables.bank0Tail[itemId][1];
        }
        for (int i = 0; i < this.equipIds.length; i++) {
            // A matching id and kind stacks in place, clamped to 99: 95 plus 10 stores 99.
            if (itemId == this.equipIds[i] && slot == this.equipKinds[i]) {
                this.equipUses[i] += (short) amount;
                this.equipUses[i] = (short) MathUtil.clamp(this.equipUses[i], 0, 99);
                return;
            }
        }
        // Otherwise a new entry is appended, and the three arrays stay the same length and
        // index-aligned.
        short[] grownIds = new short[this.equipIds.length + 1];
        short[] grownUses = new short[this.equipUses.length + 1];
        short[] grownKinds = new short[this.equipKinds.length + 1];
        MathUtil.copyArray(this.equipUses, 0, grownUses, 0, this.equipUses.length);
        grownUses[grownIds.length - 1] = (short) amount;
        grownUses[grownIds.length - 1] = (short) MathUtil.clamp(grownUses[grownIds.length - 1], 0, 99);
        MathUtil.copyArray(this.equipIds, 0, grownIds, 0, this.equipIds.length);
        MathUtil.copyArray(this.equipKinds, 0, grownKinds, 0, this.equipKinds.length);
        grownIds[grownIds.length - 1] = itemId;
        grownKinds[grownIds.length - 1] = slot;
        this.equipIds = grownIds;
        this.equipUses = grownUses;
        this.equipKinds = grownKinds;
    }

    //按数量扣除装备，不限类别。
    public boolean consumeEquip(int itemId, int amount) {
        // Slot -1 lets tryConsumeEquip match an entry of any kind.
        return this.tryConsumeEquip((short) itemId, (short) -1, amount);
    }

    //扣除库存中的装备；库存中没有时先从成员身上卸下再扣除。
    private boolean tryConsumeEquip(short itemId, short slot, int amount) {
        // The stock is searched first. An entry with the id and a matching kind (any kind when
        // slot is -1) has amount taken off if it holds at least that many, and it is removed at
        // zero. If it holds fewer, false is returned at once, without looking at worn equipment.
        for (int i = 0; i < this.equipIds.length; i++) {
            if (itemId == this.equipIds[i]) {
                if (slot == -1 || slot == this.equipKinds[i]) {
                    if (this.equipUses[i] >= amount) {
                        this.equipUses[i] -= (short) amount;
                        boolean success = true;
                        if (this.equipUses[i] < 0) {
                            success = false;
                        }
                        if (this.equipUses[i] <= 0) {
                            for (int j = i; j < this.equipIds.length - 1; j++) {
                                this.equipIds[j] = this.equipIds[j + 1];
                                this.equipKinds[j] = this.equipKinds[j + 1];
                                this.equipUses[j] = this.equipUses[j + 1];
                            }
                            short[] shrunkIds = new short[this.equipIds.length - 1];
                            short[] shrunkUses = new short[shrunkIds.length];
                            short[] shrunkKinds = new short[shrunkIds.length];
                            MathUtil.copyArray(this.equipUses, 0, shrunkUses, 0, shrunkUses.length);
                            MathUtil.copyArray(this.equipIds, 0, shrunkIds, 0, shrunkIds.length);
                            MathUtil.copyArray(this.equipKinds, 0, shrunkKinds, 0, shrunkIds.length);
                            this.equipIds = shrunkIds;
                            this.equipUses = shrunkUses;
                            this.equipKinds = shrunkKinds;
                        }
                        return success;
                    }
                    return false;
                }
            }
        }

        // Only when no stock entry matched does the search move to the gear worn by each member of
        // GameCore.ownTeam. The first worn item with the id is taken off through replaceEquip with
        // a null replacement, and consumeEquip then retries the stock for any kind and returns
        // that result.
        Item[] equipments = new Item[5];
        for (int i = 0; i < GameCore.ownTeam.memberCount; i++) {
            Item[] memberEquips = ((Hero) GameCore.ownTeam.members[i]).getEquippedItems();
            for (int j = 0; j < memberEquips.length; j++) {
                if (memberEquips[j] != null && memberEquips[j].id == itemId) {
                    ((Hero) GameCore.ownTeam.members[i]).replaceEquip(Hero.equipSlotOrder[j], memberEquips[j], null);
                    return this.consumeEquip(itemId, amount);
                }
            }
        }

        return false;
    }

    //扣除一件装备。
    private void consumeEquipOne(short itemId, short slot) {
        // Called by swapEquip, and the boolean result is discarded.
        this.tryConsumeEquip(itemId, slot, 1);
    }

    //买入(direction为1)或卖出装备。
    public boolean useItem(Item target, int amount, int direction) {
        // A purchase charges amount times basePower through spendMoney and adds the equipment only
        // if that succeeds: 3 units at basePower 50 cost 150. Any other direction is a sale, where
        // amount times price is added to money first, then the stock is reduced, and true is
        // returned whatever tryConsumeEquip reports.
        if (direction == 1) {
            if (!this.spendMoney(amount * target.basePower)) {
                return false;
            }
            this.addEquip(target.id, (short) target.equipKind, amount);
        } else {
            this.money += amount * target.price;
            this.tryConsumeEquip(target.id, (short) target.equipKind, amount);
        }
        return true;
    }

    //买入(direction为1)或卖出物品。
    public boolean useItemDirect(Item target, int amount, int direction) {
        // Same buy and sell rules as useItem, applied to the item stock through addItemCount and
        // removeItem.
        if (direction == 1) {
            if (!this.spendMoney(amount * target.basePower)) {
                return false;
            }
            this.addItemCount(target.id, amount);
        } else {
            this.money += amount * target.price;
            this.removeItem(target.id, amount);
        }
        return true;
    }

    //按种类与元素筛选物品。
    public Item[] findItemsBy(int[] kinds, short[] types) {
        // A null kinds keeps every held item. Otherwise an item must have its kind in kinds and,
        // unless types is null, its element in types. Each result carries its held count in
        // baseValue.
        Vector matched = new Vector();
        Item candidate = null;
        for (int i = 0; i < this.itemIds.length; i++) {
            candidate = DataTables.loadEntry(1, this.itemIds[i]);
            candidate.baseValue = this.itemCounts[i];
            if (kinds == null) {
                matched.addElement(candidate);
            } else if (MathUtil.contains(candidate.kind, kinds)) {
                if (types == null) {
                    matched.addElement(candidate);
                } else if (MathUtil.indexOf((short) candidate.element, types) >= 0) {
                    matched.addElement(candidate);
                }
            }
        }
        Item[] result = new Item[matched.size()];
        for (int i = 0; i < result.length; i++) {
            result[i] = (Item) matched.elementAt(i);
        }
        return result;
    }

    //标记上场成员的精灵需要重绘。
    public void markActive(BattleController battle) {
        // Only the first activeCount members are touched, and a status sprite is flagged only when
        // one exists.
        super.markActive(battle);
        for (int i = 0; i < this.activeCount; i++) {
            ((Hero) this.members[i]).hitSprite.dirty = true;
            if (((Hero) this.members[i]).statusSprite != null) {
                ((Hero) this.members[i]).statusSprite.dirty = true;
            }
        }
    }

    //金钱足够时扣除并返回true，否则显示提示并返回false。
    public boolean spendMoney(int amount) {
        // An amount equal to the balance is accepted and leaves money at 0.
        if (amount <= this.money) {
            this.money -= amount;
            return true;
        }
        // When money is short, nothing is deducted, and a message built from fixed text followed
        // by the amount is shown.
        StringBuffer message = new StringBuffer();
        message.append("Ít hơn so với");
        message.append(amount);
        GameMenu.showMessage(message.toString(), -1, 15, true, false);
        // With GameCore.bonusHealFlag set, the graphics offset is reset to 0,0, notice 2 is shown
        // and the screen is repainted at once.
        if (GameCore.bonusHealFlag) {
            Graphics.setOffset(0, 0);
            GameMenu.showNotice(2);
            Graphics.repaintNow();
        }
        return false;
    }
}
