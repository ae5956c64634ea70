/*
 * Tests the process that imports received vendor invoices for one organization and a June 2024
 * range from a DTE gateway that serves a JSON file of documents. One gateway is started before all
 * tests and stopped after them. Each test points the System client's DTEBoxServer setting at the
 * gateway's port, creates a recipient organization the test role reaches, and then runs the
 * import. Results are read back from AJC_VendorInvoiceImport with SQL. One test imports twice to
 * show that the second run only refreshes states, and the other shows that an invalid RUT ends the
 * run before any row is written.
 */
package org.telnolia.process.gdexpress;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.nio.file.Path;
import java.sql.Timestamp;

import org.compiere.model.MRole;
import org.compiere.process.ProcessInfo;
import org.compiere.util.CacheMgt;
import org.compiere.util.DB;
import org.compiere.util.Env;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.telnolia.test.HostTestBase;

import dtegateway.DteGateway;

class EKProcessGDExpressVendorInvoiceTest extends HostTestBase {
	private static DteGateway gateway;

	@BeforeAll
	static void start() throws Exception {
		// Built with port 0, so the tests ask it for its port afterwards instead of assuming one.
		gateway = new DteGateway(0, "YOUR_DTEBOX_AUTH_KEY", Path.of("stubs/dte-gateway/documentos.json"));
	}

	@AfterAll
	static void stop() {
		gateway.detener();
	}

	/** A setting of the System client, or of client 11 (as the gateway address and the vehicle switch are). */
	private static void setting(int client, String name, String value) {
		// NOT EXISTS on name and client keeps an existing setting as it is, so both tests can call
		// this without duplicating rows. The row goes in through SQL with the sequence, so no
		// cache reset happens here.
		DB.executeUpdateEx("INSERT INTO AD_SysConfig (AD_SysConfig_ID, AD_Client_ID, AD_Org_ID, Name, Value, "
				+ "ConfigurationLevel, EntityType) SELECT nextval('ad_sysconfig_seq'), ?, 0, ?, ?, 'S', "
				+ "'U' WHERE NOT EXISTS (SELECT 1 FROM AD_SysConfig WHERE Name=? AND AD_Client_ID=?)",
				new Object[] { client, name, value, name, client }, null);
	}

	/** An organization with that RUT which the test role reaches. */
	private static int recipient(String rut) {
		// EK_Value holds the RUT the process searches with for this organization.
		int org = insert("AD_Org", "Value", "R" + rut, "Name", "Receptora " + rut, "EK_Value", rut);
		DB.executeUpdateEx("INSERT INTO AD_Role_OrgAccess (AD_Role_ID, AD_Org_ID, AD_Client_ID, IsReadOnly) VALUES (?,?,?,'N')",
				new Object[] { ROLE, org, CLIENT }, null);
		// Reloads the default role so the access row just inserted is seen by the run.
		MRole.getDefault(Env.getCtx(), true);
		return org;
	}

	private static ProcessInfo importJune(int org) {
		// No record; the range is June 1 to 30, 2024, with FixedQty 1 and the organization as
		// parameters.
		return runProcess("EKProcessGDExpressVendorInvoice", 0, 0, "DateFrom", Timestamp.valueOf("2024-06-01 00:00:00"),
				"DateTo", Timestamp.valueOf("2024-06-30 00:00:00"), "FixedQty", 1, "AD_Org_ID", org);
	}

	/**
	 * columns is spliced into the SELECT, so callers pass SQL expressions such as a '|'-joined
	 * concatenation; the row is picked by org and GDExpress code.
	 */
	private static String imported(int org, String code, String columns) {
		return DB.getSQLValueString(null, "SELECT " + columns + " FROM AJC_VendorInvoiceImport WHERE AD_Org_ID=? "
				+ "AND AJ_GDExpressCode=?", org, code);
	}

	@Test
	void importsTheReceivedInvoicesWithTheirClaimStateCreatingTheNewVendorAndRefreshesThemOnTheNextRun() {
		setting(0, "DTEBoxServer", "http://127.0.0.1:" + gateway.port() + "/api/Core.svc/Core");
		setting(CLIENT, "EK_GDEXPRESS_VEHICLE_DESCRIPTION", "Y");
		// Region 1000002 is added for client 0 only when missing; the cache reset that follows
		// lets the host see it and the settings above.
		DB.executeUpdateEx("INSERT INTO C_Region (C_Region_ID, AD_Client_ID, C_Country_ID, Name, IsDefault) SELECT 1000002,"
				+ " 0, 152, 'Metropolitana', 'N' WHERE NOT EXISTS (SELECT 1 FROM C_Region WHERE C_Region_ID=1000002)", null);
		CacheMgt.get().reset();
		// A default partner group for the vendor the import is expected to create.
		insert("C_BP_Group", "Value", "PROV", "Name", "Proveedores", "IsDefault", true);
		// An existing vendor whose ID the first document's import row must carry.
		int andes = insert("C_BPartner", "Value", "76086428-5", "Name", "Distribuidora Los Andes SpA", "IsVendor", true);
		int org = recipient("76543210-3");
		// the same RUT in an organization of a later client leaves this client's documents to this client
		DB.executeUpdateEx("INSERT INTO AD_Org (AD_Org_ID, AD_Client_ID, IsActive, Value, Name, EK_Value) VALUES "
				+ "(nextval('ad_org_seq'), ?, 'Y', 'R2', 'Receptora en otra compañía', '76543210-3')",
				new Object[] { insert("AD_Client", "Value", "GDE-OTRA", "Name", "Otra compañía") }, null);
		// The document type with SerNo 33, which the import row coded T33… is expected to
		// reference.
		int invoiceType = insert("C_DocType", "Name", "Factura de proveedor", "DocBaseType", "API", "SerNo", "33",
				"PriorityNo", 100, "GL_Category_ID", 0);

		ProcessInfo first = importJune(org);
		ProcessInfo again = importJune(org);

		assertFalse(first.isError(), first.getSummary());
		assertEquals("Se rescatan 2 documentos. Estados actualizados de documentos existentes: 0.", first.getSummary());
		// The second run over the same range imports nothing new and updates the states of the 2
		// rows already there.
		assertEquals("Se rescatan 0 documentos. Estados actualizados de documentos existentes: 2.", again.getSummary());
		assertEquals(2, DB.getSQLValue(null, "SELECT COUNT(*) FROM AJC_VendorInvoiceImport WHERE AD_Org_ID=?", org));
		assertEquals(andes + "|" + invoiceType + "|ACD|2024-06-05 00:00:00|50101|999600|2024-07-03 00:00:00|Vehículo: Patente KXRT45; "
				+ "Transportista 76111222-3; Chofer Juan Pérez (12345678-5)", imported(org, "T33F50101E76086428-5",
						"C_BPartner_ID||'|'||C_DocType_ID||'|'||AJ_ClaimAction||'|'||AJ_ClaimDate||'|'||AJ_DocNo||'|'||GrandTotal||'|'||DueDate"
								+ "||'|'||Description"));
		assertEquals("{\"Patente\":\"KXRT45\",\"RUTTrans\":\"76111222-3\",\"RUTChofer\":\"12345678-5\","
				+ "\"NombreChofer\":\"Juan Pérez\"}", imported(org, "T33F50101E76086428-5", "AJ_VehicleData"));
		// The T34 document has no claim action; its partner is looked up here because the import
		// created it.
		int vendor = DB.getSQLValue(null, "SELECT C_BPartner_ID FROM AJC_VendorInvoiceImport WHERE AD_Org_ID=? "
				+ "AND AJ_GDExpressCode='T34F812E77889900-1' AND AJ_ClaimAction IS NULL AND ExemptAmt=250500.5", org);
		assertEquals("77889900-1|Maderas del Sur Ltda.|Comercializadora|Y|Temuco|152|1000002|1215429", DB.getSQLValueString(
				null, "SELECT bp.Value||'|'||bp.Name||'|'||bp.Name2||'|'||bp.IsVendor||'|'||l.Address1||'|'||l.C_Country_ID"
						+ "||'|'||l.C_Region_ID||'|'||l.C_City_ID FROM C_BPartner bp JOIN C_BPartner_Location bl ON "
						+ "bl.C_BPartner_ID=bp.C_BPartner_ID JOIN C_Location l ON l.C_Location_ID=bl.C_Location_ID "
						+ "WHERE bp.C_BPartner_ID=?", vendor));
	}

	@Test
	void endsBeforeSearchingWhenTheOrganizationsRutIsTooShort() {
		setting(0, "DTEBoxServer", "http://127.0.0.1:" + gateway.port() + "/api/Core.svc/Core");
		// A seven-character RUT, which the process rejects before searching.
		int org = recipient("1234567");

		ProcessInfo info = importJune(org);

		assertEquals("RUT 1234567 no es válido.", info.getSummary());
		assertEquals(0, DB.getSQLValue(null, "SELECT COUNT(*) FROM AJC_VendorInvoiceImport WHERE AD_Org_ID=?", org));
	}
}
