package org.telnolia.email;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

/** Removal of the temporary attachment files of an outbound e-mail once it was sent. */
final class EurekaMailTemporaryFiles {

	private EurekaMailTemporaryFiles() {
	}

	/** Deletes the file; a file outside the JVM's temporary folder is refused and left in place. */
	static void delete(File file) throws IOException {
		Path temporary = Paths.get(System.getProperty("java.io.tmpdir")).toRealPath();
		Path target = file.toPath().toRealPath();
		if (!target.startsWith(temporary) || target.equals(temporary))
			throw new IOException("El adjunto no es un archivo temporal: " + file);
		Files.delete(target);
	}
}
