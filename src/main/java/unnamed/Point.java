/*
 * Holds an integer x, y pair that is visible only within the package.
 */
package unnamed;

public class Point {
	int x, y;

	public Point(int x, int y) {
		this.x = x;
		this.y = y;
	}
}
