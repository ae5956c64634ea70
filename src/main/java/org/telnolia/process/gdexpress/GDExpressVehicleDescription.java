package org.telnolia.process.gdexpress;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.adempiere.exceptions.AdempiereException;
import org.compiere.model.MSysConfig;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import com.google.gson.JsonObject;

import solmerix.GrupoBusqueda;
import solmerix.ResultadoXml;
import solmerix.ResumenDTE;
import solmerix.Servicio;

/**
 * The vehicle that carried a received DTE, read from the Transporte section of its XML (plate,
 * carrier and driver), for the clients that switch it on with AD_SysConfig
 * EK_GDEXPRESS_VEHICLE_DESCRIPTION=Y.
 */
public class GDExpressVehicleDescription {
	private GDExpressVehicleDescription() {
	}

	public static boolean isEnabledFor(int AD_Client_ID) {
		return MSysConfig.getBooleanValue("EK_GDEXPRESS_VEHICLE_DESCRIPTION", false, AD_Client_ID);
	}

	/** Fetches the document's XML through the gateway and reads its vehicle; throws when it cannot. */
	public static VehicleDocument retrieveDocument(Servicio service, int AD_Client_ID, ResumenDTE doc) throws Exception {
		ResultadoXml result = service.ObtenerXml("P", GrupoBusqueda.Recibidos, doc.RUTEmisor, doc.TipoDTE, doc.Folio);
		if (result.getResultadoServicio().getEstado() != 0 || result.getXML() == null)
			throw new AdempiereException("GDExpress no entregó el XML de T" + doc.TipoDTE + "F" + doc.Folio + "E"
					+ doc.RUTEmisor + ": " + result.getResultadoServicio().getDescripcion());
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		Document xml = factory.newDocumentBuilder()
				.parse(new ByteArrayInputStream(result.getXML().getBytes(StandardCharsets.UTF_8)));
		NodeList transport = xml.getElementsByTagName("Transporte");
		return new VehicleDocument(transport.getLength() == 0 ? null : (Element) transport.item(0));
	}

	/** The vehicle of one document; its description is empty when the document names no plate. */
	public static class VehicleDocument {
		private final String description;
		private final JsonObject data = new JsonObject();

		VehicleDocument(Element transport) {
			List<String> parts = new ArrayList<>();
			for (String field : new String[] { "Patente", "RUTTrans", "RUTChofer", "NombreChofer" }) {
				NodeList nodes = transport == null ? null : transport.getElementsByTagName(field);
				if (nodes != null && nodes.getLength() > 0 && !nodes.item(0).getTextContent().isBlank())
					data.addProperty(field, nodes.item(0).getTextContent().trim());
			}
			if (data.has("Patente")) {
				parts.add("Patente " + data.get("Patente").getAsString());
				if (data.has("RUTTrans"))
					parts.add("Transportista " + data.get("RUTTrans").getAsString());
				if (data.has("NombreChofer") || data.has("RUTChofer"))
					parts.add(("Chofer " + (data.has("NombreChofer") ? data.get("NombreChofer").getAsString() : "")
							+ (data.has("RUTChofer") ? " (" + data.get("RUTChofer").getAsString() + ")" : "")).replace("  ", " "));
			}
			description = String.join("; ", parts);
		}

		public String getDescription() {
			return description;
		}

		/** The description the import record carries. */
		public String getImportDescription() {
			return "Vehículo: " + description;
		}

		/** The vehicle's fields as JSON, for AJ_VehicleData. */
		public String getData() {
			return data.toString();
		}
	}
}
