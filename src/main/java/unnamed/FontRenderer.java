/*
 * Draws strings glyph by glyph from bitmap sheets loaded once in the constructor. Each draw method
 * finds a character's row and column in its own glyph grid and multiplies them by that grid's cell
 * size to get the source rectangle on the matching sheet. Glyph i is placed at x + i * (cellWidth
 * + spacing). drawText pairs glyphsA with fontImage, drawSmallText pairs glyphsB with sheetOne,
 * and drawMixedText pairs glyphsC with sheetTwo, with a system-font fallback for characters not in
 * the grid.
 */
package unnamed;

import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class FontRenderer {

	Image fontImage;
	Image sheetOne;
	Image sheetTwo;

	static char[][] glyphsA = {
			{'使', '用', '取', '消', '气', '商', '逃', '跑', '游', '戏'},
			{'开', '始', '继', '续', '结', '束', '相', '关', '攻', '击'},
			{'防', '御', '闪', '避', '暴', '击', '等', '级', '生', '命'},
			{'妖', '力', '人', '物', '装', '备', '道', '具', '技', '能'},
			{'系', '统', '任', '务', '储', '存', '读', '取', '返', '回'},
			{'经', '验', '更', '换', '卸', '下', '药', '品', '音', '乐'},
			{'帮', '助', '主', '选', '单', '存', '档', '购', '买', '出'},
			{'售', '数', '量', '退'}
	};

	/**
	 * Cell sizes must match the sheet layout, because grid positions turn into pixel offsets
	 * through them.
	 */
	int cellWidthA = 14;
	int cellHeightA = 14;

	static char[][] glyphsB = {
			{'状', '态', '装', '备', '背', '包', '技', '能', '系', '统'},
			{'武', '帽', '衣', '鞋', '饰', '装', '备', '药', '品', '存'},
			{'储', '读', '取'}
	};

	int cellWidthB = 12;
	int cellHeightB = 12;

	static char[][] glyphsC = {
			{'如', '风', '媚', '娘', '等', '级', '生', '命', '真', '气'},
			{'攻', '击', '暴', '击', '防', '御', '闪', '避', '经', '验'},
			{'主', '菜', '单', '音', '乐', '帮', '助', '存', '档', '开'},
			{'关'}
	};

	int cellWidthC = 14;
	int cellHeightC = 14;

	/**
	 * If one load throws IOException, the later images are not attempted and stay null.
	 */
	public FontRenderer() {
		try {
			fontImage = Image.createImage("/fonts.png");
			sheetOne = Image.createImage("/img1.png");
			sheetTwo = Image.createImage("/img2.png");
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public void drawText(Graphics g, String text, int x, int y, int spacing) {

		char[] chars = text.toCharArray();

		for (int i = 0; i < chars.length; i++) {

			// A character with no match keeps (0, 0) and is drawn as the sheet's top-left glyph.
			int sx = 0;
			int sy = 0;

			for (int r = 0; r < glyphsA.length; r++) {
				for (int c = 0; c < glyphsA[r].length; c++) {

					if (glyphsA[r][c] == chars[i]) {
						sx = c * cellWidthA;
						sy = r * cellHeightA;
						// This break leaves only the inner loop, so a character listed twice, such
						// as 击 in rows 1 and 2, takes the later cell at source (70, 28).
						break;
					}
				}
			}

			// With spacing 2, glyph 3 lands at x + 3 * 16 = x + 48.
			GameCanvas.drawImageClipped(g, fontImage, sx, sy, cellWidthA, cellHeightA, 0, x + (i * (cellWidthA + spacing)), y, 0);
		}
	}

	public void drawSmallText(Graphics g, String text, int x, int y, int spacing) {

		char[] chars = text.toCharArray();

		for (int i = 0; i < chars.length; i++) {

			int sx = 0;
			int sy = 0;

			for (int r = 0; r < glyphsB.length; r++) {
				for (int c = 0; c < glyphsB[r].length; c++) {

					if (glyphsB[r][c] == chars[i]) {
						sx = c * cellWidthB;
						sy = r * cellHeightB;
						break;
					}
				}
			}

			GameCanvas.drawImageClipped(g, sheetOne, sx, sy, cellWidthB, cellHeightB, 0, x + (i * (cellWidthB + spacing)), y, 0);
		}
	}

	public void drawMixedText(Graphics g, String text, int x, int y, int spacing) {
		char[] chars = text.toCharArray();

		for (int i = 0; i < chars.length; i++) {

			int sx = 0;
			int sy = 0;
			// The flag tells a missing character apart from a real match in cell (0, 0).
			boolean matchFound = false;
			main:
			for (int r = 0; r < glyphsC.length; r++) {
				for (int c = 0; c < glyphsC[r].length; c++) {

					if (glyphsC[r][c] == chars[i]) {
						sx = c * cellWidthC;
						sy = r * cellHeightC;
						matchFound = true;
						// The labeled break stops at the first match, unlike the other two
						// methods, which keep the last one.
						break main;
					}
				}
			}

			if (matchFound) {
				GameCanvas.drawImageClipped(g, sheetTwo, sx, sy, cellWidthC, cellHeightC, 0, x + (i * (cellWidthC + spacing)), y, 0);
			} else {
				// characters without a glyph fall back to the system font
				g.setColor(0xfec250);
				// The fallback character advances by the same 14-pixel step as a glyph, whatever
				// its own width.
				g.drawChar(chars[i], x + (i * (cellWidthC + spacing)), y, 0);
			}
		}
	}
}
