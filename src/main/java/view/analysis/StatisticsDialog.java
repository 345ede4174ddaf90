/*
 * Builds a dialog that first lists the project's editing figures from TranscriptionProgressModel
 * and then, when the project folder holds a readable key stroke log, adds log figures, a history
 * tab and an ActivityPlot tab. Two analyzers are built: one over the whole log, and one over a
 * temporary file holding only its key press lines. The log control panel's listener writes new
 * settings into the actionsEnum, pauseThreshold and summarizePauses fields and calls
 * updateLogFigures, which reads those fields again. The file also holds the standalone helper
 * numWordsInString and the LevenshteinAlignment value holder, which the dialog itself does not
 * use.
 */
package view.analysis;

import datamodels.Project;
import datamodels.TranscriptionProgressModel;
import datamodels.segment.Segment;

import io.KeyStrokeLogAnalyzer;
import io.KeyStrokeLogAnalyzer.KeyStrokeLogHistoryItem;
import io.KeyStrokeLogger;

import java.awt.BorderLayout;
import java.awt.Frame;
import java.awt.GridLayout;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.DecimalFormat;
import java.util.EnumSet;
import java.util.List;

import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;

import org.json.simple.parser.ParseException;

import view.GUILabels;

/**
 * Dialog showing the editing statistics of one project and, if the project folder holds a key
 * stroke log, the analysis of that log: its figures, the readable history and an activity plot.
 */
public class StatisticsDialog extends JDialog {

	private static final long serialVersionUID = 1L;

	/**
	 * Shared by all dialogs; "#.##" keeps at most two decimals and drops trailing zeros, so
	 * 3.14159 becomes "3.14" and 12.5 stays "12.5".
	 */
	private static DecimalFormat decimalFormat = new DecimalFormat("#.##");

	/**
	 * Both analyzers stay null when there is no log file or it cannot be read; updateLogFigures is
	 * only reached after both are set.
	 */
	private KeyStrokeLogAnalyzer analyzer;
	private KeyStrokeLogAnalyzer keyPressAnalyzer;
	/**
	 * Starting settings, handed to LogControlPanel and then replaced by its listener.
	 */
	private EnumSet<KeyStrokeLogger.Action> actionsEnum = EnumSet.of(KeyStrokeLogger.Action.KEY_PRESSED, KeyStrokeLogger.Action.MOUSE_PRESSED);
	private long pauseThreshold = 2000L;
	private boolean summarizePauses = true;

	/**
	 * Filled by updateLogFigures; added to the grid only after the log has been read.
	 */
	private JLabel numActionsLabel = new JLabel();
	private JLabel busyTimeLabel = new JLabel();
	private JLabel timeBetweenActionsLabel = new JLabel();
	private JLabel avgExecutionTimeLabel = new JLabel();
	private JTextArea historyArea = new JTextArea();

	public StatisticsDialog(Frame owner, Project project) {
		super(owner, GUILabels.instance().label(GUILabels.Constants.STATISTICS_PANEL));
		setDefaultCloseOperation(DISPOSE_ON_CLOSE);
		setLayout(new BorderLayout());

		// Projects in the lecture list carry only their metadata.
		if (!project.segmentDataLoaded()) {
			project.loadSegmentData();
		}

		// GridLayout(0, 2) takes any number of rows in two columns, so each addRow call adds one
		// name and value pair below the earlier ones.
		JPanel figuresPanel = new JPanel(new GridLayout(0, 2));
		addEditingFigures(figuresPanel, project);
		add(figuresPanel, BorderLayout.NORTH);

		File logFile = new File(project.getProjectFolder(), KeyStrokeLogger.getDefaultFileName());
		if (!logFile.exists()) {
			return;
		}
		try {
			analyzer = new KeyStrokeLogAnalyzer(logFile);
			// keyPressesOnly reads the history of the first analyzer, so that analyzer must be
			// built first.
			keyPressAnalyzer = new KeyStrokeLogAnalyzer(keyPressesOnly(analyzer));
		} catch (IOException | ParseException e) {
			// A failed read leaves only the editing figures and this message, and returns before
			// the log rows, tabs and listener are set up.
			e.printStackTrace();
			add(new JLabel("Could not read " + logFile.getName() + ": " + e.getMessage()), BorderLayout.CENTER);
			return;
		}

		addRow(figuresPanel, "Actions", numActionsLabel);
		addRow(figuresPanel, "Busy time", busyTimeLabel);
		addRow(figuresPanel, "Time between action start and end", timeBetweenActionsLabel);
		addRow(figuresPanel, "Average time per key press", avgExecutionTimeLabel);

		historyArea.setEditable(false);
		historyArea.setLineWrap(true);
		historyArea.setWrapStyleWord(true);

		LogControlPanel logControlPanel = new LogControlPanel(actionsEnum, pauseThreshold, summarizePauses);
		// Each callback stores the new setting before recomputing, because updateLogFigures reads
		// only the fields.
		logControlPanel.addListener(new LogControlPanel.LogControlListener() {
			public void pauseThresholdChanged(long newThreshold) {
				pauseThreshold = newThreshold;
				updateLogFigures();
			}
			public void summarizePausesChanged(boolean newValue) {
				summarizePauses = newValue;
				updateLogFigures();
			}
			public void actionsChanged(EnumSet<KeyStrokeLogger.Action> newActionsEnum) {
				actionsEnum = newActionsEnum;
				updateLogFigures();
			}
		});

		JPanel historyPanel = new JPanel(new BorderLayout());
		historyPanel.add(new JScrollPane(historyArea), BorderLayout.CENTER);
		historyPanel.add(logControlPanel, BorderLayout.SOUTH);

		JTabbedPane tabs = new JTabbedPane();
		tabs.addTab("History", historyPanel);
		tabs.addTab("Activity", new ActivityPlot(analyzer));
		add(tabs, BorderLayout.CENTER);

		// First fill, once every component it writes to exists.
		updateLogFigures();
	}

	private void addEditingFigures(JPanel panel, Project project) {
		List<Segment> segs = project.getSegmentsResource().getCompleteSegmentsList();
		Double editRate = TranscriptionProgressModel.getEditRateOrNull(segs);
		double[] editRateConfInterval = TranscriptionProgressModel.getEditRateConfIntervalOrNull(segs);

		// Stays "-" when there is no edit rate; the interval is appended only when the rate is
		// present as well.
		String editRateString = "-";
		if (editRate != null) {
			editRateString = decimalFormat.format(editRate) + "%";
			// The interval bounds are fractions, the edit rate is already in percent.
			if (editRateConfInterval != null) {
				// For bounds {0.1, 0.15} this appends " (90%conf: 10~15%)".
				editRateString += " (90%conf: " + decimalFormat.format(editRateConfInterval[0]*100) + "~" + decimalFormat.format(editRateConfInterval[1]*100) + "%)";
			}
		}

		addRow(panel, "Status", new JLabel(TranscriptionProgressModel.getLongStatusString(project)));
		addRow(panel, "Finished", new JLabel(decimalFormat.format(TranscriptionProgressModel.getPercentFinished(project)) + "%"));
		addRow(panel, "Edit rate", new JLabel(editRateString));
		addRow(panel, "Significant edits", new JLabel(String.valueOf(TranscriptionProgressModel.getNumSignificantEdits(segs))));
		addRow(panel, "Confirmed tokens", new JLabel(String.valueOf(TranscriptionProgressModel.getNumConfirmedTokens(segs))));
	}

	private void addRow(JPanel panel, String name, JLabel valueLabel) {
		panel.add(new JLabel(name + ":"));
		panel.add(valueLabel);
	}

	/**
	 * Recomputes the key stroke figures and the history for the current log control settings.
	 */
	private void updateLogFigures() {
		numActionsLabel.setText(String.valueOf(analyzer.getNumActions(actionsEnum)));
		busyTimeLabel.setText(analyzer.estimateBusyTime(pauseThreshold));
		timeBetweenActionsLabel.setText(analyzer.getAccumulatedTimeBetweenActions(KeyStrokeLogger.Action.ACTION_ENTERED, KeyStrokeLogger.Action.ACTION_EXITED));
		// The average comes from the key-press-only analyzer; a null result is shown as "-".
		Double avgExecutionTime = keyPressAnalyzer.getAvgExecutionTimeSec(KeyStrokeLogger.Action.KEY_PRESSED, (int) pauseThreshold);
		avgExecutionTimeLabel.setText(avgExecutionTime == null ? "-" : decimalFormat.format(avgExecutionTime) + "s");

		StringBuilder history = new StringBuilder();
		// Item texts are joined without separators.
		for (KeyStrokeLogHistoryItem item : analyzer.getHistory(actionsEnum, pauseThreshold, summarizePauses)) {
			history.append(item.text);
		}
		historyArea.setText(history.toString());
		// Moves the caret back to the start, so the scroll pane shows the beginning of the new
		// history.
		historyArea.setCaretPosition(0);
	}

	/**
	 * The key presses of the log in a file of their own: the time per key press is averaged over
	 * consecutive presses, which the key releases between them would break up.
	 */
	private static File keyPressesOnly(KeyStrokeLogAnalyzer analyzer) throws IOException {
		StringBuilder presses = new StringBuilder();
		// Passes the largest possible pause threshold and copies the raw logLine of each item, so
		// the file can be read back by a KeyStrokeLogAnalyzer.
		for (KeyStrokeLogHistoryItem item : analyzer.getHistory(EnumSet.of(KeyStrokeLogger.Action.KEY_PRESSED), Long.MAX_VALUE, true)) {
			presses.append(item.logLine);
		}
		File file = File.createTempFile("keypresses", ".log");
		// The file is removed only when the JVM exits, so each dialog that is opened leaves one
		// more file until then.
		file.deleteOnExit();
		Files.write(file.toPath(), presses.toString().getBytes(StandardCharsets.UTF_8));
		return file;
	}

	/**
	 * @return the number of whitespace-separated words, or 0 for null or blank text.
	 */
	public static int numWordsInString(String s) {
		if (s == null || s.trim().isEmpty()) {
			return 0;
		}
		// Trimming first keeps leading whitespace from producing an empty first piece, so "  two
		// words " counts as 2.
		return s.trim().split("\\s+").length;
	}

	/**
	 * Word alignment of two texts as built by LevenshteinDistance.computeLevenshteinAlignment:
	 * both lists have the same length, null marks a gap, distance is the total edit distance.
	 */
	public static class LevenshteinAlignment {

		public List<String> alignedWords1;
		public List<String> alignedWords2;
		public int distance;

		public LevenshteinAlignment(List<String> alignedWords1, List<String> alignedWords2, int distance) {
			this.alignedWords1 = alignedWords1;
			this.alignedWords2 = alignedWords2;
			this.distance = distance;
		}
	}
}
