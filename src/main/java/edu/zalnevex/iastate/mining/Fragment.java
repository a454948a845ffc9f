package edu.zalnevex.iastate.mining;

import edu.zalnevex.iastate.cfg.CFGGraph;
import edu.zalnevex.iastate.cfg.CFGNode;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;

/**
 * A connected set of nodes of one graph, with the edge and label counts Generator checks and the
 * gram vector it is hashed and compared by.
 */
public class Fragment implements Serializable {
	private static final long serialVersionUID = 5L;
	public static int nextID = 1;

	public int id;
	public HashSet<CFGNode> nodes = new HashSet<CFGNode>();
	// node -> (edge kind -> number of such edges inside the fragment)
	public HashMap<CFGNode, HashMap<Integer, Integer>> inNodes = new HashMap<CFGNode, HashMap<Integer, Integer>>();
	public HashMap<CFGNode, HashMap<Integer, Integer>> outNodes = new HashMap<CFGNode, HashMap<Integer, Integer>>();
	// label id -> number of nodes with that label
	public HashMap<Integer, Integer> labels = new HashMap<Integer, Integer>();
	public HashMap<Integer, Integer> gramVector = new HashMap<Integer, Integer>();
	public CFGGraph graph;
	// the fragments this one was extended from
	public HashSet<Fragment> genParent = new HashSet<Fragment>();
	public HashSet<Fragment> clones = new HashSet<Fragment>();
	public boolean isExtended = false;
	// index of the pattern this fragment joined, -1 for none
	public int pattern = -1;

	public void setId() {
		this.id = nextID++;
	}

	public HashSet<CFGNode> getNodes() {
		return nodes;
	}

	public CFGGraph getGraph() {
		return graph;
	}

	public int getHashCode() {
		Hash hash = new Hash();
		Hash.reset();
		return hash.hash(gramVector);
	}

	/**
	 * Two fragments are clones when they have as many nodes and the same gram vector.
	 */
	public boolean exactCloneTo(Fragment fragment) {
		return fragment != null && nodes.size() == fragment.nodes.size()
				&& gramVector.equals(fragment.gramVector);
	}

	public boolean contains(Fragment fragment) {
		return nodes.containsAll(fragment.nodes);
	}

	/**
	 * The number of fragments among this one and its clones that can be taken with no node shared.
	 * The greedy pass starts from each of them in turn and the largest count is returned.
	 */
	public int coverNonOverlapWithMultiSettings() {
		ArrayList<Fragment> all = new ArrayList<Fragment>(clones);
		all.add(0, this);
		int max = 0;
		for (Fragment start : all) {
			HashSet<CFGNode> coveredNodes = new HashSet<CFGNode>(start.nodes);
			int count = 1;
			for (Fragment f : all) {
				HashSet<CFGNode> tmp = new HashSet<CFGNode>(f.nodes);
				tmp.retainAll(coveredNodes);
				if (tmp.isEmpty()) {
					count++;
					coveredNodes.addAll(f.nodes);
				}
			}
			if (count > max) {
				max = count;
			}
		}
		return max;
	}

	/**
	 * The id, the file and a line per node in line order: class, object, label and start line.
	 */
	@Override
	public String toString() {
		ArrayList<CFGNode> sorted = new ArrayList<CFGNode>(nodes);
		sorted.sort(Comparator.comparingInt(CFGNode::getStartLine));
		String file = sorted.isEmpty() ? "" : CFGNode.fileNames.get(sorted.get(0).getFileID());
		String s = "Fragment " + id + " in " + file + "\r\n";
		for (CFGNode node : sorted) {
			s += "\t" + CFGNode.labelOfID.get(node.getClassName()) + "\t"
					+ CFGNode.labelOfID.get(node.getObjectName()) + "\t" + node.getLabel() + "\t"
					+ node.getStartLine() + "\r\n";
		}
		return s;
	}
}
