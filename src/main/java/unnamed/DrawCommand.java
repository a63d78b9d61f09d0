/*
 * Holds one drawing primitive of a sprite sheet: readFrom decodes it from a stream and draw
 * replays it at a screen position. The type byte chooses the shape. Type 0 copies a region of a
 * preloaded image, types 1 to 9 draw lines, rectangles, triangles, arcs and rounded rectangles in
 * the stored color, and type 10 carries text. The fields read depend on the type, so the stream
 * layout differs per type. draw has no branch for type 10 or unknown types, so those only set the
 * color.
 */
package unnamed;

import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class DrawCommand {
	protected int type;
	protected int color;
	protected String text;
	protected int index;
	protected short x;
	protected short y;
	public short width;
	public short height;
	protected int x2;
	protected int y2;
	protected Image image = null;

	public DrawCommand() {
		// The default 0xFFFFFF is white. Type 0 reads no color, so it keeps this value.
		this.color = 16777215;
	}

	/**
	 * For image commands the stored x, y, width and height select the source region, and trans is
	 * passed through. The x and y arguments are the destination.
	 */
	public void draw(Graphics g, int x, int y, byte trans) {
		g.setColor(color);
		switch (type) {
		case 0: {
			GameCanvas.drawImageRegion(g, this.image, this.x, this.y, this.width,
					this.height, trans, x, y, 0x14);
			break;
		}
		case 1: {
			// For lines the stored width and height are the absolute end point, not a size.
			g.drawLine(x, y, this.width, this.height);
			break;
		}
		case 2: {
			g.drawRect(x, y, this.width, this.height);
			break;
		}
		case 3: {
			g.fillRect(x, y, this.width, this.height);
			break;
		}
		case 4: {
			g.drawLine(x, y, this.width, this.height);
			g.drawLine(this.x2, this.y2, this.width, this.height);
			g.drawLine(x, y, x, y);
			break;
		}
		case 5: {
			// The triangle's vertices are (x, y), (width, height) and (x2, y2).
			g.fillTriangle(x, y, this.width, this.height, this.x2, this.y2);
			break;
		}
		case 6: {
			// For arcs, x2 and y2 are the start angle and the arc angle in degrees, as Graphics
			// expects.
			g.drawArc(x, y, this.width, this.height, this.x2, this.y2);
			break;
		}
		case 7: {
			g.fillArc(x, y, this.width, this.height, this.x2, this.y2);
			break;
		}
		case 8: {
			// For rounded rectangles, x2 and y2 are the corner arc width and height.
			g.drawRoundRect(x, y, this.width, this.height, this.x2, this.y2);
			break;
		}
		case 9: {
			g.fillRoundRect(x, y, this.width, this.height, this.x2, this.y2);
			break;
		}
		}
	}

	/**
	 * kind is only stored as index. Any read failure, including an image byte outside the array,
	 * is swallowed. The fields read so far are kept and the rest stay at their defaults.
	 */
	public void readFrom(int kind, DataInputStream dis, Image[] sprite) {
		try {
			index = kind;
			type = dis.readByte();
			switch (type) {
			case 0: {
				this.x = dis.readShort();
				this.y = dis.readShort();
				this.width = dis.readShort();
				this.height = dis.readShort();
				this.image = sprite[dis.readByte()];
				break;
			}
			case 1: {
				this.color = dis.readInt();
				this.width = dis.readShort();
				this.height = dis.readShort();
				break;
			}
			case 2: {
				this.color = dis.readInt();
				this.width = dis.readShort();
				this.height = dis.readShort();
				break;
			}
			case 3: {
				this.color = dis.readInt();
				this.width = dis.readShort();
				this.height = dis.readShort();
				break;
			}
			case 4: {
				this.color = dis.readInt();
				this.width = dis.readShort();
				this.height = dis.readShort();
				this.x2 = dis.readShort();
				this.y2 = dis.readShort();
				break;
			}
			case 5: {
				this.color = dis.readInt();
				this.width = dis.readShort();
				this.height = dis.readShort();
				this.x2 = dis.readShort();
				this.y2 = dis.readShort();
				break;
			}
			case 6: {
				this.color = dis.readInt();
				this.width = dis.readShort();
				this.height = dis.readShort();
				this.x2 = dis.readShort();
				this.y2 = dis.readShort();
				break;
			}
			case 7: {
				this.color = dis.readInt();
				this.width = dis.readShort();
				this.height = dis.readShort();
				this.x2 = dis.readShort();
				this.y2 = dis.readShort();
				break;
			}
			case 8: {
				this.color = dis.readInt();
				this.width = dis.readShort();
				this.height = dis.readShort();
				this.x2 = dis.readShort();
				this.y2 = dis.readShort();
				break;
			}
			case 9: {
				this.color = dis.readInt();
				this.width = dis.readShort();
				this.height = dis.readShort();
				this.x2 = dis.readShort();
				this.y2 = dis.readShort();
				break;
			}
			case 10: {
				this.color = dis.readInt();
				this.text = dis.readUTF();
				break;
			}
			}
		} catch (Exception ex) {
		}
	}
}
