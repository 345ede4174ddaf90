/*
 * Starts a separate JVM running LectureServer on a fresh copy of the example data and waits until
 * its port accepts connections. It then sets beldato.url and beldato.uploadUrl so the code under
 * test talks to that server. Tests create one in @Before and call stop in @After to end the child
 * process. data is the folder the server works on, so tests can add files there or inspect what
 * the server wrote through read.
 */
package beldato;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.stream.Stream;

import javax.tools.ToolProvider;

import org.junit.rules.TemporaryFolder;

/**
 * Runs stubs/LectureServer.java as a child process on a free loopback port, serving a copy of
 * stubs/example-data, and points beldato.url and beldato.uploadUrl at it. Not a test.
 */
public class LectureStandIn {

	public final File data;
	public final String url;
	private final Process process;

	public LectureStandIn(TemporaryFolder folder) throws Exception {
		File stubs = new File(projectDir(), "stubs");
		data = folder.newFolder("lecture-data");
		copy(new File(stubs, "example-data").toPath(), data.toPath());
		int port;
		// Binding port 0 lets the system choose a free port; the socket is closed right away so
		// the child process can bind that port itself.
		try (ServerSocket socket = new ServerSocket(0)) {
			port = socket.getLocalPort();
		}
		url = "http://127.0.0.1:" + port + "/api/";
		String java = new File(System.getProperty("java.home"), "bin/java").getPath();
		// The child runs on this JVM's own java binary from java.home. Its output and errors go
		// together into lecture-server.log in the temporary folder.
		process = new ProcessBuilder(java, "-cp", compiled(stubs).getPath(), "LectureServer", data.getPath(), String.valueOf(port))
				.redirectErrorStream(true).redirectOutput(folder.newFile("lecture-server.log")).start();
		// Tries to connect every 100 ms, and the first successful connection ends the loop. It
		// gives up if the process has exited or 30 s have passed, with the last connection error
		// as cause.
		for (long end = System.currentTimeMillis() + 30000; ; Thread.sleep(100)) {
			try (Socket socket = new Socket("127.0.0.1", port)) {
				break;
			} catch (IOException notYet) {
				if (!process.isAlive() || System.currentTimeMillis() > end) {
					throw new IllegalStateException("stand-in did not start", notYet);
				}
			}
		}
		// The properties are set only once the server answers, so code reading them finds a live
		// server.
		System.setProperty("beldato.url", url);
		System.setProperty("beldato.uploadUrl", url + "upload");
	}

	public void stop() throws InterruptedException {
		process.destroy();
		process.waitFor();
	}

	public String read(String name) throws IOException {
		File file = new File(data, name);
		// A missing file reads as the empty string, so a test can compare with "" when the server
		// never wrote it.
		return file.exists() ? new String(Files.readAllBytes(file.toPath()), "UTF-8") : "";
	}

	/**
	 * Compiles the stand-in once per JVM into the working folder (under target/).
	 */
	private static synchronized File compiled(File stubs) {
		// The folder is relative to the working directory, and the check looks at disk, so a class
		// file from an earlier run is reused too. synchronized keeps two callers from compiling
		// into it at once.
		File classes = new File("stand-in-classes").getAbsoluteFile();
		if (!new File(classes, "LectureServer.class").exists()) {
			classes.mkdirs();
			// Null streams make the compiler use the standard input, output and error. A nonzero
			// result means the source did not compile.
			int result = ToolProvider.getSystemJavaCompiler().run(null, null, null, "-d", classes.getPath(),
					new File(stubs, "LectureServer.java").getPath());
			if (result != 0) {
				throw new IllegalStateException("stubs/LectureServer.java does not compile");
			}
		}
		return classes;
	}

	private static File projectDir() {
		File dir = new File(System.getProperty("basedir", ".")).getAbsoluteFile();
		// Climbs parent folders from the basedir property, or the working directory, until one
		// holds stubs/LectureServer.java.
		while (!new File(dir, "stubs/LectureServer.java").exists()) {
			dir = dir.getParentFile();
		}
		return dir;
	}

	private static void copy(Path from, Path to) throws IOException {
		try (Stream<Path> paths = Files.walk(from)) {
			for (Path path : (Iterable<Path>) paths::iterator) {
				// Each walked path is rebuilt under the target from its path relative to the
				// source root. Files.walk yields a folder before its contents, so parent folders
				// exist before files are copied into them.
				Path target = to.resolve(from.relativize(path).toString());
				if (Files.isDirectory(path)) {
					Files.createDirectories(target);
				} else {
					Files.copy(path, target);
				}
			}
		}
	}
}
