/*
 * Three tests on mining and on updating the mined results. One mines the sample, then has Updater
 * drop that file, mine a new folder and report; the lost and added occurrences and one anomaly are
 * checked. One checks that a five-node pattern keeps a single fragment when it grows from two
 * occurrences. The last saves patterns and reads them back.
 */
package edu.zalnevex.iastate.updating;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import edu.zalnevex.iastate.Samples;
import edu.zalnevex.iastate.cfg.ASTExplorer;
import edu.zalnevex.iastate.cfg.CFGBuilder;
import edu.zalnevex.iastate.cfg.CFGGraph;
import edu.zalnevex.iastate.cfg.CFGNode;
import edu.zalnevex.iastate.mining.Fragment;
import edu.zalnevex.iastate.mining.Miner;
import edu.zalnevex.iastate.mining.Pattern;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.regex.Matcher;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class UpdaterTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	// the file id of the sample that mineSample mined last
	int sampleID;

	Miner mineSample() throws Exception {
		File a = tmp.newFolder("a");
		Samples.writeMiningSample(a);
		// Read before the build: the sample's file ID is expected to equal the number of file
		// names already known.
		sampleID = CFGNode.fileNames.size();
		// Clearing the shared list keeps earlier graphs out. The copy means later clears leave the
		// miner's list intact.
		CFGBuilder.cfgs.clear();
		ASTExplorer.BuildForAllFiles(a.getPath());
		Miner miner = new Miner(new ArrayList<CFGGraph>(CFGBuilder.cfgs));
		miner.mine();
		return miner;
	}

	static int count(String printed, String label) {
		// Finds "label: number" in the printed text; if it is absent, the assertion fails with the
		// label as its message.
		Matcher m = java.util.regex.Pattern.compile(label + ": (\\d+)").matcher(printed);
		assertTrue(label, m.find());
		return Integer.parseInt(m.group(1));
	}

	@Test
	public void updateReportsLostAndAddedOccurrencesAndTheAnomaly() throws Exception {
		Miner miner = mineSample();
		File b = tmp.newFolder("b");
		String s = "import java.io.Writer;\n\npublic class Output {\n";
		for (int i = 0; i < 6; i++) {
			s += "\tvoid save" + i + "(Writer w, String s) throws Exception {\n\t\tw.write(s);\n\t\tw.flush();\n\t\tw.close();\n\t}\n";
		}
		// Six methods write, flush and close; leak writes and flushes but never closes, so it
		// should be the only anomaly.
		s += "\tvoid leak(Writer w, String s) throws Exception {\n\t\tw.write(s);\n\t\tw.flush();\n\t}\n}\n";
		Samples.write(b, "Output.java", s);
		File result = tmp.newFolder("result");
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		PrintStream stdout = System.out;
		System.setOut(new PrintStream(out, true));
		try {
			CFGBuilder.cfgs.clear();
			Updater updater = new Updater(b.getPath(), miner);
			// Removing the sample's file turns its occurrences into the deleted ones counted
			// below.
			updater.deleteFiles(new HashSet<Integer>(Arrays.asList(sampleID)));
			updater.mine();
			updater.filterPatterns();
			updater.filterAnomalies();
			updater.export2File(result.getPath());
			updater.export2Dat(result.getPath());
			updater.report(result.getPath());
		} finally {
			System.setOut(stdout);
		}

		String printed = out.toString();
		assertNotEquals(0, count(printed, "Number of deleted occurrences"));
		assertNotEquals(0, count(printed, "Number of added occurrences"));
		String report = new String(Files.readAllBytes(new File(result, "finalAnomalies_updating_6_-1_-1.txt").toPath()));
		String[] anomalies = report.split("Anomalies in pattern ");
		// One "Anomalies in pattern" section splits the report into two pieces.
		assertEquals(2, anomalies.length);
		String[] parts = anomalies[1].split("According to pattern ");
		int leak = Arrays.asList(s.split("\n")).lastIndexOf("\t\tw.write(s);");
		assertTrue(report, parts[0].contains("\twrite\t" + leak + "\r\n") && !parts[0].contains("close"));
		assertTrue(report, parts[1].contains("\t\tw.close();\r\n"));
		// The report ends with the anomaly count, 1.
		assertTrue(report, report.endsWith("\r\n1\r\n"));
	}

	@Test
	public void anExtensionReachedFromTwoOccurrencesIsKeptOnce() throws Exception {
		// The two reads of each method stand alike, so the occurrence that holds one read and the
		// one that holds the other grow into the same five nodes.
		String s = "public class Input {\n";
		// Each method holds five nodes: ready, IF, two reads and close.
		for (int i = 0; i < 6; i++) {
			s += "\tvoid read" + i + "(java.io.Reader r, boolean c) throws Exception {\n\t\tr.ready();\n"
					+ "\t\tif (c) {\n\t\t\tr.read();\n\t\t} else {\n\t\t\tr.read();\n\t\t}\n\t\tr.close();\n\t}\n";
		}
		File a = tmp.newFolder("a");
		Samples.write(a, "Input.java", s + "}\n");
		CFGBuilder.cfgs.clear();
		ASTExplorer.BuildForAllFiles(a.getPath());
		Miner miner = new Miner(new ArrayList<CFGGraph>(CFGBuilder.cfgs));
		miner.mine();
		// Exactly one five-node pattern; each group of fragments in it holds one fragment.
		HashSet<Pattern> fives = miner.getPatterns().get(5);
		assertEquals(1, fives.size());
		for (Pattern p : fives) {
			for (HashSet<Fragment> fragments : p.getFragments().values()) {
				assertEquals(1, fragments.size());
			}
		}
	}

	@Test
	public void savedPatternsLoadBack() throws Exception {
		HashMap<Integer, HashSet<Pattern>> patterns = mineSample().getPatterns();
		String file = new File(tmp.getRoot(), "patterns.dat").getPath();
		// The round trip goes through a file. Loaded patterns are new objects, so they are matched
		// by index, not by identity.
		Updater.saveObjectToFile(patterns, file);
		@SuppressWarnings("unchecked")
		HashMap<Integer, HashSet<Pattern>> loaded = (HashMap<Integer, HashSet<Pattern>>) Updater.loadObjectFromFile(file);
		assertEquals(patterns.keySet(), loaded.keySet());
		for (int size : patterns.keySet()) {
			HashSet<Integer> indexes = new HashSet<Integer>();
			for (Pattern p : patterns.get(size)) {
				indexes.add(p.getIndex());
			}
			for (Pattern p : loaded.get(size)) {
				assertTrue(indexes.remove(p.getIndex()));
				// Each loaded pattern's representative still has as many nodes as its size key.
				assertEquals(size, p.getRepresentative().nodes.size());
			}
			assertTrue(indexes.isEmpty());
		}
		// A file that does not exist loads as null.
		assertNull(Updater.loadObjectFromFile(new File(tmp.getRoot(), "missing.dat").getPath()));
	}
}
