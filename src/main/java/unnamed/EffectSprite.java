/*
 * Short-lived battle effects of three kinds, chosen by type: 0 plays an AnimPlayer label, 1 shows
 * a rising number or a fixed text, and 2 draws colored rings. The owner calls update and paint
 * each tick, and update sets finished when the effect is done. Every draw adds BattleScreen's
 * shake offsets.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public class EffectSprite extends Sprite {
    int type;
    String text;
    AnimPlayer label;
    int frame = 0;
    int value;
    int variant;
    int bobOffset = 0;
    int riseOffset = 0;
    boolean finished = false;
    /**
     * Palettes indexed by the ring table entries 1 to 8; no ring table refers to index 0.
     */
    private int[] colors = { 0, 16383224, 16577480, 16291120, 16740376, 16262656, 13107202, 7405569, 3145740 };
    private int[] altColors = { 0, 16382910, 10877693, 2486452, 317629, 638463, 364253, 281774, 3145740 };
    public int style = 0;
    public int styleOne = 1;
    public int styleTwo = 2;
    public int ringBaseSize = 20;
    public int ringStep = 10;
    public int extraX = 0;
    public int extraY = 0;
    public boolean active;
    public int phase = 1;
    /**
     * Each row holds the palette indices for one phase; entry i colors the ring of diameter
     * ringBaseSize + i * ringStep. Row 0 is never drawn because phase starts and restarts at 1.
     */
    public byte[][] ringsStyleOne = { { 1, 2, 3, 4, 5, 6, 7, 8 }, { 2, 3, 4, 5, 6, 7, 8 }, { 3, 4, 5, 6, 7, 8 }, { 4, 5, 6, 7, 8 }, { 5, 6, 7, 8 }, { 6, 7, 8 }, { 7, 8 }, { 8 } };
    public byte[][] ringsStyleTwo = { { 1, 2, 3, 4, 5 }, { 2, 3, 4, 5, 6 }, { 3, 4, 5, 6, 7 }, { 4, 5, 6, 7, 8 }, { 5, 6, 7, 8 }, { 6, 7, 8 }, { 7, 8 }, { 8 } };
    byte[][] rings;

    public EffectSprite(int type, int value,int x, int y, int variant, String text) {
        this.x = 1;
        this.type = type;
        if (type == 0) {
            this.text = text;
            label = new AnimPlayer(this.text);
            setPosition(x, y);
        } else if(type == 1) {
            this.value = value;
            setPosition(x, y);
            this.variant = variant;
            // Java's % keeps the sign of nextInt, so the vertical jitter ranges from -17 to 17.
            bobOffset = GameCanvas.random.nextInt() % 18;
        } else if(type == 2){
            active = true;
            setPosition(x, y);
            style = value;
        }
    }

    /**
     * Only type 0 sprites can use this, because only their constructor creates label.
     */
    public void setFrame(int x, int y) {
        label.setIndex(x);
        this.frame = y;
    }

    public void paint(Graphics g) {
        if (type == 0) {
            label.draw(g, drawX + BattleScreen.shakeOffsetX, drawY + BattleScreen.shakeOffsetY, frame);
        } else if(type == 1){
	    if (variant == 1) {
		GameCanvas.textRenderer.drawText(g, "\u95ea\u907f", drawX + BattleScreen.shakeOffsetX, drawY - 50 + riseOffset + bobOffset + BattleScreen.shakeOffsetY, 0);
	    } else {
		drawNumber(g, value, drawX + BattleScreen.shakeOffsetX, drawY - 50 + riseOffset + bobOffset + BattleScreen.shakeOffsetY);
	    }
	} else if(type == 2){
		drawRings(g, drawX + BattleScreen.shakeOffsetX, drawY + BattleScreen.shakeOffsetY, 0);
	}
    }

    // Positive values use digit strip 1, negative values digit strip 0; zero is not drawn.
    private void drawNumber(Graphics g, int value, int x, int y) {
        // Each digit selects an 18-pixel cell of the strip, and the run is centred on x; for
        // example, 125 starts at x - 27 and steps 18 pixels per digit.
        char[] s = String.valueOf(Math.abs(value)).toCharArray();
        if (value > 0) {
            for (int i = 0; i < s.length; i++) {
                GameCanvas.drawImageClipped(g, BattleScreen.bubbleImages[1], (s[i] - '0') * 18, 0, 18, 18, 0, x - s.length * 18 / 2 + i * 18, y, 0);
	    }
        } else if (value != 0) {
            for (int i = 0; i < s.length; i++) {
                GameCanvas.drawImageClipped(g, BattleScreen.bubbleImages[0], (s[i] - '0') * 18, 0, 18, 18, 0, x - s.length * 18 / 2 + i * 18, y, 0);
	    }
        }
    }

    public void update() {
        if (type == 0) {
            label.advance();
	} else if(type == 1){
	    // The text rises 2 pixels per update, and the 8th update reaches -16, which ends the
	    // effect.
	    riseOffset -= 2;
	    if (riseOffset < -14) {
		finished = true;
	    }
	} else if(type == 2){
		// Type 2 ends only after drawRings has cleared active, so it needs paint calls to finish.
		if(!active){
			finished = true;
		}
	}
    }

	// Draws concentric filled circles, outermost first, advancing one phase per call.
	public void drawRings(Graphics g, int x, int y, int c){

		if(active){	
			if(style == 1){
				rings = ringsStyleOne;
			} else if(style == 2){
				rings = ringsStyleTwo;
			}
			for(int i = rings[phase].length - 1; i >= 0; i--){
				// r is the diameter; with the defaults, phase 1 of style one draws seven rings,
				// from 80 down to 20.
				int r = ringBaseSize + i * ringStep;
				if(c == 0){
					g.setColor(colors[rings[phase][i]]);
				} else if(c == 1){
					g.setColor(altColors[rings[phase][i]]);
				}
				g.fillArc(x - r / 2, y - r / 2, r, r, 0, 360);
			}	
			// After the last row, the rings stop and phase returns to 1, ready to replay if active
			// is set again.
			phase++;
			if(phase >= rings.length){
				active = false;
				phase = 1;
			}
		}
	}

}
