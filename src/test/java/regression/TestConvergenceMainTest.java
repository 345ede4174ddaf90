package regression;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.util.Random;

import org.junit.Assert;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Job S6: cross-validation of the GP cost model on a user-model examples file named by the first
 * argument of main().
 */
public class TestConvergenceMainTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Fails instead of hanging if the 36 fits run long.
	 */
	@Test(timeout = 60000)
	public void testCrossValidationOnExamplesFile() throws Exception {
		// lines "label f1 f2 f3": label ~ 2 + 1 per token, as the prior assumes; plus lines to skip
		File examples = tmp.newFile("umExamples.txt");
		PrintWriter w = new PrintWriter(examples, "UTF-8");
		// A fixed seed writes the same file on every run.
		Random rnd = new Random(3);
		for (int i = 0; i < 60; i++) {
			int tokens = 1 + rnd.nextInt(8);
			// Fields are label, tokens, 0.3 * tokens and noise; the label lies in [2 + tokens, 3 +
			// tokens).
			w.println((2.0 + tokens + rnd.nextDouble()) + " " + tokens + " " + (0.3 * tokens) + " " + rnd.nextDouble());
		}
		w.println("not a number line");
		// Two fields only, too few for an example.
		w.println("1.0 2.0");
		w.close();

		PrintStream stdout = System.out;
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		// Restored in finally, even if main throws.
		System.setOut(new PrintStream(buf, true, "UTF-8"));
		try {
			TestConvergence.main(new String[] { examples.getPath() });
		} finally {
			System.setOut(stdout);
		}

		// Splits on both LF and CRLF endings.
		String[] lines = buf.toString("UTF-8").split("\\r?\\n");
		int configs = 0;
		for (int i = 0; i < lines.length; i++) {
			if (!lines[i].startsWith("config:"))
				continue;
			configs++;
			// two rows of 10 numbers (one per training-size step): error and distance to the prior
			for (int row = 1; row <= 2; row++) {
				String[] cells = lines[i + row].trim().split("\\s+");
				Assert.assertEquals(10, cells.length);
				for (String cell : cells)
					Assert.assertTrue(lines[i + row], Double.parseDouble(cell.replace(',', '.')) >= 0);
			}
			Assert.assertTrue(lines[i + 3].startsWith("(mean absolute error"));
		}
		// 6 noise variances x 6 length scales
		Assert.assertEquals(36, configs);
	}
}
