package view;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Font;
import java.net.URL;

import javax.swing.Action;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.UIManager;
import javax.swing.border.TitledBorder;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.TableModel;

import view.generalpurpose.WrapLayout;

/**
 * The panel that holds the recording functionality. It has a main part for recording of the currently selected
 * sentence, and a list of all the sentences to be recorded. <br>
 * The behavior of the buttons is provided by the actions passed to the constructor.
 *
 *
 */
public class EnrollmentPanel extends JPanel {


	private static final long serialVersionUID = 1L;



	public static enum EnrollmentRecordingStatus {
		HAS_NO_RECORDING, CURRENTLY_RECORDING, HAS_RECORDING, LISTENING
	};



	public static enum EnrollmentSelectionStatus {
		NO_SELECTION, MIDDLE_SELECTION, LAST_SENTENCE
	};

	/**
	 * Shared lock object for all panels; a string literal is interned, so any other code using ""
	 * locks the same monitor.
	 */
	public static Object syncObject = "";

	private final JPanel pnlRecording = new JPanel();
	private final JLabel lblInfo = new JLabel("");
	private final JTextArea lblText = new JTextArea("");

	private final JPanel pnlButtons = new JPanel();
	private final JButton btnStartStop = new JButton("Start recording");
	private final JButton btnNextSentence = new JButton("Next sentence");
	private final JButton btnListen = new JButton("Listen");
	private final JButton btnDelete = new JButton("Delete Recording");

	private final JPanel pnlTable = new JPanel();
	private final JTable tblSentences = new JTable();
	private final JButton btnAddSentences = new JButton("Add sentences..");

	private ImageIcon recordIcon;
	private ImageIcon stopIcon;

	private Action startEnrollmentAction;
	private Action stopEnrollmentAction;
	private Action rerecordEnrollmentAction;

	private Action enrollmentListenAction;
	private Action enrollmentStopListeningAction;

	/**
	 * Returns null when the resource is missing, so callers must handle a missing icon.
	 */
	protected ImageIcon createImageIcon(String path, String description) {
		URL imgURL = getClass().getResource(path);
		if (imgURL != null) {
			return new ImageIcon(imgURL, description);
		} else {
			System.err.println(new StringBuilder("Couldn't find file: ").append(path).toString());
			return null;
		}
	}

	/**
	 * Standard constructor for swing panels / views. Pass the actions to the buttons, and set their labels.
	 */
	public EnrollmentPanel(Action addSentencesAction, Action startEnrollmentAction, Action stopEnrollmentAction,
			Action rerecordEnrollmentAction, Action showNextSentenceAction, Action enrollmentListenAction, Action enrollmentStopListeningAction,
			Action enrollmentDeleteAction, ListSelectionListener listSelectionListener) {

		setLayout(new BorderLayout());

		// Construct recording section
		pnlRecording.setLayout(new BorderLayout());

		lblInfo.setHorizontalAlignment(SwingConstants.CENTER);
		lblInfo.setPreferredSize(new Dimension(100, 50));
		pnlRecording.add(lblInfo, BorderLayout.PAGE_START);

		lblText.setFont(new Font("Serif", Font.PLAIN, 24));
		lblText.setEditable(false);
		lblText.setLineWrap(true);
		lblText.setWrapStyleWord(true);
		pnlRecording.add(lblText, BorderLayout.CENTER);

		// Member variables are used for Start and Stop Recording
		this.startEnrollmentAction = startEnrollmentAction;
		this.stopEnrollmentAction = stopEnrollmentAction;

		this.rerecordEnrollmentAction = rerecordEnrollmentAction;

		this.enrollmentListenAction = enrollmentListenAction;
		this.enrollmentStopListeningAction = enrollmentStopListeningAction;

		pnlButtons.setLayout(new WrapLayout());

		// This icon value is overwritten before it is used.
		ImageIcon icon = IconUtils.getNavigationIcon("Home", 16);
		this.recordIcon = IconUtils.getIconFromResource("Record16.png");
		this.stopIcon = IconUtils.getMediaIcon("Stop", 16);
		// setAction on the next line may replace the icon with the action's own icon; later calls
		// set the icon again after setAction for this reason.
		btnStartStop.setIcon(recordIcon);
		btnStartStop.setAction(startEnrollmentAction);
		btnStartStop.setEnabled(false);
		pnlButtons.add(btnStartStop);

		icon = IconUtils.getNavigationIcon("Forward", 16);
		btnNextSentence.setIcon(icon);
		btnNextSentence.setAction(showNextSentenceAction);
		pnlButtons.add(btnNextSentence);

		icon = IconUtils.getMediaIcon("Play", 16);
		btnListen.setAction(enrollmentListenAction);
		btnListen.setIcon(icon);
		btnListen.setEnabled(false);
		pnlButtons.add(btnListen);

		icon = IconUtils.getGeneralIcon("Delete", 16);
		btnDelete.setIcon(icon);
		btnDelete.setAction(enrollmentDeleteAction);
		pnlButtons.add(btnDelete);

		pnlRecording.setBorder(new TitledBorder("Recordings"));
		pnlRecording.add(pnlButtons, BorderLayout.PAGE_END);
		add(pnlRecording, BorderLayout.CENTER);

		// Construct table section
		tblSentences.setColumnSelectionAllowed(false);
		tblSentences.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		tblSentences.setTableHeader(null);
		tblSentences.getSelectionModel().addListSelectionListener(listSelectionListener);
		JScrollPane panel = new JScrollPane(tblSentences);
		panel.setPreferredSize(new Dimension(200, 100));

		pnlTable.setLayout(new BorderLayout());
		pnlTable.setBorder(new TitledBorder("Sentences"));
		pnlTable.add(panel, BorderLayout.CENTER);
		btnAddSentences.setAction(addSentencesAction);
		pnlTable.add(btnAddSentences, BorderLayout.PAGE_END);
		add(pnlTable, BorderLayout.LINE_START);

		// Set default status.
		setStatus(EnrollmentRecordingStatus.HAS_NO_RECORDING, EnrollmentSelectionStatus.NO_SELECTION);
	}

	/**
	 * A read-only JTextArea styled like a label, so long text wraps at word boundaries.
	 */
	static class MultilineLabel extends JTextArea {
		private static final long serialVersionUID = 1L;

		public MultilineLabel(String text) {
			super(text);
			setEditable(false);
			setCursor(null);
			setOpaque(false);
			setFocusable(false);
			setFont(UIManager.getFont("Label.font"));
			setWrapStyleWord(true);
			setEditable(false);
			setLineWrap(true);
		}
	}

	/**
	 * Shows a new sentence to the user.
	 *
	 * @param string
	 *            the text to be shown.
	 * @param sentenceIndex
	 *            which index of the sentence is next.
	 * @param recStatus
	 *            the recording status of the sentence
	 */
	public void setCurSentence(final String string, int sentenceIndex, EnrollmentRecordingStatus recStatus) {
		// Calculate selection status.
		EnrollmentSelectionStatus selStatus = EnrollmentSelectionStatus.NO_SELECTION;
		// The rows of a JTable are numbered from zero.
		if (sentenceIndex >= 0 && sentenceIndex < (tblSentences.getModel().getRowCount() - 1)) {
			selStatus = EnrollmentSelectionStatus.MIDDLE_SELECTION;
		} else if (sentenceIndex == tblSentences.getModel().getRowCount() - 1) {
			selStatus = EnrollmentSelectionStatus.LAST_SENTENCE;
		}
		setStatus(recStatus, selStatus);
		
		lblText.setText(string);
		// Throws IllegalArgumentException if the index is outside the table rows, for example -1.
		tblSentences.setRowSelectionInterval(sentenceIndex, sentenceIndex);
	}

	/**
	 * Sets the model of the sentences table, such as when adding sentences.
	 */
	public void setTableModel(TableModel model) {
		tblSentences.setModel(model);
		// Needs at least two columns in the model, or getColumn throws.
		tblSentences.getColumnModel().getColumn(0).setPreferredWidth(15);
		tblSentences.getColumnModel().getColumn(1).setPreferredWidth(15);
		tblSentences.revalidate();

		// The panel is validated and repainted so the new table size takes effect.
		this.validate();
		this.repaint();
	}

	public void setCurIsLastSentence(boolean b) {
		// setStatus sets this button again, so a later call to setStatus overrides this value.
		this.btnNextSentence.setEnabled(!b);
	}

	/**
	 * Sets the states of all labels and buttons of this panel at once.
	 *
	 * The method sets all states directly (not individually), so it is the developer's responsibility to make sure that
	 * no inconsistency can occur.
	 */
	public void setStatus(EnrollmentRecordingStatus recStatus, EnrollmentSelectionStatus selStatus) {

		if (recStatus == EnrollmentRecordingStatus.CURRENTLY_RECORDING) {
			lblInfo.setText("Recording...");
		} else if (recStatus == EnrollmentRecordingStatus.LISTENING) {
			lblInfo.setText("Listening...");
		} else {
			lblInfo.setText("");
		}

		// setText and setIcon come after setAction in each branch because setAction resets the
		// text and icon from the action.
		if (recStatus == EnrollmentRecordingStatus.CURRENTLY_RECORDING || recStatus == EnrollmentRecordingStatus.HAS_RECORDING) {
			if (recStatus == EnrollmentRecordingStatus.HAS_RECORDING) {
				btnStartStop.setAction(rerecordEnrollmentAction);
				btnStartStop.setText("Re-Record");
				btnStartStop.setIcon(recordIcon);
				// Overwriting the standard enabling
				btnStartStop.setEnabled(selStatus != EnrollmentSelectionStatus.NO_SELECTION);
			} else {
				btnStartStop.setAction(stopEnrollmentAction);
				btnStartStop.setText("Stop Recording");
				btnStartStop.setIcon(stopIcon);
				btnStartStop.setEnabled(true);
			}
		} else {
			btnStartStop.setAction(startEnrollmentAction);
			btnStartStop.setText("Start Recording");
			btnStartStop.setIcon(recordIcon);
			// Disable if there is no selection or if there is a recording already.
			btnStartStop.setEnabled(recStatus == EnrollmentRecordingStatus.HAS_NO_RECORDING && selStatus != EnrollmentSelectionStatus.NO_SELECTION);
		}

		// The "Next" button on the right is disabled if the last sentence is
		// selected.
		btnNextSentence.setEnabled(selStatus == EnrollmentSelectionStatus.MIDDLE_SELECTION);

		if (recStatus == EnrollmentRecordingStatus.LISTENING) {
			ImageIcon icon = IconUtils.getMediaIcon("Stop", 16);
			btnListen.setAction(enrollmentStopListeningAction);
			btnListen.setText("Stop Listening");
			btnListen.setIcon(icon);

			btnListen.setEnabled(true);
			// This must come after the start/stop logic above, which may have enabled the button;
			// recording is blocked while playback runs.
			btnStartStop.setEnabled(false);
		} else {
			btnListen.setText("Listen");
			ImageIcon icon = IconUtils.getMediaIcon("Play", 16);
			btnListen.setAction(enrollmentListenAction);
			btnListen.setIcon(icon);
			
			btnListen.setEnabled(recStatus == EnrollmentRecordingStatus.HAS_RECORDING && selStatus != EnrollmentSelectionStatus.NO_SELECTION);
		}

		// Delete follows the same rule as Listen outside listening: a recording exists and a
		// sentence is selected.
		btnDelete.setEnabled(recStatus == EnrollmentRecordingStatus.HAS_RECORDING && selStatus != EnrollmentSelectionStatus.NO_SELECTION);
	}
}
