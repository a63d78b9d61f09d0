package unnamed;

import java.io.DataInputStream;

public class Combo {
	
	protected int id;
	
	public Animation[] frames;
	public short[] delays;
	
	public Combo()
	{
		
	}
	
	/**
	 * Stream layout: one ignored byte, a short part count, then for each part an animation index
	 * and a delay, both shorts. Any exception is swallowed, which can leave frames partly filled
	 * with nulls.
	 */
	public void load(int inId, DataInputStream data, Animation[] animations)
	{
		try
		{
			this.id = inId;
			
			data.readByte();
			int parts = data.readShort();
			
			frames = new Animation[parts];
			delays = new short[parts];
			
			for(int i = 0; i < parts; i++)
			{
				frames[i] = animations[data.readShort()];
				delays[i] = data.readShort();
			}
		}
		catch (Exception e)
		{
		}
	}
}
