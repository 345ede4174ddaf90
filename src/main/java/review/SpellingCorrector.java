/*
 * Wraps a LanguageTool checker for American English that reports only spelling matches, plus a set
 * of extra accepted words read from a bundled resource when the shared instance is built. Word
 * checks, word suggestions and sentence matches all consult the extra set first, and any word in
 * it counts as correct. A separate main method reads a text file and prints its distinct simple
 * words that a fully enabled checker flags.
 */
package review;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import org.languagetool.JLanguageTool;
import org.languagetool.language.AmericanEnglish;
import org.languagetool.rules.Rule;
import org.languagetool.rules.RuleMatch;

public final class SpellingCorrector {
	
	private JLanguageTool langTool = null;
	private Set<String> additionalDictionary = new HashSet<String>();
	
	public static final SpellingCorrector instance = new SpellingCorrector();
	
	/**
	 * An IOException here is only printed, so the instance is still created with whatever state
	 * was reached before the failure.
	 */
	private SpellingCorrector()
	{
		
		try
		{
			langTool = new JLanguageTool(new AmericanEnglish());
			
			// Disabling every rule that is not a spelling rule makes later check calls return
			// spelling matches only.
			for (Rule rule : langTool.getAllRules()) {
				if (!rule.isSpellingRule()) {
					langTool.disableRule(rule.getId());
				}
			}
			
			addSpecialTermsToVocab();
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
		
	}

	/**
	 * Uses its own checker with all rules enabled, not the shared instance, so a word flagged by
	 * any rule is printed.
	 */
	public static void main(String[] args) throws IOException {
		JLanguageTool langTool = new JLanguageTool(new AmericanEnglish());
		File biblesTextF = new File(args.length > 0 ? args[0] :
				"/Users/someuser/Desktop/no-time-machine/sermons/bibles/bibles.txt");
		BufferedReader br = new BufferedReader(new FileReader(biblesTextF));
		String line;
		Set<String> bibleVocab = new HashSet<String>();

		while ((line = br.readLine()) != null) {
			// Splits on single whitespace characters, so runs of spaces give empty strings, which
			// the pattern below rejects.
			String[] words = line.split("\\s");
			for (String word : words) {
				// Keeps only a letter followed by lowercase letters: "Hello" passes, while
				// "world," (comma) and "HELLO" are skipped.
				if (word.matches("^[A-Za-z][a-z]*$")) {
					bibleVocab.add(word);
				}
			}
		}
		br.close();

		// The set makes each distinct word checked and printed at most once, in no fixed order.
		for (String word : bibleVocab) {
			List<RuleMatch> matches = langTool.check(word);
			if (matches.size() > 0) {
				System.out.println(word);
			}
		}
	}
	
	public void addWord(String newWord)
	{
		additionalDictionary.add(newWord);
	}
	
	public List<String> suggestReplacementsForWord(String word)
	{
		List<String> replacements = new LinkedList<String>();
		
		// A word in the extra set gets an empty list, the same result as a correctly spelled word.
		if (additionalDictionary.contains(word))
		{
			return replacements;
		}
		
		try {
			List<RuleMatch> matches = langTool.check(word);
			for (RuleMatch match : matches) {
				// Suggestions from every match are appended in match order, so duplicates across
				// matches are kept.
				replacements.addAll(match.getSuggestedReplacements());
			}
		} catch (IOException e) {
			e.printStackTrace();
		}

		return replacements;
	}
	
	public List<RuleMatch> suggestReplacementsForSentence(String sentence)
	{
		List<RuleMatch> replacements = new LinkedList<RuleMatch>();
		try {
			List<RuleMatch> matches = langTool.check(sentence);
			for (RuleMatch match : matches) {
				
				// The matched span is cut out of the sentence and dropped if accepted; for "see
				// zzq" a match at 4..7 yields "zzq".
				if (!additionalDictionary.contains(sentence.substring(match.getFromPos(), match.getToPos())))
				{
					replacements.add(match);
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		}

		return replacements;
	}
	
	
	public boolean isWordCorrectlySpelled(String word)
	{
		if (additionalDictionary.contains(word))
		{
			return true;
		}
		
		
		try {
			// A word counts as correct exactly when the checker returns no matches.
			return langTool.check(word).size()==0;
		} catch (IOException e) {
			
			e.printStackTrace();
		}
		// After an IOException the word is reported as correctly spelled.
		return true;
	}
	 

	/**
	 * Reads one word per line, trimmed; a blank line adds an empty string to the set.
	 */
	private void addSpecialTermsToVocab() throws IOException {
		InputStream stream = getClass().getResourceAsStream("/res/rare_words.txt");
		BufferedReader in = new BufferedReader(new InputStreamReader(stream));
		String inputLine;
		
		while ((inputLine = in.readLine()) != null)
		{
			addWord(inputLine.trim());
		}
		
		in.close();
	}

	
	
}
