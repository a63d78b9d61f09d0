/*
 * Parses text at three-quarter screen width: 240 gives 180.
 */
package unnamed;

public class TextLine extends LineParser {
	
	public TextLine(String text) {
		parse(text, (GameCanvas.screenWidth >> 2) * 3);
	}
}
