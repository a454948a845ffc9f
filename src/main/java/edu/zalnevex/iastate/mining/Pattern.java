/*
 * Holds one mined pattern: its index, size, frequency, a representative fragment and its fragments
 * grouped by graph. hashCode() returns the index, while a separate stored hash is computed from
 * the representative's gram vector.
 */
package edu.zalnevex.iastate.mining;

import edu.zalnevex.iastate.cfg.CFGGraph;

import java.io.Serializable;
import java.util.HashMap;
import java.util.HashSet;

public class Pattern implements Serializable {
	private static final long serialVersionUID = 2L;

	public static final int minSize = 2; 
	public static final int maxSize = 20;
	public static int nextID = 1;
	
	private int index = 0;
	private int size = 0;	
	private Fragment representative;
	private int freq = 0;
	private HashMap<CFGGraph, HashSet<Fragment>> fragments = new HashMap<CFGGraph, HashSet<Fragment>>();
	private int hashCode = 0;
	
	@Override
	public int hashCode(){
		return index;
	}
	
	public int getIndex() {
		return index;
	}
	public void setIndex(int index) {
		this.index = index;
	}
	/**
	 * Takes the next value of the shared static counter, which starts at 1, so successive calls
	 * give increasing indices.
	 */
	public void setIndex() {
		this.index = nextID++;
	}
	
	public int getSize() {
		return size;
	}
	public void setSize(int size) {
		this.size = size;
	}
	public Fragment getRepresentative() {
		return representative;
	}
	public void setRepresentative(Fragment representative) {
		this.representative = representative;
	}
	public int getFreq() {
		return freq;
	}
	public void setFreq(int freq) {
		this.freq = freq;
	}
	public HashMap<CFGGraph, HashSet<Fragment>> getFragments() {
		return fragments;
	}
	public void setFragments(HashMap<CFGGraph, HashSet<Fragment>> fragments) {
		this.fragments = fragments;
	}
	public int getHashCode() {
		return hashCode;
	}
	/**
	 * Hash.reset extends the projection coefficients to the current number of known grams before
	 * hashing; representative must already be set, or this throws NullPointerException.
	 */
	public void setHashCode() {
		Hash hash = new Hash();
		Hash.reset();
		this.hashCode = hash.hash(representative.gramVector);
	}
	public void setHashCode(int hashCode) {
		this.hashCode = hashCode;
	}

}
