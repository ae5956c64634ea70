package solmerix;

/**
 * A factoring company the gateway can assign documents to.
 */
public class Factoring
{
	private String RUT;

	public String getRUT()
	{
		return RUT;
	}
}
