/*
 * Returns one segment that runs from the first word still unfinished at the current time to the
 * end of the list.
 */
package selrovel;

import datamodels.segment.Word;

import java.util.LinkedList;
import java.util.List;

import cysavex.SegmentPath;

public class BaselineCysaVexController extends CysaVexController {


	@Override
	public SegmentPath segments(List<Word> words, double curTimeSec, List<Word> historyForPrediction) {
		if(words.size() == 0)
			return SegmentPath.EMPTY_PATH;

		int i = 0;
		for(Word w : words) {
			if(w.getTimeTo() > curTimeSec) {
				// The end index is exclusive: with four words where the third ends after
				// curTimeSec, the segment covers indices 2 to 4.
				SegmentPath.PathSegment seg = new SegmentPath.PathSegment(i, words.size());
				List<SegmentPath.PathSegment> segs = new LinkedList<SegmentPath.PathSegment>();
				segs.add(seg);
				return new SegmentPath(segs);
			}
			i++;
		}
		return SegmentPath.EMPTY_PATH;
	}

}
