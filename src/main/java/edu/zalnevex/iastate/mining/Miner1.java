package edu.zalnevex.iastate.mining;

import edu.zalnevex.iastate.cfg.CFGGraph;
import edu.zalnevex.iastate.cfg.CFGNode;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

/**
 * Grows frequent fragments from single-node seeds by depth-first extension and keeps those with at
 * least freq2BClone non-overlapping clones.
 */
public class Miner1 {
	public static int freq2BClone = 10;	
	public static int maxPattern = 0;
	
	Runtime rt = Runtime.getRuntime();
	long initMem = rt.freeMemory();	
	long startTime = System.currentTimeMillis();
	long stopTime = System.currentTimeMillis(); 
	long totalGenTime = 0;
	long totalExtractTime = 0;
	long totalCanonlabelTime = 0;
	long totalNodes = 0;
	public int biggestCloneSize = 0;

	
	HashSet<CFGNode> extendedNodes = new HashSet<CFGNode>();
	ArrayList<CFGGraph> cfg;
	HashMap<CFGGraph, HashSet<CFGNode>> clonedNodes = new HashMap<CFGGraph, HashSet<CFGNode>>(); 
 
	HashMap<Integer, HashSet<Fragment>> patterns = new HashMap<Integer, HashSet<Fragment>>();
	
	public Miner1(ArrayList<CFGGraph> cfg) {
		//initialization
		this.cfg = new ArrayList<CFGGraph>(cfg);
	}
	
	public HashMap<Integer, HashSet<Fragment>> getPatterns() {
		return patterns;
	}

	public void setPatterns(HashMap<Integer, HashSet<Fragment>> patterns) {
		this.patterns = patterns;
	}
	
	public void mine() {
		HashMap<Integer, HashMap<CFGGraph, HashSet<CFGNode>>> nodeLabels = new HashMap<Integer, HashMap<CFGGraph, HashSet<CFGNode>>>();
		
		//match root
		for(CFGGraph graph:cfg){
			for(CFGNode node:graph.getNodes()){
				node.setGraph(graph);//connect node to its graph
				// Combined key of class and label, the same packing Gram uses.
				int labelID = (node.getClassName()<<Gram._step)|node.getLabelID();
				HashMap<CFGGraph, HashSet<CFGNode>> graphs = nodeLabels.get(labelID);
				if (graphs==null){
					graphs = new HashMap<CFGGraph, HashSet<CFGNode>>();
				}
				
				HashSet<CFGNode> nodes = graphs.get(graph);
				if (nodes==null){
					nodes = new HashSet<CFGNode>();
				}
				nodes.add(node);
				graphs.put(graph, nodes);
				nodeLabels.put(labelID, graphs);
			}
		}
		
		HashSet<Fragment> layer = new HashSet<Fragment>();
		//1st layer of the lattice is equivalent to label-based patterns
		//generate patterns with singleton and remove duplication		
		for (int label: nodeLabels.keySet()){
			HashMap<CFGGraph, HashSet<CFGNode>> graphs = nodeLabels.get(label);
			// A label counts as frequent when it appears in at least freq2BClone distinct graphs,
			// not when it has that many nodes.
			if (graphs.keySet().size()>=freq2BClone){
				HashSet<Fragment> fragments = new HashSet<Fragment>();

				Generator gen = new Generator();
				
				for(CFGGraph graph:graphs.keySet()){
					HashSet<CFGNode> nodes = graphs.get(graph);
					//update cloning nodes
					HashSet<CFGNode> cGNodes = clonedNodes.get(graph);
					if (cGNodes==null){
						cGNodes = new HashSet<CFGNode>();	
					}
					cGNodes.addAll(nodes);
					clonedNodes.put(graph, cGNodes);
					
					for(CFGNode node:nodes){
						//create fragment
						Fragment fragment = gen.genFragment(null, node);
						
						fragments.add(fragment);
					}
				}
				for (Fragment fragment: fragments){
					// Every seed with this label is a clone of every other one, but not of itself.
					fragment.clones.addAll(fragments);
					fragment.clones.remove(fragment);
				}
				layer.addAll(fragments);
			}
		}

		
		patterns.put(1, layer);
		//clear up nodeLabels to reduce memory
		nodeLabels = null;

		//remove non-cloning nodes
		for(CFGGraph graph:clonedNodes.keySet()){
			HashSet<CFGNode> nodes = clonedNodes.get(graph);
			//keep only the in/out nodes that are cloning nodes of this graph
			for(CFGNode node:nodes){
				// This changes the shared CFG edges in place: edges to nodes that never recur are
				// cut so later extensions cannot reach them.
				node.getInNodes().retainAll(nodes);
				node.getOutNodes().retainAll(nodes);
			}
		}		
		
		//start discovering
		
		//only discover at start points
		int n=0;
		for(Fragment rFragment: patterns.get(1)){
			System.out.println("Discover root node "+ ++n);
			// extendedNodes is reset for each root, so different roots can extend through the same
			// nodes.
			extendedNodes = new HashSet<CFGNode>();
			extendedNodes.addAll(rFragment.nodes);
			extend(rFragment);
		}
	}
	
	public void extend(Fragment fragment) {
		System.out.println("Extend fragment "+fragment.id+" "+fragment.nodes.size()+" nodes");
		HashSet<CFGNode> jointNodes = new HashSet<CFGNode>();
		for(CFGNode node:fragment.nodes){
			jointNodes.addAll(node.getOutNodes());
		}
		// Nodes already on the current extension path are skipped so the recursion cannot loop
		// around cycles.
		jointNodes.removeAll(extendedNodes);
		for(CFGNode jNode:jointNodes){
			extendedNodes.add(jNode);
			
			Generator gen = new Generator();
			Fragment eFragment=gen.genFragment(fragment, jNode);
			// genFragment can return a fragment that was already seen; it is only extended once.
			// It returns null for an extension past its label or edge limits, which is skipped.
			if (eFragment == null || eFragment.isExtended){
				//extensions can be different from one fragment, but they are still recored as one extension
				continue;
			}else{
				eFragment.isExtended = true;
			}
			
			HashSet<Fragment> cFragments = new HashSet<Fragment>(fragment.clones);				
			for(Fragment cFragment: cFragments){
				//cloning nodes
				HashSet<CFGNode> jointCNodes = new HashSet<CFGNode>();
				for(CFGNode node:cFragment.nodes){
					jointCNodes.addAll(node.getOutNodes());
				}
				jointCNodes.removeAll(eFragment.nodes);
				jointCNodes.removeAll(cFragment.nodes);
				
				for (CFGNode jCNode: jointCNodes){
					// Only clone neighbours with the same label can mirror the extension; the
					// class bits are not compared here.
					if (jCNode.getLabelID()!=jNode.getLabelID()){
						continue;
					}
					
					//generate gramVector and add it to clones
					gen = new Generator();
					Fragment eCFragment = gen.genFragment(cFragment, jCNode);
					
					//compare eFragment and eCFragment
					if(eFragment.exactCloneTo(eCFragment)){
						eFragment.clones.add(eCFragment);
						eCFragment.clones.add(eFragment);
					}
				}											
			}
			
			//non-overlapping frequency calculation
			int freq = eFragment.coverNonOverlapWithMultiSettings();
			
			// Fragments are capped below 20 nodes, which bounds the recursion depth.
			if (freq>=freq2BClone && eFragment.nodes.size()<Pattern.maxSize){
				
				HashSet<Fragment> ps = patterns.get(eFragment.nodes.size());
				if (ps==null){
					ps = new HashSet<Fragment>();
				}
				ps.add(eFragment);
				patterns.put(eFragment.nodes.size(), ps);
				
				if (maxPattern <eFragment.nodes.size()) maxPattern = eFragment.nodes.size();
				extend(eFragment);
			}
		}
		// The joint nodes are released on return so sibling branches may use them again.
		extendedNodes.removeAll(jointNodes); 
	}
	
	public void filter() {
		// filter all fragment to clear small ones containing in big one
		for(int size=Pattern.minSize; size<=Pattern.maxSize;size++){
			// Stops at the first missing size, so sizes above a gap are not filtered.
			if (!patterns.containsKey(size)) break;
			HashSet<Fragment> fragments = patterns.get(size);
			ArrayList<Fragment> frags = new ArrayList<Fragment>(fragments);
			//remove lower covers
			for(int i=0; i<frags.size()-1;i++){
				Fragment fi = frags.get(i);
				for(int j=i+1; j<frags.size();j++){
					Fragment fj = frags.get(j);
					HashSet<Fragment> tmp = new HashSet<Fragment>(fi.clones);
					tmp.retainAll(fj.clones);
					if(!tmp.isEmpty()){//if each fragment has at least 1 common cover, 2 fragments match each other						
						// Of two fragments that share a clone, the earlier one is dropped and the
						// later one kept.
						fragments.remove(fi);// remove simple covers to take one side
						break;
					}
				}
			}
			
			//clean up fragments containing extending ones
			if (patterns.containsKey(size+1)){
				frags = new ArrayList<Fragment>(fragments);
				for(Fragment small: frags){					
					for(Fragment big: patterns.get(size+1)){
						if(big.contains(small)){
							fragments.remove(small);
							break;
						}
					}
				}				
			}
			
			patterns.put(size, fragments);
		}
	}
	public void report() {
		
	}
   

}
