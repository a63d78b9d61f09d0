package unnamed;

public class ItemInfo {

	public String name;

	public int minValue;
	public int maxValue;

	public int width;
	public int height;

	public ItemInfo(String name, int minValue, int maxValue, int width, int height)
	{
		this.name = name;
		// Masking keeps the values in 0..255, so a signed byte -1 is stored as 255.
		this.minValue = minValue & 0xff;
		this.maxValue = maxValue & 0xff;
		this.width = width;
		this.height = height;
	}
}
