package edu.zalnevex.iastate.cfg;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.eclipse.jdt.core.dom.ASTNode;
import org.eclipse.jdt.core.dom.ASTVisitor;
import org.eclipse.jdt.core.dom.FieldDeclaration;
import org.eclipse.jdt.core.dom.TypeDeclaration;
import org.eclipse.jdt.core.dom.VariableDeclarationFragment;

/**
 * Gives each visited node an "index" property and records its children in mapTree under that
 * index. It also maps field names to their declared types.
 */
public class ASTNodeVisitor extends ASTVisitor {
	/**
	 * Static, so indices keep growing across files and visitor instances. The first node ever
	 * visited gets 0.
	 */
	public static int numNode = -1;
	// node id -> children nodes
	private HashMap<Integer, ArrayList<ASTNode>> mapTree = new HashMap<Integer, ArrayList<ASTNode>>();
	private HashMap<String, String> fieldType = new HashMap<String, String>();

	String className; // keep the class name of current node

	public HashMap<Integer, ArrayList<ASTNode>> getMapTree() {
		return mapTree;
	}

	public int getNumNode() {
		return numNode;
	}

	@Override
	public boolean visit(TypeDeclaration node) {
		// a node can be Type Node iff its parent is COMPILATION_UNIT NODE
		if (node.getParent().getNodeType() == ASTNode.COMPILATION_UNIT) {
			className = node.getName().toString();
			fieldType.put("this", className); // the first element of class
												// variable is "this"
		}
		return true;
	}

	@Override
	public boolean visit(FieldDeclaration fieldDec) {
		// Fields of every type, nested ones included, share one map, so a later field with the
		// same name overwrites an earlier one.
		List<VariableDeclarationFragment> varDecFrag = fieldDec.fragments();
		for (VariableDeclarationFragment fragment : varDecFrag) {
			String variable = fragment.getName().toString();
			String type = fieldDec.getType().toString();
			fieldType.put(variable, type);
		}
		return true;
	}

	public HashMap<String, String> getFieldType() {
		return fieldType;
	}

	@Override
	public void preVisit(ASTNode node) {
		numNode++;
		node.setProperty("index", numNode); // assign a unique index to each
											// node
		mapTree.put(numNode, new ArrayList<ASTNode>());

		// A parent is pre-visited before its children, so its index property and child list
		// already exist. The root only gets its own empty list.
		if (node.getParent() != null) {
			int index = (int) node.getParent().getProperty("index");
			mapTree.get(index).add(node);
		}
	}
}
