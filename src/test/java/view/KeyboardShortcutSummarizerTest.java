package view;

import actions.ActionResource;

import io.ShortcutActionPair;

import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import javax.swing.KeyStroke;

import org.junit.Assert;
import org.junit.Test;

public class KeyboardShortcutSummarizerTest {

	
	// the Ctrl modifier used as command key in the shortcuts below
	final int commandKey = InputEvent.CTRL_DOWN_MASK;
	
	
	// a list shortcuts that should be summarized
	List<ShortcutActionPair> shortcutsList;

	// the table to test
	String htmlTable;
	

	
	/**
	 * helper method that each test calls to build the shortcut list
	 * and the html table from it
	 */
	public void setUpHtmlTable() {

		// A fresh list per call keeps each test independent of the order tests run in.
		List<ShortcutActionPair> tempList = new LinkedList<ShortcutActionPair>();

		//Ctrl + (zoom in)
		tempList.add(new ShortcutActionPair( KeyStroke.getKeyStroke(KeyEvent.VK_PLUS, commandKey), ActionResource.ZOOM_IN) );

		//Ctrl Shift = (alternative zoom in)
		tempList.add(new ShortcutActionPair( KeyStroke.getKeyStroke(KeyEvent.VK_EQUALS, commandKey + InputEvent.SHIFT_MASK), ActionResource.ZOOM_IN) );

		//Ctrl - (zoom out)
		tempList.add(new ShortcutActionPair( KeyStroke.getKeyStroke(KeyEvent.VK_MINUS, commandKey), ActionResource.ZOOM_OUT) );

		//Ctrl + P (play / pause)
		tempList.add(new ShortcutActionPair( KeyStroke.getKeyStroke(KeyEvent.VK_P, commandKey), ActionResource.PLAY) );
		// Same keystroke bound to two actions on purpose, so the summarizer must merge them into
		// one row.
		tempList.add(new ShortcutActionPair( KeyStroke.getKeyStroke(KeyEvent.VK_P, commandKey), ActionResource.PAUSE) );
		
		// I / Ctrl K (scroll up / down)
		tempList.add(new ShortcutActionPair( KeyStroke.getKeyStroke(KeyEvent.VK_I, 0), ActionResource.SCROLL_UP) );
		// Deliberately mixed modifiers (none vs Ctrl), so the row must keep each key's own
		// modifiers.
		tempList.add(new ShortcutActionPair( KeyStroke.getKeyStroke(KeyEvent.VK_K, commandKey), ActionResource.SCROLL_DOWN) );
		
		// Ctrl J	Previous	Segment
		tempList.add(new ShortcutActionPair( KeyStroke.getKeyStroke(KeyEvent.VK_J, commandKey), ActionResource.PREVIOUS_SEGMENT) );
		
		//Ctrl L	Next	Segment
		tempList.add(new ShortcutActionPair( KeyStroke.getKeyStroke(KeyEvent.VK_L, commandKey), ActionResource.NEXT_SEGMENT) );
		
		// Page Up / Page Down
		tempList.add( new ShortcutActionPair( KeyStroke.getKeyStroke(KeyEvent.VK_PAGE_UP, 0), ActionResource.PAGE_UP) );
		// Keys with no modifier give a pair that must not gain a "Ctrl" prefix.
		tempList.add( new ShortcutActionPair( KeyStroke.getKeyStroke(KeyEvent.VK_PAGE_DOWN, 0), ActionResource.PAGE_DOWN) );
		
		// Enter (Confirm Segment)
		tempList.add(new ShortcutActionPair( KeyStroke.getKeyStroke("ENTER"), ActionResource.CONFIRM_SEGMENT) );
		
		//	Tab	Next	Segment
		tempList.add(new ShortcutActionPair( KeyStroke.getKeyStroke("TAB"), ActionResource.NEXT_SEGMENT) );
		
		//	Shift Tab	Previous	Segment
		tempList.add(new ShortcutActionPair( KeyStroke.getKeyStroke("shift TAB"), ActionResource.PREVIOUS_SEGMENT) );
		
		//Segmentation Edit only
		tempList.add(new ShortcutActionPair( KeyStroke.getKeyStroke(KeyEvent.VK_E, commandKey), ActionResource.ENTER_EDIT) );

		
		// The list is read-only so the summarizer cannot reorder or alter the fixture; the table
		// is built once from it and every test checks substrings of that one string.
		this.shortcutsList = Collections.unmodifiableList(tempList);
		this.htmlTable = KeyboardShortcutSummarizer.asHtmlTable(shortcutsList);
	}
	
	
	//---  Here we test that the table that was generated above contains all the required rows.  ---//
	
	// Ctrl E	Edit	Segment
	@Test
	public void testHtmlTable_elementaryTableRow() {
		setUpHtmlTable();
		Assert.assertTrue(  htmlTableContains("<tr><td><b>Ctrl E</b></td><td>Edit Segment</td></tr>")  );
		
	}

	
	//  Ctrl P (play / pause)
	// Note: Play and Pause share one shortcut and are summarized in a single row
	@Test
	public void testHtmlTable_identicalShortcut() {
		setUpHtmlTable();
		Assert.assertTrue(  htmlTableContains("<tr><td><b>Ctrl P</b></td><td>Play / Pause</td></tr>")  );
	}

	

	//Ctrl + / -	Zoom In / Out
	@Test
	public void testHtmlTable_commonModifieresAndPrefix() {
		setUpHtmlTable();
		Assert.assertTrue(  htmlTableContains("<tr><td><b>Ctrl + / -</b></td><td>Zoom In / Out</td></tr>")  );
	}

	
	@Test
	public void testHtmlTable_secondaryShortcutHidden() {
		// the shortcut Ctrl Shift = should not be used in combination with "Ctrl + / -"
		setUpHtmlTable();
		// Both modifier orders are checked, since the summarizer may print Shift before or after
		// Ctrl.
		Assert.assertFalse( htmlTableContains("Ctrl Shift ="));
		Assert.assertFalse( htmlTableContains("Shift Ctrl ="));
	}
	
	
	//  I / Ctrl K	Scroll	Up / Down	
	@Test
	public void testHtmlTable_differentModifiers() {
		setUpHtmlTable();
		Assert.assertTrue(  htmlTableContains("<tr><td><b>I / Ctrl K</b></td><td>Scroll Up / Down</td></tr>")  );
	}
	
	
	//Ctrl J / L	Previous / Next Segment
	@Test
	public void testHtmlTable_commonSuffix() {
		setUpHtmlTable();
		Assert.assertTrue(  htmlTableContains("<tr><td><b>Ctrl J / L</b></td><td>Previous / Next Segment</td></tr>")  );
	}

	

	
	
	/**
	 * helper method to reduce duplicates and increase readability.
	 * It tests whether our htmlTable (case insensitive) contains a
	 * (case insensitive) target string.
	 * 
	 * @param string		the target string
	 * 
	 */
	private boolean htmlTableContains( String string) {
		// Both sides are lowercased, so casing in the generated HTML does not matter but tag
		// spelling and spacing must match exactly.
		return htmlTable.toLowerCase().contains( string.toLowerCase() );
	}
	
}
