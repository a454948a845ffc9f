/*
 * Command-line entry point that builds control-flow graphs for the sources under a directory,
 * mines them with Miner, and writes the results under a second path.
 */
package edu.zalnevex.iastate.mining;

import edu.zalnevex.iastate.cfg.ASTExplorer;
import edu.zalnevex.iastate.cfg.CFGBuilder;
import edu.zalnevex.iastate.cfg.CFGGraph;

import java.util.ArrayList;

import org.tmatesoft.svn.core.auth.ISVNAuthenticationManager;
import org.tmatesoft.svn.core.io.SVNRepository;

public class Main {
	public static String dirPath;
	private static String resultPath;
	
	public static String repUserName="";
	public static String repPassword="";
	public static ISVNAuthenticationManager authManager;
	public static SVNRepository repository = null;
	public static long startRevision = -1;
	public static long endRevision = -1;

	public static void main(String[] args) throws Exception {	
		// Both arguments are required: with fewer than two, these lookups throw
		// ArrayIndexOutOfBoundsException before any work starts.
		dirPath = args[0];
		resultPath = args[1];
			
		System.out.println("Running on: "+dirPath);
		System.out.println("Result  in: "+resultPath);
		ASTExplorer.BuildForAllFiles(dirPath);

		ArrayList<CFGGraph> cfgs = new ArrayList<CFGGraph>();
		// CFGBuilder.cfgs is filled as a side effect of BuildForAllFiles, so this has to run
		// after it.
		cfgs.addAll(CFGBuilder.cfgs);
		
		Miner miner = new Miner(cfgs);
		miner.mine();
		
		// Filtering runs after mining and before the three export calls, which all take the same
		// result path.
		miner.filterAnomalies();
		
		miner.export2File(resultPath);
		miner.export2Dat(resultPath);
		miner.report(resultPath);
	}


}
