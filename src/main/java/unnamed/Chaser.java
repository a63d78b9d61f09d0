/*
 * Moves an actor between modes 0 and 1 through mode 2, whose sprite animation plays to its frame
 * end before the new mode takes hold; subMode picks that new mode, and getState turns mode and
 * subMode into a state number.
 */
package unnamed;

public class Chaser extends Actor {
	int subMode;
	public Chaser(int type) {
		super(type);
	}
	public void updateAi() {
		if(this.currentState!=this.getState())
			this.resetState();
		this.sprite.advance();
		if(this.sprite.isFrameEnd())
		{
			if(this.mode==2)
			{
				if(this.subMode==0)this.mode=1;
				else if(this.subMode==1)this.mode=0;
			}
		}
		// The player counts as near only when strictly within 32 on both axes, so a player at
		// exactly x+32 is out of range.
		if(GameCanvas.player.getX()>this.getX()-32&&GameCanvas.player.getX()<this.getX()+32)
			if(GameCanvas.player.getY()>this.getY()-32&&GameCanvas.player.getY()<this.getY()+32)
			{
				if(this.mode!=1)
				{
					this.mode = 2;
					this.subMode = 0;
				}
				return;
			}
		if(this.mode!=0)
		{
			this.mode = 2;
			this.subMode = 1;
		}
	}
	public int getState()
	{
		int state = 0;
		if(this.mode==0)
		{
			state = 0;
		}
		else if(this.mode==1)
		{
			state = 1;
		}
		else if(this.mode==2)
		{
			if(this.subMode==0)state = 2;
			else if(this.subMode==1)state =3;
		}
		return state;
	}
}
