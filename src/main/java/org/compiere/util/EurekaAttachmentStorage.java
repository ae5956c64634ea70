package org.compiere.util;

import java.io.File;
import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashSet;
import java.util.Properties;
import java.util.Set;

/**
 * Attachment files shared by all companies. The common root is the System client's attachment
 * folder when System stores attachments on the file system; the host keeps the files of one
 * attachment under root/AD_Client_ID/AD_Org_ID/AD_Table_ID/Record_ID.
 */
public final class EurekaAttachmentStorage {

	private EurekaAttachmentStorage() {
	}

	/**
	 * The System client's attachment folder for this operating system, absolute and normalized, or
	 * null when System keeps attachments in the database or has no folder configured.
	 */
	public static Path configuredRoot() {
		String column = File.separatorChar == '\\' ? "WindowsAttachmentPath" : "UnixAttachmentPath";
		String configured = DB.getSQLValueString(null, "SELECT " + column + " FROM adempiere.AD_Client"
				+ " WHERE AD_Client_ID=0 AND IsActive='Y' AND StoreAttachmentsOnFileSystem='Y'");
		if (configured == null || configured.trim().isEmpty())
			return null;
		return new File(configured.trim()).toPath().toAbsolutePath().normalize();
	}

	/**
	 * Files of the attachments of one record, read in the given transaction before their rows are
	 * deleted. Empty when attachments are not kept on the file system.
	 */
	public static Set<Path> captureNewsPaths(Properties ctx, int tableId, int recordId, String trxName) {
		Set<Path> paths = new HashSet<>();
		Path root = configuredRoot();
		if (root == null)
			return paths;
		try (PreparedStatement statement = DB.prepareStatement("SELECT AD_Client_ID,AD_Org_ID FROM"
				+ " adempiere.AD_Attachment WHERE AD_Table_ID=? AND Record_ID=?", trxName)) {
			statement.setInt(1, tableId);
			statement.setInt(2, recordId);
			try (ResultSet rows = statement.executeQuery()) {
				while (rows.next()) {
					Path folder = root.resolve(rows.getInt(1) + File.separator + rows.getInt(2) + File.separator
							+ tableId + File.separator + recordId).normalize();
					if (!Files.isDirectory(folder))
						continue;
					try (DirectoryStream<Path> files = Files.newDirectoryStream(folder)) {
						for (Path file : files)
							if (Files.isRegularFile(file))
								paths.add(file);
					}
				}
			}
		} catch (SQLException | IOException failure) {
			throw new IllegalStateException("No se pudieron leer los archivos adjuntos de la novedad.", failure);
		}
		return paths;
	}

	/**
	 * Deletes captured files after the deletion of their record has been committed. A file is kept
	 * while an attachment row of its table and record still exists, and only files under the
	 * attachment root are touched.
	 */
	public static void cleanupDeletedNewsFiles(Properties ctx, int tableId, Set<Path> paths) {
		Path root = configuredRoot();
		if (root == null || paths == null)
			return;
		for (Path path : paths) {
			Path file = path.toAbsolutePath().normalize();
			Path relative = file.startsWith(root) ? root.relativize(file) : null;
			// root/client/org/table/record/file
			if (relative == null || relative.getNameCount() != 5
					|| !relative.getName(2).toString().equals(Integer.toString(tableId)))
				continue;
			int recordId = Integer.parseInt(relative.getName(3).toString());
			if (DB.getSQLValueEx(null, "SELECT COUNT(*) FROM adempiere.AD_Attachment WHERE AD_Table_ID=?"
					+ " AND Record_ID=?", tableId, recordId) > 0)
				continue;
			try {
				Files.deleteIfExists(file);
			} catch (IOException failure) {
				throw new IllegalStateException("No se pudo borrar el archivo adjunto " + file.getFileName() + ".", failure);
			}
		}
	}
}
