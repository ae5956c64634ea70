package solmerix;

/**
 * One page of a document search: the outcome, the total over all pages, the page count and the
 * documents of the requested page.
 */
public class ResultadoDocumentos
{
	private ResultadoServicio ResultadoServicio;
	private int TotalDocumentos;
	private int TotalPages;
	private ResumenDTE[] Documentos;

	public ResultadoServicio getResultadoServicio()
	{
		return ResultadoServicio;
	}

	public int getTotalDocumentos()
	{
		return TotalDocumentos;
	}

	public int getTotalPages()
	{
		return TotalPages;
	}

	/** Never null: a failed call gives an empty page. */
	public ResumenDTE[] getDocumentos()
	{
		return Documentos == null ? new ResumenDTE[0] : Documentos;
	}
}
