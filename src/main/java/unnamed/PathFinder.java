/*
 * Searches a four-way tile path from an actor's tile to its target tile and reports it through
 * setPath, pathFound and pathReady. The open and closed lists are singly linked chains behind
 * static head nodes, shared by every instance, so one search must finish before another starts.
 * Each step takes the cheapest open node, moves it to the closed list and opens its passable,
 * unseen neighbours with it as parent.
 */
package unnamed;

import java.util.Vector;

public class PathFinder {
	protected static int targetX;
	protected static int targetY;
	private final static int[] DX = {0,-1,0,1};
	private final static int[] DY = {-1,0,1,0};
	/**
	 * The head nodes carry no tile; each list's entries begin at next.
	 */
	private static PathNode openList = new PathNode();
	private static PathNode closedList = new PathNode();

	TileMap map;
	
	public PathFinder(TileMap map) {
		this.map = map;
	}
	
	/**
	 * Searches the actor's path at once; the map loop starts it walking once pathReady is set.
	 */
	public void register(Actor actor) {
		findPath(actor);
	}

	public void findPath(Actor actor) {
		int startX = actor.tileCols;
		int startY = actor.tileRows;
		int destX = actor.target.x;
		int destY = actor.target.y;
		PathFinder.targetX = destX;
		PathFinder.targetY = destY;
		PathFinder.openList.next = null;
		PathFinder.closedList.next = null;
		PathFinder.addNode(PathFinder.openList, new PathNode(startX, startY, null));
		// If we are already at the target, Trivial path
		if(startX==destX && startY==destY) {
			Vector vect = new Vector();
			vect.addElement(new Point(startX, startY));

			actor.setPath(vect);
			actor.pathFound = true;
			actor.pathReady = true;
			return;
		}

		PathNode current = null;
		while(PathFinder.openList.next!=null) {
			current = PathFinder.pollBest();
			// On reaching the target the loop leaves with current on it, so the path can be traced
			// back from there.
			if(current.x==PathFinder.targetX&&current.y==PathFinder.targetY)
				break;
			PathFinder.addNode(PathFinder.closedList, current);
			PathFinder.removeNode(PathFinder.openList, current);
			
			for(int i=0;i<4;i++) {
				int x = current.x+PathFinder.DX[i];
				int y = current.y+PathFinder.DY[i];
				if(x<0||x>=TileMap.mapCols||y<0||y>=TileMap.mapRows) continue;
				// A tile already opened or closed is not reparented, so each node keeps the first
				// parent that reached it.
				if(PathFinder.containsNode(x, y, PathFinder.openList))
						continue;
				else if(PathFinder.containsNode(x, y, PathFinder.closedList))
					continue;
				else if(!map.isPassable(x,y)) continue;
				else
					PathFinder.addNode(PathFinder.openList, new PathNode(x, y, current));
			}
		}
		// The open list ran out without reaching the target
		if(PathFinder.openList.next==null&&(current.x!=destX||current.y!=destY)) {
			actor.pathFound = false;
			actor.pathReady = true;
		}
		else {
			// Building return path
			Vector vect = new Vector();

			// Parents lead back to the start node, whose parent is null; inserting at index 0
			// makes the vector run from start to target.
			while(current!=null) {
				vect.insertElementAt(new Point(current.x, current.y), 0);
				current = current.parent;
			}
			actor.setPath(vect);
			actor.pathFound = true;
			actor.pathReady = true;
		}
		PathFinder.openList.next = null;
		PathFinder.closedList.next = null;
	}
	
	private static void addNode(PathNode l, PathNode n) {
		// Append the node at the end of the list
		while(l.next!=null) {
			l = l.next;
		}
		l.next = n;
	}
	
	private static void removeNode(PathNode l, PathNode n) {
		PathNode prev = l;
		l = l.next;
		while(l!=null) {
			if(l==n) {
				prev.next = l.next;
				l.next = null;
				return;
			}
			prev = l;
			l = l.next;
		}
	}
	
	private static boolean containsNode(int x, int y, PathNode l) {
		boolean state = false;
		l = l.next;
		while(l!=null) {
			if(l.x==x&&l.y==y) {
				state = true;
				break;
			}
			l = l.next;
		}
		return state;
	}
	
	private static PathNode pollBest() {
		PathNode best = PathFinder.openList.next;
		PathNode l = PathFinder.openList.next.next;
		while(l!=null) {
			// Only a strictly lower cost replaces best, so ties go to the earliest node in the
			// list.
			if(l.cost<best.cost)
				best = l;
			l = l.next;
		}
		return best;
	}

}
