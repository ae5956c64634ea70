package solmerix;

/**
 * Request to assign (ceder) an issued document to a factoring company: the document (Rut, Tipo,
 * Folio in Ambiente), the factoring, and the previous AEC when the document was already assigned.
 */
public class GeneraAECRequest
{
	public String Ambiente;
	public String Rut;
	public int Tipo;
	public int Folio;
	public String UltimoVencimiento;
	public String FactoringRut;
	public String AecPrevioEnBase64;
	public int FactoringEnterpriseID;
	public String DireccionCedente;
	public String EmailCedente;
	public String EmailCesionario;
}
