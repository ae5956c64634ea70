package org.telnolia.model;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Properties;

import org.compiere.model.GridField;
import org.compiere.model.GridFieldVO;
import org.compiere.model.GridTab;
import org.compiere.model.GridTabVO;
import org.compiere.model.MColumn;
import org.compiere.model.MTable;
import org.compiere.util.DisplayType;
import org.compiere.util.Env;
import org.junit.jupiter.api.Test;
import org.telnolia.test.HostTestBase;

class BusinessPartnerDocTypeCalloutTest extends HostTestBase {
	private static final int WINDOW = 7;

	/** An order tab of window WINDOW with the fields the callout reads and writes, on a new row. */
	private static GridTab orderTab() throws Exception {
		Properties ctx = Env.getCtx();
		Constructor<GridTabVO> tabVO = GridTabVO.class.getDeclaredConstructor(Properties.class, int.class);
		tabVO.setAccessible(true);
		GridTabVO vo = tabVO.newInstance(ctx, WINDOW);
		vo.TableName = "C_Order";
		vo.AD_Table_ID = MTable.getTable_ID("C_Order");
		vo.IsInsertRecord = true;
		vo.IsDeleteable = true;
		vo.WhereClause = "";
		vo.OrderByClause = "";
		ArrayList<GridFieldVO> fields = new ArrayList<>();
		for (String column : new String[] { "C_Order_ID", "C_BPartner_ID", "C_DocTypeTarget_ID" }) {
			Constructor<GridFieldVO> fieldVO = GridFieldVO.class.getDeclaredConstructor(Properties.class, int.class,
					int.class, int.class, int.class, boolean.class);
			fieldVO.setAccessible(true);
			GridFieldVO field = fieldVO.newInstance(ctx, WINDOW, 0, 0, 0, false);
			MColumn dictionary = MColumn.get(ctx, MColumn.getColumn_ID("C_Order", column));
			field.ColumnName = column;
			field.Header = column;
			field.AD_Column_ID = dictionary.getAD_Column_ID();
			field.AD_Table_ID = vo.AD_Table_ID;
			field.displayType = column.equals("C_Order_ID") ? DisplayType.ID : DisplayType.Integer;
			field.IsKey = column.equals("C_Order_ID");
			field.IsUpdateable = true;
			field.IsDisplayed = true;
			field.Callout = dictionary.getCallout();
			field.initFinish();
			fields.add(field);
		}
		Field list = GridTabVO.class.getDeclaredField("Fields");
		list.setAccessible(true);
		list.set(vo, fields);
		Field loaded = GridTabVO.class.getDeclaredField("initFields");
		loaded.setAccessible(true);
		loaded.set(vo, true);
		GridTab tab = new GridTab(vo, null);
		tab.initTab(false);
		tab.query(false);
		tab.dataNew(false);
		return tab;
	}

	@Test
	void theBusinessPartnerSetsTheSalesOrPurchaseTargetDocTypeOfTheWindow() throws Exception {
		int sales = insert("C_DocType", "Name", "Factura afecta", "DocBaseType", "ARI", "IsSOTrx", true);
		int purchase = insert("C_DocType", "Name", "Factura de compra", "DocBaseType", "API");
		int partner = insert("C_BPartner", "Value", "CALL-1", "Name", "Cliente callout", "C_DocType_ID", sales,
				"C_DocTypePO", purchase);
		GridTab tab = orderTab();
		GridField field = tab.getField("C_BPartner_ID");
		assertTrue(field.getCallout().contains("org.telnolia.model.BusinessPartnerDocTypeCallout.bPartner"),
				field.getCallout());

		Env.setContext(Env.getCtx(), WINDOW, "IsSOTrx", "Y");
		tab.setValue(field, partner);
		tab.processFieldChange(field);
		assertEquals(sales, tab.getValue("C_DocTypeTarget_ID"));

		Env.setContext(Env.getCtx(), WINDOW, "IsSOTrx", "N");
		tab.setValue(field, partner);
		tab.processFieldChange(field);
		assertEquals(purchase, tab.getValue("C_DocTypeTarget_ID"));

		// A partner without document types leaves the window's one as it is.
		tab.setValue(field, insert("C_BPartner", "Value", "CALL-2", "Name", "Sin tipos"));
		tab.processFieldChange(field);
		assertEquals(purchase, tab.getValue("C_DocTypeTarget_ID"));
	}
}
