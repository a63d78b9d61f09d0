/*
 * Caches sprite sheets and their frame images in fixed 128-slot tables with reference counts.
 * indexOfSprite turns a sprite path into a slot, claiming a free one the first time it sees the
 * path. getSprite adds a reference and loads the sheet through loadSprite when the slot is empty,
 * and releaseSprite undoes that. Frame images live in a separate table keyed by path, so sprites
 * can share them, and each lookup or insert raises that image's count. clear wipes both tables at
 * once.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

public class SpriteCache {
	
	public static String[] spriteNames = new String[128];
	public static String loadingPath;
	public static SpriteSheet[] sprites = new SpriteSheet[128];
	public static Image[][] frames = new Image[128][];
	public static String[][] framePaths = new String[128][];
	public static int[] spriteRefs = new int[128];
	
	public static Image[] images = new Image[128];
	public static String[] imagePaths = new String[128];
	public static int[] imageRefs = new int[128];

	public static void loadSprite(String path) {
		loadingPath = path;
		// Paths without ".bsprite" become resource paths, so "hero" turns into "/hero.bin"; the
		// others are used unchanged.
		if (loadingPath.indexOf(".bsprite") == -1) {
			loadingPath = new StringBuffer().append("/").append(loadingPath)
					.append(".bin").toString();
		}
		InputStream is = null;
		DataInputStream dis = null;
		try {
			is = "".getClass().getResourceAsStream(loadingPath);
			dis = new DataInputStream(is);
			// The sheet is stored under the caller's path, not loadingPath, so getSprite and
			// releaseSprite find it by that same key.
			sprites[indexOfSprite(path)] = new SpriteSheet(path);
			sprites[indexOfSprite(path)].load(dis, false);
		} catch (Exception e) {
			// A sheet that is missing or cut short stops here rather than being handed on half read.
			throw new RuntimeException(loadingPath + ": " + e);
		} finally {
			try {
				dis.close();
				is = null;
				dis = null;
			} catch (Exception e) {
			}
		}
	}

	public static Image[] loadImages(String path, String[] imagePaths) {
		// Each entry gets a leading "/", so "a.png" becomes "/a.png", and the same string goes
		// into framePaths so that releaseSprite can later release exactly these cache entries.
		frames[indexOfSprite(path)] = new Image[imagePaths.length];
		framePaths[indexOfSprite(path)] = new String[imagePaths.length];
		for (int i = 0; i < imagePaths.length; i++) {
			framePaths[indexOfSprite(path)][i] = new StringBuffer().append("/")
					.append(imagePaths[i]).toString();
			frames[indexOfSprite(path)][i] = loadImage(new StringBuffer()
					.append("/").append(imagePaths[i]).toString());
		}
		return frames[indexOfSprite(path)];
	}

	private static Image loadImage(String path) {
		Image img = null;
		// A cache hit bumps the shared count, and a miss loads the image and records it with count
		// 1.
		if (isImageCached(path)) {
			img = findCachedImage(path);
		} else {
			img = GameUtil.loadImage(path);
			cacheImage(img, path);
		}
		return img;
	}

	private static void cacheImage(Image img, String path) {
		// The first empty slot is taken, and slots freed by releaseImage are reused here.
		for (int i = 0; i < imagePaths.length; i++) {
			if (imagePaths[i] == null) {
				imagePaths[i] = path;
				images[i] = img;
				imageRefs[i] = 1;
				break;
			}
		}
	}

	private static Image findCachedImage(String path) {
		Image img = null;
		for (int i = 0; i < imagePaths.length; i++) {
			if (imagePaths[i] != null && imagePaths[i].equals(path)) {
				img = images[i];
				imageRefs[i]++;
				break;
			}
		}
		return img;
	}

	private static void releaseImage(String path) {
		for (int i = 0; i < imagePaths.length; i++) {
			if (imagePaths[i] != null && imagePaths[i].equals(path)) {
				imageRefs[i]--;
				// Only when the count reaches zero is the image dropped and its slot opened.
				if (imageRefs[i] == 0) {
					// found,remove it!  
					images[i] = null;
					imagePaths[i] = null;
				}
				break;
			}
		}
	}

	private static boolean isImageCached(String path) {
		boolean isCached = false;
		for (int i = 0; i < imagePaths.length; i++) {
			if (imagePaths[i] != null && imagePaths[i].equals(path)) {
				isCached = true;
				break;
			}
		}
		return isCached;
	}

	private static int indexOfSprite(String path) {
		int index = -1;
		for (int i = 0; i < spriteNames.length; i++) {
			if (spriteNames[i] != null && spriteNames[i].equals(path)) {
				index = i;
				break;
			}
		}
		if (index != -1) {
			// find it!  
			return index;
		} else {
			// When the path is new, the first free slot is claimed, so repeated calls with one
			// path keep returning the same index.
			for (int i = 0; i < spriteNames.length; i++) {
				if (spriteNames[i] == null) {
					spriteNames[i] = path;
					index = i;
					break;
				}
			}
		}
		return index;
	}

	public static SpriteSheet getSprite(String path) {
		// The reference is counted before any load, so each getSprite call needs a matching
		// releaseSprite.
		++spriteRefs[indexOfSprite(path)];
		if (sprites[indexOfSprite(path)] == null) {
			// A collection runs before reading a new sheet, so memory from released sheets can be
			// reclaimed first.
			System.gc();
			loadSprite(path);
		}
		return sprites[indexOfSprite(path)];
	}

	public static void releaseSprite(String path) {
		--spriteRefs[indexOfSprite(path)];
		// Only the last release drops the sheet, releases its frame images, which loadImages took
		// once, and frees its name slot for reuse.
		if (spriteRefs[indexOfSprite(path)] == 0) {
			for (int i = 0; i < frames[indexOfSprite(path)].length; i++) {
				releaseImage(framePaths[indexOfSprite(path)][i]);
			}
			sprites[indexOfSprite(path)] = null;
			frames[indexOfSprite(path)] = null;
			spriteNames[indexOfSprite(path)] = null;
		}
	}
	
	/**
	 * Counts reset to zero whatever references are still held, so later releases of earlier
	 * sprites do not match this state.
	 */
	public static void clear() {
		for (int i = 0; i < imagePaths.length; i++) {
			imageRefs[i] = 0;
			images[i] = null;
			imagePaths[i] = null;
		}
		for (int i = 0; i < sprites.length; i++) {
			sprites[i] = null;
			frames[i] = null;
			spriteRefs[i] = 0;
			spriteNames[i] = null;
		}
		System.gc();
	}
}
