import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Image;

/**
 * Battle unit for a party member. readFrom loads its fixed definition, readState and writeFields
 * restore and save its progress, and recalculate rebuilds every derived stat from the base values,
 * equipment, passive skills and saved growth.
 */
public class Hero extends BattleUnit {
	/**
	 * Grows by hpGrowth for each level gained in setLevel, and loadBaseStats copies it into
	 * maxHp2.
	 */
	public int baseHp = 0;
	/**
	 * Copied into maxRage by loadBaseStats; readFrom sets it to 300 when bonusUnlocked is set.
	 */
	public int baseRage = 0;
	/**
	 * Holds the stored value plus one, so a stored 0 becomes 1; typeId 1 is forced to 3.
	 * canUseItem treats 3 as a separate case in its rankCode checks.
	 */
	public int gender = 0;
	public int baseSp = 0;
	public int hpGrowth = 0;
	/**
	 * Each per-level value is multiplied by the level difference in setLevel and added to the
	 * matching raw stat.
	 */
	public int perLevelU = 0;
	public int perLevelV = 0;
	public int perLevelW = 0;
	public int perLevelX = 0;
	public int perLevelY = 0;
	public int perLevelZ = 0;
	/**
	 * Kept within 0..maxHp2 by recalculate, applySkill and onSkillHit.
	 */
	public int hp2 = 0;
	public int rage = 0;
	public int sp = 0;
	public int maxHp2 = 0;
	public int maxRage = 0;
	public int maxSp = 0;
	public int pendingExp = 0;
	public int evolutionStage = 0;
	public Image[] images = new Image[0];
	public int[] levelTable = new int[0];
	public String description2 = "";
	public boolean active = false;
	public short[] extraStats = new short[0];
	public static final short[][] bonusTable = new short[][] { { 189, 171 }, { 202, 198 }, { 215, 245 } };
	public boolean playable = false;
	/**
	 * Storage slots: readFrom makes six, -1 marks an empty slot, and slot 0 also supplies
	 * tierIndex. equipCounts runs in parallel and holds each item's equipKind.
	 */
	public short[] equipIds = new short[0];
	public short[] equipCounts = new short[0];
	/**
	 * The seven growth values are saved and restored by writeFields and readState. recalculate
	 * adds them after equipment and skill bonuses, so percentage skills do not scale them.
	 */
	private short growthT = 0;
	private short growthU = 0;
	private short growthV = 0;
	private short growthX = 0;
	private short growthY = 0;
	private short growthO = 0;
	private short growthW = 0;
	/**
	 * Maps a display position to a storage slot: position 0 reads slot 2 and position 2 reads slot
	 * 0. Storage slot 5 has no display position.
	 */
	public static int[] equipSlotOrder = new int[] { 2, 1, 0, 3, 4 };
	/**
	 * Set by canUseItem to the reason for the first check that failed.
	 */
	public String lastMessage = "";
	// The forced target of a status-driven turn (0 when confused, -1 when frozen); written by canAct.
	public int targetIndex = -1;

	public void copyFrom(BattleUnit other) {}

	/**
	 * Clears only pendingExp and does not run the base reset; restoreStats and resetHp call
	 * super.resetCurrentStats directly to get it.
	 */
	public void resetCurrentStats() {
		this.pendingExp = 0;
	}

	public void restoreStats() {
		super.resetCurrentStats();
		this.hp2 = this.maxHp2;
		this.sp = this.maxSp;
		this.pendingExp = 0;
	}

	/**
	 * recalculate calls this first, so every bonus starts again from the base values instead of
	 * piling up.
	 */
	public void loadBaseStats() {
		super.loadBaseStats();
		this.maxHp2 = this.baseHp;
		this.maxRage = this.baseRage;
		this.maxSp = this.baseSp;
	}

	/**
	 * The difference may be negative, which removes gains. For example, going from level 3 to 5
	 * with perLevelU 2 adds 4 to rawMinAtk. level is assigned last because every line above uses
	 * the old value.
	 */
	public void setLevel(int newLevel) {
		this.rawMinAtk += this.perLevelU * (newLevel - this.level);
		this.rawMaxAtk += this.perLevelV * (newLevel - this.level);
		this.rawHit += this.perLevelW * (newLevel - this.level);
		this.rawDodge += this.perLevelX * (newLevel - this.level);
		this.rawCrit += this.perLevelY * (newLevel - this.level);
		this.rawMaxHp += this.perLevelZ * (newLevel - this.level);
		this.baseHp += (newLevel - this.level) * this.hpGrowth;
		this.level = newLevel;
	}

	public void resetHp() {
		super.resetCurrentStats();
		this.hp2 = this.maxHp2;
	}

	public void readFrom(DataInputStream stream) throws IOException {
		int i;
		super.readFrom(stream);
		this.baseHp = stream.readShort();
		this.baseRage = stream.readShort();
		if (GameCore.bonusUnlocked) {
			this.baseRage = 300;
		}

		// Stored values start at 0, while canUseItem compares against rankCode values where 0
		// means "any".
		this.gender = stream.readShort() + 1;
		if (this.typeId == 1) {
			this.gender = 3;
		}

		this.baseSp = stream.readShort();
		this.hpGrowth = stream.readShort();
		// This value is read and discarded to keep the stream aligned.
		stream.readShort();
		this.perLevelU = stream.readShort();
		this.perLevelV = stream.readShort();
		this.perLevelW = stream.readShort();
		this.perLevelX = stream.readShort();
		this.perLevelY = stream.readShort();
		this.perLevelZ = stream.readShort();
		// A count followed by that many shorts, all skipped.
		short skipCount = stream.readShort();

		for (i = 0; i < skipCount; ++i) {
			stream.readShort();
		}

		// Every slot starts empty (-1 with kind 0) until readState or replaceEquip fills it.
		this.equipIds = new short[6];

		for (i = 0; i < this.equipIds.length; ++i) {
			this.equipIds[i] = -1;
		}

		this.equipCounts = new short[this.equipIds.length];

		for (i = 0; i < this.equipCounts.length; ++i) {
			this.equipCounts[i] = 0;
		}

		// One more entry than the stored count: index 0 stays 0, and the stored values fill
		// indices 1 onward.
		this.elementResist = new int[stream.readShort() + 1];
		this.elementResist[0] = 0;

		for (i = 1; i < this.elementResist.length; ++i) {
			this.elementResist[i] = stream.readShort();
		}

		this.description2 = stream.readUTF();
	}

	/**
	 * The field order here must match writeFields exactly: equipment pairs, extraData, level,
	 * rage, experience, the seven growth values, hp, hp2, evolutionStage, playable.
	 */
	public void readState(DataInputStream stream) throws IOException {
		// Counts are read with readByte, which is signed, so writeFields' single-byte lengths
		// round-trip only up to 127 entries.
		int count = stream.readByte();
		this.equipIds = new short[count];

		int i;
		for (i = 0; i < count; ++i) {
			this.equipIds[i] = stream.readShort();
			this.equipCounts[i] = stream.readShort();
		}

		count = stream.readByte();
		super.extraData = new short[count];

		for (i = 0; i < count; ++i) {
			super.extraData[i] = stream.readShort();
		}

		this.setLevel(this.rawExtra);
		int savedLevel = stream.readByte();
		int savedRage = stream.readShort();
		this.experience = stream.readInt();
		// Marked alive here, then cleared at the end if the restored hp is 0 or below.
		this.alive = true;
		this.growthT = stream.readShort();
		this.growthU = stream.readShort();
		this.growthV = stream.readShort();
		this.growthX = stream.readShort();
		this.growthY = stream.readShort();
		this.growthO = stream.readShort();
		this.growthW = stream.readShort();
		// The hero is first brought to level rawExtra by setLevel, then raised by the difference
		// to the saved level, so per-level gains are added exactly once. For example, rawExtra 1
		// and saved level 5 give recalculate(4), which adds four levels of growth.
		this.recalculate(savedLevel - this.rawExtra);
		// resetHp fills hp2 to its new maximum, but the saved hp and hp2 are read straight after
		// it and replace those values.
		this.resetHp();
		this.hp = stream.readShort();
		this.hp2 = stream.readShort();
		// rage is assigned after recalculate, so the saved value is not passed through
		// recalculate's clamp.
		this.rage = savedRage;
		this.evolutionStage = stream.readByte();
		this.playable = stream.readBoolean();
		// typeId 0 is always playable, whatever was saved.
		if (this.typeId == 0) {
			this.playable = true;
		}

		if (this.hp <= 0) {
			this.alive = false;
		}

	}

	public void writeFields(DataOutputStream stream) throws IOException {
		stream.writeByte(this.equipIds.length);

		int i;
		for (i = 0; i < this.equipIds.length; ++i) {
			stream.writeShort(this.equipIds[i]);
			stream.writeShort(this.equipCounts[i]);
		}

		stream.writeByte(super.extraData.length);

		for (i = 0; i < super.extraData.length; ++i) {
			stream.writeShort(super.extraData[i]);
		}

		// Writes the name and level to standard output; nothing is added to the stream.
		System.out.println(new StringBuffer().append(this.name).append(" Viết là cấp").append(this.level).toString());
		// Saves the current level, which readState reads back as savedLevel.
		stream.writeByte(this.level);
		stream.writeShort(this.rage);
		stream.writeInt(this.experience);
		stream.writeShort(this.growthT);
		stream.writeShort(this.growthU);
		stream.writeShort(this.growthV);
		stream.writeShort(this.growthX);
		stream.writeShort(this.growthY);
		stream.writeShort(this.growthO);
		stream.writeShort(this.growthW);
		stream.writeShort(this.hp);
		stream.writeShort(this.hp2);
		stream.writeByte(this.evolutionStage);
		stream.writeBoolean(this.playable);
	}

	/**
	 * A confused hero is forced to target 0 and action 0, and a frozen one to -1. In both
	 * cases the unit acts without GameMenu choosing.
	 */
	public boolean canAct(BattleController controller) {
		// Returns true at once for forced turns; otherwise it returns whatever
		// GameMenu.chooseCommand returns.
		if (this.isConfused) {
			this.targetIndex = 0;
			controller.actionType = 0;
			return true;
		} else if (super.isFrozen) {
			this.targetIndex = -1;
			controller.actionType = -1;
			return true;
		} else {
			return GameMenu.chooseCommand(this, controller);
		}
	}

	/**
	 * Builds five display positions through equipSlotOrder. Each item is a fresh table entry from
	 * DataTables.loadEntry(0, id), with its equipKind cast back to a byte from equipCounts.
	 */
	public Item[] getEquippedItems() {
		Item[] items = new Item[5];

		for (int i = 0; i < 5; ++i) {
			if (this.equipIds[equipSlotOrder[i]] == -1) {
				items[i] = null;
			} else {
				items[i] = DataTables.loadEntry(0, this.equipIds[equipSlotOrder[i]]);
				items[i].equipKind = (byte) this.equipCounts[equipSlotOrder[i]];
			}
		}

		return items;
	}

	/**
	 * Takes the team's equipment of the given type and keeps those that canUseItem accepts with
	 * slot 0, so gender and rank rules apply. For type 2, flagB must also equal param. Each
	 * rejected candidate overwrites lastMessage.
	 */
	public Item[] getUsableItems(int type, int param) {
		Item[] candidates = GameCore.ownTeam.findEquips(new int[] { type }, -1);
		Vector matches = new Vector();

		for (int index = 0; index < candidates.length; ++index) {
			if (this.canUseItem(candidates[index], 0)) {
				if (type == 2) {
					if (param == candidates[index].flagB) {
						matches.addElement(candidates[index]);
					}
				} else {
					matches.addElement(candidates[index]);
				}
			}
		}

		Item[] items = new Item[matches.size()];

		for (int i = 0; i < items.length; ++i) {
			items[i] = (Item) matches.elementAt(i);
		}

		return items;
	}

	/**
	 * Checks run in a fixed order and the first failure sets lastMessage. That order is: dead hero
	 * with a non-consumable item, faction, character-exclusive, rank or gender (slot 0 only), then
	 * level against equipLevel.
	 */
	public boolean canUseItem(Item item, int slot) {
		// A consumable item may still be used on a dead hero.
		if (!this.alive && !item.consumable) {
			this.lastMessage = "Vai trò của người chết";
			return false;
		}

		// A targetType of 0 accepts any hero; otherwise it must equal typeId + 1, and its name
		// comes from mates[targetType - 1].
		if (item.targetType != 0 && this.typeId + 1 != item.targetType) {
			this.lastMessage = new StringBuffer().append(GameCore.mates[item.targetType - 1].name)
					.append("Đặc biệt").toString();
			return false;
		}

		if (item.flagA != 0 && this.typeId + 1 != item.flagA) {
			// When statTable[0] is 29 or less and the owner has one particular name, the message
			// names the other character, and the reverse above 29.
			if (GameCore.statTable[0] <= 29 && GameCore.mates[item.flagA - 1].name.equals("Kocho")) {
				this.lastMessage = "Hồng Yinv độc quyền";
			} else if (GameCore.statTable[0] > 29 && GameCore.mates[item.flagA - 1].name.equals("Hồng Yinv")) {
				this.lastMessage = "Kocho độc quyền";
			} else {
				this.lastMessage = new StringBuffer().append(GameCore.mates[item.flagA - 1].name).append("Độc quyền")
						.toString();
			}

			return false;
		}

		// A gender-3 hero can take only rankCode 3 items in slot 0.
		if (item.rankCode != 3 && this.gender == 3 && slot == 0) {
			this.lastMessage = "Con người cụ thể";
			return false;
		} else {
			// rankCode 0 fits every gender, and gender 3 skips this check because of the rule
			// above.
			if (item.rankCode != 0 && this.gender != item.rankCode && this.gender != 3 && slot == 0) {
				this.lastMessage = "Giới tính không";
				return false;
			} else if (this.level < item.equipLevel) {
				this.lastMessage = "Sử dụng mức độ là không đủ";
				return false;
			} else {
				return true;
			}
		}
	}

	/**
	 * Stores the new item's id and kind, or -1 and 0 for null, in the storage slot. It tells the
	 * team about both items, then recomputes stats.
	 */
	public void replaceEquip(int slot, Item oldItem, Item newItem) {
		// slot is a storage index, not a display position. A null newItem empties the slot, with
		// id -1 and kind 0.
		this.equipIds[slot] = this.getItemId(newItem);
		this.equipCounts[slot] = this.getEquipKind(newItem);
		GameCore.ownTeam.swapEquip(this.getItemId(newItem), this.getEquipKind(newItem), this.getItemId(oldItem),
				this.getEquipKind(oldItem));
		// recalculate(0) rebuilds stats without changing the level.
		this.recalculate(0);
	}

	/**
	 * The order is: optional level change, base stats, equipment, passive skills (kind 2), growth
	 * values, then current copies and clamps. Equipment comes before skills so skill percentages
	 * scale equipment bonuses as well.
	 */
	public void recalculate(int levelDelta) {
		if (levelDelta != 0) {
			this.setLevel(this.level + levelDelta);
		}

		this.loadBaseStats();
		// Integer division, so baseHit 45 and baseSpeed 10 add 4; a baseSpeed of 0 throws
		// ArithmeticException.
		this.baseResist += this.baseHit / this.baseSpeed;
		this.tierIndex = 0;

		int i;
		for (i = 0; i < this.elementResist.length; ++i) {
			this.elementResist[i] = 0;
		}

		// tierIndex comes only from storage slot 0 and stays 0 when that slot is empty.
		for (i = 0; i < this.equipIds.length; ++i) {
			if (this.equipIds[i] != -1) {
				this.applyStatBonus(DataTables.loadEntry(0, this.equipIds[i]));
				if (i == 0) {
					this.tierIndex = this.equipCounts[i];
				}
			}
		}

		for (i = 0; i < super.extraData.length; ++i) {
			Item skill = DataTables.loadEntry(2, super.extraData[i]);
			if (skill.kind == 2) {
				this.applySkillBonus(skill);
			}
		}

		this.baseMinAtk += this.growthT;
		this.baseMaxAtk += this.growthU;
		this.baseHit += this.growthV;
		this.baseCrit += this.growthX;
		this.baseDodge += this.growthW;
		this.maxHp += this.growthY;
		this.maxHp2 += this.growthO;
		this.curMinAtk = this.baseMinAtk;
		this.curMaxAtk = this.baseMaxAtk;
		this.curCrit = this.baseCrit;
		this.curHit = this.baseHit;
		this.curDodge = this.baseDodge;
		// Lowered maxima cut current values; for example, maxHp dropping from 300 to 250 reduces
		// hp 280 to 250.
		this.hp = MathUtil.clamp(this.hp, 0, this.maxHp);
		this.hp2 = MathUtil.clamp(this.hp2, 0, this.maxHp2);
		this.rage = MathUtil.clamp(this.rage, 0, this.maxRage);
		this.hitChance = this.baseArmor;
		this.curResist = this.baseResist;
		this.curSpeed = this.baseSpeed;

		// Each row of currentTable is set to the same array object as baseTable's row, so the two
		// share their contents.
		for (i = 0; i < super.currentTable.length; ++i) {
			for (int j = 0; j < super.currentTable[i].length; ++j) {
				super.currentTable[i] = super.baseTable[i];
			}
		}

	}

	/**
	 * Flat gains are added before each percentage multiplier, so they are scaled too. For example,
	 * maxHp 200, vitality 0 and maxHpPercent 10 give 200 * 110 / 100 = 220. Integer division truncates, so
	 * several small percentages can lose a point each.
	 */
	private void applySkillBonus(Item item) {
		this.maxHp += item.vitality;
		this.maxHp2 += item.mindGain;
		this.maxHp = this.maxHp * (item.maxHpPercent + 100) / 100;
		this.maxHp2 = this.maxHp2 * (item.maxHp2Percent + 100) / 100;
		this.baseMinAtk += item.hpGain;
		this.baseMaxAtk += item.mpGain;
		this.baseMinAtk = this.baseMinAtk * (item.attackPercent + 100) / 100;
		this.baseMaxAtk = this.baseMaxAtk * (item.attackPercent + 100) / 100;
		this.baseHit += item.agility;
		this.baseHit = this.baseHit * (item.hitPercent + 100) / 100;
		this.baseCrit += item.defGain;
		this.baseDodge += item.spiritGain;
		this.baseArmor += item.resistance;
	}

	/**
	 * Adds flat values only, with no percentages.
	 */
	private void applyStatBonus(Item item) {
		this.maxHp2 += item.mindGain;
		this.maxHp += item.vitality;
		this.baseMinAtk += item.hpGain;
		this.baseMaxAtk += item.mpGain;
		this.baseHit += item.agility;
		this.baseCrit += item.defGain;
		this.baseDodge += item.spiritGain;
		this.baseArmor += item.resistance;
		this.baseResist += item.intGain;
		// This assignment replaces baseResist, leaving rawResist plus baseHit / baseSpeed, where
		// baseHit already includes this item's agility.
		this.baseResist = this.rawResist + this.baseHit / this.baseSpeed;
		switch (item.kind) {
		case 0:
			// For kind 0, a non-zero unlockLevel adds atkGain to column 1 of row unlockLevel - 1.
			if (item.unlockLevel != 0) {
				super.baseTable[item.unlockLevel - 1][1] += item.atkGain;
			}
			break;
		default:
			int i;
			// For other kinds, resistIds and relatedIds must be at least as long as baseTable and
			// elementResist.
			for (i = 0; i < super.baseTable.length; ++i) {
				super.baseTable[i][0] += item.resistIds[i];
			}

			for (i = 0; i < this.elementResist.length; ++i) {
				this.elementResist[i] += item.relatedIds[i];
			}
			break;
		}

	}

	/**
	 * Returns -1 for null, the same value used to mark an empty storage slot.
	 */
	public short getItemId(Item item) {
		if (item == null) {
			return -1;
		} else {
			return item.id;
		}
	}

	public short getEquipKind(Item item) {
		if (item == null) {
			return 0;
		} else {
			return item.equipKind;
		}
	}

	/**
	 * slot is a display position and is mapped through equipSlotOrder, as in getEquippedItems.
	 */
	public Item getEquippedItem(int slot) {
		if (this.equipIds[equipSlotOrder[slot]] == -1) {
			return null;
		} else {
			Item item = DataTables.loadEntry(0, this.equipIds[equipSlotOrder[slot]]);
			item.equipKind = (byte) this.equipCounts[equipSlotOrder[slot]];
			return item;
		}
	}

	/**
	 * Reads storage slots 2 to 4 directly, without equipSlotOrder, into positions 0 to 2.
	 */
	public Item[] getReserveItems() {
		Item[] items = new Item[3];

		for (int i = 2; i < 5; ++i) {
			if (this.equipIds[i] == -1) {
				items[i - 2] = null;
			} else {
				items[i - 2] = DataTables.loadEntry(0, this.equipIds[i]);
				items[i - 2].equipKind = (byte) this.equipCounts[i];
			}
		}

		return items;
	}

	/**
	 * item.maxInt of 0 or more names the skill this one replaces. If the hero has that skill, it
	 * is swapped in place; for example, extraData {4, 7} with skill 9 replacing 7 becomes {4, 9}.
	 * Otherwise the skill is appended unless already present, in which case null is returned. Kind
	 * 2 skills trigger recalculate.
	 */
	public String addRelation(short skillId) {
		boolean notOwned = true;
		StringBuffer buffer = new StringBuffer();
		Item item = DataTables.loadEntry(2, skillId);
		if (item.maxInt >= 0) {
			int index;
			for (index = 0; index < super.extraData.length; ++index) {
				if (item.maxInt == super.extraData[index]) {
					notOwned = false;
					break;
				}
			}

			if (!notOwned) {
				// upgrade: replace the previous skill in place
				for (index = 0; index < super.extraData.length; ++index) {
					if (item.maxInt == super.extraData[index]) {
						super.extraData[index] = skillId;
						buffer.append(item.name);
						buffer.append("Tăng");
						index = 0;
						if (item.kind == 2) {
							this.recalculate(0);
						}
						return buffer.toString();
					}
				}
			} else {
				for (index = 0; index < super.extraData.length; ++index) {
					if (skillId == super.extraData[index]) {
						return null;
					}
				}

				short[] grown = new short[super.extraData.length + 1];
				MathUtil.arrayCopy(super.extraData, 0, grown, 0, super.extraData.length);
				grown[super.extraData.length] = skillId;
				super.extraData = grown;
				buffer.append("Xã hội");
				buffer.append(item.name);
				if (item.kind == 2) {
					this.recalculate(0);
				}

				return buffer.toString();
			}
		} else {
			for (int i = 0; i < super.extraData.length; ++i) {
				if (skillId == super.extraData[i]) {
					return null;
				}
			}

			short[] extras = new short[super.extraData.length + 1];
			MathUtil.arrayCopy(super.extraData, 0, extras, 0, super.extraData.length);
			extras[super.extraData.length] = skillId;
			super.extraData = extras;
			buffer.append("Xã hội");
			buffer.append(item.name);
			if (item.kind == 2) {
				this.recalculate(0);
			}

			return buffer.toString();
		}

		return null;
	}

	public void removeRelation(short skillId) {
		// Ids of 0 or below are ignored.
		if (skillId > 0) {
			for (int i = 0; i < super.extraData.length; ++i) {
				if (skillId == super.extraData[i]) {
					// Only the first matching entry is removed: later entries shift down one place
					// and the array shrinks by one. Stats are not recalculated here.
					for (int j = i; j < super.extraData.length - 1; ++j) {
						super.extraData[j] = super.extraData[j + 1];
					}

					short[] shrunk = new short[super.extraData.length - 1];
					MathUtil.arrayCopy(super.extraData, 0, shrunk, 0, shrunk.length);
					super.extraData = null;
					super.extraData = shrunk;
					break;
				}
			}

		}
	}

	public Item[] getSkills() {
		Item[] items = new Item[super.extraData.length];

		for (int i = 0; i < items.length; ++i) {
			items[i] = DataTables.loadEntry(2, super.extraData[i]);
		}

		return items;
	}

	/**
	 * Returns the non-passive skills (kind other than 2) in stored order, because passive ones act
	 * only through recalculate.
	 */
	public Item[] getInventoryItems() {
		Vector list = new Vector();

		for (int index = 0; index < super.extraData.length; ++index) {
			Item item = DataTables.loadEntry(2, super.extraData[index]);
			if (item.kind != 2) {
				list.addElement(item);
			}
		}

		Item[] items = new Item[list.size()];

		for (int i = 0; i < items.length; ++i) {
			items[i] = (Item) list.elementAt(i);
		}

		return items;
	}

	/**
	 * Uses the hero argument, not this. An entry is true only when both texts are non-empty,
	 * statTable[83] is 1, and the hero's level is at least titleText read as an integer. A
	 * non-numeric titleText throws NumberFormatException.
	 */
	public boolean[] checkRequirements(Item[] items, Hero hero) {
		boolean[] result = new boolean[items.length];

		for (int i = 0; i < items.length; ++i) {
			if (items[i].subtitleText != null && items[i].titleText != null && !items[i].subtitleText.equals("")
					&& !items[i].titleText.equals("") && GameCore.statTable[83] == 1
					&& hero.level >= Integer.parseInt(items[i].titleText)) {

				result[i] = true;
			}
		}

		return result;
	}

	/**
	 * Same filter as getInventoryItems, but it also skips null entries and returns a Vector.
	 */
	public Vector getOtherItems(BattleController controller) {
		Item[] relations = this.getSkills();
		Vector list = new Vector();

		for (int i = 0; i < relations.length; ++i) {
			if (relations[i] != null && relations[i].kind != 2) {
				list.addElement(relations[i]);
			}
		}

		return list;
	}

	/**
	 * After the base check, a dead hero gets a message, animation 7 and battle effect 2; a living
	 * one goes back to animation 0.
	 */
	public void checkDeath() {
		super.checkDeath();
		if (!this.alive) {
			GameMenu.showMessage(new StringBuffer().append(this.name).append("Cái chết").toString());
			this.setAnimState(7);
			BattleController.instance.setEffect(2);
		} else {
			this.setAnimState(0);
		}

	}

	public void setAnimState(int state) {
		switch (state) {
		case 0:
			// For a living hero, animation 0 is requested, then 6 as well when hp is below a third
			// of maxHp; with maxHp 300, hp 99 triggers it.
			if (this.alive) {
				this.sprite.restore(state, false, false, true, false, this.posX, this.posY);
				if (this.hp < this.maxHp / 3) {
					this.sprite.restore(6, false, false, true, false, this.posX, this.posY);
				}
			} else {
				this.sprite.restore(7, false, false, true, false, this.posX, this.posY);
			}
			break;
		case 3:
		case 13:
			// Every state other than 0 is restarted at the sprite's own position instead of the
			// unit's.
			this.sprite.restore(state, false, false, false, false, this.sprite.posX, this.sprite.posY);
			break;
		default:
			this.sprite.restore(state, false, false, false, false, this.sprite.posX, this.sprite.posY);
		}

	}

	public void applySkill(Item item) {
		// Each resource gains a percentage of its maximum plus a flat amount. For example, maxHp
		// 400, hpChangePercent 25 and a flat 10 add 110.
		this.hp2 += item.hitCount * this.maxHp2 / 100 + item.maxMp;
		this.rage += item.targetCount * this.maxRage / 100 + item.maxAtk;
		this.hp += item.hpChangePercent * this.maxHp / 100 + item.maxHp;
		// hp is clamped to at least 1, so these effects cannot bring a hero to 0.
		this.hp = MathUtil.clamp(this.hp, 1, this.maxHp);
		this.hp2 = MathUtil.clamp(this.hp2, 0, this.maxHp2);
		this.rage = MathUtil.clamp(this.rage, 0, this.maxRage);
	}

	public void gainExperience(int amount) {
		// Past the end of levelUpExp, no experience is added and no message is shown.
		if (this.level >= GameCore.levelUpExp.length) {
			// already at the last level of the table
		} else {
			// The gain is multiplied by speedLevel: 50 at speedLevel 2 adds 100, and the message
			// shows "50*2".
			this.experience += amount * GameCore.speedLevel;
			StringBuffer buffer = new StringBuffer();
			if (GameCore.statTable[0] <= 29 && this.name.equals("Kocho")) {
				buffer.append("Hồng Yinv");
			} else {
				buffer.append(this.name);
			}

			buffer.append("Kinh nghiệm phát triển");
			buffer.append(amount);
			buffer.append("*");
			buffer.append(GameCore.speedLevel);
			GameMenu.showMessage(buffer.toString(), 3, 30, true, true);

			// Levels up repeatedly while experience covers the cost of the current level,
			// subtracting each cost. At bestLevel, without bonusUnlocked, a notice is shown and
			// the loop stops with the experience kept. It also stops at the end of levelUpExp, so
			// levelUpExp[level] is never read past its length.
			while (this.experience >= GameCore.levelUpExp[this.level]) {
				if (this.level >= GameCore.bestLevel && !GameCore.bonusUnlocked) {
					GameMenu.showNotice(7);
					if (this.level >= GameCore.bestLevel) {
						break;
					}
				} else {
					// Each level-up pays its cost, adds one level of growth, checks for a skill
					// unlock and refills hp2.
					this.experience -= GameCore.levelUpExp[this.level];
					this.recalculate(1);
					this.checkSkillUnlock();
					this.resetHp();
					buffer.delete(0, buffer.length());
					buffer.append("Tăng lên");
					buffer.append(this.level);
					buffer.append("Cấp");
					GameMenu.showMessage(buffer.toString(), 3, 30, true, true);
					GameMenu.updateKeyBadges();
				}

				if (this.level >= GameCore.levelUpExp.length) {
					break;
				}
			}

		}
	}

	/**
	 * GameCore.levelSkills[typeId] holds pairs of [level, skillId]. Only the first row for the
	 * current level is used, and a skill the hero already has is skipped.
	 */
	public void checkSkillUnlock() {
		for (int i = 0; i < GameCore.levelSkills[this.typeId].length; ++i) {
			if (GameCore.levelSkills[this.typeId][i][0] == this.level) {
				short skillId = GameCore.levelSkills[this.typeId][i][1];
				if (MathUtil.indexOf(skillId, super.extraData) < 0) {
					String message = this.addRelation(skillId);
					if (message != null) {
						GameMenu.showMessage(message, 3, 30, true, true);
					}
				}
				break;
			}
		}

	}

	public int calcSkillDamage(Item item) {
		// For example, maxHp2 200, exp 30 and rangeMax 5 give 200 * 30 / 100 + 5 = 65.
		return this.maxHp2 * item.exp / 100 + item.rangeMax;
	}

	public int calcAttackDamage(BattleUnit target) {
		return 2;
	}

	/**
	 * hp2 is not changed here; damageDealt records only the gain that fits under the cap. For
	 * example, hp2 50, maxHp2 100 and category 20 give 70, then a weight of 40 is capped at 100,
	 * so damageDealt is 50. The log shows the running moveCounter, not the single gain.
	 */
	public void onSkillHit(Item item) {
		int restored = MathUtil.clamp(this.hp2 + this.maxHp2 * item.category / 100, 0, this.maxHp2);
		this.damageDealt = MathUtil.clamp(restored + item.weight, 0, this.maxHp2) - this.hp2;
		BattleController.moveCounter += this.damageDealt;
		GameMenu.showBattleLog(new StringBuffer().append("Sử dụng").append(item.name).append("Trả lời")
				.append(BattleController.moveCounter).append("Quan điểm của bản chất").toString());
	}

	/**
	 * Works the same way as onSkillHit, but for rage, using subType as the percentage and effectId
	 * as the flat amount.
	 */
	public void attackRage(Item item) {
		int restored = MathUtil.clamp(this.rage + this.maxRage * item.subType / 100, 0, this.maxRage);
		this.damageDealt = MathUtil.clamp(restored + item.effectId, 0, this.maxRage) - this.rage;
		BattleController.moveCounter += this.damageDealt;
		GameMenu.showBattleLog(new StringBuffer().append("Sử dụng").append(item.name).append("Trả lời")
				.append(BattleController.moveCounter).append("Rage").toString());
	}

	public void beginAction() {
		// Each action adds 10 rage, capped at maxRage.
		this.rage += 10;
		this.rage = MathUtil.clamp(this.rage, 0, this.maxRage);
	}

	public void rollHit() {
		super.rollHit();
		// Resets tierIndex to the kind of the item in storage slot 0, or 0 if that slot is empty.
		this.tierIndex = 0;
		if (this.equipIds[0] != -1) {
			this.tierIndex = this.equipCounts[0];
		}

	}

	public void prepareAction(Item item) {
		super.prepareAction(item);
		// Kind 0 items set tierIndex from their own equipKind for this action.
		if (item.kind == 0) {
			this.tierIndex = item.equipKind;
		}
	}

	public void drawStatus(BattleUnit unit) {
		UiPainter.drawRoleStatus(unit);
	}
}
