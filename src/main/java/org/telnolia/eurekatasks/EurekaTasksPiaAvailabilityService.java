/*
 * Reads and writes one schedule configuration per client: time zone, working hours, a lunch
 * window, out-of-hours and lunch messages, ten waiting messages and three flags. `effective` reads
 * it with no permission check and falls back to the system client 0 row; `load` puts an admin
 * check in front of that read. `save` checks the admin, the target client and every field, then
 * upserts the row in its own transaction. Waiting messages are stored as one newline-joined text
 * column and are parsed back into a list.
 */
package org.telnolia.eurekatasks;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.compiere.util.DB;
import org.compiere.util.Trx;

public final class EurekaTasksPiaAvailabilityService {

	/**
	 * Built by `defaults()` as an unmodifiable list of ten; `parseWaitingMessages` and `Settings`
	 * copy it before anyone can edit it.
	 */
	public static final List<String> DEFAULT_WAITING_MESSAGES = defaults();

	public Settings load(EurekaTasksDtos.Principal principal, int clientId) {
		requireAdmin(principal);
		return effective(clientId);
	}

	/**
	 * The ORDER BY ranks the client's own active row ahead of client 0's, and LIMIT 1 keeps one of
	 * them. With rows for clients 0 and 5, client 5 gets its own row. With only row 0 present, it
	 * gets row 0 with `inherited` set. With neither row, the result is null.
	 */
	public Settings effective(int clientId) {
		String sql = "SELECT AD_Client_ID,TimeZone,WorkStart,WorkEnd,LunchEnabled,LunchStart,LunchEnd,"
				+ "OutOfHoursMessage,LunchMessage,IsPIASuggestionEnabled,WaitingMessages,ImproveAutomaticResponses "
				+ "FROM adempiere.EKT_PIAConfiguration WHERE AD_Client_ID IN (0,?) "
				+ "AND IsActive='Y' ORDER BY CASE WHEN AD_Client_ID=? THEN 0 ELSE 1 END LIMIT 1";
		try (PreparedStatement ps = DB.prepareStatement(sql, null)) {
			ps.setInt(1, clientId);
			ps.setInt(2, clientId);
			try (ResultSet rs = ps.executeQuery()) {
				if (!rs.next())
					return null;
				Settings value = new Settings();
				value.clientId = clientId;
				value.sourceClientId = rs.getInt(1);
				// Client 0 reading its own row is not inherited, so this is true only when a
				// positive client fell back to row 0.
				value.inherited = clientId > 0 && value.sourceClientId == 0;
				value.timeZone = rs.getString(2);
				value.workStart = rs.getTime(3).toLocalTime();
				value.workEnd = rs.getTime(4).toLocalTime();
				value.lunchEnabled = "Y".equals(rs.getString(5));
				value.lunchStart = rs.getTime(6).toLocalTime();
				value.lunchEnd = rs.getTime(7).toLocalTime();
				value.outOfHoursMessage = rs.getString(8);
				value.lunchMessage = rs.getString(9);
				value.piaSuggestionEnabled = "Y".equals(rs.getString(10));
				// A null or blank column yields the default messages rather than an empty list.
				value.waitingMessages = parseWaitingMessages(rs.getString(11));
				value.improveAutomaticResponses = "Y".equals(rs.getString(12));
				return value;
			}
		} catch (SQLException error) {
			throw new IllegalStateException("No fue posible cargar el horario PIA", error);
		}
	}

	public void save(EurekaTasksDtos.Principal principal, Settings value) {
		requireAdmin(principal);
		validateClient(value.clientId);
		validate(value);
		// Passing true to `Trx.get` creates a transaction under the new name. The upsert runs
		// under that name, so it is only visible once committed.
		String trxName = Trx.createTrxName("EKTPiaSchedule");
		Trx trx = Trx.get(trxName, true);
		try {
			// ON CONFLICT on AD_Client_ID updates the client's existing row in place, keeping its
			// ID, Created and CreatedBy. IsActive goes back to 'Y', so a deactivated row becomes
			// the effective one again. Both messages are stored trimmed, and the waiting messages
			// are stored one per line.
			DB.executeUpdateEx("INSERT INTO adempiere.EKT_PIAConfiguration("
					+ "EKT_PIAConfiguration_ID,AD_Client_ID,AD_Org_ID,TimeZone,WorkStart,WorkEnd,LunchEnabled,"
					+ "LunchStart,LunchEnd,OutOfHoursMessage,LunchMessage,IsPIASuggestionEnabled,"
					+ "WaitingMessages,ImproveAutomaticResponses,IsActive,Created,CreatedBy,Updated,UpdatedBy) "
					+ "VALUES(nextval('adempiere.ekt_piaconfiguration_seq'),?,0,?,?,?,?,?,?,?,?,?,?,?,'Y',"
					+ "CURRENT_TIMESTAMP,?,CURRENT_TIMESTAMP,?) ON CONFLICT(AD_Client_ID) DO UPDATE SET "
					+ "TimeZone=EXCLUDED.TimeZone,WorkStart=EXCLUDED.WorkStart,WorkEnd=EXCLUDED.WorkEnd,"
					+ "LunchEnabled=EXCLUDED.LunchEnabled,LunchStart=EXCLUDED.LunchStart,LunchEnd=EXCLUDED.LunchEnd,"
					+ "OutOfHoursMessage=EXCLUDED.OutOfHoursMessage,LunchMessage=EXCLUDED.LunchMessage,"
					+ "IsPIASuggestionEnabled=EXCLUDED.IsPIASuggestionEnabled,"
					+ "WaitingMessages=EXCLUDED.WaitingMessages,"
					+ "ImproveAutomaticResponses=EXCLUDED.ImproveAutomaticResponses,IsActive='Y',"
					+ "Updated=CURRENT_TIMESTAMP,UpdatedBy=EXCLUDED.UpdatedBy",
					new Object[] { value.clientId, value.timeZone, time(value.workStart),
							time(value.workEnd), yn(value.lunchEnabled), time(value.lunchStart),
							time(value.lunchEnd), value.outOfHoursMessage.trim(),
							value.lunchMessage.trim(), yn(value.piaSuggestionEnabled),
							serializeWaitingMessages(value.waitingMessages), yn(value.improveAutomaticResponses),
							principal.adUserId, principal.adUserId },
					trxName);
			// The true argument makes a failed commit throw, which sends it to the rollback below.
			trx.commit(true);
		} catch (Exception error) {
			trx.rollback();
			// Runtime errors, including those from `executeUpdateEx`, keep their own type; only
			// checked exceptions are wrapped.
			if (error instanceof RuntimeException)
				throw (RuntimeException) error;
			throw new IllegalStateException("No fue posible guardar el horario PIA", error);
		} finally {
			// Runs on success and failure alike, so the named transaction is always released.
			trx.close();
		}
	}

	/**
	 * Work hours must not wrap midnight: 22:00–06:00 fails because start is not before end. Lunch
	 * must fit inside work hours even when lunch is disabled; for example, 13:00–14:00 inside
	 * 09:00–18:00 passes. Length limits count the untrimmed text. The list must hold exactly ten
	 * waiting messages.
	 */
	private static void validate(Settings value) {
		if (value == null)
			throw new IllegalArgumentException("La configuración PIA es obligatoria");
		try {
			// Any parse failure becomes one generic error: an ID such as "America/Santiago"
			// passes, an unknown region fails.
			ZoneId.of(value.timeZone);
		} catch (Exception error) {
			throw new IllegalArgumentException("La zona horaria no es válida");
		}
		if (value.workStart == null || value.workEnd == null || !value.workStart.isBefore(value.workEnd))
			throw new IllegalArgumentException("El inicio del horario laboral debe ser anterior al término");
		if (value.lunchStart == null || value.lunchEnd == null || !value.lunchStart.isBefore(value.lunchEnd)
				|| value.lunchStart.isBefore(value.workStart) || value.lunchEnd.isAfter(value.workEnd))
			throw new IllegalArgumentException("La colación debe estar dentro del horario laboral");
		if (blank(value.outOfHoursMessage) || value.outOfHoursMessage.length() > 10000)
			throw new IllegalArgumentException("Revise el mensaje fuera de horario (máximo 10.000 caracteres)");
		if (blank(value.lunchMessage) || value.lunchMessage.length() > 10000)
			throw new IllegalArgumentException("Revise el mensaje de colación (máximo 10.000 caracteres)");
		if (value.waitingMessages == null || value.waitingMessages.size() != 10)
			throw new IllegalArgumentException("Configure exactamente 10 mensajes de espera");
		for (String message : value.waitingMessages)
			if (blank(message) || message.length() > 500)
				throw new IllegalArgumentException("Cada mensaje de espera debe tener entre 1 y 500 caracteres");
	}

	/**
	 * A negative ID is rejected before querying; otherwise the client, including 0, must exist
	 * once and be active.
	 */
	private static void validateClient(int clientId) {
		if (clientId < 0 || DB.getSQLValue(null,
				"SELECT COUNT(*) FROM adempiere.AD_Client WHERE AD_Client_ID=? AND IsActive='Y'", clientId) != 1)
			throw new IllegalArgumentException("El cliente seleccionado no existe o está inactivo");
	}

	private static void requireAdmin(EurekaTasksDtos.Principal principal) {
		// Signalled as `SecurityException` rather than `IllegalArgumentException`, so callers can
		// tell a permission failure from bad input.
		if (!EurekaTasksSecurity.isValidPrincipal(principal) || !principal.isAdmin())
			throw new SecurityException("Sólo un administrador puede configurar los horarios de PIA");
	}

	/**
	 * Splits on LF or CRLF, trims each line and drops blank ones, so "a\r\n\r\n b " gives [a, b].
	 * The count is not enforced here; only `save` demands ten.
	 */
	public static List<String> parseWaitingMessages(String stored) {
		List<String> values = new ArrayList<>();
		if (stored != null)
			for (String line : stored.split("\\r?\\n")) {
				String value = line.trim();
				if (!value.isEmpty())
					values.add(value);
			}
		return values.isEmpty() ? new ArrayList<>(DEFAULT_WAITING_MESSAGES) : values;
	}

	/**
	 * Joins trimmed values with '\n' and no trailing newline: ["a ", "b"] gives "a\nb". A message
	 * that contains a line break comes back from `parseWaitingMessages` as separate entries.
	 */
	public static String serializeWaitingMessages(List<String> values) {
		StringBuilder result = new StringBuilder();
		for (String value : values) {
			if (result.length() > 0)
				result.append('\n');
			result.append(value.trim());
		}
		return result.toString();
	}

	private static List<String> defaults() {
		List<String> values = new ArrayList<>();
		Collections.addAll(values,
				"Gracias por escribirnos. Por favor, danos unos minutos más para revisar tu consulta.",
				"Recibimos tu mensaje. En unos minutos podrás continuar la conversación con nuestro equipo.",
				"Gracias por tu paciencia. Tu consulta sigue abierta y será revisada por nuestro equipo.",
				"Estamos registrando tu solicitud. Por favor, espera unos minutos más.",
				"Tu mensaje quedó guardado en la conversación. Nuestro equipo podrá revisarlo en breve.",
				"Gracias por contactarnos. Mantén esta conversación abierta mientras revisamos tu solicitud.",
				"Tu consulta está pendiente de revisión. Agradecemos que nos des unos minutos más.",
				"Hemos recibido tu mensaje. Pronto podrás recibir una respuesta en esta conversación.",
				"Gracias por esperar. Tu solicitud permanece abierta para que nuestro equipo la revise.",
				"Tu mensaje fue recibido correctamente. Por favor, danos unos minutos para continuar.");
		return Collections.unmodifiableList(values);
	}

	private static boolean blank(String value) {
		return value == null || value.trim().isEmpty();
	}

	/** The host binds no java.sql.Time; a Timestamp on the epoch day is stored as its time of day. */
	private static Timestamp time(LocalTime value) {
		// 09:30 becomes 1970-01-01 09:30:00.0, read in the JVM default time zone.
		return Timestamp.valueOf(value.atDate(LocalDate.EPOCH));
	}

	private static String yn(boolean value) {
		return value ? "Y" : "N";
	}

	/**
	 * Mutable holder shared by reads and saves. `clientId` is the client asked for, while
	 * `sourceClientId` is the client whose row supplied the values.
	 */
	public static final class Settings {
		public int clientId;
		public int sourceClientId;
		public String timeZone;
		public String outOfHoursMessage;
		public String lunchMessage;
		/**
		 * Each instance gets its own editable copy, leaving the shared default list untouched.
		 */
		public List<String> waitingMessages = new ArrayList<>(DEFAULT_WAITING_MESSAGES);
		public LocalTime workStart;
		public LocalTime workEnd;
		public LocalTime lunchStart;
		public LocalTime lunchEnd;
		public boolean lunchEnabled;
		public boolean piaSuggestionEnabled;
		public boolean improveAutomaticResponses;
		public boolean inherited;
	}
}
