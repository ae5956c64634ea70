package solmerix;

/**
 * Outcome of a gateway call. Estado 0 is success; any other value carries its reason in
 * Descripcion and, when the call itself failed, the text of the original exception.
 */
public class ResultadoServicio
{
	private int Estado;
	private String Descripcion;
	private String ExcepcionOriginal;

	public int getEstado()
	{
		return Estado;
	}

	public String getDescripcion()
	{
		return Descripcion;
	}

	/** Never null: callers print it with toString(). */
	public String getExcepcionOriginal()
	{
		return ExcepcionOriginal == null ? "" : ExcepcionOriginal;
	}
}
