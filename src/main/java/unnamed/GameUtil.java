/*
 * Static helpers for the game: random integers from one shared generator, splitting a string on a
 * separator, wrapping text by pixel width one character at a time, and loading images and resource
 * streams. The methods do not depend on each other except randInt, which builds on nextPositive,
 * and the only shared state is the Random instance.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

public class GameUtil {
	public static Random random = new Random();

	public static int nextPositive() {
		return Math.abs(random.nextInt());
	}

	/**
	 * Maps a random value into the inclusive range x1..x2 by taking it modulo the range width. For
	 * example, x1=3 and x2=5 give a width of 3, so a remainder of 0..2 plus 3 yields 3..5. This
	 * requires x2 >= x1.
	 */
	public static int randInt(final int x1, final int x2) {
		return nextPositive() % (x2 - x1 + 1) + x1;
	}

	/**
	 * Returns one more piece than there are separator occurrences, and keeps empty pieces. For
	 * example, "a,,b" split on "," yields "a", "" and "b". Text with no separator comes back as a
	 * one-element array holding the whole string.
	 */
	public static String[] split(String original, final String separator) {

		//找从上一段末尾开始的第一次分隔符的位置
		Vector nodes = new Vector();
		String[] result = null;
		int start = 0;
		int index = 0;
		index = original.indexOf(separator);
		while (index < original.length() && index != -1) {
			nodes.addElement(original.substring(start, index));
			start = index + separator.length();
			index = original.indexOf(separator, index + separator.length());
		}
		//最后一个分隔符之后的部分为最后一段
		nodes.addElement(original.substring(start));

		//初始化结果字符串空间，从收集起来的分隔信息中取值
		result = new String[nodes.size()];
		for (int i = 0; i < nodes.size(); ++i) {
			result[i] = (String) nodes.elementAt(i);
		}
		return result;
	}

	/**
	 * Greedy wrap: each character joins the current line unless the line plus that character would
	 * be wider than width. In that case the line is closed and the character starts the next one.
	 * Breaks can fall inside words, and empty text yields one empty line. If the first character
	 * alone is too wide, an empty line is emitted before it.
	 */
	public static String[] wrapText(final Font f, final String text,
			final int width) {
		String[] result = null;
		final Vector substrings = new Vector();
		final StringBuffer sb = new StringBuffer();
		int iSeek = 0;
		while (iSeek < text.length()) {
			final char ch = text.charAt(iSeek);

			//加上下一个字符后看是否会超过行限度
			if (f.stringWidth(new StringBuffer().append(sb.toString())
					.append(text.charAt(iSeek)).toString()) > width) {
				//添加当前行
				substrings.addElement(sb.toString());
				//截取
				sb.delete(0, sb.toString().length());
				sb.append(ch);
			} else {
				sb.append(ch);
			}
			++iSeek;
		}
		substrings.addElement(sb.toString());
		//结果返回数组
		result = new String[substrings.size()];
		substrings.copyInto(result);
		return result;
	}

	public static Image loadImage(final String filename) {
		Image image = null;
		String filenamehelper = filename;
		// A name that contains ".png" anywhere other than at its end skips loading and falls
		// through to the 1x1 blank image, while an IOException returns null.
		if (filename.indexOf(".png") == -1) {
			filenamehelper = new StringBuffer().append(filename).append(".png")
					.toString();
		}
		try {
			if (filenamehelper.endsWith(".png")) {
				image = Image.createImage(filenamehelper);
			}
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
		if (image == null) {
			return Image.createImage(1, 1);
		}
		return image;
	}

	/**
	 * Resolves the name through the String class's getResourceAsStream and wraps the stream for
	 * reading binary data.
	 */
	public static DataInputStream openResource(final String filename) {
		return new DataInputStream(filename.getClass().getResourceAsStream(
				filename));
	}
}
