package io;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import javax.swing.JTextPane;
import javax.swing.SwingUtilities;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyledDocument;

import org.junit.Test;

/**
 * Word-wise undo and redo on the document of a JTextPane, as the segment text editor uses it. Each
 * edit below is made in its own event, like typed keys.
 */
public class WordBasedUndoManagerTest {

	/**
	 * JUnit builds a new instance per test, so each test starts with an empty document and a fresh
	 * manager.
	 */
	private final JTextPane pane = new JTextPane();
	private final StyledDocument doc = pane.getStyledDocument();
	private final WordBasedUndoManager undo = new WordBasedUndoManager();

	/**
	 * All characters go in within one event, unlike typeKeys, which uses one event per character.
	 */
	private void type(final int offset, final String text) throws Exception {
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				try {
					for (int i = 0; i < text.length(); i++)
						doc.insertString(offset + i, text.substring(i, i + 1), null);
				} catch (Exception e) {
					throw new RuntimeException(e);
				}
			}
		});
	}

	private void typeKeys(int offset, String text) throws Exception {
		for (int i = 0; i < text.length(); i++)
			type(offset + i, text.substring(i, i + 1));
	}

	private void remove(final int offset, final int length) throws Exception {
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				try {
					doc.remove(offset, length);
				} catch (Exception e) {
					throw new RuntimeException(e);
				}
			}
		});
	}

	private String text() throws Exception {
		return doc.getText(0, doc.getLength());
	}

	@Test
	public void undoAndRedoGoWordByWord() throws Exception {
		// Attached before typing, so every insert is recorded.
		doc.addUndoableEditListener(undo);
		typeKeys(0, "hello world");
		undo.undo();
		// One undo removes "world" and leaves its leading space.
		assertEquals("hello ", text());
		undo.undo();
		assertEquals("", text());
		assertFalse(undo.canUndo());
		undo.redo();
		undo.redo();
		assertEquals("hello world", text());

		// two backspaces form one step
		remove(10, 1);
		remove(9, 1);
		assertEquals("hello wor", text());
		// a style change is not a step of its own
		SimpleAttributeSet bold = new SimpleAttributeSet();
		StyleConstants.setBold(bold, true);
		// The bold change is not undone on its own: the next undo restores the two deleted
		// characters.
		doc.setCharacterAttributes(0, 5, bold, false);
		undo.undo();
		assertEquals("hello world", text());

		// typing somewhere else starts a new word
		typeKeys(11, "s");
		// "oh" at offset 0 forms its own step, separate from "s" at the end.
		typeKeys(0, "oh");
		undo.undo();
		assertEquals("hello worlds", text());
		undo.undo();
		assertEquals("hello world", text());
	}

	@Test
	public void editsOfOneEventAreOneStep() throws Exception {
		doc.addUndoableEditListener(undo);
		typeKeys(0, "cat ");
		// typing over the selected "cat" replaces it within one key event
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				pane.select(0, 3);
				pane.replaceSelection("dog");
			}
		});
		assertEquals("dog ", text());
		undo.undo();
		assertEquals("cat ", text());
		undo.redo();
		assertEquals("dog ", text());
	}
}
