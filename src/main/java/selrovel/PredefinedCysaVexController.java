/*
 * Returns a fixed segment over word indices 5 to 10 when at least ten words are given, otherwise
 * an empty path; the time and history are ignored.
 */
package selrovel;

import datamodels.segment.Word;

import java.util.LinkedList;
import java.util.List;

import cysavex.SegmentPath;

public class PredefinedCysaVexController extends CysaVexController {


	@Override
	public SegmentPath segments(List<Word> words, double curTimeSec, List<Word> historyForPrediction) {
		if(words.size() < 10)
			return SegmentPath.EMPTY_PATH;

		SegmentPath.PathSegment seg = new SegmentPath.PathSegment(5, 10);
		List<SegmentPath.PathSegment> segs = new LinkedList<SegmentPath.PathSegment>();
		segs.add(seg);
		return new SegmentPath(segs);
	}

}
