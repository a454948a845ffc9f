package edu.zalnevex.iastate.cfg;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

import org.eclipse.jdt.core.dom.ASTNode;
import org.eclipse.jdt.core.dom.ASTVisitor;
import org.eclipse.jdt.core.dom.AnonymousClassDeclaration;
import org.eclipse.jdt.core.dom.Block;
import org.eclipse.jdt.core.dom.CatchClause;
import org.eclipse.jdt.core.dom.DoStatement;
import org.eclipse.jdt.core.dom.EnhancedForStatement;
import org.eclipse.jdt.core.dom.Expression;
import org.eclipse.jdt.core.dom.FieldAccess;
import org.eclipse.jdt.core.dom.ForStatement;
import org.eclipse.jdt.core.dom.IfStatement;
import org.eclipse.jdt.core.dom.LabeledStatement;
import org.eclipse.jdt.core.dom.MethodDeclaration;
import org.eclipse.jdt.core.dom.MethodInvocation;
import org.eclipse.jdt.core.dom.QualifiedName;
import org.eclipse.jdt.core.dom.QualifiedType;
import org.eclipse.jdt.core.dom.SimpleName;
import org.eclipse.jdt.core.dom.SimpleType;
import org.eclipse.jdt.core.dom.SingleVariableDeclaration;
import org.eclipse.jdt.core.dom.Statement;
import org.eclipse.jdt.core.dom.SwitchCase;
import org.eclipse.jdt.core.dom.SwitchStatement;
import org.eclipse.jdt.core.dom.SynchronizedStatement;
import org.eclipse.jdt.core.dom.TryStatement;
import org.eclipse.jdt.core.dom.Type;
import org.eclipse.jdt.core.dom.TypeDeclarationStatement;
import org.eclipse.jdt.core.dom.VariableDeclarationExpression;
import org.eclipse.jdt.core.dom.VariableDeclarationFragment;
import org.eclipse.jdt.core.dom.VariableDeclarationStatement;
import org.eclipse.jdt.core.dom.WhileStatement;

/**
 * Builds one graph per method of a parsed file, with a node per method call, field access and
 * control statement, and appends it to cfgs. The AST must have been walked by the visitor first:
 * nodes take its "index" property as their index.
 */
public class CFGBuilder {
	/**
	 * Static, so it keeps the graphs of every file built in the JVM.
	 */
	public static ArrayList<CFGGraph> cfgs = new ArrayList<CFGGraph>();
	// number of methods built; also gives each graph its index
	public static int numMethod = 0;

	private ASTNode ast;
	private ASTNodeVisitor visitor;
	private int fileID;
	// start offset of each line of the parsed text
	private ArrayList<Integer> lines;
	// local variable or parameter name -> declared type, for the method being built
	private HashMap<String, String> localType = new HashMap<String, String>();
	// pid -> number of blocks opened under it so far
	private HashMap<String, Integer> numBlocks = new HashMap<String, Integer>();

	public CFGBuilder(ASTNode ast, ASTNodeVisitor visitor, int fileID, ArrayList<Integer> lines) {
		this.ast = ast;
		this.visitor = visitor;
		this.fileID = fileID;
		this.lines = lines;
	}

	public void build() {
		build(ast);
	}

	/**
	 * Walks the visitor's child lists and builds every method with a body, nested types included.
	 */
	private void build(ASTNode node) {
		if (node instanceof MethodDeclaration && ((MethodDeclaration) node).getBody() != null) {
			buildMethod((MethodDeclaration) node);
		}
		for (ASTNode child : visitor.getMapTree().get(getIndex(node))) {
			build(child);
		}
	}

	private void buildMethod(MethodDeclaration method) {
		localType.clear();
		numBlocks.clear();
		method.accept(new ASTVisitor() {
			@Override
			public boolean visit(AnonymousClassDeclaration node) {
				return false;
			}

			@Override
			public boolean visit(TypeDeclarationStatement node) {
				return false;
			}

			@Override
			public boolean visit(SingleVariableDeclaration node) {
				localType.put(node.getName().getIdentifier(), node.getType().toString());
				return true;
			}

			@Override
			public boolean visit(VariableDeclarationStatement node) {
				addLocals(node.fragments(), node.getType());
				return true;
			}

			@Override
			public boolean visit(VariableDeclarationExpression node) {
				addLocals(node.fragments(), node.getType());
				return true;
			}
		});

		CFGGraph graph = new CFGGraph();
		graph.setIndex(numMethod++);
		graph.setFileID(fileID);
		buildStatement(method.getBody(), graph, "0");
		// cleanUp drops the pids and parameters that the dependency analysis reads, so it runs last.
		graph.prune();
		graph.addDataDependency();
		graph.removeNonDependents();
		graph.cleanUp();
		cfgs.add(graph);
	}

	private void addLocals(List<?> fragments, Type type) {
		for (Object fragment : fragments) {
			localType.put(((VariableDeclarationFragment) fragment).getName().getIdentifier(), type.toString());
		}
	}

	/**
	 * Appends the statement's nodes to graph. Every arm, body or case goes under its control node
	 * with a pid of its own, one level below pid.
	 */
	private void buildStatement(Statement statement, CFGGraph graph, String pid) {
		if (statement instanceof Block) {
			for (Object s : ((Block) statement).statements()) {
				buildStatement((Statement) s, graph, pid);
			}
		} else if (statement instanceof IfStatement) {
			IfStatement s = (IfStatement) statement;
			CFGNode control = addControl(s, s.getExpression(), "IF", graph, pid);
			addBranch(s.getThenStatement(), control, graph, pid);
			if (s.getElseStatement() != null) {
				addBranch(s.getElseStatement(), control, graph, pid);
			}
		} else if (statement instanceof WhileStatement) {
			WhileStatement s = (WhileStatement) statement;
			addBranch(s.getBody(), addControl(s, s.getExpression(), "WHILE", graph, pid), graph, pid);
		} else if (statement instanceof DoStatement) {
			DoStatement s = (DoStatement) statement;
			addBranch(s.getBody(), addControl(s, s.getExpression(), "WHILE", graph, pid), graph, pid);
		} else if (statement instanceof EnhancedForStatement) {
			EnhancedForStatement s = (EnhancedForStatement) statement;
			addBranch(s.getBody(), addControl(s, s.getExpression(), "FOR", graph, pid), graph, pid);
		} else if (statement instanceof ForStatement) {
			ForStatement s = (ForStatement) statement;
			for (Object e : s.initializers()) {
				addExpression((Expression) e, graph, pid);
			}
			CFGNode control = addControl(s, s.getExpression(), "FOR", graph, pid);
			CFGGraph body = new CFGGraph();
			String bodyPid = newPid(pid);
			buildStatement(s.getBody(), body, bodyPid);
			for (Object e : s.updaters()) {
				addExpression((Expression) e, body, bodyPid);
			}
			graph.mergeABranch(body, control);
		} else if (statement instanceof SwitchStatement) {
			SwitchStatement s = (SwitchStatement) statement;
			CFGNode control = addControl(s, s.getExpression(), "SWITCH", graph, pid);
			CFGGraph arm = null;
			String armPid = null;
			for (Object o : s.statements()) {
				if (o instanceof SwitchCase) {
					if (arm != null) {
						graph.mergeABranch(arm, control);
					}
					arm = new CFGGraph();
					armPid = newPid(pid);
				} else {
					buildStatement((Statement) o, arm, armPid);
				}
			}
			if (arm != null) {
				graph.mergeABranch(arm, control);
			}
		} else if (statement instanceof TryStatement) {
			TryStatement s = (TryStatement) statement;
			for (Object r : s.resources()) {
				addExpression((Expression) r, graph, pid);
			}
			HashSet<CFGNode> saveOuts = new HashSet<CFGNode>(graph.getOuts());
			buildStatement(s.getBody(), graph, pid);
			for (Object c : s.catchClauses()) {
				CFGGraph handler = new CFGGraph();
				buildStatement(((CatchClause) c).getBody(), handler, newPid(pid));
				graph.mergeBranches(handler, saveOuts);
			}
			if (s.getFinally() != null) {
				buildStatement(s.getFinally(), graph, pid);
			}
		} else if (statement instanceof LabeledStatement) {
			buildStatement(((LabeledStatement) statement).getBody(), graph, pid);
		} else if (statement instanceof SynchronizedStatement) {
			SynchronizedStatement s = (SynchronizedStatement) statement;
			addExpression(s.getExpression(), graph, pid);
			buildStatement(s.getBody(), graph, pid);
		} else if (!(statement instanceof TypeDeclarationStatement)) {
			// a statement with no statement inside: only its calls and field accesses count
			addExpression(statement, graph, pid);
		}
	}

	/**
	 * Adds the condition's nodes, then the control node after them.
	 */
	private CFGNode addControl(Statement statement, Expression condition, String label, CFGGraph graph,
			String pid) {
		if (condition != null) {
			addExpression(condition, graph, pid);
		}
		CFGNode node = new CFGNode(getIndex(statement), label, CFGNode.TYPE_CONTROL);
		addNode(node, statement, graph, pid);
		return node;
	}

	private void addBranch(Statement statement, CFGNode control, CFGGraph graph, String pid) {
		CFGGraph branch = new CFGGraph();
		buildStatement(statement, branch, newPid(pid));
		graph.mergeABranch(branch, control);
	}

	/**
	 * Adds a node per call and field access in evaluation order: the calls inside a receiver or an
	 * argument come before the call that uses them. Types and nested classes are not entered.
	 */
	private void addExpression(ASTNode expression, final CFGGraph graph, final String pid) {
		expression.accept(new ASTVisitor() {
			@Override
			public boolean visit(AnonymousClassDeclaration node) {
				return false;
			}

			@Override
			public boolean visit(SimpleType node) {
				return false;
			}

			@Override
			public boolean visit(QualifiedType node) {
				return false;
			}

			@Override
			public void endVisit(MethodInvocation node) {
				Expression receiver = node.getExpression();
				CFGNode cfgNode = new CFGNode(getIndex(node), node.getName().getIdentifier(), CFGNode.TYPE_METHOD,
						getClassName(receiver), getObjectName(receiver), node.arguments());
				for (Object argument : node.arguments()) {
					if (argument instanceof SimpleName) {
						cfgNode.getParameters().add(cfgNode.convertLabel(((SimpleName) argument).getIdentifier()));
					}
				}
				addNode(cfgNode, node, graph, pid);
			}

			@Override
			public void endVisit(FieldAccess node) {
				Expression receiver = node.getExpression();
				addNode(new CFGNode(getIndex(node), node.getName().getIdentifier(), CFGNode.TYPE_FIELD,
						getClassName(receiver), getObjectName(receiver)), node, graph, pid);
			}

			@Override
			public void endVisit(QualifiedName node) {
				Expression receiver = node.getQualifier();
				addNode(new CFGNode(getIndex(node), node.getName().getIdentifier(), CFGNode.TYPE_FIELD,
						getClassName(receiver), getObjectName(receiver)), node, graph, pid);
			}
		});
	}

	private void addNode(CFGNode node, ASTNode astNode, CFGGraph graph, String pid) {
		node.setFileID(fileID);
		node.setStartLine(getLine(astNode.getStartPosition()));
		node.setEndLine(getLine(astNode.getStartPosition() + astNode.getLength() - 1));
		node.setPid(pid);
		graph.mergeSeq(node);
	}

	private String newPid(String pid) {
		int n = numBlocks.containsKey(pid) ? numBlocks.get(pid) + 1 : 1;
		numBlocks.put(pid, n);
		return pid + "." + n;
	}

	/**
	 * The receiver's text, "this" when there is none.
	 */
	private String getObjectName(Expression receiver) {
		return receiver == null ? "this" : receiver.toString();
	}

	/**
	 * The declared type of the receiver, a local or parameter first, then a field; else the
	 * receiver's own text, as for a static call.
	 */
	private String getClassName(Expression receiver) {
		String name = getObjectName(receiver);
		if (localType.containsKey(name)) {
			return localType.get(name);
		}
		if (visitor.getFieldType().containsKey(name)) {
			return visitor.getFieldType().get(name);
		}
		return name;
	}

	/**
	 * The 0-based line holding the offset: the last line that starts at or before it.
	 */
	private int getLine(int offset) {
		int i = Collections.binarySearch(lines, offset);
		return i >= 0 ? i : -i - 2;
	}

	private int getIndex(ASTNode node) {
		return (int) node.getProperty("index");
	}
}
