package org.telnolia.model;

import java.math.BigDecimal;
import java.math.RoundingMode;

import org.compiere.model.MClient;
import org.compiere.model.MInvoiceLine;
import org.compiere.model.MOrderLine;
import org.compiere.model.ModelValidationEngine;
import org.compiere.model.ModelValidator;
import org.compiere.model.PO;
import org.compiere.util.CLogger;
import org.compiere.util.Env;

/**
 * Model Validator para agregar AJ_AdjustmentAmt (Ajuste en Monto) al cálculo
 * del LineNetAmt (Importe) en líneas de pedido de compra y de factura.
 * 
 * Este validador modifica el cálculo estándar de LineNetAmt para incluir
 * el ajuste adicional.
 * 
 * Ejemplo:
 *   QtyOrdered = 1
 *   PriceActual = 100
 *   AJ_AdjustmentAmt = 26
 *   LineNetAmt (Importe) = 100 × 1 + 26 = 126
 *   LineTotalAmt (Importe Total) = 126 × 1.19 = 149.94
 * 
 */
public class EKModelAdjustmentAmt implements ModelValidator {

	private static CLogger log = CLogger.getCLogger(EKModelAdjustmentAmt.class);
	private int m_AD_Client_ID = -1;

	@Override
	public void initialize(ModelValidationEngine engine, MClient client) {
		if (client != null) {
			m_AD_Client_ID = client.getAD_Client_ID();
			log.info(client.toString());
		} else {
			log.info("Initializing global validator: " + this.toString());
		}
		
		// Registrar C_OrderLine y C_InvoiceLine
		engine.addModelChange(MOrderLine.Table_Name, this);  // Pedidos de compra
		engine.addModelChange(MInvoiceLine.Table_Name, this);
	}

	/**
	 * TYPE_NEW and TYPE_CHANGE are before-save events, so the LineNetAmt set here is written by
	 * the save in progress.
	 */
	@Override
	public String modelChange(PO po, int type) throws Exception {
		log.info(po.get_TableName() + " Type: " + type);
		// =================================================================
		// PEDIDOS DE COMPRA - MOrderLine
		// =================================================================
		if (type == ModelValidator.TYPE_CHANGE   // Al modificar la línea
			|| type == ModelValidator.TYPE_NEW) {  // Al crear nueva línea
		
		
			if (po instanceof MOrderLine) {
				MOrderLine ol = (MOrderLine) po;
				// Sales order lines keep the standard LineNetAmt.
				if (ol.getC_Order().isSOTrx()) {
					return null;
				}
				
			
				
				// Obtener valores base
				BigDecimal qtyOrdered = ol.getQtyOrdered();
				BigDecimal actualPrice = ol.getPriceActual();
				BigDecimal lineNetAmt = actualPrice.multiply(qtyOrdered);
				
				// Obtener y sumar el ajuste
				BigDecimal adjAmt = (BigDecimal) ol.get_Value("AJ_AdjustmentAmt");
				if (adjAmt == null) {
					adjAmt = Env.ZERO;
				}
				
				
				BigDecimal finalTotal = lineNetAmt.add(adjAmt);
				// Rounded HALF_UP to the line precision: price 10.005, qty 1, adjustment 0 and
				// precision 2 give 10.01.
				ol.setLineNetAmt(finalTotal.setScale(ol.getPrecision(), RoundingMode.HALF_UP));
			
			}
	
	
	
		}
		if ((type == ModelValidator.TYPE_CHANGE || type == ModelValidator.TYPE_NEW) && po instanceof MInvoiceLine) {
			MInvoiceLine il = (MInvoiceLine) po;
			


			BigDecimal qtyInvoiced = il.getQtyInvoiced();
			BigDecimal actualPrice = il.getPriceActual();
			BigDecimal lineNetAmt = actualPrice.multiply(qtyInvoiced);
			

			BigDecimal adjAmt = (BigDecimal) il.get_Value("AJ_AdjustmentAmt");
			// A zero adjustment counts as none. Only a new line linked to an order line inherits
			// that order line's adjustment and stores it on itself. A null from the order line is
			// stored as null and counts as 0. On later changes, a zero adjustment stays zero.
			if (adjAmt == null || adjAmt.compareTo(Env.ZERO) == 0) {
			    if (il.getC_OrderLine_ID() > 0 && type == ModelValidator.TYPE_NEW) {
			        MOrderLine ol = new MOrderLine(po.getCtx(), il.getC_OrderLine_ID(), po.get_TrxName());
			        adjAmt = (BigDecimal) ol.get_Value("AJ_AdjustmentAmt");
			        il.set_CustomColumn("AJ_AdjustmentAmt", adjAmt);
			        if (adjAmt == null) {
			            adjAmt = Env.ZERO;
			        }
			    } else {
			        adjAmt = Env.ZERO;
			    }
			}

			// CALCULAR LineNetAmt (Importe) = (actualPrice × qtyInvoiced) + Ajuste
			BigDecimal finalTotal = lineNetAmt.add(adjAmt).setScale(il.getPrecision(), RoundingMode.HALF_UP);
			// LineNetAmt must be set before the tax step, so that setTaxAmt and the manual-tax
			// totals work from the adjusted amount.
			il.setLineNetAmt(finalTotal);
			

			   // Impuestos: recalcular sólo si no fue ingresado manualmente; en una línea nueva el
			   // impuesto viene del importe sin ajuste que calculó el host, y se recalcula también
		    if (il.is_new() || !il.is_ValueChanged(MInvoiceLine.COLUMNNAME_TaxAmt)) {
		        // recalcula impuesto según la tasa
		        il.setTaxAmt();
		    } else if (!il.isTaxIncluded()) {
		        // esquema estándar: Importe Total = Importe + Impuesto
		        il.setLineTotalAmt(finalTotal.add(il.getTaxAmt()));
		    } else {
		        // impuestos incluidos: el importe total se considera el mismo
		        il.setLineTotalAmt(finalTotal);
		    }
			
		}	
			
		return null;
	}

	@Override
	public String docValidate(PO po, int timing) {
		return null;
	}

	@Override
	public int getAD_Client_ID() {
		return m_AD_Client_ID;
	}

	@Override
	public String login(int AD_Org_ID, int AD_Role_ID, int AD_User_ID) {
		return null;
	}

}
