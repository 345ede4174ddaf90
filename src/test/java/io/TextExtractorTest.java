package io;

import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Test;

public class TextExtractorTest {

    @Test
    public void testExtractRareKeywords() {
        String text="we would sail for Italy Paul and some other prisoners were handed over to a centurion named Julius who belonged to the Imperial regiment we boarded a ship from Adramyttium about to sail for ports along the coast of the province of Asia and we put out to sea Aristarchus a Macedonian from Thessalonica was with us The next day we landed at Sidon and Julius in kindness to Paul allowed him to ";
        List<String> keywords=TextExtractor.extractRareKeywords(text);
        // Note: We don't worry about retrieving dictionary words with capital letters...
        // That would just be by error when people type proper names...
        
        assertTrue(keywords.size()==3); //Adramyttium Thessalonica Sidon
        assertTrue(keywords.contains("Adramyttium"));
        assertTrue(keywords.contains("Thessalonica"));
        assertTrue(keywords.contains("Sidon"));
    }
    
    @Test
    public void testExtractRareKeywords_lowercasedNonKeywords() {
        String text="we would sail for Italy Paul and some other prisoners were handed over to a centurion named Julius who belonged to the Imperial regiment we boarded a ship from Adramyttium about to sail for ports along the coast of the province of Asia and we put out to sea Aristarchus a Macedonian from thessalonica was with us The next day we landed at sidon and Julius in kindness to Paul allowed him to ";
        List<String> keywords=TextExtractor.extractRareKeywords(text);
        // Note: We don't worry about retrieving dictionary words with capital letters...
        // That would just be by error when people type proper names...

        assertTrue(keywords.size()==1); //Adramyttium
        assertTrue(keywords.contains("Adramyttium"));
    }
    

    /**
     * "Thessalonica," keeps its comma after splitting on whitespace, yet it is still expected as a
     * keyword, so the check must succeed with the comma attached.
     */
    @Test
    public void testExtractRareKeywords_punctuation() {//This is for split("\\s+") and not split("\\s\\W\\S")
          String text="This is a sentence with a difficult keyword Thessalonica, and punctuation.";
          List<String>  keywords=TextExtractor.extractRareKeywords(text);
          assertTrue(keywords.size()==1); //Thessalonica
          assertTrue(keywords.contains("Thessalonica"));
    }

}
