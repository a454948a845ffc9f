/*
 * A node of a CFGGraph, typed as field, method, control or other, whose label, class name and
 * object name are stored as integer IDs. All three names are interned through the static idOfLabel
 * and labelOfID maps, which every node shares and which give each new string the next ID from 1.
 * inNodes and outNodes hold the edges and are edited directly by CFGGraph; fileNames is the shared
 * list that file IDs index. hashCode uses index while equality stays Object identity.
 */
package edu.zalnevex.iastate.cfg;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

import org.eclipse.jdt.core.dom.Expression;

public class CFGNode implements Serializable {
	private static final long serialVersionUID = 4L;
	public static final String NAME_SEPARATOR = "#";
	public static final int TYPE_FIELD = 0;
	public static final int TYPE_METHOD = 1;
	public static final int TYPE_CONTROL = 2;
	public static final int TYPE_OTHER = 11111;

	public static final int TYPE_SINGLE = 1;
	public static final int TYPE_MULTIPLE = 2;
	public static final int TYPE_LOOP = 3;

	private int index; // node index
	private int labelID; // label id
	private int objectName; // suppose each runtime object is assigned a unique
							// name by compiler
	private int className;
	private HashSet<Integer> parameters;

	private int type = TYPE_OTHER; // 0->field; 1->method; 2->control
	/**
	 * Starts as TYPE_SINGLE; CFGGraph.prune sets TYPE_MULTIPLE on a node that absorbed a repeated
	 * call.
	 */
	private int singletonType = TYPE_SINGLE; // 1->singular 2-> multiple 3->loop

	private int fileID; // position
	private int startLine;
	private int endLine;

	private String pid;
	private CFGGraph graph;

	HashSet<CFGNode> inNodes = new HashSet<CFGNode>();
	HashSet<CFGNode> outNodes = new HashSet<CFGNode>();

	public static HashMap<String, Integer> idOfLabel = new HashMap<String, Integer>();
	public static HashMap<Integer, String> labelOfID = new HashMap<Integer, String>();
	public static ArrayList<String> fileNames = new ArrayList<String>();

	@Override
	public int hashCode() {
		return index;
	}

	public CFGNode(int index, String label, int type, String className, String objectName) {
		this.index = index;
		this.labelID = convertLabel(label);
		this.type = type;
		this.className = convertLabel(className);
		this.objectName = convertLabel(objectName);
	}

	/**
	 * Starts with an empty, non-null parameter set.
	 */
	public CFGNode(int index, String label, int type, String className, String objectName,
			List<Expression> exprs) {
		this.index = index;
		this.labelID = convertLabel(label);
		this.type = type;
		this.className = convertLabel(className);
		this.objectName = convertLabel(objectName);
		this.parameters = new HashSet<Integer>();
	}

	/**
	 * Copies the given set, so later changes to the caller's set do not reach this node.
	 */
	public CFGNode(int index, String label, int type, String className, String objectName,
			HashSet<Integer> parameters) {
		this.index = index;
		this.labelID = convertLabel(label);
		this.type = type;
		this.className = convertLabel(className);
		this.objectName = convertLabel(objectName);
		this.parameters = new HashSet<Integer>(parameters);
	}

	/**
	 * Leaves className and objectName at 0, an ID convertLabel never issues, so no interned name
	 * matches them.
	 */
	public CFGNode(int index, String label, int type) {
		this.index = index;
		this.labelID = convertLabel(label);
		this.type = type;
	}

	/**
	 * A new string gets size()+1, so the first gets 1 and the next new one 2; a repeated string
	 * returns its existing ID.
	 */
	public int convertLabel(String label) {
		if (idOfLabel.get(label) == null) {
			int index = idOfLabel.size() + 1;
			idOfLabel.put(label, index);
			labelOfID.put(index, label);
			return index;
		} else {
			return idOfLabel.get(label);
		}
	}

	public int getIndex() {
		return index;
	}

	public String getLabel() {
		return labelOfID.get(labelID);
	}

	public int getLabelID() {
		return labelID;
	}

	/**
	 * Packs class and label IDs as (className << 16) + labelID; class 2 and label 7 give 131079.
	 */
	public int getCompoundLabel() {
		return (this.className << 16) + labelID;
	}

	/**
	 * Nodes with the same compound label never depend on each other, even on one object. Otherwise
	 * they depend when they share an object, when either's parameters hold the other's object, or
	 * when both are methods with intersecting parameters; a.put(b) and b.size() depend because b
	 * is a parameter of the first.
	 */
	public boolean hasDataDependency(CFGNode node) {
		if (this.getCompoundLabel() == node.getCompoundLabel())
			return false;
		if (this.objectName == node.getObjectName())
			return true;
		else if ((this.parameters != null && !this.parameters.isEmpty()) &&
		 this.parameters.contains(node.getObjectName()))
			return true;
		else if ((node.getParameters() != null && !node.getParameters().isEmpty()) &&
				node.getParameters().contains(this.objectName))
			return true;
		else if (this.type == node.getType() && this.type == CFGNode.TYPE_METHOD
				&& this.parameters != null && this.parameters.size() > 0
				&& node.getParameters() != null) {
			HashSet<Integer> pars = new HashSet<Integer>();
			pars.addAll(this.parameters);
			pars.retainAll(node.getParameters());
			if (!pars.isEmpty())
				return true;
		}
		return false;
	}

	public int getType() {
		return this.type;
	}

	public void setParameters(HashSet<Integer> parameters) {
		this.parameters = parameters;
	}

	public HashSet<Integer> getParameters() {
		return parameters;
	}

	public int getClassName() {
		return className;
	}

	public int getObjectName() {
		return objectName;
	}

	public int getSingletonType() {
		return singletonType;
	}

	public void setSingletonType(int singletonType) {
		this.singletonType = singletonType;
	}

	public int getFileID() {
		return fileID;
	}

	public void setFileID(int fileID) {
		this.fileID = fileID;
	}

	public int getStartLine() {
		return startLine;
	}

	public void setStartLine(int startLine) {
		this.startLine = startLine;
	}

	public int getEndLine() {
		return endLine;
	}

	public void setEndLine(int endLine) {
		this.endLine = endLine;
	}

	public CFGGraph getGraph() {
		return graph;
	}

	public void setGraph(CFGGraph graph) {
		this.graph = graph;
	}

	public String getPid() {
		return pid;
	}

	public void setPid(String pid) {
		this.pid = pid;
	}

	public HashSet<CFGNode> getInNodes() {
		return inNodes;
	}

	public HashSet<CFGNode> getOutNodes() {
		return outNodes;
	}

	public void addInNodes(CFGNode node) {
		this.inNodes.add(node);
	}

	public void addOutNodes(CFGNode node) {
		this.outNodes.add(node);
	}

}
