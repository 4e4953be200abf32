import java.io.DataInputStream;
import java.io.IOException;

public class UnitGroupLoader extends Faction {

    /**
     * Ten fixed offsets that rise by 5 every two entries.
     */
    public static final int[] stepOffsets = { 0, 0, 5, 5, 10, 10, 15, 15, 20, 20 };
    public static short[][] tileRows = new short[0][0];
    private static String[] pendingFiles;
    private static int pendingCount = 0;

    public UnitGroupLoader() {
        this.members = new WeaponUnit[5];
        for (int i = 0; i < members.length; ++i) {
            members[i] = new WeaponUnit();
        }
    }


    /**
     * Reads one group from /EnemyTeam.dat, starting at the byte offset given by
     * GameCore.enemyGroupOffsets[chapter]. The members array is always sized 5, independent of memberCount.
     */
    public UnitGroupLoader(int chapter) {
        DataInputStream stream = MathUtil.openStream("/EnemyTeam.dat");
        try {
            // skip may skip fewer bytes than asked; the reads below assume the full offset was
            // skipped.
            stream.skip(GameCore.enemyGroupOffsets[chapter]);
            columns = stream.readShort();
            memberCount = stream.readShort();
            this.memberIds = new short[memberCount];
            for (int m = 0; m < memberCount; ++m) {
                this.memberIds[m] = stream.readShort();
            }
            members = new WeaponUnit[5];
            for (int u = 0; u < members.length; ++u) {
                members[u] = new WeaponUnit();
            }
        }
        catch (IOException e) {}
        finally {
            try {
                stream.close();
            }
            catch (IOException e) {}
        }
    }


    /**
     * Removes a unit by reference and shifts later members down by one. A unit not found in members
     * returns without logging anything. The pending log must already be created by initPendingLog.
     */
    public void removeMember(BattleUnit unit) {
        int idx = -1;
        for (int i = 0; i < members.length; ++i) {
            if (members[i] == unit) {
                idx = i;
            }
        }
        if (idx == -1) {
            return;
        }
        // Shifts within memberCount, then nulls the last live slot so the array keeps no duplicate
        // reference at the end.
        for (int j = idx; j < memberCount - 1; ++j) {
            members[j] = members[j + 1];
        }

        // The removed unit's image path is recorded so flushPendingLog can drop it from the image
        // cache later.
        logPending(unit.sprite.imageInfo.folder + unit.sprite.imageInfo.fileName);
        members[memberCount - 1] = null;
        --memberCount;
        BattleController.instance.buildUnitList();
    }

    public static void initPendingLog() {
        // Room for five entries, matching the five unit slots; a sixth logPending call overflows
        // the array.
        pendingFiles = new String[5];
        pendingCount = 0;
    }


    /**
     * Drops every logged image from the cache, then nulls the log, so initPendingLog must run
     * again before the next removal.
     */
    public static void flushPendingLog() {
        for (int i = 0; i < pendingFiles.length; ++i) {
            if (pendingFiles[i] != null) {
                GameCore.removeCachedImage(pendingFiles[i]);
            }
        }
        pendingFiles = null;
    }


    private static void logPending(String path) {
        pendingFiles[pendingCount++] = path;
    }
}
