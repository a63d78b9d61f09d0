/*
 * Base class for text with inline colour-code characters. parse expands bracketed lookups, then
 * decodeSegments strips the codes and wraps the plain text into segments, recording each code's
 * colour and where it falls in the stripped text. parse then rebuilds both arrays from a copy of
 * the text that starts with 'D' when the text does not already begin with a code. After parse,
 * positions and offsets therefore describe that prefixed text, not the one that was wrapped.
 */
package unnamed;

public abstract class LineParser {

	public boolean enabled;
	public String[] segments;
	/**
	 * Index in the code-free text from which each colour code applies, parallel to positions.
	 */
	protected int[] offsets;
	/**
	 * Colour value taken from ColorPalette.colors for each code found, in the order the codes
	 * appear.
	 */
	protected int[] positions;
	private int maxLength;

	public LineParser() {
		this.enabled = true;
		this.maxLength = 2000;
	}

	protected void parse(final String giventext, final int width) {
		final String text = GameLookup.expandBrackets(null, giventext);

		// Wrapping uses the text without the prefixed 'D'; the arrays this call fills are replaced
		// further down.
		this.segments = this.decodeSegments(text, width);
		boolean missingCode = true;
		for (int i = 0; i < ColorPalette.colorCodes.length; ++i) {
			// Reading charAt(0) requires the expanded text to be non-empty.
			if (text.charAt(0) == ColorPalette.colorCodes[i]) {
				missingCode = false;
				break;
			}
		}
		String texthelper;
		if (missingCode) {
			// 没找到就指定一个
			texthelper = new StringBuffer().append('D').append(text).toString();
		} else {
			texthelper = text;
		}
		
		final StringBuffer sb = new StringBuffer();

		for (int i = 0; i < texthelper.length(); ++i) {
			int iSearch = 1;
			for (int j = 0; j < ColorPalette.colorCodes.length; ++j) {
				// 找到相对应的颜色标记
				if (texthelper.charAt(i) == ColorPalette.colorCodes[j]) {
					iSearch = 0;
					break;
				}
			}
			if (iSearch != 0) {
				sb.append(texthelper.charAt(i));
			}
		}

		// Codes are counted first so both arrays can be sized exactly before being filled.
		int n = 0;
		for (int k = 0; k < texthelper.length(); ++k) {
			if (ColorPalette.indexOfCode(texthelper.charAt(k)) != -1) {
				++n;
			}
		}

		this.positions = new int[n];
		this.offsets = new int[n];
		int n2 = 0;

		final StringBuffer sb2 = new StringBuffer();
		for (int i = 0; i < texthelper.length(); ++i) {
			final char ch = texthelper.charAt(i);
			final int index = ColorPalette.indexOfCode(ch);

			if (index != -1) {
				this.positions[n2] = ColorPalette.colors[index];
				// Subtracting n2, the number of codes already seen, converts an index in
				// texthelper into an index in the stripped text. For example, codes at indices 0
				// and 3 get offsets 0 and 2.
				this.offsets[n2] = i - n2;
				++n2;
			} else {
				sb2.append(ch);
			}
		}
	}

	/**
	 * 去掉颜色标记后按宽度换行
	 * 
	 * @param giventext
	 * @param w
	 */
	private String[] decodeSegments(final String giventext, final int w) {
		// 统计颜色标记数目，记录颜色值与其在纯文本中的位置。n为个数
		int n = 0;
		for (int i = 0; i < giventext.length(); ++i) {
			if (ColorPalette.indexOfCode(giventext.charAt(i)) != -1) {
				++n;
			}
		}
		this.positions = new int[n];
		this.offsets = new int[n];
		int k = 0;

		StringBuffer result = new StringBuffer();

		for (int i = 0; i < giventext.length(); ++i) {

			char ch = giventext.charAt(i);
			int e = ColorPalette.indexOfCode(ch);
			
			//遇到颜色标记
			if (e != -1) {

				this.positions[k] = ColorPalette.colors[e];
				this.offsets[k] = i - k;
				++k;
			} else {
				//遇到普通字符
				result.append(ch);
			}
		}
		// Widths are measured in the shared canvas font, so w is in that font's pixels.
		return GameUtil.wrapText(GameCanvas.font, result.toString(), w);
	}

}
