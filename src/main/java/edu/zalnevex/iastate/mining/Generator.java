/*
 * Grows mined fragments one CFG node at a time. genFragment either starts a one-node fragment or
 * copies a parent and adds the node, updating per-node tallies of in and out edges and a tally of
 * labels. It returns null when the new node makes one label or one edge kind too frequent. Inner
 * maps are replaced with fresh copies before they change, so the parent fragment is left
 * untouched. sumVector adds two count vectors.
 */
package edu.zalnevex.iastate.mining;

import edu.zalnevex.iastate.cfg.CFGNode;

import java.util.HashMap;
import java.util.HashSet;

public class Generator {
	public Fragment genFragment(Fragment frag, CFGNode node) {
		Fragment fragment = new Fragment();
		// With no parent, the result is a single-node fragment with empty edge tallies and a label
		// count of 1.
		if (frag == null) {
			fragment.inNodes.put(node, new HashMap<Integer, Integer>());
			fragment.outNodes.put(node, new HashMap<Integer, Integer>());
			fragment.labels.put(node.getLabelID(), 1);
		} else {
			fragment.nodes.addAll(frag.nodes);
			fragment.inNodes = new HashMap<CFGNode, HashMap<Integer, Integer>>(frag.inNodes);
			fragment.outNodes = new HashMap<CFGNode, HashMap<Integer, Integer>>(frag.outNodes);
			fragment.labels = new HashMap<Integer, Integer>(frag.labels);
			int c = 0, l = node.getLabelID();
			if (fragment.labels.containsKey(l)) {
				c = fragment.labels.get(l);
			}
			c++;
			fragment.labels.put(l, c); 
			// fragment.nodes does not yet hold the new node here. With 3 nodes and a label already
			// seen twice, c = 3 and 6 > 4, so null is returned.
			if (c >= 7 || c * 2 > fragment.nodes.size() + 1) {
				return null;
			}
			//for each incoming node, check the number of edges of the same kind as the new edge.
			HashMap<Integer, Integer> ins = new HashMap<Integer, Integer>();
			HashMap<Integer, Integer> outs = new HashMap<Integer, Integer>();
			HashSet<CFGNode> inNodes = new HashSet<CFGNode>(node.getInNodes());
			// Only edges to nodes already in the fragment are counted.
			inNodes.retainAll(fragment.nodes);
			for (CFGNode n : inNodes) {
				// An edge kind is the neighbour's object name shifted left 16 bits, OR-ed with its
				// label ID.
				int l1 = (n.getObjectName() << 16) | n.getLabelID();
				int c1 = 0;
				if (ins.containsKey(l1)) {
					c1 = ins.get(l1);
				}
				c1++;
				ins.put(l1, c1);
				if (c1 >= 4 || c1 * 2 > fragment.nodes.size() + 1) {
					return null;
				}
			}
			fragment.inNodes.put(node, new HashMap<Integer, Integer>(ins));
			for (CFGNode n : inNodes) {
				// Each in-neighbour's out-tally is copied before the new node's kind is added, so
				// the parent's map is never mutated.
				outs = new HashMap<Integer, Integer>(fragment.outNodes.get(n));
				int l1 = (node.getObjectName() << 16) | node.getLabelID();
				int c1 = 0; 
				if (outs.containsKey(l1)) {
					c1 = outs.get(l1); 
				}
				c1++; 
				outs.put(l1, c1); 
				if (c1 >= 4 || c1 * 2 > fragment.nodes.size() + 1) {
					return null; 
				}
				fragment.outNodes.put(n, new HashMap<Integer, Integer>(outs)); 
			}
			
			
			
			//for each outgoing node, check the number of edges of the same kind as the new edge.
			outs = new HashMap<Integer, Integer>();
			// This mirrors the in-edge pass for out-neighbours, with the same limits of fewer than
			// 4 and no more than half of the grown size.
			HashSet<CFGNode> outNodes = new HashSet<CFGNode>(node.getOutNodes());
			outNodes.retainAll(fragment.nodes); 
			for (CFGNode n : outNodes) {
				int l1 = (n.getObjectName() << 16) | n.getLabelID();
				int c1 = 0;
				if (outs.containsKey(l1)) {
					c1 = outs.get(l1);
				}
				c1++;
				outs.put(l1, c1);
				if (c1 >= 4 || c1 * 2 > fragment.nodes.size() + 1) {
					return null;
				}
			}
			fragment.outNodes.put(node, new HashMap<Integer, Integer>(outs));
			for (CFGNode n : outNodes) {
				ins = new HashMap<Integer, Integer>(fragment.inNodes.get(n)); 
				int l1 = (node.getObjectName() << 16) | node.getLabelID();
				int c1 = 0;
				if (ins.containsKey(l1)) {
					c1 = ins.get(l1);
				}
				c1++;
				ins.put(l1, c1);
				if (c1 >= 4 || c1 * 2 > fragment.nodes.size() + 1) {
					return null;
				}
				fragment.inNodes.put(n, new HashMap<Integer, Integer>(ins));
			}
			
			
			
			// The parent is kept as the only generating parent of the new fragment.
			fragment.genParent = new HashSet<Fragment>(); 
			fragment.genParent.add(frag); 
		}
		fragment.nodes.add(node);
		fragment.graph = node.getGraph();
		fragment.setId();

		Gram gram = new Gram();
		// The gram vector is built from the parent and the added node, and copied into a new map.
		fragment.gramVector = new HashMap<Integer, Integer>(gram.genGram(frag, node));
		return fragment;
	}

	/**
	 * Sums counts key by key, treating a missing key as 0; for example {1:2} and {1:1, 5:3} give
	 * {1:3, 5:3}.
	 */
	HashMap<Integer, Integer> sumVector(HashMap<Integer, Integer> v1, HashMap<Integer, Integer> v2) {
		HashMap<Integer, Integer> sum = new HashMap<Integer, Integer>();
		HashSet<Integer> keys = new HashSet<Integer>();
		keys.addAll(v1.keySet());
		keys.addAll(v2.keySet());
		for (int i : keys) {
			sum.put(i, (v1.containsKey(i) ? v1.get(i) : 0) + (v2.containsKey(i) ? v2.get(i) : 0));
		}
		return sum;
	}
}
