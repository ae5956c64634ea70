package solmerix;

/**
 * Group of documents a search runs on at the gateway. It travels by name in the request.
 */
public enum GrupoBusqueda
{
	Recibidos
}
