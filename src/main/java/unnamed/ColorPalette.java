/*
 * Maps single-letter color codes to RGB values through two parallel arrays that share one index.
 */
package unnamed;

public abstract class ColorPalette {
	
	public static final int[] colors = { 0xF5E29F, 0x000000, 0xFFFFFF, 0xFF0000,
			0x00FF00, 0xFFFF00 };
	
	public static final char[] colorCodes = { 'D', 'B', 'W', 'R', 'G', 'Y' };
	
	public static int indexOfCode(char code) {
		for (int i = 0; i < colorCodes.length; i++) {
			if (colorCodes[i] == code)
				return i;
		}
		// Unknown codes give -1.
		return -1;
	}
}
