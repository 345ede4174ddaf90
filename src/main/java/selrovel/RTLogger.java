/*
 * Records user activity during a correction session as YAML log lines written through
 * java.util.logging to a file, and gathers per-segment measurements into a summary. The static
 * event methods all act on one shared instance, and startLogging must run first to attach the file
 * handler. allWords must be set before any summary that reads word confidences or times. A segment
 * starts with logSelectedNextSegment, which resets the summary and records the starting indices,
 * time and input counts. Selection, typing and submit events then fill the summary.
 * logSegmentingNextAndCreateSummary ends the segment by writing a summary line plus a line of
 * per-token timings built from the correction's text versions.
 */
package selrovel;

import datamodels.segment.Word;

import io.KeyStrokeLogger;
import io.LogFormatter;

import java.io.File;
import java.io.IOException;
import java.text.ParseException;
import java.util.ConcurrentModificationException;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.logging.ConsoleHandler;
import java.util.logging.FileHandler;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;

import beldato.StringParser;

import org.yaml.snakeyaml.Yaml;

public class RTLogger {
    Logger logger = Logger.getLogger(RTLogger.class.getName());
    /**
     * File handler attached by startLogging; null before that and after finishLogging.
     */
    FileHandler fh;

    /**
     * Shared instance that every static log method writes to.
     */
    public static final RTLogger instance = new RTLogger();
    /**
     * One Yaml dumper serves all LogLines, and LogLine.toString synchronizes on it so only one
     * dump runs at a time.
     */
    private static Yaml yaml;

    static {
        yaml = new Yaml();
    }
    /**
     * State of the segment in progress; it is replaced by a fresh object with all sentinels reset
     * whenever a segment is selected or logging starts.
     */
    private SegmentSummary segmentSummary = new SegmentSummary();

    /**
     * Word list addressed by the start and end indices the summary methods receive; it is read for
     * average confidence and durations.
     */
    public List<Word> allWords = null;
    /**
     * When true, a submit summary carries the detailed phase timings; otherwise it carries only
     * timeBeforeTyping.
     */
    private boolean subSeg = false;
    /**
     * Session start second set by logStartAll, used by logFinishedAll for total time and rate.
     */
    private double timeStarted;

    /**
     * Only the first correction event of a segment sets timeCorrectionModeEntered, because the
     * field stays at -1 until then; later calls only add log lines.
     */
    public static void logCorrection(double curSec) {
        LogLine logLine = new LogLine(curSec);
        logLine.put("action", "correction");
        instance.appendLogLine(logLine);
        if( instance.segmentSummary.timeCorrectionModeEntered < 0 ) {
            instance.segmentSummary.timeCorrectionModeEntered = curSec;
        }
    }

    /**
     * The finish time and counters are filled here only if logSubmitting has not already set them.
     * A skipped segment therefore gets its end values at the moment of moving on, while a
     * submitted one keeps its submit-time values. The summary is written only for a positive
     * segmentEndIndex, which excludes the -1 left by a reset and a segment ending at index 0.
     */
    public static void logSegmentingNextAndCreateSummary(double curSec){
        if( instance.segmentSummary.segmentFinishedKeyPressedCount == 0 ) {
            instance.segmentSummary.segmentFinishedKeyPressedCount = KeyStrokeLogger.instance.getKeyPressedCount();
        }
        if( instance.segmentSummary.segmentFinishedMousePressedCount == 0 ) {
            instance.segmentSummary.segmentFinishedMousePressedCount = KeyStrokeLogger.instance.getMousePressedCount();
        }
        if( instance.segmentSummary.segmentFinishedTime < 0 ) {
            instance.segmentSummary.segmentFinishedTime = curSec;
        }
        LogLine logLine = new LogLine(curSec);
        logLine.put("action", "segmenting next");
        instance.appendLogLine(logLine);
        if( instance.segmentSummary.segmentEndIndex > 0 ) {
            instance.appendSegmentSummaryLog(curSec);
        }
    }

    /**
     * Stores the submitted text and the correction's word range, and freezes the finish time and
     * input counts. The summary line is not written here; that happens when
     * logSegmentingNextAndCreateSummary follows.
     */
    public static void logSubmitting(double curSec, int startIndex, int endIndex,
                                     String correction, int numWordsInTime) {
        LogLine logLine = new LogLine(curSec);
        logLine.put("action", "submitting");
        instance.segmentSummary.correction = correction;
        instance.appendLogLine(logLine);
        instance.segmentSummary.correctionStartIndex = startIndex;
        instance.segmentSummary.correctionEndIndex = endIndex;
        instance.segmentSummary.segmentFinishedTime = curSec;
        instance.segmentSummary.segmentFinishedKeyPressedCount = KeyStrokeLogger.instance.getKeyPressedCount();
        instance.segmentSummary.segmentFinishedMousePressedCount = KeyStrokeLogger.instance.getMousePressedCount();
        instance.segmentSummary.numWordsCorrectedInTime = numWordsInTime;
    }

    /**
     * Writes a submit line and then an inactive-type summary at once, without reading or changing
     * the segment summary state.
     */
    public static void logSubmitInactiveWithSummary( double curSec, int startIndex, int endIndex ) {
        LogLine logLine = new LogLine(curSec);
        logLine.put("action", "submitting");
        instance.appendLogLine(logLine);
        logLine = new LogLine(curSec);
        logLine.put("action", "segment summary");
        logLine.put("correctionHypo#words", endIndex - startIndex);
        // The average is built by adding each confidence divided by the word count. For start 2,
        // end 5 and confidences 0.9, 0.6 and 0.3, it adds 0.3, 0.2 and 0.1 to get 0.6. An empty
        // range skips the loop and leaves 0.0.
        double avgConf = 0.0;
        for( int i = startIndex; i < endIndex; i++ ) {
            avgConf += instance.allWords.get(i).getConfidence() / (double)(endIndex - startIndex);
        }
        double corrDuration = 0.0;
        // Runs from the first word's begin to the last word's end; an empty range or a negative
        // start keeps 0.0.
        if( startIndex >= 0 && endIndex > startIndex ) {
            corrDuration = instance.allWords.get(endIndex - 1).getTimeTo() - instance.allWords.get(startIndex).getTimeFrom();
        }
        logLine.put("correctionHypoAvgConf", avgConf);
        logLine.put("correctionHypoDuration", corrDuration);
        logLine.put("type", "inactive");
        instance.appendLogLine(logLine);
    }

    /**
     * Depends on logStartAll having set timeStarted. The rate divides the in-time count by elapsed
     * minutes, so 12 words over 240 seconds gives 12 / 4.0 = 3.0.
     */
    public static void logFinishedAll(double curSec, int numCorrected, int numCorrectedInTime) {
        LogLine logLine = new LogLine(curSec);
        logLine.put("action", "finished all");
        logLine.put("numCorrected", numCorrected);
        logLine.put("numCorrectedInTime", numCorrectedInTime);
        logLine.put("totalTime", curSec - instance.timeStarted);
        logLine.put("numCorrectedInTimePerMinute", (numCorrectedInTime / ((curSec - instance.timeStarted)/60.0)));
        instance.appendLogLine(logLine);
    }

    public static void logStartAll(double curSec) {
        instance.timeStarted = curSec;
        LogLine logLine = new LogLine(curSec);
        logLine.put("action", "start all");
        instance.appendLogLine(logLine);
    }

    /**
     * Only the first selection start of a segment is kept, while logErrorSelectionFinished
     * overwrites on every call, so together the two bound the whole span of mouse selection.
     */
    public static void logErrorSelectionStarted(double curSec) {
        LogLine logLine = new LogLine(curSec);
        logLine.put("action", "error selection started");
        instance.appendLogLine(logLine);
        if( instance.segmentSummary.firstMouseSelectionStarted < 0) {
            instance.segmentSummary.firstMouseSelectionStarted = curSec;
        }
    }

    public static void logErrorSelectionFinished(double curSec) {
        LogLine logLine = new LogLine(curSec);
        logLine.put("action", "error selection finished");
        instance.appendLogLine(logLine);
        instance.segmentSummary.lastMouseSelectionEnded = curSec;
    }

    /**
     * Logs a typing start on the first keystroke of a segment. It logs again whenever the last
     * recorded text was empty, for instance after the field was cleared, which moves
     * correctionTypingStarted to the later time.
     */
    public static void correctionKeyTyped(double curSec) {
        if( !instance.segmentSummary.correctionStarted || instance.segmentSummary.prevText.length() == 0 ) {
            LogLine logLine = new LogLine(curSec);
            logLine.put("action", "typing correction started");
            instance.appendLogLine(logLine);
            instance.segmentSummary.correctionStarted = true;
            instance.segmentSummary.correctionTypingStarted = curSec;
        }
    }

    /**
     * Each call appends a text version together with its time; the two lists stay index-aligned
     * and feed getCorrectionVersionsLog.
     */
    public static void logCorrectionChanged(String newText, double curSec) {
        instance.segmentSummary.correctionTextVersions.add(newText);
        instance.segmentSummary.correctionTextVersionTimes.add(curSec);
        instance.segmentSummary.prevText = newText;
    }

    /**
     * The reset runs first and discards the previous segment's summary, so
     * logSegmentingNextAndCreateSummary must run before this if that summary is to be written.
     */
    public static void logSelectedNextSegment(double curSec, int startIndex, int endIndex,
                                              double audioPlayerStartedFromSec) {
        instance.resetSegment();
        LogLine logLine = new LogLine(curSec);
        logLine.put("action", "next segment selected");
        logLine.put("fromIndex", startIndex);
        logLine.put("toIndex", endIndex);
        instance.appendLogLine(logLine);
        instance.segmentSummary.segmentStartIndex = startIndex;
        instance.segmentSummary.segmentEndIndex = endIndex;
        instance.segmentSummary.segmentStartedTime = curSec;
        instance.segmentSummary.segmentStartedKeyPressedCount = KeyStrokeLogger.instance.getKeyPressedCount();
        instance.segmentSummary.segmentStartedMousePressedCount = KeyStrokeLogger.instance.getMousePressedCount();
        instance.segmentSummary.audioPlayerStartedFromSec = audioPlayerStartedFromSec;
    }

    /**
     * Builds the summary line from the collected state, then writes a second line of per-token
     * timings. If typing never started, curSec is used as its start so the typing durations still
     * get a value.
     */
    private void appendSegmentSummaryLog( double curSec ) {
        if( segmentSummary.correctionTypingStarted < 0 ) {
            segmentSummary.correctionTypingStarted = curSec;
        }
        LogLine logLine = new LogLine(curSec);
        logLine.put("action", "segment summary");
        // Word counts are end minus start, since end indices are exclusive.
        logLine.put("correctionHypo#words",
                segmentSummary.correctionEndIndex - segmentSummary.correctionStartIndex);
        logLine.put("segmentHypo#words",
                segmentSummary.segmentEndIndex - segmentSummary.segmentStartIndex);
        int correctionNumWords = 0;
        int correctionNumChars = 0;
        // With no submission the word and character counts stay 0; words are counted by splitting
        // on each single whitespace character.
        if( segmentSummary.correction != null ) {
            correctionNumWords = segmentSummary.correction.split("\\s").length;
            correctionNumChars = segmentSummary.correction.length();
        }
        logLine.put("correction #words", correctionNumWords);
        logLine.put("correction #chars", correctionNumChars);
        logLine.put("correctionHypoStartIndex", segmentSummary.correctionStartIndex);
        logLine.put("correctionHypoEndIndex", segmentSummary.correctionEndIndex);
        logLine.put("segmentHypoStartIndex", segmentSummary.segmentStartIndex);
        logLine.put("segmentHypoEndIndex", segmentSummary.segmentEndIndex);
        // The average stays null until the loop runs, so an empty correction range logs a null
        // average rather than 0.
        Double avgConf = null;
        for( int i = segmentSummary.correctionStartIndex; i < segmentSummary.correctionEndIndex; i++ ) {
            if( avgConf == null ) {
                avgConf = 0.0;
            }
            avgConf += allWords.get(i).getConfidence() /
                    (double) (segmentSummary.correctionEndIndex - segmentSummary.correctionStartIndex);
        }
        Double corrDuration = null;
        // For an empty range, the duration is the gap before the word at the start index. With
        // start 3, word 2 ending at 5.1 and word 3 beginning at 5.4, it gives 0.3. At index 0 or
        // past the end of the list, the duration stays null.
        if( segmentSummary.correctionStartIndex == segmentSummary.correctionEndIndex ) {
            if( segmentSummary.correctionStartIndex > 0 && segmentSummary.correctionStartIndex < allWords.size() ) {
                corrDuration = allWords.get(segmentSummary.correctionStartIndex).getTimeFrom()
                        - allWords.get(segmentSummary.correctionStartIndex - 1).getTimeTo();
            }
        } else {
            // A non-empty range is measured from its first word's begin to its last word's end.
            corrDuration = 0.0;
            if( segmentSummary.correctionStartIndex >= 0 && segmentSummary.correctionEndIndex > 0 ) {
                corrDuration = allWords.get(segmentSummary.correctionEndIndex - 1).getTimeTo()
                        - allWords.get(segmentSummary.correctionStartIndex).getTimeFrom();
            }
        }
        logLine.put("correctionHypoAvgConf", avgConf);
        logLine.put("correctionHypoDuration", corrDuration);

        // The start comes from logSelectedNextSegment; the finish comes from logSubmitting or, for
        // a skip, from logSegmentingNextAndCreateSummary.
        double totalCorrectionTime = segmentSummary.segmentFinishedTime - segmentSummary.segmentStartedTime;
        logLine.put("totalCorrectionTime", totalCorrectionTime);
        logLine.put("totalKeystrokes", segmentSummary.segmentFinishedKeyPressedCount
                - segmentSummary.segmentStartedKeyPressedCount);
        logLine.put("totalMouseClicks", segmentSummary.segmentFinishedMousePressedCount
                - segmentSummary.segmentStartedMousePressedCount);
        logLine.put("correction#wordsInTime", segmentSummary.numWordsCorrectedInTime);
        // Words in the correction range that the caller did not count as corrected in time.
        logLine.put("correction#wordsTooLate", segmentSummary.correctionEndIndex - segmentSummary.correctionStartIndex
            - segmentSummary.numWordsCorrectedInTime);
        // A segment counts as submitted only if logSubmitting stored text; otherwise it is logged
        // as a skip.
        boolean didSubmit = segmentSummary.correction != null;
        logLine.put("didSubmit", didSubmit);
        logLine.put("submittedText", segmentSummary.correction);
        if( didSubmit ) {
            logLine.put("type", "submit");
            if( subSeg ) {
                // Audio time from the segment's first word begin to the correction's last word
                // end; it is 0.0 when the correction range is empty.
                double timeListenUntilStreakEnd;
                if( segmentSummary.correctionEndIndex > segmentSummary.correctionStartIndex && segmentSummary.correctionEndIndex > 0 ) {
                    timeListenUntilStreakEnd = allWords.get(segmentSummary.correctionEndIndex - 1).getTimeTo() -
                            allWords.get(segmentSummary.segmentStartIndex).getTimeFrom();
                } else {
                    timeListenUntilStreakEnd = 0.0;
                }
                logLine.put("timeListenUntilStreakEnd", timeListenUntilStreakEnd);
                // Offset that maps audio word times onto the session clock. A segment started at
                // session second 100 with audio played from 40 gives 60, so a word ending at audio
                // second 45 maps to 105.
                double selectionDelay = segmentSummary.segmentStartedTime - segmentSummary.audioPlayerStartedFromSec;
                double timeStreakEndUntilCorrection;
                // For an empty range with a word at the start index, that word's begin time stands in
                // for the streak end.
                if( segmentSummary.correctionEndIndex <= segmentSummary.correctionStartIndex
                        && segmentSummary.correctionStartIndex < allWords.size() ) {
                    timeStreakEndUntilCorrection = segmentSummary.timeCorrectionModeEntered -
                            (allWords.get(segmentSummary.correctionStartIndex).getTimeFrom() + selectionDelay);
                } else {
                    // Otherwise the last corrected word's end, shifted by selectionDelay, marks
                    // the streak end.
                    timeStreakEndUntilCorrection = segmentSummary.timeCorrectionModeEntered -
                            (allWords.get(segmentSummary.correctionEndIndex - 1).getTimeTo() + selectionDelay);
                }
                //time from finished listening / finished segment until error selection
                logLine.put("timeStreakEndUntilCorrection", timeStreakEndUntilCorrection);
                //time from selection screen opening to error selection starting
                logLine.put("timeCorrectionModeUntilSelectionStart",
                        segmentSummary.firstMouseSelectionStarted - segmentSummary.timeCorrectionModeEntered);
                //time from selection starting until selection ending
                logLine.put("timeSelectionStartUntilSelectionEnd",
                        segmentSummary.lastMouseSelectionEnded - segmentSummary.firstMouseSelectionStarted);
                //time from selection ending until typing starting
                logLine.put("timeSelectionFinishUntilTypingStart",
                        segmentSummary.correctionTypingStarted - segmentSummary.lastMouseSelectionEnded);
                //time from typing starting until submitting / finishing the correction
                logLine.put("timeTypingStartUntilSubmit",
                        segmentSummary.segmentFinishedTime - segmentSummary.correctionTypingStarted);

                //did the selection change after/while typing?
                logLine.put("didSelectionChangeAfterTyping",
                        segmentSummary.correctionTypingStarted < segmentSummary.lastMouseSelectionEnded);
                // True when the segment reached the end of the word list.
                logLine.put("isOpenEndSegment", segmentSummary.segmentEndIndex == allWords.size());
            } else {
                // Defaults to the whole segment time if typing never started.
                double timeBeforeTyping = segmentSummary.segmentFinishedTime -
                        segmentSummary.segmentStartedTime;
                // The small threshold tells a recorded typing time apart from the -1 sentinel and
                // from zero.
                if( segmentSummary.correctionTypingStarted > 0.0001 ) {
                    timeBeforeTyping = segmentSummary.correctionTypingStarted -
                            segmentSummary.segmentStartedTime;
                }
                //time from segment start until typing began (or until finishing, if never typed)
                logLine.put("timeBeforeTyping", timeBeforeTyping);
            }
        } else {
            logLine.put("type", "skip");
        }
        instance.appendLogLine(logLine);

        // Follows the summary with a line recording when each prefix of the final text first
        // appeared.
        LogLine logLine2 = getCorrectionVersionsLog(curSec);
        instance.appendLogLine(logLine2);
    }

    /**
     * For each i from 0 to the token count, finds the first text version that begins with the
     * final version's first i tokens and stores its time as "tokens" plus i. Leading whitespace
     * and any run of whitespace between tokens are allowed. With final text "a b" and versions "a"
     * at 3.0 and "a b" at 4.0, tokens0 and tokens1 get 3.0 and tokens2 gets 4.0.
     */
    private LogLine getCorrectionVersionsLog(double curSec) {
        LogLine logLine = new LogLine(curSec);
        // With no versions only tokens0 is written, holding the current time.
        if( segmentSummary.correctionTextVersions.size() == 0 ) {
            logLine.put("correction", "");
            logLine.put("tokens0", curSec);
            return logLine;
        }
        String finalVersion = segmentSummary.correctionTextVersions.get(segmentSummary.correctionTextVersions.size() - 1);
        logLine.put("correction", finalVersion);
        String[] finalVersionTokens = finalVersion.split("\\s");
        for(int i = 0; i <= finalVersionTokens.length; i++) {
            StringBuilder subStringSB = new StringBuilder();
            subStringSB.append("^\\s*");
            for(int j = 0 ; j < i; j++ ) {
                if( j > 0 ) {
                    subStringSB.append("\\s+");
                }
                // Quoting makes each token match literally even if it contains regex characters.
                subStringSB.append(Pattern.quote(finalVersionTokens[j]));
            }
            // The trailing wildcard lets a version that goes on past the prefix still match, since
            // matches tests the whole string.
            subStringSB.append(".*$");
            for(int j = 0 ; j < segmentSummary.correctionTextVersions.size(); j++ ) {
                if( segmentSummary.correctionTextVersions.get(j).matches(subStringSB.toString()) ) {
                    logLine.put("tokens" + i, segmentSummary.correctionTextVersionTimes.get(j));
                    break;
                }
            }
        }
        return logLine;
    }

    private void resetSegment() {
        segmentSummary = new SegmentSummary();
    }

    /**
     * Per-segment state in which -1 marks times and indices not yet recorded; several log methods
     * test for it so they record only the first occurrence.
     */
    private static class SegmentSummary {
        /**
         * Last text seen by logCorrectionChanged; when it is empty, correctionKeyTyped logs a new
         * typing start.
         */
        private String prevText = "";
        private boolean correctionStarted = false;
        private String correction = null;
        private int segmentStartIndex = -1;
        private int segmentEndIndex = -1;
        private int correctionStartIndex = -1;
        private int correctionEndIndex = -1;
        private double segmentStartedTime = -1;
        private double segmentFinishedTime = -1;
        private double correctionTypingStarted = -1;
        private double timeCorrectionModeEntered = -1;
        private double firstMouseSelectionStarted = -1;
        private double lastMouseSelectionEnded = -1;
        private double audioPlayerStartedFromSec = -1;
        private int segmentStartedKeyPressedCount = 0;
        private int segmentFinishedKeyPressedCount = 0;
        private int segmentStartedMousePressedCount = 0;
        private int segmentFinishedMousePressedCount = 0;
        private int numWordsCorrectedInTime = 0;
        /**
         * Parallel lists: entry j of correctionTextVersionTimes is the time at which version j was
         * seen.
         */
        private List<String> correctionTextVersions = new LinkedList<>();
        private List<Double> correctionTextVersionTimes = new LinkedList<>();
    }

    /**
     * Closes and detaches any earlier handler before opening the new file in append mode with no
     * size limit and a single file, so a repeated call switches files without duplicate output. It
     * also stores subSeg and resets the segment state. An IOException is printed and leaves no
     * file handler attached.
     */
    public void startLogging(File logFile, boolean subSeg){
        try {
            if( fh != null ) {
                fh.close();
                logger.removeHandler(fh);
            }
            fh = new FileHandler(logFile.getAbsolutePath(), 0, 1, true);
        	logger.addHandler(fh);
            logger.setLevel(Level.ALL);
            this.subSeg = subSeg;
            resetSegment();
            LogFormatter formatter = new LogFormatter();
            fh.setFormatter(formatter);

            /* Remove console handlers. */
            Logger rootLogger = Logger.getLogger("");
            Handler[] handlers = rootLogger.getHandlers();
            // Only the root logger's first handler is checked, and it is removed only if it is a
            // ConsoleHandler.
            if (handlers.length > 0 && handlers[0] instanceof ConsoleHandler) {
                rootLogger.removeHandler(handlers[0]);
            }
        } catch (IOException e) {
			e.printStackTrace();
		}
    }

    /**
     * Does nothing when no handler is open; otherwise it detaches and closes the handler, and
     * lines stop reaching the file until startLogging runs again.
     */
    public void finishLogging(){
        if( fh != null ) {
            logger.removeHandler(fh);
            fh.close();
            fh = null;
        }
    }
    
    /**
     * Dumps the line to YAML and logs it at INFO. If dumping throws a NullPointerException or
     * ConcurrentModificationException, the dump is tried once more. A retry failure that is caught
     * prints a message and stack trace, and null is then passed to the logger.
     */
    public void appendLogLine(LogLine logLine){
    	String logS = null;
    	try{
    		logS = logLine.toString();
    	}catch(NullPointerException e){
    		try{
        		logS = logLine.toString();
        	}catch(NullPointerException e2){
        		System.out.println("failed YAML-dumping a log line..");
        		e2.printStackTrace();
        	}
    	}catch(ConcurrentModificationException e){
    		try{
        		logS = logLine.toString();
        	}catch(NullPointerException e2){
        		System.out.println("failed YAML-dumping a log line..");
        		e2.printStackTrace();
        	}catch(ConcurrentModificationException f){
        		System.out.println("failed YAML-dumping a log line..");
        		f.printStackTrace();
        	}
    	}
    	logger.log(Level.INFO, logS );
    }
    
    /**
     * A log entry as a map from field names to values. The constructor adds the time key, and
     * toString renders the map as YAML, which appendLogLine passes to the logger.
     */
    public static class LogLine extends HashMap<String, Object> {
        private static final long serialVersionUID = 1L;

        
        /**
         * Parses a dateTime entry, if present, to epoch milliseconds; a missing key or a
         * ParseException yields null.
         */
        public Long getTimestampOrNull(){
        	if( this.containsKey("dateTime" ) ){
        		try {
					return StringParser.getDateOrNullFromString(this.get("dateTime").toString()).getTime();
				} catch (ParseException e) {
					return null;
				}
        	}else{
        		return null;
        	}
        }

        public LogLine(double curTimeSec) {
            put("time", curTimeSec);
        }

        @Override
        public String toString() {
            // Wrapping the map in a one-element list makes each dump a YAML sequence holding this
            // single entry.
            List<Map<String, Object>> list = new LinkedList<Map<String, Object>>();
            list.add(this);
            String s;
            // The Yaml object is shared by all LogLines, so dumps are serialized on it.
            synchronized(RTLogger.yaml){
            	s = RTLogger.yaml.dump(list);
            }
            return s;
        }
    }


	/**
	 * Fixed default file name for the activity log.
	 */
	public static String getDefaultFileName() {
		return "activity.log";
	}
}
