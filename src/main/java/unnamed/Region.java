/*
 * Named area; col and row keep only their low 8 bits, so -1 is stored as 255.
 */
package unnamed;

public class Region {

	public String name;

	public int col;
	public int row;

	public int width;
	public int height;

	public Region(String name, int col, int row, int width, int height)
	{
		this.name = name;
		this.col = col & 0xff;
		this.row = row & 0xff;
		this.width = width;
		this.height = height;
	}
}
