/*
 * Imports received tax documents from a search service as vendor invoice import rows. It searches
 * page by page over a creation-date window, optionally limited to one organization's tax ID. For
 * each document it finds the receiving client and organization and fetches the commercial-claim
 * state. Then, in a per-document transaction held by an advisory lock, it either reloads the
 * existing import row or creates one with its business partner and optional vehicle detail, and
 * stores the state. Counters shared by the helper methods are reset at the start of doIt and
 * reported in its returned summary.
 */
package org.telnolia.process.gdexpress;

import solmerix.GrupoBusqueda;
import solmerix.ResultadoDocumentos;
import solmerix.ResumenDTE;
import solmerix.Servicio;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.Locale;
import java.util.logging.Level;

import org.adempiere.exceptions.AdempiereException;
import org.compiere.model.MBPartner;
import org.compiere.model.MBPartnerLocation;
import org.compiere.model.MLocation;
import org.compiere.model.MOrg;
import org.compiere.model.MRole;
import org.compiere.model.MSysConfig;
import org.compiere.model.X_AJC_VendorInvoiceImport;
import org.compiere.process.ProcessInfoParameter;
import org.compiere.process.SvrProcess;
import org.compiere.util.DB;
import org.compiere.util.Env;
import org.compiere.util.Trx;

public class EKProcessGDExpressVendorInvoice extends SvrProcess {

	private static final String PARAM_DATE_FROM = "DateFrom";
	private static final String PARAM_DATE_TO = "DateTo";
	private static final String PARAM_FIXED_QTY = "FixedQty";

	/**
	 * These defaults, two days ago and now, are computed when the process is created; the DateFrom
	 * and DateTo parameters replace them, and doIt falls back to the same window if a parameter
	 * leaves them null.
	 */
	private Timestamp dateFrom = Timestamp.from(Instant.now().minus(2, ChronoUnit.DAYS));
	private Timestamp dateTo = Timestamp.from(Instant.now());
	/**
	 * Number of documents requested per search call; FixedQty replaces it, so it sets page size,
	 * not a cap on the total imported.
	 */
	private int pageSize = 10;
	/**
	 * Zero or less means the search is not filtered by recipient tax ID.
	 */
	private int p_AD_Org_ID = 0;
	/**
	 * Run counters, incremented by doIt, recipient and prepareVehicleDescription and read only for
	 * the final summary.
	 */
	private int vehicleDetailWarnings = 0;
	private int stateWarnings = 0;
	private int refreshedStates = 0;
	private int failedImports = 0;

	/**
	 * Client and organization resolved from a document's recipient tax ID; they scope the
	 * existence checks, the lock key and the new row.
	 */
	private record Recipient(int clientId, int orgId) {
	}

	@Override
	protected void prepare() {

		ProcessInfoParameter[] parameters = getParameter();

		for (ProcessInfoParameter para : parameters) {
			String name = para.getParameterName();
			if (PARAM_DATE_FROM.equals(name)) {
				dateFrom = para.getParameterAsTimestamp();

			} else if (PARAM_DATE_TO.equals(name)) {
				dateTo = para.getParameterAsTimestamp();

			} else if (PARAM_FIXED_QTY.equals(name)) {
				pageSize = para.getParameterAsInt();
			} else if (name.equals("AD_Org_ID")) {
				p_AD_Org_ID = para.getParameterAsInt();
			} else {
				// Unknown parameters are only logged, so the process still runs with its defaults.
				log.warning("No se encuentra parámetro: " + name);
			}

		}

	}

	@Override
	protected String doIt() throws Exception {
		// Cleared here so the summary counts only this run.
		vehicleDetailWarnings = 0;
		stateWarnings = 0;
		refreshedStates = 0;
		failedImports = 0;
		Servicio servicio = createService();

		String ambiente = "P";
		GrupoBusqueda grupo = GrupoBusqueda.Recibidos;
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");

		String fecha_desde = sdf
				.format(dateFrom == null ? Timestamp.from(Instant.now().minus(2, ChronoUnit.DAYS)) : dateFrom);
		String fecha_hasta = sdf.format(dateTo == null ? Timestamp.from(Instant.now()) : dateTo);

		// Two open-ended ranges bound created from both sides, and TipoDTE 52 is excluded; the
		// outer parenthesis is closed only after the optional RUTRecep clause is appended.
		String consulta = "(created:[" + fecha_desde + " TO 9999-12-31] AND created:[1000-01-01 TO " + fecha_hasta
				+ "] AND NOT(TipoDTE:52)";

		if (p_AD_Org_ID > 0) {
			MOrg org = MOrg.get(getCtx(), p_AD_Org_ID);
			String rutRecep = org.get_ValueAsString("EK_Value");
			// A tax ID of seven characters or fewer ends the run with a message before any search
			// is made.
			if (rutRecep.length() <= 7)
				return "RUT " + rutRecep + " no es válido.";

			consulta += " AND RUTRecep:" + rutRecep;
		}

		consulta += ")";

		int page = 1;
		// The first page is fetched before the loop; an Estado of 0 is treated as success, and any
		// other value on this first call becomes the process error.
		ResultadoDocumentos resultado = servicio.BuscarDocumentos(ambiente, grupo, consulta, page, pageSize);

		int docCount = 0;

		if (resultado.getResultadoServicio().getEstado() == 0) {

			int totalDocs = resultado.getTotalDocumentos();

			if (totalDocs > 0) {
				// The page count comes from the first response; the loop stops after the last page
				// or as soon as a later page reports a non-zero Estado.
				int pages = resultado.getTotalPages();
				do {
					log.info("Procesando página: " + page);

					for (ResumenDTE doc : resultado.getDocumentos()) {

						if (doc != null) {
							// Key for the document, built from type, folio and issuer: type 33,
							// folio 100 and issuer "1-9" give "T33F100E1-9".
							String gde_id = "T" + doc.TipoDTE + "F" + doc.Folio + "E" + doc.RUTEmisor;
							Recipient recipient = recipient(doc);
							// Unresolvable or inaccessible recipients are skipped; only the lookup
							// misses inside recipient are counted as failed imports.
							if (recipient == null)
								continue;
							GDExpressCommercialClaimClient.State state;
							try {
								// The issuer tax ID is sent without dots, trimmed and upper-cased,
								// so "12.345.678-k" becomes "12345678-K".
								state = createStateClient().state(ambiente,
										doc.RUTEmisor.replace(".", "").trim().toUpperCase(Locale.ROOT), doc.TipoDTE,
										doc.Folio);
							} catch (Exception failure) {
								// The state is fetched before any database work, so a failure here
								// writes nothing; an interruption restores the flag and aborts the
								// whole run instead of being counted.
								if (failure instanceof InterruptedException) {
									Thread.currentThread().interrupt();
									throw failure;
								}
								stateWarnings++;
								log.log(Level.WARNING,
										"No se importó un documento porque no se pudo consultar su estado GDExpress",
										failure);
								continue;
							}
							// This unlocked pre-check only decides whether the vehicle XML is
							// worth fetching; the locked query below decides whether a row is
							// created.
							int existing = DB.getSQLValueEx(null,
									"SELECT COALESCE(MAX(AJC_VendorInvoiceImport_ID),0) FROM adempiere.AJC_VendorInvoiceImport"
											+ " WHERE AJ_GDExpressCode=? AND AD_Client_ID=? AND AD_Org_ID=?",
									gde_id, recipient.clientId(), recipient.orgId());
							GDExpressVehicleDescription.VehicleDocument vehicle = existing > 0 ? null
									: prepareVehicleDescription(recipient.clientId(), doc, servicio, gde_id);
							// One transaction per document, so a failure rolls back only that
							// document's row, partner, location and state.
							Trx tx = Trx.get(Trx.createTrxName("ImportVendorWithState"), true);
							try {
								// Serializa importaciones concurrentes del mismo documento
								DB.getSQLValueEx(tx.getTrxName(), "SELECT 1 FROM pg_advisory_xact_lock(?,?)",
										Integer.valueOf("GDExpressVendorImport".hashCode()),
										Integer.valueOf((recipient.clientId() + "|" + recipient.orgId() + "|" + gde_id)
												.hashCode()));
								// Rows are locked newest first and the first ID is taken; no match
								// yields a non-positive value and a new row is created.
								int lockedId = DB.getSQLValueEx(tx.getTrxName(),
										"SELECT AJC_VendorInvoiceImport_ID FROM adempiere.AJC_VendorInvoiceImport"
												+ " WHERE AJ_GDExpressCode=? AND AD_Client_ID=? AND AD_Org_ID=?"
												+ " ORDER BY AJC_VendorInvoiceImport_ID DESC FOR UPDATE",
										gde_id, recipient.clientId(), recipient.orgId());
								X_AJC_VendorInvoiceImport source = lockedId > 0
										? new X_AJC_VendorInvoiceImport(getCtx(), lockedId, tx.getTrxName())
										: saveDocument(doc, gde_id, recipient, vehicle, tx.getTrxName());
								// The state is written in the same transaction, so invoice and
								// state become visible together or not at all.
								VendorInvoiceStateService.storeImportedState(source, state);
								// A false commit result is turned into an exception so it goes
								// through the same rollback and counting path.
								if (!tx.commit(true))
									throw new AdempiereException(
											"No se pudo confirmar la factura y su estado GDExpress.");
								if (lockedId > 0)
									refreshedStates++;
								else
									docCount++;
							} catch (Exception failure) {
								tx.rollback();
								failedImports++;
								log.log(Level.SEVERE, "No se pudo importar un documento con su estado GDExpress",
										failure);
							} finally {
								// Closing in finally releases the transaction whether the document
								// succeeded or failed.
								tx.close();
							}

						} else {
							log.warning("Documento inválido (null)");
						}
					}

					// No request is made after the last page, so resultado keeps the last
					// successful response and the interruption notice appears only when a later
					// page failed.
					page++;
					if (page <= pages)
						resultado = servicio.BuscarDocumentos(ambiente, grupo, consulta, page, pageSize);

				} while (page <= pages && resultado.getResultadoServicio().getEstado() == 0);

				// One document reads "Se rescata 1 documento"; any other count uses the plural
				// form.
				String result = (docCount == 1) ? "Se rescata " + docCount + " documento"
						: "Se rescatan " + docCount + " documentos.";
				result += " Estados actualizados de documentos existentes: " + refreshedStates + ".";
				if (stateWarnings > 0)
					result += " No se importaron ni actualizaron " + stateWarnings
							+ " documento(s) porque no se pudo consultar su estado. Reejecute el proceso cuando GDExpress esté disponible.";
				if (failedImports > 0)
					result += " Fallaron " + failedImports
							+ " documento(s) y no se incorporaron. Revise el registro del proceso.";
				if (resultado.getResultadoServicio().getEstado() != 0)
					result += " La búsqueda de GDExpress se interrumpió; solo se confirmaron los documentos de las páginas procesadas. Reejecute la importación.";
				if (vehicleDetailWarnings > 0)
					result += " Advertencia: no se pudo recuperar el detalle XML de " + vehicleDetailWarnings
							+ " documento(s). Se conservaron sus cabeceras; revise el registro del proceso.";
				return result;

			} else
				return "No se encontraron documentos.";
		} else {
			String error = resultado.getResultadoServicio().getDescripcion();
			throw new AdempiereException(error);
		}

	}

	/**
	 * Protected so a subclass can supply another search service.
	 */
	protected Servicio createService() {
		return new Servicio(coreUrl(), authKey());
	}

	/**
	 * A new state client is built for every document.
	 */
	protected GDExpressCommercialClaimClient createStateClient() {
		return new GDExpressCommercialClaimClient(coreUrl(), authKey());
	}

	/**
	 * Both connection settings come from system configuration, with built-in defaults when the
	 * keys are absent.
	 */
	static String coreUrl() {
		return MSysConfig.getValue("DTEBoxServer", "http://203.0.113.14/api/Core.svc/Core");
	}

	static String authKey() {
		return MSysConfig.getValue("DTEBoxPass", "YOUR_DTEBOX_AUTH_KEY");
	}

	/**
	 * Client lookup prefers the context client, then the highest client ID, and returns 0 when
	 * none matches. When the context client is 0, any client is accepted and no role checks apply;
	 * otherwise a different client, no organization access or no table access skips the document
	 * without counting it. Organization choice is highest SeqNo, then highest ID.
	 */
	private Recipient recipient(ResumenDTE doc) {
		int clientId = DB.getSQLValueEx(null,
				"SELECT COALESCE((SELECT AD_Client_ID FROM adempiere.AD_Org WHERE UPPER(TRIM(EK_Value))=UPPER(TRIM(?)) AND IsActive='Y'"
						+ " ORDER BY CASE WHEN AD_Client_ID=? THEN 0 ELSE 1 END, AD_Client_ID DESC LIMIT 1),0)",
				doc.RUTRecep, Env.getAD_Client_ID(getCtx()));
		if (clientId <= 0) {
			failedImports++;
			return null;
		}
		int activeClient = Env.getAD_Client_ID(getCtx());
		if (activeClient > 0 && clientId != activeClient)
			return null;
		int orgId = DB.getSQLValueEx(null,
				"SELECT AD_Org_ID FROM adempiere.AD_Org WHERE UPPER(TRIM(EK_Value))=UPPER(TRIM(?))"
						+ " AND AD_Client_ID=? AND IsActive='Y' ORDER BY COALESCE(SeqNo,0) DESC,AD_Org_ID DESC LIMIT 1",
				doc.RUTRecep, clientId);
		if (orgId <= 0) {
			failedImports++;
			return null;
		}
		if (activeClient > 0 && (!MRole.getDefault(getCtx(), false).isOrgAccess(orgId, true)
				|| !MRole.getDefault(getCtx(), false)
						.isTableAccess(X_AJC_VendorInvoiceImport.Table_ID, false)))
			return null;
		return new Recipient(clientId, orgId);
	}

	/**
	 * Must run inside the locked transaction; every save here is rolled back if a later step
	 * throws, and the caller counts it as one failed import.
	 */
	private X_AJC_VendorInvoiceImport saveDocument(ResumenDTE doc, String gdeId, Recipient recipient,
			GDExpressVehicleDescription.VehicleDocument vehicle, String transaction) {
		X_AJC_VendorInvoiceImport invoice = new X_AJC_VendorInvoiceImport(getCtx(), 0, transaction);
		// Client and organization come from the recipient, not from the running context.
		invoice.set_ValueOfColumn("AD_Client_ID", Integer.valueOf(recipient.clientId()));
		invoice.setAD_Org_ID(recipient.orgId());
		invoice.setEK_SIICode(String.valueOf(doc.TipoDTE));
		invoice.setValue(doc.RUTEmisor);
		invoice.setName(doc.RznSoc);
		invoice.setAddress1(doc.CmnaOrigen);
		invoice.setDateInvoiced(new Timestamp(doc.FchEmis.getTime()));
		// Accounting and due dates fall back to the emission date when the service leaves them
		// null.
		invoice.setDateAcct(new Timestamp((doc.FchRecepSII != null ? doc.FchRecepSII : doc.FchEmis).getTime()));
		invoice.setDueDate(new Timestamp((doc.FchVenc != null ? doc.FchVenc : doc.FchEmis).getTime()));
		invoice.setAJ_GDExpressCode(gdeId);
		invoice.setAJ_DocNo(String.valueOf(doc.Folio));
		// Amounts use a decimal comma, so "1234,5" becomes 1234.5; net, exempt and tax are
		// optional but the total is always parsed.
		if (doc.MntNeto != null && !doc.MntNeto.isBlank())
			invoice.setTotalLines(new BigDecimal(doc.MntNeto.replace(",", ".")));
		if (doc.MntExe != null && !doc.MntExe.isBlank())
			invoice.setExemptAmt(new BigDecimal(doc.MntExe.replace(",", ".")));
		if (doc.IVA != null && !doc.IVA.isBlank())
			invoice.setTaxAmt(new BigDecimal(doc.IVA.replace(",", ".")));
		invoice.setGrandTotal(new BigDecimal(doc.MntTotal.replace(",", ".")));
		// The document type whose SerNo equals the SII code is chosen by highest PriorityNo, then
		// highest ID; no match leaves it at 0.
		int docType = DB.getSQLValueEx(transaction,
				"SELECT C_DocType_ID FROM adempiere.C_DocType WHERE TRIM(SerNo)=?"
						+ " AND AD_Client_ID=? AND IsActive='Y' ORDER BY COALESCE(PriorityNo,0) DESC,C_DocType_ID DESC LIMIT 1",
				invoice.getEK_SIICode(), recipient.clientId());
		invoice.setC_DocType_ID(docType > 0 ? docType : 0);
		// Saved first so the row exists before setOrCreateBP links the partner and saves again.
		invoice.saveEx();
		setOrCreateBP(invoice, recipient.clientId(), recipient.orgId());
		if (vehicle != null && !vehicle.getDescription().isEmpty()) {
			// A missing column throws, which rolls back the whole document rather than importing
			// it without vehicle data.
			if (invoice.get_ColumnIndex("AJ_VehicleData") < 0)
				throw new AdempiereException(
						"Instale la columna AJ_VehicleData y actualice el diccionario antes de importar vehículos.");
			invoice.setDescription(vehicle.getImportDescription());
			invoice.set_ValueOfColumn("AJ_VehicleData", vehicle.getData());
			invoice.saveEx();
		}
		return invoice;
	}

	/**
	 * Returns null when the feature is off for the client or retrieval fails; a failure is
	 * counted, logged and written to the process log, and the header is still imported.
	 */
	private GDExpressVehicleDescription.VehicleDocument prepareVehicleDescription(int client, ResumenDTE doc,
			Servicio service, String key) {
		if (!GDExpressVehicleDescription.isEnabledFor(client))
			return null;
		try {
			return GDExpressVehicleDescription.retrieveDocument(service, client, doc);
		} catch (Exception failure) {
			vehicleDetailWarnings++;
			addLog("Documento " + key + ": no se pudo recuperar el detalle XML; se importará solo la cabecera.");
			log.log(Level.WARNING, "No se pudo recuperar el detalle XML de una importación", failure);
			return null;
		}
	}

	private void setOrCreateBP(X_AJC_VendorInvoiceImport invoice, int client_id, int org_id) {

		// The partner is matched by its Value against the invoice's issuer tax ID within the
		// client; the highest match is reused.
		String sql = "SELECT MAX(C_BPartner_ID) FROM C_BPartner WHERE Value LIKE TRIM(?) AND AD_CLient_ID=?";

		int bp_id = DB.getSQLValue(invoice.get_TrxName(), sql, invoice.getValue(), client_id);

		if (bp_id > 0) // Si existe el socio de negocios, lo asigna a la factura
		{
			invoice.setC_BPartner_ID(bp_id);
			invoice.saveEx();
			return;
		}

		// SI NO EXISTE, SE CREA EL SOCIO DE NEGOCIOS
		MBPartner newBP = new MBPartner(getCtx(), 0, invoice.get_TrxName());
		newBP.setClientOrg(client_id, org_id);
		newBP.setValue(invoice.getValue());
		newBP.setName(invoice.getName());
		newBP.setName2("Comercializadora");
		newBP.setIsVendor(true);

		// Obteniendo el Grupo de Socio de Negocios
		int bpGroupID = DB.getSQLValue(invoice.get_TrxName(),
				"SELECT MAX(C_BP_Group_ID) FROM C_BP_Group WHERE IsActive='Y' AND AD_Client_ID=? AND IsDefault='Y' ",
				client_id);

		// A client with no active default group falls back to its highest active group ID.
		if (bpGroupID <= 0) {
			// Si no hay Grupo default, toma el activo de mayor ID.
			bpGroupID = DB.getSQLValue(invoice.get_TrxName(),
					"SELECT MAX(C_BP_Group_ID) FROM C_BP_Group WHERE IsActive='Y' AND AD_Client_ID=? ", client_id);
		}

		newBP.setC_BP_Group_ID(bpGroupID);

		try {
			newBP.saveEx();
			invoice.setC_BPartner_ID(newBP.getC_BPartner_ID());
			invoice.saveEx();
		} catch (Exception e) {
			throw new AdempiereException("Error al crear Socio de Negocio.", e);
		}

		// New partners always get one location built from fixed reference values.
		MBPartnerLocation bpLoc = new MBPartnerLocation(newBP);
		MLocation location = new MLocation(getCtx(), 152, 1000002, "Santiago", invoice.get_TrxName());
		location.setC_City_ID(1215429);

		// A blank or missing commune is replaced with "Santiago" as the address line.
		location.setAddress1(invoice.getAddress1() != null && invoice.getAddress1().trim().length() >= 1
				? invoice.getAddress1() : "Santiago");
		location.saveEx();
		bpLoc.setC_Location_ID(location.getC_Location_ID());
		bpLoc.saveEx();
	}

}
