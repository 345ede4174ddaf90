/*
 * Checks PostFile's upload against a LectureStandIn server started fresh in each test's temporary
 * folder. The file uploaded is a small UTF-8 text. One test uploads through main and then through
 * uploadMultipleAttempts and compares the stored bytes. The other blocks storage and checks that
 * each attempt is announced on standard output before an IOException ends the retries.
 */
package io;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import beldato.LectureStandIn;

/**
 * S5: multipart upload to beldato.uploadUrl, and the retries on an answer saying "fail".
 */
public class PostFileTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private LectureStandIn server;
	private File file;

	@Before
	public void setUp() throws Exception {
		server = new LectureStandIn(folder);
		file = folder.newFile("notes.txt");
		// CRLF, a lone LF and a non-ASCII letter make the byte comparison catch any conversion of
		// line endings or charset.
		Files.write(file.toPath(), "first line\r\nsecond \u00e4 line\n".getBytes("UTF-8"));
	}

	@After
	public void tearDown() throws Exception {
		// The server is stopped after every test, so each setUp starts a new one.
		server.stop();
	}

	@Test
	public void fileIsPostedAsTheProjectfilePart() throws Exception {
		PostFile.main(new String[] { file.getPath() });
		PostFile.uploadMultipleAttempts(file, 2);
		// Stored uploads are numbered in order, so "1-" is the upload made through main.
		assertArrayEquals(Files.readAllBytes(file.toPath()), Files.readAllBytes(new File(server.data, "uploads/1-notes.txt").toPath()));
		assertTrue(new File(server.data, "uploads/2-notes.txt").exists());
		assertEquals(2, new File(server.data, "uploads").list().length);
	}

	@Test
	public void failedAnswersAreRetriedThenReported() throws Exception {
		// the stand-in cannot store uploads and answers "failed: ..."
		assertTrue(new File(server.data, "uploads").createNewFile());
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		// Standard output is captured so that the attempt messages can be compared.
		System.setOut(new PrintStream(printed, true, "UTF-8"));
		try {
			PostFile.uploadMultipleAttempts(file, 3);
			fail("every attempt failed");
		} catch (IOException expected) {
		} finally {
			// Standard output is restored even when the expected exception is thrown.
			System.setOut(out);
		}
		// CRs are removed so the check holds whatever line separator println uses; three lines for
		// an argument of 3 show that it counts attempts in total.
		assertEquals("upload attempt 1\nupload attempt 2\nupload attempt 3\n", printed.toString("UTF-8").replace("\r", ""));
	}
}
