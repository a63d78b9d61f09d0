package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * A character record (level, stats, HP, MP, rage and experience) and, built with the five-argument
 * constructor, a combatant of BattleScreen that fights with such a record as its stats.
 */
public class Unit extends Sprite {
	/**
	 * The party's money, which scripts read as "money".
	 */
	public static int money;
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

	// the record's pools
	public int hp;
	public int baseHp;
	public int mp;
	public int baseMp;
	public int rage;
	public int maxRage = 100;

	// the combatant
	public int team;
	public Unit stats;
	public String displayName;
	public int portrait;
	public int typeId;
	/**
	 * 0 idle, 1 acting, 3 hit, 4 fallen.
	 */
	public int phase;
	public boolean dead;
	public boolean acted;
	public boolean ready;
	public boolean stunned;
	public boolean evaded;
	public int attackPower;
	public TimedAnim anim;
	public AttackData skill;
	public Vector targets = new Vector();
	public int targetMode;
	public int actionType;
	public Item itemTarget;
	public int healHp;
	public int healMp;
	public int healRage;
	public boolean buffed;
	public int buffTurns;
	public boolean debuffed;
	public int debuffTurns;
	public boolean shielded;
	public int shieldTurns;
	public int[] skillIds = new int[0];
	public int[] skillWeights = new int[0];
	public int[] itemIds = new int[0];
	public int[] itemChances = new int[0];
	public int[] itemTypes = new int[0];
	public int gold;
	AnimPlayer body;
	String bodyName;
	int phaseTicks;
	boolean struck;
	// the body animation shown in each phase, per team
	static final int[][] phaseAnims = { { 2, 6, 6, 0, 0 }, { 3, 7, 7, 1, 1 } };

	public Unit() {
	}

	/**
	 * An ally fights with the character record of its id; an enemy gets a record of its own, loaded
	 * from the enemy table, with its skills, drops and gold. formationPositions gives the place.
	 */
	public Unit(int team, int id, int formationSize, int slot, boolean flag) {
		this.team = team;
		this.typeId = id;
		if (team == 0) {
			stats = GameCanvas.characters[id];
			portrait = id;
			bodyName = "N00";
		} else {
			stats = new Unit();
			stats.loadUnit(3, id);
			EnemyRecord r = GameCanvas.loadEnemyRecord(id);
			bodyName = r.icon;
			skillIds = new int[r.skills.length];
			skillWeights = new int[r.skills.length];
			for (int i = 0; i < r.skills.length; i++) {
				skillIds[i] = r.skills[i].value;
				skillWeights[i] = r.skills[i].offsetX;
			}
			// a drop's item is 100 * its kind (0 item, 1 equipment) + the template index; its
			// chance is in percent
			itemIds = new int[r.drops.length];
			itemTypes = new int[r.drops.length];
			itemChances = new int[r.drops.length];
			for (int i = 0; i < r.drops.length; i++) {
				itemTypes[i] = r.drops[i].item / 100;
				itemIds[i] = r.drops[i].item % 100;
				itemChances[i] = r.drops[i].chance;
			}
			gold = GameUtil.randInt(r.minGold, r.maxGold);
			ready = skillIds.length > 0;
		}
		displayName = stats.name;
		dead = stats.hp <= 0;
		phase = dead ? 4 : 0;
		int[] place = BattleScreen.formationPositions[team][formationSize - 1][slot];
		x = place[0];
		y = place[1];
		body = new AnimPlayer(bodyName);
		body.setIndex(phaseAnims[team][phase]);
	}

	public int getX() {
		return x;
	}

	public int getY() {
		return y;
	}

	public void addTarget(Unit unit) {
		if (!targets.contains(unit)) {
			targets.addElement(unit);
		}
	}

	/**
	 * Works out, for every target, what the action does to it: the damage of an attack or skill and
	 * whether it is dodged, or the healing of an item or of a skill aimed at allies.
	 */
	public void prepareAction() {
		for (int i = 0; i < targets.size(); i++) {
			Unit target = (Unit) targets.elementAt(i);
			target.evaded = false;
			target.healHp = 0;
			target.healMp = 0;
			target.healRage = 0;
			if (actionType == 2) {
				target.healHp = itemTarget.hpGain;
				target.healMp = itemTarget.value;
				target.healRage = itemTarget.rageGain;
				target.attackPower = 0;
			} else if (target.team == team) {
				target.healHp = skill.damage;
				target.healMp = skill.damage / 4;
				target.attackPower = 0;
			} else {
				target.attackPower = damageTo(target);
				// the dodge chance is the target's dodge stat in per mille
				target.evaded = Math.abs(GameCanvas.random.nextInt() % 1000) < target.stats.baseMagic;
			}
		}
	}

	/**
	 * A plain attack hits with the attacker's attack, a skill with its damage in percent of it;
	 * the defence takes off its value, and every blow does at least 1.
	 */
	int damageTo(Unit target) {
		int percent = skill == null ? 100 : skill.damage;
		int damage = (stats.attack * percent / 100 - target.stats.defense) / 3;
		return damage < 1 ? 1 : damage;
	}

	/**
	 * The acting unit steps its cast animation while the battle waits.
	 */
	public void tick(int step) {
		if (anim != null) {
			anim.update();
		}
	}

	public void startTurn() {
		phase = 1;
		phaseTicks = 0;
		struck = false;
	}

	/**
	 * True once, when the blow of a plain attack or of a skill without its own animation lands.
	 */
	public boolean canAttack() {
		if (struck && (actionType == 0 || (skill != null && skill.passive))) {
			struck = false;
			return true;
		}
		return false;
	}

	/**
	 * True once, when the blow of a skill lands.
	 */
	public boolean canUseSkill() {
		if (struck && actionType == 1) {
			struck = false;
			return true;
		}
		return false;
	}

	public void endAction() {
		targets.removeAllElements();
		if (anim != null) {
			anim.release();
			anim = null;
		}
		skill = null;
		itemTarget = null;
		struck = false;
		phase = 0;
	}

	/**
	 * Acting lasts 10 frames and the blow lands at the 6th; a hit reaction lasts 6 frames.
	 */
	public void update() {
		if (phase == 1) {
			phaseTicks++;
			if (phaseTicks == 6) {
				struck = true;
			}
			if (phaseTicks >= 10) {
				phase = 0;
			}
		} else if (phase == 3) {
			if (++phaseTicks >= 6) {
				phase = 0;
			}
		} else {
			phaseTicks = 0;
		}
		if (dead) {
			phase = 4;
		}
		body.setIndex(phaseAnims[team][phase]);
		body.advance();
	}

	public void paint(Graphics g) {
		body.draw(g, x + BattleScreen.shakeOffsetX, y + BattleScreen.shakeOffsetY, 0);
		if (anim != null) {
			anim.anim.draw(g, x + BattleScreen.shakeOffsetX, y - 30 + BattleScreen.shakeOffsetY, 0);
		}
	}

	public void release() {
		SpriteCache.releaseSprite(bodyName);
		if (anim != null) {
			anim.release();
			anim = null;
		}
	}

	public int getHpBonus() {
		return getHealthBonus();
	}

	public int getMpBonus() {
		return getMoraleBonus();
	}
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
			UnitStats s = GameCanvas.loadCharacterStats(type,level,false);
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
			this.baseHp = s.values[1];
			this.baseMp = s.values[2];
		}
		else
		{
			// A type of -1 makes every bonus getter return 0 and keeps it from indexing
			// equippedItems.
			this.type = -1;
			EnemyRecord r = GameCanvas.loadEnemyRecord(level);
			this.name = r.title;
			// For record units the starting exp is the record's exp.
			this.exp = r.exp;
			this.baseAttack = r.values[1];
			this.baseDefense = r.values[2];
			this.attack = this.baseAttack;
			this.defense = this.baseDefense;
			this.baseSpeed = r.values[3];
			this.baseMorale = r.values[9];
			this.baseCost = r.values[11];
			this.baseMagic = r.values[13];
			this.level = r.level;
			this.baseHp = r.values[1];
			this.baseMp = r.values[2];
		}
		// a newly loaded level starts with full pools
		this.hp = this.baseHp + this.getHpBonus();
		this.mp = this.baseMp + this.getMpBonus();
		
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
