package io;

import java.util.logging.Formatter;
import java.util.logging.LogRecord;

/**
 * Writes each record's message as it is, without date, level or line break; the loggers pass
 * complete YAML entries.
 */
public class LogFormatter extends Formatter {

	@Override
	public String format(LogRecord record) {
		// No line break is added, so each message must end with its own.
		return record.getMessage();
	}

}
