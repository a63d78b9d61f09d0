/*
 * Builds an item of type 1 from the given fields, and renders it as its name followed by a
 * full-width comma.
 */
package unnamed;

public class NamedItem extends Item {
	
	public NamedItem(int id, String name, String desc, int level,
			int minLevel, int maxLevel, int frame, int style,
			int styleOne, int styleTwo, int ringBaseSize, int ringStep) {
		this.type = 1;
		this.id = id;
		this.name = name;
		this.description = desc;
		this.level = level;
		// Category copies level, except that levels 6 and 7 fall into category 0.
		category = level;
		if (category == 6
				|| category == 7) {
			category = 0;
		}
		this.minLevel = minLevel;
		this.maxLevel = maxLevel;
		this.frame = frame;
		this.style = style;
		this.styleOne = styleOne;
		this.styleTwo = styleTwo;
		this.ringBaseSize = ringBaseSize;
		this.ringStep = ringStep;
	}
	
	public String toString() {
		StringBuffer buf = new StringBuffer();
		// An empty name yields an empty string.
		if (!"".equals(name))
			buf.append(new StringBuffer().append(name).append("\uff0c")
					.toString());
		return buf.toString();
	}
}
