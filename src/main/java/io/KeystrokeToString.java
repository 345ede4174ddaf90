package io;

import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;

import javax.swing.KeyStroke;

/**
 * Readable labels for key strokes, e.g. "Ctrl Shift =", as shown in the shortcut preferences, the
 * shortcut summary and the tool bar tooltips.
 */
public class KeystrokeToString {

	/**
	 * @return modifiers and key separated by spaces, or "" for null.
	 */
	public static String keyStrokeToString(KeyStroke keyStroke) {
		// A null stroke gives "" instead of an exception.
		if (keyStroke == null) {
			return "";
		}
		// KeyStroke.toString ends with the key name, e.g. "shift ctrl pressed EQUALS".
		String[] split = keyStroke.toString().split("\\s+");
		String modifiers = htmlLabelForModifierKey(keyStroke.getModifiers());
		// Only the last token is the key; modifier words and "pressed" before it are dropped,
		// since the modifiers come from getModifiers instead.
		String key = htmlLabelForKey(split[split.length - 1]);
		return modifiers.length() > 0 ? modifiers + " " + key : key;
	}

	public static String keyEventToString(KeyEvent event) {
		// getModifiersEx holds only the *_DOWN_MASK bits, which is all htmlLabelForModifierKey
		// reads.
		return keyStrokeToString(KeyStroke.getKeyStroke(event.getKeyCode(), event.getModifiersEx()));
	}

	/**
	 * keyEventToString labels a lone Ctrl press as "Ctrl Control", so this tells such
	 * modifier-only events apart.
	 */
	public static boolean isModifierKeyCode(int keyCode) {
		return keyCode == KeyEvent.VK_SHIFT || keyCode == KeyEvent.VK_CONTROL || keyCode == KeyEvent.VK_ALT
				|| keyCode == KeyEvent.VK_ALT_GRAPH || keyCode == KeyEvent.VK_META;
	}

	/**
	 * @param modifiers
	 *            the modifiers of a KeyStroke. These hold both the old masks and the *_DOWN_MASK
	 *            bits, so only the latter are read.
	 * @return the modifier names separated by single spaces, e.g. "Ctrl Shift"; "" for none.
	 */
	public static String htmlLabelForModifierKey(int modifiers) {
		// Each modifier adds a leading space that trim removes at the end, so the order of the
		// checks is the order in the label.
		String label = "";
		if ((modifiers & InputEvent.CTRL_DOWN_MASK) != 0) {
			label += " Ctrl";
		}
		if ((modifiers & InputEvent.ALT_DOWN_MASK) != 0) {
			label += " Alt";
		}
		if ((modifiers & InputEvent.ALT_GRAPH_DOWN_MASK) != 0) {
			label += " AltGr";
		}
		if ((modifiers & InputEvent.SHIFT_DOWN_MASK) != 0) {
			label += " Shift";
		}
		if ((modifiers & InputEvent.META_DOWN_MASK) != 0) {
			// On macOS the meta key is the Command key, so it is labelled Cmd there.
			label += System.getProperty("os.name").equals("Mac OS X") ? " Cmd" : " Meta";
		}
		return label.trim();
	}

	/**
	 * @param keyName
	 *            the key name as ending KeyStroke.toString(), e.g. "PLUS" or "PAGE_UP".
	 * @return the symbol for PLUS, MINUS and EQUALS, otherwise the name in words, e.g. "Page Up".
	 */
	public static String htmlLabelForKey(String keyName) {
		switch (keyName) {
		case "PLUS":
			return "+";
		case "MINUS":
			return "-";
		case "EQUALS":
			return "=";
		}
		String label = "";
		for (String word : keyName.split("_")) {
			// Each word keeps its first letter and lowercases the rest: PAGE_UP gives "Page Up",
			// and "A" stays "A".
			label += " " + word.charAt(0) + word.substring(1).toLowerCase();
		}
		return label.trim();
	}
}
