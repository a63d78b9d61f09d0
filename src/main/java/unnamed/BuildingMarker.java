package unnamed;

/**
 * A building's marker on the map, drawn from the shared "M13" sheet with a 24 by 24 hit box.
 */
public class BuildingMarker extends Actor {
	int building;
	int stateId;
	boolean attacking = false;

	public BuildingMarker() {
		sprite = new AnimPlayer("M13");
		hitWidth = 24;
		hitHeight = 24;
	}

	public void updateState() {
		// When the state changes, the player is reset before it advances.
		if (currentState != getState())
			resetState();
		sprite.advance();
		// State 1 plays once, then holds on its last frame and deactivates the marker.
		if (stateId == 1 && sprite.isFrameEnd()) {
			sprite.restart();
			this.attacking = true;
			super.active = false;
		}
	}

	/**
	 * Any stateId other than 1 reports state 0.
	 */
	public int getState() {
		int id = 0;
		if (stateId == 0)
			id = 0;
		else if (stateId == 1)
			id = 1;
		return id;
	}

	public void release() {
		SpriteCache.releaseSprite("M13");
	}
}
