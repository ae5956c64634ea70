package solmerix;

/**
 * Outcome of sending a document: on success, its stamp (TED) and the PDF417 text printed from it.
 */
public class ResultadoEnvioDocumento
{
	private ResultadoServicio ResultadoServicio;
	private String TED;
	private String PDF417;

	public ResultadoServicio getResultadoServicio()
	{
		return ResultadoServicio;
	}

	public String getTED()
	{
		return TED;
	}

	public String getPDF417()
	{
		return PDF417;
	}
}
