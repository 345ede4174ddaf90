package view;

import java.awt.image.BufferedImage;
import java.net.URL;

import javax.swing.ImageIcon;

/**
 * Loads the application's icons from the classpath folder /res/. Category icons are named
 * <category>/<Name><size>.png, e.g. /res/general/Save16.png. A missing file gives a blank icon of
 * the requested size instead of an exception, since ActionResource builds its icons while the enum
 * is loaded.
 */
public class IconUtils {

	public static ImageIcon getGeneralIcon(String name, int size) {
		return loadIcon("general/" + name + size + ".png", size);
	}

	public static ImageIcon getMediaIcon(String name, int size) {
		return loadIcon("media/" + name + size + ".png", size);
	}

	public static ImageIcon getNavigationIcon(String name, int size) {
		return loadIcon("navigation/" + name + size + ".png", size);
	}

	public static ImageIcon getIconFromResource(String fileName) {
		// The 16 only sizes the blank fallback; a found file keeps its own size.
		return loadIcon(fileName, 16);
	}

	private static ImageIcon loadIcon(String fileName, int size) {
		// The leading slash makes the path absolute on the classpath, not relative to this class's
		// package.
		URL url = IconUtils.class.getResource("/res/" + fileName);
		if (url == null) {
			// A fully transparent ARGB image keeps the space the real icon would take.
			return new ImageIcon(new BufferedImage(size, size, BufferedImage.TYPE_INT_ARGB));
		}
		return new ImageIcon(url);
	}
}
