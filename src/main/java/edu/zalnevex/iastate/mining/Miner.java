package edu.zalnevex.iastate.mining;

import edu.zalnevex.iastate.cfg.CFGGraph;
import edu.zalnevex.iastate.updating.Updater;

import java.util.ArrayList;

/**
 * The miner of a first run: an Updater over the given graphs with no earlier run behind it.
 */
public class Miner extends Updater {
	public Miner(ArrayList<CFGGraph> cfgs) {
		super(cfgs);
	}
}
