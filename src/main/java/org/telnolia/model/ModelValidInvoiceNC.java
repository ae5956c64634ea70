/*
 * Checks sales credit memos against the invoice they reference and, when a material-return credit
 * memo completes, builds and completes a customer return receipt for its stocked lines. initialize
 * registers the class for invoice-line changes and invoice document events. modelChange checks
 * single lines before they are saved. docValidate runs whole-document checks before completion,
 * reverses linked receipts before the invoice is reversed, and generates the receipt after
 * completion. The reference invoice comes from AJ_RefDoc_ID. Receipt lines point back to invoice
 * lines through C_InvoiceLine_ID, and both the duplicate guard and the reversal query find
 * receipts by that link. Every query runs in the invoice's transaction.
 */
package org.telnolia.model;

import java.math.BigDecimal;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.compiere.model.MClient;
import org.compiere.model.MDocType;
import org.compiere.model.MInOut;
import org.compiere.model.MInOutLine;
import org.compiere.model.MInvoice;
import org.compiere.model.MInvoiceLine;
import org.compiere.model.MOrder;
import org.compiere.model.MOrderLine;
import org.compiere.model.ModelValidationEngine;
import org.compiere.model.ModelValidator;
import org.compiere.model.PO;
import org.compiere.model.Query;
import org.compiere.model.SalesReservationService;
import org.compiere.process.DocumentEngine;
import org.compiere.util.CLogger;
import org.compiere.util.DB;
import org.compiere.util.Env;
import org.compiere.util.Trx;

/**
 * Model validator registered either for one client or globally; its only state is the client id
 * captured in initialize.
 */
public class ModelValidInvoiceNC extends AbstractValidatingEKModel implements ModelValidator {

	/**	Logger							*/
	private static CLogger log = CLogger.getCLogger(ModelValidInvoiceNC.class);
	/**	Client							*/
	private int		m_AD_Client_ID = -1;

	@Override
	public void initialize(ModelValidationEngine engine, MClient client)
	{
		if (client != null) {
			m_AD_Client_ID = client.getAD_Client_ID();
			log.info(client.toString());
		} else  
		{
			log.info("Initializing global validator: "+this.toString());
		}

		// Line events reach modelChange and document timings reach docValidate; without the second
		// registration neither completion checks, receipt generation nor receipt reversal would
		// run.
		engine.addModelChange(MInvoiceLine.Table_Name,this);
		engine.addDocValidate(MInvoice.Table_Name, this);

	}
	
	@Override
	public String modelChange(PO po, int type) throws Exception
	{
		// Only changes to existing lines are checked here; lines saved as new are checked when the
		// document completes, because docValidate loops over every line.
		if (po instanceof MInvoiceLine  &&  type == ModelValidator.TYPE_BEFORE_CHANGE) 
		{
			MInvoiceLine il = (MInvoiceLine) po;
			// Each check has its own switch from isValidationEnabled; the disposition guard below
			// runs whatever the switches say.
			boolean validateProduct = isValidationEnabled("ValidLineProduct", po);
			boolean validateQty = isValidationEnabled("ValidLineQty", po);
			boolean validatePrice = isValidationEnabled("ValidLinePrice", po);
			boolean dispositionChanged = il.is_ValueChanged("EK_ReturnDisposition");
			// Returns before loading the header, so a line save with nothing to check costs no
			// extra query.
			if (!validateProduct && !validateQty && !validatePrice && !dispositionChanged)
				return null;

			// Loaded in the line's transaction so header changes not yet committed in that
			// transaction are visible.
			MInvoice inv = new MInvoice (il.getCtx(), il.getC_Invoice_ID(), il.get_TrxName());
			// A non-null return blocks the save, so EK_ReturnDisposition cannot be edited once the
			// credit memo is processed.
			if (dispositionChanged && inv.isProcessed())
				return "No puede cambiar el tipo de devolución de una nota de crédito procesada.";
			// Messages are joined with no separator; if product and price both fail, the result is
			// the two texts back to back.
			String error = "";
			if (validateProduct) {
				String validationError = ValidLineProduct(il, inv);
				if (validationError != null)
					error += validationError;
			}
			if (validateQty) {
				String validationError = ValidLineQty(il, inv);
				if (validationError != null)
					error += validationError;
			}
			if (validatePrice) {
				String validationError = ValidLinePrice(il, inv);
				if (validationError != null)
					error += validationError;
			}
			return error.isEmpty() ? null : error;
		}
		return null;
	}	

	
	/**
	 * AJ_CodRef 2 always skips the reference checks, and 3 skips them unless the memo counts as a
	 * material return; any other value, 0 included, keeps them.
	 */
	private boolean mustSkipReferenceValidation(MInvoice inv) {
		int codRef = inv.get_ValueAsInt("AJ_CodRef");
		return codRef == 2
			|| (codRef == 3 && !SalesReservationService.isMaterialReturn(inv));
	}

	/**
	 * A line can fail only when the document is a sales credit memo, is not skipped and has a
	 * reference invoice; an unlinked memo passes. A line with no product fails outright.
	 */
	public String ValidLineProduct(MInvoiceLine il, MInvoice inv) {
		if (mustSkipReferenceValidation(inv)) return null;
		if (!isSalesCreditMemo(inv)) return null;
	
		int srcInvoiceId = getSourceInvoiceId(inv);
		if (srcInvoiceId <= 0) return null; // no vinculada
	
		int productId = il.getM_Product_ID();
		if (productId <= 0) return "La línea no tiene producto.";
	
		// Passes when the source invoice has at least one line with the same product, whatever its
		// quantity or price.
		if (!existsProductInInvoice(srcInvoiceId, productId, il.get_TrxName())) {
			return "El producto de la línea no existe en la factura de referencia.";
		}
		
		return null;
		
	}
	

	/**
	 * Compares only this line, as an absolute value, with the source total for the product; other
	 * lines and earlier memos are ignored. Example: source lines of 3 and 2 give 5, and a memo
	 * line of -6 gives 6, so it fails.
	 */
	public String ValidLineQty(MInvoiceLine il, MInvoice inv) {
		if (mustSkipReferenceValidation(inv)) return null;
		if (!isSalesCreditMemo(inv)) return null;
	
		int srcInvoiceId = getSourceInvoiceId(inv);
		if (srcInvoiceId <= 0) return null;
	
		int productId = il.getM_Product_ID();
		BigDecimal srcTotalQty = getTotalQtyForProduct(srcInvoiceId, productId, il.get_TrxName());
		BigDecimal cnQty = (il.getQtyEntered() != null) ? il.getQtyEntered().abs() : Env.ZERO;
	
		if (cnQty.compareTo(srcTotalQty) > 0) {
			return "La cantidad de la línea de la NC (" + cnQty + ") supera la cantidad de la factura (" + srcTotalQty + ").";
		}
		return null;
		
	}

	/**
	 * Cumulative check for return credit memos: it sums this memo's quantities per product and
	 * compares each sum with the source quantity minus what earlier completed returns already
	 * credited.
	 */
	public String ValidReturnAvailableQty(MInvoice inv) {
		if (!isSalesReturnCreditMemo(inv)) return null;
		int srcInvoiceId = getSourceInvoiceId(inv);
		// Unlike the per-line checks, a return memo with no reference invoice fails here instead
		// of passing.
		if (srcInvoiceId <= 0) return "No se puede completar la NC devolución porque no tiene una factura de referencia.";
		String trxName = inv.get_TrxName();
		// Locks the source invoice row until the transaction ends, so two returns against the same
		// invoice that take this lock cannot read the earlier-returns total at the same time.
		DB.getSQLValue(trxName, "SELECT C_Invoice_ID FROM C_Invoice WHERE C_Invoice_ID=? FOR UPDATE", srcInvoiceId);
		// LinkedHashMap keeps products in first-seen line order, so messages follow the memo's
		// line order; lines without a product are skipped, and repeated products are summed.
		Map<Integer, BigDecimal> currentQtyByProduct = new LinkedHashMap<Integer, BigDecimal>();
		for (MInvoiceLine line : inv.getLines(false)) {
			int productId = line.getM_Product_ID();
			if (productId <= 0)
				continue;
			BigDecimal qty = line.getQtyInvoiced();
			qty = qty != null ? qty.abs() : Env.ZERO;
			BigDecimal accumulated = currentQtyByProduct.get(productId);
			if (accumulated == null)
				accumulated = Env.ZERO;
			currentQtyByProduct.put(productId, accumulated.add(qty));
		}
		StringBuilder errors = new StringBuilder();
		for (Map.Entry<Integer, BigDecimal> entry : currentQtyByProduct.entrySet()) {
			int productId = entry.getKey().intValue();
			BigDecimal currentQty = entry.getValue();
			BigDecimal sourceQty = DB.getSQLValueBD(trxName,
				"SELECT COALESCE(SUM(ABS(QtyInvoiced)),0) FROM C_InvoiceLine WHERE C_Invoice_ID=? AND M_Product_ID=?",
				srcInvoiceId, productId);
			// Earlier returns means other memos referencing the same source that are completed or
			// closed, have an ARC base type (target type preferred) and are flagged as material
			// returns on the invoice or its document type.
			BigDecimal previouslyReturnedQty = DB.getSQLValueBD(trxName,
				"SELECT COALESCE(SUM(ABS(ncl.QtyInvoiced)),0) "
				+ "FROM C_InvoiceLine ncl "
				+ "JOIN C_Invoice nc ON nc.C_Invoice_ID=ncl.C_Invoice_ID "
				+ "JOIN C_DocType dt ON dt.C_DocType_ID=CASE WHEN nc.C_DocTypeTarget_ID>0 THEN nc.C_DocTypeTarget_ID ELSE nc.C_DocType_ID END "
				+ "WHERE nc.AJ_RefDoc_ID=? AND nc.C_Invoice_ID<>? AND nc.DocStatus IN ('CO','CL') "
				+ "AND dt.DocBaseType='ARC' AND (nc.EK_ReturnMaterial='Y' OR dt.EK_ReturnMaterial='Y') AND ncl.M_Product_ID=?",
				srcInvoiceId, inv.getC_Invoice_ID(), productId);
			if (sourceQty == null) sourceQty = Env.ZERO;
			if (previouslyReturnedQty == null) previouslyReturnedQty = Env.ZERO;
			// Example: 10 invoiced and 4 returned before leaves 6 available, so a memo returning 7
			// fails. If earlier returns exceed the source, the available amount is clamped to 0.
			BigDecimal availableQty = sourceQty.subtract(previouslyReturnedQty);
			if (availableQty.signum() < 0) availableQty = Env.ZERO;
			if (currentQty.compareTo(availableQty) > 0) {
				// Labels the product by Value, then Name, then its id; several failing products
				// are joined with newlines.
				String product = DB.getSQLValueString(trxName, "SELECT COALESCE(NULLIF(Value,''),Name) FROM M_Product WHERE M_Product_ID=?", productId);
				if (product == null || product.trim().isEmpty()) product = String.valueOf(productId);
				if (errors.length() > 0) errors.append("\n");
				errors.append("No se puede completar la NC devolución para el producto ").append(product)
					.append(". Cantidad facturada: ").append(sourceQty)
					.append(", devuelta anteriormente: ").append(previouslyReturnedQty)
					.append(", disponible: ").append(availableQty)
					.append(", cantidad de esta NC: ").append(currentQty).append(".")
					.append(" La devolución dejaría la cantidad facturada/entregada en negativo.");
			}
		}
		return errors.length() == 0 ? null : errors.toString();
	}
	

	/**
	 * Compares this line's PriceActual with the highest PriceActual of the same product on the
	 * source. A product missing from the source yields 0, so any positive price fails.
	 */
	public String ValidLinePrice(MInvoiceLine il, MInvoice inv) {
		if (mustSkipReferenceValidation(inv)) return null;
		if (!isSalesCreditMemo(inv)) return null;
	
		int srcInvoiceId = getSourceInvoiceId(inv);
		if (srcInvoiceId <= 0) return null;
	
		int productId = il.getM_Product_ID();
		BigDecimal srcMaxPrice = getMaxPriceForProduct(srcInvoiceId, productId, il.get_TrxName());
		BigDecimal cnPrice = (il.getPriceActual() != null) ? il.getPriceActual() : Env.ZERO;
	
		if (cnPrice.compareTo(srcMaxPrice) > 0) {
			return "El precio de una línea de la NC (" + cnPrice + ") supera el precio de la factura (" + srcMaxPrice + ").";
		}
		return null;
	}

	
	
	///** Helpers ***************/

	private boolean isSalesCreditMemo(MInvoice inv) {
		// The target type is preferred because it can differ from C_DocType_ID before the document
		// completes.
		int dtId = (inv.getC_DocTypeTarget_ID() > 0) ? inv.getC_DocTypeTarget_ID() : inv.getC_DocType_ID();
		if (dtId <= 0) return false;
		org.compiere.model.MDocType dt = org.compiere.model.MDocType.get(inv.getCtx(), dtId);
		// Needs the sales flag and the ARC base type; a missing or unresolvable document type
		// gives false.
		return inv.isSOTrx()
			&& dt != null
			&& MDocType.DOCBASETYPE_ARCreditMemo.equals(dt.getDocBaseType());
	}

	/**
	 * Reversal documents are excluded, so reversing a return memo never triggers return checks or
	 * receipt generation.
	 */
	private boolean isSalesReturnCreditMemo(MInvoice inv) {
		return isSalesCreditMemo(inv)
			&& !inv.isReversal()
			&& SalesReservationService.isMaterialReturn(inv);
	}

	/**
	 * Collects the sales orders behind the memo's lines; only when no line yields one does it fall
	 * back to the source invoice's header order. A closed order aborts with an exception instead
	 * of a message.
	 */
	private void validateReturnSourceOrder(MInvoice inv) {
		if (!isValidationEnabled("validateReturnSourceOrder", inv)) return;
		// TreeSet removes duplicate orders and iterates in ascending id, so every caller takes the
		// order locks in the same sequence.
		java.util.TreeSet<Integer> orderIds = new java.util.TreeSet<Integer>();
		for (MInvoiceLine line : inv.getLines(false)) {
			int lineId = SalesReservationService.orderLineId(line);
			if (lineId > 0) {
				int orderId = DB.getSQLValueEx(inv.get_TrxName(),
					"SELECT C_Order_ID FROM C_OrderLine WHERE C_OrderLine_ID=? AND AD_Client_ID=?",
					lineId, inv.getAD_Client_ID());
				if (orderId > 0)
					orderIds.add(orderId);
			}
		}
		if (orderIds.isEmpty() && getSourceInvoiceId(inv) > 0) {
			int orderId = DB.getSQLValueEx(inv.get_TrxName(),
				"SELECT C_Order_ID FROM C_Invoice WHERE C_Invoice_ID=? AND AD_Client_ID=?",
				getSourceInvoiceId(inv), inv.getAD_Client_ID());
			if (orderId > 0)
				orderIds.add(orderId);
		}
		for (int orderId : orderIds) {
			SalesReservationService.lockOrder(orderId, inv.get_TrxName());
			String status = DB.getSQLValueStringEx(inv.get_TrxName(),
				"SELECT DocStatus FROM C_Order WHERE C_Order_ID=? AND AD_Client_ID=? AND IsSOTrx='Y'",
				orderId, inv.getAD_Client_ID());
			// Status is read after lockOrder, and only a closed (CL) sales order blocks; any other
			// status or a missing row passes.
			if ("CL".equals(status)) {
				throw new org.adempiere.exceptions.AdempiereException("No es posible completar la Nota de Crédito con devolución porque la Nota de Venta de origen se encuentra Cerrada.");
			}
		}
	}
	
	private int getSourceInvoiceId(MInvoice inv) {
		int ref = 0;
		
		try {
			// Any exception while reading AJ_RefDoc_ID, or a value of 0 or less, gives 0, which
			// callers treat as no reference.
			int aj = inv.get_ValueAsInt("AJ_RefDoc_ID");
			if (aj > 0) return aj;
		} catch (Exception ignore) {}
	
		
		if (ref > 0) return ref;
	
		return 0;
	}
	
	private boolean existsProductInInvoice(int invoiceId, int productId, String trx) {
		int cnt = DB.getSQLValue(trx,
			"SELECT COUNT(*) FROM C_InvoiceLine WHERE C_Invoice_ID=? AND M_Product_ID=?",
			invoiceId, productId);
		return cnt > 0;
	}
	
	private BigDecimal getMaxPriceForProduct(int invoiceId, int productId, String trx) {
		// Se compara el precio de la línea contra el MAX de PriceActual del producto en la factura.
		BigDecimal v = DB.getSQLValueBD(trx,
			"SELECT COALESCE(MAX(PriceActual),0) FROM C_InvoiceLine WHERE C_Invoice_ID=? AND M_Product_ID=?",
			invoiceId, productId);
		// A null result becomes 0, so a product that is not on the source caps the price at 0.
		return (v != null) ? v : Env.ZERO;
	}
	
	private BigDecimal getTotalQtyForProduct(int invoiceId, int productId, String trx) {
		// SUM por si hay varias líneas del mismo producto.
		BigDecimal v = DB.getSQLValueBD(trx,
			"SELECT COALESCE(SUM(QtyEntered),0) FROM C_InvoiceLine WHERE C_Invoice_ID=? AND M_Product_ID=?",
			invoiceId, productId);
		return (v != null) ? v.abs() : Env.ZERO; // abs por si hay cantidades negativas
	}
	
	/**	Called after Login	@param AD_Org_ID organization @param AD_Role_ID role  @param AD_User_ID user @return error message or null	 */
	public String login(int AD_Org_ID, int AD_Role_ID, int AD_User_ID) 
	{
		// Login needs no checks, so it always returns null.
		return null;
	}

	/**
	 * Errors gathered here are concatenated strings; a non-empty result stops the document action,
	 * while exceptions from the return checks propagate directly.
	 */
	public String docValidate(PO po, int timing) {
		String error = "";
		if (!(po instanceof MInvoice))
			return null;
	
		MInvoice inv = (MInvoice) po;
		// Built from C_DocType_ID rather than the target type, and used only by the after-complete
		// receipt generation.
		org.compiere.model.MDocType dt = new org.compiere.model.MDocType(po.getCtx(), inv.getC_DocType_ID(), po.get_TrxName());
	
		// Al reversar la NC se reversan también las entradas de devolución generadas
		if (timing == ModelValidator.TIMING_BEFORE_REVERSECORRECT
		|| timing == ModelValidator.TIMING_BEFORE_REVERSEACCRUAL) {
			// Finds completed or closed customer receipts (C+) that have any line linked to one of
			// this invoice's lines, in ascending id.
			List<MInOut> generated = new Query(inv.getCtx(), "M_InOut",
				"AD_Client_ID=? AND DocStatus IN ('CO','CL') AND MovementType='C+' "
				+ "AND EXISTS (SELECT 1 FROM M_InOutLine io JOIN C_InvoiceLine il ON il.C_InvoiceLine_ID=io.C_InvoiceLine_ID "
				+ "WHERE io.M_InOut_ID=M_InOut.M_InOut_ID AND il.C_Invoice_ID=?)", inv.get_TrxName())
				.setParameters(inv.getAD_Client_ID(), inv.get_ID()).setOrderBy("M_InOut_ID").list();
			for (MInOut receipt : generated) {
				// Each receipt is reversed with the same kind of reversal as the invoice; a
				// failure returns the receipt's message and stops at that receipt.
				String action = timing == ModelValidator.TIMING_BEFORE_REVERSECORRECT ? DocumentEngine.ACTION_Reverse_Correct : DocumentEngine.ACTION_Reverse_Accrual;
				if (!receipt.processIt(action)) return receipt.getProcessMsg();
				receipt.saveEx();
			}
		}

		if (timing == ModelValidator.TIMING_BEFORE_COMPLETE) {
			// Order-status and per-line service checks run first and throw on failure, before any
			// message-based check.
			if (isSalesReturnCreditMemo(inv)) {
				validateReturnSourceOrder(inv);
				for (MInvoiceLine line : inv.getLines(false))
					SalesReservationService.validateCreditReturnLine(inv, line);
			}
			if (isSalesCreditMemo(inv)) {
				MInvoiceLine[] lines = inv.getLines(false);
				for (MInvoiceLine il : lines) {
					// The product check runs a second time to build the message once the first
					// call reports an error.
					if (isValidationEnabled("ValidLineProduct", po) && (ValidLineProduct(il, inv) != null))
						error += ValidLineProduct(il, inv);
					// For return memos the per-line quantity check is replaced by
					// ValidReturnAvailableQty below, which also counts earlier returns.
					if (!isSalesReturnCreditMemo(inv) && isValidationEnabled("ValidLineQty", po)) {
						String qtyError = ValidLineQty(il, inv);
						if (qtyError != null)
							error += qtyError;
					}
					if (isValidationEnabled("ValidLinePrice", po) && (ValidLinePrice(il, inv) != null))
						error += ValidLinePrice(il, inv);
				}
				if (isSalesReturnCreditMemo(inv) && isValidationEnabled("ValidLineQty", po)) {
					String qtyError = ValidReturnAvailableQty(inv);
					if (qtyError != null)
						error += qtyError;
				}
			}
		}

		
		// Receipt generation happens only after completion and only when the InvoiceReturn switch
		// is on; its message is added to the result.
		if (timing == ModelValidator.TIMING_AFTER_COMPLETE) {
			if (isValidationEnabled("InvoiceReturn", po)) {
				String returnError = InvoiceReturn(inv, dt);
				if (returnError != null) error += returnError;
			}
		}
		return (error == "" ? null : error);
	}	
	
		
	
	/**
	 * Non-return memos return null at once, and an active transaction is required. Inside Trx.run
	 * an error string becomes an exception, which is caught and returned as its message.
	 */
	public String InvoiceReturn(MInvoice inv, org.compiere.model.MDocType dt) {
		if (!isSalesReturnCreditMemo(inv)) return null;
		SalesReservationService.requireTransaction(inv.get_TrxName());
		try {
			Trx.run(inv.get_TrxName(), trx -> {
				String error = generateReturn(inv, dt);
				if (error != null)
					throw new org.adempiere.exceptions.AdempiereException(error);
			});
			return null;
		} catch (Exception ex) {
			return ex.getMessage();
		}
	}

	
	private String generateReturn(MInvoice inv, org.compiere.model.MDocType dt) {
		try {
				// Repeats the order-status and line checks from before completion; any exception
				// in this method is logged and returned as its message.
				if (!isSalesReturnCreditMemo(inv)) return null;
				validateReturnSourceOrder(inv);
				for (MInvoiceLine line : inv.getLines(false))
					SalesReservationService.validateCreditReturnLine(inv, line);

				SalesReservationService.requireTransaction(inv.get_TrxName());
				// Duplicate guard: if any receipt line that is not voided or reversed already
				// links to this invoice, it does nothing, so running twice yields one receipt.
				int exists = DB.getSQLValueEx(inv.get_TrxName(),
					"SELECT COUNT(*) FROM M_InOutLine io "
					+ "JOIN C_InvoiceLine il ON il.C_InvoiceLine_ID=io.C_InvoiceLine_ID "
					+ "JOIN M_InOut h ON h.M_InOut_ID=io.M_InOut_ID "
					+ "WHERE il.C_Invoice_ID=? AND io.AD_Client_ID=? AND h.DocStatus NOT IN ('VO','RE')",
					inv.get_ID(), inv.getAD_Client_ID());
				if (exists > 0) return null;
				// The mark in the description ties the receipt to the memo's document number.
				String refMark = "NC-RET:" + inv.getDocumentNo();

				// Bodega: tomarla de la NV relacionada (si existe) o alguna bodega válida de la organización
				int M_Warehouse_ID = getWarehouseIdFromRelatedOrder(inv);
				if (M_Warehouse_ID <= 0) {
					// Reached only when the order lookup, including its own fallback to the
					// highest-id warehouse, finds none; it then takes the first active warehouse
					// of the org, default ones first.
					M_Warehouse_ID = DB.getSQLValue(inv.get_TrxName(),
								"SELECT M_Warehouse_ID FROM M_Warehouse WHERE AD_Org_ID=? AND IsActive='Y' ORDER BY IsDefault DESC",
								inv.getAD_Org_ID());
				}
				if (M_Warehouse_ID <= 0) {
					throw new org.adempiere.exceptions.AdempiereException("No se pudo determinar el Almacén para la devolución.");
				}
		
				// 1) Crear encabezado de entrada (con la misma Bodega)
				MInOut io = new MInOut(inv, 0, null, M_Warehouse_ID);
				// The receipt is saved in the invoice's transaction, so it commits or rolls back
				// together with the memo.
				io.set_TrxName(inv.get_TrxName());
				io.setIsSOTrx(true);
				io.setMovementType("C+");
				// Movement and accounting dates follow the memo's DateAcct, or the current time
				// when that is null.
				java.sql.Timestamp when = (inv.getDateAcct() != null) ? inv.getDateAcct() : new java.sql.Timestamp(System.currentTimeMillis());
				io.setMovementDate(when);
				io.setDateAcct(when);
				
				// Tipo de documento de devolución de materiales (DocBaseType MMR)
				int inoutDT = findCustomerReturnDocType(inv.getCtx(), inv.getAD_Client_ID(), inv.getAD_Org_ID(), inv.get_TrxName());
				if (inoutDT <= 0)
					throw new org.adempiere.exceptions.AdempiereException("No se pudo encontrar el Tipo de Documento 'Devolución de materiales'.");
				io.setC_DocType_ID(inoutDT);
		

				String baseDesc = (io.getDescription() == null ? "" : io.getDescription() + " ");
				io.setDescription(baseDesc + "Devolución por Nota de Crédito " + inv.getDocumentNo() + " " + refMark);
				io.saveEx();
		
				// 2) Crear líneas
				for (MInvoiceLine il : inv.getLines(false)) {
					// Only stocked products with a non-zero quantity get a receipt line; credit
					// quantities are negative, so their absolute value is received.
					if (il.getM_Product_ID() == 0 || !il.getM_Product().isStocked()) continue;
		
					BigDecimal qty = il.getQtyInvoiced();
					if (qty == null || qty.signum() == 0) continue;
					BigDecimal qtyToReceive = qty.abs();
		
					MInOutLine iol = new MInOutLine(io);
					iol.setAD_Org_ID(io.getAD_Org_ID());
					iol.setM_Product_ID(il.getM_Product_ID());
					iol.setC_UOM_ID(il.getC_UOM_ID());
					// Finding the original shipment can throw for ambiguous or invalid references,
					// which aborts the whole receipt.
					MInOutLine sourceShipment = findOriginalShipmentLine(inv, il);
					int originalASI = getOriginalShipmentASI(il, sourceShipment);
					iol.setM_AttributeSetInstance_ID(originalASI);
					
					// Ubicación dentro de la bodega del encabezado
					int locatorId = getLocatorForHeaderWarehouse(il, M_Warehouse_ID, inv.get_TrxName());
					// A line whose locator cannot be resolved aborts the receipt instead of saving
					// without one.
					if (locatorId <= 0)
						throw new org.adempiere.exceptions.AdempiereException("No se encontró un Locator para la devolución en la bodega seleccionada.");
					iol.setM_Locator_ID(locatorId);
		
					iol.setQty(qtyToReceive);
					iol.setMovementQty(qtyToReceive);
					// QtyEntered proporcional a la relación QtyEntered/QtyInvoiced de la línea de factura
					BigDecimal sourceInvoiced = il.getQtyInvoiced().abs();
					BigDecimal sourceEntered = il.getQtyEntered().abs();
					int enteredPrecision = Math.max(sourceEntered.scale(), 6);
					iol.setQtyEntered(sourceInvoiced.signum() == 0
						? sourceEntered
						: qtyToReceive.multiply(sourceEntered).divide(sourceInvoiced, enteredPrecision, java.math.RoundingMode.HALF_UP));
		
					iol.set_ValueOfColumn("EK_ReturnDisposition", il.get_ValueAsString("EK_ReturnDisposition"));
					// This C_InvoiceLine_ID link is what the duplicate guard and the reversal
					// query look for.
					iol.set_ValueOfColumn("C_InvoiceLine_ID", il.get_ID());
			
					int sourceOrderLine = SalesReservationService.orderLineId(il);
					if (sourceOrderLine > 0)
						iol.setC_OrderLine_ID(sourceOrderLine);
					if (sourceShipment != null)
						iol.setRef_InOutLine_ID(sourceShipment.getM_InOutLine_ID());
					iol.saveEx();
		
					// Enlazar factura -> entrada generada
					il.setM_InOutLine_ID(iol.getM_InOutLine_ID());
					il.saveEx();
				}
			// Completing the receipt posts the stock movement; a failure throws and reaches the
			// catch below with the receipt's message.
			if (!io.processIt(DocumentEngine.ACTION_Complete)) {
				throw new org.adempiere.exceptions.AdempiereException("No se pudo completar el Ingreso por Devolución: " + io.getProcessMsg());
			}
			io.saveEx();
			return null;
		} catch (Exception e) {
			log.severe("Error creando devolución por NC: " + e.getMessage());
			return e.getMessage();
		}
	}

	/** Localiza la línea de entrega original que corresponde a esta línea de devolución. */
	private MInOutLine findOriginalShipmentLine(MInvoice inv, MInvoiceLine line) {
		// Tries the explicit Ref_InvoiceLine_ID first, then a search over shipments tied to the
		// source invoice. A valid shipment means an active sales customer shipment (C-) that is
		// completed or closed, with positive quantity and the same product and client.
		int sourceInvoiceId = getSourceInvoiceId(inv);
		int referenceLineId = line.getRef_InvoiceLine_ID();
		String validShipment = "AD_Client_ID=? AND M_Product_ID=? AND IsActive='Y' AND MovementQty>0 AND EXISTS "
			+ "(SELECT 1 FROM M_InOut h WHERE h.M_InOut_ID=M_InOutLine.M_InOut_ID AND h.AD_Client_ID=? "
			+ "AND h.IsSOTrx='Y' AND h.MovementType='C-' AND h.DocStatus IN ('CO','CL'))";
		if (referenceLineId > 0) {
			MInvoiceLine reference = new MInvoiceLine(inv.getCtx(), referenceLineId, inv.get_TrxName());
			// The referenced line must exist and match the client, the source invoice and the
			// product; otherwise completion stops with a message asking to fix the reference.
			if (reference.get_ID() != referenceLineId
				|| reference.getAD_Client_ID() != inv.getAD_Client_ID()
				|| reference.getC_Invoice_ID() != sourceInvoiceId
				|| reference.getM_Product_ID() != line.getM_Product_ID())
				throw new org.adempiere.exceptions.AdempiereException(
					"La línea " + line.getLine() + " no referencia un producto de la factura original. Revise Ref_InvoiceLine_ID.");
			if (reference.getM_InOutLine_ID() > 0) {
				MInOutLine shipment = new Query(inv.getCtx(), MInOutLine.Table_Name,
					validShipment + " AND M_InOutLine_ID=?", inv.get_TrxName())
					.setParameters(inv.getAD_Client_ID(), line.getM_Product_ID(), inv.getAD_Client_ID(),
						reference.getM_InOutLine_ID())
					.first();
				// A referenced shipment that fails the validity filter throws instead of falling
				// back to the search.
				if (shipment == null)
					throw new org.adempiere.exceptions.AdempiereException(
						"La entrega original de la línea " + line.getLine() + " no es una salida de cliente completada y vigente.");
				return shipment;
			}
		}
		// The order-line filter is used only when there is no reference line; a 0 in either
		// parameter disables its filter through the "?=0 OR" clauses.
		int orderLineId = referenceLineId > 0 ? 0 : SalesReservationService.orderLineId(line);
		// A shipment is related to a source line through its own M_InOutLine_ID, an active
		// M_MatchInv row, or, when the source line has no shipment, a shared order line.
		String sourceRelation = " AND EXISTS (SELECT 1 FROM C_InvoiceLine src WHERE src.C_Invoice_ID=? "
			+ "AND src.AD_Client_ID=M_InOutLine.AD_Client_ID AND src.M_Product_ID=M_InOutLine.M_Product_ID "
			+ "AND (?=0 OR src.C_InvoiceLine_ID=?) "
			+ "AND (?=0 OR src.C_OrderLine_ID=?) "
			+ "AND (src.M_InOutLine_ID=M_InOutLine.M_InOutLine_ID OR EXISTS "
			+ "(SELECT 1 FROM M_MatchInv mi WHERE mi.C_InvoiceLine_ID=src.C_InvoiceLine_ID "
			+ "AND mi.M_InOutLine_ID=M_InOutLine.M_InOutLine_ID AND mi.AD_Client_ID=M_InOutLine.AD_Client_ID "
			+ "AND mi.IsActive='Y') OR (COALESCE(src.M_InOutLine_ID,0)=0 AND src.C_OrderLine_ID>0 "
			+ "AND src.C_OrderLine_ID=M_InOutLine.C_OrderLine_ID)))";
		List<MInOutLine> shipments = new Query(inv.getCtx(), MInOutLine.Table_Name,
			validShipment + sourceRelation, inv.get_TrxName())
			.setParameters(inv.getAD_Client_ID(), line.getM_Product_ID(), inv.getAD_Client_ID(),
				sourceInvoiceId, referenceLineId, referenceLineId, orderLineId, orderLineId)
			.setOrderBy(MInOutLine.COLUMNNAME_M_InOutLine_ID)
			.list();
		// Prefers the candidate already linked to this memo line, then a single candidate; several
		// candidates throw instead of picking one.
		for (MInOutLine shipment : shipments) {
			if (shipment.getM_InOutLine_ID() == line.getM_InOutLine_ID())
				return shipment;
		}
		if (shipments.size() == 1)
			return shipments.get(0);
		if (shipments.size() > 1)
			throw new org.adempiere.exceptions.AdempiereException("La línea " + line.getLine()
				+ " tiene varias entregas originales posibles. Relacione la línea de la NC con la línea de factura y la entrega que corresponde devolver.");
		// With no candidate, products with an attribute set fail because their ASI would be
		// unknown; others return null and their line gets no Ref_InOutLine_ID.
		if (line.getM_Product().getM_AttributeSet_ID() > 0)
			throw new org.adempiere.exceptions.AdempiereException(
					"No se encontró la entrega original de la línea " + line.getLine()
					+ ". Revise la relación con la factura para reutilizar su ASI.");
		return null;
	}

	/**
	 * Products without an attribute set use ASI 0. Otherwise it reads the outgoing customer
	 * transactions of the original shipment line.
	 */
	private int getOriginalShipmentASI(MInvoiceLine line, MInOutLine shipment) {
		if (line.getM_Product().getM_AttributeSet_ID() <= 0) return 0;
		if (shipment == null)
			throw new org.adempiere.exceptions.AdempiereException(
				"No se identificó la entrega original de la línea " + line.getLine());
		String movementFilter = " FROM M_Transaction WHERE AD_Client_ID=? AND M_Product_ID=? "
			+ "AND M_InOutLine_ID=? AND MovementType='C-' AND MovementQty<0 AND IsActive='Y'";
		int instanceCount = DB.getSQLValueEx(line.get_TrxName(),
			"SELECT COUNT(DISTINCT M_AttributeSetInstance_ID)" + movementFilter,
			line.getAD_Client_ID(), line.getM_Product_ID(), shipment.getM_InOutLine_ID());
		// More than one distinct ASI shipped on that line throws, since the return quantity cannot
		// be split among lots here.
		if (instanceCount > 1)
			throw new org.adempiere.exceptions.AdempiereException(
				"La entrega original de la línea " + line.getLine()
				+ " despachó varios conjuntos de atributos. Desglose la devolución por ASI antes de completarla;"
				+ " no se puede asignar un lote arbitrariamente.");
		// With exactly one ASI in the transactions it is used; with none, the shipment line's own
		// ASI is the fallback. A result of 0 or less throws.
		int instanceId = instanceCount == 1 ? DB.getSQLValueEx(line.get_TrxName(),
			"SELECT MIN(M_AttributeSetInstance_ID)" + movementFilter,
			line.getAD_Client_ID(), line.getM_Product_ID(), shipment.getM_InOutLine_ID())
			: shipment.getM_AttributeSetInstance_ID();
		if (instanceId <= 0)
			throw new org.adempiere.exceptions.AdempiereException(
				"La entrega original de la línea " + line.getLine()
				+ " no tiene un ASI válido para reutilizar. Revise la asignación de atributos de la entrega original antes de completar la devolución.");
		return instanceId;
	}

	/** Busca un tipo de documento de devolución de materiales (DocBaseType MMR) activo para la
	 *  organización o para la organización 0; si existe más de uno, se prioriza el específico
	 *  de la organización y luego el predeterminado.
	 */
	private int findCustomerReturnDocType(java.util.Properties ctx, int adClientId, int adOrgId, String trxName) {
		// Takes the first row of the ordered query, so an org-specific type beats org 0, then
		// default types, then the lowest id.
		Integer id = org.compiere.util.DB.getSQLValueEx(trxName,
				"SELECT C_DocType_ID FROM C_DocType "
						+ "WHERE AD_Client_ID=? AND IsActive='Y' "
						+ "  AND DocBaseType='MMR' "
						+ "  AND (AD_Org_ID=? OR AD_Org_ID=0) "
						+ "ORDER BY AD_Org_ID DESC, IsDefault DESC, C_DocType_ID",
						adClientId, adOrgId);
		// A result of 0 or less is passed through, and the caller treats it as not found.
		if (id != null && id > 0) return id;

		return (id != null) ? id : 0;
	}
		
	/** Lee la bodega desde la NV relacionada a la factura (orden de cabecera o de línea) */
	private int getWarehouseIdFromRelatedOrder(MInvoice inv) {
		// Si la cabecera tiene orden, úsala
		if (inv.getC_Order_ID() > 0) {
			// The header order's warehouse comes first, then the first line whose order line has a
			// warehouse, then the highest-id active warehouse of the memo's org.
			MOrder o = (MOrder) inv.getC_Order();
			if (o != null && o.getM_Warehouse_ID() > 0)
				return o.getM_Warehouse_ID();
		}
		// Si alguna línea tiene orderLine, toma su bodega
		for (MInvoiceLine il : inv.getLines()) {
			if (il.getC_OrderLine_ID() > 0) {
				MOrderLine ol = (MOrderLine) il.getC_OrderLine();
				if (ol != null && ol.getM_Warehouse_ID() > 0)
					return ol.getM_Warehouse_ID();
			}
		}
		// Fallback: la bodega activa con mayor ID en la organización del invoice
		return DB.getSQLValue(inv.get_TrxName(),
				"SELECT COALESCE(MAX(M_Warehouse_ID),0) FROM M_Warehouse WHERE AD_Org_ID=? AND IsActive='Y'",
				inv.getAD_Org_ID());
	}
		
	/** Obtiene un Locator de la bodega del encabezado; prioriza el locator de la línea relacionada si pertenece a esa bodega */
	private int getLocatorForHeaderWarehouse(MInvoiceLine il, int headerWarehouseId, String trxName) {
		// Si la línea de factura ya vino de una línea de entrada, reutiliza su locator si es de la misma bodega
		if (il.getM_InOutLine_ID() > 0) {
				// Reuses the locator of the receipt line the invoice line already points to, but
				// only when that locator belongs to the header warehouse.
				int loc = DB.getSQLValue(trxName,
						"SELECT M_Locator_ID FROM M_InOutLine WHERE M_InOutLine_ID=?", il.getM_InOutLine_ID());
				if (isLocatorInWarehouse(loc, headerWarehouseId, trxName))
					return loc;
		}
		// Si la línea de factura está relacionada a una NV con bodega, se usa el locator
		// por defecto de la bodega del encabezado
		if (il.getC_OrderLine_ID() > 0) {
			// The order line's warehouse only gates this branch; the locator still comes from the
			// header warehouse, so both remaining paths return its default locator.
			Integer whOL = getWarehouseFromOrderLine(il.getC_OrderLine_ID(), trxName);
			if (whOL != null && whOL > 0) {
				int loc = getDefaultLocator(headerWarehouseId, trxName);
				if (loc > 0) return loc;
			}
		}
		// Finalmente, locator por defecto de la bodega del encabezado
		int defLoc = getDefaultLocator(headerWarehouseId, trxName);
		return defLoc; // Podría ser 0; el llamador debe validar
	}

	private boolean isLocatorInWarehouse(int locatorId, int warehouseId, String trxName) {
		// Returns false for 0 or a negative id, and also when the locator is missing or belongs to
		// another warehouse.
		if (locatorId <= 0) return false;
		Integer wh = DB.getSQLValueEx(trxName,
				"SELECT M_Warehouse_ID FROM M_Locator WHERE M_Locator_ID=?", locatorId);
		return (wh != null && wh.intValue() == warehouseId);
	}

	private int getDefaultLocator(int warehouseId, String trxName) {
		// 1) Intenta el locator marcado como predeterminado para esa bodega
		int loc = DB.getSQLValue(trxName,
					"SELECT M_Locator_ID FROM M_Locator WHERE M_Warehouse_ID=? AND IsDefault='Y' ORDER BY M_Locator_ID",
					warehouseId);
		// Falls back from the lowest-id default locator to the lowest-id locator of any kind, and
		// returns 0 when the warehouse has none.
		if (loc > 0) return loc;
			// 2) Cualquiera de la bodega
		loc = org.compiere.util.DB.getSQLValue(trxName,
				"SELECT M_Locator_ID FROM M_Locator WHERE M_Warehouse_ID=? ORDER BY M_Locator_ID",
				warehouseId);
		return (loc > 0) ? loc : 0;
	}
	
	private Integer getWarehouseFromOrderLine(int orderLineId, String trxName) {
		// Returns null without a query for 0 or a negative id; callers check both null and 0 or
		// less.
		if (orderLineId <= 0) return null;
		return org.compiere.util.DB.getSQLValueEx(trxName,
				"SELECT M_Warehouse_ID FROM C_OrderLine WHERE C_OrderLine_ID=?", orderLineId);
	}
	/**
	 * Rewrites each linked order line's QtyInvoiced as the net of its non-voided, non-reversed AR
	 * invoices minus AR credit memos, using C_DocType_ID. Example: invoiced 10 and credited 3
	 * gives 7.
	 */
	private void recalcOrderQtyInvoicedFromInvoices(MInvoice inv) {
			String trxName = inv.get_TrxName();
			for (MInvoiceLine il : inv.getLines(false)) {
				int orderLineId = il.getC_OrderLine_ID();
				if (orderLineId > 0) {
					BigDecimal totalInvoiced = org.compiere.util.DB.getSQLValueBD(trxName,
							"SELECT COALESCE(SUM( " +
							"      CASE WHEN dt.DocBaseType = 'ARC' " +
							"            THEN -ABS(il.QtyInvoiced) " +
							"            ELSE  ABS(il.QtyInvoiced) " +
							"       END " +
							"  ), 0) " +
							"FROM C_InvoiceLine il " +
							"JOIN C_Invoice i ON (il.C_Invoice_ID = i.C_Invoice_ID) " +
							"JOIN C_DocType dt ON (i.C_DocType_ID = dt.C_DocType_ID) " +
							"WHERE il.C_OrderLine_ID = ? " +
							"  AND i.DocStatus NOT IN ('VO','RE') " +
							"  AND dt.DocBaseType IN ('ARI','ARC')",
							orderLineId
					);
					if (totalInvoiced == null) totalInvoiced = Env.ZERO;
					MOrderLine oLine = new MOrderLine(inv.getCtx(), orderLineId, trxName);
					oLine.setQtyInvoiced(totalInvoiced);
					oLine.saveEx();
				}
			}
		}
	/**
	 * Get Client to be monitored
	 * @return AD_Client_ID client
	 */
	public int getAD_Client_ID() 
	{
		// Returns -1 for a validator registered globally.
		return m_AD_Client_ID;
	}
	
}
