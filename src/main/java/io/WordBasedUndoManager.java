package io;

import java.awt.AWTEvent;
import java.awt.EventQueue;

import javax.swing.event.DocumentEvent;
import javax.swing.event.UndoableEditEvent;
import javax.swing.text.BadLocationException;
import javax.swing.undo.CompoundEdit;
import javax.swing.undo.UndoManager;

/**
 * Undo manager for a text document that undoes and redoes a word at a time instead of a character
 * at a time.
 * 
 * Consecutive inserts, or consecutive deletes, at adjacent positions form one word; an inserted
 * whitespace finishes the word. All edits made while handling the same AWT event (a typed-over
 * selection, or the editor restyling its whole text after a key press) belong to the step of the
 * first one. Attribute-only changes are not recorded.
 */
public class WordBasedUndoManager extends UndoManager {

	private static final long serialVersionUID = 1L;

	/** The word being typed, still open for more edits; null if none is open. */
	private CompoundEdit wordEdit = null;
	private DocumentEvent.EventType lastType = null;
	/** Caret offset after the last edit. */
	private int lastCaret;
	private boolean wordFinished = false;
	private transient AWTEvent lastEvent = null;

	@Override
	public synchronized void undoableEditHappened(UndoableEditEvent e) {
		DocumentEvent docEvent = (DocumentEvent) e.getEdit();
		// CHANGE events carry only attribute changes; skipping them keeps restyling out of the
		// undo steps.
		if (docEvent.getType() == DocumentEvent.EventType.CHANGE) {
			return;
		}
		AWTEvent event = EventQueue.getCurrentEvent();
		// Without a current AWT event, an edit never counts as part of the same event.
		boolean sameEvent = event != null && event == lastEvent;
		// Within one AWT event the word is never split, whatever the type or position of its
		// edits.
		if (!sameEvent && (wordFinished || docEvent.getType() != lastType || !isAdjacent(docEvent))) {
			endWord();
		}
		if (wordEdit == null) {
			wordEdit = new CompoundEdit();
			// The compound is added while still open, so UndoManager holds it as one step that
			// later edits extend.
			addEdit(wordEdit);
		}
		wordEdit.addEdit(e.getEdit());
		// Only the first edit of an AWT event sets the state the next event is compared with.
		if (!sameEvent) {
			lastEvent = event;
			lastType = docEvent.getType();
			wordFinished = containsWhitespace(docEvent);
			lastCaret = docEvent.getOffset();
			if (lastType == DocumentEvent.EventType.INSERT) {
				// An insert leaves the caret after its text: 3 characters at offset 10 give 13.
				lastCaret += docEvent.getLength();
			}
		}
	}

	@Override
	public synchronized boolean canUndo() {
		// An open CompoundEdit cannot be undone, so the word typed so far is closed first to
		// become one undo step.
		endWord();
		return super.canUndo();
	}

	@Override
	public synchronized void undo() {
		endWord();
		super.undo();
	}

	@Override
	public synchronized boolean canRedo() {
		endWord();
		return super.canRedo();
	}

	@Override
	public synchronized void redo() {
		endWord();
		super.redo();
	}

	private void endWord() {
		if (wordEdit != null) {
			// Ended before it is dropped: UndoManager offers each new edit to its last edit first,
			// and an open CompoundEdit would absorb it.
			wordEdit.end();
			wordEdit = null;
		}
	}

	/**
	 * An insert continues where the last insert ended; a delete ends where the last delete started
	 * (backspace) or starts there (delete key).
	 */
	private boolean isAdjacent(DocumentEvent docEvent) {
		if (docEvent.getType() == DocumentEvent.EventType.INSERT) {
			return docEvent.getOffset() == lastCaret;
		}
		// Backspace at caret 13 deletes offset 12, length 1 (12 + 1 == 13); the delete key deletes
		// at offset 13.
		return docEvent.getOffset() + docEvent.getLength() == lastCaret || docEvent.getOffset() == lastCaret;
	}

	private static boolean containsWhitespace(DocumentEvent docEvent) {
		if (docEvent.getType() != DocumentEvent.EventType.INSERT) {
			return false;
		}
		try {
			String text = docEvent.getDocument().getText(docEvent.getOffset(), docEvent.getLength());
			return text.chars().anyMatch(Character::isWhitespace);
		} catch (BadLocationException ex) {
			// An unreadable range counts as whitespace, so the word ends.
			return true;
		}
	}
}
