package review;

import org.junit.Assert;
import org.junit.Test;

public class SpellingCorrectorTest {

	@Test
	public void testIsWordCorrectlySpelled()
	{
		SpellingCorrector sc = SpellingCorrector.instance;
		
		Assert.assertTrue(sc.isWordCorrectlySpelled("hello"));
		// A capitalised form must also pass, even though the extra dictionary is case-sensitive.
		Assert.assertTrue(sc.isWordCorrectlySpelled("Hello"));
		Assert.assertFalse(sc.isWordCorrectlySpelled("asdfsf"));
		Assert.assertFalse(sc.isWordCorrectlySpelled("Helo"));
		
	}
	
}
