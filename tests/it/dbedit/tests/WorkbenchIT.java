/*
 * Empties target/harness, runs the start script on a workspace inside it with the report, temp and
 * H2 jar paths passed in JAVA_OPTS, and polls the report until it ends in END, the process dies or
 * progress stalls. The process tree is then killed, and each report entry becomes a dynamic test
 * that fails only for an entry starting with FAIL.
 */
package dbedit.tests;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.fail;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

import org.junit.jupiter.api.DynamicTest;
import org.junit.jupiter.api.TestFactory;

/**
 * Starts the workbench of start/start.sh with bundle dbedit.tests in a fresh workspace (target/harness) and
 * turns each check it reports into a test. Fails when the workbench gives no report, or a check no result,
 * within the timeout.
 */
class WorkbenchIT {

	/**
	 * Measured from the last change of the report, not from launch, so a long run passes while
	 * checks keep reporting.
	 */
	private static final long TIMEOUT_MS = 120_000;

	@TestFactory
	List<DynamicTest> workbenchChecks() throws Exception {
		Path dir = Paths.get("target/harness").toAbsolutePath();
		if (Files.exists(dir)) {
			try (Stream<Path> files = Files.walk(dir)) {
				// Reverse order deletes children before their directories, as File.delete leaves a
				// non-empty directory in place.
				files.sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
			}
		}
		Path tmp = Files.createDirectories(dir.resolve("tmp"));
		Path report = dir.resolve("report.txt");
		Path log = dir.resolve("workbench.log");
		ProcessBuilder builder = new ProcessBuilder("bash", "../start/start.sh", dir.resolve("workspace").toString(),
				System.getProperty("tests.bundle"));
		builder.environment().put("NO_BUILD", "1");
		builder.environment().put("JAVA_OPTS", "-Ddbedit.tests.report=" + report + " -Ddbedit.tests.tmp=" + tmp
				+ " -Ddbedit.tests.h2=" + System.getProperty("dbedit.tests.h2"));
		Process process = builder.redirectErrorStream(true).redirectOutput(log.toFile()).start();
		long start = System.currentTimeMillis();
		long progress = start;
		try {
			// the timeout runs from the start and anew from each check's report
			for (String done = ""; !done.endsWith("END\n") && process.isAlive()
					&& System.currentTimeMillis() - progress < TIMEOUT_MS; Thread.sleep(200)) {
				// Any change counts as progress: a report that changes at 100 s keeps the run
				// alive until 220 s.
				if (!read(report).equals(done)) {
					done = read(report);
					progress = System.currentTimeMillis();
				}
			}
			if (read(report).endsWith("END\n")) {
				process.waitFor(15, TimeUnit.SECONDS);
			}
		} finally {
			// Descendants go first, so the workbench the script started does not outlive it.
			process.descendants().forEach(ProcessHandle::destroyForcibly);
			process.destroyForcibly();
		}
		System.out.printf("workbench harness: %d ms, log %s%n", System.currentTimeMillis() - start, log);
		if (!read(report).endsWith("END\n")) {
			fail("the workbench did not start or a check did not end in " + TIMEOUT_MS / 1000 + " s; checks done:\n"
					+ read(report) + "\nits output:\n" + read(log) + "\nits workspace log:\n"
					+ read(dir.resolve("workspace/.metadata/.log")));
		}
		List<DynamicTest> tests = new ArrayList<>();
		// Splits only at newlines not followed by a tab, so tab-indented lines stay with the entry
		// above; END stays its own entry, as split drops the trailing empty string.
		for (String entry : read(report).split("\n(?!\t)")) {
			if (entry.equals("END")) {
				continue;
			}
			System.out.println(entry);
			// Skips a five-character prefix such as "FAIL " and keeps the entry's first line as
			// the test name.
			String name = entry.substring(5).split("\n")[0];
			tests.add(DynamicTest.dynamicTest(name, () -> {
				if (entry.startsWith("FAIL")) {
					fail(entry);
				}
			}));
		}
		assertFalse(tests.isEmpty(), "the workbench ran no check");
		return tests;
	}

	private static String read(Path file) throws Exception {
		return Files.exists(file) ? Files.readString(file) : "";
	}
}
