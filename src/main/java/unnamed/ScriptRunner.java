/*
 * Loads compiled scene scripts from resources, caches them by file name, and steps every running
 * scene one op at a time. start() puts a scene into the static running list, and tick() walks that
 * list and calls execute(). execute() waits while the engine is busy, dispatches the op at the
 * scene's program counter to a handler, then advances the counter. Handlers read operands from the
 * scene, change variables, actors, tasks or the map, and may move the counter through jump(). The
 * running list, script cache and value stack are shared by all scenes, and the current actor is
 * whichever one the latest actor op selected.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Stack;
import java.util.Vector;

public class ScriptRunner implements OpTable {
    private GameCanvas engine;

    /**
     * Scenes stepped by tick(); start() adds a scene only when it is absent, and stop() removes
     * it.
     */
    public static Vector running = new Vector();
    /**
     * Shared by every scene: op 61 pushes a value, op 62 pops one into a new variable, and op 63
     * pops a jump target.
     */
    private Stack valueStack = new Stack();
    /**
     * Maps a file name with its .sc suffix to the loaded scene; reset() empties it.
     */
    private static Hashtable scriptCache = new Hashtable();

    /**
     * Recomputed on each tick(); true when a startup scene was in the running list during that
     * pass.
     */
    public boolean hasLayer = false;
    /**
     * Actor chosen by the latest actor op; op 24 hands it to addEvent().
     */
    public Actor current;
    /**
     * Opcode of the last op dispatched; a scene that waits or returns early leaves it unchanged.
     */
    public int lastOp;
    /**
     * Set by op 59; while true, every scene waits as long as the engine has messages.
     */
    boolean skipWhenBusy = false;
    /**
     * Maps a script direction 0 to 3 to the actor's direction code, e.g. 0 gives 2 and 3 gives 4.
     */
    int[] dirOrder = new int[]{2, 1, 3, 4};

    public ScriptRunner(GameCanvas engine) {
        this.engine = engine;
        this.registerNames();
    }

    /**
     * Gives each name in Strings.names that GameLookup.findEntry cannot find a global setting of
     * 0, so later lookups of these names resolve; names already found are left alone.
     */
    public void registerNames() {
        for (int i = 0; i < Strings.names.length; i++) {
            if (GameLookup.findEntry(Strings.names[i]) == null) {
                Setting setting = new Setting(Strings.names[i], 0);
                GameCanvas.settingsTable.put(Strings.names[i], setting);
            }
        }
    }

    /**
     * Only a scene not already running is activated and initialised, so a repeated start keeps its
     * progress; either way the game is marked inactive.
     */
    public static void start(Scene script) {
        if (!running.contains(script)) {
            script.active = true;
            script.init();
            running.addElement(script);
        }
        GameCanvas.gameActive = false;
    }

    /**
     * Removing the scene and clearing its variables ends it; tick() notices the removal and
     * adjusts its index.
     */
    public static synchronized void stop(Scene script) {
        running.removeElement(script);
        script.variables.removeAllElements();
    }

    /**
     * Drops the current actor and every cached scene so the next load() reads the resources again,
     * then stops all running scenes.
     */
    public void reset() {
        this.current = null;
        scriptCache.clear();
        // Walk backwards because stop() removes the script from the list.
        for (int i = running.size() - 1; i >= 0; i--) {
            stop((Scene) running.elementAt(i));
        }
        GameCanvas.gameActive = true;
    }

    /**
     * The suffix is added when absent, so town and town.sc share one cache entry; a cached scene
     * is returned as is, without the actor and repeat given here.
     */
    public static Scene load(String name, Actor actor, boolean repeat) {
        Scene script = null;
        if (!name.endsWith(".sc")) {
            name = new StringBuffer().append(name).append(".sc").toString();
        }
        if (scriptCache.containsKey(name)) {
            return (Scene) scriptCache.get(name);
        }
        try {
            script = new Scene(actor);
            // Any name containing s1.sc marks the startup scene that tick() reports through
            // hasLayer.
            if (name.indexOf("s1.sc") != -1) {
                script.isStartup = true;
            }
            script.repeat = repeat;
            DataInputStream stream = GameUtil.openResource(name);
            // Layout: a short op count, then per op a short opcode and its operands, then named
            // references, global stats and scene variables.
            short opCount = stream.readShort();
            script.opCount = opCount;
            script.opcodes = new short[opCount];
            script.intOperands = new int[opCount][];
            script.stringOperands = new String[opCount][];

            for (int index = 0; index < script.opCount; index++) {
                int slot = index;
                short opcode = stream.readShort();
                script.opcodes[slot] = opcode;
                // Operand counts come from per-opcode tables indexed by the opcode just read.
                int stringCount = stringCounts[opcode];
                int intCount = intCounts[opcode];
                // A count of -1 means the count is stored in the stream.
                if (stringCount == -1) {
                    stringCount = stream.readInt();
                }
                script.stringOperands[slot] = new String[stringCount];
                if (intCount == -1) {
                    intCount = stream.readInt();
                }
                script.intOperands[slot] = new int[intCount];
                // readOperands fills the arrays just sized, strings first and then ints.
                readOperands(script, slot, stream);
            }

            // Named references are keyed by name, so a repeated name keeps the last one read.
            int refCount = stream.readShort();
            for (int index = 0; index < refCount; index++) {
                String refName = stream.readUTF();
                byte refCountValue = stream.readByte();
                short refId = stream.readShort();
                script.namedRefs.put(refName, new NamedRef(refName, refCountValue, refId));
            }
            // Stats go into the global settings table, replacing any setting of that name, and
            // into the scene's variables; stop() empties the scene's list but leaves the global
            // entry.
            int statCount = stream.readShort();
            for (int index = 0; index < statCount; index++) {
                String statName = stream.readUTF();
                int statValue = stream.readInt();
                Setting stat = new Setting(statName, statValue);
                GameCanvas.settingsTable.put(statName, stat);
                script.variables.addElement(stat);
            }
            // These variables belong to the scene only and are not put in the global table.
            int varCount = stream.readShort();
            for (int index = 0; index < varCount; index++) {
                String varName = stream.readUTF();
                int varValue = stream.readInt();
                Setting stat = new Setting(varName, varValue);
                script.variables.addElement(stat);
            }
            stream.close();
            Object data = null;
            // Only a fully read scene reaches the cache.
            scriptCache.put(name, script);
            return script;
        } catch (IOException e) {
            e.printStackTrace();
            return script;
        }
    }

    /**
     * Reads as many UTF strings and ints as the operand arrays at this index were sized for.
     */
    private static void readOperands(Scene script, int index, DataInputStream stream) throws IOException {
        for (int i = 0; i < script.stringOperands[index].length; i++) {
            script.stringOperands[index][i] = stream.readUTF();
        }
        for (int i = 0; i < script.intOperands[index].length; i++) {
            script.intOperands[index][i] = stream.readInt();
        }
    }

    /**
     * Runs one execute() per running scene in list order; gameActive starts true and any active
     * scene sets it false.
     */
    public void tick() {
        this.hasLayer = false;
        GameCanvas.gameActive = true;
        for (int i = 0; i < running.size(); i++) {
            Scene script = (Scene) running.elementAt(i);
            this.execute(script);
            if (script.isStartup) {
                this.hasLayer = true;
            }
            // A script that stopped has left the list, and the next one has taken its index.
            if (!running.contains(script)) {
                i--;
            }
        }
    }

    /**
     * Runs the op at pc unless the scene is finished or something blocks it; a blocked op returns
     * without advancing pc and is retried on the next tick. An inactive scene is stopped here, so
     * scenes deactivated by ops 52 or 63 leave the list on their next pass.
     */
    private void execute(Scene script) {
        if (script.active) {
            GameCanvas.gameActive = false;
            // Once pc reaches the last op slot the scene is deactivated without dispatching it;
            // e.g. with opCount 5, ops 0 to 3 run.
            if (script.pc >= script.opCount - 1) {
                script.active = false;
                return;
            }
            script.active = true;
            // While a delay set by op 13 has not reached its deadline, the scene waits.
            if (script.timer != null && script.timer.done) {
                if (System.currentTimeMillis() <= script.timer.deadline) {
                    return;
                }
                script.timer.done = true;
            }
            // The checks run in this order and each one just returns, so waiting never consumes an
            // op.
            if (this.skipWhenBusy && this.engine.hasMessages()) {
                return;
            } else if (this.engine.inBattle || GameCanvas.flashActive || this.engine.slideActive || this.engine.fading) {
                return;
            } else if (!script.silent && (this.engine.dialogOpen || this.engine.hasTitleImage())) {
                return;
            } else {
                short opcode = script.opcodes[script.pc];
                switch (opcode) {
                    case 0:
                        this.setVar(script);
                        break;
                    case 1:
                        this.jumpIfNotEqual(script);
                        break;
                    case 2:
                        this.jumpIfLessEq(script);
                        break;
                    case 3:
                        this.jumpIfGreaterEq(script);
                        break;
                    case 4:
                        this.evaluateExpr(script);
                        break;
                    case 5:
                        this.placeCentered(script);
                        break;
                    case 6:
                        this.setFrame(script);
                        break;
                    case 7:
                        this.faceOrSetSpeed(script);
                        break;
                    case 8:
                        this.placeAt(script);
                        break;
                    case 9:
                        this.loadMap(script);
                        break;
                    case 10:
                        this.engine.stopEffects();
                        break;
                    case 11:
                    case 12:
                    case 16:
                    case 17:
                    case 18:
                    case 19:
                    case 25:
                    case 29:
                    case 36:
                    case 38:
                    case 40:
                    case 41:
                    case 45:
                    case 53:
                    case 57:
                    case 70:
                    // These opcodes, and any unknown one, do nothing but still advance pc.
                    default:
                        break;
                    case 13:
                        this.delayTimer(script);
                        break;
                    case 14:
                        this.jumpTo(script);
                        break;
                    case 15:
                        this.callFunction(script);
                        break;
                    case 20:
                        this.claimTask(script);
                        break;
                    case 21:
                        this.completeTask(script);
                        break;
                    case 22:
                        this.noOpHold(script);
                        break;
                    case 23:
                        this.placeTile(script);
                        break;
                    case 24:
                        this.addEvent(this.current, script);
                        break;
                    case 26:
                        this.noOpHoldTwo(script);
                        break;
                    case 27:
                        this.showDialog(script);
                        break;
                    case 28:
                        this.setZOrder(script);
                        break;
                    case 30:
                        this.setRandomVar(script);
                        break;
                    case 31:
                        this.joinParty(script);
                        break;
                    case 32:
                        this.leaveParty(script);
                        break;
                    case 33:
                        GameLookup.noopTwo(this.engine, -1);
                        break;
                    case 34: {
                        int slot = script.argInt(0);
                        GameLookup.noopOne(this.engine, slot);
                        break;
                    }
                    case 35:
                        this.showBubble(script);
                        break;
                    case 37:
                        this.startScroll(script);
                        break;
                    case 39:
                        this.ignoreThree(script);
                        break;
                    case 42: {
                        int slot = script.argInt(0);
                        // Any nonzero second operand shows the actor; zero hides it.
                        boolean visible = script.argInt(1) != 0;
                        GameCanvas.findActor(slot).setVisible(visible);
                        break;
                    }
                    case 43: {
                        int slot = script.argInt(0);
                        this.engine.startMoveTo(slot);
                        break;
                    }
                    case 44:
                        this.ignoreTwo(script);
                        break;
                    case 46:
                        this.clearAt(script);
                        break;
                    case 47:
                        this.abandonTask(script);
                        break;
                    case 48:
                        this.ignoreOne(script);
                        break;
                    case 49:
                        // One flag sets both, so a silent scene also runs its ops back to back
                        // within one tick.
                        boolean silent = script.argInt(0) != 0;
                        script.repeat = silent;
                        script.silent = silent;
                        break;
                    case 50:
                        this.applyThree(script);
                        break;
                    case 51:
                        this.ignoreString(script);
                        break;
                    case 52:
                        // Returns before pc++ so the scene does not advance; the next execute()
                        // stops it.
                        script.active = false;
                        return;
                    case 54:
                        GameLookup.reset(this.engine);
                        break;
                    case 55:
                        GameLookup.printBlank(this.engine);
                        break;
                    case 56:
                        GameLookup.noopState(this.engine);
                        break;
                    case 58:
                        boolean active = script.argInt(0) != 0;
                        GameLookup.setFlag(this.engine, active);
                        break;
                    case 59:
                        this.spawnObject(script);
                        break;
                    case 60:
                        this.setLocalVar(script);
                        break;
                    case 61:
                        // Pushes the operand as a number when it parses, otherwise the value of
                        // the variable it names.
                        String valueText = script.argStr(0);
                        int value = 0;
                        try {
                            value = Integer.parseInt(valueText);
                        } catch (Exception e) {
                            value = GameLookup.resolve(script, valueText).refresh();
                        }
                        this.valueStack.push(new Integer(value));
                        break;
                    case 62:
                        String varName = script.argStr(0);
                        // Pops what op 61 pushed, which may come from another scene since the
                        // stack is shared.
                        int pushedValue = ((Integer) this.valueStack.pop()).intValue();
                        Setting setting = new Setting(varName, pushedValue);
                        script.localVars.addElement(setting);
                        script.variables.addElement(setting);
                        break;
                    case 63:
                        // With nothing on the stack the scene ends; otherwise it is suspended and
                        // resumes at the popped index.
                        if (this.valueStack.isEmpty()) {
                            script.active = false;
                        } else {
                            script.suspend();
                            int target = ((Integer) this.valueStack.pop()).intValue();
                            this.jump(script, target);
                        }
                        break;
                    case 64:
                        this.noOp(script);
                        break;
                    case 65:
                        this.applyValue(script);
                        break;
                    case 66:
                        script.reset();
                        break;
                    case 67:
                        String key = script.argStr(0);
                        GameCanvas.settingsTable.remove(key);
                        break;
                    case 68:
                        int frames = script.argInt(0);
                        int amount = script.argInt(1);
                        this.engine.startShake(frames, amount);
                        break;
                    case 69: {
                        int slot = script.argInt(0);
                        // The colour parts are hex strings, e.g. ff gives 255; argInt(0) and
                        // argStr(0) are separate operands.
                        int red = Integer.parseInt(script.argStr(0), 16);
                        int green = Integer.parseInt(script.argStr(1), 16);
                        this.engine.startFlash(slot, red, green);
                        break;
                    }
                    case 71:
                        this.runScreenOp(script);
                }
                // pc++ follows every handler, which is why jump() stores target - 1.
                this.lastOp = opcode;
                script.pc++;
                // A repeating scene runs its next op in this same tick by recursion, until an op
                // blocks, ends or stops it.
                if (script.repeat) {
                    this.execute(script);
                }
            }
        } else {
            stop(script);
        }
    }

    /**
     * The first int operand picks the screen op and the string operands supply its data; an
     * unknown type does nothing.
     */
    private void runScreenOp(Scene script) {
        int type = script.argInt(0);
        switch (type) {
            case 0:
                this.engine.showDialog(0, script.argStr(0), script.argStr(1));
                break;
            case 1:
                this.engine.showDialog(script.argStr(0), script.argStr(1), script.argStr(2));
                break;
            case 2:
                this.engine.showTitleImage(script.argStr(0));
                break;
            case 3:
                int[] viewport = new int[4];
                for (int i = 0; i < viewport.length; i++) {
                    viewport[i] = Integer.parseInt(script.argStr(i));
                }
                this.engine.setViewport(viewport);
                break;
            case 4:
                // Example: text 1 gives dark true and mode 1, text 0 gives false and 0, and any
                // other text gives false and 1.
                boolean darkMode = script.argStr(0).equals("1");
                int lightMode = script.argStr(0).equals("0") ? 0 : 1;
                this.engine.setLightMode(darkMode, lightMode);
                break;
            case 6:
                this.engine.openEquipMenu();
        }
    }

    /**
     * Writes the player's direction for the given slot into the value named by the string operand.
     */
    private void applyValue(Scene script) {
        int slot = script.argInt(0);
        String key = script.argStr(0);
        int direction = GameCanvas.player.getDirection(slot);
        Describable desc = GameLookup.searchList(script, key);
        desc.setValue(direction);
    }

    private void noOp(Scene script) {
    }

    private void ignoreString(Scene script) {
        String unused = script.argStr(0);
    }

    private void applyThree(Scene script) {
        int unusedParam1 = script.argInt(0);
        int unusedParam2 = script.argInt(1);
        int unusedParam3 = script.argInt(2);
        GameLookup.noopThree(this.engine, unusedParam1, unusedParam2, unusedParam3);
    }

    private void ignoreOne(Scene script) {
        int unused = script.argInt(0);
    }

    private void ignoreTwo(Scene script) {
        int unusedParam1 = script.argInt(0);
        int unusedParam2 = script.argInt(1);
    }

    private void ignoreThree(Scene script) {
        int unusedParam1 = script.argInt(0);
        int unusedParam2 = script.argInt(1);
        boolean unusedParam3 = script.argInt(2) != 0;
    }

    /**
     * Creates a timed animation at the given position and frame and appends it to the engine's
     * animation list; its fifth int also sets the runner-wide skipWhenBusy flag.
     */
    private void spawnObject(Scene script) {
        String resourceName = script.argStr(0);
        int cycles = script.argInt(0);
        int x = script.argInt(1);
        int y = script.argInt(2);
        int frameId = script.argInt(3);
        this.skipWhenBusy = script.argInt(4) != 0;
        TimedAnim obj = new TimedAnim(resourceName, cycles);
        obj.setPosition(x, y);
        obj.setFrame(frameId, 0);
        GameCanvas.animations.addElement(obj);
    }

    private void startScroll(Scene script) {
        int speed = script.argInt(0);
        // Int operand 0 is the speed and the rest form the path; e.g. 2, 10, 20, 30 gives speed 2
        // and path 10, 20, 30.
        int[] path = new int[script.intOperands[script.pc].length - 1];
        for (int i = 0; i < path.length; i++) {
            path[i] = script.argInt(i + 1);
        }
        this.engine.startScroll(speed, path);
    }

    private void showBubble(Scene script) {
        String resourceName = script.argStr(0);
        this.engine.showBubble(resourceName, 0, 0, 0, true);
    }

    private void joinParty(Scene script) {
        int id = script.argInt(0);
        GameLookup.joinParty(this.engine, id);
    }

    private void leaveParty(Scene script) {
        int id = script.argInt(0);
        GameLookup.leaveParty(this.engine, id);
    }

    /**
     * Picks a value between low and high with GameUtil.randInt; a name that resolves to nothing
     * gets a fresh setting of that name.
     */
    private void setRandomVar(Scene script) {
        String varName = script.argStr(0);
        int low = script.argInt(0);
        int high = script.argInt(1);
        Setting setting = GameLookup.resolve(script, varName);
        if (setting == null) {
            setting = new Setting(varName, 0);
        }
        int value = GameUtil.randInt(low, high);
        setting.setValue(value);
    }

    private void evaluateExpr(Scene script) {
        evaluate(script, script.stringOperands[script.pc]);
    }

    // The first operand names the target; the rest is a postfix expression.
    private static void evaluate(Scene script, String[] postfix) {
        Stack stack = new Stack();
        Describable lhs = GameLookup.lookup(script, postfix[0]);
        // Example: operands hp, hp, 10, +, 2, * with hp at 5 push 15, then 2, then 30, so hp
        // becomes 30.
        for (int i = 1; i < postfix.length; i++) {
            String value = postfix[i];
            if (isOperator(value)) {
                // The right operand is on top, so it is popped first; this makes 8 4 - give 4, not
                // -4.
                int y = resolveValue(script, (String) stack.pop());
                int x = resolveValue(script, (String) stack.pop());
                int result = calc(x, y, value);
                stack.push(new Integer(result).toString());
            } else {
                stack.push(value);
            }
        }
        // The last value on the stack is the result; a lone operand is just resolved and stored.
        String finalVal = (String) stack.pop();
        lhs.setValue(resolveValue(script, finalVal));
    }

    /**
     * A value beginning with a digit is a literal; any other resolves as a variable, then as an
     * item's level, and falls back to 0.
     */
    private static int resolveValue(Scene script, String value) {
        if (Character.isDigit(value.charAt(0))) {
            return Integer.parseInt(value);
        } else {
            Setting setting = GameLookup.resolve(script, value);
            if (setting != null) {
                return setting.refresh();
            } else {
                ItemData item = GameLookup.findItem(value);
                return item != null ? item.getLevel() : 0;
            }
        }
    }

    /**
     * Any operator other than +, - and * divides, truncating toward zero, e.g. 7 / 2 gives 3; a
     * zero divisor throws ArithmeticException.
     */
    private static int calc(int x, int y, String operator) {
        if (operator.equals("+")) {
            return x + y;
        } else if (operator.equals("-")) {
            return x - y;
        } else {
            return operator.equals("*") ? x * y : x / y;
        }
    }

    private static boolean isOperator(String value) {
        return value.equals("+") || value.equals("-") || value.equals("*") || value.equals("/");
    }

    /**
     * A name with no variable yet becomes a new global setting; otherwise the setting resolve()
     * found is updated.
     */
    private void setVar(Scene script) {
        String varName = script.argStr(0);
        int value = script.argInt(0);
        Setting setting = GameLookup.resolve(script, varName);
        if (setting == null) {
            setting = new Setting(varName, value);
            GameCanvas.settingsTable.put(varName, setting);
        } else {
            setting.setValue(value);
        }
    }

    /**
     * Unlike setVar, a new variable goes into this scene's local list, not the global table.
     */
    private void setLocalVar(Scene script) {
        String varName = script.argStr(0);
        int value = script.argInt(0);
        Setting setting = script.findVar(varName);
        if (setting == null) {
            setting = new Setting(varName, value);
            script.localVars.addElement(setting);
        } else {
            setting.setValue(value);
        }
    }

    private void completeTask(Scene script) {
        int slot = script.argInt(0);
        Task task = GameLookup.getTask(slot);
        if (task != null) {
            task.complete();
        }
    }

    private void abandonTask(Scene script) {
        int slot = script.argInt(0);
        Task task = GameLookup.getTask(slot);
        if (task != null) {
            task.abandon();
        }
    }

    private void jumpTo(Scene script) {
        int target = script.argInt(0);
        jump(script, target);
    }

    // The program counter is advanced after each op, so store target - 1.
    private void jump(Scene script, int target) {
        // Example: target 7 stores 6, and the pc++ in execute() makes op 7 the next one run.
        script.pc = target - 1;
    }

    /**
     * Compares against the first of a variable, an item's level or a task's state that the name
     * finds; when the name finds none of them the jump is taken anyway.
     */
    private void jumpIfLessEq(Scene script) {
        String name = script.argStr(0);
        int value = script.argInt(0);
        int target = script.argInt(1);
        Setting setting = GameLookup.resolve(script, name);
        if (setting != null) {
            if (setting.refresh() <= value) {
                jump(script, target);
            }
        } else {
            ItemData item = GameLookup.findItem(name);
            if (item != null) {
                if (item.getLevel() <= value) {
                    jump(script, target);
                }
            } else {
                Task task = GameLookup.findTask(name);
                if (task != null) {
                    if (task.state <= value) {
                        jump(script, target);
                    }
                } else {
                    jump(script, target);
                }
            }
        }
    }

    /**
     * Same lookup as jumpIfLessEq; e.g. gold at 5 compared with 5 falls through, while gold at 4
     * jumps.
     */
    private void jumpIfNotEqual(Scene script) {
        String name = script.argStr(0);
        int value = script.argInt(0);
        int target = script.argInt(1);
        Setting setting = GameLookup.resolve(script, name);
        if (setting != null) {
            if (setting.refresh() != value) {
                jump(script, target);
            }
        } else {
            ItemData item = GameLookup.findItem(name);
            if (item != null) {
                if (item.getLevel() != value) {
                    jump(script, target);
                }
            } else {
                Task task = GameLookup.findTask(name);
                if (task != null) {
                    if (task.state != value) {
                        jump(script, target);
                    }
                } else {
                    jump(script, target);
                }
            }
        }
    }

    /**
     * Same lookup as jumpIfLessEq, jumping when the found value is at least the operand.
     */
    private void jumpIfGreaterEq(Scene script) {
        String name = script.argStr(0);
        int value = script.argInt(0);
        int target = script.argInt(1);
        Setting setting = GameLookup.resolve(script, name);
        if (setting != null) {
            if (setting.refresh() >= value) {
                jump(script, target);
            }
        } else {
            ItemData item = GameLookup.findItem(name);
            if (item != null) {
                if (item.getLevel() >= value) {
                    jump(script, target);
                }
            } else {
                Task task = GameLookup.findTask(name);
                if (task != null) {
                    if (task.state >= value) {
                        jump(script, target);
                    }
                } else {
                    jump(script, target);
                }
            }
        }
    }

    /**
     * Reads the three ints straight from the current op's operands and hands them with the map to
     * GameLookup.noopFour.
     */
    private void placeTile(Scene script) {
        int layer = script.intOperands[script.pc][0];
        int col = script.intOperands[script.pc][1];
        int row = script.intOperands[script.pc][2];
        GameLookup.noopFour(GameCanvas.map, layer, col, row);
    }

    /**
     * Int operands are type, column, row, width, height, repeatable, owner and one-time; string 0
     * names the resource.
     */
    private void addEvent(Actor actor, Scene script) {
        int scriptType = script.argInt(0);
        int col = script.argInt(1);
        int row = script.argInt(2);
        int w = script.argInt(3);
        int h = script.argInt(4);
        // A position of -1 picks random tiles until a passable one is found.
        if (col == -1 || row == -1) {
            // Draws within the first half of each map dimension, e.g. 40 columns gives columns 0
            // to 19, and keeps drawing for as long as the drawn tile is impassable.
            col = GameUtil.nextPositive() % (TileMap.mapCols >> 1);
            for (row = GameUtil.nextPositive() % (TileMap.mapRows >> 1); !GameCanvas.map.isPassable(col, row); row = GameUtil.nextPositive() % (TileMap.mapRows >> 1)) {
                col = GameUtil.nextPositive() % (TileMap.mapCols >> 1);
            }
        }
        String resourceName = script.argStr(0);
        boolean repeatable = script.argInt(5) != 0;
        int ownerId = script.argInt(6);
        boolean onetime = script.argInt(7) != 0;
        GameLookup.addBlock(GameCanvas.map, col, row, w, h, scriptType, repeatable, resourceName, ownerId, onetime);
    }

    /**
     * Opens the dialog and stops the scene at once, removing it from the running list and clearing
     * its variables.
     */
    private void showDialog(Scene script) {
        String messageName = script.argStr(0);
        int bgAnim = script.argInt(0);
        int portraitAnim = script.argInt(1);
        this.engine.showDialogRow(messageName, bgAnim, portraitAnim, -1);
        stop(script);
    }

    /**
     * Selects the actor in the given slot as current, then gives it a fixed direction and an
     * animation speed.
     */
    private void setFrame(Scene script) {
        int slot = script.argInt(0);
        this.current = GameCanvas.findActor(slot);
        this.current.setFixedDir(script.argInt(1));
        this.current.animSpeed = script.argInt(2);
    }

    private void noOpHold(Scene script) {
    }

    /**
     * Sets a deadline ms from now on the scene's timer so execute() waits for it; a scene without
     * a timer gets no delay.
     */
    private void delayTimer(Scene script) {
        int ms = script.argInt(0);
        long deadline = System.currentTimeMillis() + ms;
        if (script.timer != null) {
            script.timer.done = true;
            script.timer.deadline = deadline;
        }
    }

    /**
     * Only a task still in state 0 is claimed, so a repeated claim changes nothing.
     */
    private void claimTask(Scene script) {
        int slot = script.argInt(0);
        Task task = GameLookup.getTask(slot);
        if (task.state == 0) {
            task.claim();
        }
    }

    /**
     * A second operand of 8 or more is a speed; below that it is a direction mapped through
     * dirOrder, and mode is reset to 0.
     */
    private void faceOrSetSpeed(Scene script) {
        int slot = script.argInt(0);
        this.current = GameCanvas.findActor(slot);
        if (script.argInt(1) >= 8) {
            this.current.setSpeed(script.argInt(1));
        } else {
            this.current.lastDir = this.dirOrder[script.argInt(1)];
            this.current.mode = 0;
        }
    }

    private void setZOrder(Scene script) {
        int slot = script.argInt(0);
        this.current = GameCanvas.findActor(slot);
        this.current.zOrder = script.argInt(1);
    }

    /**
     * Adds half a tile to put the actor at the centre of the tile whose corner is given; when the
     * actor's kind is 0 it is the player and the map view re-renders around it.
     */
    private void placeCentered(Scene script) {
        int layer = script.argInt(0);
        this.current = GameCanvas.findActor(layer);
        int x = script.argInt(1) + TileMap.tileWidth / 2;
        int y = script.argInt(2) + TileMap.tileHeight / 2;
        this.current.setPosition(x, y);
        if (this.current.kind == 0) {
            Player player = (Player) this.current;
            GameCanvas.map.renderView(player);
        }
    }

    private void noOpHoldTwo(Scene script) {
    }

    /**
     * The map and stage numbers are set before changeMap so the change sees them.
     */
    private void loadMap(Scene script) {
        String mapName = script.argStr(0);
        this.engine.mapNumber = script.argInt(0);
        this.engine.stageIndex = script.argInt(1);
        this.engine.changeMap(mapName);
    }

    /**
     * String operand 0 names the function and the rest are its arguments; e.g. name, a, b gives
     * args a, b.
     */
    private void callFunction(Scene script) {
        String name = script.argStr(0);
        String[] args = new String[script.stringOperands[script.pc].length - 1];
        for (int i = 0; i < args.length; i++) {
            args[i] = script.argStr(1 + i);
        }
        GameLookup.checkPrefix(script, name, args);
    }

    /**
     * Pixel operands become tiles by dividing by 16, e.g. 40, 33 gives tile 2, 2; pathing is then
     * turned on, where clearAt turns it off.
     */
    private void placeAt(Scene script) {
        int slot = script.argInt(0);
        this.current = GameCanvas.findActor(slot);
        int col = script.argInt(1) / 16;
        int row = script.argInt(2) / 16;
        GameLookup.moveTo(this.current, col, row);
        this.current.pathing = true;
    }

    /**
     * Same move as placeAt, but leaves pathing off.
     */
    private void clearAt(Scene script) {
        int slot = script.argInt(0);
        this.current = GameCanvas.findActor(slot);
        int col = script.argInt(1) / 16;
        int row = script.argInt(2) / 16;
        GameLookup.moveTo(this.current, col, row);
        this.current.pathing = false;
    }
}
