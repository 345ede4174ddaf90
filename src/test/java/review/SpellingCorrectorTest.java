/*
 * Exercises the shared SpellingCorrector's word check and its main method.
 */
package review;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;

import org.junit.Assert;
import org.junit.Test;

public class SpellingCorrectorTest {

	@Test
	public void testIsWordCorrectlySpelled()
	{
		SpellingCorrector sc = SpellingCorrector.instance;
		
		Assert.assertTrue(sc.isWordCorrectlySpelled("hello"));
		// The capitalized form of an accepted word must also pass.
		Assert.assertTrue(sc.isWordCorrectlySpelled("Hello"));
		Assert.assertFalse(sc.isWordCorrectlySpelled("asdfsf"));
		Assert.assertFalse(sc.isWordCorrectlySpelled("Helo"));
		
	}

	/** Job S7: main prints the words of the file named by its first argument that are flagged. */
	@Test
	public void testMainPrintsFlaggedWords() throws Exception {
		File text = File.createTempFile("words", ".txt");
		text.deleteOnExit();
		// "world," is rejected by main's pattern because of its comma, so it is never checked and
		// must not appear in the output.
		Files.write(text.toPath(), "In the beginning wierd world, zzqxv Hello\n".getBytes(StandardCharsets.UTF_8));
		PrintStream stdout = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setOut(new PrintStream(printed, true, "UTF-8"));
		try {
			SpellingCorrector.main(new String[] { text.getPath() });
		} finally {
			// Restoring standard output in finally keeps later tests printing normally even if
			// main throws.
			System.setOut(stdout);
		}
		// Compared as sets because main prints in hash-set order, one word per line.
		Assert.assertEquals(new HashSet<String>(Arrays.asList("wierd", "zzqxv")),
				new HashSet<String>(Arrays.asList(printed.toString("UTF-8").trim().split("\\s+"))));
	}
	
}
