package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * One entry of the enemy file, either read in full or passed over by skipFrom.
 */
public class EnemyRecord implements StatNames {

	public int id;
	public String title;
	public String description;
	public int level;
	public int exp;
	public String icon;
	public Drop[] drops;
	public int minGold;
	public int maxGold;
	public Offset[] skills;
	public String hint;
	public int[] values;
	
	public EnemyRecord(int id) {
		// values is sized here, before readFrom, because its length decides how many ints are
		// read.
		values = new int[statLabels.length];
		this.id = id;
	}
	
	/**
	 * Field order here must match skipFrom exactly, or later records in the stream are misread.
	 */
	public void readFrom(DataInputStream dis) throws IOException {
		title = dis.readUTF();
		description = dis.readUTF();
		level = dis.readInt();
		exp = dis.readInt();
		icon = dis.readUTF();
		// The count is a signed byte, so a value above 127 arrives negative and the array
		// allocation throws.
		byte dropCount = dis.readByte();
		drops = new Drop[dropCount];
		for (int i = 0; i < dropCount; i++) {
			Drop drop = new Drop();
			drop.readFrom(dis);
			drops[i] = drop;
		}
		minGold = dis.readInt();
		maxGold = dis.readInt();
		// A signed byte like the drop count, so a negative count throws on allocation.
		byte offsetCount = dis.readByte();
		skills = new Offset[offsetCount];
		for (int i = 0; i < offsetCount; i++) {
			Offset off = new Offset();
			off.readFrom(dis);
			skills[i] = off;
		}
		hint = dis.readUTF();
		// Reads one int per stat label, so the stream layout depends on statLabels.length.
		for (int i = 0; i < values.length; i++) {
			values[i] = dis.readInt();
		}
	}
	
	public String toString() {
		return title;
	}
	
	/**
	 * Skips one record of this kind in the stream without keeping it.
	 */
	public static void skipFrom(DataInputStream dis) throws IOException {
		// Strings carry their own length prefix, so they have to be read rather than skipped.
		dis.readUTF();
		dis.readUTF();
		// Skips level and exp, two ints of 4 bytes each.
		dis.skip(8);
		dis.readUTF();
		// each drop counts 5 bytes
		dis.skip(5 * dis.readByte());
		// Skips minGold and maxGold, two ints.
		dis.skip(8);
		// each offset counts 6 bytes
		dis.skip(6 * dis.readByte());
		dis.readUTF();
		// One 4-byte int per stat label, matching the last loop of readFrom.
		dis.skip(statLabels.length * 4);
	}
}
