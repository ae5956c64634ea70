package solmerix;

import java.util.ArrayList;
import java.util.List;

/**
 * Factoring companies known to the gateway. A failed call gives an empty list.
 */
public class ResultadoObtenerFactorings
{
	private List<Factoring> Factorings;

	public List<Factoring> getFactorings()
	{
		return Factorings == null ? new ArrayList<>() : Factorings;
	}
}
