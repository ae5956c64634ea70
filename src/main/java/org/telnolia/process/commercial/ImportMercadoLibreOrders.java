/*
 * Imports Mercado Libre orders through HubMercadoLibre for one hub connection and a date range,
 * then returns the hub's message. prepare rejects any parameter other than the connection and
 * date. doIt passes a no-op progress listener and turns any status other than "OK" into a user
 * error carrying the hub message.
 */
package org.telnolia.process.commercial;

import java.sql.Timestamp;

import org.telnolia.integration.hub.HubMercadoLibre;
import org.telnolia.integration.hub.HubTypes;
import org.compiere.process.ProcessInfoParameter;
import org.compiere.process.SvrProcess;
import org.compiere.util.AdempiereUserError;

/** ENG Mercado Libre hub import process. SPA Proceso administrativo para importar pedidos Mercado Libre. */
public final class ImportMercadoLibreOrders extends SvrProcess {
    /**
     * Stays 0 when the connection parameter is not sent.
     */
    private int connection;

    private Timestamp from;

    private Timestamp to;

    @Override
    protected void prepare() {
        for (ProcessInfoParameter p : getParameter()) {
            if ("AJ_HubConnection_ID".equals(p.getParameterName())) {
                this.connection = p.getParameterAsInt();
            } else if ("Date".equals(p.getParameterName())) {
                this.from = (Timestamp) p.getParameter();
                this.to = (Timestamp) p.getParameter_To();
            } else {
                throw new IllegalArgumentException("Parámetro no admitido por la importación de Mercado Libre.");
            }
        }
    }

    @Override
    protected String doIt() throws Exception {
        // The progress callback ignores every message, so this process reports only the final
        // result.
        HubTypes.TestResult result = HubMercadoLibre.run(getCtx(), this.connection, this.from, this.to, m -> {
        });
        // Only the exact status "OK" counts as success; a null or any other status raises the
        // error.
        if (!"OK".equals(result.status)) {
            throw new AdempiereUserError(result.message + " Revisa el detalle desde el hub; las notas ya confirmadas se conservan.");
        }
        return result.message;
    }
}
