/*
 * Declares an empty public class with no fields, methods or behavior.
 */
package view.transcription;

public class SegmentsPanelMouseListener {}
