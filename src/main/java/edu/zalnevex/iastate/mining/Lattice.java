/*
 * Groups a set of fragments under an integer step, with a static list for collecting such groups.
 */
package edu.zalnevex.iastate.mining;

import java.util.ArrayList;
import java.util.HashSet;

public class Lattice {
	public static ArrayList<Lattice> all = new ArrayList<Lattice>();
	public int step;
	public HashSet<Fragment> fragments = new HashSet<Fragment>();
	public Lattice(){
		
	}
}
