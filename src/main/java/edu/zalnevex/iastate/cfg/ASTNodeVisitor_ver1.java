/*
 * Prints each method invocation as receiver.name, followed by its nearest enclosing invocation if
 * there is one, and prints the declared type of each field declaration.
 */
package edu.zalnevex.iastate.cfg;

import org.eclipse.jdt.core.dom.ASTNode;
import org.eclipse.jdt.core.dom.ASTVisitor;
import org.eclipse.jdt.core.dom.FieldDeclaration;
import org.eclipse.jdt.core.dom.MethodInvocation;

public class ASTNodeVisitor_ver1 extends ASTVisitor {
	int levelVisit = 0;

	/**
	 * Walks up the parent chain and returns the nearest MethodInvocation ancestor, or null when
	 * the root is reached first.
	 */
	public MethodInvocation getParent(ASTNode node) {
		ASTNode pNode = node;
		while (true) {
			pNode = pNode.getParent();
			if (pNode == null)
				break;
			if (pNode.getNodeType() == ASTNode.METHOD_INVOCATION)
				break;
		}
		if (pNode == null)
			return null;
		return (MethodInvocation) pNode;
	}

	@Override
	public void preVisit(ASTNode node) {
		int nodeType = node.getNodeType();
		if (nodeType == ASTNode.METHOD_INVOCATION) {
			MethodInvocation mNode = (MethodInvocation) node;
			// A call without a receiver expression prints as "null.name".
			System.out.print(mNode.getExpression() + "." + mNode.getName());
			if (getParent(node) != null)
				System.out.println(" <-- " + getParent(node).getExpression() + "." +
						getParent(node).getName());
			else
				System.out.println();
		} else if (nodeType == ASTNode.FIELD_DECLARATION) {
			FieldDeclaration fNode = (FieldDeclaration) node;
			System.out.println("Field Declaration:" + fNode.getType().toString());

		}
	}
}
