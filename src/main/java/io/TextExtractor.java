package io;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.LinkedList;
import java.util.List;

import javax.activation.UnsupportedDataTypeException;

import net.htmlparser.jericho.Source;

import org.apache.pdfbox.exceptions.CryptographyException;
import org.apache.pdfbox.exceptions.InvalidPasswordException;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.util.PDFTextStripper;

import review.SpellingCorrector;

/**
 * Utilities for text extraction from files of various formats, along with text cleanup using format-specific logic.
 */
public class TextExtractor {

    /**
     * The choice is by file name suffix only, case-insensitive; other suffixes throw
     * UnsupportedDataTypeException.
     */
    public static String extractText(File file) throws IOException {
        if (file.getName().toLowerCase().endsWith(".pdf")) {
            return extractTextFromPdf(file);
        } else if (file.getName().toLowerCase().endsWith(".html") || file.getName().toLowerCase().endsWith(".htm")) {
            return extractTextFromHtml(file);
        } else {
            throw new UnsupportedDataTypeException();
        }
    }

    public static String extractTextFromHtml(File pdfFile) throws MalformedURLException, IOException {
        // The absolute path is used as a "file:" URL as it stands, with no escaping.
        String sourceUrlString = new StringBuilder("file:").append(pdfFile.getAbsolutePath()).toString();
        Source source=new Source(new URL(sourceUrlString));
        return source.getRenderer().toString();
    }

    public static String extractTextFromPdf(File pdfFile) throws IOException {
        String resultText = null;
        PDDocument document = PDDocument.load(pdfFile);
        try {
        // Decryption is tried only with an empty password. A wrong password throws an IOException;
        // other crypto errors are printed and text extraction still goes on.
        if (document.isEncrypted()) {
            try {
                document.decrypt("");
            }
            catch (InvalidPasswordException e) {
                System.err.println("Error: Document is encrypted with a password.");
                throw new IOException("Document is encrypted with a password.", e);
            }
            catch (CryptographyException e) {
                e.printStackTrace();
            }
        }
        PDFTextStripper stripper = new PDFTextStripper();
        // The PDDocument is closed once the text is extracted or an error occurs.
        resultText = stripper.getText(document);
        } finally {
            document.close();
        }
        return resultText;
    }


    /**
     * Cleanup of the white space in OIC texts:
     * 1) A single \n maps to ' '.
     * 2) A paragraph ends at a line that is empty or blanked.
     * 3) space\n is treated the same as \n.
     * 4) Lines with no alphabetical char (e.g. a line with just a number) and meta data lines
     *   are removed.
     * 5) Each paragraph is put on its own line.
     * @param text
     * @throws IOException 
     */
    public static String cleanOicText(String text) throws IOException {
        String baseText=text;
        
        // Blank out lines without content
        String[] lines = baseText.split("\n");
        for(int line_i=0;line_i<lines.length;line_i++) {
            lines[line_i]=lines[line_i].trim();
            // A trimmed line with no ASCII letter, such as a page number, is blanked;
            // accented-only lines count as empty too.
            if(lines[line_i].matches("^[^a-zA-Z]*$")) {
                //remove line because there are no characters on the line
                lines[line_i]="";
            }

            if(isMetaLine(lines[line_i])) {
                //Meta data lines are removed.
                lines[line_i]="";
            }
        }


        //Remove repeated \n (i.e. nothing between new line characters)
        //and // to replace singleton "\n" with " "
        StringBuilder curLineBuffer=new StringBuilder();
        List<String> concatLines = new LinkedList<String>();
        // Runs of non-empty lines join with spaces into one paragraph; any blank line flushes it,
        // so several blank lines in a row give no empty paragraphs.
        for(int line_i=0;line_i<lines.length;line_i++) {
            if(lines[line_i].equals("")) {
                if(curLineBuffer.length()>0) {              
                    concatLines.add(curLineBuffer.toString().trim());
                    curLineBuffer.setLength(0);
                }
            } else { 
                curLineBuffer.append(lines[line_i] + " ");
            }
        }
        // Flushes the last paragraph when the text does not end with a blank line.
        if(curLineBuffer.length()>0) {              
            concatLines.add(curLineBuffer.toString().trim());
        }
            
        StringBuilder cleanedTextB = new StringBuilder();
        for(String line: concatLines) {            
            cleanedTextB.append(line+"\n");
        }
        return cleanedTextB.toString();
    }

    /**
     * Cleanup of the white space in PBC texts:
     * 1) Trim spaces from each line.
     * 2) Remove empty lines (and spaces only)
     * 3) Remove identifying lines. (i.e. the title date series ... etc.)
     * @param text
     * @throws IOException 
     */
    public static String cleanPbcText(String text) throws IOException {
        // split keeps lines[0] even for empty input, so the check below cannot go out of bounds.
        String baseText=text;
        // Blank out lines without content
        String[] lines = baseText.split("\n");

        //Sermon Transcript is not available for ###, skip.
        if(lines[0].trim().startsWith("* Sign up <")) {
            return "";
        }
        
        for(int line_i=0;line_i<lines.length;line_i++) {
            lines[line_i]=lines[line_i].trim();
            if(lines[line_i].matches("^[^a-zA-Z]*$")) {
                //remove line because there are no characters on the line
                lines[line_i]="";
            }

            if(isMetaLine(lines[line_i])) {
                //Meta data lines are removed.
                lines[line_i]="";
            }
        }


        //Remove repeated \n (i.e. nothing between new line characters)
        StringBuilder cleanedTextB=new StringBuilder();

        // Unlike cleanOicText, lines are not joined; each kept line stays on its own line.
        for(String line: lines) {            
            String reducedLine=line.trim();
            if(reducedLine.length()>0) {
                //Always close a non-empty line with 1 nl
                cleanedTextB.append(reducedLine+"\n");
            }
        }
        return cleanedTextB.toString();
    }
    
    
    /**
     * Matches trimmed lines against fixed labels and numeral prefixes. "Pastor" and "by " lines
     * count only when they have at most 4 whitespace-split tokens, so real prose starting with
     * those words is kept.
     */
    private static boolean isMetaLine(String line) {
        return line.equals("Sample Congregation") ||
                line.startsWith("Date: ") ||
                line.equals("Sample Speaker") ||
                line.startsWith("Series: ") ||
                line.startsWith("Title: ") ||
                line.startsWith("Key Verse: ") ||
                line.startsWith("Special Events: ") ||
                line.startsWith("Page: ") ||
                line.startsWith("Catalog No: ") ||
                line.startsWith("Message No: ") ||
                line.startsWith("I. ") ||
                line.startsWith("II. ") ||
                line.startsWith("III. ") ||
                line.startsWith("IV. ") ||
                line.startsWith("V. ") ||
                line.startsWith("VI. ") ||
                line.startsWith("VII. ") ||
                line.startsWith("VIII. ") ||
                line.startsWith("VIV. ") ||
                line.startsWith("X. ") ||
                (line.startsWith("Pastor") && line.split("\\s").length<=4) || //to avoid doing exact match
                (line.startsWith("by ") && line.split("\\s").length<=4) || //to avoid doing exact match
                line.startsWith("Scripture: ");
    }

    /**
     * A word is rare when it starts with an uppercase ASCII letter and the spelling corrector
     * rejects it. Lowercase words are never returned, and trailing punctuation is dropped.
     */
    public static List<String> extractRareKeywords(String text) {
        List<String> rareKeywords = new LinkedList<String>();
        // TODO we could split on more characters, e.g. periods... but then that may give more work in aligning things with letters to the start and end of the word.
        for(String token: text.split("\\s+")) {
            String word = token.replaceAll("\\p{Punct}+$", "");
            if(word.matches("^[A-Z].*$") && !SpellingCorrector.instance.isWordCorrectlySpelled(word)) {
                rareKeywords.add(word);
            }
        }
        return rareKeywords;
    }
}
