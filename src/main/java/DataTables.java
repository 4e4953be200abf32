/*
 * Loads count-prefixed binary tables into three numbered banks of parallel per-row arrays and
 * turns one row into an Item. loadTable reads a short row count and has allocStage size the shared
 * stage arrays. readRow then fills those arrays one record at a time, copyStageToBank hands them
 * to the chosen bank, and clearStage drops the stage references. The stage is therefore valid only
 * inside one loadTable call, and a second load started before the first finishes would overwrite
 * it. loadEntry points the cur fields at one bank row, and buildEntry reads fixed positions from
 * them, choosing a layout by bank and by the row's first byte.
 */
import java.io.DataInputStream;
import java.io.IOException;

public class DataTables {
    // 当前条目的各类型字段
    public static short[] curShorts;
    public static int[] curInts;
    public static boolean[] curBools;
    public static short[][] curShortRows;
    public static byte[] curBytes;
    public static String[] curStrings;
    public static byte[][] curByteRows;
    /**
     * Holds the row's tail section, which buildEntry reads from index 0. This differs from
     * curBytes, whose index 0 is the lead subtype byte.
     */
    public static byte[] curEntryBytes;
    public static int rowTotal;

    /**
     * Bank 1 storage, with the row number from the file as the first index. Each array is the
     * stage array handed over by copyStageToBank(1), not a copy of it.
     */
    public static short[][] bank1Shorts;
    public static int[][] bank1Ints;
    public static boolean[][] bank1Bools;
    public static short[][][] bank1ShortRows;
    public static byte[][] bank1Bytes;
    public static String[][] bank1Strings;
    public static byte[][][] bank1ByteRows;
    public static byte[][] bank1Tail;

    public static int bank0Total;
    /**
     * Bank 0 storage, with the same row-major layout as bank 1, filled by copyStageToBank(0).
     */
    public static short[][] bank0Shorts;
    public static int[][] bank0Ints;
    public static boolean[][] bank0Bools;
    public static short[][][] bank0ShortRows;
    public static byte[][] bank0Bytes;
    public static String[][] bank0Strings;
    public static byte[][][] bank0ByteRows;
    public static byte[][] bank0Tail;

    public static int bank2Total;
    /**
     * Bank 2 rows carry one extra byte row and four extra strings at their ends, which readRow
     * reads only when the bank index is 2.
     */
    public static short[][] bank2Shorts;
    public static int[][] bank2Ints;
    public static boolean[][] bank2Bools;
    public static short[][][] bank2ShortRows;
    public static byte[][] bank2Bytes;
    public static String[][] bank2Strings;
    public static byte[][][] bank2ByteRows;
    public static byte[][] bank2Tail;

    public static String[][] stageStrings2;
    public static byte[] spareBytes;

    /**
     * allocStage allocates these, readRow fills them and clearStage sets them to null. Outside
     * loadTable they are null, so readRow only works between allocStage and clearStage.
     */
    public static short[][] stageShorts;
    public static int[][] stageInts;
    public static boolean[][] stageBools;
    public static short[][][] stageShortRows;
    public static byte[][] stageBytes;
    public static String[][] stageStrings;
    public static byte[][][] stageByteRows;
    public static byte[][] stageTail;
    private static int stageDepth;

    /**
     * A read error ends the load without a report. copyStageToBank is reached only after every row
     * was read, so on failure the bank keeps the arrays from its previous load and the partly
     * filled stage is not handed over. The stream is closed in every case.
     */
    public static void loadTable(String path, int bank) {
        DataInputStream stream = MathUtil.openStream(path);
        int index = 0;
        try {
            // The row count is a signed short, so a table holds at most 32767 rows.
            int total = stream.readShort();
            allocStage(total);
            for (index = 0; index < total; ++index) {
                readRow(index, stream, bank);
            }
            copyStageToBank(bank);
            clearStage();
        } catch (IOException e) {
        } finally {
            try {
                stream.close();
            } catch (IOException e) {
            }
        }
    }

    // 逐列读一条记录
    private static void readRow(int idx, DataInputStream stream, int bankIndex) throws IOException {
        // Record order in the stream: lead byte, name, description and first short come first,
        // then the count-prefixed sections. The first four values are stored later, at index 0 of
        // their arrays or in string slots 0 and 1, so the values read from each section start at
        // index 1 or 2.
        byte lead = stream.readByte();
        String name = stream.readUTF();
        String desc = stream.readUTF();
        short firstShort = stream.readShort();

        // Every section count is a signed byte, so a section holds at most 127 values. Example: a
        // byte count of 3 gives an array of length 4, with the lead byte at 0 and file bytes at
        // 1..3.
        byte byteCount = stream.readByte();
        stageBytes[idx] = new byte[1 + byteCount];
        for (int i = 1; i < stageBytes[idx].length; ++i) {
            stageBytes[idx][i] = stream.readByte();
        }
        stageBytes[idx][0] = lead;

        byte sCount = stream.readByte();
        stageShorts[idx] = new short[1 + sCount];
        for (int i = 1; i < stageShorts[idx].length; ++i) {
            stageShorts[idx][i] = stream.readShort();
        }
        stageShorts[idx][0] = firstShort;

        // Ints and booleans have no reserved slot, so their file values start at index 0.
        byte iCount = stream.readByte();
        stageInts[idx] = new int[iCount];
        for (int i = 0; i < stageInts[idx].length; ++i) {
            stageInts[idx][i] = stream.readInt();
        }

        byte bCount = stream.readByte();
        stageBools[idx] = new boolean[bCount];
        for (int i = 0; i < stageBools[idx].length; ++i) {
            stageBools[idx][i] = stream.readBoolean();
        }

        byte strCount = stream.readByte();
        // Slots 0 and 1 are reserved for name and description, and bank 2 reserves four more at
        // the end. Example: strCount 3 in bank 2 gives length 9, with file strings in 2..4. Slots
        // 5..8 stay null until the bank 2 block at the end of the record fills them.
        int strHeadReserve = 2;
        int strTailReserve = (bankIndex == 2) ? 4 : 0;
        stageStrings[idx] = new String[strHeadReserve + strCount + strTailReserve];
        for (int i = strHeadReserve; i < stageStrings[idx].length - strTailReserve; ++i) {
            stageStrings[idx][i] = stream.readUTF();
        }
        stageStrings[idx][0] = name;
        stageStrings[idx][1] = desc;

        byte bRowCount = stream.readByte();
        // For bank 2 the last byte row is reserved, because it is read only after the tail
        // section. This loop therefore stops one short of the array length.
        int bRowTail = (bankIndex == 2) ? 1 : 0;
        stageByteRows[idx] = new byte[bRowCount + bRowTail][];
        for (int i = 0; i < stageByteRows[idx].length - bRowTail; ++i) {
            byte len = stream.readByte();
            stageByteRows[idx][i] = new byte[len];
            for (int j = 0; j < stageByteRows[idx][i].length; ++j) {
                stageByteRows[idx][i][j] = stream.readByte();
            }
        }

        byte sRowCount = stream.readByte();
        stageShortRows[idx] = new short[sRowCount][];
        for (int i = 0; i < stageShortRows[idx].length; ++i) {
            byte len2 = stream.readByte();
            stageShortRows[idx][i] = new short[len2];
            for (int j = 0; j < stageShortRows[idx][i].length; ++j) {
                stageShortRows[idx][i][j] = stream.readShort();
            }
        }

        // The tail section becomes curEntryBytes when the row is loaded.
        byte tailLen = stream.readByte();
        stageTail[idx] = new byte[tailLen];
        for (int i = 0; i < stageTail[idx].length; ++i) {
            stageTail[idx][i] = stream.readByte();
        }

        // Bank 2 records end with one more length-prefixed byte row, then one byte that is skipped
        // without being stored, then four strings that fill the slots reserved above. buildEntry
        // later reads these as iconData and optionNames.
        if (bankIndex == 2) {
            byte bLen = stream.readByte();
            stageByteRows[idx][stageByteRows[idx].length - 1] = new byte[bLen];
            for (int i = 0; i < stageByteRows[idx][stageByteRows[idx].length - 1].length; ++i) {
                stageByteRows[idx][stageByteRows[idx].length - 1][i] = stream.readByte();
            }
            stream.skip(1L);
            for (int i = 0; i < 4; ++i) {
                stageStrings[idx][stageStrings[idx].length - 4 + i] = stream.readUTF();
            }
        }
    }

    /**
     * Stores references, not copies: the bank takes over the stage arrays, which is why clearStage
     * can null the stage without touching the bank. Any index other than 0, 1 or 2 stores nothing,
     * and the rows are then lost when clearStage runs.
     */
    public static void copyStageToBank(int bankIndex) {
        switch (bankIndex) {
            case 0:
                bank0Shorts = stageShorts;
                bank0Ints = stageInts;
                bank0Bools = stageBools;
                bank0ShortRows = stageShortRows;
                bank0Bytes = stageBytes;
                bank0Strings = stageStrings;
                bank0ByteRows = stageByteRows;
                bank0Tail = stageTail;
                break;
            case 1:
                bank1Shorts = stageShorts;
                bank1Ints = stageInts;
                bank1Bools = stageBools;
                bank1ShortRows = stageShortRows;
                bank1Bytes = stageBytes;
                bank1Strings = stageStrings;
                bank1ByteRows = stageByteRows;
                bank1Tail = stageTail;
                break;
            case 2:
                bank2Shorts = stageShorts;
                bank2Ints = stageInts;
                bank2Bools = stageBools;
                bank2ShortRows = stageShortRows;
                bank2Bytes = stageBytes;
                bank2Strings = stageStrings;
                bank2ByteRows = stageByteRows;
                bank2Tail = stageTail;
                break;
        }
    }

    /**
     * Returns a new Item on each call, but array fields such as learnableSkills point straight
     * into the bank's row arrays, so changing them changes the table. The bank must have been
     * loaded, since an unloaded bank's fields are null, and idx must be below its row count. For a
     * bank other than 0..2, the cur fields keep the previous entry's arrays.
     */
    public static Item loadEntry(int bankIndex, int idx) {
        switch (bankIndex) {
            case 0:
                curShorts = bank0Shorts[idx];
                curInts = bank0Ints[idx];
                curBools = bank0Bools[idx];
                curShortRows = bank0ShortRows[idx];
                curBytes = bank0Bytes[idx];
                curStrings = bank0Strings[idx];
                curByteRows = bank0ByteRows[idx];
                curEntryBytes = bank0Tail[idx];
                break;
            case 1:
                curShorts = bank1Shorts[idx];
                curInts = bank1Ints[idx];
                curBools = bank1Bools[idx];
                curShortRows = bank1ShortRows[idx];
                curBytes = bank1Bytes[idx];
                curStrings = bank1Strings[idx];
                curByteRows = bank1ByteRows[idx];
                curEntryBytes = bank1Tail[idx];
                break;
            case 2:
                curShorts = bank2Shorts[idx];
                curInts = bank2Ints[idx];
                curBools = bank2Bools[idx];
                curShortRows = bank2ShortRows[idx];
                curBytes = bank2Bytes[idx];
                curStrings = bank2Strings[idx];
                curByteRows = bank2ByteRows[idx];
                curEntryBytes = bank2Tail[idx];
                break;
        }
        // The subtype is the row's lead byte, the first byte of its record in the file.
        return buildEntry(bankIndex, curBytes[0]);
    }

    /**
     * Inner arrays stay null until readRow fills each index. A total of zero gives empty arrays
     * and hence an empty bank.
     */
    public static void allocStage(int total) {
        stageBytes = new byte[total][];
        stageShorts = new short[total][];
        stageInts = new int[total][];
        stageBools = new boolean[total][];
        stageShortRows = new short[total][][];
        stageTail = new byte[total][];
        stageStrings = new String[total][];
        stageByteRows = new byte[total][][];
    }

    /**
     * Drops only the stage references; the banks keep the arrays already handed to them.
     */
    public static void clearStage() {
        stageBytes = null;
        stageShorts = null;
        stageInts = null;
        stageBools = null;
        stageShortRows = null;
        stageTail = null;
        stageStrings = null;
        stageByteRows = null;
    }

    // 把当前行展开成 Item
    public static Item buildEntry(int bankIndex, int subtype) {
        // Each subtype reads fixed positions, so the row must be long enough. Example: bank 0
        // subtype 0 reads curShorts[6], which needs a file short count of at least 6 because index
        // 0 holds the id. A shorter row throws ArrayIndexOutOfBoundsException. Item fields a
        // layout does not list are left as the new Item has them.
        Item item = new Item();
        switch (bankIndex) {
            case 0:
                // An unknown subtype sets no layout fields and falls through to the common fields
                // set at the end.
                switch (subtype) {
                    case 0:
                        item.animType = curBytes[1];
                        item.equipLevel = curBytes[2];
                        item.slot = curBytes[3];
                        item.basePower = curShorts[1];
                        item.price = curShorts[2];
                        item.hpGain = curShorts[3];
                        item.mpGain = curShorts[4];
                        item.atkGain = curShorts[5];
                        item.defGain = curShorts[6];
                        item.learnableSkills = curShortRows[0];
                        // curStrings[2] is the first string from the file's string section, after
                        // the name and description.
                        item.flavorText = curStrings[2];
                        // Tail bytes start at curEntryBytes[0], with no reserved slot, unlike
                        // curBytes and curShorts.
                        item.unlockLevel = curEntryBytes[0];
                        item.rankCode = curEntryBytes[1];
                        item.equipKind = curEntryBytes[2];
                        item.targetType = curEntryBytes[3];
                        item.flagA = curEntryBytes[4];
                        item.flagB = curEntryBytes[5];
                        break;
                    case 1:
                        item.equipLevel = curBytes[1];
                        item.slot = curBytes[2];
                        item.basePower = curShorts[1];
                        item.price = curShorts[2];
                        item.agility = curShorts[3];
                        item.intGain = curShorts[4];
                        item.spiritGain = curShorts[5];
                        item.defGain = curShorts[6];
                        item.vitality = curShorts[7];
                        item.mindGain = curShorts[8];
                        item.relatedIds = curShortRows[0];
                        item.resistIds = curShortRows[1];
                        item.rankCode = curEntryBytes[0];
                        item.equipKind = curEntryBytes[1];
                        item.targetType = curEntryBytes[2];
                        item.flagA = curEntryBytes[3];
                        break;
                    case 2:
                        item.equipLevel = curBytes[1];
                        item.flagC = curBytes[2];
                        item.slot = curBytes[3];
                        item.basePower = curShorts[1];
                        item.price = curShorts[2];
                        item.hpGain = curShorts[3];
                        item.mpGain = curShorts[4];
                        item.agility = curShorts[5];
                        item.spiritGain = curShorts[6];
                        item.defGain = curShorts[7];
                        item.vitality = curShorts[8];
                        item.mindGain = curShorts[9];
                        item.sorcery = curShorts[10];
                        item.resistance = curShorts[11];
                        item.intGain = curShorts[12];
                        item.relatedIds = curShortRows[0];
                        item.resistIds = curShortRows[1];
                        item.animName = curStrings[2];
                        item.frameCount = curEntryBytes[0];
                        item.equipKind = curEntryBytes[1];
                        item.flagA = curEntryBytes[2];
                        item.flagB = curEntryBytes[3];
                        item.rankCode = curEntryBytes[4];
                        break;
                    default:
                        break;
                }
                break;
            case 1:
                switch (subtype) {
                    case 0:
                        item.rarity = curBytes[1];
                        item.category = curBytes[2];
                        item.typeCode = curBytes[3];
                        item.subType = curBytes[4];
                        item.slot = curBytes[5];
                        item.basePower = curShorts[1];
                        item.price = curShorts[2];
                        item.weight = curShorts[3];
                        item.durability = curShorts[4];
                        item.effectId = curShorts[5];
                        item.stackable = curBools[0];
                        item.consumable = curBools[1];
                        item.levelReq = curEntryBytes[0];
                        break;
                    case 1:
                        item.equipLevel = curBytes[1];
                        item.slot = curBytes[2];
                        item.basePower = curShorts[1];
                        item.price = curShorts[2];
                        item.hpBonus = curShorts[3];
                        item.levelReq = curEntryBytes[0];
                        item.targetType = curEntryBytes[1];
                        break;
                    case 2:
                        item.rarity = curBytes[1];
                        item.slot = curBytes[2];
                        item.basePower = curShorts[1];
                        item.price = curShorts[2];
                        item.equippable = curBools[0];
                        item.usable = curBools[1];
                        item.tradeable = curBools[2];
                        item.sellable = curBools[3];
                        item.stackable = curBools[4];
                        item.levelReq = curEntryBytes[0];
                        break;
                    case 3:
                        item.slot = curBytes[1];
                        item.basePower = curShorts[1];
                        item.price = curShorts[2];
                        item.hidden = curBools[0];
                        item.iconName = curStrings[2];
                        item.element = curEntryBytes[0];
                        break;
                    case 4:
                        item.slot = curBytes[1];
                        item.basePower = curShorts[1];
                        item.price = curShorts[2];
                        item.attackBonus = curShorts[3];
                        item.defenseBonus = curShorts[4];
                        item.speedBonus = curShorts[5];
                        item.luckBonus = curShorts[6];
                        item.spriteName = curStrings[2];
                        break;
                    default:
                        break;
                }
                break;
            case 2:
                switch (subtype) {
                    case 0:
                        // This layout needs at least 7 file bytes, 7 file shorts, one int, five
                        // booleans, two file strings and nine tail bytes, as its highest indices
                        // are curBytes[7], curShorts[7], curInts[0], curBools[4], curStrings[3]
                        // and curEntryBytes[8].
                        item.hpChangePercent = curBytes[1];
                        item.hitCount = curBytes[2];
                        item.targetCount = curBytes[3];
                        item.rarity = curBytes[4];
                        item.animType = curBytes[5];
                        item.cooldown = curBytes[6];
                        item.slot = curBytes[7];
                        item.maxHp = curShorts[1];
                        item.maxMp = curShorts[2];
                        item.maxAtk = curShorts[3];
                        item.maxDef = curShorts[4];
                        item.maxSpeed = curShorts[5];
                        item.maxLuck = curShorts[6];
                        item.maxInt = curShorts[7];
                        // curInts has no reserved slot, so sortKey is the first int in the file.
                        item.sortKey = curInts[0];
                        item.flagD = curBools[0];
                        item.flagE = curBools[1];
                        item.flagF = curBools[2];
                        item.flagG = curBools[3];
                        item.flagH = curBools[4];
                        item.titleText = curStrings[2];
                        item.subtitleText = curStrings[3];
                        item.levelReq = curEntryBytes[0];
                        item.equipKind = curEntryBytes[1];
                        item.unlockLevel = curEntryBytes[2];
                        item.pitch = curEntryBytes[3];
                        item.tone = curEntryBytes[4];
                        item.volume = curEntryBytes[5];
                        item.panning = curEntryBytes[6];
                        item.loop = curEntryBytes[7];
                        item.fadeIn = curEntryBytes[8];
                        break;
                    case 1:
                        item.fadeOut = curBytes[1];
                        item.exp = curBytes[2];
                        item.hpChangePercent = curBytes[3];
                        item.hitCount = curBytes[4];
                        item.targetCount = curBytes[5];
                        item.rarity = curBytes[6];
                        item.gold = curBytes[7];
                        item.stars = curBytes[8];
                        item.slot = curBytes[9];
                        item.rangeMin = curShorts[1];
                        item.rangeMax = curShorts[2];
                        item.maxHp = curShorts[3];
                        item.maxMp = curShorts[4];
                        item.maxAtk = curShorts[5];
                        item.areaSize = curShorts[6];
                        item.maxLuck = curShorts[7];
                        item.maxInt = curShorts[8];
                        item.sortKey = curInts[0];
                        item.consumable = curBools[0];
                        item.flagI = curBools[1];
                        item.flagD = curBools[2];
                        item.flagE = curBools[3];
                        item.flagF = curBools[4];
                        item.flagG = curBools[5];
                        item.flagH = curBools[6];
                        item.titleText = curStrings[2];
                        item.subtitleText = curStrings[3];
                        item.levelReq = curEntryBytes[0];
                        item.stage = curEntryBytes[1];
                        item.tone = curEntryBytes[2];
                        item.volume = curEntryBytes[3];
                        item.panning = curEntryBytes[4];
                        item.loop = curEntryBytes[5];
                        item.fadeIn = curEntryBytes[6];
                        break;
                    case 2:
                        item.maxHpPercent = curBytes[1];
                        item.maxHp2Percent = curBytes[2];
                        item.attackPercent = curBytes[3];
                        item.hitPercent = curBytes[4];
                        item.slot = curBytes[5];
                        item.hpGain = curShorts[1];
                        item.mpGain = curShorts[2];
                        item.agility = curShorts[3];
                        item.spiritGain = curShorts[4];
                        item.defGain = curShorts[5];
                        item.resistance = curShorts[6];
                        item.vitality = curShorts[7];
                        item.mindGain = curShorts[8];
                        item.sorcery = curShorts[9];
                        item.maxInt = curShorts[10];
                        item.sortKey = curInts[0];
                        item.relatedIds = curShortRows[0];
                        item.extraIds = curShortRows[1];
                        item.titleText = curStrings[2];
                        item.subtitleText = curStrings[3];
                        item.unlockLevel = curEntryBytes[0];
                        item.tone = curEntryBytes[1];
                        break;
                    default:
                        break;
                }
                // Runs for every bank 2 subtype, including unknown ones. It takes the last byte
                // row and the last four strings, which are the extras readRow appends only for
                // bank 2. Example: a string array of length 8 gives optionNames from slots 4..7.
                // iconData shares the row's array rather than copying it.
                item.iconData = curByteRows[curByteRows.length - 1];
                item.optionNames = new String[4];
                for (int i = 0; i < item.optionNames.length; ++i) {
                    item.optionNames[i] = curStrings[curStrings.length - item.optionNames.length + i];
                }
                break;
            default:
                break;
        }
        // Common fields are set for every bank, including unknown ones, so an Item always has
        // kind, name, description and id.
        item.kind = curBytes[0];
        item.name = curStrings[0];
        item.description = curStrings[1];
        item.id = curShorts[0];
        return item;
    }
}
