package utils;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;

public class FileIO {
	/**
	 * Returns the whole text of the file. A file that cannot be read is reported and gives an
	 * empty string.
	 */
	public static String readStringFromFile(String fileName) {
		try {
			return new String(Files.readAllBytes(Paths.get(fileName)));
		} catch (IOException e) {
			e.printStackTrace();
			return "";
		}
	}
}
