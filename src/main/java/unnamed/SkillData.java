/*
 * Holds one skill's numbers and texts in public fields, which the constructor fills in one pass,
 * plus a use counter that starts at zero and two static label tables. toString builds a short
 * label from the name and the two targeting flags. Nothing here checks or limits the stored
 * values.
 */
package unnamed;

public class SkillData {

    public int typeCode;
    public int subType;
    public String name;
    public int baseDamage;
    public int baseHeal;
    public int range;
    public int cooldown;
    public int duration;
    public int energyCost;
    public boolean targetsEnemy; // true=对敌, false=对己
    public boolean isAreaWide; // true=全体, false=单体
    public int sortOrder;
    public String description;
    public String iconName;
    public int power;
    public int speed;
    public int accuracy;
    public int hitPoints;
    public int manaCost;
    public int spawnWeight;
    public int minValue;
    public int maxValue;
    public String soundName;
    public static final String[] effectNames = {
            "\u4f24\u5bb3",
            "\u56de\u590d"
    };
    public static final String[] modeNames = {
            "\u77ac\u53d1",
            "\u8eab\u4f53",
            "\u5168\u5c4f",
            "\u98de\u884c"
    };
    /**
     * Not among the constructor parameters, so every new instance starts at 0.
     */
    public int usageCount = 0;

    /**
     * Parameter order differs from field order: description comes right after name. The parameters
     * rate, hitpoints, mana, min, max, icon and sound fill spawnWeight, hitPoints, manaCost,
     * minValue, maxValue, iconName and soundName. No argument is checked, so nulls and negative
     * values are stored as given.
     */
    public SkillData(int typeCode, int subType, String name, String description, int baseDamage, int baseHeal,
            int range,
            int cooldown, int duration, int energyCost, boolean targetsEnemy, boolean isAreaWide, int power, int speed,
            int accuracy, int sortOrder, int rate, int hitpoints, int mana, int min, int max, String icon,
            String sound) {
        this.typeCode = typeCode;
        this.subType = subType;
        this.name = name;
        this.description = description;
        this.baseDamage = baseDamage;
        this.baseHeal = baseHeal;
        this.range = range;
        this.cooldown = cooldown;
        this.duration = duration;
        this.energyCost = energyCost;
        this.targetsEnemy = targetsEnemy;
        this.isAreaWide = isAreaWide;
        this.power = power;
        this.speed = speed;
        this.accuracy = accuracy;
        this.sortOrder = sortOrder;
        this.spawnWeight = rate;
        this.hitPoints = hitpoints;
        this.manaCost = mana;
        this.minValue = min;
        this.maxValue = max;
        this.iconName = icon;
        this.soundName = sound;
    }

    /**
     * Appends a space and one of two labels chosen by targetsEnemy, then a space and one of two
     * labels chosen by isAreaWide. A null name is appended as the text "null".
     */
    public String toString() {
        return new StringBuffer().append(name).append(targetsEnemy
                        ? " \u5bf9\u654c"
                        : " \u5bf9\u5df1")
                .append(isAreaWide
                        ? " \u5168\u4f53"
                        : " \u5355\u4f53").toString();
    }
}
