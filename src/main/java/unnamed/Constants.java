/*
 * Holds static switches and string tags that other code reads by name. None of them are final, so
 * any class can change them at run time.
 */
package unnamed;

public class Constants {
    public static boolean debug = false;
    public static boolean verbose = false;
    public static boolean soundOn = true;
    public static String emoTag = "emo";
    public static String taskTag = "task";
    public static String fireTag = "fire";
    public static String initTag = "init";
    public static String mapTag = "Map01";
    public static String nxzTag = "Nxz";
    public static String magicTag = "Magic";
    public static String itemTag = "Item";
    public static String bufTag = "Buf";
    public static String missionTag = "Mission";
    public static String npcTag = "Npc";
    public static String enemyTag = "Enemy";
    public static String boxTag = "Box";
}
