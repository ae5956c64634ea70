/*
 * Imports spot conversion rates from three indicators into one fixed target currency for the
 * DateTrx date, either for one chosen currency or for the CUF, USD and EUR set. doIt maps each ISO
 * code to an indicator name. createConversion skips any date that already has a rate for that pair
 * and type, and otherwise asks findIndicatorValue for a value. That search walks back day by day
 * from the requested date, trying the primary API and then the backup at each date, each call
 * going through fetchIndicator and the retrying HTTP reader. The value found is saved with client
 * and organization 0, and each outcome is both logged and appended to the returned summary.
 */
package org.telnolia.process;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.math.BigDecimal;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.time.LocalDateTime;
import java.util.List;
import java.util.logging.Level;

import javax.net.ssl.HttpsURLConnection;

import org.adempiere.exceptions.AdempiereException;
import org.compiere.model.MConversionRate;
import org.compiere.process.ProcessInfoParameter;
import org.compiere.process.SvrProcess;
import org.compiere.util.DB;
import org.json.JSONArray;
import org.json.JSONObject;

public class EKProcessCentralBankIndicators extends SvrProcess {

	private static final String PRIMARY_API = "https://mindicador.cl/api/";
	private static final String BACKUP_API = "https://findic.cl/api/";
	private static final int HTTP_TIMEOUT_MILLIS = 5000;
	private static final int MAX_RETRIES = 3;
	/**
	 * The search covers the requested day plus up to ten earlier days, 11 dates in all. With two
	 * APIs and three tries each, a lookup that fails everywhere makes up to 66 requests, each
	 * allowed 5000 ms to connect and 5000 ms to read.
	 */
	private static final int MAX_DAYS_BACK = 10;
	/**
	 * Target currency of every rate written, and part of the key used to detect an existing rate.
	 */
	private static final int CLP_CURRENCY_ID = 228; /// ID=228 en C_Currency
	/**
	 * Used for both the existing-rate lookup and the insert, so both must stay the same type.
	 */
	private static final int SPOT_CONVERSION_TYPE_ID = 114;

	/** Formato de fecha para las consultas a las APIs y los mensajes **/
	private SimpleDateFormat format = new SimpleDateFormat("dd-MM-yyyy");

	/** Moneda **/
	private int p_C_Currency_ID = 0;
	/** Fecha **/
	private Timestamp p_DateTrx;

	/**
	 * Prepare - e.g., get Parameters.
	 */
	@Override
	protected void prepare() {
		ProcessInfoParameter[] para = getParameter();
		for (int i = 0; i < para.length; i++) {
			String name = para[i].getParameterName();
			if ("C_Currency_ID".equals(name)) {
				// The currency parameter arrives as a BigDecimal, or null when left empty (all
				// currencies). Unknown parameters are only logged and do not stop the process.
				p_C_Currency_ID = para[i].getParameterAsInt();
			}
			else if ("DateTrx".equals(name)) {
				// The cast assumes the date parameter is a Timestamp; a missing date stays null
				// and is rejected at the start of doIt.
				p_DateTrx = (Timestamp) para[i].getParameter();
			}
			else {
				log.log(Level.SEVERE, "Unknown Parameter: " + name);
			}
		}
	} // prepare

	@Override
	protected String doIt() throws Exception {
		if (p_DateTrx == null) {
			throw new AdempiereException("Debe indicar la fecha de la tasa de conversión");
		}

		StringBuilder resultado = new StringBuilder("Resultado de Importación:");

		/// recorrer tipos de monedas para obtención y guardado de tasas.
		if (p_C_Currency_ID == 0) {
			// Each code here goes through getIndicatorCode, which throws for anything else, so a
			// code added here must also be mapped there or the whole run stops.
			List<String> monedas = List.of("CUF", "USD", "EUR");
			for (String isoCode : monedas) {
				String indicador = getIndicatorCode(isoCode);
				int currencyId = getCurrency_ID_ByCode(isoCode);
				// A code that is missing or inactive in C_Currency only adds a note, and the
				// remaining codes are still processed.
				if (currencyId <= 0) {
					String mensaje = "Moneda " + isoCode + " no encontrada en Eureka";
					addLog(mensaje);
					resultado.append(" || ").append(mensaje);
					continue;
				}
				log.config("Obteniendo conversión de " + indicador + " para la fecha " + p_DateTrx);
				resultado.append(" || ").append(createConversion(indicador, currencyId));
			}
		}
		else {
			// The ISO code is read without an active check, and any code other than the three
			// mapped ones makes getIndicatorCode throw, ending the run.
			String isoCode = DB.getSQLValueString(get_TrxName(),
					"SELECT ISO_Code FROM C_Currency WHERE C_Currency_ID=?", p_C_Currency_ID);
			if (isoCode == null) {
				throw new AdempiereException("No se encontró la moneda seleccionada");
			}
			resultado.append(" || ").append(createConversion(getIndicatorCode(isoCode), p_C_Currency_ID));
		}

		return resultado.toString();
	}

	/**
	 * Maps an ISO code to the indicator path segment used in the API URLs, throwing for any
	 * unmapped code.
	 */
	private String getIndicatorCode(String isoCode) {
		if ("CUF".equals(isoCode)) return "uf";
		if ("USD".equals(isoCode)) return "dolar";
		if ("EUR".equals(isoCode)) return "euro";
		throw new AdempiereException("No hay tasa de conversión configurada para la moneda " + isoCode);
	}

	/**
	 * Returns a message for the summary in every case except a failed save, which throws.
	 */
	private String createConversion(String indicador, int c_currency_id) {

		/// validar existencias de las conversiones
		int conversionRateID = DB.getSQLValue(get_TrxName(),
				"SELECT MAX(C_Conversion_Rate_ID) FROM C_Conversion_Rate WHERE AD_Client_ID=? AND C_Currency_ID=? AND C_Currency_ID_To=? AND C_ConversionType_ID=? AND ValidFrom=?",
				0, c_currency_id, CLP_CURRENCY_ID, SPOT_CONVERSION_TYPE_ID, p_DateTrx);
		// Any existing rate for this client 0, currency pair, type and ValidFrom ends the method
		// before any HTTP call, so rerunning for the same date does not insert a duplicate.
		if (conversionRateID > 0) {
			///moneda ya creada
			MConversionRate cr = MConversionRate.get(getCtx(), conversionRateID);
			addLog("Moneda " + indicador + " ya creada para la fecha " + format.format(p_DateTrx) + " con valor " + cr.getMultiplyRate());
			return "Moneda " + indicador + " ya creada para esta fecha";
		}
		/// obtener el valor del indicador desde las APIs
		IndicatorValue indicatorValue = findIndicatorValue(indicador);
		if (indicatorValue == null) {
			String mensaje = "No fue posible obtener la tasa de " + indicador + " desde mindicador.cl ni findic.cl";
			addLog(mensaje);
			return mensaje;
		}

		try {
			MConversionRate conversionRate = new MConversionRate(getCtx(), 0, get_TrxName());
			conversionRate.setC_Currency_ID(c_currency_id);
			conversionRate.setC_Currency_ID_To(CLP_CURRENCY_ID);
			conversionRate.setC_ConversionType_ID(SPOT_CONVERSION_TYPE_ID);
			conversionRate.setValidFrom(p_DateTrx);
			// ValidFrom and ValidTo are equal, so the rate covers only the requested day.
			conversionRate.setValidTo(p_DateTrx);
			conversionRate.setAD_Org_ID(0);
			conversionRate.set_CustomColumn("AD_Client_ID", 0);
			// The value may come from an earlier date found by the walk-back, yet it is stored
			// under the requested date.
			conversionRate.setMultiplyRate(indicatorValue.value);
			conversionRate.saveEx();
			String mensaje = "Se obtiene conversión de " + indicador + " con valor " + indicatorValue.value
					+ " desde " + indicatorValue.source + " para la fecha consultada " + format.format(p_DateTrx);
			addLog(mensaje);
			return mensaje;
		} catch (Exception e) {
			log.log(Level.SEVERE, "Error al guardar conversión de " + indicador, e);
			// A save failure is rethrown, so the currencies not yet processed in the loop are not
			// attempted.
			throw new AdempiereException("Error al guardar conversión de " + indicador, e);
		}
	}

	private IndicatorValue findIndicatorValue(String indicador) {
		LocalDateTime requestedDate = p_DateTrx.toLocalDateTime();
		// Dates are tried newest first, so the value returned is the one nearest the requested
		// date, preferring the primary API at each date.
		for (int daysBack = 0; daysBack <= MAX_DAYS_BACK; daysBack++) {
			Timestamp queryDate = Timestamp.valueOf(requestedDate.minusDays(daysBack));
			String formattedDate = format.format(queryDate);

			IndicatorValue value = fetchIndicator(PRIMARY_API, "mindicador.cl", indicador, formattedDate);
			if (value != null) {
				return value;
			}

			addLog("No se obtuvo " + indicador + " desde mindicador.cl para " + formattedDate + "; se consulta findic.cl");
			value = fetchIndicator(BACKUP_API, "findic.cl", indicador, formattedDate);
			if (value != null) {
				return value;
			}
		}
		return null;
	}

	private IndicatorValue fetchIndicator(String apiBaseUrl, String source, String indicador, String formattedDate) {
		// The endpoint is the base URL, the indicator, a slash, and the date in dd-MM-yyyy form.
		String endpoint = apiBaseUrl + indicador + "/" + formattedDate;
		String jsonText = fetchJSONWithRetries(endpoint, HTTP_TIMEOUT_MILLIS, MAX_RETRIES);
		if (jsonText == null) {
			return null;
		}

		try {
			JSONObject json = new JSONObject(jsonText);
			JSONArray serie = json.optJSONArray("serie");
			// An empty or missing series means no value for that date, so null lets the caller try
			// the backup API or the previous day.
			if (serie == null || serie.isEmpty()) {
				return null;
			}
			JSONObject record = serie.getJSONObject(0);
			// Only the first series entry is read. A missing or non-numeric valor throws, and the
			// catch below turns that into null.
			BigDecimal value = new BigDecimal(record.get("valor").toString());
			String date = record.optString("fecha", formattedDate);
			return new IndicatorValue(value, source, date);
		} catch (Exception e) {
			log.log(Level.WARNING, "Respuesta inválida desde " + source + " para " + indicador + " en "
					+ formattedDate + ": " + e.getMessage());
			return null;
		}
	}

	/**
	 * MAX picks the highest ID when several active rows share the code. A missing code gives a
	 * value that doIt treats as not found because it is not positive.
	 */
	private int getCurrency_ID_ByCode(String isoCode) {
		String sql = "SELECT MAX(C_Currency_ID) FROM C_Currency WHERE ISO_Code=? AND IsActive='Y'";
		return DB.getSQLValue(get_TrxName(), sql, isoCode);
	}

	/**
	 * Returns the response body of the first attempt with a 2xx status, or null after maxRetries
	 * failed attempts.
	 */
	private String fetchJSONWithRetries(String urlString, int timeoutMillis, int maxRetries) {
		for (int attempt = 1; attempt <= maxRetries; attempt++) {
			HttpsURLConnection connection = null;
			try {
				URL url = new URL(urlString);
				connection = (HttpsURLConnection) url.openConnection();
				connection.setRequestMethod("GET");
				connection.setConnectTimeout(timeoutMillis);
				connection.setReadTimeout(timeoutMillis);
				connection.setRequestProperty("Accept", "application/json");
				connection.setRequestProperty("User-Agent", "Eureka/1.0");

				int statusCode = connection.getResponseCode();
				// continue still runs the finally block that disconnects, and the next attempt
				// starts at once, with no wait between tries.
				if (statusCode < 200 || statusCode >= 300) {
					log.warning("HTTP " + statusCode + " desde " + urlString + " en intento " + attempt + " de " + maxRetries);
					continue;
				}

				try (BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8))) {
					StringBuilder response = new StringBuilder();
					String line;
					while ((line = reader.readLine()) != null) {
						// Lines are joined without separators, which the JSON parser does not
						// need.
						response.append(line);
					}
					return response.toString();
				}
			} catch (Exception e) {
				// Timeouts, I/O errors, or a failed cast for a non-HTTPS URL are only logged, and
				// the loop moves on to the next attempt.
				log.log(Level.WARNING, "Intento " + attempt + " fallido para " + urlString + ": " + e.getMessage());
			} finally {
				if (connection != null) {
					connection.disconnect();
				}
			}
		}
		return null;
	}

	/**
	 * Immutable result of one successful lookup, carrying the rate and the source name used in the
	 * log message.
	 */
	private static final class IndicatorValue {
		private final BigDecimal value;
		private final String source;
		private final String date;

		private IndicatorValue(BigDecimal value, String source, String date) {
			this.value = value;
			this.source = source;
			this.date = date;
		}
	}


}
