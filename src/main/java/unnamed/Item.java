package unnamed;

/**
 * Something the party can own: a consumable (ItemType, type 0), a battle item (NamedItem, type 1)
 * or a piece of equipment (type 2, worn in the place given by category, with stat bonuses).
 */
public class Item {
	/**
	 * 2 sends the item to Inventory.dropSlots; every other value goes to slots.
	 */
	public int type;
	public int id;
	public String name;
	public String description;
	public int value;
	public int category;
	public int price;
	public int maxCount;
	public int hpGain;
	public int rageGain;
	public int level;
	public int minLevel;
	public int maxLevel;
	public int frame;
	public int style;
	public int styleOne;
	public int styleTwo;
	public int ringBaseSize;
	public int ringStep;
	public int healthBonus;
	public int moraleBonus;
	public int defenseBonus;
	public int attackBonus;
	public int speedBonus;
}
