package unnamed;

import java.io.DataInputStream;

/**
 * One animation: frames picked from a sheet, each with its own delay.
 */
public class FrameSequence {
	
	protected int id;
	
	public SpriteFrame[] frames;
	public short[] delays;
	
	public FrameSequence()
	{
		
	}
	
	/**
	 * Stream layout: one ignored byte, a short part count, then for each part a sheet frame index
	 * and a delay, both shorts. Any exception is swallowed, which can leave frames partly filled
	 * with nulls.
	 */
	public void load(int inId, DataInputStream data, SpriteFrame[] sheetFrames)
	{
		try
		{
			this.id = inId;
			
			data.readByte();
			int parts = data.readShort();
			
			frames = new SpriteFrame[parts];
			delays = new short[parts];
			
			for(int i = 0; i < parts; i++)
			{
				// The index is into sheetFrames; one out of range ends loading through the catch
				// below.
				frames[i] = sheetFrames[data.readShort()];
				delays[i] = data.readShort();
			}
		}
		catch (Exception e)
		{
		}
	}
}
