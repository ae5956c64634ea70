package org.telnolia.model;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import org.telnolia.process.ProductionMaterialAdjuster;
import org.compiere.model.ClientDefaultPreferences;
import org.compiere.model.MClient;
import org.compiere.model.MDocType;
import org.compiere.model.MOrder;
import org.compiere.model.MOrderLine;
import org.compiere.model.MProduct;
import org.compiere.model.MProduction;
import org.compiere.model.MProductionLine;
import org.compiere.model.ModelValidationEngine;
import org.compiere.model.ModelValidator;
import org.compiere.model.PO;
import org.compiere.model.Query;
import org.compiere.util.CLogger;
import org.compiere.util.DB;
import org.compiere.util.Env;

public class EKModelValidOrderline extends AbstractValidatingEKModel implements ModelValidator
{
	private static CLogger log = CLogger.getCLogger(EKModelValidOrderline.class);
	
	/**
	 * Stays -1 when registered as a global validator.
	 */
	private int m_AD_Client_ID = -1;
	
	@Override
	public void initialize(ModelValidationEngine engine, MClient client)
	{
		if (client != null)
		{
			m_AD_Client_ID = client.getAD_Client_ID();
			log.info(client.toString());
		}
		else
		{
			log.info("Initializing global validator: " + toString());
		}
		
		engine.addModelChange("C_OrderLine", this);
		engine.addDocValidate("C_Order", this);
	}
	
	@Override
	public String login(int AD_Org_ID, int AD_Role_ID, int AD_User_ID)
	{
		return null;
	}
	
	@Override
	public String modelChange(PO po, int type) throws Exception
	{
		String error = "";
		
		// An order line saved as a generic PO is not checked.
		if (!(po instanceof MOrderLine))
			return null;
		MOrderLine line = (MOrderLine) po;
		
		// Ventas/compras: atributos e impuesto exento
		if ((type == TYPE_BEFORE_NEW || type == TYPE_BEFORE_CHANGE) && po instanceof MOrderLine)
		{
			// A new line without an attribute set instance, such as the lines the host's order
			// copy saves without them, is not required to carry one until it changes; the order
			// still checks every line before it is prepared or completed.
			if (isValidationEnabled("NVOrderLineValidator", po)
					&& !(line.is_new() && line.getM_AttributeSetInstance_ID() <= 0))
			{
				final String attributesError = NVOrderLineValidator(line);
				if (attributesError != null)
				{
					error += attributesError;
				}
			}

			if (isValidationEnabled("validateOrderLineTax", po) && validateOrderLineTax(line, type) != null)
			{
				error += validateOrderLineTax(line, type);
			}
		}
		
		//ventas: costo de producción
		
		if(type == TYPE_AFTER_NEW || type == TYPE_AFTER_CHANGE) 
		{
			boolean costChanged = false;
			
			//estimación de costo para etiquetas
			if(isValidationEnabled("fillCostForEtiquetas", po))
			{
				costChanged = fillCostForEtiquetas(line , type);
			}
			
			//costo para comisión de impresiones
			if(isValidationEnabled("fillCostForCommission", po))
			{
				boolean otherCostChanged = fillCostForCommission(line, type);
				costChanged = costChanged || otherCostChanged;
			}
			
			// % de comisión en Nota de Venta
			if(isValidationEnabled("setOrderLineCommission", po)) 
			{
				setOrderLineCommission(line, type);
			}

			// Sync de producción desde cambios de cantidad/ATI en Nota de Venta
			if(isValidationEnabled("OrderLineProductionSyncValidator", po) && OrderLineProductionSyncValidator(line, type) != null) 
			{
				error += OrderLineProductionSyncValidator(line, type);
			}
			
			
			// The estimate runs on creation, or when any listed field changes. It applies only to
			// sales orders whose client preferences enable it.
			if (mustRecalculateProductionCost(line, type) && isEstimateProductionCostEnabled(line))
			{
				ProductionCostEstimator.updateOrderLine(line);
			}
						
			if(isValidationEnabled("validateOrderLineWithCompletedProduction", po) 
					&& validateOrderLineWithCompletedProduction(line, type) != null) 
			{
				error += this.validateOrderLineWithCompletedProduction(line, type);
			}	
		}
		
				
		// A null return lets the save continue, and any collected message aborts it.
		return error == "" ? null : error;
	}

	private boolean isEstimateProductionCostEnabled(final MOrderLine line)
	{
		final MOrder order = line.getParent();
		//Costo estimado solo en órdenes de venta, según preferencias del cliente
		if (order != null && order.isSOTrx() && line.getAD_Client_ID() > 0)
		{
			return ClientDefaultPreferences.estimatesProductionCost(
					order.getAD_Client_ID(),
					order.getAD_Org_ID(),
					line.get_TrxName());
		}
		return false;
	}

	private boolean mustRecalculateProductionCost(final MOrderLine line, final int type)
	{
		if (type == TYPE_AFTER_NEW)
		{
			return true;
		}

		if(type != TYPE_AFTER_CHANGE)
		{
			return false;
		}
		
		return line.is_ValueChanged("M_Product_ID")
		    || line.is_ValueChanged("QtyOrdered")
		    || line.is_ValueChanged("QtyEntered")
		    || line.is_ValueChanged("QtyDelivered")
		    || line.is_ValueChanged("C_UOM_ID")
		    || line.is_ValueChanged("DatePromised")
		    || line.is_ValueChanged("M_AttributeSetInstance_ID")
		    || line.is_ValueChanged("M_Warehouse_ID")
		    || line.is_ValueChanged("AJC_Designs_ID")
		    ;
	}
	
	private String validateOrderLineTax(MOrderLine line, int type)
	{
		// solo en creación/actualización de línea
		if (type != TYPE_BEFORE_NEW && type != TYPE_BEFORE_CHANGE)
			return null;
	
		// 1) Solo aplica si la línea pertenece a una orden existente
		if (line.getC_Order_ID() <= 0)
			return null;
	
		MOrder order = new MOrder(line.getCtx(), line.getC_Order_ID(), line.get_TrxName());
		if (order.get_ID() <= 0)
			return null;
	
		// Solo compras (SOTrx="N")
		if (order.isSOTrx())
			return null;
	
		// 2) Tipo de documento: usar el tipo de documento destino de la orden
		MDocType docType = new MDocType(line.getCtx(), order.getC_DocTypeTarget_ID(), line.get_TrxName());
		if (docType.get_ID() <= 0)
			return null;
	
		// 3) Si el documento NO es exento de impuestos, no validamos
		if (!docType.get_ValueAsBoolean("IsTaxExempt"))
			return null;
	
		// 4) Buscar el primer impuesto exento (IsTaxExempt='Y')
		int exemptTaxID = getExemptTaxID(line);
		
		// 5) Validación final
		if (exemptTaxID <= 0) {
			return "No existe un impuesto marcado como Exento.";
		}
		
		if (line.getC_Tax_ID() == exemptTaxID)
			return null;
	
		// Set in a before-save event, so the tax is stored by the save already in progress. No
		// message is returned, so the save is not blocked.
		line.setC_Tax_ID(exemptTaxID);
		return null;
	}
	
	private int getExemptTaxID(MOrderLine line)
	{
		String sql = "SELECT C_Tax_ID FROM C_Tax WHERE IsActive = 'Y' AND AD_Client_ID = ? AND " +
					 "IsTaxExempt = 'Y' ORDER BY C_Tax_ID ASC";
	
		// The lowest active exempt tax ID of the line's client is used. No row yields a
		// non-positive value, which is handled at step 5.
		return DB.getSQLValue(line.get_TrxName(), sql, line.getAD_Client_ID());
	}
	
	private boolean mustRecalcCost(MOrderLine ol, int type)
	{
		//recalcular al crear
		if(type == TYPE_AFTER_NEW) 
		{
			return true;
		}
		
		if( type == TYPE_AFTER_CHANGE )
		{
			//si cambió el costo o el porcentaje, o la orden se está procesando, no recalcula
			if(ol.is_ValueChanged("CurrentCostPrice"))
			{
				return false;
			}
			if(ol.is_ValueChanged("aj_percentagefrom"))
			{
				return false;
			}
			MOrder order = ol.getParent();
			if(order.isProcessing())
			{
				return false;
			}
		}
		else
		{
			return false;
		}
		return true;
	}
	
	//recalcula el costo para etiquetas
	private boolean fillCostForEtiquetas(MOrderLine ol, int type)
	{
		if(!mustRecalcCost(ol, type))
		{
			return false;
		}
				
		// Labels and commission cost are mutually exclusive by category, so at most one of the two
		// writes CurrentCostPrice per save.
		if(!isEtiquetaOrderLine(ol))
		{
			return false;
		}

		BigDecimal oldCost = (BigDecimal) ol.get_Value("CurrentCostPrice");
		if(oldCost == null) 
		{
			oldCost = Env.ZERO;
		}
		
		BigDecimal newCost = DB.getSQLValueBD(ol.get_TrxName(), 
				"SELECT adempiere.getlabelcostfromorderline(?)", ol.getC_OrderLine_ID());
		
		if(newCost == null) 
		{
			newCost = Env.ZERO;
		}	
		//sin costo válido, no se actualiza
		if(newCost.compareTo(Env.ZERO) <= 0 ) 
		{
			return false;
		}
		
		if(oldCost.compareTo(newCost) == 0) 
		{
			return false;
		}
		
		// Direct UPDATE for the same reason as the commission amount: no nested save from an
		// after-save event.
		DB.executeUpdateEx("UPDATE C_OrderLine SET CurrentCostPrice=? WHERE C_OrderLine_ID=?", 
				new Object[] { newCost, ol.getC_OrderLine_ID() }, ol.get_TrxName());
		ol.set_ValueOfColumn("CurrentCostPrice", newCost);
		return true;
	}
	
	//recalcula el costo de comisiones para la orden de venta
	private boolean fillCostForCommission(MOrderLine ol, int type)
	{
		
		if(!mustRecalcCost(ol, type))
		{
			return false;
		}
			
		// si es etiqueta, salir
		if (isEtiquetaOrderLine(ol))
		{
			return false;
		}
				
		BigDecimal oldCost = (BigDecimal) ol.get_Value("CurrentCostPrice");
		if(oldCost == null) 
		{
			oldCost = Env.ZERO;
		}
		//aplicar nuevo costo de comisión
		BigDecimal newCost = DB.getSQLValueBD(ol.get_TrxName(), 
				 "SELECT adempiere.getcommissioncost_order(?,?)",
				 ol.getM_Product_ID(), ol.getC_OrderLine_ID());
		
		if(newCost == null)
		{
			newCost = Env.ZERO;
		}
		if(newCost.compareTo(Env.ZERO) <= 0 ) 
		{
			return false;
		}
		
		if(oldCost.compareTo(newCost) == 0) 
		{
			return false;
		}
		
		DB.executeUpdateEx("UPDATE C_OrderLine SET CurrentCostPrice=? WHERE C_OrderLine_ID=?", 
				new Object[] { newCost, ol.getC_OrderLine_ID() }, ol.get_TrxName());
		ol.set_ValueOfColumn("CurrentCostPrice", newCost);
		return true;
	}
	
	private void setOrderLineCommission(MOrderLine ol, int type)
	{
		// 1) Si el campo fuente cambió en ESTA línea, derivar SOLO el monto de esta línea
		if (ol.is_ValueChanged("aj_percentagefrom"))
		{
			BigDecimal pct = (BigDecimal) ol.get_Value("aj_percentagefrom");
			BigDecimal lineNetAmt = ol.getLineNetAmt();
			
			if(pct == null) 
			{
				pct = Env.ZERO;
			}
			if(lineNetAmt == null) 
			{
				lineNetAmt = Env.ZERO;
			}
			
			//monto = neto de la línea * porcentaje / 100
			BigDecimal amt = lineNetAmt.multiply(pct).divide(Env.ONEHUNDRED, 2, RoundingMode.HALF_UP);
			
			// Written with a direct UPDATE rather than saveEx, so this after-save handler does not
			// trigger another save of the line. set_ValueOfColumn then keeps the in-memory line in
			// step.
			DB.executeUpdateEx("UPDATE C_OrderLine SET comision=? WHERE C_OrderLine_ID=?",
					new Object[] { amt, ol.getC_OrderLine_ID() }, ol.get_TrxName());
 
			// reflejar en memoria
			ol.set_ValueOfColumn("comision", amt);
			return;
		}

		// 2) Si cualquier campo que impacte comisión CAMBIÓ en la LÍNEA o se creó -> recalcular comisión
		boolean recalc = (type == TYPE_AFTER_NEW) 
				|| ol.is_ValueChanged("M_Product_ID")
				|| ol.is_ValueChanged("PriceActual")
				|| ol.is_ValueChanged("QtyOrdered")
				|| ol.is_ValueChanged("LineNetAmt")
				|| ol.is_ValueChanged("CurrentCostPrice");

		if (!recalc) 
		{
			return;
		}
		
		// 3) consulta porcentaje y monto con ajc_commission_from_orderline
		
		// Se consulta con el trxName de la línea para ver
		// el subtotal y el costo ya actualizados dentro de esta misma transacción.
		final String q = 
				 "SELECT comision_pct, comision_monto_total FROM adempiere.ajc_commission_from_orderline(?)";

		PreparedStatement ps = null;
		ResultSet rs = null;
		// If the query fails or returns no row, both stay zero, and zero is what gets written
		// below.
		BigDecimal pct = Env.ZERO;
		BigDecimal amt = Env.ZERO;

		try {
			ps = DB.prepareStatement(q, ol.get_TrxName());
			ps.setInt(1, ol.getC_OrderLine_ID());
			rs = ps.executeQuery();
			if (rs.next())
			{
				if (rs.getBigDecimal(1) != null) 
				{
					pct = rs.getBigDecimal(1);
				}
				if (rs.getBigDecimal(2) != null) 
				{
					amt = rs.getBigDecimal(2);
				}
			}
		} 
		catch (Exception e)
		{
			log.warning("Order commission query failed: " + e.getMessage());
		} 
		finally 
		{
			DB.close(rs, ps);
		}
		
		// 4) Guardar en la línea y reflejar en memoria
		DB.executeUpdateEx(
				"UPDATE C_OrderLine SET aj_percentagefrom=?, comision=? WHERE C_OrderLine_ID=?",
				new Object[] { pct, amt, ol.getC_OrderLine_ID() },
				ol.get_TrxName());
		ol.set_ValueOfColumn("aj_percentagefrom", pct);
		ol.set_ValueOfColumn("comision", amt);
	}
	
	// Helper: ¿OrderLine es de categoría ETIQUETAS?
	private boolean isEtiquetaOrderLine(MOrderLine ol)
	{
		String cat = DB.getSQLValueString(
				ol.get_TrxName(),
				"SELECT pc.Name FROM M_Product p "
				+ "JOIN M_Product_Category pc ON pc.M_Product_Category_ID = p.M_Product_Category_ID "
				+ "WHERE p.M_Product_ID = ?",
				ol.getM_Product_ID());
		// Category name match is trimmed and case-insensitive. A product without a category gives
		// null and counts as not a label.
		return cat != null && "ETIQUETAS".equalsIgnoreCase(cat.trim());
	}
	
		
	public String NVOrderLineValidator(MOrderLine line) {
				
		if(!line.getParent().isSOTrx()) { //omitir órdenes de compra
			return null;
		}
		
		if (line.getM_Product_ID() > 0) {

			MProduct prod = (MProduct) line.getM_Product();

			if (prod.isInstanceAttribute()) {
				if (line.getM_AttributeSetInstance_ID() <= 0) {

					return "El producto '" + prod.getName()
							+ "' requiere un conjunto de atributos. Asigne uno antes de guardar.";
				}
			}
		}
		
		return null;
	}
	
	public String OrderLineProductionSyncValidator(MOrderLine line, int type) 
	{
				
		// solo se ejecuta en actualizacion
		if (type != TYPE_AFTER_CHANGE) 
		{
			return null;
		}
			
		// solo atributos y cantidad
		boolean qtyChanged = line.is_ValueChanged("QtyEntered")
				|| line.is_ValueChanged("QtyOrdered");
		boolean asiChanged = line.is_ValueChanged("M_AttributeSetInstance_ID");

		if (!qtyChanged && !asiChanged) 
		{
			return null;
		}

		// solo en pedidos de venta
		MOrder order = line.getParent();
		if (order == null || !order.isSOTrx()) 
		{
			return null;
		}

		// la línea debe estar vinculada a un producto
		if (line.getM_Product_ID() <= 0) 
		{
			return null;
		}
		
		//si no hay produccion draft no continua
		syncProductionFromOrderLine(line, qtyChanged, asiChanged);		
		return null;
		
	}
	
	/**
	 * Sincroniza movimientos de producción desde cambios en línea de orden:
	 * - Cantidad: ajusta el producto terminado y escala los demás movimientos.
	 * - Instancia de atributos: reasigna ASI al producto terminado.
	 * Marca la producción como IsCreated=Y después del sync.
	 *
	 * @param ol         línea de pedido cuyo cambio dispara el sync
	 * @param qtyChanged si la cantidad cambió en esta línea
	 * @param asiChanged si el ATI cambió en esta línea
	 */
	private void syncProductionFromOrderLine(MOrderLine ol, boolean qtyChanged, boolean asiChanged) 
	{
		// Busca la producción en borrador vinculada a esta línea de orden
		MProduction prod = new Query(ol.getCtx(), MProduction.Table_Name, "C_OrderLine_ID=? AND DocStatus='DR'", ol.get_TrxName()).setParameters(ol.getC_OrderLine_ID()).first();
		if (prod == null) 
		{
			log.fine("No existe producción en borrador para la línea de orden " + ol.getC_OrderLine_ID());
			return;
		}

		// Read before setProductionQty overwrites the header. Otherwise the factor would always be
		// 1.
		final BigDecimal oldQty = prod.getProductionQty();
		final BigDecimal newQty = ol.getQtyOrdered();
		if (newQty == null) 
		{
			return;
		}

		// Factor de escala: nuevoQty / oldQty (solo si cambió la cantidad)
		BigDecimal factor = BigDecimal.ONE;
		// A null or zero old quantity leaves the factor at 1. Components keep their quantities,
		// while the end product still takes the new qty.
		if (qtyChanged && oldQty != null && oldQty.signum() != 0) 
		{
			// Scale factor is new qty over the production's previous qty, at 12 decimals. For
			// example, old 10 and new 15 give 1.5, so a component line of 4 becomes 6.
			factor = newQty.divide(oldQty, 12, RoundingMode.HALF_UP);
		}

		// Recorre las líneas de producción y aplica los cambios
		for (MProductionLine productionLine : prod.getLines()) 
		{
			if (productionLine == null) 
			{
				continue;
			}

			if (productionLine.isEndProduct()) 
			{
				if (qtyChanged) 
				{
					// The end product takes the order quantity directly rather than being scaled,
					// so it matches the order line exactly.
					productionLine.setMovementQty(newQty);
				}
				// Actualizar ASI en el terminado con la instancia de la línea
				if (asiChanged) 
				{
					productionLine.setM_AttributeSetInstance_ID(ol.getM_AttributeSetInstance_ID());
				}
				// Description is copied on every sync, even when only the quantity changed.
				productionLine.setDescription(ol.getDescription()); 
	
				// Copia Help de la línea de orden si tiene contenido
				String helpText = (String) ol.get_Value("Help");
				// A blank Help on the order line does not overwrite the production line's Help.
				if (helpText != null && !helpText.trim().isEmpty()) productionLine.set_ValueOfColumn("Help", helpText);
			} 
			else if (qtyChanged) 
			{
				BigDecimal currentQty = productionLine.getMovementQty();
				if (currentQty != null) 
				{
					productionLine.setMovementQty(currentQty.multiply(factor));
				}
			}
			// Every line is saved, including components untouched when only the ASI changed.
			productionLine.saveEx();
		}

		// Actualizar cabecera de producción
		if (qtyChanged) 
		{
			prod.setProductionQty(newQty);
		}
		// Marca como creada
		prod.set_ValueOfColumn("IsCreated", true);
		prod.saveEx();

		// Aplica ajustes especiales de materiales
		if (qtyChanged || asiChanged) 
		{
			applySpecialAdjustments(prod, ol);
		}

		// Vuelve a marcar como creada tras los ajustes
		prod.set_ValueOfColumn("IsCreated", true);
		prod.saveEx();
		// Runs after the final save so the estimate sees the synced lines.
		ProductionCostEstimator.updateFromProduction(prod);

		log.info("Producción " + prod.getDocumentNo() 
		+ " sincronizada | qtyChanged=" + qtyChanged 
		+ " | asiChanged=" + asiChanged 
		+ " | oldQty=" + oldQty 
		+ " | newQty=" + newQty + " | factor=" + factor);
	}
	
	/**
	 * Aplica el ajuste de materiales "Cambiar Cono" (producto 1000036) a producciones
	 * generadas desde una línea de orden del cliente 1000070. Los errores solo se registran.
	 */
	private void applySpecialAdjustments(MProduction prod, MOrderLine ol) 
	{
		// Errors here are logged only, so the quantities already saved by the sync stay in the
		// transaction.
		try 
		{
			// Solo aplica a producciones generadas desde orden y al cliente habilitado
			boolean isFromOrderLine = prod.get_ValueAsInt("C_OrderLine_ID") > 0;
			boolean isClientAllowed = prod.getAD_Client_ID() == 1000070;

			if (isFromOrderLine && isClientAllowed) 
			{
				final int CONO_ID  = 1000036;
				final String summary = ProductionMaterialAdjuster.apply(ol.getCtx(), prod.getM_Production_ID(), ol.get_TrxName(), "Cambiar Cono", CONO_ID, Env.ZERO, false);
				log.info("Ajuste materiales producción " + prod.getDocumentNo() + ": " + summary);
			}
		}
		catch (Exception e) 
		{
			log.warning("Error en ajuste de materiales para producción " 
					+ prod.getDocumentNo() + ": " + e.getMessage());
		}
	}

		
	public String validateOrderLineWithCompletedProduction(MOrderLine line, int type) 
	{
		//no continuar si la accion es otra diferente a cambiar
		if (type != TYPE_AFTER_CHANGE) 
		{
			return null;
		}
		// verificar si la linea cambio cantidad o ATI
		boolean qtyChanged = line.is_ValueChanged("QtyEntered") 
				|| line.is_ValueChanged("QtyOrdered");
		boolean asiChanged = line.is_ValueChanged("M_AttributeSetInstance_ID");
		
		// si no cambio nada, no continuar
		if (!qtyChanged && !asiChanged) 
		{
			return null;
		}
		// si es linea nueva, no hay produccion previa
		if (line.getC_OrderLine_ID() <= 0) 
		{
			return null;
		}
		
		//se busca consultando la tabla production, no debe existir una completada enlazada a la linea de esta orden
		MProduction production = new Query(line.getCtx(), 
				MProduction.Table_Name, 
				MProduction.COLUMNNAME_C_OrderLine_ID+"=? AND "+MProduction.COLUMNNAME_DocStatus+" IN (?,?) AND "
				+MProduction.COLUMNNAME_IsActive+"='Y'", line.get_TrxName()).setParameters(
						line.getC_OrderLine_ID(), 
						MProduction.DOCSTATUS_Completed,
						MProduction.DOCSTATUS_Closed)
				.setOrderBy(MProduction.COLUMNNAME_M_Production_ID+" DESC")
				.first();		
		if(production == null) 
		{
			return null;
		}
		
		// ya existe una produccion completada, bloquear el cambio en la nota
		return "No puede modificar la cantidad ni la instancia de atributos porque existe la producción "
				+ production.getDocumentNo()
				+ " completada. Debe anular o reversar la producción antes de modificar la línea de la Nota de Venta.";
	}

	@Override
	public String docValidate(PO po, int timing)
	{
		String error = "";
		MOrder order = (MOrder) po;
		
		if ((timing == TIMING_BEFORE_PREPARE 
				|| timing == TIMING_BEFORE_COMPLETE) && order.isSOTrx() 
				&& isValidationEnabled("NVOrderLineValidator", po)) 
		{
			// Returns on the first line missing an instance, so the charge handling below does not
			// run for that call.
			for (MOrderLine line : order.getLines()) 
			{
				String attributesError = NVOrderLineValidator(line);
				if (attributesError != null) 
				{
					return attributesError;
				}
			}
		}
		
					
		if (timing == TIMING_BEFORE_COMPLETE 
				&& isValidationEnabled("OrderLinechargeValidator", po) 
				&& OrderLinechargeValidator(order) != null) 
		{
			// Charge lines are marked fully delivered with zero reserved before completion. This
			// method never returns a message.
			error += OrderLinechargeValidator(order);
		}

		if (timing == TIMING_AFTER_REACTIVATE
				&& isValidationEnabled("OrderLinechargeValidator", order))
		{
			// Undoes the delivery set at completion, but only for lines that still look exactly as
			// completion left them.
			resetChargeQtyOnReactivate(order);
		}
				
		return error == "" ? null : error;
	}

	public String OrderLinechargeValidator(MOrder order){
		
		
		for(MOrderLine line : order.getLines()) {
			if(line.getC_Charge_ID() > 0) {
				BigDecimal qtyOrdered = line.getQtyOrdered();
				
				// Marcar como entregado
				line.setQtyDelivered(qtyOrdered);
				
				// Asegurar que la reserva quede en cero
				line.setQtyReserved(BigDecimal.ZERO);
				
				// Guardar los cambios en la línea
				line.saveEx();
			}
		}
		
		
		return null;
	}

	private void resetChargeQtyOnReactivate(MOrder order)
	{
		// Lines are requeried so values saved during completion are seen.
		for (MOrderLine line : order.getLines(true, null))
		{
			// Only pure charge lines qualify. A line with a product keeps its delivered quantity.
			if (line.getC_Charge_ID() <= 0 || line.getM_Product_ID() > 0)
			{
				continue;
			}

			if (line.getQtyDelivered().signum() == 0)
			{
				continue;
			}

			// Partial or over-delivery means the quantity did not come only from completion, so it
			// is left alone.
			if (line.getQtyDelivered().compareTo(line.getQtyOrdered()) != 0)
			{
				continue;
			}

			if (line.getQtyInvoiced().signum() != 0 || line.getQtyReserved().signum() != 0)
			{
				continue;
			}

			if (hasChargeDocumentReferences(line))
			{
				continue;
			}

			line.setQtyDelivered(Env.ZERO);
			line.saveEx();
		}
	}

	private boolean hasChargeDocumentReferences(final MOrderLine line)
	{
		// Any shipment, invoice, match or cost row referencing the line keeps its delivered
		// quantity.
		String[] tables = new String[] { "M_InOutLine", "C_InvoiceLine", "M_MatchPO", "M_CostDetail" };
		for (String table : tables)
		{
			if (new Query(line.getCtx(), table, "C_OrderLine_ID=?", line.get_TrxName())
					.setParameters(line.getC_OrderLine_ID())
					.match())
			{
				return true;
			}
		}
		return false;
	}


	@Override
	public int getAD_Client_ID()
	{
		// The client this validator was registered for, or -1 when global.
		return m_AD_Client_ID;
	}
}
