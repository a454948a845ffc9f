/*
 * Represents a control flow graph as a set of CFGNodes plus two boundary sets: ins, the entry
 * nodes, and outs, the exits that appended code attaches to. Edges live in each node's inNodes and
 * outNodes rather than here, so graphs sharing nodes see each other's edges. Graphs grow through
 * the sequential and branch merges; later prune collapses repeated calls, addDataDependency adds
 * data edges, and cleanUp clears pid and parameters, which both earlier steps read, so it must
 * come last. A graph can also be rebuilt from DOT text.
 */
package edu.zalnevex.iastate.cfg;

import java.io.File;
import java.io.Serializable;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Scanner;
import java.util.Vector;

import utils.FileIO;

public class CFGGraph implements Serializable {
	private static final long serialVersionUID = 1L;
	private int index;
	private int fileID = -1;
	private HashSet<CFGNode> nodes;
	private HashSet<CFGNode> outs;
	private HashSet<CFGNode> ins;
	HashSet<CFGNode> checkedNodes;

	public CFGGraph() {
		nodes = new HashSet<CFGNode>();
		outs = new HashSet<CFGNode>();
		ins = new HashSet<CFGNode>();
	}

	public CFGGraph(File file) {
		this();
		if (!file.getName().endsWith(".dot"))
			throw new IllegalArgumentException(file.getAbsolutePath());
		String content = FileIO.readStringFromFile(file.getAbsolutePath());
		init(content);
	}

	public CFGGraph(String dotContent) {
		this();
		init(dotContent);
	}

	/**
	 * Reads lines until a lone "}", ignoring lines that do not start with a digit. A line holding
	 * " -> " is an edge whose target ID ends at the next space, so both endpoints must be declared
	 * on earlier lines; any other line declares a node. Only nodes is filled; ins and outs stay
	 * empty.
	 */
	public void init(String dotContent) {
		Scanner sc = new Scanner(dotContent);
		HashMap<String, CFGNode> nodes = new HashMap<String, CFGNode>();
		String e = " -> ";
		while (sc.hasNextLine()) {
			String line = sc.nextLine();
			if (line.equals("}"))
				break;
			if (!Character.isDigit(line.charAt(0)))
				continue;
			if (line.contains(e)) {
				int index = line.indexOf(e);
				String id1 = line.substring(0, index);
				String id2 = line.substring(index + e.length(),
						line.indexOf(" ", index + e.length()));
				createNewEdge(nodes.get(id1), nodes.get(id2));
			} else {
				int index = line.indexOf(' ');
				String id = line.substring(0, index);
				HashMap<String, String> attributes = getAttributes(line.substring(index + 1));
				// Shape box gives a method node, diamond a control node, any other shape a field
				// node.
				int type = CFGNode.TYPE_FIELD;
				if (attributes.get("shape").equals("box"))
					type = CFGNode.TYPE_METHOD;
				else if (attributes.get("shape").equals("diamond"))
					type = CFGNode.TYPE_CONTROL;
				// Label text is className#objectName#label, matching the constructor's argument
				// order; "A#o#m" gives class A, object o, label m.
				String[] parts = attributes.get("label").split(CFGNode.NAME_SEPARATOR);
				CFGNode node = new CFGNode(-1, parts[2], type, parts[0], parts[1]);
				nodes.put(id, node);
			}
		}
		sc.close();
		this.nodes = new HashSet<CFGNode>(nodes.values());
	}

	/**
	 * Takes the text between the first '[' and first ']', splits it on spaces into name=value
	 * pairs and strips one character from each end of quoted values; [shape=box label="A#o#m"]
	 * gives shape=box and label=A#o#m.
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
			if (value.startsWith("\""))
				value = value.substring(1, value.length() - 1);
			attributes.put(name, value);
		}
		return attributes;
	}

	/**
	 * A node added on its own is both an entry and an exit; a node already present changes
	 * nothing.
	 */
	public void addNode(CFGNode node) {
		if (this.nodes.contains(node))
			return;
		outs.add(node);
		nodes.add(node);
		ins.add(node);
	}

	/**
	 * Appends target after this graph: every current exit links to every target entry, and
	 * target's exits replace ours unless target has none. Entries stay ours; an empty graph just
	 * takes over target's sets.
	 */
	public void mergeSeq(CFGGraph target) {
		if (target.getNodes().size() == 0)
			return;
		if (this.nodes.size() == 0) {
			this.nodes.addAll(target.getNodes());
			this.ins.addAll(target.getIns());
			this.outs.addAll(target.getOuts());
			return;
		}

		nodes.addAll(target.getNodes());
		// create new edges
		for (CFGNode aNode : outs) {
			for (CFGNode anoNode : target.ins) {
				createNewEdge(aNode, anoNode);
			}
		}
		if (target.getOuts().size() != 0) {
			this.outs.clear();
			this.outs.addAll(target.getOuts());
		}
	}

	public void createNewEdge(CFGNode node, CFGNode anoNode) {
		node.addOutNodes(anoNode);
		anoNode.addInNodes(node);
	}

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

	public HashSet<CFGNode> getOuts() {
		return outs;
	}

	public HashSet<CFGNode> getIns() {
		return ins;
	}

	/**
	 * Hangs target off the branch node: branch links to each target entry and target's exits are
	 * added to ours, so exits of several branches accumulate.
	 */
	public void mergeABranch(CFGGraph target, CFGNode branch) {
		if (target.getNodes().size() == 0)
			return;
		nodes.addAll(target.getNodes());
		for (CFGNode aNode : target.ins) {
			createNewEdge(branch, aNode);
		}
		outs.addAll(target.getOuts());
	}

	/**
	 * Appends one node after all current exits and makes it the sole exit. On an empty graph
	 * addNode puts branch in both sets, the loop skips it by the self check, and ins ends as
	 * {branch} again.
	 */
	public void mergeSeq(CFGNode branch) {
		addNode(branch);
		ins.remove(branch);
		for (CFGNode aNode : outs) {
			if (aNode.equals(branch))
				continue;
			createNewEdge(aNode, branch);
		}
		if (ins.size() == 0)
			ins.add(branch);
		outs.clear();
		outs.add(branch);
	}

	/**
	 * Like mergeSeq, but edges start from saveOuts, the exits saved before branching, and target's
	 * exits are added to ours rather than replacing them; with no saved exits the graphs are just
	 * united.
	 */
	public void mergeBranches(CFGGraph target, HashSet<CFGNode> saveOuts) {
		if (target.getNodes().size() == 0)
			return;
		if (saveOuts.size() == 0) {
			this.nodes.addAll(target.getNodes());
			this.ins.addAll(target.getIns());
			this.outs.addAll(target.getOuts());
			return;
		}
		nodes.addAll(target.getNodes());
		// create new edges
		for (CFGNode aNode : saveOuts) {
			for (CFGNode anoNode : target.ins) {
				createNewEdge(aNode, anoNode);
			}
		}
		outs.addAll(target.getOuts());
	}

	public void merge(CFGGraph graph) {
		this.nodes.addAll(graph.getNodes());
		this.ins.addAll(graph.getIns());
		this.outs.addAll(graph.getOuts());
	}

	/**
	 * Collapses a method node into its first successor with the same object and label: node's
	 * predecessors and successors are rewired to next, self edges on next are dropped, node's
	 * parameters move to next minus next's object ID, and next becomes TYPE_MULTIPLE. Two
	 * consecutive x.m() calls end as one node. Labels compare by reference, which works because
	 * equal label IDs fetch the same String from labelOfID.
	 */
	public void prune() {
		HashSet<CFGNode> tmpNodes = new HashSet<CFGNode>(this.nodes);
		for (CFGNode node : tmpNodes) {
			if (node.getType() != CFGNode.TYPE_METHOD)
				continue;
			for (CFGNode next : node.getOutNodes()) {
				if (node.getObjectName() != next.getObjectName() ||
						node.getLabel() != next.getLabel())
					continue;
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
					if (next.getParameters() == null)
						next.setParameters(new HashSet<Integer>());
					next.getParameters().addAll(node.getParameters());
					next.getParameters().remove(next.getObjectName());
				}

				next.setSingletonType(CFGNode.TYPE_MULTIPLE);

				this.nodes.remove(node);
				break;
			}
		}

	}

	public void addDataDependency() {
		for (Iterator<CFGNode> iterator = this.nodes.iterator(); iterator.hasNext();) {
			CFGNode node = iterator.next();
			addDataDependency(node);
		}
	}

	/**
	 * Breadth-first search over out edges from node, visiting each reachable node once and passing
	 * through control nodes without linking them. A reached node gets an edge from node when one
	 * pid is a prefix of the other and hasDataDependency holds. Links are capped per key
	 * (objectName << 16) + labelID and depth: the start node seeds its own key with 1, leaving
	 * room for one more at that depth, and other keys allow two. Object 3 with label 5 gives key
	 * 196613.
	 */
	private void addDataDependency(CFGNode node) {
		if (node.getType() == CFGNode.TYPE_CONTROL)
			return;
		Vector<CFGNode> queue = new Vector<CFGNode>();
		queue.add(node);
		HashSet<CFGNode> checkedNodes = new HashSet<CFGNode>();
		// compound label (object, label) -> (depth -> occurrences)
		HashMap<Integer, HashMap<Integer, Integer>> checkedLabels = 
				new HashMap<Integer, HashMap<Integer, Integer>>();
		HashSet<Integer> checkedObjects = new HashSet<Integer>();
		checkedNodes.add(node);
		HashMap<Integer, Integer> depths = new HashMap<Integer, Integer>();
		depths.put(this.getDepth(node.getPid()), 1);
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
				if (anoNode.getType() == CFGNode.TYPE_CONTROL)
					continue;
				label = (anoNode.getObjectName() << 16) + anoNode.getLabelID();
				int depth = this.getDepth(anoNode.getPid());

				depths = checkedLabels.get(label);
				if (depths != null && depths.containsKey(depth) && depths.get(depth) >= 2)
					continue;
				if (!(node.getPid().startsWith(anoNode.getPid()) || anoNode.getPid().startsWith(node.getPid())))
					continue;
				if (!node.hasDataDependency(anoNode))
					continue;
				int c = 0;
				if (depths == null)
					depths = new HashMap<Integer, Integer>();
				else if (depths.containsKey(depth))
					c = depths.get(depth);
				c++;
				depths.put(depth, c);
				checkedLabels.put(label, depths);
				node.addOutNodes(anoNode);
				anoNode.addInNodes(node);
			}
		}
	}

	/**
	 * Drops every outgoing edge of a control node from both ends; iterating the copy tmp keeps the
	 * loop off the set being changed.
	 */
	public void removeNonDependents() {
		// control node does not have data dependency with other nodes
		for (CFGNode node : nodes) {
			HashSet<CFGNode> tmp = new HashSet<CFGNode>(node.getOutNodes());
			for (CFGNode outNode : tmp) {
				if (node.getType() == CFGNode.TYPE_CONTROL) {
					node.getOutNodes().remove(outNode);
					outNode.getInNodes().remove(node);
				}
			}
		}
	}

	public void cleanUp() {
		for (CFGNode node : nodes) {
			// clean up
			node.setPid(null);
			node.setParameters(null);
		}
	}

	/**
	 * Depth is the number of dots minus one: "1.2.3" gives 1 and a pid without dots gives -1.
	 */
	private int getDepth(String pid) {
		int depth = 0;
		for (int i = 0; i < pid.length(); i++) {
			if (pid.charAt(i) == '.')
				depth++;
		}
		return depth - 1;
	}
}
