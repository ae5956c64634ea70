package solmerix;

/** Outcome of asking for one document's XML: on success, the XML of the DTE as the gateway holds it. */
public class ResultadoXml
{
	private ResultadoServicio ResultadoServicio;
	private String XML;

	public ResultadoServicio getResultadoServicio()
	{
		return ResultadoServicio;
	}

	public String getXML()
	{
		return XML;
	}
}
