/*
 * Binds a script to an NPC and a trigger rectangle; checkTrigger uses scriptType to decide when to
 * start the script through ScriptRunner. Type 1 fires at once and removes itself from the map's
 * event list. Type 0 fires when user.hasCrossedTile() is true and the player is inside area, and
 * stays registered. Type 4 fires whenever the player is inside area and then removes itself.
 */
package unnamed;

public class Command
{
  boolean enabled;
  public int scriptType;
  public Rect area;
  public Actor npc;
  public boolean repeatable;
  public String script;

  public String toString()
  {
    return "event[script=" + this.script + " npc=" + this.npc.kind + " rect=" + this.area + " stype=" + this.scriptType + "]";
  }

  public Command(boolean repeatable, Actor npc)
  {
    this.repeatable = repeatable;
    this.npc = npc;
  }

  public void setArea(TileMap map, int x, int y, int w, int h)
  {
    this.area = new Rect(x, y, w, h);
  }

  public boolean checkTrigger()
  {
    Player user = GameCanvas.player;
    TileMap map = GameCanvas.map;
    if (this.scriptType == 1)
    {
      ScriptRunner.start(ScriptRunner.load(this.script, this.npc, this.enabled));

      removeFrom(map);
    }
    else if (this.scriptType == 0)
    {
      if (user.hasCrossedTile())
      {
        if (this.area.fitsWithin(user.getX(), user.getY()))
        {
          ScriptRunner.start(ScriptRunner.load(this.script, this.npc, this.enabled));

          return true;
        }
      }
    }
    else if (this.scriptType == 4) {
      if (this.area.fitsWithin(user.getX(), user.getY()))
      {
        ScriptRunner.start(ScriptRunner.load(this.script, this.npc, this.enabled));

        removeFrom(map);
        return true;
      }
    }
    return false;
  }

  /**
   * Synchronized on this Command; removal from map.events matches this exact object.
   */
  public synchronized void removeFrom(TileMap map)
  {
    map.events.removeElement(this);
  }

  public void setEnabled(boolean bool)
  {
    this.enabled = bool;
  }

  public void setScriptType(int type)
  {
    this.scriptType = type;
  }
}
