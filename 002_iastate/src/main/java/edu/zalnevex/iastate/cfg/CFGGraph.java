package edu.zalnevex.iastate.cfg;

import java.io.File;
import java.io.Serializable;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Scanner;
import java.util.Vector;

import utils.FileIO;

/**
 * A control-flow graph: nodes holds every node, ins the head nodes and outs the terminal nodes
 * that the merge methods connect from.
 */
public class CFGGraph implements Serializable{

	private static final long serialVersionUID = 1L;
	private int index;

	private int fileID = -1;
	private HashSet<CFGNode> nodes;//a set of nodes in the graph
	private HashSet<CFGNode> outs; //a set of terminal nodes
	private HashSet<CFGNode> ins;//a set of head nodes
	
	HashSet<CFGNode> checkedNodes;
	
	public CFGGraph() {
		nodes = new HashSet<CFGNode>();
		outs = new HashSet<CFGNode>();
		ins = new HashSet<CFGNode>();
	}

	/**
	 * Only files ending in ".dot" are accepted; any other name throws IllegalArgumentException
	 * with the absolute path.
	 */
	public CFGGraph(File file) {
		if (!file.getName().endsWith(".dot")) {
			throw new IllegalArgumentException(file.getAbsolutePath());
		}
		String content = FileIO.readStringFromFile(file.getAbsolutePath());
		init(content);
	}
	
	public CFGGraph(String dotContent) {
		init(dotContent);
	}

	/**
	 * Fills only the node set; with the File and String constructors, ins and outs stay null.
	 * Reading stops at a line equal to "}".
	 */
	public void init(String dotContent) {
		Scanner sc = new Scanner(dotContent);
		HashMap<String, CFGNode> nodes = new HashMap<String, CFGNode>();
		String e = " -> ";
		while (sc.hasNextLine()) {
			String line = sc.nextLine();
			if (line.equals("}"))
				break;
			// Only lines starting with a digit are read as node or edge lines, so header lines are
			// skipped.
			if (Character.isDigit(line.charAt(0))) {
				// Edges are looked up by id in the map, so a node line must come before any edge
				// that uses it.
				if (line.contains(e)) {
					int index = line.indexOf(e);
					String id1 = line.substring(0, index);
					// The target id runs up to the next space, so the target must be followed by
					// one. For example, "3 -> 5 [..]" gives "3" and "5".
					String id2 = line.substring(index + e.length(), line.indexOf(" ", index + e.length()));
					createNewEdge(nodes.get(id1), nodes.get(id2));
				} else {
					int index = line.indexOf(' ');
					String id = line.substring(0, index);
					HashMap<String, String> attributes = getAttributes(line.substring(index + 1));
					// node type from the dot shape: box -> 1, diamond -> 2, otherwise 0
					int type = 0;
					if (attributes.get("shape").equals("box")) {
						type = 1;
					} else if (attributes.get("shape").equals("diamond")) {
						type = 2;
					}
					// The label must hold at least three "#"-separated parts.
					String[] parts = attributes.get("label").split("#");
					CFGNode node = new CFGNode(-1, parts[2], type, parts[0], parts[1]);
					nodes.put(id, node);
				}
			}
		}
		sc.close();
		this.nodes = new HashSet<CFGNode>(nodes.values());
	}

	/**
	 * Splits the text inside [...] on single spaces and strips the outer quotes, so no value may
	 * contain a space. For example, [shape=box label="a#b#c"] gives shape=box and label=a#b#c.
	 */
	private HashMap<String, String> getAttributes(String line) {
		HashMap<String, String> attributes = new HashMap<String, String>();
		int s = line.indexOf('[');
		int e = line.indexOf(']');
		String[] parts = line.substring(s + 1, e).split(" ");
		for (String part : parts) {
			int index = part.indexOf('=');
			String name = part.substring(0, index);
			String value = part.substring(index + 1);
			if (value.startsWith("\"")) {
				value = value.substring(1, value.length() - 1);
			}
			attributes.put(name, value);
		}
		return attributes;
	}

	/**
	 * A new node is both a head and a terminal until edges are made from or to it.
	 */
	public void addNode(CFGNode node) {
		if (!nodes.contains(node)) {
			outs.add(node);
			nodes.add(node);
			ins.add(node);
		}
	}

	/*
	 * A. merge a target CFGGraph with the current one in a sequential way 
	 */
	public void mergeSeq(CFGGraph target) {
		// An empty target changes nothing. An empty graph takes over the target's heads and
		// terminals. Otherwise every current terminal is linked to every target head.
		if (target.getNodes().size() == 0)
			return;

		if (nodes.size() == 0) {
			nodes.addAll(target.getNodes());
			ins.addAll(target.getIns());
			outs.addAll(target.getOuts());
			return;
		}
		nodes.addAll(target.getNodes());
		for (CFGNode aNode : outs) {
			for (CFGNode anoNode : target.ins) {
				createNewEdge(aNode, anoNode);
			}
		}

		// The terminals are replaced only when the target has some; otherwise the old ones stay.
		if (target.getOuts().size() != 0) {
			outs.removeAll(outs);
			outs.addAll(target.getOuts());
		}
	
	}
	
	public void createNewEdge(CFGNode node, CFGNode anoNode) {
		node.addOutNodes(anoNode);
		anoNode.addInNodes(node);
	}

	/**
	 * Equality and hash use only index, so graphs with the same index are treated as equal in sets
	 * and maps whatever nodes they hold.
	 */
	@Override
	public int hashCode() {
		return index;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		CFGGraph other = (CFGGraph) obj;
		if (index != other.index)
			return false;
		return true;
	}

	public int getIndex() {
		return index;
	}

	public void setIndex(int index) {
		this.index = index;
	}

	public int getFileID() {
		return fileID;
	}

	public void setFileID(int fileID) {
		this.fileID = fileID;
	}

	public HashSet<CFGNode> getNodes() {
		return nodes;
	}
	
	public HashSet<CFGNode> getOuts(){
		return outs;
	}
	
	public HashSet<CFGNode> getIns(){
		return ins;
	}
	
	/*
	 * branch statement, i.e., IF elseIF ELSE
	 * General idea: 
	 * - connect a branchNode to ins nodes of each branch,
	 * - add all the outs nodes (of the current graph) of each branch to the current graph's outs
	 * - The input is the branch we want to merge
	 */
	public void mergeABranch(CFGGraph target, CFGNode branch) {
		if (target.getNodes().size() == 0)
			return;
		nodes.addAll(target.getNodes());
		for (CFGNode aNode : target.ins) {
			createNewEdge(branch, aNode);	
		}
		// Terminals are added, not replaced, so the exits of all branches join the current
		// terminals.
		outs.addAll(target.getOuts()) ;
	}
	
	/*
	 * When we meet a statement node, let's create an edge from terminal nodes  
	 * to newly added
	 */
	public void mergeSeq(CFGNode branch) {
		addNode(branch);
		// addNode put the node into ins; it becomes a head again only if the graph has no head.
		ins.remove(branch);
		for (CFGNode aNode : outs) {
			// Skips a self-loop when the node is already a terminal.
			if (!aNode.equals(branch))
			{
				createNewEdge(aNode, branch);
			}
		}
		
		if (ins.size() == 0) ins.add(branch);
		
		outs.removeAll(outs);
		outs.add(branch);		
	}
	
	/*
	 * merge a target CFGGraph with the current one in a way that all nodes of its branches
	 * get correct branch from outs (terminals) of the current CFGGraph 
	 */
	public void mergeBranches(CFGGraph target, HashSet<CFGNode> saveOuts) {
		if (target.getNodes().size() == 0)
			return;

		if (saveOuts.size() == 0) {
			nodes.addAll(target.getNodes());
			ins.addAll(target.getIns());
			outs.addAll(target.getOuts());
			return;
		}
		nodes.addAll(target.getNodes());
		for (CFGNode aNode : saveOuts) {
			for (CFGNode anoNode : target.ins)
			{
				createNewEdge(aNode, anoNode);
			}
		}
		outs.addAll(target.getOuts());
	}

	public void merge(CFGGraph graph) {
		nodes.addAll(graph.getNodes());
		ins.addAll(graph.getIns());
		outs.addAll(graph.getOuts());
	}

	/**
	 * Merges a type-1 node into its first successor with the same object name and label.
	 * Predecessors and successors are rewired to that successor, self-loops are dropped, and
	 * parameters are merged. Iterates over a copy because nodes shrinks.
	 */
	public void prune() {
		HashSet<CFGNode> tmpNodes = new HashSet<CFGNode>(nodes);
		for (CFGNode node : tmpNodes) {
			if (node.getType() != 1) {
				continue;
			}
			for (CFGNode next : node.getOutNodes()) {
				if (node.getObjectName() == next.getObjectName() && node.getLabel() == next.getLabel()) {
					for (CFGNode pre : node.getInNodes()) {
						pre.getOutNodes().remove(node);
						pre.getOutNodes().add(next);
					}
					next.getInNodes().addAll(node.getInNodes());

					for (CFGNode n : node.getOutNodes()) {
						n.getInNodes().remove(node);
						n.getInNodes().add(next);
					}
					next.getOutNodes().addAll(node.getOutNodes());

					next.getInNodes().remove(node);
					next.getInNodes().remove(next);
					next.getOutNodes().remove(node);
					next.getOutNodes().remove(next);

					if (node.getParameters() != null && !node.getParameters().isEmpty()) {
						if (next.getParameters() == null) {
							next.setParameters(new HashSet<String>());
						}
						next.getParameters().addAll(node.getParameters());
						next.getParameters().remove(next.getObjectName());
					}
					next.setSingletonType(2);
					nodes.remove(node);
					break;
				}
			}
		}
	}

	/*
	 * add data dependencies between two nodes
	 */
	public void addDataDependency() {
		for (Iterator<CFGNode> iterator = nodes.iterator(); iterator.hasNext();) {
			CFGNode node = iterator.next();
			addDataDependency(node);
		}
	}

	/**
	 * Breadth-first walk along out-edges from node. Type-2 nodes are passed through but never get
	 * or start a dependency edge.
	 */
	private void addDataDependency(CFGNode node) {
		if (node.getType() == 2) {
			return;
		}
		Vector<CFGNode> queue = new Vector<CFGNode>();
		queue.add(node);
		HashSet<CFGNode> checkedNodes = new HashSet<CFGNode>();
		HashMap<Integer, HashMap<Integer, Integer>> checkedLabels = new HashMap<Integer, HashMap<Integer, Integer>>();
		HashSet<Integer> checkedObjects = new HashSet<Integer>();

		checkedNodes.add(node);
		HashMap<Integer, Integer> depths = new HashMap<Integer, Integer>();

		// getDepth counts the dots minus one: "1.2.3" gives 1, and a pid without a dot gives -1.
		depths.put(getDepth(node.getPid()), 1);
		// Key for object and label: for example, objectName 3 and labelID 7 give (3 << 16) + 7 =
		// 196615.
		int label = (node.getObjectName() << 16) + node.getLabelID();
		checkedLabels.put(label, depths);
		checkedObjects.add(node.getObjectName());

		while (!queue.isEmpty()) {
			CFGNode aNode = queue.firstElement();
			queue.remove(aNode);
			for (Iterator<CFGNode> iterator = aNode.getOutNodes().iterator(); iterator.hasNext();) {
				CFGNode anoNode = iterator.next();
				if (checkedNodes.contains(anoNode))
					continue;
				queue.add(anoNode);
				checkedNodes.add(anoNode);

				if (anoNode.getType() == 2)
					continue;

				label = (anoNode.getObjectName() << 16) + (anoNode.getLabelID());
				int depth = getDepth(anoNode.getPid());
				depths = checkedLabels.get(label);
				// At most two edges per key and depth. The start node counts as one for its own
				// key.
				if (depths != null && depths.containsKey(depth) && depths.get(depth) >= 2)
					continue;
				
				// Links only nodes whose pids are prefixes of one another, that is, on the same
				// nesting path.
				if ((node.getPid().startsWith(anoNode.getPid()) || anoNode.getPid().startsWith(node.getPid()))
						&& node.hasDataDependency(anoNode)) {
					int c = 0;
					if (depths == null) {
						depths = new HashMap<Integer, Integer>();
					} else if (depths.containsKey(depth)) {
						c = depths.get(depth);
					}
					c++;
					depths.put(depth, c);
					checkedLabels.put(label, depths);
					node.addOutNodes(anoNode);
					anoNode.addInNodes(node);
				}
			}
		}
	}

	/**
	 * Drops every out-edge of a type-2 node on both ends. The copy lets the live set be changed.
	 */
	public void removeNonDependents() {
		for (CFGNode node : nodes) {
			HashSet<CFGNode> tmp = new HashSet<CFGNode>(node.getOutNodes());
			for (CFGNode outNode : tmp) {
				if (node.getType() == 2) {
					node.getOutNodes().remove(outNode);
					outNode.getInNodes().remove(node);
				}
			}
		}
	}

	/**
	 * Clears pid and parameters. prune and addDataDependency read them, so this must run after
	 * both.
	 */
	public void cleanUp() {
		for (CFGNode node : nodes) {
			node.setPid(null);
			node.setParameters(null);
		}
	}

	private int getDepth(String pid) {
		int depth = 0;
		for (int i = 0; i < pid.length(); i++) {
			if (pid.charAt(i) == '.') {
				depth++;
			}
		}
		return depth - 1;
	}
}
