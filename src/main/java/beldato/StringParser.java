/*
 * Static string helpers that turn language fingerprints and creator codes into display text, and
 * that convert dates to and from a GMT millisecond timestamp carrying a fixed "000Z" suffix.
 */
package beldato;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.apache.commons.codec.net.URLCodec;

import view.GUILabels;

/**
 * Things that make string parsing easier.
 * 
 * 
 */
public final class StringParser {

	/**
	 * Never called; the GMT time zones are applied to the date formats in a static initializer.
	 */
	private StringParser() {
		// nobody can instantiate this
		standardizedDateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
		standardizedDateFormat2.setTimeZone(TimeZone.getTimeZone("GMT"));
	}

	private static Locale usLocal = new Locale("en", "US");

	public static URLCodec urlCodec = new URLCodec();

	/**
	 * Splits on "-" into a language and an optional country, e.g. "en-US" gives "English (United
	 * States)" with includeCountry and "English" without it; names are rendered in US English, and
	 * the fingerprint comes back unchanged when splitting leaves no token.
	 */
	public static String parseLanguage(String fingerprint,
			boolean includeCountry) {
		String[] tokens = fingerprint.split("-");
		String language = null;
		String country = null;
		if (tokens.length > 0) {
			language = tokens[0];
		}
		if (tokens.length > 1) {
			country = tokens[1];
		}
		Locale locale = null;
		if (language != null && country == null) {
			locale = new Locale(language);
		} else if (language != null && country != null) {
			locale = new Locale(language, country);
		}
		if (includeCountry && locale != null && country != null) {
			return locale.getDisplayLanguage(usLocal) + " ("
					+ locale.getDisplayCountry(usLocal) + ")";
		} else if (locale != null) {
			return locale.getDisplayLanguage(usLocal);
		}
		return fingerprint; // I couldn't parse the fingerprint correctly
	}

	/**
	 * Machine-made creators map to the ORIGINAL label and human ones to EDITED; unknown codes pass
	 * through unchanged.
	 */
	public static String parseCreatorVersion(String creator) {
		if ("asr".equals(creator) || "smt".equals(creator)) {
			return GUILabels.instance().label(GUILabels.Constants.ORIGINAL);
		} else if ("human-transcript".equals(creator)
				|| "human-translation".equals(creator)) {
			return GUILabels.instance().label(GUILabels.Constants.EDITED);
		}
		return creator;

	}

	public static String parseCreator(String creator) {
		if ("asr".equals(creator)) {
			return "automatic transcript";
		} else if ("human-transcript".equals(creator)) {
			return "human transcript";
		} else if ("smt".equals(creator)) {
			return "automatic translation";
		} else if ("human-translation".equals(creator)) {
			return "human translation";
		}
		return creator;

	}

	/**
	 * Keeps only the text before the first space, i.e. the date part of a date-and-time string.
	 */
	public static String parseDate(String dateAndTimeString) {
		return dateAndTimeString.split(" ")[0];
	}

	private static SimpleDateFormat standardizedDateFormat = new SimpleDateFormat(
			"yyyy-MM-dd HH:mm:ss.SSS");

	private static SimpleDateFormat standardizedDateFormat2 = new SimpleDateFormat(
			"yyyy-MM-dd HH:mm:ss.SSS");

	static {
		// Runs after the two field initializers above, so both formats use GMT; oldDateFormat
		// below keeps the JVM default time zone.
		standardizedDateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
		standardizedDateFormat2.setTimeZone(TimeZone.getTimeZone("GMT"));
	}

	public static SimpleDateFormat oldDateFormat = new SimpleDateFormat(
			"yyyy-MM-dd HH:mm:ss.SSS");

	/**
	 * Appending "000Z" to the millisecond output yields six fractional digits plus Z; synchronized
	 * because SimpleDateFormat instances are not thread-safe.
	 */
	public static synchronized String getDateStringOrEmptyString(Date date) {
		if (date == null) {
			return "";
		} else {
			return standardizedDateFormat.format(date) + "000Z";
		}
	}

	/**
	 * Drops the last four characters, the "000Z" the formatter adds, before parsing, so it
	 * reverses getDateStringOrEmptyString; a non-empty string shorter than four characters makes
	 * substring throw.
	 */
	public static synchronized Date getDateOrNullFromString(String dateString)
			throws ParseException {
		if (dateString == null || dateString.equals("")) {
			return null;
		} else {

			return standardizedDateFormat2.parse(dateString.substring(0,
					dateString.length() - 4));
		}
	}

	public static String toStringOrEmpty(Object obj) {
		if (obj == null) {
			return "";
		} else {
			return obj.toString();
		}
	}

	/**
	 * True only when an edit date exists and the upload date is missing or strictly earlier; equal
	 * times or a missing edit date give false.
	 */
	public static boolean needsUpdate(String stringDateEdited,
			String stringDateUploaded) throws ParseException {
		Date dateEdited = StringParser.getDateOrNullFromString(stringDateEdited);
		Date dateUploaded = StringParser
				.getDateOrNullFromString(stringDateUploaded);
		if ((dateEdited != null)
				&& (dateUploaded == null || dateUploaded.getTime() < dateEdited
						.getTime())) {
			return true;
		}
		return false;
	}

}
