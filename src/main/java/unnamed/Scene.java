package unnamed;

import java.util.Hashtable;
import java.util.Vector;

/**
 * A loaded ".sc" script and its run state; ScriptRunner executes it one op at a time.
 */
public class Scene {
	public Actor actor;
	public boolean active;
	public int pc;
	public int opCount;
	public short[] opcodes;
	public int[][] intOperands;
	public String[][] stringOperands;
	public Hashtable namedRefs = new Hashtable();
	/**
	 * The stats the script loaded and the values it popped; searched by name as its entries.
	 */
	public Vector variables = new Vector();
	/**
	 * This is the same Vector as variables, not a copy, so a change through either name shows in
	 * both.
	 */
	public Vector entries = variables;
	/**
	 * The variables of the current call; searched by name as its globals.
	 */
	public Vector localVars = new Vector();
	/**
	 * This is the same Vector as localVars, so init and suspend also empty globals.
	 */
	public Vector globals = localVars;
	public boolean repeat;
	public boolean silent;
	public boolean isStartup;
	public AnimState timer;

	public Scene(Actor actor) {
		this.actor = actor;
	}

	/**
	 * Starts the script from its first op with a fresh timer and no call variables.
	 */
	public void init() {
		pc = 0;
		timer = new AnimState();
		localVars.removeAllElements();
	}

	/**
	 * Restarts from the first op; ScriptRunner advances pc after this op.
	 */
	public void reset() {
		pc = -1;
	}

	/**
	 * Leaves the current call, dropping its variables.
	 */
	public void suspend() {
		localVars.removeAllElements();
	}

	/**
	 * Searches only the current call's variables. On duplicate names the first one wins; an absent
	 * name gives null.
	 */
	public Setting findVar(String name) {
		for (int i = 0; i < localVars.size(); i++) {
			Setting stat = (Setting) localVars.elementAt(i);
			if (stat.name.equals(name)) {
				return stat;
			}
		}
		return null;
	}

	/**
	 * Reads operand i of the op at pc. After reset pc is -1, and this throws until pc is advanced.
	 */
	public int argInt(int i) {
		return intOperands[pc][i];
	}

	public String argStr(int i) {
		return stringOperands[pc][i];
	}
}
