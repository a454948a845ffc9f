package edu.zalnevex.iastate;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

/**
 * Writes the Java sources that the tests mine.
 */
public class Samples {
	/**
	 * One class with eight methods that walk a list with an iterator, one that calls next() with no
	 * hasNext(), and seven that append and log.
	 */
	public static File writeMiningSample(File dir) throws IOException {
		String s = "import java.util.Iterator;\nimport java.util.List;\nimport java.util.logging.Logger;\n\n"
				+ "public class Sample {\n\tLogger log;\n";
		for (int i = 0; i < 8; i++) {
			s += "\tint sum" + i + "(List<Integer> list) {\n\t\tint s = 0;\n\t\tIterator<Integer> it = list.iterator();\n"
					+ "\t\twhile (it.hasNext()) {\n\t\t\ts += it.next();\n\t\t}\n\t\treturn s;\n\t}\n";
		}
		s += "\tint first(List<Integer> list) {\n\t\tIterator<Integer> it = list.iterator();\n\t\treturn it.next();\n\t}\n";
		for (int i = 0; i < 7; i++) {
			s += "\tString join" + i + "(StringBuilder sb, String a, String b) {\n\t\tsb.append(a);\n\t\tlog.info(a);\n"
					+ "\t\tsb.append(b);\n\t\treturn sb.toString();\n\t}\n";
		}
		return write(dir, "Sample.java", s + "}\n");
	}

	public static File write(File dir, String name, String text) throws IOException {
		dir.mkdirs();
		File file = new File(dir, name);
		Files.write(file.toPath(), text.getBytes());
		return file;
	}
}
