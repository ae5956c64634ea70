package org.telnolia.eurekatasks;

import java.nio.file.Path;
import java.nio.file.Paths;

import org.compiere.util.DB;
import org.compiere.util.Env;
import org.junit.jupiter.api.BeforeEach;
import org.telnolia.test.HostTestBase;

/**
 * The help desk's people in the test client 11: support is the base context (SuperUser, a System
 * user, with Test Admin as the general administrator role of client 11); the client is a user of
 * client 11 with a company role of its own. Client 11 has Tasks consultations enabled and an archive
 * folder under target/; the default boards exist.
 */
abstract class EurekaTasksTestBase extends HostTestBase {
	static final Path ARCHIVE = Paths.get("target", "ekt-archive").toAbsolutePath();
	static int clientUser, clientRole, technician;
	final EurekaTasksService tasks = new EurekaTasksService();

	@BeforeEach
	void people() {
		if (clientUser == 0) {
			DB.executeUpdateEx("UPDATE AD_Role SET Type='0' WHERE AD_Role_ID=?", new Object[] { ROLE }, null);
			clientRole = DB.getSQLValueEx(null, "SELECT nextval('ad_role_seq')");
			DB.executeUpdateEx("INSERT INTO AD_Role (AD_Role_ID, AD_Client_ID, AD_Org_ID, Name, UserLevel, IsManual,"
					+ " IsAccessAllOrgs, IsUseUserOrgAccess, IsCanReport, IsCanExport, IsPersonalAccess, IsPersonalLock,"
					+ " IsShowAcct, IsCanApproveOwnDoc, IsChangeLog, OverwritePriceLimit, PreferenceType,"
					+ " ConfirmQueryRecords, MaxQueryRecords) VALUES (?, ?, 0, 'EKT Cliente', ' CO', 'N', 'N', 'N', 'Y',"
					+ " 'Y', 'N', 'N', 'N', 'N', 'N', 'N', 'C', 0, 0)", new Object[] { clientRole, CLIENT }, null);
			DB.executeUpdateEx("INSERT INTO AD_Role_OrgAccess (AD_Role_ID, AD_Org_ID, AD_Client_ID, IsReadOnly)"
					+ " VALUES (?, 0, ?, 'N'), (?, ?, ?, 'N')", new Object[] { clientRole, CLIENT, clientRole, ORG, CLIENT },
					null);
			clientUser = user(CLIENT, "EKT Cliente", "cliente@ekt.example");
			DB.executeUpdateEx("INSERT INTO AD_User_Roles (AD_User_ID, AD_Role_ID, AD_Client_ID) VALUES (?, ?, ?)",
					new Object[] { clientUser, clientRole, CLIENT }, null);
			technician = user(0, "EKT Técnico", "tecnico@ekt.example");
			DB.executeUpdateEx("INSERT INTO AJ_ClientCustomization (AJ_ClientCustomization_ID, AD_Client_ID, AD_Org_ID,"
					+ " IsTaskConsultationsEnabled, PIALevel) SELECT nextval('aj_clientcustomization_seq'), ?, 0, 'Y', 'FULL'"
					+ " WHERE NOT EXISTS (SELECT 1 FROM AJ_ClientCustomization WHERE AD_Client_ID=? AND AD_Org_ID=0)",
					new Object[] { CLIENT, CLIENT }, null);
			DB.executeUpdateEx("UPDATE AJ_ClientCustomization SET IsTaskConsultationsEnabled='Y' WHERE AD_Client_ID=?",
					new Object[] { CLIENT }, null);
			DB.executeUpdateEx("UPDATE AD_Client SET UnixArchivePath=? WHERE AD_Client_ID=?",
					new Object[] { ARCHIVE.toString(), CLIENT }, null);
		}
		tasks.ensureDefaults(support());
	}

	static int user(int client, String name, String email) {
		int id = DB.getSQLValueEx(null, "SELECT nextval('ad_user_seq')");
		DB.executeUpdateEx("INSERT INTO AD_User (AD_User_ID, AD_Client_ID, AD_Org_ID, Value, Name, EMail, IsFullBPAccess,"
				+ " NotificationType) VALUES (?, ?, 0, ?, ?, ?, 'Y', 'X')", new Object[] { id, client, name, name, email }, null);
		return id;
	}

	/** The principal of the session as it stands. */
	static EurekaTasksDtos.Principal support() {
		Env.setContext(Env.getCtx(), "#AD_User_ID", USER);
		Env.setContext(Env.getCtx(), "#AD_Role_ID", ROLE);
		return EurekaTasksSecurity.resolveCurrentPrincipal();
	}

	/** Switches the session to the client user and returns its principal. */
	static EurekaTasksDtos.Principal client() {
		Env.setContext(Env.getCtx(), "#AD_User_ID", clientUser);
		Env.setContext(Env.getCtx(), "#AD_Role_ID", clientRole);
		return EurekaTasksSecurity.resolveCurrentPrincipal();
	}

	static int boardId(String value) {
		return DB.getSQLValueEx(null, "SELECT EKT_Board_ID FROM EKT_Board WHERE Value=?", value);
	}

	static int statusId(String board, String value) {
		return DB.getSQLValueEx(null, "SELECT s.EKT_Status_ID FROM EKT_Status s JOIN EKT_Board b USING(EKT_Board_ID)"
				+ " WHERE b.Value=? AND s.Value=?", board, value);
	}

	/** The System schedule of a process, as registered in db/dictionary. */
	static int scheduler(String processValue) {
		return DB.getSQLValueEx(null, "SELECT s.AD_Scheduler_ID FROM AD_Scheduler s JOIN AD_Process p USING(AD_Process_ID)"
				+ " WHERE p.Value=? AND s.AD_Client_ID=0", processValue);
	}

	static String state(int ticketId) {
		return DB.getSQLValueStringEx(null, "SELECT ResolutionState FROM EKT_Ticket WHERE EKT_Ticket_ID=?", ticketId);
	}

	/** A chat that the client opens with its first message. */
	EurekaTasksDtos.IdResponse chat(String title, String message) {
		EurekaTasksDtos.ChatRequest request = new EurekaTasksDtos.ChatRequest();
		request.title = title;
		request.message = message;
		request.clientMessageKey = "k-" + System.nanoTime();
		return tasks.createChat(client(), request);
	}

	/** A message of the given principal in a chat, under a key of its own. */
	int message(EurekaTasksDtos.Principal principal, int ticketId, String text, String key) {
		EurekaTasksDtos.ChatMessageRequest request = new EurekaTasksDtos.ChatMessageRequest();
		request.ticketId = ticketId;
		request.message = text;
		request.clientMessageKey = key;
		return tasks.addChatMessage(principal, request).id;
	}
}
