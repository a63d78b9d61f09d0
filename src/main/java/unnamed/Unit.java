package unnamed;

public class Unit {
	public static int instanceCount;
	public String name;
	public int type;
	public int level;
	public int attack;
	public int defense;
	public int exp;
	public int baseAttack;
	public int baseDefense;
	public int expNeeded;

	public int baseSpeed;
	public int baseMorale;
	public int baseCost;
	public int baseMagic;
	public int maxLevel = 0;
	public int levelCap = 100;
	boolean leveledUp = false;
	boolean capped = false;
	private String[] typeNames =
	{"山田太郎","山田太郎","山田太郎"};
	/**
	 * Types 0 to 2 load player stats plus equipment bonuses; any higher type loads a record by
	 * level instead and gets no bonuses.
	 */
	public void loadUnit(int type, int level)
	{
		if(type<3)
		{
			this.type = type;
			this.level = level;
			UnitStats s = GameCanvas.loadPlayer(type,level,false);
			this.name = this.typeNames[type];
			this.baseAttack = s.values[1];
			this.baseDefense = s.values[2];
			this.expNeeded = s.expNeeded;
			this.attack = this.baseAttack+this.getAttackBonus();
			this.defense = this.baseDefense+this.getDefenseBonus();
			this.exp = 0;
			this.baseSpeed = s.values[3];
			this.baseMorale = s.values[9];
			this.baseCost = s.values[11];
			this.baseMagic = s.values[13];
		}
		else
		{
			// A type of -1 makes every bonus getter return 0 and keeps it from indexing
			// equippedItems.
			this.type = -1;
			LevelData3 r = GameCanvas.loadRecord(level);
			this.name = r.title;
			// For record units the starting exp is taken from the record's category.
			this.exp = r.category;
			this.baseAttack = r.values[1];
			this.baseDefense = r.values[2];
			this.attack = this.baseAttack;
			this.defense = this.baseDefense;
			this.baseSpeed = r.values[3];
			this.baseMorale = r.values[9];
			this.baseCost = r.values[11];
			this.baseMagic = r.values[13];
		}
		
	}
	
	/**
	 * Leftover exp carries into the next level, and several levels can be gained from one call.
	 */
	public void addExp(int gain) {
		this.leveledUp = false;
		this.exp+= gain;
		// The test is strictly greater: exp equal to expNeeded does not level up. With expNeeded
		// 100, exp 90 and gain 30, exp is 120, so the level rises and 20 carries over.
		while(this.exp>this.expNeeded)
		{
			gain = this.exp - this.expNeeded;
			this.level++;
			// The level is held at 60 and capped is set once it would pass 60.
			if(this.level>60){this.capped = true;this.level = 60;}
			// Reloading refreshes the stats and expNeeded for the new level, but it also resets
			// exp to 0.
			this.loadUnit(type,this.level);
			// This must come after the reload, or the carried remainder would be lost.
			this.exp = gain;
			this.leveledUp = true;
		}
	}
	
	/**
	 * Any type outside 0 to 7 returns 0.
	 */
	public int getStat(int type)
	{
		int val = 0;
		switch(type)
		{
		case 0:
		{
			val = this.level;
			break;
		}
		case 1:
		{
			val = this.attack;
			break;
		}
		case 2:
		{
			val = this.defense;
			break;
		}
		case 3:
		{
			val = this.baseSpeed+(this.getSpeedBonus());
			break;
		}
		case 4:
		{
			val = this.baseMorale+(this.getMoraleBonus());
			break;
		}
		case 5:
		{
			val = this.baseCost;
			break;
		}
		case 6:
		{
			val = this.baseMagic+this.getHealthBonus();
			break;
		}
		case 7:
		{
			val = this.exp;
			break;
		}
		}
		return val;
	}
	
	/**
	 * Adds the bonus from every non-null equipped slot for this unit's type.
	 */
	public int getHealthBonus()
	{
		if(this.type==-1)return 0;
		int bonus = 0;
		for(int i=0;i<GameCanvas.equippedItems[this.type].length;i++)
			if(GameCanvas.equippedItems[this.type][i]!=null)
				bonus+=GameCanvas.equippedItems[this.type][i].healthBonus;
		return bonus;
	}

	public int getMoraleBonus()
	{
		if(this.type==-1)return 0;
		int bonus = 0;
		for(int i=0;i<GameCanvas.equippedItems[this.type].length;i++)
			if(GameCanvas.equippedItems[this.type][i]!=null)
				bonus+=GameCanvas.equippedItems[this.type][i].moraleBonus;
		return bonus;
	}
	
	public int getDefenseBonus()
	{
		if(this.type==-1)return 0;
		int bonus = 0;
		for(int i=0;i<GameCanvas.equippedItems[this.type].length;i++)
			if(GameCanvas.equippedItems[this.type][i]!=null)
				bonus+=GameCanvas.equippedItems[this.type][i].defenseBonus;
		return bonus;
	}
	
	public int getAttackBonus()
	{
		if(this.type==-1)return 0;
		int bonus = 0;
		for(int i=0;i<GameCanvas.equippedItems[this.type].length;i++)
			if(GameCanvas.equippedItems[this.type][i]!=null)
				bonus+=GameCanvas.equippedItems[this.type][i].attackBonus;
		return bonus;
	}
	
	public int getSpeedBonus()
	{
		if(this.type==-1)return 0;
		int bonus = 0;
		for(int i=0;i<GameCanvas.equippedItems[this.type].length;i++)
			if(GameCanvas.equippedItems[this.type][i]!=null)
				bonus+=GameCanvas.equippedItems[this.type][i].speedBonus;
		return bonus;
	
	}
}
