package unnamed;

/**
 * A search node of PathFinder. cost is the steps walked so far plus the straight distance left to
 * PathFinder's target, so the cheapest node is the most promising one.
 */
public class PathNode {
	public int x;
	public int y;
	public int cost;
	public PathNode parent;
	public PathNode next;

	public PathNode() {
	}

	public PathNode(int x, int y, PathNode parent) {
		this.x = x;
		this.y = y;
		this.parent = parent;
		// Example: a node 3 steps from the start and 4 from the target has cost 7, and its child
		// one step nearer has 4 + 3 + 1, also 8 minus the 1 it gained.
		cost = distance(x, y);
		if (parent != null) {
			// the parent's walked steps are its cost less its own distance
			cost += parent.cost - distance(parent.x, parent.y) + 1;
		}
	}

	private static int distance(int x, int y) {
		return Math.abs(PathFinder.targetX - x) + Math.abs(PathFinder.targetY - y);
	}
}
