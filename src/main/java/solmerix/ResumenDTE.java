package solmerix;

import java.util.Date;

/**
 * Summary of one document held by the gateway, as a search returns it. Amounts come as text and
 * may carry a decimal comma.
 */
public class ResumenDTE
{
	public int TipoDTE;
	public long Folio;
	public String RUTEmisor;
	public String RUTRecep;
	public String RznSoc;
	public String CmnaOrigen;
	public Date FchEmis;
	public Date FchRecepSII;
	public Date FchVenc;
	public String MntNeto;
	public String MntExe;
	public String IVA;
	public String MntTotal;
	/** Last commercial action taken on the document (ACD, RCD, ERM, ...), empty if none. */
	public String ClaimAction;
	public String Conciliado;
	public String FchRespComercial;
}
