/*
 * Builds the frame's menu bar from the actions that are both active and switched on in the
 * properties, grouping them into application, transcription, view and help menus. The constructor
 * creates the four menus with labels and mnemonics and installs the still-empty bar on the frame.
 * buildMenuForActiveActions must run before rebuildMenu, because rebuildMenu reads the stored
 * action map. Each rebuild clears the bar, collects items for each menu in a fixed order, and puts
 * a menu on the bar only if it received at least one item.
 */
package controller;

import actions.ActionResource;
import actions.ActiveActionMap;
import actions.CustomAction;

import java.awt.event.KeyEvent;
import java.util.LinkedList;
import java.util.List;

import javax.swing.Action;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;

import properties.Defaults;
import properties.FeatureProperties;
import properties.PropertiesCollection;
import properties.StringProperties;

import view.GUILabels;

public class MenuBarController {

	private JMenuBar menuBar;
	private JMenu applicationMenu;
	private JMenu helpMenu;
	private JMenu transcriptionMenu;
	private JMenu viewMenu;

	private ActiveActionMap activeActions;
	/**
	 * Supplies the per-action on/off flag, with false as the default when an action has no entry.
	 */
	private final PropertiesCollection propertiesCollection;

	public MenuBarController(JFrame frame,
			PropertiesCollection propertiesCollection)
	{
		this.propertiesCollection = propertiesCollection;
		menuBar = new JMenuBar();

		applicationMenu = new JMenu(
				GUILabels.instance().label(GUILabels.Constants.APPLICATION_MENU));
		applicationMenu.setMnemonic(KeyEvent.VK_A);

		transcriptionMenu = new JMenu(Defaults.instance.getProperty(StringProperties.TRANSCRIPTION_MENU).toString());
		transcriptionMenu.setMnemonic(KeyEvent.VK_T);

		viewMenu = new JMenu(GUILabels.instance().label(GUILabels.Constants.VIEW_MENU));
		viewMenu.setMnemonic(KeyEvent.VK_V);

		helpMenu = new JMenu(GUILabels.instance().label(GUILabels.Constants.HELP_MENU));
		helpMenu.setMnemonic(KeyEvent.VK_H);

		// The bar is attached while still empty; menus are added to it only by rebuildMenu.
		frame.setJMenuBar(menuBar);
	}

	public void buildMenuForActiveActions(ActiveActionMap activeActions) {
		// Stored before rebuilding because addActionToMenuIfAvailable reads this map; calling
		// rebuildMenu first would dereference a null map.
		this.activeActions = activeActions;
		rebuildMenu();
	}

	public void rebuildMenu() {
		// Clearing first lets repeated rebuilds replace the menus instead of appending duplicates;
		// menus then appear in fill order: application, transcription, view, help.
		menuBar.removeAll();
		List<JMenuItem> applicationItems = new LinkedList<JMenuItem>();

		addActionToMenuIfAvailable(ActionResource.SHOW_SHORTCUT_CONFIG,
				applicationItems);
		addActionToMenuIfAvailable(ActionResource.OPEN_ENROLLMENT, applicationItems);
		addActionToMenuIfAvailable(ActionResource.CLOSE_ENROLLMENT, applicationItems);
		addActionToMenuIfAvailable(ActionResource.QUIT_APPLICATION, applicationItems);
		fillMenuIfNotEmpty(applicationMenu, applicationItems);

		List<JMenuItem> transcriptionItems = new LinkedList<JMenuItem>();
		addActionToMenuIfAvailable(ActionResource.UPLOAD, transcriptionItems);
		// The terms list entry is offered only when this feature flag is set; the property must
		// hold a Boolean for the cast.
		if ((Boolean) Defaults.instance.getProperty(FeatureProperties.ADD_TERMINOLOGY_ENABLED)) {
			addActionToMenuIfAvailable(ActionResource.OPEN_TERMS_LIST, transcriptionItems);
		}
		addActionToMenuIfAvailable(ActionResource.TOGGLE_AUTOREPEAT_PLAYBACK,
				transcriptionItems);
		addActionToMenuIfAvailable(ActionResource.SELECT_AUDIO_UNTIL_END, transcriptionItems);
		addActionToMenuIfAvailable(ActionResource.TOGGLE_SPELLCHECK_SEGMENTS, transcriptionItems);
		addActionToMenuIfAvailable(ActionResource.SPELLCHECK_ALL_SEGMENTS, transcriptionItems);
		addActionToMenuIfAvailable(ActionResource.TOGGLE_SPELLCHECK_BACKGROUND, transcriptionItems);
		addActionToMenuIfAvailable(ActionResource.TOGGLE_SEGMENT_TUTORIAL, transcriptionItems);
		addActionToMenuIfAvailable(ActionResource.SAVE_TRANSCRIPTION, transcriptionItems);
		addActionToMenuIfAvailable(ActionResource.CLOSE_TRANSCRIPTION, transcriptionItems);
		fillMenuIfNotEmpty(transcriptionMenu, transcriptionItems);

		List<JMenuItem> viewItems = new LinkedList<JMenuItem>();
		addActionToMenuIfAvailable(ActionResource.ZOOM_IN, viewItems);
		addActionToMenuIfAvailable(ActionResource.ZOOM_OUT, viewItems);
		addActionToMenuIfAvailable(ActionResource.SHIFT_AUDIO, viewItems);
		addActionToMenuIfAvailable(ActionResource.SHOW_WAVEFORM, viewItems);
		addActionToMenuIfAvailable(ActionResource.TOGGLE_TRANSCRIPTION_TOOLBAR, viewItems);
		fillMenuIfNotEmpty(viewMenu, viewItems);

		List<JMenuItem> helpItems = new LinkedList<JMenuItem>();
		addActionToMenuIfAvailable(ActionResource.SHOW_HELP, helpItems);
		fillMenuIfNotEmpty(helpMenu, helpItems);

	}

	/**
	 * Adds an item only when the action is in the active map and its property is true. Text,
	 * tooltip and icon come from the ActionResource and replace whatever the bound action
	 * supplies.
	 */
	private void addActionToMenuIfAvailable(ActionResource action, List<JMenuItem> items) {
		if (activeActions.containsKey(action)
				&& (Boolean) propertiesCollection.getProperty(action, false))
		{
			JMenuItem item;
			// Actions flagged with "Is Checkbox" get a checkbox item that tracks the action's
			// checked state.
			if (activeActions.get(action).getValue("Is Checkbox") == Boolean.TRUE) {
				item = new CustomCheckboxMenuItem(activeActions.get(action));
			} else {
				item = new JMenuItem(activeActions.get(action));
			}
			item.setText(action.getName());
			item.setToolTipText(action.getToolTipText());
			item.setIcon(action.getIcon16());
			items.add(item);
		}
	}

	/**
	 * The menu is emptied even when no items arrive, so entries from an earlier build never
	 * linger. For example, if only SHOW_HELP qualifies, the bar shows just the help menu.
	 */
	private void fillMenuIfNotEmpty(JMenu menu, List<JMenuItem> items) {
		menu.removeAll();
		for (JMenuItem item : items) {
			menu.add(item);
		}
		if (items.size() > 0) {
			menuBar.add(menu);
		}
	}

	private class CustomCheckboxMenuItem extends JCheckBoxMenuItem {
		private static final long serialVersionUID = 1L;

		public CustomCheckboxMenuItem(CustomAction action) {
			super(action);
			// The initial tick comes from the action's "Checked" value, which must be a Boolean.
			setSelected((Boolean) action.getValue("Checked"));
		}

		@Override
		protected void actionPropertyChanged(Action action, String propertyName) {
			// A "Checked" change re-reads the tick state from the action; any other property
			// change goes to the default handling.
			if (propertyName == "Checked") {
				setSelected((Boolean) action.getValue("Checked"));
			} else {
				super.actionPropertyChanged(action, propertyName);
			}
		}
	}

}
