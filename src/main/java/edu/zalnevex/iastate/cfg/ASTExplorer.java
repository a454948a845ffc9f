/*
 * Turns Java source files into control flow graphs: BuildForAllFiles walks a directory tree, sorts
 * the entries by path and passes each .java file to buildForAFile. That method skips files whose
 * absolute path matches fixed substring patterns, reads the rest line by line, parses the text
 * with the JDT parser, indexes the tree with ASTNodeVisitor and hands tree, visitor and line
 * offsets to CFGBuilder. File IDs come from the shared CFGNode.fileNames list, so files are
 * numbered in processing order.
 */
package edu.zalnevex.iastate.cfg;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Scanner;

import org.eclipse.jdt.core.dom.AST;
import org.eclipse.jdt.core.dom.ASTNode;
import org.eclipse.jdt.core.dom.ASTParser;

public class ASTExplorer {
	public static int numOfFiles = 0;

	public static void buildForAFile(String aFileName) {
		if (aFileName
				.contains("\\jEdit") && (aFileName.contains("Interpreter.java") || aFileName.toLowerCase().contains("options") || aFileName.contains("Parser.java")))
			return;
		if (aFileName.contains("\\fluid\\java\\") || aFileName.contains("\\fluid\\sc\\presentation\\")) {
			return;
		}
		if (aFileName.contains("\\fluid\\sc\\")
				&& (aFileName.contains("Test") || aFileName.contains("test")))
			return;
		if (aFileName.contains("aspectj\\modules\\") && aFileName.contains("\\test"))
			return;
		if (aFileName.contains("ui\\"))
			return;
		if (aFileName.contains("\\struts-1.2.6-src\\src\\test\\"))
			return;
		// Counted after the path filters but before reading or parsing, so a file that later fails
		// to parse is still counted.
		numOfFiles++;
		StringBuffer theFile = new StringBuffer();
		ArrayList<Integer> lines = new ArrayList<Integer>();
		int startPos = 0;
		try {
			Scanner sc = new Scanner(new File(aFileName));
			while (sc.hasNextLine()) {
				lines.add(startPos);
				String theLine = sc.nextLine();
				// Adds 2 because every line is re-appended with "\r\n" whatever its original
				// ending, keeping offsets in step with the buffer handed to the parser; lines "ab"
				// and "c" give offsets 0 and 4.
				startPos = startPos + theLine.length() + 2;
				theFile.append(theLine + "\r\n");
			}
			sc.close();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}

		ASTParser parser = ASTParser.newParser(AST.JLS4);
		parser.setSource(theFile.toString().toCharArray());

		ASTNode ast = null;
		try {
			// A parse failure thrown as IllegalArgumentException prints the file name and skips
			// the file, so it gets no CFG and no file ID.
			ast = parser.createAST(null);
		} catch (IllegalArgumentException e) {
			System.out.println(aFileName);
			e.printStackTrace();
			return;
		}

		ASTNodeVisitor visitor = new ASTNodeVisitor();
		ast.accept(visitor);

		// build cfg
		int fileID = CFGNode.fileNames.size();
		// fileID is read before the name is appended, so it equals the position of aFileName in
		// CFGNode.fileNames.
		CFGBuilder cfg = new CFGBuilder(ast, visitor, fileID, lines);
		CFGNode.fileNames.add(aFileName);
		cfg.build();
	}

	public static void BuildForAllFiles(String aDirectory) throws Exception {

		try {
			File startingDirectory = new File(aDirectory);
			List<File> files = getFileListing(startingDirectory);
			for (File f : files) {
				if (f.getName().endsWith(".java")) {
					buildForAFile(f.getAbsolutePath());
				}
			}
		} catch (FileNotFoundException ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Directory is valid if it exists, does not represent a file, and can be
	 * read.
	 */
	private static void validateDirectory(File aDirectory) throws FileNotFoundException {
		if (aDirectory == null) {
			throw new IllegalArgumentException("Directory should not be null.");
		}
		if (!aDirectory.exists()) {
			throw new FileNotFoundException("Directory does not exist: " + aDirectory);
		}
		if (!aDirectory.isDirectory()) {
			throw new IllegalArgumentException("Is not a directory: " + aDirectory);
		}
		if (!aDirectory.canRead()) {
			throw new IllegalArgumentException("Directory cannot be read: " + aDirectory);
		}
	}

	/**
	 * Sorting uses File's natural ordering by pathname, so files are processed, and numbered, in
	 * path order.
	 */
	private static List<File> getFileListing(File aStartingDir) throws FileNotFoundException {
		validateDirectory(aStartingDir);

		List<File> result = getFileListingNoSort(aStartingDir);
		Collections.sort(result);
		return result;
	}

	/**
	 * Returns every entry below aStartingDir, directories included, recursing into each entry that
	 * is not a plain file; callers filter by name.
	 */
	private static List<File> getFileListingNoSort(File aStartingDir) throws FileNotFoundException {
		List<File> result = new ArrayList<File>();
		File[] filesAndDirs = aStartingDir.listFiles();
		List<File> filesDirs = Arrays.asList(filesAndDirs);
		for (File file : filesDirs) {
			result.add(file);
			if (!file.isFile()) {
				List<File> deeperList = getFileListingNoSort(file);
				result.addAll(deeperList);
			}
		}
		return result;
	}

}
