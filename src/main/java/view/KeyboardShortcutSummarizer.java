package view;

import actions.ActionResource;

import io.KeystrokeToString;
import io.ShortcutActionPair;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.swing.KeyStroke;


public class KeyboardShortcutSummarizer {

	/**
	 * Each call below adds one table row in this fixed order. Groups whose actions have no enabled
	 * shortcut add an empty string, so they leave no row.
	 */
	public static String asHtmlTable(List<ShortcutActionPair> shortcutsList) {

		StringBuilder sb = new StringBuilder();

		sb.append("<html><table>");
		sb.append(buildShortcutGroupsIfActionsDefined(shortcutsList,
				Arrays.asList(new ActionResource[] { ActionResource.PLAYPAUSE })));
		sb.append(buildShortcutGroupsIfActionsDefined(shortcutsList,
				Arrays.asList(new ActionResource[] { ActionResource.PLAY, ActionResource.PAUSE })));
		sb.append(buildShortcutGroupsIfActionsDefined(shortcutsList,
				Arrays.asList(new ActionResource[] { ActionResource.REPLAY_SEGMENT })));
		// Actions that share a row are shown with their common wording merged, e.g. "Zoom In /
		// Out".
		sb.append(buildShortcutGroupsIfActionsDefined(shortcutsList,
				Arrays.asList(new ActionResource[] { ActionResource.ZOOM_IN, ActionResource.ZOOM_OUT })));
		sb.append(buildShortcutGroupsIfActionsDefined(shortcutsList,
				Arrays.asList(new ActionResource[] { ActionResource.SCROLL_UP, ActionResource.SCROLL_DOWN })));
		sb.append(buildShortcutGroupsIfActionsDefined(shortcutsList,
				Arrays.asList(new ActionResource[] { ActionResource.NEXT_SEGMENT, ActionResource.PREVIOUS_SEGMENT })));
		sb.append(
				buildShortcutGroupsIfActionsDefined(shortcutsList, Arrays.asList(new ActionResource[] { ActionResource.CONFIRM_SEGMENT })));
		sb.append(buildShortcutGroupsIfActionsDefined(shortcutsList,
				Arrays.asList(new ActionResource[] { ActionResource.SEGMENT_UNSURE_NEXT })));
		sb.append(
				buildShortcutGroupsIfActionsDefined(shortcutsList, Arrays.asList(new ActionResource[] { ActionResource.ENTER_EDIT })));
		sb.append(buildShortcutGroupsIfActionsDefined(shortcutsList,
				Arrays.asList(new ActionResource[] { ActionResource.CANCEL_EDITING_SEGMENT })));
		sb.append(buildShortcutGroupsIfActionsDefined(shortcutsList,
				Arrays.asList(new ActionResource[] { ActionResource.SELECT_AUDIO_UNTIL_END })));

		sb.append(buildShortcutGroupsIfActionsDefined(shortcutsList,
				Arrays.asList(new ActionResource[] { ActionResource.PREVIOUS_TOKEN, ActionResource.NEXT_TOKEN })));
		sb.append(buildShortcutGroupsIfActionsDefined(shortcutsList, Arrays.asList(new ActionResource[] {
				ActionResource.PREVIOUS_ANNOTATION_MARKER, ActionResource.NEXT_ANNOTATION_MARKER })));
		sb.append(buildShortcutGroupsIfActionsDefined(shortcutsList,
				Arrays.asList(new ActionResource[] { ActionResource.PREVIOUS_QUERY, ActionResource.NEXT_QUERY })));
		sb.append(buildShortcutGroupsIfActionsDefined(shortcutsList,
				Arrays.asList(new ActionResource[] { ActionResource.ENTER_EDIT_FIRST_TOKEN })));
		sb.append("</table></html>");
		return sb.toString();
	}

	/**
	 * This builds a tooltip from the enabled shortcuts bound to this single action. Unlike
	 * asHtmlTable, it falls back to the action's own tooltip text when nothing is bound.
	 */
	public static String toolTipSummaryForActionIfDefined(List<ShortcutActionPair> shortcutsList, ActionResource action) {
		List<ShortcutActionPair> intersectedShortcutsList = new LinkedList<>();
		for (ShortcutActionPair pair : shortcutsList) {
			if (action.equals(pair.getAction())) {
				intersectedShortcutsList.add(pair);
			}
		}

		// Several shortcuts for this action collapse to the one with the fewest modifiers.
		List<ShortcutActionPair> resolvedShortcutsList = resolveDuplicateShortcuts(intersectedShortcutsList);
		if (resolvedShortcutsList.size() > 0) {
			return tooltipForShortcutGroup(resolvedShortcutsList);
		}
		return action.getToolTipText();
	}

	/**
	 * Returns the html for a table row with the shortcuts that are contained in shortcutsList matching any of the actions
	 * in actions. In case of duplicate actions (in other words, the same action defined for different shortcuts), we
	 * display only the one with the fewest modifier keys.
	 * 
	 * @return A table row (see {@link KeyboardShortcutSummarizer#tableRowForShortcutGroup(List)}) with the
	 *         summarized shortcuts, or the empty string if none of the actions are defined in shortcutsList.
	 */
	private static String buildShortcutGroupsIfActionsDefined(List<ShortcutActionPair> shortcutsList, List<ActionResource> actions) {

		// Filter the shortcuts list to only include the defined actions
		List<ShortcutActionPair> intersectedShortcutsList = new LinkedList<>();
		for (ShortcutActionPair pair : shortcutsList) {
			if (actions.contains(pair.getAction())) {
				intersectedShortcutsList.add(pair);
			}
		}

		// Resolve duplicates
		List<ShortcutActionPair> resolvedShortcutsList = resolveDuplicateShortcuts(intersectedShortcutsList);
		// Returning an empty string here, rather than the "<tr />" of tableRowForShortcutGroup,
		// keeps undefined groups out of the table.
		if (resolvedShortcutsList.size() > 0) {
			return tableRowForShortcutGroup(resolvedShortcutsList);
		} else
			return "";
	}

	private static List<ShortcutActionPair> resolveDuplicateShortcuts(List<ShortcutActionPair> shortcutsList) {

		// Build a list of unique enabled actions, and try to resolve duplicates (one action linked to several shortcuts)
		// by taking the keystroke with fewer modifier keys
		Map<ActionResource, KeyStroke> map = new LinkedHashMap<>();
		for (ShortcutActionPair pair : shortcutsList) {
			// Disabled pairs are dropped entirely. An action whose pairs are all disabled yields
			// no entry at all.
			if (!pair.isEnabled()) {
				continue;
			} else if (!map.containsKey(pair.getAction())) {
				map.put(pair.getAction(), pair.getPrimaryKeyStroke());
			} else if (KeystrokeToString.htmlLabelForModifierKey(map.get(pair.getAction()).getModifiers()).split("\\s").length > KeystrokeToString
					.htmlLabelForModifierKey(pair.getPrimaryKeyStroke().getModifiers()).split("\\s").length) {
				map.put(pair.getAction(), pair.getPrimaryKeyStroke());
			}
		}

		List<ShortcutActionPair> resolvedShortcutsList = new LinkedList<>();
		for (Map.Entry<ActionResource, KeyStroke> entry : map.entrySet()) {
			resolvedShortcutsList.add(new ShortcutActionPair(entry.getValue(), entry.getKey()));
		}
		return resolvedShortcutsList;
	}

	/**
	 * Creates a table row of the form
	 * 
	 * <pre>
	 * {@code <tr><td><b>KEYSTROKE</b></td><td>DESCRIPTION</td></tr>}
	 * </pre>
	 * 
	 * for the group of shortcuts given as parameter. DESCRIPTION is built from the actions by
	 * {@link KeyboardShortcutSummarizer#contractActionGroup(List)}, while KEYSTROKE is built from the primary keystrokes
	 * of all shortcuts in the group by {@link KeyboardShortcutSummarizer#contractKeystrokeGroup(List)}.
	 * 
	 * @param groupOfShortcuts
	 *            A generalized list of shortcuts preferentially generated by
	 *            {@link KeyboardShortcutSummarizer#resolveDuplicateShortcuts(List)}.
	 * @return An html table row with the summarized keystrokes and action, or {@code <tr />} in case the given
	 *         shortcuts list is empty.
	 */
	private static String tableRowForShortcutGroup(List<ShortcutActionPair> groupOfShortcuts) {
		if (groupOfShortcuts.size() == 0) {
			return "<tr />";
		}

		List<KeyStroke> keyStrokes = new LinkedList<>();
		List<ActionResource> actions = new LinkedList<>();

		for (ShortcutActionPair pair : groupOfShortcuts) {
			keyStrokes.add(pair.getPrimaryKeyStroke());
			actions.add(pair.getAction());
		}

		String ret = "<tr><td><b>";
		ret += contractKeystrokeGroup(keyStrokes);
		ret += "</b></td><td>";

		ret += contractActionGroup(actions);
		// The newline and indent only lay out the generated HTML source and do not affect
		// rendering.
		ret += "</td></tr>\n  ";

		return ret;
	}

	/**
	 * @param groupOfShortcuts
	 *            A generalized list of shortcuts preferentially generated by
	 *            {@link KeyboardShortcutSummarizer#resolveDuplicateShortcuts(List)}.
	 * @return A String of the form
	 * 
	 *         <pre>
	 * ACTION_1 / ... / ACTION_M (KEYSTROKE_1 / ... / KEYSTROKE_N)
	 *         </pre>
	 * 
	 *         Where common words are stripped from consecutive ACTION_I, depending on the longest common
	 *         prefix and suffix across all ACTION_I. For keystrokes, common modifier keys (such as alt, ctrl, shift,
	 *         ...) are shown only once.
	 */
	private static String tooltipForShortcutGroup(List<ShortcutActionPair> groupOfShortcuts) {
		if (groupOfShortcuts.size() == 0) {
			return "";
		}

		List<KeyStroke> keyStrokes = new LinkedList<>();
		List<ActionResource> actions = new LinkedList<>();

		for (ShortcutActionPair pair : groupOfShortcuts) {
			keyStrokes.add(pair.getPrimaryKeyStroke());
			actions.add(pair.getAction());
		}

		StringBuilder ret = new StringBuilder();

		ret.append(contractActionGroup(actions));
		ret.append(" (");
		ret.append(contractKeystrokeGroup(keyStrokes));
		ret.append(")");
		return ret.toString();
	}

	/**
	 * @param actions
	 *            List of actions to summarize.
	 * @return A string combining the labels of all actions delimited by "/", e.g. as {@code "action 1 / action label 2"}; where redundant prefixes and suffixes are stripped, e.g. if the actions have both
	 *         labels starting with "Scroll", the result would be "Scroll Up / Down"
	 */
	private static String contractActionGroup(List<ActionResource> actions) {
		String ret = "";
		String[] actionLabelArray = new String[actions.size()];
		for (int i = 0; i < actions.size(); i++) {
			actionLabelArray[i] = labelForAction(actions.get(i));
		}

		String longestCommonPrefix = longestCommonWordwisePrefix(actionLabelArray);

		if (longestCommonPrefix.length() > 0) {
			// Strip the longest common prefix from all but the first label;
			for (int i = 1; i < actionLabelArray.length; i++) {
				// Skip the common prefix plus the space after it. For "Scroll Up" and "Scroll
				// Down" the prefix is "Scroll" (6 characters), so substring(7) leaves "Down" and
				// the result reads "Scroll Up / Down".
				actionLabelArray[i] = actionLabelArray[i].substring(longestCommonPrefix.length() + 1);
			}
		} else { // If we couldn't strip a common prefix, strip a common suffix.

			String longestCommonSuffix = longestCommonSuffix(actionLabelArray);

			if (longestCommonSuffix.length() > 0) {
				// Strip the longest common suffix from all but the last label;
				for (int i = 0; i < actionLabelArray.length - 1; i++) {
					// Drop the common suffix and the space before it. For "Next Segment" (12
					// characters) and "Previous Segment" the suffix is "Segment" (7 characters),
					// so substring(0, 4) leaves "Next" and the result reads "Next / Previous
					// Segment".
					actionLabelArray[i] = actionLabelArray[i].substring(0, actionLabelArray[i].length() - longestCommonSuffix.length() - 1);
				}
			}
		}
		for (String actionLabel : actionLabelArray) {
			ret += " / " + actionLabel;
		}
		// Strip the leading " / ".
		return ret.substring(3);
	}

	/** Returns the longest common prefix of whole words between the supplied strings, with words split by whitespace. */
	private static String longestCommonWordwisePrefix(String... strings) {
		if (strings.length == 0) {
			return "";
		}
		// A single string is its own common prefix. contractActionGroup then strips nothing,
		// because its loops over the other labels are empty.
		if (strings.length == 1) {
			return strings[0];
		}

		String[][] splitStrings = new String[strings.length][];
		for (int i = 0; i < strings.length; i++) {
			splitStrings[i] = strings[i].split("\\s");
		}

		// Bounding the scan by the shortest word count keeps splitStrings[j][i] within range for
		// every string.
		int smallestStringNumWords = splitStrings[0].length;
		for (int i = 1; i < splitStrings.length; i++) {
			if (splitStrings[i].length < smallestStringNumWords) {
				smallestStringNumWords = splitStrings[i].length;
			}
		}

		for (int i = 0; i < smallestStringNumWords; i++) {
			for (int j = 1; j < splitStrings.length; j++) {
				if (!splitStrings[0][i].equals(splitStrings[j][i])) {
					return joinStringArray(splitStrings[0], i);
				}
			}
		}
		// Every word up to the shortest string's length matched, so that many words of the first
		// string form the prefix.
		return joinStringArray(splitStrings[0], smallestStringNumWords);
	}

	private static String joinStringArray(String strings[], int numWordsToJoin) {
		String ret = "";
		for (int k = 0; k < numWordsToJoin; k++) {
			if (k != 0) {
				ret += " ";
			}
			ret += strings[k];
		}
		return ret;
	}

	private static String longestCommonSuffix(String... strings) {
		if (strings.length == 0) {
			return "";
		}

		if (strings.length == 1) {
			return strings[0];
		}

		String[] reversedStrings = new String[strings.length];
		for (int i = 0; i < strings.length; i++) {
			// Each string's characters are reversed so the wordwise prefix search finds a suffix.
			// Words come out reversed too, but they are still compared whole and are reversed back
			// afterwards.
			reversedStrings[i] = (new StringBuffer(strings[i])).reverse().toString();
		}

		String reversedSuffix = longestCommonWordwisePrefix(reversedStrings);
		return (new StringBuffer(reversedSuffix)).reverse().toString();
	}

	private static String contractKeystrokeGroup(List<KeyStroke> keyStrokes) {
		boolean functionKeysConsistent = true;
		for (int i = 1; i < keyStrokes.size(); i++) {
			// The whole modifier mask must match, so ctrl+shift and ctrl are treated as different.
			if (!(keyStrokes.get(i).getModifiers() == keyStrokes.get(0).getModifiers())) {
				functionKeysConsistent = false;
				break;
			}
		}

		boolean mainKeysConsistent = true;
		for (int i = 1; i < keyStrokes.size(); i++) {
			if (!(keyStrokes.get(i).getKeyCode() == keyStrokes.get(0).getKeyCode())) {
				mainKeysConsistent = false;
				break;
			}
		}

		String ret = "";

		if (functionKeysConsistent) {
			// All the keyStrokes have the same function keys. -> CTRL SHIFT I / O
			ret += KeystrokeToString.htmlLabelForModifierKey(keyStrokes.get(0).getModifiers());
			if (ret.length() > 0) {
				ret += " ";
			}

			for (int i = 0; i < keyStrokes.size(); i++) {
				if (i > 0) {
					ret += " / ";
				}

				// KeyStroke.toString ends with the key name, e.g. "ctrl shift pressed I", so the
				// last token is "I".
				String[] curLabelSplit = keyStrokes.get(i).toString().split("\\s+");
				ret += KeystrokeToString.htmlLabelForKey(curLabelSplit[curLabelSplit.length - 1]);
				// When modifiers and key codes are all equal, the key is printed once instead of
				// "I / I".
				if (mainKeysConsistent) {
					// Additionally, the keyStrokes have the same main keys, so the key is shown only once.
					break;
				}
			}
			return ret;
		} else { // keystrokes differ in function keys. -> CTRL F / ALT SHIFT F7
			// With mixed modifiers, each keystroke carries its own modifier label, e.g. "CTRL F /
			// ALT SHIFT F7".
			for (int i = 0; i < keyStrokes.size(); i++) {
				if (i > 0) {
					ret += " / ";
				}
				String[] curLabelSplit = keyStrokes.get(i).toString().split("\\s+");
				String modifier = KeystrokeToString.htmlLabelForModifierKey(keyStrokes.get(i).getModifiers());
				ret += modifier;
				if (modifier.length() > 0) {
					ret += " ";
				}
				ret += KeystrokeToString.htmlLabelForKey(curLabelSplit[curLabelSplit.length - 1]);
			}
			return ret;
		}
	}

	private static String labelForAction(ActionResource action) {
		switch (action) {
		case ZOOM_IN:
			return "Zoom In";
		case ZOOM_OUT:
			return "Zoom Out";
		case PLAYPAUSE:
			return "Play/Pause";
		case REPLAY_SEGMENT:
			return "Replay Segment";
		case STOP_AUDIO:
			return "Stop Playback";
		case SEGMENT_UNSURE_NEXT:
			return "Segment Unsure";
		case CONFIRM_SEGMENT:
			return "Confirm Segment";
		case UNCONFIRM_SEGMENT:
			return "Undo Confirm";
		case NEXT_SEGMENT:
			return "Next Segment";
		case PREVIOUS_SEGMENT:
			return "Previous Segment";
		case PLAY:
			return "Play";
		case PAUSE:
			return "Pause";
		case SCROLL_DOWN:
			return "Scroll Down";
		case SCROLL_UP:
			return "Scroll Up";
		case PAGE_DOWN:
			return "Page Down";
		case PAGE_UP:
			return "Page Up";
		case ENTER_EDIT:
			return "Edit Segment";
		// This is the same label as NEXT_TOKEN. If both land in one group, the prefix strip runs
		// over all of their words.
		case ENTER_EDIT_FIRST_TOKEN:
			return "Next word";
		case SELECT_AUDIO_UNTIL_END:
			return "Select audio until end";
		case CANCEL_EDITING_SEGMENT:
			return "Cancel segment";
		case NEXT_TOKEN:
			return "Next word";
		case PREVIOUS_TOKEN:
			return "Previous word";
		case NEXT_QUERY:
			return "Next Query";
		case PREVIOUS_QUERY:
			return "Previous Query";
		case NEXT_ANNOTATION_MARKER:
			return "Next Marker";
		case PREVIOUS_ANNOTATION_MARKER:
			return "Previous Marker";
		}
		// Any action not listed above throws here. A new action must get a label before it can
		// appear in a summary or tooltip.
		throw new UnsupportedOperationException();
	}
}
