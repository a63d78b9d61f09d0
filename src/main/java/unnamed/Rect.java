/*
 * Holds an integer rectangle and tests whether a point lies inside it.
 */
package unnamed;

public class Rect {
	public int x, y;
	public int width, height;
	
	public Rect() {
		
	}
	
	public Rect(int x, int y, int width, int height) {
		this.x = x;
		this.y = y;
		this.width = width;
		this.height = height;
	}
	
	public boolean fitsWithin(int x, int y) {
		int w = width;
		int h = height;
		if ((w | h) < 0) {
			return false;
		}
		int x1 = this.x;
		int y1 = this.y;
		if (x < x1 || y < y1) {
			return false;
		}
		w += x1;
		h += y1;
		// Right and bottom edges are exclusive: (10,10,5,5) holds (14,12) but not (15,12).
		return ((w < x1 || w > x) && (h < y1 || h > y));
	}
}
