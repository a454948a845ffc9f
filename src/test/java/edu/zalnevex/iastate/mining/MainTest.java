/*
 * Runs Main.main on the mining sample with a source and a result folder, capturing stdout. It
 * expects patterns4graph.txt to hold a pattern with frequency 8, from the eight sum methods,
 * containing WHILE, hasNext and next. It also expects the anomalies file and the printed loop
 * code. The expected text uses "\r\n" line ends on every platform.
 */
package edu.zalnevex.iastate.mining;

import static org.junit.Assert.assertTrue;

import edu.zalnevex.iastate.Samples;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class MainTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void minesTheIteratorPatternAndPrintsItsCode() throws Exception {
		File source = tmp.newFolder("source");
		File result = tmp.newFolder("result");
		Samples.writeMiningSample(source);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		PrintStream stdout = System.out;
		System.setOut(new PrintStream(out, true));
		try {
			Main.main(new String[] { source.getPath(), result.getPath() });
		} finally {
			System.setOut(stdout);
		}

		String patterns = new String(Files.readAllBytes(new File(result, "patterns4graph.txt").toPath()));
		boolean found = false;
		// Each piece after the split is one pattern, and a single piece must hold all four marks.
		for (String pattern : patterns.split("Begin a pattern")) {
			found |= pattern.contains("Frequency: 8\r\n") && pattern.contains("\tWHILE\t")
					&& pattern.contains("\thasNext\t") && pattern.contains("\tnext\t");
		}
		assertTrue(patterns, found);
		assertTrue(new File(result, "finalAnomalies_updating_6_-1_-1.txt").exists());
		String printed = out.toString();
		assertTrue(printed.contains("\t\twhile (it.hasNext()) {\r\n\t\t\ts += it.next();\r\n"));
	}
}
