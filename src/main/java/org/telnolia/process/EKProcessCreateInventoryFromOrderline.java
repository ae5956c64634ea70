/*
 * Creates an internal-use inventory document for one sales-order line and links it back to that
 * line. doIt checks the line, the user's role, the product and the parent order, then resolves a
 * charge and a locator. If the product has a production BOM, it writes one consumption line per
 * component. A service product with no BOM lines is consumed as itself. The row lock and the
 * stored M_Inventory_ID allow at most one consumption per order line.
 */
package org.telnolia.process;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.logging.Level;

import org.compiere.model.ClientDefaultPreferences;
import org.compiere.model.MAttributeSetInstance;
import org.compiere.model.MInventory;
import org.compiere.model.MInventoryLine;
import org.compiere.model.MLocator;
import org.compiere.model.MOrder;
import org.compiere.model.MOrderLine;
import org.compiere.model.MProduct;
import org.compiere.model.MRole;
import org.compiere.model.Query;
import org.compiere.process.ProcessInfoParameter;
import org.compiere.process.SvrProcess;
import org.compiere.util.AdempiereUserError;
import org.compiere.util.DB;
import org.compiere.util.Env;

/**
 * Process to create internal consumption from Order Line (Nota de venta).
 * Uses case-independent search for charges and dynamic locator selection.
 */
public class EKProcessCreateInventoryFromOrderline extends SvrProcess {
	
	/**
	 * Order line to consume, read from the C_OrderLine_ID parameter; 0 means no line was given.
	 */
	private int p_Orderline_ID = 0;
	
	@Override
	protected void prepare() {
		ProcessInfoParameter[] para = getParameter();
		for (int i = 0; i < para.length; i++) {
			String name = para[i].getParameterName();
			if (name.equals("C_OrderLine_ID")) {
				// The parameter arrives as a BigDecimal and is cut to an int id.
				p_Orderline_ID = ((BigDecimal) para[i].getParameter()).intValue();
			} else {
				log.log(Level.SEVERE, "Unknown Parameter: " + name);
			}
		}
	}
	
	@Override
	protected String doIt() throws Exception {
		// Without a line id the process ends with a null message and does nothing.
		if (p_Orderline_ID == 0) {
			return null;
		}

		final MOrderLine orderline = new MOrderLine(getCtx(), p_Orderline_ID, get_TrxName());
		// A line that does not exist loads with a different id, so comparing ids catches a missing
		// record.
		if (orderline.get_ID() != p_Orderline_ID) {
			throw new AdempiereUserError("No se encontró la línea de la nota de venta.");
		}

		final MRole role = MRole.getDefault(getCtx(), false);
		// Checks role, client, organization, order-line record access and write access to the
		// inventory tables before anything is written.
		if (role == null
				|| !role.isActive()
				|| orderline.getAD_Client_ID() != Env.getAD_Client_ID(getCtx())
				|| !role.isOrgAccess(orderline.getAD_Org_ID(), true)
				|| !role.isTableAccess(MOrderLine.Table_ID, false)
				|| !role.isRecordAccess(MOrderLine.Table_ID, p_Orderline_ID, false)
				|| !role.isTableAccess(MInventory.Table_ID, false)
				|| !role.isTableAccess(MInventoryLine.Table_ID, false)) {
			throw new AdempiereUserError("No tiene permisos para crear el consumo interno de esta línea.");
		}

		// FOR UPDATE locks the order-line row for the transaction, so a second concurrent run
		// waits here and then sees the M_Inventory_ID stored by the first.
		final String sqlCheck = "SELECT COALESCE(M_Inventory_ID,0) FROM adempiere.C_OrderLine "
				+ "WHERE C_OrderLine_ID=? AND AD_Client_ID=? AND AD_Org_ID=? FOR UPDATE";
		int prodID = DB.getSQLValueEx(get_TrxName(), sqlCheck, p_Orderline_ID, orderline.getAD_Client_ID(),
				orderline.getAD_Org_ID());
		// A negative result is treated as the row no longer matching the line's id, client and
		// org, and the line is reloaded so the later save uses current values.
		if (prodID < 0 || !orderline.load(get_TrxName())) {
			throw new AdempiereUserError("La línea de la nota de venta cambió. Vuelva a abrir el documento.");
		}
		// Any positive M_Inventory_ID means a consumption already exists for this line.
		if (prodID > 0) {
			throw new AdempiereUserError("Ya existe un consumo interno para esta linea.");
		}

		final MProduct product = orderline.getM_Product_ID() > 0
				? MProduct.get(getCtx(), orderline.getM_Product_ID(), get_TrxName())
				: null;
		if (product == null || product.get_ID() <= 0) {
			throw new AdempiereUserError("La línea de la nota de venta no tiene un producto.");
		}
		// Services are allowed without being stocked; every other product type must be stocked.
		final boolean service = MProduct.PRODUCTTYPE_Service.equals(product.getProductType());
		if (!service && !product.isStocked()) {
			throw new AdempiereUserError("El producto '" + product.getName()
					+ "' no está configurado como inventariable y no permite crear un consumo interno.");
		}

		final MOrder order = orderline.getParent();
		// The parent must be a sales transaction in the same client and organization as the line.
		if (order == null || order.get_ID() <= 0
				|| !order.isSOTrx()
				|| order.getAD_Client_ID() != orderline.getAD_Client_ID()
				|| order.getAD_Org_ID() != orderline.getAD_Org_ID()) {
			throw new AdempiereUserError("La línea no tiene una nota de venta válida para crear el consumo.");
		}
		if (!role.isTableAccess(MOrder.Table_ID, true)
				|| !role.isRecordAccess(MOrder.Table_ID, order.get_ID(), true)) {
			throw new AdempiereUserError("No tiene permisos para acceder a la nota de venta de esta línea.");
		}

		// The charge is resolved before the header is saved, so a missing charge fails before any
		// document is created.
		final int chargeID = resolveCharge(order);
		final MInventory inventory = new MInventory(getCtx(), 0, get_TrxName());
		
		//Get default doc type for internal inventory
		String sql = "SELECT C_DocType_ID FROM C_DocType WHERE Name='Consumo' and ad_client_id= ?;";
		// Looks up the client's document type named exactly 'Consumo'.
		int doctype_id = DB.getSQLValue(get_TrxName(), sql, orderline.getAD_Client_ID());
		
		inventory.setAD_Org_ID(orderline.getAD_Org_ID());
		inventory.setC_DocType_ID(doctype_id); 
		
		// Almacén de la nota de venta
		inventory.setM_Warehouse_ID(orderline.getC_Order().getM_Warehouse_ID());
		
		// Trazabilidad y organización
		inventory.set_CustomColumn("C_OrderLine_ID", orderline.getC_OrderLine_ID());
		// Project fields are copied only when the order has a project; C_ProjectLine_ID is read
		// from the order as a plain column.
		if (order.getC_Project_ID() > 0) {
			inventory.setC_Project_ID(order.getC_Project_ID());
			inventory.set_ValueOfColumn("C_ProjectLine_ID", order.get_ValueAsInt("C_ProjectLine_ID"));
		}
		inventory.setDescription("Creado de NV " + orderline.getC_Order().getDocumentNo() + " - Producto: " + orderline.getM_Product().getName());
		// The header must be saved first so its M_Inventory_ID exists for the lines.
		inventory.saveEx();
		
		// The locator comes from the order's warehouse.
		int warehouseID = order.getM_Warehouse_ID();
		
		// Ubicación activa del almacén, preferiendo la predeterminada
		MLocator locator = new Query(getCtx(), "M_Locator", "M_Warehouse_ID=? AND IsActive='Y'", get_TrxName())
				.setParameters(warehouseID)
				.setOrderBy("IsDefault DESC")
				.first();
		
		// Sorting IsDefault DESC puts 'Y' before 'N', so the default locator wins and any other
		// active locator is the fallback.
		if (locator == null) {
			throw new AdempiereUserError("No se encontró una ubicación activa para el almacén ID: " + warehouseID);
		}
		int locatorID = locator.get_ID();
		
		// Lógica para calcular los componentes del BOM
		// ---------------------------------------------------------------------
	    // Preguntar si el producto tiene un BOM de Producción
	    String sqlBOM = "SELECT pp_product_bom_id FROM pp_product_bom WHERE m_product_id = ?";
	    // Only one BOM id is taken for the product; a value of 0 or less means no BOM, and the
	    // service or error branch below handles that.
	    int ppBOM_ID = DB.getSQLValue(get_TrxName(), sqlBOM, orderline.getM_Product_ID());

	    boolean hasLines = false;
	    if (ppBOM_ID > 0) {
	        // Cantidad pedida en la nota
	        BigDecimal qtyPedido = orderline.getQtyOrdered();
	        String sqlLines = "SELECT m_product_id, qtybom, c_uom_id FROM pp_product_bomline WHERE pp_product_bom_id = ? ";
	        PreparedStatement pstmt = null;
	        ResultSet rs = null;
	        try {
	            pstmt = DB.prepareStatement(sqlLines, get_TrxName());
	            pstmt.setInt(1, ppBOM_ID);
	            rs = pstmt.executeQuery();

	            while (rs.next()) {
	                int componenteID = rs.getInt(1);
	                // Each component quantity is the ordered quantity times qtybom, e.g. 3 ordered
	                // with qtybom 2.5 gives 7.5, using the UOM stored on the BOM line.
	                BigDecimal bomQty = rs.getBigDecimal(2);
	                // Multiplicamos la cantidad pedida por la cantidad de la estructura
	                BigDecimal qtyComponente = qtyPedido.multiply(bomQty);
	                // Guardamos el componente en el consumo interno
	                int uomID = rs.getInt(3);
	                saveConsumptionLine(inventory, locatorID, chargeID, componenteID, uomID, 0, qtyComponente, "Componente");
	                hasLines = true; // Marcamos que encontramos componentes
	            }
	        } finally {
	            DB.close(rs, pstmt);
	        }
	    }

	    // Si no tenía BOM (o la estructura salió vacía) y es un servicio,
	    // creamos el consumo interno con el mismo producto servicio de la nota.
	    if (!hasLines && service) {
	        // Fallback for services: one line for the product itself with the ordered quantity and
	        // its checked attribute instance.
	        saveConsumptionLine(inventory, locatorID, chargeID, product.get_ID(), product.getC_UOM_ID(),
	                serviceAttributeSetInstance(orderline, product), orderline.getQtyOrdered(),
	                "Servicio de la Nota de Venta");
	    } else if (!hasLines) {
	        // A stocked product must have a BOM with at least one line to be consumed.
	        throw new AdempiereUserError("El producto '" + product.getName()
	                + "' no tiene una estructura de producción con componentes para crear el consumo interno.");
	    }
		
		// Enlazar el consumo con la línea de la nota de venta
		orderline.set_CustomColumn("M_Inventory_ID", inventory.getM_Inventory_ID());
		// Storing the inventory id on the line makes the check on prodID reject any later run for
		// this line.
		orderline.saveEx();
		
	    return "Se creo consumo: " + inventory.getDocumentNo();
	}

	/**
	 * Builds and saves one internal-use line under the given header, copying the header's
	 * organization; the uomId is written directly to the c_uom_id column.
	 */
	private void saveConsumptionLine(MInventory inventory, int locatorId, int chargeId, int productId,
			int uomId, int asiId, BigDecimal quantity, String description) {
		MInventoryLine line = new MInventoryLine(getCtx(), 0, get_TrxName());
		line.setAD_Org_ID(inventory.getAD_Org_ID());
		line.setM_Inventory_ID(inventory.getM_Inventory_ID());
		line.setM_Locator_ID(locatorId);
		line.setM_Product_ID(productId);
		line.setM_AttributeSetInstance_ID(asiId);
		line.setQtyInternalUse(quantity);
		line.setC_Charge_ID(chargeId);
		line.setDescription(description);
		line.set_ValueOfColumn("c_uom_id", uomId);
		line.saveEx();
	}

	/**
	 * Returns 0 when the line has no attribute instance or the product has no attribute set.
	 * Otherwise the instance must exist, belong to the line's client and use the product's
	 * attribute set, or an error is thrown.
	 */
	private int serviceAttributeSetInstance(MOrderLine orderLine, MProduct product) throws AdempiereUserError {
		int id = orderLine.getM_AttributeSetInstance_ID();
		if (id <= 0 || product.getM_AttributeSet_ID() <= 0) {
			return 0;
		}
		final MAttributeSetInstance instance = new MAttributeSetInstance(getCtx(), id, get_TrxName());
		if (instance.get_ID() != id
				|| instance.getAD_Client_ID() != orderLine.getAD_Client_ID()
				|| instance.getM_AttributeSet_ID() != product.getM_AttributeSet_ID()) {
			throw new AdempiereUserError("El conjunto de atributos del servicio no corresponde al producto de la nota.");
		}
		return id;
	}

	/**
	 * A charge configured for the client and organization takes precedence, but it must be active
	 * and belong to the client with org 0 or the order's org. Otherwise it falls back to a charge
	 * named 'consumo interno' in the client, matched without regard to case.
	 */
	private int resolveCharge(MOrder order) throws AdempiereUserError {
		int clientId = order.getAD_Client_ID();
		int orgId = order.getAD_Org_ID();
		int chargeId = ClientDefaultPreferences.orderConsumptionChargeId(clientId, orgId, get_TrxName());
		if (chargeId > 0) {
			if (DB.getSQLValueEx(get_TrxName(), "SELECT C_Charge_ID FROM adempiere.C_Charge WHERE C_Charge_ID=? "
					+ "AND AD_Client_ID=? AND AD_Org_ID IN (0, ?) AND IsActive='Y'",
					chargeId, clientId, orgId) <= 0) {
				throw new AdempiereUserError("El cargo configurado para generar consumo desde Nota de Venta "
						+ "debe estar activo y pertenecer a la compañía o a la organización de la nota.");
			}
			return chargeId;
		}

		chargeId = DB.getSQLValueEx(get_TrxName(), "SELECT C_Charge_ID FROM adempiere.C_Charge "
				+ "WHERE LOWER(Name)='consumo interno' AND AD_Client_ID=?", clientId);
		if (chargeId <= 0) {
			throw new AdempiereUserError("No se encontró el cargo «Consumo Interno» en la compañía. "
					+ "Defina el cargo en Preferencias Compañía/Organización.");
		}
		return chargeId;
	}

}
