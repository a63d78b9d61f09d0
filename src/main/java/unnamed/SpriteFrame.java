/*
 * Reads one sprite frame from a binary stream and paints it: a list of parts, each a shared draw
 * command with its own x and y offset and a layer byte, followed by a list of hit boxes. load must
 * run before draw, because draw walks the parts array that load builds and shifts each part by its
 * offset from the given position.
 */
package unnamed;

import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;

public class SpriteFrame {
	
	protected int index;
	
	protected DrawCommand[] parts;
	
	protected short[] offsetX;
	protected short[] offsetY;
	protected byte[] layers;
	
	
	public HitBox[] hitBoxes;
	
	public SpriteFrame()
	{
		
	}
	
	public void load(int inId, DataInputStream data, DrawCommand[] commands)
	{
		try
		{
			this.index = inId;
			
			int parts = data.readShort();
		
			offsetX = new short[parts];
			offsetY = new short[parts];
			layers = new byte[parts];
			this.parts = new DrawCommand[parts];
			
			for (int i = 0; i < parts; i++)
			{
				// Each part record is a short index into the shared commands array, then two short
				// offsets and a layer byte; the index must lie inside commands.
				DrawCommand command = commands[data.readShort()];

				this.offsetX[i] = data.readShort();
				this.offsetY[i] = data.readShort();
				this.layers[i] = data.readByte();
				this.parts[i] = command;
			}
			
			// The hit box count is a single byte, while the part count above is a short.
			int boxes = data.readByte();
			hitBoxes = new HitBox[boxes];
			
			for (int i = 0; i < boxes; i++)
			{
				HitBox hb = new HitBox();
				hb.kind = data.readShort();
				hb.x = data.readShort();
				hb.y = data.readShort();
				hb.width = data.readShort();
				hb.height = data.readShort();
				hitBoxes[i] = hb;
			}
		}
		catch (Exception e)
		{
			
		}
	}
	
	public void draw(Graphics g, int inX, int inY)
	{
		for (int i = 0; i < parts.length; i++)
		{
			parts[i].draw(g, inX + offsetX[i], inY + offsetY[i], layers[i]);
		}
	}
	
}
