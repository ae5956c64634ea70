/*
 * Saves print-format changes in three ways: it edits a physical format and its items in place, it
 * stores a company overlay of a system template as a customization header with per-item override
 * rows, and it copies a format into a new physical format owned by the company. Each public
 * operation checks the role and the template first. It then does its writes through inTransaction,
 * which commits or rolls back one named transaction. Afterwards it calls invalidate so that cached
 * formats and customization rows are reloaded. Item overrides are nullable, and null means keep
 * the template value. applyTemplateItem writes them onto physical items, replaceItemCustomizations
 * stores them as rows, and differences derives them by comparing two formats.
 */
package org.compiere.print;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;

import org.adempiere.exceptions.AdempiereException;
import org.compiere.model.MJournal;
import org.compiere.model.MJournalBatch;
import org.compiere.model.MRole;
import org.compiere.model.MTable;
import org.compiere.util.CacheMgt;
import org.compiere.util.DB;
import org.compiere.util.Env;
import org.compiere.util.Trx;

/** Operations that persist print format templates, company customizations and duplicates. */
public final class PrintFormatCustomizationService
{
	/**
	 * The constructor is private because every member is static.
	 */
	private PrintFormatCustomizationService()
	{
	}

	/**
	 * Edits a physical format and optionally its items. Editability and table access are checked
	 * before the transaction so that bad requests fail without taking a lock. The same checks are
	 * then repeated on the locked row. An item whose templateItemId is zero or negative stands for
	 * a dictionary column to add or reuse. A positive id must already be an item of this format. A
	 * null item list saves only the header fields.
	 */
	public static void saveTemplate(Properties ctx, int printFormatId, String name,
	                                String description, boolean active, boolean ekCopy,
	                                List<PrintFormatResolver.ItemCustomization> items)
	{
		// The login client comes from ctx and is used for both editability checks, so both checks
		// judge the same company.
		final int loginClientId = Env.getAD_Client_ID(ctx);
		final MPrintFormat existing = new MPrintFormat(ctx, printFormatId, null);
		if (!PrintFormatResolver.canEditPhysicalFormat(existing, loginClientId))
			throw new SecurityException("El formato físico no es editable por el cliente activo");
		final MRole role = MRole.getDefault();
		// The table ids are read by TableName because role table access is keyed by AD_Table_ID.
		final int formatTable = DB.getSQLValue(null,
			"SELECT AD_Table_ID FROM AD_Table WHERE TableName='AD_PrintFormat'");
		final int itemTable = DB.getSQLValue(null,
			"SELECT AD_Table_ID FROM AD_Table WHERE TableName='AD_PrintFormatItem'");
		if (!role.isTableAccess(formatTable, false) || !role.isTableAccess(itemTable, false))
			throw new SecurityException("El rol no tiene permiso para modificar templates de impresión");

		// Lock the format row and re-check editability inside the transaction.
		inTransaction("PFTemplate", trxName -> {
			// FOR UPDATE holds the format row until commit, so two concurrent saves of the same
			// format run one after the other. A missing row yields a value other than
			// printFormatId, and the save is refused.
			final int lockedId = DB.getSQLValueEx(trxName,
				"SELECT AD_PrintFormat_ID FROM adempiere.AD_PrintFormat WHERE AD_PrintFormat_ID=? FOR UPDATE",
				printFormatId);
			if (lockedId != printFormatId)
				throw new IllegalArgumentException("El formato ya no existe");
			// The format is reloaded inside the transaction so that the second editability check
			// and the save both see the locked state, not the copy loaded before the lock.
			final MPrintFormat format = new MPrintFormat(ctx, printFormatId, trxName);
			if (!PrintFormatResolver.canEditPhysicalFormat(format, loginClientId))
				throw new SecurityException("El formato físico ya no es editable por el cliente activo");
			format.setName(requiredName(name));
			format.setDescription(trimToNull(description));
			format.setIsActive(active);
			// IsEkCopy is written through the generic column setter rather than a typed accessor.
			format.set_ValueOfColumn("IsEkCopy", ekCopy);
			format.saveEx(trxName);
			// The lambda must return a value for TransactionWork, so null stands for no result.
			if (items == null)
				return null;
			for (PrintFormatResolver.ItemCustomization custom : items)
			{
				// For example, templateItemId -345 with columnId 345 goes to dictionaryItem, while
				// templateItemId 812 loads item 812 within this transaction.
				final MPrintFormatItem item = custom.templateItemId <= 0
					// Non-positive ids refer to dictionary columns: link an existing item or create one.
					? dictionaryItem(format, custom, role, trxName)
					: new MPrintFormatItem(ctx, custom.templateItemId, trxName);
				// Rejects items that failed to load and items of another format, including one
				// that dictionaryItem might hand back.
				if (item.get_ID() <= 0 || item.getAD_PrintFormat_ID() != printFormatId)
					throw new IllegalArgumentException("Un ítem no pertenece al template seleccionado");
				// Column access is checked against the format's table for every item that has a
				// column, whether it was found or created.
				if (item.getAD_Column_ID() > 0 && !role.isColumnAccess(format.getAD_Table_ID(), item.getAD_Column_ID(), true))
					throw new SecurityException("El rol no puede utilizar una columna del template");
				applyTemplateItem(item, custom);
				item.saveEx(trxName);
				// The es_CL label is rewritten only for dictionary entries or when a print name
				// was sent, so items left untouched keep their existing translation.
				if (custom.templateItemId <= 0 || custom.printName != null)
					copySpanishItemTranslation(item, item, custom, trxName);
			}
			return null;
		});
		invalidate(printFormatId);
	}

	/**
	 * Resolves a dictionary-column entry to an item of the given format. The entry must carry a
	 * positive columnId whose negation is its templateItemId: columnId 345 with templateItemId
	 * -345 passes, while -344 is rejected. The column must belong to the format's table, must have
	 * no encrypted or obscured field, and must pass the role's column check. An existing item on a
	 * column with the same name is reused; otherwise a new item is created.
	 */
	private static MPrintFormatItem dictionaryItem(MPrintFormat format, PrintFormatResolver.ItemCustomization custom, MRole role, String trxName)
	{
		if (custom.columnId == null || custom.columnId.intValue() <= 0
			|| custom.templateItemId != -custom.columnId.intValue())
			throw new IllegalArgumentException("Identificador de campo del diccionario incorrecto");
		final int tableId = format.getAD_Table_ID();
		final int columnId = custom.columnId;
		// For the journal and journal batch tables, inactive columns named ControlAmt or
		// IsApproved are filtered out. For other tables, the query has no IsActive condition.
		final boolean posted = tableId == MJournal.Table_ID || tableId == MJournalBatch.Table_ID;
		final String columnName = DB.getSQLValueStringEx(trxName,
			"SELECT c.ColumnName FROM adempiere.AD_Column c WHERE c.AD_Column_ID=? AND c.AD_Table_ID=? "
			+ (posted ? "AND (c.IsActive='Y' OR c.ColumnName NOT IN ('ControlAmt','IsApproved')) " : "")
		+ "AND NOT EXISTS (SELECT 1 FROM adempiere.AD_Field f WHERE f.AD_Column_ID=c.AD_Column_ID AND (f.IsEncrypted='Y' OR f.ObscureType IS NOT NULL))",
			columnId, tableId);
		// A null name means the query found no row: either the column is on another table, or it
		// is restricted by a field setting.
		if (columnName == null)
			throw new IllegalArgumentException("El campo no pertenece a la tabla del reporte");
		if (!role.isColumnAccess(tableId, columnId, true))
			throw new SecurityException("El rol no puede agregar esta columna al formato");
		// Matches by column name, ignoring case, and picks the lowest item id when several match.
		// When no item matches, the result is not positive and a new item is created.
		final int existing = DB.getSQLValueEx(trxName,
			"SELECT MIN(i.AD_PrintFormatItem_ID) FROM adempiere.AD_PrintFormatItem i JOIN adempiere.AD_Column c ON c.AD_Column_ID=i.AD_Column_ID WHERE i.AD_PrintFormat_ID=? AND LOWER(c.ColumnName)=LOWER(?)",
			format.get_ID(), columnName);
		if (existing > 0)
			return new MPrintFormatItem(format.getCtx(), existing, trxName);
		// createFromColumn is expected to return a saved item, so a missing item or a non-positive
		// id is reported as a failure to add the field.
		final MPrintFormatItem item = MPrintFormatItem.createFromColumn(format, columnId, 0);
		if (item == null || item.get_ID() <= 0)
			throw new AdempiereException("No fue posible agregar el campo " + columnName);
		return item;
	}

	/**
	 * Copies only the non-null overrides onto a physical item, so null always means the item keeps
	 * its current value. The caller saves the item afterwards.
	 */
	private static void applyTemplateItem(MPrintFormatItem item, PrintFormatResolver.ItemCustomization v)
	{
		if (v.itemActive != null) item.setIsActive(v.itemActive.booleanValue());
		if (v.printed != null) item.setIsPrinted(v.printed.booleanValue());
		if (v.seqNo != null) item.setSeqNo(v.seqNo.intValue());
		if (v.relativePosition != null) item.setIsRelativePosition(v.relativePosition.booleanValue());
		if (v.nextLine != null) item.setIsNextLine(v.nextLine.booleanValue());
		if (v.xPosition != null) item.setXPosition(v.xPosition.intValue());
		if (v.yPosition != null) item.setYPosition(v.yPosition.intValue());
		if (v.xSpace != null) item.setXSpace(v.xSpace.intValue());
		if (v.ySpace != null) item.setYSpace(v.ySpace.intValue());
		if (v.maxWidth != null) item.setMaxWidth(v.maxWidth.intValue());
		if (v.maxHeight != null) item.setMaxHeight(v.maxHeight.intValue());
		if (v.fixedWidth != null) item.setIsFixedWidth(v.fixedWidth.booleanValue());
		if (v.heightOneLine != null) item.setIsHeightOneLine(v.heightOneLine.booleanValue());
		if (v.fieldAlignmentType != null) item.setFieldAlignmentType(v.fieldAlignmentType);
		if (v.printColorId != null) item.setAD_PrintColor_ID(v.printColorId.intValue());
		if (v.printFontId != null) item.setAD_PrintFont_ID(v.printFontId.intValue());
		if (v.formatPattern != null) item.setFormatPattern(v.formatPattern);
		if (v.printName != null) item.setPrintName(v.printName);
		if (v.barcodeType != null) item.setBarcodeType(v.barcodeType);
		if (v.orderBy != null) item.setIsOrderBy(v.orderBy.booleanValue());
		if (v.sortNo != null) item.setSortNo(v.sortNo.intValue());
		if (v.descending != null) item.setIsDesc(v.descending.booleanValue());
		if (v.groupBy != null) item.setIsGroupBy(v.groupBy.booleanValue());
		if (v.summarized != null) item.setIsSummarized(v.summarized.booleanValue());
		if (v.counted != null) item.setIsCounted(v.counted.booleanValue());
		if (v.minimum != null) item.setIsMinCalc(v.minimum.booleanValue());
		if (v.maximum != null) item.setIsMaxCalc(v.maximum.booleanValue());
		if (v.averaged != null) item.setIsAveraged(v.averaged.booleanValue());
		// These columns are reached by name through setCustomColumn, which skips nulls in the same
		// way as the typed setters above.
		setCustomColumn(item, "AJ_HeaderBG_PrintColor_ID", v.headerBackgroundPrintColorId);
		setCustomColumn(item, "AJ_RangeColor1_ID", v.rangeColor1Id);
		setCustomColumn(item, "AJ_RangeColor2_ID", v.rangeColor2Id);
		setCustomColumn(item, "AJ_RangeMax1", v.rangeMax1);
		setCustomColumn(item, "AJ_RangeMin2", v.rangeMin2);
		setCustomColumn(item, "AJ_RangeMin1", v.rangeMin1);
		setCustomColumn(item, "AJ_RangeMax2", v.rangeMax2);
	}

	private static void setCustomColumn(MPrintFormatItem item, String columnName, Object value)
	{
		if (value != null)
			item.set_CustomColumn(columnName, value);
	}

	/**
	 * Creates an active, non-default variant with no item overrides.
	 */
	public static int createVariant(Properties ctx, int templatePrintFormatId, String name, String description)
	{
		return createVariant(ctx, templatePrintFormatId, name, description, true, false, new ArrayList<PrintFormatResolver.ItemCustomization>());
	}

	/**
	 * Runs the variant creation in its own transaction, then clears the caches for the template
	 * once the commit has succeeded.
	 */
	public static int createVariant(Properties ctx, int templatePrintFormatId, String name, String description,
	                                boolean active, boolean defaultVariant, List<PrintFormatResolver.ItemCustomization> items)
	{
		final int headerId = inTransaction("PFVariant", trxName -> createVariant(
			ctx, templatePrintFormatId, name, description, active, defaultVariant, items, trxName));
		invalidate(templatePrintFormatId);
		return headerId;
	}

	/**
	 * Variant creation inside a transaction the caller owns. A null trxName is refused, so the
	 * writes never run outside a transaction. The header is inserted first, so its id is known.
	 * Other defaults are cleared before this header's flags are updated. The items are stamped
	 * with the header id and stored, and items must not be null here. SQLException is declared so
	 * that inTransaction can roll back and wrap it.
	 */
	static int createVariant(Properties ctx, int templatePrintFormatId, String name, String description,
	                         boolean active, boolean defaultVariant,
	                         List<PrintFormatResolver.ItemCustomization> items, String trxName)
		throws SQLException
	{
		if (trxName == null)
			throw new IllegalArgumentException("La transacción es obligatoria.");
		final int clientId = validateWriteAccess(ctx, templatePrintFormatId);
		final int headerId = insertVariant(ctx, clientId, templatePrintFormatId, requiredName(name), trimToNull(description), trxName);
		final MPrintFormat template = new MPrintFormat(ctx, templatePrintFormatId, trxName);
		// Clearing the other defaults before this header is marked as default leaves at most this
		// one flagged for the client, table and report view.
		if (defaultVariant)
			clearOtherDefaults(ctx, clientId, template.getAD_Table_ID(), template.getAD_ReportView_ID(), headerId, trxName);
		// insertVariant writes IsActive Y and IsDefault N, and this update then applies the
		// requested flags. The AD_Client_ID condition limits the update to the active company's
		// row.
		final String sql = "UPDATE AD_PrintFormatCustomization SET IsActive=?,IsDefault=?,IsEkCopy='Y',"
			+ "Updated=CURRENT_TIMESTAMP,UpdatedBy=? WHERE AD_PrintFormatCustomization_ID=? AND AD_Client_ID=?";
		try (PreparedStatement ps = DB.prepareStatement(sql, trxName))
		{
			ps.setString(1, active ? "Y" : "N");
			ps.setString(2, defaultVariant ? "Y" : "N");
			ps.setInt(3, Env.getAD_User_ID(ctx));
			ps.setInt(4, headerId);
			ps.setInt(5, clientId);
			ps.executeUpdate();
		}
		// This changes the caller's objects: each customization now points at the new header.
		for (PrintFormatResolver.ItemCustomization item : items)
			item.customizationId = headerId;
		replaceItemCustomizations(ctx, clientId, headerId, items, trxName);
		return headerId;
	}

	/**
	 * Builds a new editable physical format for the company from a template. It needs
	 * customization write access plus table access to formats and items. It copies in editable
	 * mode, which drops incompatible columns and may add dictionary fields. Only the template's
	 * cache entry is invalidated.
	 */
	public static int materializeEditablePhysicalFormat(Properties ctx, int templatePrintFormatId, String name,
	                                                    String description, boolean active,
	                                                    List<PrintFormatResolver.ItemCustomization> items)
	{
		final int clientId = validateWriteAccess(ctx, templatePrintFormatId);
		final MRole role = MRole.getDefault(ctx, false);
		if (!role.isTableAccess(MTable.getTable_ID("AD_PrintFormat"), false)
			|| !role.isTableAccess(MTable.getTable_ID("AD_PrintFormatItem"), false))
			throw new SecurityException("El rol no puede crear formatos físicos de impresión.");
		final int newId = inTransaction("PFMaterialize", trxName -> materializeEditablePhysicalFormat(
			ctx, templatePrintFormatId, clientId, name, description, active, items, role, trxName));
		invalidate(templatePrintFormatId);
		return newId;
	}

	/**
	 * Loads the source in the caller's transaction. copyPhysicalFormat takes its trxName from the
	 * source, so the copy joins the same transaction.
	 */
	static int materializeEditablePhysicalFormat(Properties ctx, int templatePrintFormatId, int clientId,
	                                             String name, String description, boolean active,
	                                             List<PrintFormatResolver.ItemCustomization> items,
	                                             MRole role, String trxName)
	{
		// The transaction name used for every write below comes from this load.
		final MPrintFormat source = new MPrintFormat(ctx, templatePrintFormatId, trxName);
		return copyPhysicalFormat(source, clientId, name, description, active, items, role, false);
	}

	/**
	 * With currentConfiguration true the copy is exact: incompatible columns are kept and
	 * customizations go through PrintFormatResolver.apply.
	 * With false it builds an editable copy: incompatible columns are dropped and extra dictionary
	 * fields may be added.
	 */
	private static int copyPhysicalFormat(MPrintFormat source, int clientId, String name,
	                                      String description, boolean active,
	                                      List<PrintFormatResolver.ItemCustomization> items,
	                                      MRole role, boolean currentConfiguration)
	{
		// The context and transaction come from the source, so the caller decides the transaction
		// by how it loaded the source.
		final Properties ctx = source.getCtx();
		final String trxName = source.get_TrxName();
		// An id of 0 makes a new record, and copyValues fills it from the source. Client,
		// organization and UUID are then replaced so the copy belongs to the company at
		// organization 0 with its own identity.
		final MPrintFormat copy = new MPrintFormat(ctx, 0, trxName);
		MPrintFormat.copyValues(source, copy);
		copy.set_ValueOfColumn("AD_Client_ID", clientId);
		copy.setAD_Org_ID(0);
		copy.set_ValueOfColumn("UUID", UUID.randomUUID().toString());
		copy.setName(requiredName(name));
		copy.setDescription(trimToNull(description));
		copy.setIsActive(active);
		// The copy is marked as not being an EkCopy whatever the source's flag was.
		copy.set_ValueOfColumn("IsEkCopy", false);
		copy.saveEx(trxName);
		// Customizations are keyed by templateItemId. If two share an id, the later one wins.
		// Dictionary entries keep their negative keys and are left over after the source loop.
		final Map<Integer, PrintFormatResolver.ItemCustomization> pending = new HashMap<Integer, PrintFormatResolver.ItemCustomization>();
		if (items != null)
			for (PrintFormatResolver.ItemCustomization custom : items)
				pending.put(Integer.valueOf(custom.templateItemId), custom);
		// Columns no longer compatible with the report table are skipped unless duplicating exactly.
		final Set<Integer> hiddenColumns = currentConfiguration
			? java.util.Collections.<Integer>emptySet()
			: PrintFormatColumnCompatibility.find(source).keySet();
		for (MPrintFormatItem sourceItem : copySourceItems(source, clientId, role, trxName, currentConfiguration))
		{
			// The customization is removed before the hidden-column check, so a customization of a
			// skipped item is used up and does not reach the leftover loop, where it would raise
			// an error.
			PrintFormatResolver.ItemCustomization custom = pending.remove(Integer.valueOf(sourceItem.get_ID()));
			if (hiddenColumns.contains(Integer.valueOf(sourceItem.getAD_Column_ID())))
				continue;
			MPrintFormatItem item = new MPrintFormatItem(ctx, 0, trxName);
			MPrintFormatItem.copyValues(sourceItem, item);
			// The active flag is set again from the source after copyValues, so an inactive source
			// item stays inactive in the copy.
			item.setIsActive(sourceItem.isActive());
			item.set_ValueOfColumn("AD_Client_ID", clientId);
			item.setAD_Org_ID(0);
			item.set_ValueOfColumn("UUID", UUID.randomUUID().toString());
			item.setAD_PrintFormat_ID(copy.get_ID());
			if (custom != null)
			{
				// Column access is checked here only for customized items. copySourceItems has
				// already checked every source item.
				if (item.getAD_Column_ID() > 0
					&& !role.isColumnAccess(source.getAD_Table_ID(), item.getAD_Column_ID(), true))
					throw new SecurityException("El rol no puede utilizar una columna del formato.");
				if (currentConfiguration)
				{
					// In an exact copy, a customization must refer to the same column as the item
					// it overrides. For example, columnId 500 on an item of column 501 is refused.
					if (custom.columnId != null && custom.columnId.intValue() != sourceItem.getAD_Column_ID())
						throw new IllegalStateException("La personalización referencia otro campo del formato.");
					// An explicit itemActive of false deactivates the item before
					// PrintFormatResolver.apply runs.
					if (Boolean.FALSE.equals(custom.itemActive))
						item.setIsActive(false);
					PrintFormatResolver.apply(item, custom);
				}
				else
					applyTemplateItem(item, custom);
			}
			item.saveEx(trxName);
			// With no customization, the label falls back to the source item's es_CL translation
			// and then to the copied name.
			copySpanishItemTranslation(sourceItem, item, custom, trxName);
		}
		// Remaining customizations may only add dictionary fields, and only when not duplicating exactly.
		for (PrintFormatResolver.ItemCustomization custom : pending.values())
		{
			// A leftover entry is accepted only in editable mode and only as a dictionary entry.
			// For example, templateItemId 77 that matches no source item is always refused, and in
			// an exact copy every leftover entry is refused.
			if (!currentConfiguration && custom.templateItemId <= 0)
			{
				// A dictionary column that is incompatible with the report table is skipped
				// silently, in the same way as a hidden source item.
				if (hiddenColumns.contains(custom.columnId))
					continue;
				// The lookup runs against the copy, so a source item already copied for the same
				// column name is reused rather than duplicated.
				MPrintFormatItem item = dictionaryItem(copy, custom, role, trxName);
				applyTemplateItem(item, custom);
				item.saveEx(trxName);
				copySpanishItemTranslation(item, item, custom, trxName);
				continue;
			}
			throw new IllegalArgumentException("Un ítem no pertenece al formato de origen.");
		}
		return copy.get_ID();
	}

	/**
	 * Copies a format with its items and es_CL labels to the client at organization 0, inside the
	 * caller's transaction.
	 */
	static MPrintFormat copyToClient(Properties ctx, int sourceId, int clientId, String trxName)
	{
		// Exact copy with no customizations. It keeps the source's name, description and active
		// flag and uses the context's default role.
		final MPrintFormat source = new MPrintFormat(ctx, sourceId, trxName);
		final int copyId = copyPhysicalFormat(source, clientId, source.getName(), source.getDescription(),
			source.isActive(), null, MRole.getDefault(ctx, false), true);
		return new MPrintFormat(ctx, copyId, trxName);
	}

	/**
	 * Returns the source items to copy and checks column access for each one. A format that the
	 * client cannot edit, when copied in editable mode, uses its loaded items with one lookup per
	 * column. Every other case uses a single query that also reports restricted fields.
	 */
	private static List<MPrintFormatItem> copySourceItems(MPrintFormat source, int clientId,
			MRole role, String trxName, boolean currentConfiguration)
	{
		List<MPrintFormatItem> result = new ArrayList<MPrintFormatItem>();
		// A format this client cannot edit is copied from its loaded items, each checked for column access.
		if (!currentConfiguration && !PrintFormatResolver.canEditPhysicalFormat(source, clientId))
		{
			// For each column item, two queries run: one finds the column's own table, and one
			// finds the lowest same-named column of the report table. Both feed
			// requireReadableColumn.
			for (MPrintFormatItem item : source.getItems())
			{
				final int columnId = item.getAD_Column_ID();
				if (columnId > 0)
				{
					final int columnTableId = DB.getSQLValueEx(trxName,
						"SELECT AD_Table_ID FROM AD_Column WHERE AD_Column_ID=?", columnId);
					final int reportColumnId = DB.getSQLValueEx(trxName,
						"SELECT MIN(r.AD_Column_ID) FROM AD_Column r JOIN AD_Column c "
						+ "ON LOWER(r.ColumnName)=LOWER(c.ColumnName) WHERE r.AD_Table_ID=? AND c.AD_Column_ID=?",
						source.getAD_Table_ID(), columnId);
					requireReadableColumn(source.getAD_Table_ID(), columnId, columnTableId, reportColumnId, role);
				}
				result.add(item);
			}
			return result;
		}
		// Load the items with their column's table, the matching report column and whether the field is restricted.
		String sql = "SELECT i.*,c.AD_Table_ID AS column_table_id,"
			+ "(SELECT MIN(r.AD_Column_ID) FROM AD_Column r WHERE r.AD_Table_ID=? AND LOWER(r.ColumnName)=LOWER(c.ColumnName)) AS report_column_id,"
			+ "EXISTS (SELECT 1 FROM AD_Field f WHERE f.AD_Column_ID=i.AD_Column_ID AND (f.IsEncrypted='Y' OR f.ObscureType IS NOT NULL)) AS restricted_column "
			+ "FROM AD_PrintFormatItem i LEFT JOIN AD_Column c ON c.AD_Column_ID=i.AD_Column_ID "
			+ "WHERE i.AD_PrintFormat_ID=? ORDER BY i.SeqNo,i.AD_PrintFormatItem_ID";
		try (PreparedStatement pstmt = DB.prepareStatement(sql, trxName))
		{
			pstmt.setInt(1, source.getAD_Table_ID());
			pstmt.setInt(2, source.get_ID());
			try (ResultSet rs = pstmt.executeQuery())
			{
				while (rs.next())
				{
					// The item is built from the result-set row. The extra aliased columns are
					// read separately below.
					MPrintFormatItem item = new MPrintFormatItem(source.getCtx(), rs, trxName);
					// Only exact duplication refuses encrypted or obscured fields here. Editable
					// mode relies on the column checks alone.
					if (currentConfiguration && rs.getBoolean("restricted_column"))
						throw new SecurityException("El formato contiene un campo restringido que el rol no puede duplicar.");
					requireReadableColumn(source.getAD_Table_ID(), item.getAD_Column_ID(),
						rs.getInt("column_table_id"), rs.getInt("report_column_id"), role);
					result.add(item);
				}
			}
		}
		catch (SQLException ex)
		{
			// SQL errors become an AdempiereException with a fixed message and the SQLException as
			// cause.
			throw new AdempiereException("No fue posible cargar los campos del formato", ex);
		}
		return result;
	}

	/**
	 * Column items are refused when the column's table is unknown or unreadable, or when a
	 * same-named report-table column exists and is unreadable. For example, column 500 of table
	 * 259 copied onto report table 260, whose column 812 has the same name, needs access to both
	 * 259/500 and 260/812. If no same-named column exists, only 259/500 is checked.
	 */
	private static void requireReadableColumn(int reportTableId, int columnId, int itemTableId,
			int reportColumnId, MRole role)
	{
		if (columnId <= 0)
			return;
		if ((itemTableId <= 0 || !role.isColumnAccess(itemTableId, columnId, true))
			|| (reportColumnId > 0 && !role.isColumnAccess(reportTableId, reportColumnId, true)))
			throw new SecurityException("El rol no puede utilizar una columna del formato.");
	}

	/** Duplicates the format, including the company's customization and filters, as a new physical format. */
	public static int duplicateReport(Properties ctx, MPrintFormat current, String name)
	{
		final int sourceId = current.get_ID();
		final int clientId = validateDuplicateAccess(ctx, sourceId);
		final MRole role = MRole.getDefault(ctx, false);
		if (!role.isTableAccess(MTable.getTable_ID("AD_PrintFormat"), false)
			|| !role.isTableAccess(MTable.getTable_ID("AD_PrintFormatItem"), false)
			|| !role.isOrgAccess(0, true))
			throw new SecurityException("El rol no puede duplicar formatos de impresión.");
		final int copiedId = PrintFormatResolver
			.runCompanyDuplicate(clientId, trxName -> PrintFormatResolver
				.OwnedOperationResult.commit(duplicateSavedFormat(ctx, current, name, clientId, role, trxName)));
		invalidate(copiedId);
		return copiedId;
	}

	/**
	 * Delegates to the three-argument form, so description, active and items do not affect the
	 * result.
	 */
	public static int duplicateReport(Properties ctx, MPrintFormat current, String name, String description,
			boolean active, List<PrintFormatResolver.ItemCustomization> items)
	{
		return duplicateReport(ctx, current, name);
	}

	/**
	 * Duplicates inside the caller's transaction. It locks the source format and re-runs the
	 * access check under the lock, so a change of company between the outer and inner check is
	 * refused. When the source is an EffectiveMPrintFormat with a customization, that header is
	 * locked as well, and its description, active flag and item overrides go into an exact copy.
	 * Filters follow when the filter tables are installed.
	 */
	static int duplicateSavedFormat(Properties ctx, MPrintFormat current, String name,
		int clientId, MRole role, String trxName)
	{
		final int sourceId = current.get_ID();
		final int ownerId = current instanceof EffectiveMPrintFormat
			? ((EffectiveMPrintFormat) current).getAD_PrintFormatCustomization_ID() : 0;
		// Lock the source format and its owning customization before copying.
		int lockedSourceId = DB.getSQLValueEx(trxName,
			"SELECT AD_PrintFormat_ID FROM adempiere.AD_PrintFormat WHERE AD_PrintFormat_ID=? FOR UPDATE",
			sourceId);
		if (lockedSourceId != sourceId)
			throw new IllegalArgumentException("El formato de origen ya no existe.");
		// The returned client must equal the one captured before the transaction.
		if (validateDuplicateAccess(ctx, sourceId) != clientId)
			throw new SecurityException("La compañía cambió antes de duplicar el formato.");
		final MPrintFormat source = new MPrintFormat(ctx, sourceId, trxName);
		// The row is returned only if it matches the id, the client and the source format
		// together, so a header of another company or format gives a mismatch.
		if (ownerId > 0 && org.compiere.util.DB.getSQLValueEx(trxName,
			"SELECT AD_PrintFormatCustomization_ID FROM adempiere.AD_PrintFormatCustomization "
				+ "WHERE AD_PrintFormatCustomization_ID=? AND AD_Client_ID=? AND AD_PrintFormat_ID=? FOR UPDATE",
			ownerId, clientId, sourceId) != ownerId)
			throw new SecurityException("La personalización no pertenece a la compañía activa.");
		// ownerId 0 means a plain physical format, so the source's own description and active flag
		// are used and no item overrides apply.
		final PrintFormatResolver.Variant variant = ownerId == 0 ? null
			: PrintFormatResolver.loadVariant(ownerId, clientId, trxName);
		if (ownerId > 0 && variant == null)
			throw new IllegalStateException("La personalización del formato ya no está disponible.");
		final List<PrintFormatResolver.ItemCustomization> items = variant == null
			? java.util.Collections.<PrintFormatResolver.ItemCustomization>emptyList()
			: PrintFormatResolver.loadItemCustomizations(ownerId, clientId, trxName);
		final int copyId = copyPhysicalFormat(source, clientId, name,
			variant == null ? source.getDescription() : variant.description,
			variant == null ? source.isActive() : variant.active, items, role, true);
		// A format the company can edit copies its own stored filters. Otherwise the filters are
		// copied from the effective list that PrintFormatFilterCustomizationService returns for
		// the source and customization.
		if (PrintFormatFilterCustomizationService.isInstalled())
		{
			if (PrintFormatResolver.canEditPhysicalFormat(source, clientId))
				copyPhysicalFilters(ctx, source, copyId, role, trxName);
			else
				copyEffectiveFilters(ctx, sourceId, ownerId, copyId,
					PrintFormatFilterCustomizationService.list(ctx, current, ownerId), trxName);
		}
		return copyId;
	}

	/**
	 * Copies the source's own filters, meaning those with no customization, in two steps. The scan
	 * locks them FOR SHARE and checks each filter's column with requireReadableColumn. A single
	 * INSERT ... SELECT then copies exactly the scanned ids. The shared lock keeps the rows from
	 * changing between the steps, and the row count confirms it.
	 */
	private static void copyPhysicalFilters(Properties ctx, MPrintFormat source, int copyId,
		MRole role, String trxName)
	{
		final String baseWhere = " FROM adempiere.AD_PrintFormatFilter WHERE AD_PrintFormat_ID=? "
			+ "AND AD_Client_ID=? AND AD_PrintFormatCustomization_ID IS NULL";
		final java.util.List<Integer> selected = new java.util.ArrayList<Integer>();
		final String scan = "SELECT f.AD_Column_ID,c.AD_Table_ID,"
			+ "(SELECT MIN(r.AD_Column_ID) FROM AD_Column r WHERE r.AD_Table_ID=? "
			+ "AND LOWER(r.ColumnName)=LOWER(c.ColumnName)),f.AD_PrintFormatFilter_ID "
			+ "FROM adempiere.AD_PrintFormatFilter f "
			+ "LEFT JOIN AD_Column c ON c.AD_Column_ID=f.AD_Column_ID "
			+ "WHERE f.AD_PrintFormat_ID=? AND f.AD_Client_ID=? AND f.AD_PrintFormatCustomization_ID IS NULL "
			+ "FOR SHARE OF f";
		try (PreparedStatement ps = DB.prepareStatement(scan, trxName))
		{
			ps.setInt(1, source.getAD_Table_ID());
			ps.setInt(2, source.get_ID());
			ps.setInt(3, source.getAD_Client_ID());
			try (ResultSet rs = ps.executeQuery())
			{
				while (rs.next())
				{
					requireReadableColumn(source.getAD_Table_ID(), rs.getInt(1), rs.getInt(2),
						rs.getInt(3), role);
					selected.add(Integer.valueOf(rs.getInt(4)));
				}
			}
		}
		catch (SQLException ex)
		{
			throw new AdempiereException("No fue posible verificar los filtros del formato", ex);
		}
		// A source without filters needs no insert.
		if (selected.isEmpty())
			return;
		StringBuilder inClause = new StringBuilder();
		java.util.List<Object> params = new java.util.ArrayList<Object>();
		// The parameter order follows the statement: client, copy id, CreatedBy and UpdatedBy for
		// the select list, then the baseWhere format and client, then the ids. For example,
		// selected [11, 12] adds the clause ?,? with 11 and 12 at the end.
		params.add(Integer.valueOf(Env.getAD_Client_ID(ctx)));
		params.add(Integer.valueOf(copyId));
		params.add(Integer.valueOf(Env.getAD_User_ID(ctx)));
		params.add(Integer.valueOf(Env.getAD_User_ID(ctx)));
		params.add(Integer.valueOf(source.get_ID()));
		params.add(Integer.valueOf(source.getAD_Client_ID()));
		for (Integer id : selected)
		{
			if (inClause.length() > 0)
				inClause.append(',');
			inClause.append('?');
			params.add(id);
		}
		final String insert = "INSERT INTO adempiere.AD_PrintFormatFilter ("
			+ "AD_PrintFormatFilter_ID,AD_Client_ID,AD_Org_ID,AD_PrintFormat_ID,"
			+ "AD_Column_ID,AD_Process_Para_ID,Name,Description,FilterType,SeqNo,"
			+ "DefaultValue,DefaultValue2,IsRequired,IsVisible,IsActive,CreatedBy,UpdatedBy"
			+ ") SELECT nextval('adempiere.ad_printformatfilter_seq'),?,0,?,AD_Column_ID,"
			+ "AD_Process_Para_ID,Name,Description,FilterType,SeqNo,"
			+ "DefaultValue,DefaultValue2,IsRequired,IsVisible,IsActive,?,?" + baseWhere
			+ " AND AD_PrintFormatFilter_ID IN (" + inClause + ")";
		int rows = DB.executeUpdateEx(insert, params.toArray(), trxName);
		// Fewer inserted rows than scanned ids means a scanned filter no longer matched the
		// conditions.
		if (rows != selected.size())
			throw new IllegalStateException("Un filtro cambió mientras se duplicaba el reporte.");
	}

	/**
	 * Chooses the access rules for duplication and returns the login client. A format owned by the
	 * active company and editable by it only has to be readable: it must be active, reportable,
	 * readable as a table and as a record, and in an accessible organization. Any other source
	 * must pass validateWriteAccess as a template.
	 */
	private static int validateDuplicateAccess(Properties ctx, int sourceId)
	{
		final int clientId = Env.getAD_Client_ID(ctx);
		final MPrintFormat source = new MPrintFormat(ctx, sourceId, null);
		// A format owned and editable by the active company only needs read access to be duplicated.
		if (clientId > 0 && source.getAD_Client_ID() == clientId
			&& PrintFormatResolver.canEditPhysicalFormat(source, clientId))
		{
			MRole role = MRole.getDefault(ctx, false);
			int formatTable = MTable.getTable_ID("AD_PrintFormat");
			if (!source.isActive() || !role.isCanReport(source.getAD_Table_ID())
				|| !role.isTableAccess(formatTable, true)
				|| !role.isRecordAccess(formatTable, sourceId, true)
				|| !role.isOrgAccess(source.getAD_Org_ID(), false))
				throw new SecurityException("El rol no puede consultar este formato para duplicarlo.");
			return clientId;
		}
		// Otherwise the source must pass the template customization checks.
		return validateWriteAccess(ctx, sourceId);
	}

	/**
	 * Inserts one row per effective filter. Each insert matches either a physical filter owned by
	 * the format's client, or a filter of the owning customization for the login client. Exactly
	 * one row must be copied each time, so a filter that vanished or moved causes a failure.
	 */
	private static void copyEffectiveFilters(Properties ctx, int sourceId, int ownerId, int copyId,
		java.util.List<PrintFormatFilterCustomizationService.Filter> filters, String trxName)
	{
		for (PrintFormatFilterCustomizationService.Filter source : filters)
		{
			final String sql = "INSERT INTO adempiere.AD_PrintFormatFilter ("
				+ "AD_PrintFormatFilter_ID,AD_Client_ID,AD_Org_ID,AD_PrintFormat_ID,"
				+ "AD_Column_ID,AD_Process_Para_ID,Name,Description,FilterType,SeqNo,"
				+ "DefaultValue,DefaultValue2,IsRequired,IsVisible,IsActive,CreatedBy,UpdatedBy"
				+ ") SELECT nextval('adempiere.ad_printformatfilter_seq'),?,0,?,"
				+ "AD_Column_ID,AD_Process_Para_ID,Name,Description,FilterType,SeqNo,"
				+ "DefaultValue,DefaultValue2,IsRequired,IsVisible,IsActive,?,? "
				+ "FROM adempiere.AD_PrintFormatFilter "
				+ "WHERE AD_PrintFormatFilter_ID=? AND AD_PrintFormat_ID=? "
				+ "AND ((AD_PrintFormatCustomization_ID IS NULL AND AD_Client_ID=(SELECT p.AD_Client_ID "
				+ "FROM adempiere.AD_PrintFormat p WHERE p.AD_PrintFormat_ID=AD_PrintFormatFilter.AD_PrintFormat_ID)) "
				+ "OR (AD_PrintFormatCustomization_ID=? AND AD_Client_ID=?))";
			// The parameter order is client, copy id, CreatedBy, UpdatedBy, filter id, source
			// format, owning customization and login client. The statement needs this order.
			final int rows = org.compiere.util.DB.executeUpdateEx(sql, new Object[] {
				Env.getAD_Client_ID(ctx), copyId, Env.getAD_User_ID(ctx), Env.getAD_User_ID(ctx),
				Integer.valueOf(source.id), sourceId, ownerId, Env.getAD_Client_ID(ctx)}, trxName);
			if (rows != 1)
				throw new IllegalStateException("Un filtro cambió mientras se duplicaba el reporte.");
		}
	}

	/**
	 * The seed row with a LEFT JOIN always yields one row to insert, even when the source has no
	 * es_CL translation. ON CONFLICT then updates an existing label instead of failing. The name
	 * is the customization's name, else the source translation's name (an empty name counts as
	 * missing), else the target's name. The suffix follows the same order without the empty check.
	 * For example, with no customization and a source translation of "Total", the target gets
	 * "Total".
	 */
	private static void copySpanishItemTranslation(MPrintFormatItem source, MPrintFormatItem target,
	                                               PrintFormatResolver.ItemCustomization custom, String trxName)
	{
		// Upserts the es_CL label of the target, preferring the customized name, then the
		// source item's translation, then the target's own name.
		final String sql = "INSERT INTO adempiere.AD_PrintFormatItem_Trl (AD_PrintFormatItem_ID,"
			+ "AD_Language,AD_Client_ID,AD_Org_ID,CreatedBy,UpdatedBy,PrintName,PrintNameSuffix,"
			+ "IsTranslated) SELECT ?,'es_CL',?,0,?,?,COALESCE(?,NULLIF(t.PrintName,''),?),"
			+ "COALESCE(?,t.PrintNameSuffix,?),'Y' "
			+ "FROM (SELECT 1) seed LEFT JOIN adempiere.AD_PrintFormatItem_Trl t "
			+ "ON t.AD_PrintFormatItem_ID=? AND t.AD_Language='es_CL' "
			+ "ON CONFLICT (AD_PrintFormatItem_ID,AD_Language) DO UPDATE "
			+ "SET PrintName=EXCLUDED.PrintName,PrintNameSuffix=EXCLUDED.PrintNameSuffix,IsTranslated='Y',"
			+ "Updated=CURRENT_TIMESTAMP,UpdatedBy=EXCLUDED.UpdatedBy";
		org.compiere.util.DB.executeUpdateEx(sql, new Object[] { Integer.valueOf(target.get_ID()),
			Integer.valueOf(target.getAD_Client_ID()), Integer.valueOf(target.getCreatedBy()),
			Integer.valueOf(target.getUpdatedBy()), custom == null ? null : custom.printName, target.getPrintName(),
			custom == null ? null : custom.printNameSuffix, target.getPrintNameSuffix(),
			Integer.valueOf(source.get_ID()) }, trxName);
	}

	/**
	 * Turns the format currently shown into a company variant of its system template. Jasper
	 * reports are refused. The template is the current format itself when it belongs to client 0;
	 * otherwise it is the system template found by table and report view. differences encodes what
	 * changed, and it refuses items that have no template counterpart.
	 */
	public static int copyCurrentAsVariant(Properties ctx, MPrintFormat current, String name)
	{
		if (current == null || current.getJasperProcess_ID() > 0)
			throw new IllegalArgumentException("Solo los reportes nativos pueden copiarse como variante");
		final int clientId = Env.getAD_Client_ID(ctx);
		final int templateId = current.getAD_Client_ID() == 0 ? current.getAD_PrintFormat_ID()
			: PrintFormatResolver.findSystemTemplateId(current.getAD_Table_ID(), current.getAD_ReportView_ID(), null);
		validateWriteAccess(ctx, templateId);
		final int headerId = inTransaction("PFCopy", trxName -> {
			final MPrintFormat template = new MPrintFormat(ctx, templateId, trxName);
			// The new header takes the current format's description rather than the template's.
			int id = insertVariant(ctx, clientId, templateId, requiredName(name), current.getDescription(), trxName);
			List<PrintFormatResolver.ItemCustomization> items = differences(template, current, id);
			replaceItemCustomizations(ctx, clientId, id, items, trxName);
			return id;
		});
		invalidate(templateId);
		return headerId;
	}

	/**
	 * Updates an existing variant's header and replaces all its item overrides. The header is
	 * reloaded inside the transaction and must still belong to the client and template. The name
	 * must be unique apart from this variant. A null item list replaces the overrides with none,
	 * so every stored override is removed.
	 */
	public static void saveVariant(Properties ctx, PrintFormatResolver.Variant variant,
	                               List<PrintFormatResolver.ItemCustomization> items)
	{
		if (variant == null || variant.id <= 0)
			throw new IllegalArgumentException("La variante de reporte es obligatoria");
		final int clientId = validateWriteAccess(ctx, variant.templatePrintFormatId);
		inTransaction("PFSave", trxName -> {
			PrintFormatResolver.Variant persisted = PrintFormatResolver.loadVariant(variant.id, clientId, trxName);
			if (persisted == null || persisted.templatePrintFormatId != variant.templatePrintFormatId)
				throw new IllegalStateException("La variante cambió o no pertenece a la compañía activa");
			// Uniqueness is checked without case and surrounding spaces, and this header is
			// excluded so it does not clash with itself.
			validateUniqueVariantName(clientId, requiredName(variant.name), variant.id, trxName);
			if (variant.defaultVariant)
				clearOtherDefaults(ctx, clientId, persisted.tableId, persisted.reportViewId, persisted.id, trxName);
			final String sql = "UPDATE AD_PrintFormatCustomization SET Name=?,Description=?,"
				+ "IsActive=?,IsDefault=?,IsEkCopy='Y',Updated=CURRENT_TIMESTAMP,UpdatedBy=? "
				+ "WHERE AD_PrintFormatCustomization_ID=? AND AD_Client_ID=?";
			try (PreparedStatement ps = DB.prepareStatement(sql, trxName))
			{
				ps.setString(1, requiredName(variant.name));
				ps.setString(2, trimToNull(variant.description));
				ps.setString(3, variant.active ? "Y" : "N");
				ps.setString(4, variant.defaultVariant ? "Y" : "N");
				ps.setInt(5, Env.getAD_User_ID(ctx));
				ps.setInt(6, variant.id);
				ps.setInt(7, clientId);
				// A count other than 1 means the header vanished or changed client after the
				// reload.
				if (ps.executeUpdate() != 1)
					throw new IllegalStateException("No se actualizó la variante de reporte");
			}
			replaceItemCustomizations(ctx, clientId, variant.id, items == null
				? new ArrayList<PrintFormatResolver.ItemCustomization>() : items, trxName);
			return null;
		});
		invalidate(variant.templatePrintFormatId);
	}

	/**
	 * Removes every customization that the company holds for the template. Item rows go before
	 * headers, so no item row is left pointing at a deleted header.
	 */
	public static void resetTemplate(Properties ctx, int templatePrintFormatId)
	{
		final int clientId = validateWriteAccess(ctx, templatePrintFormatId);
		inTransaction("PFReset", trxName -> {
			deleteTemplateItemCustomizations(clientId, templatePrintFormatId, trxName);
			final String sql = "DELETE FROM AD_PrintFormatCustomization WHERE AD_PrintFormat_ID=? AND AD_Client_ID=?";
			try (PreparedStatement ps = DB.prepareStatement(sql, trxName))
			{
				ps.setInt(1, templatePrintFormatId);
				ps.setInt(2, clientId);
				ps.executeUpdate();
			}
			return null;
		});
		invalidate(templatePrintFormatId);
	}

	/**
	 * Creates a customization header with IsActive Y, IsDefault N and IsEkCopy Y. A company may
	 * hold only one per template. The template checks are repeated inside the transaction. A taken
	 * name gets a numeric suffix instead of raising an error. The id comes from the sequence
	 * before the insert so it can be returned.
	 */
	private static int insertVariant(Properties ctx, int clientId, int templateId, String name, String description, String trxName)
		throws SQLException
	{
		// A company may hold only one customization per template.
		if (org.compiere.util.DB.getSQLValueEx(trxName,
			"SELECT COUNT(*) FROM adempiere.AD_PrintFormatCustomization "
			+ "WHERE AD_Client_ID=? AND AD_PrintFormat_ID=?", Integer.valueOf(clientId), Integer.valueOf(templateId)) > 0)
			throw new IllegalStateException("Esta compañía ya tiene una personalización del reporte. "
				+ "Edítela o use Duplicar reporte para crear un reporte independiente.");
		final MPrintFormat template = new MPrintFormat(ctx, templateId, trxName);
		if (template.get_ID() <= 0 || !PrintFormatResolver.isAllowedTemplateClient(template.getAD_Client_ID())
			|| template.getJasperProcess_ID() > 0 || !template.isActive())
			throw new IllegalArgumentException("El template debe ser nativo y pertenecer a System o al fallback 1000062");
		// Auto-renames rather than refusing. For example, "Ventas" becomes "Ventas - 1" when
		// "Ventas" already exists.
		name = nextAvailableVariantName(clientId, name, trxName);
		final int id = DB.getSQLValue(trxName, "SELECT nextval('adempiere.ad_printformatcustomization_seq')");
		final String sql = "INSERT INTO AD_PrintFormatCustomization (AD_PrintFormatCustomization_ID,"
			+ "AD_Client_ID,AD_Org_ID,IsActive,Created,CreatedBy,Updated,UpdatedBy,Name,Description,"
			+ "AD_PrintFormat_ID,AD_Table_ID,AD_ReportView_ID,IsDefault,IsEkCopy) VALUES "
			+ "(?,?,0,'Y',CURRENT_TIMESTAMP,?,CURRENT_TIMESTAMP,?,?,?,?,?,?,'N','Y')";
		try (PreparedStatement ps = DB.prepareStatement(sql, trxName))
		{
			ps.setInt(1, id); ps.setInt(2, clientId); ps.setInt(3, Env.getAD_User_ID(ctx));
			ps.setInt(4, Env.getAD_User_ID(ctx)); ps.setString(5, name); ps.setString(6, description);
			ps.setInt(7, templateId); ps.setInt(8, template.getAD_Table_ID());
			// A report view id of 0 or less is stored as SQL NULL. clearOtherDefaults treats NULL
			// as 0 through COALESCE.
			if (template.getAD_ReportView_ID() > 0) ps.setInt(9, template.getAD_ReportView_ID());
			else ps.setNull(9, java.sql.Types.NUMERIC);
			ps.executeUpdate();
		}
		return id;
	}

	private static void validateUniqueVariantName(int clientId, String name,
	                                              int excludedCustomizationId, String trxName)
	{
		// Raises an error when the trimmed, case-insensitive name is already used by another
		// header of the client.
		if (variantNameExists(clientId, name, excludedCustomizationId, trxName))
			throw new IllegalArgumentException("Ya existe un reporte llamado '"
				+ name + "' en esta compañía. Ingrese otro nombre.");
	}

	private static boolean variantNameExists(int clientId, String name,
	                                         int excludedCustomizationId, String trxName)
	{
		// Compares names with case and surrounding spaces ignored, so " ventas" matches "VENTAS".
		// An excluded id of 0 makes the ?=0 condition true, so every row of the client counts.
		final String sql = "SELECT COUNT(*) FROM AD_PrintFormatCustomization "
			+ "WHERE AD_Client_ID=? AND UPPER(TRIM(Name))=UPPER(TRIM(?)) "
			+ "AND (?=0 OR AD_PrintFormatCustomization_ID<>?)";
		return DB.getSQLValue(trxName, sql, Integer.valueOf(clientId), name,
			Integer.valueOf(excludedCustomizationId), Integer.valueOf(excludedCustomizationId)) > 0;
	}

	/**
	 * Tries the name itself, then "name - 1", "name - 2", and so on up to 9999, and returns the
	 * first free one. If all are taken, it raises an error.
	 */
	private static String nextAvailableVariantName(int clientId, String requestedName, String trxName)
	{
		String base = requiredName(requestedName);
		if (!variantNameExists(clientId, base, 0, trxName))
			return base;
		for (int i = 1; i < 10000; i++)
		{
			String candidate = base + " - " + i;
			if (!variantNameExists(clientId, candidate, 0, trxName))
				return candidate;
		}
		throw new IllegalStateException("No fue posible asignar un nombre único a la copia del reporte");
	}

	/**
	 * Rewrites all item overrides of a header: it deletes the existing rows, then inserts one row
	 * per non-empty customization. Each item must belong to the header's template and pass column
	 * access. The statement has 50 placeholders that are filled in column order, so a new column
	 * needs its name, a ? and a setter at the same position.
	 */
	private static void replaceItemCustomizations(Properties ctx, int clientId, int customizationId,
	                                              List<PrintFormatResolver.ItemCustomization> items, String trxName)
		throws SQLException
	{
		deleteItemCustomizations(clientId, customizationId, trxName);
		final String sql = "INSERT INTO AD_PrintFormatItemCustomization ("
			+ "AD_PFItemCustomization_ID,AD_Client_ID,AD_Org_ID,IsActive,Created,CreatedBy,"
			+ "Updated,UpdatedBy,AD_PrintFormatCustomization_ID,AD_PrintFormatItem_ID,AD_Column_ID,"
			+ "ItemIsActive,IsPrinted,SeqNo,IsRelativePosition,IsNextLine,IsNextPage,XPosition,"
			+ "YPosition,XSpace,YSpace,MaxWidth,MaxHeight,IsFixedWidth,IsHeightOneLine,"
			+ "FieldAlignmentType,LineAlignmentType,AD_PrintColor_ID,AD_PrintFont_ID,FormatPattern,"
			+ "PrintName,PrintNameSuffix,BelowColumn,LineWidth,ArcDiameter,ShapeType,"
			+ "IsFilledRectangle,BarcodeType,IsOrderBy,SortNo,IsDesc,IsGroupBy,IsSummarized,"
			+ "IsCounted,IsMinCalc,IsMaxCalc,IsAveraged,AJ_HeaderBG_PrintColor_ID,AJ_RangeColor1_ID,"
			+ "AJ_RangeColor2_ID,AJ_RangeMax1,AJ_RangeMin2,AJ_RangeMin1,AJ_RangeMax2) VALUES "
			+ "(?,?,0,'Y',CURRENT_TIMESTAMP,?,CURRENT_TIMESTAMP,"
			+ "?,?,?,?,?,?,?,?,?,?,"
			+ "?,?,?,?,?,?,?,?,?,?,"
			+ "?,?,?,?,?,?,?,?,?,?,"
			+ "?,?,?,?,?,?,?,?,?,?,"
			+ "?,?,?,?,?,?,?)";
		for (PrintFormatResolver.ItemCustomization item : items)
		{
			// Null or all-null customizations are skipped, so no rows are stored that change
			// nothing.
			if (item == null || isEmpty(item))
				continue;
			validateItemAccess(ctx, customizationId, item, trxName);
			// One sequence value is fetched per row, before the insert.
			final int id = DB.getSQLValue(trxName, "SELECT nextval('adempiere.ad_printformatitemcustomization_seq')");
			try (PreparedStatement ps = DB.prepareStatement(sql, trxName))
			{
				int p = 1;
				ps.setInt(p++, id); ps.setInt(p++, clientId); ps.setInt(p++, Env.getAD_User_ID(ctx));
				ps.setInt(p++, Env.getAD_User_ID(ctx)); ps.setInt(p++, customizationId);
				// templateItemId is stored as given. validateItemAccess has already confirmed it
				// is an item of the template.
				ps.setInt(p++, item.templateItemId);
				setInteger(ps, p++, item.columnId);
				setBoolean(ps, p++, item.itemActive); setBoolean(ps, p++, item.printed);
				setInteger(ps, p++, item.seqNo); setBoolean(ps, p++, item.relativePosition);
				setBoolean(ps, p++, item.nextLine); setBoolean(ps, p++, item.nextPage);
				setInteger(ps, p++, item.xPosition); setInteger(ps, p++, item.yPosition);
				setInteger(ps, p++, item.xSpace); setInteger(ps, p++, item.ySpace);
				setInteger(ps, p++, item.maxWidth); setInteger(ps, p++, item.maxHeight);
				setBoolean(ps, p++, item.fixedWidth); setBoolean(ps, p++, item.heightOneLine);
				ps.setString(p++, trimToNull(item.fieldAlignmentType));
				ps.setString(p++, trimToNull(item.lineAlignmentType));
				setInteger(ps, p++, item.printColorId); setInteger(ps, p++, item.printFontId);
				ps.setString(p++, item.formatPattern); ps.setString(p++, item.printName);
				ps.setString(p++, item.printNameSuffix); setInteger(ps, p++, item.belowColumn);
				setInteger(ps, p++, item.lineWidth); setInteger(ps, p++, item.arcDiameter);
				ps.setString(p++, trimToNull(item.shapeType)); setBoolean(ps, p++, item.filledRectangle);
				ps.setString(p++, trimToNull(item.barcodeType)); setBoolean(ps, p++, item.orderBy);
				setInteger(ps, p++, item.sortNo); setBoolean(ps, p++, item.descending);
				setBoolean(ps, p++, item.groupBy); setBoolean(ps, p++, item.summarized);
				setBoolean(ps, p++, item.counted); setBoolean(ps, p++, item.minimum);
				setBoolean(ps, p++, item.maximum); setBoolean(ps, p++, item.averaged);
				setInteger(ps, p++, item.headerBackgroundPrintColorId);
				setInteger(ps, p++, item.rangeColor1Id); setInteger(ps, p++, item.rangeColor2Id);
				setDecimal(ps, p++, item.rangeMax1); setDecimal(ps, p++, item.rangeMin2);
				setDecimal(ps, p++, item.rangeMin1); setDecimal(ps, p++, item.rangeMax2);
				ps.executeUpdate();
			}
		}
	}

	/**
	 * The delete is limited to the client, so another company's rows under the same header id are
	 * not touched.
	 */
	private static void deleteItemCustomizations(int clientId, int customizationId, String trxName) throws SQLException
	{
		final String sql = "DELETE FROM AD_PrintFormatItemCustomization WHERE AD_PrintFormatCustomization_ID=? AND AD_Client_ID=?";
		try (PreparedStatement ps = DB.prepareStatement(sql, trxName))
		{
			ps.setInt(1, customizationId); ps.setInt(2, clientId); ps.executeUpdate();
		}
	}

	/**
	 * Clears item overrides for all of the client's headers on the template, through the EXISTS
	 * join to the header table.
	 */
	private static void deleteTemplateItemCustomizations(int clientId, int templateId, String trxName) throws SQLException
	{
		final String sql = "DELETE FROM AD_PrintFormatItemCustomization i "
			+ "WHERE i.AD_Client_ID=? AND EXISTS (SELECT 1 FROM AD_PrintFormatCustomization c "
			+ "WHERE c.AD_PrintFormatCustomization_ID=i.AD_PrintFormatCustomization_ID "
			+ "AND c.AD_Client_ID=? AND c.AD_PrintFormat_ID=?)";
		try (PreparedStatement ps = DB.prepareStatement(sql, trxName))
		{
			ps.setInt(1, clientId); ps.setInt(2, clientId); ps.setInt(3, templateId); ps.executeUpdate();
		}
	}

	/**
	 * Confirms that the item id belongs to the format of this customization header by joining
	 * header, format and item. A missing row raises an error. A column item must also pass the
	 * default role's column access on the format's table.
	 */
	private static void validateItemAccess(Properties ctx, int customizationId,
	                                       PrintFormatResolver.ItemCustomization item, String trxName) throws SQLException
	{
		final String sql = "SELECT pf.AD_Table_ID,COALESCE(i.AD_Column_ID,0) FROM AD_PrintFormatCustomization c "
			+ "JOIN AD_PrintFormat pf ON pf.AD_PrintFormat_ID=c.AD_PrintFormat_ID "
			+ "JOIN AD_PrintFormatItem i ON i.AD_PrintFormat_ID=pf.AD_PrintFormat_ID AND i.AD_PrintFormatItem_ID=? "
			+ "WHERE c.AD_PrintFormatCustomization_ID=?";
		try (PreparedStatement ps = DB.prepareStatement(sql, trxName))
		{
			ps.setInt(1, item.templateItemId);
			ps.setInt(2, customizationId);
			try (ResultSet rs = ps.executeQuery())
			{
				if (!rs.next())
					throw new IllegalArgumentException("El ítem no pertenece al template de la variante");
				final int columnId = rs.getInt(2);
				if (columnId > 0 && !MRole.getDefault().isColumnAccess(rs.getInt(1), columnId, true))
					throw new SecurityException("El rol no puede personalizar una columna restringida");
			}
		}
	}

	/**
	 * Clears IsDefault on the client's other headers for the same table and report view. The
	 * viewId is compared through COALESCE(…,0), so 0 matches headers with a NULL view. For
	 * example, table 259 and view 0 clear every other default of table 259 that has no view.
	 */
	private static void clearOtherDefaults(Properties ctx, int clientId, int tableId, int viewId,
	                                       int excludedId, String trxName) throws SQLException
	{
		final String sql = "UPDATE AD_PrintFormatCustomization SET IsDefault='N',"
			+ "Updated=CURRENT_TIMESTAMP,UpdatedBy=? WHERE AD_Client_ID=? AND AD_Table_ID=? "
			+ "AND COALESCE(AD_ReportView_ID,0)=? AND AD_PrintFormatCustomization_ID<>? AND IsDefault='Y'";
		try (PreparedStatement ps = DB.prepareStatement(sql, trxName))
		{
			ps.setInt(1, Env.getAD_User_ID(ctx)); ps.setInt(2, clientId);
			ps.setInt(3, tableId); ps.setInt(4, viewId); ps.setInt(5, excludedId); ps.executeUpdate();
		}
	}

	/**
	 * Derives the overrides that turn the template into the current format. Each template item is
	 * matched to a current item by item id, then by column, then by signature. Unmatched template
	 * items become inactive. Matched ones record only the fields that differ. Every current item
	 * must be matched by some template item; otherwise the copy would lose data and is refused.
	 */
	private static List<PrintFormatResolver.ItemCustomization> differences(MPrintFormat template,
	                                                                       MPrintFormat current, int customizationId)
	{
		Map<Integer, MPrintFormatItem> currentById = new HashMap<Integer, MPrintFormatItem>();
		Map<Integer, MPrintFormatItem> currentByColumn = new HashMap<Integer, MPrintFormatItem>();
		Map<String, MPrintFormatItem> currentBySignature = new HashMap<String, MPrintFormatItem>();
		Set<Integer> matchedCurrentItems = new HashSet<Integer>();
		for (MPrintFormatItem item : current.getItems())
		{
			currentById.put(Integer.valueOf(item.getAD_PrintFormatItem_ID()), item);
			if (item.getAD_Column_ID() > 0)
				currentByColumn.put(Integer.valueOf(item.getAD_Column_ID()), item);
			currentBySignature.put(signature(item), item);
		}
		List<PrintFormatResolver.ItemCustomization> result = new ArrayList<PrintFormatResolver.ItemCustomization>();
		for (MPrintFormatItem base : template.getItems())
		{
			MPrintFormatItem match = currentById.get(Integer.valueOf(base.getAD_PrintFormatItem_ID()));
			// For example, a template item with id 100 and column 500, where the current format
			// holds item 230 on column 500, matches item 230 through the column map.
			if (match == null && base.getAD_Column_ID() > 0) match = currentByColumn.get(Integer.valueOf(base.getAD_Column_ID()));
			if (match == null) match = currentBySignature.get(signature(base));
			PrintFormatResolver.ItemCustomization difference = new PrintFormatResolver.ItemCustomization();
			difference.customizationId = customizationId;
			difference.templateItemId = base.getAD_PrintFormatItem_ID();
			difference.columnId = base.getAD_Column_ID() > 0 ? Integer.valueOf(base.getAD_Column_ID()) : null;
			if (match == null)
			{
				// A template item missing from the current format is stored as inactive, so
				// applying the variant hides it.
				difference.itemActive = Boolean.FALSE;
			}
			else
			{
				// The match is recorded for the lossless check after the loop.
				matchedCurrentItems.add(Integer.valueOf(match.getAD_PrintFormatItem_ID()));
				difference.printed = difference(base.isPrinted(), match.isPrinted());
				// Each difference call returns null when the values are equal. For example, base
				// seqNo 10 and current 20 store 20, while 10 and 10 store null.
				difference.seqNo = difference(base.getSeqNo(), match.getSeqNo());
				difference.relativePosition = difference(base.isRelativePosition(), match.isRelativePosition());
				difference.nextLine = difference(base.isNextLine(), match.isNextLine());
				difference.nextPage = difference(base.isNextPage(), match.isNextPage());
				difference.xPosition = difference(base.getXPosition(), match.getXPosition());
				difference.yPosition = difference(base.getYPosition(), match.getYPosition());
				difference.xSpace = difference(base.getXSpace(), match.getXSpace());
				difference.ySpace = difference(base.getYSpace(), match.getYSpace());
				difference.maxWidth = difference(base.getMaxWidth(), match.getMaxWidth());
				difference.maxHeight = difference(base.getMaxHeight(), match.getMaxHeight());
				difference.fixedWidth = difference(base.isFixedWidth(), match.isFixedWidth());
				difference.heightOneLine = difference(base.isHeightOneLine(), match.isHeightOneLine());
				difference.fieldAlignmentType = difference(base.getFieldAlignmentType(), match.getFieldAlignmentType());
				difference.lineAlignmentType = difference(base.getLineAlignmentType(), match.getLineAlignmentType());
				difference.printColorId = difference(base.getAD_PrintColor_ID(), match.getAD_PrintColor_ID());
				difference.printFontId = difference(base.getAD_PrintFont_ID(), match.getAD_PrintFont_ID());
				difference.formatPattern = difference(base.getFormatPattern(), match.getFormatPattern());
				difference.printName = difference(base.getPrintName(), match.getPrintName());
				difference.printNameSuffix = difference(base.getPrintNameSuffix(), match.getPrintNameSuffix());
				difference.belowColumn = difference(base.getBelowColumn(), match.getBelowColumn());
				difference.lineWidth = difference(base.getLineWidth(), match.getLineWidth());
				difference.arcDiameter = difference(base.getArcDiameter(), match.getArcDiameter());
				difference.shapeType = difference(base.getShapeType(), match.getShapeType());
				difference.filledRectangle = difference(base.isFilledRectangle(), match.isFilledRectangle());
				difference.barcodeType = difference(base.getBarcodeType(), match.getBarcodeType());
				difference.orderBy = difference(base.isOrderBy(), match.isOrderBy());
				difference.sortNo = difference(base.getSortNo(), match.getSortNo());
				difference.descending = difference(base.isDesc(), match.isDesc());
				difference.groupBy = difference(base.isGroupBy(), match.isGroupBy());
				difference.summarized = difference(base.isSummarized(), match.isSummarized());
				difference.counted = difference(base.isCounted(), match.isCounted());
				difference.minimum = difference(base.isMinCalc(), match.isMinCalc());
				difference.maximum = difference(base.isMaxCalc(), match.isMaxCalc());
				difference.averaged = difference(base.isAveraged(), match.isAveraged());
				difference.headerBackgroundPrintColorId = difference(
					customInt(base, "AJ_HeaderBG_PrintColor_ID"), customInt(match, "AJ_HeaderBG_PrintColor_ID"));
				difference.rangeColor1Id = difference(customInt(base, "AJ_RangeColor1_ID"), customInt(match, "AJ_RangeColor1_ID"));
				difference.rangeColor2Id = difference(customInt(base, "AJ_RangeColor2_ID"), customInt(match, "AJ_RangeColor2_ID"));
				difference.rangeMax1 = difference(customDecimal(base, "AJ_RangeMax1"), customDecimal(match, "AJ_RangeMax1"));
				difference.rangeMin2 = difference(customDecimal(base, "AJ_RangeMin2"), customDecimal(match, "AJ_RangeMin2"));
				difference.rangeMin1 = difference(customDecimal(base, "AJ_RangeMin1"), customDecimal(match, "AJ_RangeMin1"));
				difference.rangeMax2 = difference(customDecimal(base, "AJ_RangeMax2"), customDecimal(match, "AJ_RangeMax2"));
			}
			// Matched items that are identical produce an empty customization, which is left out.
			if (!isEmpty(difference))
				result.add(difference);
		}
		// Any current item that no template item matched has no counterpart, so the copy is
		// refused with that item's name.
		for (MPrintFormatItem current_ : current.getItems())
			if (!matchedCurrentItems.contains(Integer.valueOf(current_.getAD_PrintFormatItem_ID())))
				throw new IllegalArgumentException("No se puede copiar sin pérdida: el ítem '"
					+ current_.getName() + "' no existe en el template global");
		return result;
	}

	/**
	 * Joins name, print format type and sequence number with "|". Items are matched only if all
	 * three agree.
	 */
	private static String signature(MPrintFormatItem item)
	{
		return item.getName() + "|" + item.getPrintFormatType() + "|" + item.getSeqNo();
	}

	/**
	 * The common precondition for company customizations. The customization tables must be
	 * installed, the login client must be above 0, and the template must be an active non-Jasper
	 * format of an allowed client. The role must be able to report on its table and must have
	 * table access to both customization tables. Returns the login client id.
	 */
	static int validateWriteAccess(Properties ctx, int templatePrintFormatId)
	{
		if (!PrintFormatResolver.isCustomizationInstalled())
			throw new IllegalStateException("Instale primero las tablas de personalización de reportes");
		final int clientId = Env.getAD_Client_ID(ctx);
		if (clientId <= 0)
			throw new IllegalStateException("System no crea variantes de compañía");
		final MPrintFormat template = new MPrintFormat(ctx, templatePrintFormatId, null);
		if (template.get_ID() <= 0 || !PrintFormatResolver.isAllowedTemplateClient(template.getAD_Client_ID())
			|| template.getJasperProcess_ID() > 0 || !template.isActive())
			throw new IllegalArgumentException("El origen debe ser un template nativo activo de System o del fallback 1000062");
		final MRole role = MRole.getDefault();
		if (!role.isCanReport(template.getAD_Table_ID()))
			throw new SecurityException("El rol no puede ejecutar reportes de esta tabla");
		final int headerTable = DB.getSQLValue(null, "SELECT AD_Table_ID FROM AD_Table WHERE TableName=?", "AD_PrintFormatCustomization");
		final int itemTable = DB.getSQLValue(null, "SELECT AD_Table_ID FROM AD_Table WHERE TableName=?", "AD_PrintFormatItemCustomization");
		if (!role.isTableAccess(headerTable, false) || !role.isTableAccess(itemTable, false))
			throw new SecurityException("El rol no tiene permiso para personalizar reportes");
		return clientId;
	}

	/**
	 * Allows the transaction body to throw checked exceptions such as SQLException.
	 */
	@FunctionalInterface
	private interface TransactionWork<T>
	{
		T execute(String trxName) throws Exception;
	}

	/**
	 * Runs work in a fresh named transaction. It commits on success and treats a false commit
	 * result as a failure. On any exception it rolls back and rethrows. Runtime exceptions pass
	 * through unchanged, and checked ones are wrapped with the deepest cause's message. The
	 * transaction is always closed.
	 */
	private static <T> T inTransaction(String prefix, TransactionWork<T> work)
	{
		final String trxName = Trx.createTrxName(prefix);
		final Trx trx = Trx.get(trxName, true);
		try
		{
			T value = work.execute(trxName);
			if (!trx.commit(true))
				throw new SQLException("La transacción no pudo confirmar la personalización");
			return value;
		}
		catch (Exception e)
		{
			trx.rollback();
			throw e instanceof RuntimeException ? (RuntimeException) e
				: new AdempiereException(saveFailureMessage(e), e);
		}
		finally
		{
			trx.close();
		}
	}

	/**
	 * Walks to the deepest cause and stops at a cause that refers to itself, so a self-cycle
	 * cannot loop forever. For example, a wrapped SQLException whose message is "duplicate key"
	 * yields the fixed text followed by ": duplicate key". A cause without a message yields only
	 * the fixed text.
	 */
	private static String saveFailureMessage(Exception exception)
	{
		Throwable current = exception;
		while (current.getCause() != null && current.getCause() != current)
			current = current.getCause();
		String detail = trimToNull(current.getMessage());
		return detail == null ? "No fue posible guardar la personalización del reporte"
			: "No fue posible guardar la personalización del reporte: " + detail;
	}

	/**
	 * Removes the format from the MPrintFormat cache and resets the caches registered for both
	 * customization tables, so the next read reloads them.
	 */
	private static void invalidate(int templateId)
	{
		MPrintFormat.deleteFromCache(templateId);
		CacheMgt.get().reset("AD_PrintFormatCustomization");
		CacheMgt.get().reset("AD_PrintFormatItemCustomization");
	}

	/**
	 * Trims the name and requires it to be non-empty and at most 120 characters. For example, "
	 * Ventas  " becomes "Ventas", while a blank name or one of 121 characters is refused.
	 */
	private static String requiredName(String name)
	{
		name = trimToNull(name);
		if (name == null) throw new IllegalArgumentException("Ingrese el nombre del nuevo reporte");
		if (name.length() > 120) throw new IllegalArgumentException("El nombre del reporte no puede superar 120 caracteres");
		return name;
	}

	/**
	 * Trims the value and turns a null or blank string into null. For example, "   " becomes null.
	 */
	private static String trimToNull(String value)
	{
		if (value == null) return null;
		value = value.trim();
		return value.length() == 0 ? null : value;
	}

	/**
	 * A null value is sent as a typed NUMERIC NULL, so the column is left empty rather than set to
	 * 0.
	 */
	private static void setInteger(PreparedStatement ps, int idx, Integer value) throws SQLException
	{
		if (value == null) ps.setNull(idx, java.sql.Types.NUMERIC); else ps.setInt(idx, value.intValue());
	}

	private static void setDecimal(PreparedStatement ps, int idx, BigDecimal value) throws SQLException
	{
		if (value == null) ps.setNull(idx, java.sql.Types.NUMERIC); else ps.setBigDecimal(idx, value);
	}

	/**
	 * Custom columns are read as int so that differences can compare them with the int overload.
	 */
	private static int customInt(MPrintFormatItem item, String columnName)
	{
		return item.get_ValueAsInt(columnName);
	}

	/**
	 * A value that is not a BigDecimal is converted through its string form. For example, an
	 * Integer 5 becomes BigDecimal 5.
	 */
	private static BigDecimal customDecimal(MPrintFormatItem item, String columnName)
	{
		Object value = item.get_Value(columnName);
		if (value instanceof BigDecimal) return (BigDecimal) value;
		return value == null ? null : new BigDecimal(value.toString());
	}

	/**
	 * Stores a boolean as the character Y or N. Null becomes a typed CHAR NULL, which means no
	 * override.
	 */
	private static void setBoolean(PreparedStatement ps, int idx, Boolean value) throws SQLException
	{
		if (value == null) ps.setNull(idx, java.sql.Types.CHAR); else ps.setString(idx, value.booleanValue() ? "Y" : "N");
	}

	/**
	 * True when every override field is null. customizationId, templateItemId and columnId are
	 * ignored, so an entry that names only a column counts as empty.
	 */
	private static boolean isEmpty(PrintFormatResolver.ItemCustomization c)
	{
		return c.itemActive == null && c.printed == null && c.seqNo == null && c.relativePosition == null
			&& c.nextLine == null && c.nextPage == null && c.xPosition == null && c.yPosition == null
			&& c.xSpace == null && c.ySpace == null && c.maxWidth == null && c.maxHeight == null
			&& c.fixedWidth == null && c.heightOneLine == null && c.fieldAlignmentType == null
			&& c.lineAlignmentType == null && c.printColorId == null && c.printFontId == null
			&& c.formatPattern == null && c.printName == null && c.printNameSuffix == null
			&& c.belowColumn == null && c.lineWidth == null && c.arcDiameter == null
			&& c.shapeType == null && c.filledRectangle == null && c.barcodeType == null
			&& c.orderBy == null && c.sortNo == null && c.descending == null && c.groupBy == null
			&& c.summarized == null && c.counted == null && c.minimum == null && c.maximum == null
			&& c.averaged == null && c.headerBackgroundPrintColorId == null
			&& c.rangeColor1Id == null && c.rangeColor2Id == null && c.rangeMax1 == null
			&& c.rangeMin2 == null && c.rangeMin1 == null && c.rangeMax2 == null;
	}

	/**
	 * Returns the modified value only when it differs. For example, base true and modified false
	 * give FALSE, while equal values give null.
	 */
	private static Boolean difference(boolean base, boolean modified)
	{
		return base == modified ? null : Boolean.valueOf(modified);
	}

	/**
	 * Returns the modified int only when it differs from the base. Equal values give null.
	 */
	private static Integer difference(int base, int modified)
	{
		return base == modified ? null : Integer.valueOf(modified);
	}

	/**
	 * Null-safe comparison: null against "X" gives "X", "X" against null gives null, and equal
	 * strings give null.
	 */
	private static String difference(String base, String modified)
	{
		return Objects.equals(base, modified) ? null : modified;
	}

	/**
	 * Uses equals, so scale counts: 1.0 against 1.00 is a difference and gives 1.00.
	 */
	private static BigDecimal difference(BigDecimal base, BigDecimal modified)
	{
		return Objects.equals(base, modified) ? null : modified;
	}
}
