/*
 * Abstract Swing panel type for transcription views that adds no members of its own.
 */
package view.transcription;

import javax.swing.JPanel;

public abstract class GenericTranscriptionPanel extends JPanel {

	private static final long serialVersionUID = 1L;

}
