package unnamed;

import java.io.DataInputStream;

public class Animation {
	
	protected int id;
	
	public SpriteFrame[] frames;
	public short[] delays;
	
	public Animation()
	{
		
	}
	
	/**
	 * Stream layout: one ignored byte, a short frame count, then for each frame a sheet frame index
	 * and a delay, both shorts. Any exception is swallowed, which can leave frames partly filled
	 * with nulls.
	 */
	public void load(int inId, DataInputStream data, SpriteFrame[] sheetFrames)
	{
		try
		{
			this.id = inId;
			
			data.readByte();
			int count = data.readShort();
			
			frames = new SpriteFrame[count];
			delays = new short[count];
			
			for(int i = 0; i < count; i++)
			{
				frames[i] = sheetFrames[data.readShort()];
				delays[i] = data.readShort();
			}
		}
		catch (Exception e)
		{
		}
	}
}
