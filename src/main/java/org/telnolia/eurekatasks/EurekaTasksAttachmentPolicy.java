package org.telnolia.eurekatasks;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * Files that Eureka Tasks accepts: the images, PDF, video and audio types that the file storage
 * names, at most 25 MiB each and with content that starts as its type requires. A message takes at
 * most ten files and 50 MiB together.
 */
final class EurekaTasksAttachmentPolicy {
    private static final long MAX_FILE_BYTES = 25L * 1024L * 1024L;
    private static final int MAX_FILES = 10;
    private static final long MAX_MESSAGE_BYTES = 50L * 1024L * 1024L;

    private EurekaTasksAttachmentPolicy() {
    }

    /** A file that passed the policy, with its name and type in normalized form. */
    static final class ValidatedAttachment {
        final String fileName;
        final String contentType;
        private final byte[] content;

        private ValidatedAttachment(String fileName, String contentType, byte[] content) {
            this.fileName = fileName;
            this.contentType = contentType;
            this.content = content;
        }

        byte[] bytes() {
            return content;
        }
    }

    /** Checks a file received from a user. */
    static ValidatedAttachment validateUpload(String fileName, String contentType, byte[] content) {
        return validate(fileName, contentType, content);
    }

    /**
     * Checks a file before it is stored or served. The name loses any folder part and is cut to 255
     * characters; the type is lower-cased without parameters, so "Image/PNG; x=1" becomes image/png.
     */
    static ValidatedAttachment validate(String fileName, String contentType, byte[] content) {
        if (content == null || content.length == 0)
            throw new IllegalArgumentException("El archivo adjunto está vacío");
        if (content.length > MAX_FILE_BYTES)
            throw new IllegalArgumentException("El archivo adjunto supera 25 MiB");
        String type = contentType == null ? "" : contentType.split(";", 2)[0].trim().toLowerCase(Locale.ROOT);
        if (!matches(type, content))
            throw new IllegalArgumentException(type.isEmpty() || !isAllowed(type)
                ? "Tipo de archivo no permitido" : "El contenido del archivo no corresponde a su tipo");
        String name = fileName == null ? "" : fileName.substring(Math.max(fileName.lastIndexOf('/'),
            fileName.lastIndexOf('\\')) + 1).trim();
        if (name.isEmpty())
            name = "adjunto";
        return new ValidatedAttachment(name.substring(0, Math.min(255, name.length())), type, content);
    }

    /** Checks the files of one message together, before each is checked alone. */
    static void validateBatch(List<EurekaTasksDtos.AttachmentInput> attachments) {
        if (attachments.size() > MAX_FILES)
            throw new IllegalArgumentException("Puedes adjuntar hasta diez archivos por mensaje");
        long total = 0;
        for (EurekaTasksDtos.AttachmentInput attachment : attachments) {
            if (attachment == null)
                throw new IllegalArgumentException("Falta el archivo adjunto");
            total += attachment.content == null ? 0 : attachment.content.length;
        }
        if (total > MAX_MESSAGE_BYTES)
            throw new IllegalArgumentException("Los adjuntos del mensaje superan 50 MiB");
    }

    private static boolean isAllowed(String type) {
        return Arrays.asList("image/png", "image/jpeg", "image/webp", "image/gif", "application/pdf", "video/mp4",
            "video/webm", "audio/webm", "audio/ogg", "audio/wav", "audio/mpeg").contains(type);
    }

    /** The leading bytes each allowed type has; false for any other type. */
    private static boolean matches(String type, byte[] content) {
        switch (type) {
            case "image/png":
                return startsWith(content, 0, new byte[] { (byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1A, '\n' });
            case "image/jpeg":
                return startsWith(content, 0, new byte[] { (byte) 0xFF, (byte) 0xD8, (byte) 0xFF });
            case "image/gif":
                return startsWith(content, 0, ascii("GIF87a")) || startsWith(content, 0, ascii("GIF89a"));
            case "image/webp":
                return startsWith(content, 0, ascii("RIFF")) && startsWith(content, 8, ascii("WEBP"));
            case "application/pdf":
                return startsWith(content, 0, ascii("%PDF-"));
            case "video/mp4":
                return startsWith(content, 4, ascii("ftyp"));
            case "video/webm":
            case "audio/webm":
                return startsWith(content, 0, new byte[] { 0x1A, 0x45, (byte) 0xDF, (byte) 0xA3 });
            case "audio/ogg":
                return startsWith(content, 0, ascii("OggS"));
            case "audio/wav":
                return startsWith(content, 0, ascii("RIFF")) && startsWith(content, 8, ascii("WAVE"));
            case "audio/mpeg":
                return startsWith(content, 0, ascii("ID3"))
                    || content.length > 1 && content[0] == (byte) 0xFF && (content[1] & 0xE0) == 0xE0;
            default:
                return false;
        }
    }

    private static boolean startsWith(byte[] content, int offset, byte[] prefix) {
        return content.length >= offset + prefix.length
            && Arrays.equals(content, offset, offset + prefix.length, prefix, 0, prefix.length);
    }

    private static byte[] ascii(String value) {
        return value.getBytes(StandardCharsets.US_ASCII);
    }
}
