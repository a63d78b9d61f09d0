/*
 * Static helpers that scripts call to find named game data and act on global game state. resolve
 * checks the global settings table, then the scene's entries and globals. lookup falls back from
 * resolve to findItem, which scans four GameCanvas arrays in a fixed order and returns the first
 * match. expandBrackets uses resolve to substitute bracketed names in text. The remaining methods
 * change party membership, register area commands on a map or forward to GameCanvas.
 */
package unnamed;

public class GameLookup {
    /**
     * The search order is npcSprites, monsterDefs, eventDefs, then effectSprites, so a name
     * present in several arrays resolves to the earliest. Null slots are skipped, and the result
     * is null when nothing matches.
     */
    public static ItemData findItem(String name) {
        for (int i = 0; i < GameCanvas.npcSprites.length; ++i) {
            if (GameCanvas.npcSprites[i] != null && GameCanvas.npcSprites[i].name.equals(name)) {
                return GameCanvas.npcSprites[i];
            }
        }
        for (int i = 0; i < GameCanvas.monsterDefs.length; ++i) {
            if (GameCanvas.monsterDefs[i] != null && GameCanvas.monsterDefs[i].name.equals(name)) {
                return GameCanvas.monsterDefs[i];
            }
        }
        for (int i = 0; i < GameCanvas.eventDefs.length; ++i) {
            if (GameCanvas.eventDefs[i] != null && GameCanvas.eventDefs[i].name.equals(name)) {
                return GameCanvas.eventDefs[i];
            }
        }
        for (int i = 0; i < GameCanvas.effectSprites.length; ++i) {
            if (GameCanvas.effectSprites[i] != null && GameCanvas.effectSprites[i].name.equals(name)) {
                return GameCanvas.effectSprites[i];
            }
        }
        
        return null;
    }
    
    /**
     * Unlike findItem, slots are not checked for null, so every entry of tasks must be set before
     * this runs.
     */
    public static Task findTask(String name) {
        for (int i = 0; i < GameCanvas.tasks.length; ++i) {
            if (GameCanvas.tasks[i].name.equals(name)) {
                return GameCanvas.tasks[i];
            }
        }
        return null;
    }
    
    /**
     * Only the upper bound is checked, so id must not be negative.
     */
    public static Task getTask(int id) {
        if (id < GameCanvas.tasks.length) {
            return GameCanvas.tasks[id];
        }
        return null;
    }
    
    public static Setting findEntry(String name) {
        return (Setting) GameCanvas.settingsTable.get(name);
    }
    
    /**
     * The global settings table takes precedence over the scene's entries and globals; without a
     * scene only the table is searched.
     */
    protected static Setting resolve(Scene script, String name) {
        Setting entry = findEntry(name);
        if (entry == null && script != null) {
            entry = searchList(script, name);
        }
        return entry;
    }
    
    /**
     * Scene entries are searched before globals, so an entry shadows a global of the same name.
     */
    protected static Setting searchList(Scene script, String name) {
        for (int i = 0; i < script.entries.size(); ++i) {
            if (((Setting)script.entries.elementAt(i)).name.equals(name)) {
                return (Setting)script.entries.elementAt(i);
            }
        }
        for (int i = 0; i < script.globals.size(); ++i) {
            if (((Setting)script.globals.elementAt(i)).name.equals(name)) {
                return (Setting)script.globals.elementAt(i);
            }
        }
        
        return null;
    }
    
    public static Describable lookup(Scene script, String name) {
        Describable obj = resolve(script, name);
        if (obj == null) {
            obj = findItem(name);
        }
        return obj;
    }
    
    // Replaces every [name] in the text with the resolved entry's value; an unknown name stays as
    // written.
    public static String expandBrackets(Scene script, String text) {
        // 91 is the code of '['. Text without one is returned unchanged.
        if (text.indexOf(91) == -1) {
            return text;
        }
        StringBuffer sOut = new StringBuffer();
        int bi = 0;
        int ei = 0;
        sOut.append(text.substring(0, text.indexOf(91)));
        bi = text.indexOf(91);
        // Example: "Hi [a] and [b]!" with a resolving to X and b unknown. "Hi " is copied first.
        // At the first ']' X is appended, and at the second '[' the text " and " is copied. At the
        // last ']' the unknown "[b]" is appended as written, and the step below adds "!". The
        // result is "Hi X and [b]!".
        for (int i = bi + 1; i < text.length(); ++i) {
            if (text.charAt(i) == ']') {
                ei = i;
                Setting entry = resolve(script, text.substring(bi + 1, ei));
                if (entry == null) {
                    sOut.append(text.substring(bi, ei + 1));
                } else {
                    sOut.append(entry.refresh());
                }
            }
            if (text.charAt(i) == '[') {
                bi = i;
                sOut.append(text.substring(ei + 1, bi));
            }
        }
        // The loop copies only the text between a ']' and the next '['. The text after the last
        // ']' is appended here, once.
        sOut.append(text.substring(text.lastIndexOf(']') + 1));
        
        return sOut.toString();
    }
    
    public static void noopThree(GameCanvas canvas, int first, int second, int third) {
    }
    
    public static void checkPrefix(Scene script, String name, String[] args) {
        boolean isDead = true;
        for (int i = 0; i < ColorPalette.colorCodes.length; ++i) {
            if (name.charAt(0) == ColorPalette.colorCodes[i]) {
                isDead = false;
                break;
            }
        }
        if (isDead) {
            new StringBuffer().append('D').append(name).toString();
        }
    }
    
    /**
     * Loads the script for the actor found by ownerId, then builds a Command over the w-by-h area
     * at x, y and appends it to the map's events. onetime is passed both to ScriptRunner.load and
     * as the command's enabled state.
     */
    public static void addBlock(TileMap map, int x, int y, int w, int h, int collisionMode, boolean repeatable, String script, int ownerId, boolean onetime) {
        Actor owner = GameCanvas.findActor(ownerId);
        ScriptRunner.load(script, owner, onetime);
        Command command = new Command(repeatable, owner);
        command.script = script;
        command.setArea(map, x, y, w, h);
        command.setEnabled(onetime);
        command.setScriptType(collisionMode);
        map.events.addElement(command);
    }
    
    public static void noopOne(GameCanvas canvas, int v) {
    }
    
    public static void noopTwo(GameCanvas canvas, int v) {
    }
    
    /**
     * The newcomer is loaded at the integer average level of the characters already unlocked,
     * computed before id is marked. Example: levels 4 and 7 give 11 / 2 = 5. At least one
     * character must already be unlocked, since unlockedCount is the divisor.
     */
    public static void joinParty(GameCanvas canvas, int id) {
        int unlockedCount = 0;
        int avgLevel = 0;
        for (int i = 0; i < GameCanvas.charUnlocked.length; ++i) {
            if (GameCanvas.charUnlocked[i] == 1) {
                ++unlockedCount;
            }
        }
        for (int i = 0; i < GameCanvas.characters.length; ++i) {
            if (GameCanvas.charUnlocked[i] == 1) {
                avgLevel += GameCanvas.characters[i].level;
            }
        }
        GameCanvas.charUnlocked[id] = 1;
        GameCanvas.characters[id].loadUnit(id, avgLevel / unlockedCount);
    }
    
    public static void leaveParty(GameCanvas canvas, int id) {
        GameCanvas.charUnlocked[id] = 0;
    }
    
    public static void moveTo(Actor npc, int x, int y) {
        npc.setTarget(x, y);
    }
    
    public static void noopFour(TileMap map, int first, int second, int third) {
    }
    
    public static void noopState(GameCanvas canvas) {
    }
    
    public static void reset(GameCanvas canvas) {
        canvas.enterTitle();
        canvas.dirty = true;
    }
    
    public static void printBlank(GameCanvas canvas) {
        System.out.println("");
    }
    
    public static void setFlag(GameCanvas canvas, boolean enabled) {
        canvas.setBlackScreen(enabled);
    }
}
