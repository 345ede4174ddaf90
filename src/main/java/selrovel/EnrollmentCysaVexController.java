/*
 * Records the word ranges of editable segments once, at construction, in positions counted across
 * the whole stream. On each call it turns the ranges that have not yet been reached into indices
 * relative to the given words, treating those words as the tail of the full stream.
 */
package selrovel;

import datamodels.segment.Segment;
import datamodels.segment.SupervisionMode;
import datamodels.segment.Word;
import datamodels.segment.WordListAnnotation;

import java.util.LinkedList;
import java.util.List;

import cysavex.SegmentPath;
import cysavex.SegmentPath.PathSegment;

public class EnrollmentCysaVexController extends CysaVexController {

	private final List<PathSegment> segmentLocations = new LinkedList<>();
	private final int totalNumWords;
	private int prevWordPos = -1;
	private boolean openEnd;


	public EnrollmentCysaVexController(List<Segment> segments, boolean openEnd) {
		int curWordPos = 0;
		for(Segment segment : segments) {
			int curSegNumWords = ((WordListAnnotation)segment.getAnnotation(SupervisionMode.HYPOTHESIS)).getWordsList().size();

			if(segment.isEditable()) {
				// Ranges are half-open: a segment of 3 words that begins at stream position 7
				// becomes 7..10.
				PathSegment pseg = new PathSegment(curWordPos, curWordPos+curSegNumWords);
				segmentLocations.add(pseg);
				System.out.println(pseg);
			}

			curWordPos += curSegNumWords;
		}
		this.totalNumWords = curWordPos;
		this.openEnd = openEnd;
	}


	@Override
	public SegmentPath segments(List<Word> words, double curTimeSec, List<Word> historyForPrediction) {
		if(words.size() == 0)
			return SegmentPath.EMPTY_PATH;

		// Maps stream positions to local indices: with 20 words in total and 8 passed in, local
		// index 0 is stream position 12.
		int curWordPos = totalNumWords-words.size();
		List<PathSegment> retSegs = new LinkedList<>();
		Integer newPrevWordPos = null;
		for(PathSegment segment : segmentLocations) {
			if(segment.startIndex >= curWordPos && segment.startIndex > prevWordPos) {
				if(openEnd) {
					// In open-end mode only the first qualifying range is returned, and it is
					// stretched to the end of the given words.
					retSegs.add(new PathSegment(segment.startIndex - curWordPos, words.size()));
					break;
				} else {
					retSegs.add(new PathSegment(segment.startIndex - curWordPos, segment.endIndex - curWordPos));

					// Only the start of the first range added is kept, so the next call skips any
					// range starting at or before it.
					if(newPrevWordPos == null)
						newPrevWordPos = segment.startIndex;
				}
			}
		}

		if(newPrevWordPos != null)
			prevWordPos = newPrevWordPos;

		return new SegmentPath(retSegs);
	}

}
