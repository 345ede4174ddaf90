package segmentation;

import datamodels.segment.SupervisionMode;

import io.MsgPackSerializer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.yaml.snakeyaml.Yaml;

/**
 * Scores and supervision modes of one segmentation. Each segment stores only its start position;
 * its end is the next segment's start, or numWords for the last one, so segments are expected to
 * be ordered by position.
 */
public class SegmentationResult {

    /**
     * The total cost of the segmentation.
     */
    public double cost;

    /**
     * The total profit of the segmentation.
     */
    public double profit;

    /**
     * The final value of lambda, if this result is from the output of the
     * optimizer.
     */
    public double lambda;

    /**
     * The amount of CPU time used to generate this segmentation.
     */
    public double cpuTime;

    /**
     * The list of positions and supervision modes in this segmentation.
     */
    public List<PositionAndMode> segments;

    public SegmentationResult(double cost, double profit, double lambda, double cpuTime, List<PositionAndMode> segments) {
        this.cost = cost;
        this.profit = profit;
        this.lambda = lambda;
        this.cpuTime = cpuTime;
        this.segments = segments;
    }
    
    /**
     * lambda and cpuTime keep their default of 0, and the segment list starts empty so that
     * addSubSolution can append to it.
     */
    public SegmentationResult() {
        cost = 0;
        profit = 0;
        segments = new LinkedList<>();
    }

    /**
     * Return the SegmentationResult as an encoded YAML string.
     *
     * @param numWords The number of words in the session that was segmented (as
     * presented to the student).
     * @return A YAML string representing the important content of the
     * segmentation.
     */
    public String toYamlString(int numWords) {
        Map<String, Object> yamlObj = asSerializableMap(numWords);
        Yaml yaml = new Yaml();
        return yaml.dump(yamlObj);
    }

    public ByteArrayOutputStream toMsgpackBytes(int numWords) throws IOException {
        Map<String, Object> yamlObj = asSerializableMap(numWords);
        return MsgPackSerializer.serializeMap(yamlObj);
    }

    /**
     * Counts the words covered by segments of the given mode. With starts 0 and 5 and numWords 12,
     * the segments span 5 and 7 words. An empty segment list gives 0.
     */
    public int getNumWordsWithSupervisionMode(SupervisionMode supervisionMode, int numWords) {
        int num = 0;
        for (int i = 0; i < segments.size(); i++) {
            int nextSegStart;
            // The last segment has no successor, so it runs to numWords.
            if (i == segments.size() - 1) {
                nextSegStart = numWords;
            } else {
                nextSegStart = segments.get(i + 1).position;
            }
            PositionAndMode curSeg = segments.get(i);
            if (curSeg.mode == supervisionMode) {
                num += (nextSegStart - curSeg.position);
            }
        }
        return num;
    }

    /**
     * Shared by the YAML and MessagePack writers, so both formats carry the same keys and segment
     * layout.
     */
    private Map<String, Object> asSerializableMap(int numWords) {
        Map<String, Object> yamlObj = new HashMap<>();
        yamlObj.put("profit", profit);
        yamlObj.put("cost", cost);
        yamlObj.put("lambda", lambda);
        yamlObj.put("cpuTime", cpuTime);

        // Create a list of segments.
        List<Object> segList = new LinkedList<>();
        for (int i = 0; i < segments.size(); i++) {
            // Represent a segment as a three-element list: start, end, mode.
            List<Object> curSegList = new LinkedList<>();
            curSegList.add(segments.get(i).position);
            if (i < segments.size() - 1) {
                curSegList.add(segments.get(i + 1).position);
            } else {
                curSegList.add(numWords);
            }
            curSegList.add(segments.get(i).mode);
            segList.add(curSegList);
        }

        yamlObj.put("segments", segList);
        return yamlObj;
    }

    /**
     * Add a sub-solution to this result, accumulating its scores and appending
     * copies of its segments.
     *
     * @param subSolution The segmentation result of the sub-problem.
     */
    public void addSubSolution(SegmentationResult subSolution) {
        // Update scores.
        cost += subSolution.cost;
        profit += subSolution.profit;
        cpuTime += subSolution.cpuTime;
        // lambda is overwritten rather than summed, so after several calls it holds the value of
        // the last sub-solution added.
        lambda = subSolution.lambda;

        // Add copies of the segments in the subSolution.
        for (PositionAndMode segment : subSolution.segments) {
            // A new PositionAndMode is created, so later changes to the sub-solution's segment
            // objects do not reach this result. Positions are copied unchanged, not offset.
            PositionAndMode shiftedSegment = new PositionAndMode(segment.position, segment.mode);
            segments.add(shiftedSegment);
        }
    }

}
