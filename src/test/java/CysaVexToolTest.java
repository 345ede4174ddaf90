import java.io.File;
import java.io.FileInputStream;
import java.io.PrintWriter;
import java.util.List;
import java.util.Map;

import org.junit.Assert;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.yaml.snakeyaml.Yaml;

/**
 * Runs CysaVexTool.main on YAML configs written here and checks the YAML result it writes.
 */
public class CysaVexToolTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	// six words, all revealed early and with generous time limits; utilities sum to 3.0
	private static final String WORDS =
			"wordUtilities: [0.9, 0.2, 0.8, 0.1, 0.7, 0.3]\n"
			+ "wordTimeLimits: [40.0, 40.0, 40.0, 40.0, 40.0, 40.0]\n"
			+ "wordTimeObservable: [0.5, 1.0, 1.5, 2.0, 2.5, 3.0]\n"
			+ "wordStartTimes: [0.0, 0.5, 1.0, 1.5, 2.0, 2.5]\n"
			+ "wordDurations: [0.4, 0.4, 0.4, 0.4, 0.4, 0.4]\n"
			+ "maxSegLen: 3\n";
	/**
	 * These must match WORDS: six entries per list, and 0.9 + 0.2 + 0.8 + 0.1 + 0.7 + 0.3 = 3.0.
	 */
	private static final int NUM_WORDS = 6;
	private static final double UTILITY_SUM = 3.0;

	private static final String GP_COMMON =
			"costModelKernel: squared exponential\n"
			+ "costModelNoiseVarianceSecs: 0.5\n"
			+ "costModelKernelVarianceSecs: 1.0\n"
			+ "costModelData: [[2.0, 1.0, 0.5, 0.5], [4.0, 2.0, 1.0, 0.5], [6.0, 3.0, 1.5, 0.5]]\n";

	// non-parametric prior: cost by segment length; the training data above lies exactly on it
	private static final String NONPARAM = GP_COMMON + "costModelPriorVals: [0.0, 2.0, 4.0, 6.0]\n";

	private Map<String, Object> run(String config) throws Exception {
		File cfg = tmp.newFile();
		// Named after the config file, so every run in one test gets its own result file.
		File out = new File(tmp.getRoot(), cfg.getName() + ".result.yaml");
		PrintWriter w = new PrintWriter(cfg, "UTF-8");
		w.print(config);
		w.close();
		// Runs in this thread, so exceptions from main reach the caller; testConfigErrors relies
		// on that.
		CysaVexTool.main(new String[] { "-yamlConfig", cfg.getPath(), "-yamlResultOutput", out.getPath() });
		try (FileInputStream in = new FileInputStream(out)) {
			@SuppressWarnings("unchecked")
			Map<String, Object> result = (Map<String, Object>) new Yaml().load(in);
			return result;
		}
	}

	@SuppressWarnings("unchecked")
	private static List<List<Number>> segments(Map<String, Object> result) {
		return (List<List<Number>>) result.get("segments");
	}

	private static double num(Map<String, Object> result, String key) {
		return ((Number) result.get(key)).doubleValue();
	}

	/** Checks that the segments are gapless over all words; returns the number of typed segments. */
	private static int checkGapless(List<List<Number>> segs) {
		// Segments must chain: the first starts at word 0, each starts where the previous ended,
		// and the last ends at NUM_WORDS.
		int prevEnd = 0, typed = 0;
		for (List<Number> seg : segs) {
			// Index 2 is 1 for a typed segment and 0 otherwise; index 3 is set only for typed
			// segments.
			Assert.assertEquals(6, seg.size());
			Assert.assertEquals(prevEnd, seg.get(0).intValue());
			Assert.assertTrue(seg.get(1).intValue() > seg.get(0).intValue());
			if (seg.get(2).intValue() == 1) {
				typed++;
				Assert.assertNotNull(seg.get(3));
			} else {
				Assert.assertEquals(0, seg.get(2).intValue());
				Assert.assertNull(seg.get(3));
			}
			prevEnd = seg.get(1).intValue();
		}
		Assert.assertEquals(NUM_WORDS, prevEnd);
		return typed;
	}

	/** Job S3: cost model from data with a linear prior, quantized DP segmenter, result file. */
	@Test
	public void testSegmentationFromDataWithLinearPrior() throws Exception {
		Map<String, Object> result = run(WORDS + "startTime: 10.0\n" + GP_COMMON
				+ "costModelPriorParams: [1.0, 1.0, 0.5, 0.0]\n");
		Assert.assertTrue(result.keySet().containsAll(
				java.util.Arrays.asList("profit", "cost", "finishTime", "cpuTime", "segments")));
		Assert.assertTrue(num(result, "cost") > 0);
		Assert.assertTrue(num(result, "cpuTime") >= 0);
		// finishTime is absolute: startTime plus cost
		Assert.assertEquals(10.0 + num(result, "cost"), num(result, "finishTime"), 1e-9);
		List<List<Number>> segs = segments(result);
		Assert.assertTrue(checkGapless(segs) > 0);
		// the first typed segment cannot start before startTime
		for (List<Number> seg : segs)
			if (seg.get(2).intValue() == 1)
				Assert.assertTrue(seg.get(3).doubleValue() >= 10.0);
		// all words are typed long before their limits: every utility counts
		Assert.assertEquals(UTILITY_SUM, num(result, "profit"), 1e-6);
	}

	/** The non-parametric prior and a score table file give each typed segment exactly their cost. */
	@Test
	public void testNonParametricPriorAndScoreTableFile() throws Exception {
		Map<String, Object> result = run(WORDS + "startTime: 0.0\n" + NONPARAM);
		Assert.assertTrue(checkGapless(segments(result)) > 0);
		for (List<Number> seg : segments(result)) {
			int len = seg.get(1).intValue() - seg.get(0).intValue();
			// correction time including waiting = waiting + cost from the prior (2 s per word)
			Assert.assertEquals(2.0 * len, seg.get(5).doubleValue() - seg.get(4).doubleValue(), 1e-6);
		}

		// score table: [hypothesis cost, typing cost] for every segment i..j of up to 3 words;
		// typing always costs 1 s, so the segmenter should use the longest segments
		StringBuilder table = new StringBuilder();
		// One list entry per start word i, mapping each end j up to 3 words later. For i = 4: "-
		// {5: [0, [0.0, 1.0]], 6: [0, [0.0, 1.0]]}".
		for (int i = 0; i < NUM_WORDS; i++) {
			table.append("- {");
			for (int j = i + 1; j <= Math.min(NUM_WORDS, i + 3); j++)
				table.append(j > i + 1 ? ", " : "").append(j).append(": [0, [0.0, 1.0]]");
			table.append("}\n");
		}
		File tableFile = tmp.newFile("table.yaml");
		PrintWriter w = new PrintWriter(tableFile, "UTF-8");
		w.print(table);
		w.close();
		result = run(WORDS + "startTime: 0.0\nscoreTableYamlFile: " + tableFile.getAbsolutePath() + "\n");
		List<List<Number>> segs = segments(result);
		// Six words in 3-word segments give exactly two typed segments, [0, 3) and [3, 6).
		Assert.assertEquals(2, checkGapless(segs));
		for (List<Number> seg : segs) {
			Assert.assertEquals(3, seg.get(1).intValue() - seg.get(0).intValue());
			Assert.assertEquals(1.0, seg.get(5).doubleValue() - seg.get(4).doubleValue(), 1e-6);
		}
	}

	@Test
	public void testOpenEndSegmenter() throws Exception {
		Map<String, Object> result = run(WORDS + "startTime: 0.0\n" + NONPARAM + "openEndSegmenter: 1\n");
		List<List<Number>> segs = segments(result);
		Assert.assertEquals(1, checkGapless(segs));
		// the one typed segment is open-ended: it runs to the last word
		List<Number> last = segs.get(segs.size() - 1);
		Assert.assertEquals(1, last.get(2).intValue());
		Assert.assertEquals(NUM_WORDS, last.get(1).intValue());
	}

	@Test
	public void testSubSegmentModeAndWeightingScoring() throws Exception {
		Map<String, Object> cutoff = run(WORDS + "startTime: 0.0\n" + NONPARAM);
		Assert.assertEquals(UTILITY_SUM, num(cutoff, "profit"), 1e-9);

		// sub-segment mode: only the likely erroneous words are corrected, which is cheaper
		Map<String, Object> subSeg = run(WORDS + "startTime: 0.0\n" + NONPARAM + "rtSubSegMode: 1\n");
		checkGapless(segments(subSeg));
		// Must be cheaper by more than 0.1, not just by rounding.
		Assert.assertTrue(num(subSeg, "cost") < num(cutoff, "cost") - 0.1);

		// weighting: each word's utility is weighted by the chance to finish in time, so below the sum
		Map<String, Object> weighting = run(WORDS + "startTime: 0.0\n" + NONPARAM + "scoringStrategy: weighting\n");
		checkGapless(segments(weighting));
		Assert.assertTrue(num(weighting, "profit") > 0);
		Assert.assertTrue(num(weighting, "profit") < UTILITY_SUM - 1e-6);
	}

	@Test
	public void testConfigErrors() throws Exception {
		// In order: an unknown scoring strategy, an unknown kernel name, and five time limits for
		// six words.
		String[] badConfigs = {
				WORDS + "startTime: 0.0\n" + NONPARAM + "scoringStrategy: fastest\n",
				WORDS + "startTime: 0.0\n" + NONPARAM.replace("squared exponential", "gaussian"),
				WORDS.replace("wordTimeLimits: [40.0, ", "wordTimeLimits: [") + "startTime: 0.0\n" + NONPARAM };
		for (String config : badConfigs) {
			try {
				run(config);
				Assert.fail("accepted: " + config);
			} catch (IllegalArgumentException expected) {
			}
		}
		try {
			// "linear" is a recognised kernel name, so it is refused with a different exception
			// than the unknown ones.
			run(WORDS + "startTime: 0.0\n" + NONPARAM.replace("squared exponential", "linear"));
			Assert.fail("linear kernel accepted");
		} catch (UnsupportedOperationException expected) {
		}
	}
}
