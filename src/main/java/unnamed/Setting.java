/*
 * A named integer setting that implements Describable. For the names "money" and "exp", the value
 * is read live from Unit.money and the player's experience. Any other name keeps the value it was
 * given.
 */
package unnamed;

public class Setting implements Describable {
	String[] names;
	String[] targets;
	public String name;
	int value;

	public Setting(final String iName, final int iValue) {
		this.names = new String[] { "当前地图编号", "金钱", "等级", "经验" };
		this.targets = new String[] { "curMapNo", "money", "lv", "exp" };
		this.name = iName;
		this.value = iValue;
		// Only targets at indexes 1 and 3 are bound to live values, so "curMapNo" and "lv" keep
		// iValue.
		for (int i = 0; i < this.targets.length; ++i) {
			if (iName.equals(this.targets[i])) {
				switch (i) {
				case 1:
					this.value = Unit.money;
					break;
				case 3:
					this.value = GameCanvas.player.exp;
					break;
				}
			}
		}
	}

	/**
	 * Re-reads the live value for "money" or "exp" before returning it; other names return the
	 * stored value.
	 */
	public int refresh() {

		for (int i = 0; i < this.targets.length; ++i) {
			if (this.name.equals(this.targets[i])) {
				switch (i) {
				case 1:
					this.value = Unit.money;
					break;
				case 3:
					this.value = GameCanvas.player.exp;
					break;

				}
			}
		}
		return this.value;
	}

	public void setValue(final int value) {
		this.value = value;
		for (int i = 0; i < this.targets.length; ++i) {
			if (this.name.equals(this.targets[i])) {
				int value2 = 0;
				switch (i) {
				case 1:
					value2 = Unit.money;
					break;
				case 3:
					value2 = GameCanvas.player.exp;
					break;
				}
			}
		}
	}

	@Override
	public String toString() {
		// Formats the setting as its name, a space and its value, for example "money 120".
		return new StringBuffer().append(this.name).append(" ")
				.append(this.value).toString();
	}
}
