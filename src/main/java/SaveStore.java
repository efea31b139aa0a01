/*
 * Keeps two byte blobs in the MIDP record store, each as record 1 of its own store: the SMS
 * counters, copied straight from GameScreen.smsCounts, and the game, serialized field by field
 * with DataOutputStream. open reads record 1 and write replaces or adds it; init and saveFlags
 * wrap them for the counters, and save and load wrap them for the game. The game format has no
 * tags or version, so load must read in exactly the order save writes, and a field added to one
 * must go at the same place in the other.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.rms.RecordStore;

// keeps the game ("SAVE") and the SMS counters ("SMS") in the record store
public class SaveStore
{
    // the first record of store <name>, null when nothing is kept
    public byte[] open(String name)
    {
        try
        {
            // With createIfNecessary false, a missing store throws, and the catch turns that into
            // null, the same result as an empty store.
            RecordStore rs = RecordStore.openRecordStore(name, false);
            // Record ids in a new store start at 1, so the first record added, and the only one
            // write keeps, is id 1.
            byte[] data = rs.getNumRecords() > 0 ? rs.getRecord(1) : null;
            rs.closeRecordStore();
            return data;
        }
        catch (Exception e)
        {
            return null;
        }
    }

    /**
     * Keeps each store at one record by overwriting id 1 when it exists and adding it otherwise;
     * failures are only printed, so callers cannot tell a save failed.
     */
    private void write(String name, byte[] data)
    {
        try
        {
            RecordStore rs = RecordStore.openRecordStore(name, true);
            if (rs.getNumRecords() > 0)
                rs.setRecord(1, data, 0, data.length);
            else
                rs.addRecord(data, 0, data.length);
            rs.closeRecordStore();
        }
        catch (Exception e)
        {
            System.out.println(name + "--save error");
        }
    }

    // read the SMS counters back
    public void init()
    {
        // A record shorter than smsCounts fills only its prefix and leaves the rest as it was, and
        // a longer one is cut to the array length; for example, a 5-byte record copies into slots
        // 0..4 of a 10-slot array.
        byte[] data = open("SMS");
        if (data != null)
            System.arraycopy(data, 0, GameScreen.smsCounts, 0, Math.min(data.length, GameScreen.smsCounts.length));
    }

    public void saveFlags()
    {
        // The array itself is the record, one byte per counter, which init copies straight back.
        write("SMS", GameScreen.smsCounts);
    }

    public void save()
    {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // A DataOutputStream over a ByteArrayOutputStream does not fail on writes, so the catch
        // only meets the checked signature.
        try
        {
            out.writeByte(GameScreen.mapId);
            out.writeByte(GameScreen.spawnId);
            out.writeShort(GameScreen.savedX);
            out.writeShort(GameScreen.savedY);
            out.writeByte(GameScreen.storyStep);
            out.writeByte(GameScreen.eventId);
            out.writeByte(GameScreen.infoIndex);
            // Arrays go out without their lengths, so load can read them back only into arrays of
            // the same length they had at save.
            out.write(GameScreen.itemIds);
            out.write(GameScreen.itemCounts);
            out.writeByte(GameScreen.itemCount);
            out.write(GameScreen.bagIds);
            out.write(GameScreen.bagCounts);
            out.writeByte(GameScreen.bagSize);
            for (int i = 0; i < GameScreen.equipped.length; i++)
                out.write(GameScreen.equipped[i]);
            out.write(GameScreen.pendingEquip);
            out.writeByte(GameScreen.volume);
            for (int i = 0; i < BattleScreen.partyStats.length; i++)
            {
                // Each member's stat row is prefixed by its length in one byte; readByte in load
                // gives back lengths up to 127 unchanged.
                out.writeByte(BattleScreen.partyStats[i].length);
                for (int j = 0; j < BattleScreen.partyStats[i].length; j++)
                    out.writeInt(BattleScreen.partyStats[i][j]);
                out.writeInt(BattleScreen.partyDown[i]);
            }
            out.writeInt(BattleScreen.gold);
            out.writeByte(GameState.playerCount);
        }
        catch (IOException e)
        {
        }
        // Whatever bytes were produced are stored, replacing the previous save.
        write("SAVE", bytes.toByteArray());
    }

    // read the saved game back
    public void load()
    {
        byte[] data = open("SAVE");
        // With no saved game, every field keeps its current value.
        if (data == null)
            return;
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
        try
        {
            GameScreen.mapId = in.readByte();
            GameScreen.spawnId = in.readByte();
            GameScreen.savedX = in.readShort();
            GameScreen.savedY = in.readShort();
            GameScreen.storyStep = in.readByte();
            GameScreen.eventId = in.readByte();
            GameScreen.infoIndex = in.readByte();
            // readFully fills each array to its current length, which matches the length-free
            // writes in save.
            in.readFully(GameScreen.itemIds);
            in.readFully(GameScreen.itemCounts);
            GameScreen.itemCount = in.readByte();
            in.readFully(GameScreen.bagIds);
            in.readFully(GameScreen.bagCounts);
            GameScreen.bagSize = in.readByte();
            for (int i = 0; i < GameScreen.equipped.length; i++)
                in.readFully(GameScreen.equipped[i]);
            in.readFully(GameScreen.pendingEquip);
            GameScreen.volume = in.readByte();
            for (int i = 0; i < BattleScreen.partyStats.length; i++)
            {
                // Stat rows are replaced by new arrays of the stored length, not filled in place.
                BattleScreen.partyStats[i] = new int[in.readByte()];
                for (int j = 0; j < BattleScreen.partyStats[i].length; j++)
                    BattleScreen.partyStats[i][j] = in.readInt();
                BattleScreen.partyDown[i] = in.readInt();
            }
            BattleScreen.gold = in.readInt();
            GameState.playerCount = in.readByte();
        }
        catch (IOException e)
        {
            // A short record throws EOFException, an IOException, so fields read before the end
            // keep their new values and the rest keep the old ones.
            System.out.println("SAVE--load error");
        }
    }
}
