/*
 * Builds graphs for the mining sample, mines them with Miner1 at a clone threshold of 7 and
 * filters the results. Each pattern of two or more nodes must have at least seven non-overlapping
 * occurrences and must not lie inside a pattern one node larger.
 */
package edu.zalnevex.iastate.mining;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import edu.zalnevex.iastate.Samples;
import edu.zalnevex.iastate.cfg.ASTExplorer;
import edu.zalnevex.iastate.cfg.CFGBuilder;

import java.util.HashSet;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class Miner1Test {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void minesClonesAndFiltersContainedOnes() throws Exception {
		Samples.writeMiningSample(tmp.getRoot());
		ASTExplorer.BuildForAllFiles(tmp.getRoot().getPath());
		// This static field stays set for any later code in the same JVM.
		Miner1.freq2BClone = 7;
		Miner1 miner = new Miner1(CFGBuilder.cfgs);
		miner.mine();
		miner.filter();

		boolean big = false;
		HashSet<Fragment> none = new HashSet<Fragment>();
		for (int size : miner.getPatterns().keySet()) {
			// Patterns under two nodes loop over an empty set and are skipped.
			for (Fragment f : size < 2 ? none : miner.getPatterns().get(size)) {
				big |= size >= 3;
				assertTrue(f.coverNonOverlapWithMultiSettings() >= 7);
				for (Fragment bigger : miner.getPatterns().getOrDefault(size + 1, none)) {
					assertFalse(bigger.contains(f));
				}
			}
		}
		// At least one pattern of three or more nodes must survive the filter.
		assertTrue(big);
	}
}
