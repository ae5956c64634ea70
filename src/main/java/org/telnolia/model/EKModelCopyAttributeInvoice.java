package org.telnolia.model;

import org.compiere.model.MClient;
import org.compiere.model.MInOutLine;
import org.compiere.model.MInvoiceLine;
import org.compiere.model.MOrderLine;
import org.compiere.model.ModelValidationEngine;
import org.compiere.model.ModelValidator;
import org.compiere.model.PO;
import org.compiere.util.CLogger;

/**
 * Copies the attribute set instance and description onto sales invoice lines, first from the
 * linked shipment line and then from the order line.
 */
public class EKModelCopyAttributeInvoice implements ModelValidator {

    private static CLogger log = CLogger.getCLogger(EKModelCopyAttributeInvoice.class);
    private int m_AD_Client_ID = -1;

    @Override
    public void initialize(ModelValidationEngine engine, MClient client) {
        if (client != null) {
            m_AD_Client_ID = client.getAD_Client_ID();
            log.info(client.toString());
        } else {
            log.info("Initializing global validator: " + this.toString());
        }
        engine.addModelChange(MInvoiceLine.Table_Name, this);
    }

    @Override
    public String modelChange(PO po, int type) throws Exception {
        if (!(po instanceof MInvoiceLine)) {
            return null;
        }

        MInvoiceLine il = (MInvoiceLine) po;

        // Solo si es factura de venta
        if (il.getC_Invoice() == null || !il.getC_Invoice().isSOTrx()) {
            return null;
        }

        // Antes de guardar
        if (type == ModelValidator.TYPE_BEFORE_NEW || type == ModelValidator.TYPE_BEFORE_CHANGE) {
            // No hacemos save aquí; en BEFORE_* el registro se guarda a continuación.
            applyCopies(il);
        } else if (type == ModelValidator.TYPE_AFTER_NEW) {
            // Tras crear la línea, reintenta copiar y guarda si hubo cambios
            boolean changed = applyCopies(il);
            // Saves only when something changed. That save fires BEFORE_CHANGE, where applyCopies
            // finds the values already in place, so no further save follows.
            if (changed) {
                il.saveEx();
            }
        }

        return null;
    }

    /**
     * Copia ASI y Descripción desde M_InOutLine (prioridad) y si faltan desde C_OrderLine.
     * Retorna true si hizo algún cambio.
     */
    private boolean applyCopies(MInvoiceLine il) {
        boolean changed = false;

        // 1) Desde la entrega (M_InOutLine)
        if (il.getM_InOutLine_ID() > 0) {
            MInOutLine iol = new MInOutLine(il.getCtx(), il.getM_InOutLine_ID(), il.get_TrxName());
            // A get_ID() of zero means the line could not be loaded, and it is skipped.
            if (iol.get_ID() > 0) {
                // ASI
                int masi = iol.getM_AttributeSetInstance_ID();
                // The shipment's ASI replaces a different ASI already on the invoice line, not
                // only a missing one.
                if (masi > 0 && il.getM_AttributeSetInstance_ID() != masi) {
                    il.setM_AttributeSetInstance_ID(masi);
                    changed = true;
                }
                // Description
                String iolDesc = iol.getDescription();
                // A non-blank description is never overwritten. The shipment's description wins
                // over the order's because it is applied first.
                if ((il.getDescription() == null || il.getDescription().trim().isEmpty())
                        && iolDesc != null && !iolDesc.trim().isEmpty()) {
                    il.setDescription(iolDesc);
                    changed = true;
                }
            }
        }

        // 2) Desde la Orden (C_OrderLine) para completar lo que falte
        if (il.getC_OrderLine_ID() > 0) {
            MOrderLine ol = new MOrderLine(il.getCtx(), il.getC_OrderLine_ID(), il.get_TrxName());
            if (ol.get_ID() > 0) {
                // Si aún no tenemos ASI, lo copiamos desde la orden
                if (il.getM_AttributeSetInstance_ID() <= 0 && ol.getM_AttributeSetInstance_ID() > 0) {
                    il.setM_AttributeSetInstance_ID(ol.getM_AttributeSetInstance_ID());
                    changed = true;
                }
                // Si la factura no tiene descripción, traer la de la orden
                String olDesc = ol.getDescription();
                if ((il.getDescription() == null || il.getDescription().trim().isEmpty())
                        && olDesc != null && !olDesc.trim().isEmpty()) {
                    il.setDescription(olDesc);
                    changed = true;
                }
            }
        }

        return changed;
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
