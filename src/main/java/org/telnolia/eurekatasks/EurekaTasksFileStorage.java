/*
 * Writes an attachment's bytes under a per-client Task folder and maps a stored relative path back
 * to its file. store validates the content through EurekaTasksAttachmentPolicy and builds a name
 * from a date prefix, the table and record ids and the cleaned file name. It uses the common root
 * from EurekaAttachmentStorage when one is configured, or else the client's archive path read from
 * AD_Client, and then reserves a unique file name there. The relative path it returns always
 * begins with Task/ and the client id, which is the prefix resolve requires before it picks the
 * same root again. Both directions confine the result to the root and refuse symbolic links along
 * the path.
 */
package org.telnolia.eurekatasks;

import java.io.File;
import java.io.IOException;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

import org.compiere.util.DB;
import org.compiere.util.EurekaAttachmentStorage;

/**
 * Persists Eureka Tasks attachments in the common or client archive and
 * returns both the relative and the absolute path of the stored file.
 */
final class EurekaTasksFileStorage {

    /**
     * Two-digit day, month and year; every generated name starts with this.
     */
    private static final DateTimeFormatter DATE = DateTimeFormatter.ofPattern("ddMMyy");
    /**
     * Minute, second and millisecond of the moment, added only when the name would otherwise lack
     * a full record reference or a usable name.
     */
    private static final DateTimeFormatter DISCRIMINATOR = DateTimeFormatter.ofPattern("mmssSSS");

    private EurekaTasksFileStorage() {
    }

    /**
     * Result pair: the slash-separated path relative to the chosen root, meant to be handed back
     * to resolve, and the absolute path actually written.
     */
    static final class StoredFile {
        final String relativePath;
        final Path absolutePath;

        StoredFile(String relativePath, Path absolutePath) {
            this.relativePath = relativePath;
            this.absolutePath = absolutePath;
        }
    }

    /**
     * clientId must be positive. tableId and recordId may be null or non-positive, in which case
     * they are left out of the name. Throws IOException when the write fails or when all 9999 name
     * variants are taken.
     */
    static StoredFile store(int clientId, Integer tableId, Integer recordId, String originalName,
        String contentType, byte[] content) throws IOException {
        if (clientId <= 0) {
            throw new IllegalArgumentException("La compañía del archivo no es válida");
        }
        // Later steps use only the validated bytes, name and content type, never the raw
        // arguments.
        EurekaTasksAttachmentPolicy.ValidatedAttachment validated =
            EurekaTasksAttachmentPolicy.validate(originalName, contentType, content);
        byte[] safeContent = validated.bytes();
        LocalDateTime now = LocalDateTime.now();
        String supplied = safeName(validated.fileName);
        // The extension comes from the cleaned name when it has one, and otherwise from the
        // validated content type; for example, Report.PDF gives .pdf with the stem Report.
        String extension = extension(supplied, validated.contentType);
        String nameWithoutExtension = withoutExtension(supplied, extension);

        // Without a full record reference or a usable name, add a time-based
        // discriminator to the generated name.
        boolean incomplete = tableId == null || tableId <= 0 || recordId == null || recordId <= 0
            || nameWithoutExtension.isEmpty();
        // Example: table 259, record 1000 and Report.PDF give the date prefix followed by
        // -259-1000-Report, then .pdf. With no record id the name becomes the prefix, -259, the
        // minute-second-millisecond stamp and -Report.
        StringBuilder base = new StringBuilder(DATE.format(now));
        if (tableId != null && tableId > 0) {
            base.append('-').append(tableId);
        }
        if (recordId != null && recordId > 0) {
            base.append('-').append(recordId);
        }
        if (incomplete) {
            base.append('-').append(DISCRIMINATOR.format(now));
        }
        if (!nameWithoutExtension.isEmpty()) {
            base.append('-').append(nameWithoutExtension);
        }
        // A configured common root takes precedence over the client archive. Files stored there go
        // into a shared-v1 subfolder, which is how resolve later knows to use the common root.
        Path common = EurekaAttachmentStorage.configuredRoot();
        boolean shared = common != null;
        Path root = shared ? common : archiveRoot(clientId, true);
        Path folder = root.resolve("Task").resolve(Integer.toString(clientId));
        if (shared) {
            folder = folder.resolve("shared-v1");
        }
        // Normalizing before the startsWith check makes the containment test compare real path
        // elements.
        folder = folder.normalize();
        if (!folder.startsWith(root)) {
            throw new SecurityException("La carpeta de Task no pertenece al archivador configurado");
        }
        rejectSymlinks(root, folder);
        Files.createDirectories(folder);
        // Checked again after creation, so the folder chain is inspected as it actually exists on
        // disk.
        rejectSymlinks(root, folder);

        // CREATE_NEW reserves the name atomically; on collision the next
        // numeric suffix is tried.
        for (int sequence = 1; sequence <= 9999; sequence++) {
            // The first attempt uses the bare name; later ones append the number straight after
            // the base, as in -Report2.pdf and -Report3.pdf.
            String suffix = sequence == 1 ? "" : Integer.toString(sequence);
            Path target = folder.resolve(base.toString() + suffix + extension).normalize();
            if (!target.startsWith(folder)) {
                throw new SecurityException("El nombre del archivo no es válido");
            }
            rejectSymlinks(root, target);
            try {
                // CREATE_NEW fails with FileAlreadyExistsException if the name already exists, so
                // a store never overwrites an existing file.
                Files.write(target, safeContent, StandardOpenOption.CREATE_NEW, StandardOpenOption.WRITE);
                // Separators become forward slashes, so the stored path has one form on every OS
                // and matches the prefix test in resolve.
                String relative = root.relativize(target).toString().replace(File.separatorChar, '/');
                return new StoredFile(relative, target);
            } catch (FileAlreadyExistsException ignored) {
                // Try the next suffix.
            } catch (IOException failure) {
                // Any other write error removes what may have been partly written; a failure while
                // deleting is attached to the original error as a suppressed exception.
                try {
                    Files.deleteIfExists(target);
                } catch (IOException cleanupFailure) {
                    failure.addSuppressed(cleanupFailure);
                }
                throw failure;
            }
        }
        // Reached only after every name from the bare one through suffix 9999 already exists.
        throw new IOException("No fue posible obtener un nombre disponible para el archivo");
    }

    /**
     * Turns a path produced by store back into an absolute file. It throws SecurityException when
     * the path is empty, has a .. segment, lacks this client's prefix or escapes its root. It
     * throws IllegalStateException when a shared-v1 path arrives but no common root is configured.
     */
    static Path resolve(int clientId, String relativePath) {
        if (relativePath == null || relativePath.trim().isEmpty()) {
            throw new SecurityException("La ruta del archivo adjunto está vacía");
        }
        if (clientId <= 0) {
            throw new SecurityException("La compañía del archivo adjunto no es válida");
        }
        // Backslashes are unified first so the .. scan and the prefix test also catch
        // Windows-style input.
        String normalizedRelative = relativePath.replace('\\', '/');
        for (String segment : normalizedRelative.split("/", -1)) {
            if ("..".equals(segment)) {
                throw new SecurityException("La ruta del archivo adjunto no es válida");
            }
        }
        // Paths under shared-v1 resolve only through the common root; all
        // others through the client's configured archive.
        String clientPrefix = "Task/" + clientId + "/";
        if (!normalizedRelative.startsWith(clientPrefix)) {
            throw new SecurityException("La compañía del archivo adjunto no coincide");
        }
        String sharedPrefix = clientPrefix + "shared-v1/";
        Path root;
        if (normalizedRelative.startsWith(sharedPrefix)) {
            root = EurekaAttachmentStorage.configuredRoot();
            if (root == null) {
                throw new IllegalStateException("El adjunto shared-v1 requiere la raíz común configurada");
            }
            Path sharedRoot = root.resolve("Task").resolve(Integer.toString(clientId))
                .resolve("shared-v1").normalize();
            // Shared paths are held to this client's shared-v1 subtree, a narrower bound than the
            // root check below.
            Path sharedFile = root.resolve(normalizedRelative).normalize();
            if (!sharedFile.startsWith(sharedRoot)) {
                throw new SecurityException("La ruta del archivo compartido no es válida");
            }
        } else {
            // Read access only: the archive folder must already exist and is not created.
            root = archiveRoot(clientId, false);
        }
        Path file = root.resolve(normalizedRelative).normalize();
        if (!file.startsWith(root)) {
            throw new SecurityException("La ruta del archivo no pertenece al archivador configurado");
        }
        // Last, every element of the final path is tested for links, so a link inside the archive
        // cannot redirect the lookup.
        rejectSymlinks(root, file);
        return file;
    }

    /**
     * Reads the archive path for the current OS from the active AD_Client row, and throws
     * IllegalStateException when that value is missing or blank. With writable set the folder is
     * created and must be writable; otherwise it only has to exist as a directory.
     */
    private static Path archiveRoot(int clientId, boolean writable) {
        String column = File.separatorChar == '\\' ? "WindowsArchivePath" : "UnixArchivePath";
        String configured = DB.getSQLValueString(null,
            "SELECT " + column + " FROM AD_Client WHERE AD_Client_ID=? AND IsActive='Y'", clientId);
        if (configured == null || configured.trim().isEmpty()) {
            throw new IllegalStateException("La compañía no tiene configurada la carpeta de archivador para este sistema operativo");
        }
        // A relative configured path is made absolute against the process working directory.
        Path root = new File(configured.trim()).toPath().toAbsolutePath().normalize();
        try {
            if (writable) {
                Files.createDirectories(root);
            }
            if (!Files.isDirectory(root) || (writable && !Files.isWritable(root))) {
                throw new IOException("La ruta no está disponible para escritura");
            }
            return root;
        } catch (IOException error) {
            throw new IllegalStateException("No fue posible acceder al archivador configurado de la compañía", error);
        }
    }

    /**
     * Throws SecurityException when target lies outside root or when any element of its absolute
     * path is a symbolic link. The walk starts at the filesystem root, so links above the archive
     * root are refused as well.
     */
    static void rejectSymlinks(Path root, Path target) {
        Path base = root.toAbsolutePath().normalize();
        Path candidate = target.toAbsolutePath().normalize();
        if (!candidate.startsWith(base)) {
            throw new SecurityException("La ruta del archivo no pertenece al archivador configurado");
        }
        // toAbsolutePath normally yields a root; the base root is only a fallback.
        Path current = candidate.getRoot();
        if (current == null) {
            current = base.getRoot();
        }
        for (Path part : candidate) {
            current = current.resolve(part);
            if (Files.isSymbolicLink(current)) {
                throw new SecurityException("La ruta del archivo no puede contener enlaces simbólicos");
            }
        }
    }

    /**
     * Reduces a supplied name to something usable as a file name; null yields the empty string.
     */
    private static String safeName(String value) {
        if (value == null) {
            return "";
        }
        // Path separators, Windows-reserved characters and control characters become underscores.
        String safe = value.replaceAll("[\\\\/:*?\"<>|\\p{Cntrl}]", "_").trim();
        // Whitespace runs collapse to one space and leading or trailing dots and spaces are
        // stripped; for example, "..  my   file." becomes "my file".
        safe = safe.replaceAll("\\s+", " ").replaceAll("^[. ]+|[. ]+$", "");
        // The result is capped at 160 characters of the cleaned text.
        return safe.substring(0, Math.min(160, safe.length()));
    }

    /**
     * The dot must be neither first nor last, and the extension is lowercased. An unknown content
     * type with no usable dot gives the empty string.
     */
    private static String extension(String name, String contentType) {
        int dot = name.lastIndexOf('.');
        if (dot > 0 && dot < name.length() - 1) {
            return name.substring(dot).toLowerCase();
        }
        if ("image/png".equals(contentType)) {
            return ".png";
        }
        if ("image/jpeg".equals(contentType)) {
            return ".jpg";
        }
        if ("image/webp".equals(contentType)) {
            return ".webp";
        }
        if ("image/gif".equals(contentType)) {
            return ".gif";
        }
        if ("application/pdf".equals(contentType)) {
            return ".pdf";
        }
        if ("video/mp4".equals(contentType)) {
            return ".mp4";
        }
        if ("video/webm".equals(contentType) || "audio/webm".equals(contentType)) {
            return ".webm";
        }
        if ("audio/ogg".equals(contentType)) {
            return ".ogg";
        }
        if ("audio/wav".equals(contentType)) {
            return ".wav";
        }
        if ("audio/mpeg".equals(contentType)) {
            return ".mp3";
        }
        return "";
    }

    /**
     * Removes the extension case-insensitively, so Report.PDF with .pdf gives Report; a name that
     * does not end in the extension is returned whole.
     */
    private static String withoutExtension(String name, String extension) {
        if (name.isEmpty()) {
            return "";
        }
        return extension.isEmpty() || !name.toLowerCase().endsWith(extension) ? name
            : name.substring(0, name.length() - extension.length());
    }
}
