package io;

import java.awt.AWTEvent;
import java.awt.Toolkit;
import java.awt.event.AWTEventListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.ParseException;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.FileHandler;
import java.util.logging.Level;
import java.util.logging.Logger;

import beldato.StringParser;

import org.yaml.snakeyaml.Yaml;

/**
 * Writes the application's key and mouse presses and releases, and the entry and exit of
 * {@link KeystrokeMethodLog} methods, to a YAML log file while logging is started. Each record is
 * also passed to the listeners.
 */
public class KeyStrokeLogger {

	public static final KeyStrokeLogger instance = new KeyStrokeLogger();

	/**
	 * SnakeYAML's Yaml is not thread-safe, so every use of it here is synchronized on this
	 * instance.
	 */
	private static final Yaml yaml = new Yaml();

	public static enum Action {
		KEY_PRESSED, KEY_RELEASED, MOUSE_PRESSED, MOUSE_RELEASED, ACTION_ENTERED, ACTION_EXITED
	}

	private final Logger logger = Logger.getLogger(KeyStrokeLogger.class.getName());
	private FileHandler fh;
	private volatile boolean logging = false;
	private int keyPressedCount = 0;
	private int mousePressedCount = 0;
	private final List<KeyStrokeLogListener> listeners = new CopyOnWriteArrayList<KeyStrokeLogListener>();
	// an event that a component passes on to its parent is dispatched again; it is logged once
	private AWTEvent lastEvent;

	private final AWTEventListener eventListener = new AWTEventListener() {
		@Override
		public void eventDispatched(AWTEvent event) {
			if (event == lastEvent) {
				return;
			}
			lastEvent = event;
			switch (event.getID()) {
			case KeyEvent.KEY_PRESSED:
				// The counts grow only while the event listener is registered, between
				// startLogging and finishLogging, and are never reset.
				keyPressedCount++;
				log(keyLogLine(Action.KEY_PRESSED, (KeyEvent) event));
				break;
			case KeyEvent.KEY_RELEASED:
				log(keyLogLine(Action.KEY_RELEASED, (KeyEvent) event));
				break;
			case MouseEvent.MOUSE_PRESSED:
				mousePressedCount++;
				log(new LogLine(Action.MOUSE_PRESSED));
				break;
			case MouseEvent.MOUSE_RELEASED:
				log(new LogLine(Action.MOUSE_RELEASED));
				break;
			}
		}
	};

	private KeyStrokeLogger() {
		// keep the records off the console
		logger.setUseParentHandlers(false);
	}

	public static String getDefaultFileName() {
		return "keystroke.log";
	}

	/**
	 * Appends to the given file until {@link #finishLogging()}; a previously open file is closed
	 * first.
	 */
	public void startLogging(File logFile) {
		finishLogging();
		try {
			// Limit 0 means no size limit, count 1 means a single file, and append true keeps the
			// records of earlier sessions.
			fh = new FileHandler(logFile.getAbsolutePath(), 0, 1, true);
			fh.setEncoding("UTF-8");
			fh.setFormatter(new LogFormatter());
			logger.addHandler(fh);
		} catch (IOException e) {
			// If the file cannot be opened, logging still starts and records go to the listeners
			// only.
			e.printStackTrace();
		}
		logging = true;
		// finishLogging above has already removed the previous registration.
		Toolkit.getDefaultToolkit().addAWTEventListener(eventListener, AWTEvent.KEY_EVENT_MASK | AWTEvent.MOUSE_EVENT_MASK);
	}

	public void finishLogging() {
		logging = false;
		Toolkit.getDefaultToolkit().removeAWTEventListener(eventListener);
		if (fh != null) {
			logger.removeHandler(fh);
			fh.close();
			fh = null;
		}
	}

	public int getKeyPressedCount() {
		return keyPressedCount;
	}

	public int getMousePressedCount() {
		return mousePressedCount;
	}

	public void addListener(KeyStrokeLogListener listener) {
		listeners.add(listener);
	}

	/**
	 * Called first thing by a {@link KeystrokeMethodLog} method.
	 */
	public void logMethodEntered(String methodName, Object... params) {
		// Method records are dropped while logging is stopped. Key and mouse records need no
		// check, because the event listener is registered only while logging.
		if (logging) {
			LogLine line = new LogLine(Action.ACTION_ENTERED);
			line.put("value", methodName);
			// The params go in as the toString of a list, e.g. "[3, true]", not as YAML
			// structures.
			line.put("params", Arrays.asList(params).toString());
			log(line);
		}
	}

	/**
	 * Called last thing by a {@link KeystrokeMethodLog} method.
	 */
	public void logMethodExited(String methodName) {
		if (logging) {
			LogLine line = new LogLine(Action.ACTION_EXITED);
			line.put("value", methodName);
			log(line);
		}
	}

	private static LogLine keyLogLine(Action action, KeyEvent e) {
		LogLine line = new LogLine(action);
		char c = e.getKeyChar();
		// the typed character where there is one, so that a run of presses reads as the typed text
		if (c != KeyEvent.CHAR_UNDEFINED && !Character.isISOControl(c)) {
			line.put("text", String.valueOf(c));
		} else {
			line.put("text", KeyEvent.getKeyText(e.getKeyCode()));
		}
		return line;
	}

	private void log(LogLine line) {
		// INFO passes the logger's default threshold, so every record reaches the file.
		logger.log(Level.INFO, line.toString());
		for (KeyStrokeLogListener listener : listeners) {
			listener.keyStrokeLogged(line);
		}
	}

	/**
	 * Rewrites the file without the records that do not parse any more, e.g. one cut off by a
	 * crash. A record starts at a line beginning with "-".
	 */
	public static void repairKeystrokeLogFile(File logFile) throws IOException {
		List<String> records = new LinkedList<String>();
		// Splits on \n only, so a \r from CRLF line endings stays at the end of the line.
		for (String line : new String(Files.readAllBytes(logFile.toPath()), StandardCharsets.UTF_8).split("\n")) {
			// Lines before the first "-" are gathered into one record of their own.
			if (line.startsWith("-") || records.isEmpty()) {
				records.add(line);
			} else {
				records.add(records.remove(records.size() - 1) + "\n" + line);
			}
		}
		StringBuilder repaired = new StringBuilder();
		for (String record : records) {
			try {
				// Parsed only as a test. Anything that is not a one-element YAML list holding a
				// map throws a runtime exception and is dropped.
				LogLine.fromString(record);
				repaired.append(record).append("\n");
			} catch (RuntimeException e) {
				System.out.println("dropping unreadable key stroke log record: " + record);
			}
		}
		// Overwrites the file in place, so no FileHandler may be appending to it at the same time.
		Files.write(logFile.toPath(), repaired.toString().getBytes(StandardCharsets.UTF_8));
	}

	/**
	 * One record of the log: event (the {@link Action} name), dateTime, and optionally text,
	 * value and params.
	 */
	public static class LogLine extends HashMap<String, Object> {
		private static final long serialVersionUID = 1L;

		/**
		 * Left empty for fromString, which fills it from the parsed record.
		 */
		private LogLine() {
		}

		public LogLine(Action action) {
			put("event", action.name());
			put("dateTime", StringParser.getDateStringOrEmptyString(new Date()));
		}

		/**
		 * Reads one record as written to the log, including its leading "- ".
		 */
		@SuppressWarnings("unchecked")
		public static LogLine fromString(String entry) {
			LogLine line = new LogLine();
			synchronized (yaml) {
				// Each record was dumped as a one-element list, so element 0 is the map.
				line.putAll((Map<String, Object>) ((List<Object>) yaml.load(entry)).get(0));
			}
			return line;
		}

		public Long getTimestampOrNull() {
			if (containsKey("dateTime")) {
				try {
					return StringParser.getDateOrNullFromString(get("dateTime").toString()).getTime();
				} catch (ParseException e) {
					return null;
				}
			} else {
				return null;
			}
		}

		public Action getActionOrNull() {
			Object event = get("event");
			if (event == null) {
				return null;
			}
			try {
				return Action.valueOf(event.toString());
			} catch (IllegalArgumentException e) {
				return null;
			}
		}

		public String getTextOrNull() {
			Object text = get("text");
			return text == null ? null : text.toString();
		}

		public String getValueOrNull() {
			Object value = get("value");
			return value == null ? null : value.toString();
		}

		@Override
		public String toString() {
			List<Map<String, Object>> list = new LinkedList<Map<String, Object>>();
			// Dumped as a one-element list so every record starts with "- ", the marker that
			// repairKeystrokeLogFile splits on.
			list.add(this);
			synchronized (yaml) {
				return yaml.dump(list);
			}
		}
	}

}
