/*
 * Finds the next space-delimited word after a selection in a string and returns its start and end
 * indices.
 */
package view.generalpurpose;

public class NextWordSelecter {	
	/** Returns the range of indices for the next token after the start and end marks. */
	public static SelectionIndices getNextTokenIndices(String text, SelectionIndices curSelectionIndices) {		
		// Example for "ab cd ef": the selection (0, 2) gives (3, 5), an empty selection at 0 gives
		// (0, 2), and (6, 8) wraps to (0, 2) because no space follows it.
		int newStart = text.indexOf(' ', curSelectionIndices.start - 1) + 1;
		if (curSelectionIndices.start == 0 && (curSelectionIndices.end == 0 || curSelectionIndices.end == text.length()))
			newStart = 0;
		else if (curSelectionIndices.end - curSelectionIndices.start > 0)
			newStart = text.indexOf(' ', curSelectionIndices.start) + 1;

		if (newStart < 0 || newStart >= text.length())
			newStart = 0;

		// When the word starts at the selection start, leading spaces are skipped.
		if (newStart == curSelectionIndices.start) {
			while (newStart < text.length() && text.charAt(newStart) == ' ') newStart++;
		}
		
		int newEnd = text.indexOf(' ', newStart);
		if (newEnd < 0)
			newEnd = text.length();

		return new SelectionIndices(newStart, newEnd);
	}

	
	public static class SelectionIndices {
		public int start;
		public int end;

		public SelectionIndices(int start, int end) {
			this.start = start;
			this.end = end;
		}
	
	}

}
