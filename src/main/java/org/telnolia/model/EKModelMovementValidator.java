/*
 * Hooks into the model validation engine for inventory movements and enforces stock and production
 * rules around their document lifecycle. After a change to a completed movement's date, it
 * rewrites the dates of that movement's inventory transactions. Before prepare or complete, it
 * runs the production stock check. Before complete, it also sums the demand per product, locator
 * and attribute instance, compares that with storage on hand, and stamps any missing transport
 * dates. Before void, it refuses movements linked to a production and otherwise checks stock where
 * the void draws from. After completion, it may start the automatic web production process when a
 * configuration flag allows it.
 */
package org.telnolia.model;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

import org.adempiere.exceptions.AdempiereException;
import org.telnolia.process.EKProcessCreateProductionMovementAutoWEB;
import org.compiere.model.MClient;
import org.compiere.model.MLocator;
import org.compiere.model.MMovement;
import org.compiere.model.MMovementLine;
import org.compiere.model.MProduct;
import org.compiere.model.MSysConfig;
import org.compiere.model.ModelValidationEngine;
import org.compiere.model.ModelValidator;
import org.compiere.model.PO;
import org.compiere.model.production.ProductionStockService;
import org.compiere.util.CLogger;
import org.compiere.util.DB;
import org.compiere.util.Env;
import org.compiere.util.ValueNamePair;

public class EKModelMovementValidator extends AbstractValidatingEKModel implements ModelValidator {

	private static CLogger log = CLogger.getCLogger(EKModelMovementValidator.class);
	/**
	 * Stays -1 when registered as a global validator with no client; otherwise it holds the
	 * client's ID, which getAD_Client_ID reports back to the engine.
	 */
	private int m_AD_Client_ID = -1;

    /**
     * Both keys are read per client and organization with a default of false, so automatic
     * production and its auto-completion stay off unless configured.
     */
    private static final String SYSCONFIG_AUTO_CREATE = "EK_AUTO_CREATE_PRODUCTION_WEB";
    private static final String SYSCONFIG_AUTO_COMPLETE = "EK_AUTO_COMPLETE_PRODUCTION_WEB";

    @Override
    public void initialize(ModelValidationEngine engine, MClient client) {
        // client = null for global validator
        if (client != null) {
            m_AD_Client_ID = client.getAD_Client_ID();
            log.info(client.toString());
        } else {
            log.info("Initializing global validator: " + this.toString());
        }

        // registrar cambios de modelo y validación de documento para M_Movement
        engine.addModelChange(MMovement.Table_Name, this);
        engine.addDocValidate(MMovement.Table_Name, this);

    }

    @Override
    public int getAD_Client_ID() {
        return m_AD_Client_ID;
    }

    @Override
    public String login(int AD_Org_ID, int AD_Role_ID, int AD_User_ID) {
        // Returning null means login is never blocked and shows no message.
        return null;
    }

@Override
public String modelChange(PO po, int type) throws Exception
{
	// Error texts are appended here; an empty result is turned into null on return, which the
	// engine reads as no error.
	String error = "";	
	
	if (po instanceof MMovement && type == ModelValidator.TYPE_AFTER_CHANGE){
		MMovement mov = (MMovement) po ;
		
		 // Only the after-change event is handled, and only when isValidationEnabled allows this
		 // named check for the record.
		 if (isValidationEnabled("updateMovementTransactionDate", po) && updateMovementTransactionDate(mov)!=null)
			 error =  error + updateMovementTransactionDate(mov);
    }
	return error==""?null:error;
	}

private String updateMovementTransactionDate(MMovement doc)
    {
	// Movements that are not completed return early, so drafts and other statuses never touch
	// transactions.
	if (!MMovement.DOCSTATUS_Completed.equals(doc.getDocStatus())) 
		return null;
	// is_ValueChanged compares against the values before this save, so saving other columns leaves
	// transaction dates alone.
	if (!doc.is_ValueChanged("MovementDate")) 
		return null;

    // The subquery selects every line of this movement, so all transactions of all its lines
    // receive the same new date; a failing update throws from executeUpdateEx rather than
    // returning a message.
    final String sql="UPDATE M_Transaction mt "
            + "SET MovementDate=? "
            + "WHERE mt.M_MovementLine_ID IN ("
            + "    SELECT ml.M_MovementLine_ID "
            + "    FROM M_MovementLine ml "
            + "    WHERE ml.M_Movement_ID=? "
            + ")";

    DB.executeUpdateEx(sql,new Object[] {doc.getMovementDate(),doc.getM_Movement_ID()},doc.get_TrxName());
	return null;
    }

    @Override
public String docValidate(PO po, int timing) {
        // Records that are not movements pass through without any check.
        if (!(po instanceof MMovement)) return null;
        MMovement mov = (MMovement) po;

        log.info("docValidate -> timing=" + timing + ", DocAction=" + mov.getDocAction() + ", DocStatus=" + mov.getDocStatus() + ", DocumentNo=" + mov.getDocumentNo());

        // On void, the production link check runs first and cannot be switched off; the stock
        // check after it is optional.
        if (timing == ModelValidator.TIMING_BEFORE_VOID) {
			String productionError = validateProductionBeforeVoid(mov);
			if (productionError != null)
				return productionError;

			if (!isValidationEnabled("validateBeforeVoid", po)) 
				return null;

            // Validar stock al anular: verificar que exista stock disponible en ubicación hacia
			return validateBeforeVoid(mov);
        }

		// Prepare and complete share the ProductionStockService check; any runtime exception it
		// throws becomes the message that stops the document action.
		if (timing == ModelValidator.TIMING_BEFORE_COMPLETE || timing == ModelValidator.TIMING_BEFORE_PREPARE) {
			try {
				ProductionStockService.validateMovement(mov);
			} catch (RuntimeException ex) {
				return ex.getMessage();
			}

            // Prepare ends after that shared check, so the on-hand comparison and the transport
            // dates happen only on complete.
            if (timing == ModelValidator.TIMING_BEFORE_PREPARE) {
                return null;
            }

			if (isValidationEnabled("ValidMovStock", po)) {
				String stockError = validateBeforeComplete(mov);
				if (stockError != null)
					return stockError;
			}

			// Establecer fechas de transporte si no están definidas
			return setTransportDatesOnComplete(mov);
		}

		// At this point the movement is already completed; the auto production step returns null
		// even on failure, so it never undoes the completion.
		if (timing == ModelValidator.TIMING_AFTER_COMPLETE) {
			log.info("AFTER_COMPLETE validator: status=" + mov.getDocStatus() + " action=" + mov.getDocAction() + " processed=" + mov.isProcessed() + " trx=" + mov.get_TrxName());
		   return EKMovementAutoProductionWEBValidator(mov, timing);
		}

         return null;
    }

/**
 * Establece las fechas de transporte (AJ_TransportDateTime y AJ_TransportArrivalDate)
 * con fecha y hora actuales si no están definidas al momento de completar el movimiento.
 */
private String setTransportDatesOnComplete(MMovement mov) {
	boolean missingDeparture = mov.get_Value("AJ_TransportDateTime") == null;
	boolean missingArrival = mov.get_Value("AJ_TransportArrivalDate") == null;
	if (!missingDeparture && !missingArrival)
		return null;

	// Both missing dates receive the same instant, so a movement with neither set ends with equal
	// departure and arrival times.
	Timestamp now = new Timestamp(System.currentTimeMillis());
	if (missingDeparture)
		mov.set_ValueOfColumn("AJ_TransportDateTime", now);
	if (missingArrival)
		mov.set_ValueOfColumn("AJ_TransportArrivalDate", now);

	// The save runs inside the completing transaction; if it fails, the returned text aborts the
	// completion, preferring the logged error over the process message.
	if (!mov.save()) {
		ValueNamePair saveError = CLogger.retrieveError();
		return "Error al guardar las fechas de transporte: " + (saveError != null ? saveError.getName() : mov.getProcessMsg());
	}
	return null;
}

    private String EKMovementAutoProductionWEBValidator(MMovement mov, int timing) {
        if (timing != ModelValidator.TIMING_AFTER_COMPLETE)
            return null;

		// With the flag off or unset, nothing is created and completion proceeds normally.
		boolean enabled = MSysConfig.getBooleanValue(SYSCONFIG_AUTO_CREATE, false, mov.getAD_Client_ID(), mov.getAD_Org_ID());
            if (!enabled)
                return null;

        String trxName = mov.get_TrxName();
        try {
			boolean autoComplete = MSysConfig.getBooleanValue(SYSCONFIG_AUTO_COMPLETE, false,
				mov.getAD_Client_ID(), mov.getAD_Org_ID());
			log.info("WEB auto production start | M_Movement_ID=" + mov.getM_Movement_ID()
				+ " | DocumentNo=" + mov.getDocumentNo()
				+ " | DocStatus=" + mov.getDocStatus()
				+ " | DocAction=" + mov.getDocAction()
				+ " | Processed=" + mov.isProcessed()
				+ " | Processing=" + mov.get_Value("Processing")
				+ " | AD_Client_ID=" + mov.getAD_Client_ID()
				+ " | AD_Org_ID=" + mov.getAD_Org_ID()
				+ " | AD_User_ID=" + Env.getAD_User_ID(mov.getCtx())
				+ " | AD_Role_ID=" + Env.getAD_Role_ID(mov.getCtx())
				+ " | trxName=" + trxName
				+ " | autoComplete=" + autoComplete);
			// The movement's transaction name is passed on; the returned text is only logged, and
			// any exception is caught below as a warning, so the completed movement stands either
			// way.
			String result = EKProcessCreateProductionMovementAutoWEB.createProductionAutoWEB(mov.getCtx(), mov.getM_Movement_ID(), autoComplete, trxName, true);
			log.info("WEB auto production finished | M_Movement_ID=" + mov.getM_Movement_ID()
				+ " | DocumentNo=" + mov.getDocumentNo()
				+ " | autoComplete=" + autoComplete
				+ " | trxName=" + trxName
				+ " | result=" + result);
        } catch (Exception e) {
            log.warning("Error creando producción automática WEB desde Movimiento "
                    + mov.getDocumentNo() + ": " + e.getMessage());
        }

            return null;
    }

    /**
	 * Valida stock al COMPLETAR: 
     * Consumir desde la ubicación de entrada (m_Locator_ID) 
     * Producir a la ubicación de salida (m_LocatorTo_ID), no validar m_LocatorTo_ID.
     */
    private String validateBeforeComplete(MMovement mov) {
        // A positive quantity draws from M_Locator_ID and a negative one from M_LocatorTo_ID,
        // using the absolute value. For example, two lines of product 100 leaving locator 5 with 3
        // and 4 merge into one demand of 7. A line of -2 from locator 5 to locator 8 adds 2 at
        // locator 8. Any exception becomes a message that blocks completion.
        String trxName = mov.get_TrxName();
        try {
            MMovementLine[] lines = mov.getLines(false);
            if (lines == null || lines.length == 0) return null;

            // LinkedHashMap keeps keys in order of first appearance, so the shortage reported is
            // the first in line order.
            Map<Key, BigDecimal> demand = new LinkedHashMap<>();

            for (MMovementLine l : lines) {
                // Lines without a product, service products, and null or zero quantities never add
                // demand.
                if (l.getM_Product_ID() <= 0) continue;

                MProduct prodCheck = MProduct.get(mov.getCtx(), l.getM_Product_ID());
                if (MProduct.PRODUCTTYPE_Service.equals(prodCheck.getProductType())) continue;

                BigDecimal qty = l.getMovementQty();
                if (qty == null || qty.signum() == 0) continue;
                int locatorSourceId = qty.signum() >= 0 ? l.getM_Locator_ID() : l.getM_LocatorTo_ID();

                log.warning("validateBeforeComplete -> Product=" + l.getM_Product_ID() + ", Qty=" + qty + ", LocatorFrom=" + l.getM_Locator_ID() + ", LocatorTo=" + l.getM_LocatorTo_ID() + ", LocatorUsed=" + locatorSourceId);

                // A line with no locator on the drawing side adds no demand.
                if (locatorSourceId>0) {
                    BigDecimal consume = qty.abs();
                    Key k = new Key(l.getM_Product_ID(), locatorSourceId, l.getM_AttributeSetInstance_ID());
                    demand.merge(k, consume, BigDecimal::add);
                }
            }
            return validateDemand(mov, demand,  "completar");

        } 
        catch (Exception ex) {
            log.severe("validateBeforeComplete error: " + ex.getMessage());
            return "Error validando stock al completar movimiento: " + ex.getMessage();
        } 
    }

    private String validateProductionBeforeVoid(MMovement mov) {
        // Only the first row is read, so the lowest-numbered linked line is the one reported.
        // COALESCE turns a missing production into an empty document number, which makes the
        // reference fall back to "ID 42" instead of "PRD-1 (ID 42)". A query failure also blocks
        // the void.
        final String sql = "SELECT ml.Line, ml.M_Production_ID, COALESCE(p.DocumentNo, '') "
            + "FROM M_MovementLine ml "
            + "LEFT JOIN M_Production p ON p.M_Production_ID = ml.M_Production_ID "
            + "WHERE ml.M_Movement_ID = ? AND ml.M_Production_ID > 0 "
            + "ORDER BY ml.Line";

        try (PreparedStatement ps = DB.prepareStatement(sql, mov.get_TrxName())) {
            ps.setInt(1, mov.getM_Movement_ID());
            try (ResultSet rs = ps.executeQuery()) {
                if (rs.next()) {
                    int lineNo = rs.getInt(1);
                    int productionId = rs.getInt(2);
                    String productionNo = rs.getString(3);
                    String productionRef = productionNo != null && !productionNo.trim().isEmpty()
                        ? (productionNo + " (ID " + productionId + ")")
                        : ("ID " + productionId);
                    return "No se puede anular el movimiento " + mov.getDocumentNo()
                        + " porque la linea " + lineNo
                        + " esta vinculada a la produccion " + productionRef
                        + ".";
                }
            }
        } catch (Exception ex) {
            log.severe("Error verificando producciones al anular movimiento " + mov.getDocumentNo() + ": " + ex.getMessage());
            return "No fue posible verificar las producciones asociadas al movimiento. No se puede anular hasta resolver el error: "
                + ex.getMessage();
        }

        return null;
    }

	/**
	 * Valida stock al ANULAR:
	 * Reingresar a la ubicación donde se produjo (m_LocatorTo_ID, o m_Locator_ID si la cantidad es negativa)
	 */
	private String validateBeforeVoid(MMovement mov) {
		// Mirrors the completion check with the locators swapped, because a void takes stock back
		// from where the movement placed it. For example, 10 units moved from locator 5 to locator
		// 8 require 10 on hand at 8, while a line of -10 requires it at 5.
		try {
			MMovementLine[] lines = mov.getLines(false);
			if (lines == null || lines.length == 0) return null;

			Map<Key, BigDecimal> demand = new LinkedHashMap<>();

			for (MMovementLine l : lines) {
				if (l.getM_Product_ID() <= 0) continue;

				MProduct prodCheck = MProduct.get(mov.getCtx(), l.getM_Product_ID());
				if (MProduct.PRODUCTTYPE_Service.equals(prodCheck.getProductType())) continue;

				BigDecimal qty = l.getMovementQty();
				if (qty == null || qty.signum() == 0) continue;

				// Al anular: reingresar a la ubicación donde se produjo
				int locatorSourceId = qty.signum() >= 0 ? l.getM_LocatorTo_ID() : l.getM_Locator_ID();

				
                log.warning("validateBeforeVoid -> Product=" + l.getM_Product_ID() + ", Qty=" + qty + ", LocatorFrom=" + l.getM_Locator_ID() + ", LocatorTo=" + l.getM_LocatorTo_ID() + ", LocatorUsed=" + locatorSourceId);

				if (locatorSourceId>0) {
					BigDecimal consume = qty.abs();
					Key k = new Key(l.getM_Product_ID(), locatorSourceId, l.getM_AttributeSetInstance_ID());
					demand.merge(k, consume, BigDecimal::add);
				}
			}
            return validateDemand(mov, demand,  "anular");

        } 
        catch (Exception ex) {
            log.severe("validateBeforeVoid error: " + ex.getMessage());
            return "Error validando stock al anular movimiento: " + ex.getMessage();
        } 
    }
    /**
     * Compares each summed requirement with on-hand storage and stops at the first shortfall;
     * accion only fills the message text. Equal amounts pass, so 7 on hand against 7 required is
     * fine but 6.5 fails, and a null or empty map passes at once.
     */
    private String validateDemand(MMovement mov, Map<Key, BigDecimal> demand, String accion) {
        String trxName = mov.get_TrxName();
        if (demand == null || demand.isEmpty()) return null;

        for (Map.Entry<Key, BigDecimal> e : demand.entrySet()) {
            Key k = e.getKey();                          
            BigDecimal toConsume = e.getValue();            

            BigDecimal onHand = getQtyOnHandInLocator(k.M_Product_ID, k.M_Locator_ID, k.M_ASI_ID, mov.getAD_Client_ID(), trxName);
            // A null sum counts as no stock, so any positive demand against it fails.
            if (onHand==null) onHand=Env.ZERO;
            if (onHand.compareTo(toConsume) < 0) {
                MProduct prod = MProduct.get(mov.getCtx(), k.M_Product_ID);
                MLocator loc  = new MLocator(mov.getCtx(), k.M_Locator_ID, trxName);
                // stripTrailingZeros with toPlainString prints 7.000 as 7 and 100 as 100 rather
                // than 1E+2.
                return
                    "No es posible " + accion +" el movimiento porque no existe stock suficiente en la ubicación de salida.\n"+
                    "Producto: " + prod.getValue() + " - " + prod.getName() + "\n"+
                    "Ubicación de salida: " + (loc != null ? loc.getValue() : ("ID:" + k.M_Locator_ID)) + "\n"+
                    "Disponible: " + onHand.stripTrailingZeros().toPlainString() + "\n"+
                    "Requerido: "  + toConsume.stripTrailingZeros().toPlainString();
            }
        }
        return null;
    }
    /**
     * Groups demand by product, locator and attribute instance; equals and hashCode use the same
     * three fields, so merge adds quantities for equal keys instead of keeping duplicates.
     */
    private static final class Key {
        final int M_Product_ID;
        final int M_Locator_ID; 
        /**
         * Zero or negative means no specific instance, which the storage query treats as all
         * instances.
         */
        final int M_ASI_ID;
        Key(int productId, int locatorId, int asiId) {
            this.M_Product_ID = productId; this.M_Locator_ID = locatorId; this.M_ASI_ID = asiId;
        }
        @Override public boolean equals(Object o) {
            if (this == o) return true;
            if (!(o instanceof Key)) return false;
            Key k = (Key) o;
            return M_Product_ID == k.M_Product_ID && M_Locator_ID == k.M_Locator_ID && M_ASI_ID == k.M_ASI_ID;
        }
        @Override public int hashCode() { return Objects.hash(M_Product_ID, M_Locator_ID, M_ASI_ID); }

    }

	/**
	 * Lee el stock en la misma transacción, por producto/ubicación/ASI (si aplica).
	 */
    private BigDecimal getQtyOnHandInLocator(int M_Product_ID, int M_Locator_ID, int M_ASI_ID, int clientId, String trxName)
    {
        // When the instance ID is zero or less, the first half of the OR is true and every storage
        // row for the product at that locator is summed; otherwise only rows whose instance, with
        // null read as 0, matches. For example, instance 0 sums rows for instances 0, 12 and 15,
        // while instance 12 sums only its own row.
        StringBuilder sql = new StringBuilder()
            .append("SELECT COALESCE(SUM(s.QtyOnHand),0) ")
            .append("FROM M_Storage s ")
            .append("WHERE s.M_Product_ID=? AND s.M_Locator_ID=? AND s.AD_Client_ID=? ")
            .append("AND (?<=0 OR COALESCE(s.M_AttributeSetInstance_ID,0)=?) ");

        try (PreparedStatement ps = DB.prepareStatement(sql.toString(), trxName)) {
            int i = 1;
            ps.setInt(i++, M_Product_ID);
            ps.setInt(i++, M_Locator_ID);
            ps.setInt(i++, clientId);
            // The instance ID is bound twice because the query uses it in both halves of the OR.
            ps.setInt(i++, M_ASI_ID);
            ps.setInt(i++, M_ASI_ID);

            try (ResultSet rs = ps.executeQuery()) {
                if (rs.next()) return rs.getBigDecimal(1);
            }
        } catch (Exception e) {
            // Failures become an AdempiereException, which the validating callers catch and turn
            // into a blocking message.
            throw new AdempiereException("No fue posible consultar stock en la transacción del movimiento.", e);
        }
        // Reached only when the result set has no row; the aggregate without GROUP BY normally
        // returns one.
        return Env.ZERO;
    }
}
