/*
 * Queries the local gateway through Servicio for received documents, pages through every match 10
 * at a time, and checks the totals and that each document meets the query's date range, type and
 * receiver filters.
 */
package solmerix;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import dtegateway.DteGateway;

class ServicioTest {

	@Test
	void importQueryPagesThroughEveryMatch() throws Exception {
		// The query EKProcessGDExpressVendorInvoice builds for 2021-03-10 .. 2021-03-16 and an org RUT.
		String consulta = "(created:[2021-03-10 TO 9999-12-31] AND created:[1000-01-01 TO 2021-03-16]"
				+ " AND NOT(TipoDTE:52) AND RUTRecep:78645450-6)";
		Servicio servicio = new Servicio("http://localhost:5286/api/Core.svc/Core", "YOUR_API_AUTH");
		DteGateway gateway = new DteGateway(5286, "YOUR_API_AUTH", Path.of("stubs/dte-gateway/documentos.json"));
		List<ResumenDTE> docs = new ArrayList<>();
		ResultadoDocumentos first;
		try {
			// This call only reads the totals; the loop fetches page 1 again. With 49 matches, (49
			// + 10 - 1) / 10 gives 5 pages.
			first = servicio.BuscarDocumentos("P", GrupoBusqueda.Recibidos, consulta, 1, 10);
			for (int page = 1; page <= first.getTotalPages(); page++) {
				ResultadoDocumentos r = servicio.BuscarDocumentos("P", GrupoBusqueda.Recibidos, consulta, page, 10);
				assertEquals(0, r.getResultadoServicio().getEstado());
				docs.addAll(List.of(r.getDocumentos()));
			}
		} finally {
			// Stopping inside finally frees port 5286 even when an assertion fails.
			gateway.detener();
		}
		assertEquals(49, first.getTotalDocumentos());
		assertEquals(5, first.getTotalPages());
		assertEquals(49, docs.size());
		SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd");
		for (ResumenDTE doc : docs) {
			// yyyy-MM-dd text sorts in date order, so the string comparisons check the inclusive
			// range.
			String received = day.format(doc.FchRecepSII);
			assertTrue(doc.TipoDTE != 52 && doc.RUTRecep.equals("78645450-6") && received.compareTo("2021-03-10") >= 0
					&& received.compareTo("2021-03-16") <= 0, doc.TipoDTE + " " + doc.RUTRecep + " " + received);
		}
	}
}
