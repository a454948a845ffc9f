package edu.zalnevex.iastate.mining;

import edu.zalnevex.iastate.cfg.CFGGraph;
import edu.zalnevex.iastate.cfg.CFGNode;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

/**
 * Builds count vectors of small label paths ("grams") for a fragment so fragments can be hashed
 * and compared; gram ids are shared through the static gram2ID/id2Gram tables.
 */
public class Gram {
	public static int sizeOfGram = 4;
	public static boolean useNodeDegree = true;
	public static final long _new = 0x7FFF7FFF7FFF7FFFL;
	public static final int _blank = Short.MAX_VALUE;
	public static final int _node = Short.MAX_VALUE-1;
	public static final int _step = 16;
	
	// map between id and key for the gramVector
	public static HashMap<int[], Integer> gram2ID = new HashMap<int[], Integer>();
	public static HashMap<Integer, int[]> id2Gram = new HashMap<Integer, int[]>();
	
	HashSet<CFGNode> nodes;
	CFGNode node;
	ArrayList<Integer> gram;
	HashMap<Integer, Integer> gramVector = new HashMap<Integer, Integer>();
	
	public HashMap<Integer, Integer> genGram(CFGNode node){
		int[] gram = new int[1];
		// Class name goes in the bits above _step and label id in the low 16 bits, e.g. class 3
		// and label 5 give (3<<16)|5 = 196613; label ids must fit in 16 bits or they spill into
		// the class bits.
		gram[0] = (node.getClassName()<<_step)|node.getLabelID();
		return checkNaddGram2Vector(gram, gramVector);
	}
	
	//Gen a gramVector for the fragment extended by node
	public HashMap<Integer, Integer> genGram(Fragment fragment, CFGNode node){
		//generate the new gramVector from fragment.gramVector
		if (fragment==null || fragment.nodes==null || fragment.nodes.isEmpty()){
			return genGram(node);
		}
		
		// Start from a copy of the parent's vector so the fragment's own vector is not changed.
		gramVector = new HashMap<Integer, Integer>(fragment.gramVector);		
		//prepare a 1-gram from node
		//only checks for connectivity. counts the # of in/out nodes of node that are included in this sg
		int[] gram = new int[3];
		// _node marks a connectivity gram [_node, inCount, outCount] that sits apart from the
		// label paths.
		gram[0] = _node;
		HashSet<CFGNode> inNodes = new HashSet<CFGNode>(node.getInNodes());
		inNodes.retainAll(fragment.nodes);
		gram[1] = inNodes.size();
		HashSet<CFGNode> outNodes = new HashSet<CFGNode>(node.getOutNodes());
		outNodes.retainAll(fragment.nodes);
		gram[2] = outNodes.size();
		
		gramVector = checkNaddGram2Vector(gram, gramVector);
		
		//Remove set of nodes that can be blocked by adding node
		for(CFGNode cNode: inNodes){
			gram = new int[3];
			gram[0] = _node;
			
			HashSet<CFGNode> tmpNodes = new HashSet<CFGNode>(cNode.getInNodes());
			tmpNodes.retainAll(fragment.nodes);
			gram[1] = tmpNodes.size();
			tmpNodes = new HashSet<CFGNode>(cNode.getOutNodes());
			tmpNodes.retainAll(fragment.nodes);
			gram[2] = tmpNodes.size();
			
			// A neighbour with no links inside the fragment had no connectivity gram yet, so
			// nothing is removed for it.
			if (gram[1]>0 || gram[2]>0){
				int id = getId(gram);
				if (gramVector.get(id)==null){
					System.out.println("Cannot be in here");
				}else if (gramVector.get(id)>1){
					gramVector.put(id, gramVector.get(id)-1);
				}else{
					gramVector.remove(id);
				}
			}				
			
			// The neighbour's old degree gram is replaced by one with one more out link, because
			// the new node is its successor.
			gram[2]++;
			
			gramVector = checkNaddGram2Vector(gram, gramVector);
		}
		
		//Remove set of nodes that can be blocked by adding node
		for(CFGNode cNode: outNodes){
			gram = new int[3];
			gram[0] = _node;
			
			HashSet<CFGNode> tmpNodes = new HashSet<CFGNode>(cNode.getInNodes());
			tmpNodes.retainAll(fragment.nodes);
			gram[1] = tmpNodes.size();
			tmpNodes = new HashSet<CFGNode>(cNode.getOutNodes());
			tmpNodes.retainAll(fragment.nodes);
			gram[2] = tmpNodes.size();		
				
			if (gram[1]>0 || gram[2]>0){
				int id = getId(gram);
				if (gramVector.get(id)==null){
					System.out.println("Cannot be out here");
					System.out.println(cNode);
				}else if (gramVector.get(id)>1){
					gramVector.put(id, gramVector.get(id)-1);
				}else{
					gramVector.remove(id);
				}
			}
			
			// Same swap for successors of the new node: they gain one in link.
			gram[1]++;
			
			gramVector = checkNaddGram2Vector(gram, gramVector);
		}

		//Generate set of gramVector stating from node: backward gen
		this.gram = new ArrayList<Integer>();
		this.gram.add((node.getClassName()<<_step)|node.getLabelID());
		nodes = new HashSet<CFGNode>(fragment.nodes);
		
		this.node = node;
		backwardDFS(node);
		return gramVector;
	}
	
	/**
	 * Grows the path to the left through predecessors inside the fragment; at each prefix,
	 * forwardDFS records every rightward extension that starts from the new node.
	 */
	void backwardDFS(CFGNode node){		
		forwardDFS(this.node);
		// Paths stop at sizeOfGram labels, so with the default of 4 the longest gram is four
		// nodes.
		if (gram.size()<sizeOfGram){
			HashSet<CFGNode> nodes = new HashSet<CFGNode>();
			nodes.addAll(node.getInNodes());
			nodes.retainAll(this.nodes);
			for(CFGNode n: nodes){
				gram.add(0, (n.getClassName()<<_step)|n.getLabelID());//id
				backwardDFS(n);	
				// Pops the prefix just added so the shared list is restored for the next
				// predecessor.
				gram.remove(0);
			}
		}		
	}
	
	void forwardDFS(CFGNode node){
		//add use sub grams
		int[] gram = new int[this.gram.size()];
		for (int i=0; i<this.gram.size();i++){
			gram[i] = this.gram.get(i);
		}
		gramVector = checkNaddGram2Vector(gram, gramVector);
		if (this.gram.size()<sizeOfGram){
			HashSet<CFGNode> nodes = new HashSet<CFGNode>();
			nodes.addAll(node.getOutNodes());		
			nodes.retainAll(this.nodes);
			for(CFGNode n: nodes){
				this.gram.add((n.getClassName()<<_step)|n.getLabelID());//id
				forwardDFS(n);	
				this.gram.remove(this.gram.size()-1);
			}
		}		
	}	
	

	public void gen1GramID(CFGGraph graph){		
		HashSet<CFGNode> nodes = new HashSet<CFGNode>(graph.getNodes());
		
		for(CFGNode node:nodes){
			int[] gram = new int[1];
			// Holds only the label id without the class bits, unlike the grams built in genGram.
			gram[0] = node.getLabelID();
			
			int id=getId(gram);
			if (id==-1){
				gram2ID.put(gram, gram2ID.size());
				id2Gram.put(id2Gram.size(), gram);
			}
		}
	}
	int getId(int[] gram){
		boolean isSame = true;
		// -1 means the gram has no id yet.
		int id=-1;
		for(int[] gr: gram2ID.keySet()){
			isSame = true;
			if (gram.length!=gr.length){
				isSame = false;
				continue;
			}
			
			//check whether they match or not
			for(int i=0; i<gram.length;i++){
				if (gram[i]!=gr[i]){
					isSame = false;
					break;
				}
			}
			if (isSame){				
				id = gram2ID.get(gr);
				return id;
			}
		}
		
		return id;
	}
	/**Add a gram to vector, update vector. id of gram must exist in gram2ID**/
	HashMap<Integer, Integer> addGram2Vector(int[] gram, HashMap<Integer, Integer> vector){
		HashMap<Integer, Integer> gramVector = new HashMap<Integer, Integer>(vector);
		int id = getId(gram);
		if (gramVector.containsKey(id)){
			gramVector.put(id, gramVector.get(id)+1);
		}else{
			gramVector.put(id, 1);
		}
		return gramVector;
	}
	/**Check to see whether or not gram exists, add it to gram2ID if not add it.
	 *  Update vector wit this gram**/
	HashMap<Integer, Integer> checkNaddGram2Vector(int[] gram, HashMap<Integer, Integer> vector){
		HashMap<Integer, Integer> gramVector = new HashMap<Integer, Integer>(vector);
		int id = getId(gram);
		if (id==-1){
			// Ids are handed out in order of insertion, so ids are 0..size-1 and work as vector
			// indexes in Hash.
			id=gram2ID.size();
			gram2ID.put(gram, gram2ID.size());
			id2Gram.put(id2Gram.size(), gram);
		}
		
		if (gramVector.containsKey(id)){
			gramVector.put(id, gramVector.get(id)+1);
		}else{
			gramVector.put(id, 1);
		}
		return gramVector;
	}
}
