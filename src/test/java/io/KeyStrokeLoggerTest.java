/*
 * Checks that the shared KeyStrokeLogger writes a file that KeyStrokeLogAnalyzer reads back record
 * for record, and that repairKeystrokeLogFile removes damaged records. writeLog runs one logging
 * session in a shown Swing frame and collects every LogLine the logger reports to a listener. The
 * first test compares those records with the analyzer's history. The second test damages the file,
 * then repairs it. Logging must be started before events are sent and finished before the file is
 * read.
 */
package io;

import static org.junit.Assert.*;

import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.EnumSet;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.JFrame;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import io.KeyStrokeLogAnalyzer.KeyStrokeLogHistoryItem;
import io.KeyStrokeLogger.Action;
import io.KeyStrokeLogger.LogLine;

public class KeyStrokeLoggerTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** Logs key, mouse and method records the way a transcription session does. */
	private List<LogLine> writeLog(File log) throws Exception {
		// Mouse and key records are added from the event dispatch thread and method records from
		// the test thread, so the list must accept adds from both threads.
		List<LogLine> seen = new CopyOnWriteArrayList<LogLine>();
		// Every record the logger emits is appended here in order, and the tests treat this list
		// as the expected content of the file.
		KeyStrokeLogger.instance.addListener(seen::add);
		JTextField field = new JTextField();
		JFrame frame = new JFrame();
		// like the real-time screen's correction box, the field passes its key events on to its parent
		field.addKeyListener(new KeyAdapter() {
			@Override
			public void keyPressed(KeyEvent e) {
				// The event is passed on to the parent, yet the expected total of seven records
				// shows that each key event is logged only once.
				field.getParent().dispatchEvent(e);
			}
		});
		// The frame is built and shown before logging starts, so its setup adds nothing to the
		// count.
		SwingUtilities.invokeAndWait(() -> {
			frame.add(field);
			frame.pack();
			frame.setVisible(true);
		});
		KeyStrokeLogger.instance.startLogging(log);
		try {
			SwingUtilities.invokeAndWait(() -> {
				// Records 0 and 1 are the press and release at point (1,1) with a click count of
				// 1.
				field.dispatchEvent(new MouseEvent(field, MouseEvent.MOUSE_PRESSED, System.currentTimeMillis(), 0, 1, 1, 1, false));
				field.dispatchEvent(new MouseEvent(field, MouseEvent.MOUSE_RELEASED, System.currentTimeMillis(), 0, 1, 1, 1, false));
			});
			// The pauses put at least 30 ms between the entered and exited records, so the span
			// checked later is not zero.
			Thread.sleep(30);
			// Record 2 carries "confirm" as its value, which the test reads back with
			// getValueOrNull.
			KeyStrokeLogger.instance.logMethodEntered("confirm", "seg: 1", 2);
			SwingUtilities.invokeAndWait(() -> {
				// Records 3 to 5 follow; Enter is pressed but never released, so exactly two
				// KEY_PRESSED records exist.
				field.dispatchEvent(new KeyEvent(field, KeyEvent.KEY_PRESSED, System.currentTimeMillis(), 0, KeyEvent.VK_A, 'a'));
				field.dispatchEvent(new KeyEvent(field, KeyEvent.KEY_RELEASED, System.currentTimeMillis(), 0, KeyEvent.VK_A, 'a'));
				field.dispatchEvent(new KeyEvent(field, KeyEvent.KEY_PRESSED, System.currentTimeMillis(), 0, KeyEvent.VK_ENTER, '\n'));
			});
			Thread.sleep(30);
			KeyStrokeLogger.instance.logMethodExited("confirm");
		} finally {
			// The finally block stops logging and disposes the frame even if dispatch throws, so
			// the shared logger is idle for the next test.
			KeyStrokeLogger.instance.finishLogging();
			SwingUtilities.invokeAndWait(frame::dispose);
		}
		// nothing is logged once finished
		KeyStrokeLogger.instance.logMethodEntered("late");
		return seen;
	}

	@Test
	public void writtenLogReadsBackWithSameActionsAndTimes() throws Exception {
		File log = tmp.newFile("keystroke.log");
		List<LogLine> seen = writeLog(log);
		// Seven records: two mouse, entered, three keys and exited; the "late" call after
		// finishing adds none.
		assertEquals(7, seen.size());

		KeyStrokeLogAnalyzer analyzer = new KeyStrokeLogAnalyzer(log);
		List<KeyStrokeLogHistoryItem> history = analyzer.getHistory(EnumSet.allOf(Action.class), Long.MAX_VALUE, true);
		assertEquals(seen.size(), history.size());
		for (int i = 0; i < seen.size(); i++) {
			LogLine read = history.get(i).logLine;
			// Actions are enum constants, so identity is compared.
			assertSame(seen.get(i).getActionOrNull(), read.getActionOrNull());
			assertEquals(seen.get(i).getTimestampOrNull(), read.getTimestampOrNull());
			assertEquals(seen.get(i).getTextOrNull(), read.getTextOrNull());
		}
		assertEquals("a", history.get(3).logLine.getTextOrNull());
		assertEquals("Enter", history.get(5).logLine.getTextOrNull());
		assertEquals("confirm", history.get(2).logLine.getValueOrNull());
		assertEquals(2, analyzer.getNumActions(EnumSet.of(Action.KEY_PRESSED)));
		// There is only one entered/exited pair, so the accumulated time equals the exited
		// timestamp (record 6) minus the entered timestamp (record 2).
		assertEquals(seen.get(6).getTimestampOrNull() - seen.get(2).getTimestampOrNull(),
				analyzer.getAccumulatedMillisBetweenActions(Action.ACTION_ENTERED, Action.ACTION_EXITED));
	}

	@Test
	public void repairDropsOnlyDamagedRecords() throws Exception {
		File log = tmp.newFile("keystroke.log");
		writeLog(log);
		// a record cut off by a crash, and one with an unclosed quote inside the file
		String damaged = "- {dateTime: '2015-01-01 10:00:00.000000Z', event: KEY_PRE\n";
		List<String> lines = Files.readAllLines(log.toPath(), StandardCharsets.UTF_8);
		// At index 2 the record falls among the session's records, and its quote is never closed.
		lines.add(2, "- {dateTime: '2015-01-01 10:00:00.000000Z, event: KEY_PRESSED}");
		Files.write(log.toPath(), lines, StandardCharsets.UTF_8);
		// Appending after the rewrite makes the truncated record the last one in the file.
		Files.write(log.toPath(), damaged.getBytes(StandardCharsets.UTF_8), StandardOpenOption.APPEND);
		try {
			new KeyStrokeLogAnalyzer(log);
			fail("the damaged log does not read");
		} catch (RuntimeException expected) {
		}

		KeyStrokeLogger.repairKeystrokeLogFile(log);

		KeyStrokeLogAnalyzer analyzer = new KeyStrokeLogAnalyzer(log);
		// Seven records again, with the key and mouse counts unchanged: only the two inserted
		// records were removed.
		assertEquals(7, analyzer.getHistory(EnumSet.allOf(Action.class), Long.MAX_VALUE, true).size());
		assertEquals(2, analyzer.getNumActions(EnumSet.of(Action.KEY_PRESSED)));
		assertEquals(1, analyzer.getNumActions(EnumSet.of(Action.MOUSE_PRESSED)));
	}
}
