package edu.zalnevex.iastate.mining;

import java.io.Serializable;
import java.util.HashMap;
import java.util.HashSet;

/**
 * The violations of one pattern: each fragment of the pattern's extension maps to the occurrences
 * that fail to extend to it. Anomalies are ranked by rareness, the lower first.
 */
public class Anomaly implements Serializable, Comparable<Anomaly> {
	private static final long serialVersionUID = 3L;

	private int id;
	private double rareness;
	private HashMap<Fragment, HashSet<Fragment>> violations = new HashMap<Fragment, HashSet<Fragment>>();

	public int getId() {
		return id;
	}
	public void setId(int id) {
		this.id = id;
	}
	public double getRareness() {
		return rareness;
	}
	public void setRareness(double rareness) {
		this.rareness = rareness;
	}
	public HashMap<Fragment, HashSet<Fragment>> getViolations() {
		return violations;
	}

	@Override
	public int compareTo(Anomaly other) {
		return Double.compare(rareness, other.rareness);
	}
}
