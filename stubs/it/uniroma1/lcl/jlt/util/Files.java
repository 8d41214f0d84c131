// Stand-in for the JLT library's Files, which no registry serves: only the member that
// crumbtrail calls, written from its callers.
package it.uniroma1.lcl.jlt.util;

import java.io.BufferedWriter;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.nio.file.Paths;

public class Files {

	/** A writer that creates or overwrites the file at path, creating its missing parent folders. */
	public static BufferedWriter getBufferedWriter(String path) throws IOException {
		Path file = Paths.get(path).toAbsolutePath();
		java.nio.file.Files.createDirectories(file.getParent());
		return java.nio.file.Files.newBufferedWriter(file, StandardCharsets.UTF_8);
	}
}
