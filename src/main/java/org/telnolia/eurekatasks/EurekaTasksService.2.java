/*
 * Performs administrative operations on Tasks tickets and on the rules that attribute incoming
 * mail to companies, all through SQL against the EKT tables. Ticket restore and move-to-trash
 * share one pattern: they take the "EurekaTasksChatAutomation" schedule lock, open a named
 * transaction, lock the ticket rows with FOR UPDATE, check and update each row under guard
 * conditions, record an event, commit, and only then notify EurekaTasksEvents. Access to tickets
 * is always filtered by the AccessScope fragment from ticketScope, whose parameters are bound
 * after the ticket id. Email rule saving validates the match type, value and target company, then
 * updates or inserts a rule. The detail loaders choose active, archived or trashed rows and add an
 * authorized document reference.
 */
package org.telnolia.eurekatasks;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeSet;
import java.util.regex.Pattern;
import org.compiere.model.SystemAutomationSchedule;
import org.compiere.util.DB;
import org.compiere.util.Trx;

public final class EurekaTasksService {

    /**
     * Used with matches(), so the whole value must be local part, "@", a domain and a suffix of at
     * least two letters, in any letter case.
     */
    private static final Pattern EMAIL_ADDRESS = Pattern.compile(
        "[A-Z0-9._%+-]+@[A-Z0-9.-]+\\.[A-Z]{2,}", Pattern.CASE_INSENSITIVE);

    /**
     * Pairs the window id and label returned by authorizedDocumentReference; getTicketDetail uses
     * the window id only when it is positive.
     */
    private static final class DocumentReference {
        final int windowId;
        final String label;
        DocumentReference(int windowId, String label) {
            this.windowId = windowId;
            this.label = label;
        }
    }

    /**
     * Holds a SQL condition fragment and its positional parameters. Every caller puts the ticket
     * id at placeholder 1 and binds these parameters from placeholder 2 onward, so the fragment
     * must come after that placeholder in the statement.
     */
    static final class AccessScope {
        final String sql;
        final Object[] params;
        AccessScope(String sql, Object[] params) {
            this.sql = sql;
            this.params = params;
        }
    }

    /**
     * Makes a ticket active again using optimistic concurrency: the caller passes the Updated
     * timestamp it last saw, and the restore fails if the stored timestamp differs.
     */
    public void restoreTicket(EurekaTasksDtos.Principal principal, int ticketId, Timestamp expectedUpdated) {
        requireAdmin(principal);
        // Ids of zero or less and a missing timestamp are rejected before any lock or transaction
        // is taken.
        if (ticketId <= 0 || expectedUpdated == null) {
            throw new IllegalArgumentException("La tarjeta y su versión son obligatorias para restaurar.");
        }
        // A null guard means the automation holds the lock; the call fails at once instead of
        // waiting. The try-with-resources releases the guard after the transaction and the change
        // notification.
        try (SystemAutomationSchedule.Guard g = SystemAutomationSchedule.tryLock(
            "EurekaTasksChatAutomation")) {
            if (g == null) {
                throw new IllegalStateException("La revisión automática de Tasks está en curso. Vuelve a intentar.");
            }
            String trx = Trx.createTrxName("EKTRestore");
            Trx t = Trx.get(trx, true);
            try {
                requireAdmin(principal);
                // The alias "t" must match the alias used in the locking query, because the scope
                // fragment refers to it.
                AccessScope scope = ticketScope(principal, "t");
                // The row is locked only if it is in scope and matches the archived or trashed
                // condition. An active or out-of-scope ticket therefore yields no row and is
                // reported as a SecurityException.
                String lock = "SELECT t.Updated FROM adempiere.EKT_Ticket t WHERE t.EKT_Ticket_ID=? "
                    + "AND t.AD_Client_ID=0 AND " + scope.sql + " AND (" + archivedSql("t")
                    + " OR " + trashedSql("t") + ") FOR UPDATE OF t";
                Timestamp current;
                try (PreparedStatement ps = DB.prepareStatement(lock, trx)) {
                    ps.setInt(1, ticketId);
                    // Example: with two scope parameters, they go to placeholders 2 and 3 after
                    // the ticket id at 1.
                    for (int i = 0; i < scope.params.length; i++) {
                        ps.setObject(i + 2, scope.params[i]);
                    }
                    try (ResultSet rs = ps.executeQuery()) {
                        if (!rs.next()) {
                            throw new SecurityException("Tarjeta inexistente, fuera de alcance o ya restaurada.");
                        }
                        current = rs.getTimestamp(1);
                    }
                }
                // Compares the caller's timestamp with the locked value; equals on Timestamp
                // includes nanoseconds, so the caller must send back the exact value it read.
                if (!expectedUpdated.equals(current)) {
                    throw new IllegalStateException(
                        "El requerimiento cambió en otra sesión. Actualiza el tablero y vuelve a intentar.");
                }
                // The update repeats IsActive='N' and Updated=expected as guards, so exactly one
                // row must change; any other count aborts the transaction.
                if (DB.executeUpdateEx("UPDATE adempiere.EKT_Ticket SET IsActive='Y',"
                        + "Updated=CURRENT_TIMESTAMP,UpdatedBy=? WHERE EKT_Ticket_ID=? "
                        + "AND AD_Client_ID=0 AND IsActive='N' AND Updated=?",
                        new Object[]{principal.adUserId, ticketId, expectedUpdated}, trx) != 1) {
                    throw new IllegalStateException("La tarjeta cambió durante la restauración.");
                }
                // The event records the transition from "N" to "Y" inside the same transaction, so
                // it is rolled back together with the update on failure.
                insertEvent(principal, ticketId, "RESTORED", "N", "Y", "Requerimiento restaurado", trx);
                t.commit(true);
            } catch (Exception e) {
                // Any failure, including the validation exceptions above, undoes the lock and
                // update. Runtime exceptions keep their type and message; checked ones are
                // wrapped.
                t.rollback();
                if (e instanceof RuntimeException) {
                    throw (RuntimeException) e;
                }
                throw new IllegalStateException("No fue posible restaurar el requerimiento", e);
            } finally {
                t.close();
            }
            // Runs only after a successful commit, because every failure path throws before
            // reaching it.
            EurekaTasksEvents.changed(ticketId);
        }
    }


    /**
     * Caps a single trash request at 5000 tickets and records each change as a "TRASHED" event.
     */
    public void moveTicketsToTrash(EurekaTasksDtos.Principal principal, Collection<Integer> ticketIds) {
        deactivateTickets(principal, ticketIds, 5000, "TRASHED", true);
    }

    /**
     * Deactivates every selected ticket in one transaction; if any ticket fails a check, none of
     * the selection is changed.
     */
    private void deactivateTickets(EurekaTasksDtos.Principal principal, Collection<Integer> ticketIds, int max,
            String eventType, boolean trashVisibility) {
        requireAdmin(principal);
        // The size limit counts the raw collection, duplicates included, before they are
        // collapsed.
        if (ticketIds == null || ticketIds.isEmpty() || ticketIds.size() > max) {
            throw new IllegalArgumentException("Selecciona entre 1 y " + max + " tarjetas.");
        }
        // The TreeSet drops duplicates and sorts ids ascending, so rows are always locked in the
        // same order. Example: [7, 3, 7] becomes {3, 7}.
        TreeSet<Integer> ids = new TreeSet<>();
        for (Integer id : ticketIds) {
            if (id == null || id <= 0) {
                throw new IllegalArgumentException("Selección inválida.");
            }
            ids.add(id);
        }
        // Uses the same schedule lock as restoreTicket, so these changes never overlap the
        // automation run.
        try (SystemAutomationSchedule.Guard g = SystemAutomationSchedule.tryLock(
            "EurekaTasksChatAutomation")) {
            if (g == null) {
                throw new IllegalStateException("La revisión automática de Tasks está en curso. Vuelve a intentar.");
            }
            String trx = Trx.createTrxName("EKTDeactivate");
            Trx t = Trx.get(trx, true);
            try {
                // When trashVisibility is false the row is locked through lockTicketAccess instead
                // of the trash-specific check.
                for (Integer id : ids) {
                    if (trashVisibility) {
                        lockTicketForTrash(principal, id, trx);
                    } else {
                        lockTicketAccess(principal, id, trx);
                    }
                    // A ticket whose reminder is SENDING or UNCERTAIN blocks the whole selection.
                    if (DB.getSQLValueEx(trx, "SELECT COUNT(*) FROM adempiere.EKT_Ticket WHERE EKT_Ticket_ID=? AND ReminderStatus IN ('SENDING','UNCERTAIN')", id) > 0) {
                        throw new IllegalStateException("Hay un aviso de resolución en curso o por confirmar.");
                    }
                    // Selecting with FOR UPDATE locks every draft of the ticket in id order. The
                    // loop only drains the result, so the status check that follows sees rows no
                    // other transaction can change until commit.
                    try (PreparedStatement drafts = DB.prepareStatement(
                            "SELECT EKT_TaskDraft_ID FROM adempiere.EKT_TaskDraft WHERE EKT_Ticket_ID=? ORDER BY EKT_TaskDraft_ID FOR UPDATE", trx)) {
                        drafts.setInt(1, id);
                        try (ResultSet rows = drafts.executeQuery()) {
                            while (rows.next()) {
                                // Solo bloquea (FOR UPDATE) los borradores del ticket.
                            }
                        }
                    }
                    // Runs after the drafts are locked, so a draft cannot enter SENDING between
                    // this check and the commit.
                    if (DB.getSQLValueEx(trx, "SELECT COUNT(*) FROM adempiere.EKT_TaskDraft WHERE EKT_Ticket_ID=? AND Status IN ('SENDING','UNCERTAIN')", id) > 0) {
                        throw new IllegalStateException("Hay un envío de correo en curso o por confirmar.");
                    }
                    // The earlier value is kept so the update can use it as a guard and the event
                    // can record it. Anything other than "Y" or "N", including a missing row,
                    // aborts the operation.
                    String previous = DB.getSQLValueStringEx(trx, "SELECT IsActive FROM adempiere.EKT_Ticket WHERE EKT_Ticket_ID=?", id);
                    if (!"Y".equals(previous) && !"N".equals(previous)) {
                        throw new IllegalStateException("La tarjeta cambió durante la operación.");
                    }
                    // IsActive=previous makes the update fail if the flag changed after it was
                    // read. An archived ticket that is already "N" is still rewritten, which
                    // refreshes Updated and UpdatedBy.
                    if (DB.executeUpdateEx("UPDATE adempiere.EKT_Ticket SET IsActive='N',"
                            + "Updated=CURRENT_TIMESTAMP,UpdatedBy=? WHERE EKT_Ticket_ID=? "
                            + "AND AD_Client_ID=0 AND IsActive=?",
                            new Object[]{principal.adUserId, id, previous}, trx) != 1) {
                        throw new IllegalStateException("La tarjeta cambió durante la operación.");
                    }
                    // The event stores the earlier flag and "N"; its text depends on eventType,
                    // and every type other than "TRASHED" is labelled as archived.
                    insertEvent(principal, id, eventType, previous, "N",
                        "TRASHED".equals(eventType)
                            ? "Requerimiento enviado a la papelera"
                            : "Requerimiento archivado", trx);
                }
                // One commit covers every ticket in the set.
                t.commit(true);
            } catch (Exception e) {
                t.rollback();
                if (e instanceof RuntimeException) {
                    throw (RuntimeException) e;
                }
                throw new IllegalStateException("No fue posible actualizar la selección", e);
            } finally {
                t.close();
            }
            // Notifications go out per id in ascending order and only after the commit succeeds.
            for (Integer id : ids) {
                EurekaTasksEvents.changed(id);
            }
        }
    }

    /**
     * Locks one ticket for trashing. It throws SecurityException unless the ticket is in scope, is
     * active or matches the archived condition, and does not already match the trashed condition.
     */
    private static void lockTicketForTrash(EurekaTasksDtos.Principal p, int id, String trx) throws SQLException {
        requirePrincipal(p);
        AccessScope scope = ticketScope(p, "t");
        // Both the IsActive test and the archived and trashed fragments use alias "t", and the
        // scope parameters are bound after the ticket id at placeholder 1.
        String sql = "SELECT t.EKT_Ticket_ID FROM adempiere.EKT_Ticket t WHERE t.EKT_Ticket_ID=? "
            + "AND t.AD_Client_ID=0 AND " + scope.sql + " AND (t.IsActive='Y' OR "
            + archivedSql("t") + ") AND NOT " + trashedSql("t") + " FOR UPDATE OF t";
        try (PreparedStatement ps = DB.prepareStatement(sql, trx)) {
            ps.setInt(1, id);
            for (int i = 0; i < scope.params.length; i++) {
                ps.setObject(i + 2, scope.params[i]);
            }
            try (ResultSet rs = ps.executeQuery()) {
                if (!rs.next()) {
                    throw new SecurityException("Tarjeta inexistente, fuera de alcance o ya está en la papelera.");
                }
            }
        }
    }


    /**
     * Trashes one ticket through the batch path, so it gets the same locking, checks and event as
     * a selection of one.
     */
    public void deleteTicket(EurekaTasksDtos.Principal principal, int ticketId) {
        moveTicketsToTrash(principal, Collections.singletonList(ticketId));
    }

    // ===================== Reglas de correo =====================
    /** Lista las reglas de atribución de correo entrante a compañías. */
    public List<Map<String, Object>> listEmailClientRules(EurekaTasksDtos.Principal principal) {
        requireAdmin(principal);
        // Rules are listed EMAIL first, then DOMAIN, then all other types such as DEFAULT, each
        // group ordered by MatchValue; inactive rules are included.
        return query("SELECT r.EKT_EmailClientRule_ID AS id,r.MatchType AS matchtype,"
            + "r.MatchValue AS matchvalue,r.Target_AD_Client_ID AS clientid,"
            + "c.Name AS clientname,r.ContactName AS contactname,"
            + "r.PrintName AS printname,r.Description AS description,r.IsActive AS isactive "
            + "FROM EKT_EmailClientRule r JOIN AD_Client c ON c.AD_Client_ID=r.Target_AD_Client_ID "
            + "WHERE r.AD_Client_ID=0 AND r.AD_Org_ID=0 "
            + "ORDER BY CASE r.MatchType WHEN 'EMAIL' THEN 1 WHEN 'DOMAIN' THEN 2 ELSE 3 END," 
            + "r.MatchValue");
    }

    /** Crea o actualiza una regla. */
    public void saveEmailClientRule(EurekaTasksDtos.Principal principal, Integer ruleId, String matchType,
            String matchValue, Integer targetClientId, String description, boolean active) {
        // Passes a null transaction name, so the rule is written outside any named transaction.
        requireAdmin(principal);
        saveEmailClientRule(principal, ruleId, matchType, matchValue, targetClientId,
            description, active, null);
    }

    /**
     * Guarda un contacto de directorio como una regla EMAIL activa, con su nombre de
     * contacto y su nombre de impresión.
     */
    public int saveMailDirectoryContact(EurekaTasksDtos.Principal principal, Integer ruleId, String email,
            Integer targetClientId, String contactName, String printName) {
        requireAdmin(principal);
        // The contact name is trimmed before both the blank check and the 255-character limit.
        String contact = contactName == null ? "" : contactName.trim();
        if (blank(contact)) {
            throw new IllegalArgumentException("Ingresa el nombre del contacto");
        }
        if (contact.length() > 255) {
            throw new IllegalArgumentException("El nombre del contacto admite hasta 255 caracteres");
        }
        String printable = printName == null ? "" : printName.trim();
        // A blank print name falls back to the contact name. Example: printName "  " with contact
        // "Ana" stores "Ana" in both fields.
        if (blank(printable)) {
            printable = contact;
        }
        if (printable.length() > 255) {
            throw new IllegalArgumentException("El nombre de impresión admite hasta 255 caracteres");
        }
        String trxName = Trx.createTrxName("EKTMailContact");
        Trx trx = Trx.get(trxName, true);
        // The rule save and the name update share one transaction, so a failed update also undoes
        // a newly inserted rule.
        try {
            int savedRuleId = saveEmailClientRule(principal, ruleId, "EMAIL", email,
                targetClientId, "Asignación desde el directorio de clientes", true, trxName);
            // Updates the row that was just saved; rows other than 1 mean the rule id no longer
            // matches a system-level rule.
            int rows = DB.executeUpdateEx("UPDATE EKT_EmailClientRule SET ContactName=?,"
                    + "PrintName=?,Updated=CURRENT_TIMESTAMP,UpdatedBy=? "
                    + "WHERE EKT_EmailClientRule_ID=? AND AD_Client_ID=0 AND AD_Org_ID=0",
                new Object[]{contact, printable, principal.adUserId, savedRuleId}, trxName);
            if (rows != 1) {
                throw new IllegalArgumentException("El contacto ya no existe");
            }
            trx.commit(true);
            return savedRuleId;
        } catch (Exception exception) {
            trx.rollback();
            if (exception instanceof RuntimeException) {
                throw (RuntimeException) exception;
            }
            throw new IllegalStateException("No fue posible guardar el contacto", exception);
        } finally {
            trx.close();
        }
    }

    /**
     * Validates and then updates the rule when ruleId is positive, or inserts a new one otherwise,
     * and returns the rule id in both cases. Callers must check administrator rights first.
     */
    private int saveEmailClientRule(EurekaTasksDtos.Principal principal, Integer ruleId, String matchType,
            String matchValue, Integer targetClientId, String description, boolean active,
            String trxName) {
        // The type is trimmed and upper-cased with the root locale, so " email " is accepted as
        // "EMAIL"; null becomes empty and is rejected.
        String type = matchType == null ? "" : matchType.trim().toUpperCase(Locale.ROOT);
        if (!"EMAIL".equals(type) && !"DOMAIN".equals(type) && !"DEFAULT".equals(type)) {
            throw new IllegalArgumentException("Seleccione un tipo de coincidencia válido");
        }
        // The target company must be positive and match exactly one active AD_Client row, checked
        // within the caller's transaction.
        if (targetClientId == null || targetClientId <= 0 || DB.getSQLValue(trxName,
                "SELECT COUNT(*) FROM AD_Client WHERE AD_Client_ID=? AND IsActive='Y'",
                targetClientId.intValue()) != 1) {
            throw new IllegalArgumentException("Seleccione una compañía activa");
        }
        // DEFAULT rules always store "*" and ignore matchValue; other types store the value
        // trimmed and lower-cased.
        String value = "DEFAULT".equals(type) ? "*"
            : matchValue == null ? "" : matchValue.trim().toLowerCase(Locale.ROOT);
        if (value.isEmpty()) {
            throw new IllegalArgumentException("Ingrese el correo o dominio");
        }
        if ("EMAIL".equals(type) && !EMAIL_ADDRESS.matcher(value).matches()) {
            throw new IllegalArgumentException("Ingrese un correo electrónico válido");
        }
        // The domain pattern is tested on the value with one leading "@" removed. Example:
        // "ACME.com" becomes "acme.com" and passes.
        if ("DOMAIN".equals(type) && !value.replaceFirst("^@", "")
                .matches("[a-z0-9.-]+\\.[a-z]{2,}")) {
            throw new IllegalArgumentException("Ingrese un dominio válido, sin @");
        }
        // An update must change exactly one system-level row, so the id of a deleted or foreign
        // rule fails.
        if (ruleId != null && ruleId > 0) {
            int rows = DB.executeUpdateEx("UPDATE EKT_EmailClientRule SET MatchType=?,MatchValue=?,"
                    + "Target_AD_Client_ID=?,Description=?,IsActive=?,"
                    + "Updated=CURRENT_TIMESTAMP,UpdatedBy=? "
                    + "WHERE EKT_EmailClientRule_ID=? AND AD_Client_ID=0 AND AD_Org_ID=0",
                new Object[]{type, value, targetClientId, truncate(description, 500),
                    active ? "Y" : "N", principal.adUserId, ruleId}, trxName);
            if (rows != 1) {
                throw new IllegalArgumentException("La regla ya no existe");
            }
            return ruleId;
        }
        // The id is taken from the sequence before the insert; a non-positive result aborts the
        // save.
        int createdId = DB.getSQLValue(trxName, "SELECT nextval('ekt_emailclientrule_seq')");
        if (createdId <= 0) {
            throw new IllegalStateException("No fue posible reservar el identificador de la regla");
        }
        // New rules are always created at client 0 and org 0, with the same user as creator and
        // updater.
        DB.executeUpdateEx("INSERT INTO EKT_EmailClientRule(EKT_EmailClientRule_ID,AD_Client_ID,"
                + "AD_Org_ID,MatchType,MatchValue,Target_AD_Client_ID,Description,IsActive,"
                + "Created,CreatedBy,Updated,UpdatedBy) VALUES(?,0,0,?,?,?,?,?,"
                + "CURRENT_TIMESTAMP,?,CURRENT_TIMESTAMP,?)",
            new Object[]{createdId, type, value, targetClientId, truncate(description, 500),
                active ? "Y" : "N", principal.adUserId, principal.adUserId}, trxName);
        return createdId;
    }

    /** Desactiva una regla sin borrarla. */
    public void deleteEmailClientRule(EurekaTasksDtos.Principal principal, int ruleId) {
        requireAdmin(principal);
        if (ruleId <= 0) {
            throw new IllegalArgumentException("La regla a eliminar es obligatoria");
        }
        // Marks the rule inactive without deleting it. The row count is not checked, so an unknown
        // or already inactive id changes nothing and does not raise an error.
        DB.executeUpdateEx("UPDATE EKT_EmailClientRule SET IsActive='N',"
                + "Updated=CURRENT_TIMESTAMP,UpdatedBy=? WHERE EKT_EmailClientRule_ID=? "
                + "AND AD_Client_ID=0 AND AD_Org_ID=0 AND IsActive='Y'",
            new Object[]{principal.adUserId, ruleId}, null);
    }

    // ===================== Detalle =====================
    public EurekaTasksDtos.TicketDetail getTicketDetail(EurekaTasksDtos.Principal principal, int ticketId) {
        // Loads a ticket only while IsActive is 'Y'.
        return getTicketDetail(principal, ticketId, false);
    }

    /**
     * Loads only rows that match the archived condition.
     */
    public EurekaTasksDtos.TicketDetail getArchivedTicketDetail(EurekaTasksDtos.Principal principal, int ticketId) {
        return getTicketDetail(principal, ticketId, "ARCHIVED");
    }

    /**
     * Loads only rows that match the trashed condition.
     */
    public EurekaTasksDtos.TicketDetail getTrashedTicketDetail(EurekaTasksDtos.Principal principal, int ticketId) {
        return getTicketDetail(principal, ticketId, "TRASHED");
    }

    /**
     * Maps the flag to "ARCHIVED" or "ACTIVE"; trashed rows are not reachable through this
     * overload.
     */
    private EurekaTasksDtos.TicketDetail getTicketDetail(EurekaTasksDtos.Principal principal, int ticketId, boolean archived) {
        return getTicketDetail(principal, ticketId, archived ? "ARCHIVED" : "ACTIVE");
    }

    /**
     * Any visibility other than "ARCHIVED" or "TRASHED" is treated as active. The query runs
     * outside any transaction and returns one detail object, or fails if the ticket is missing or
     * out of scope.
     */
    private EurekaTasksDtos.TicketDetail getTicketDetail(EurekaTasksDtos.Principal principal, int ticketId, String visibility) {
        requirePrincipal(principal); AccessScope scope = ticketScope(principal, "t");
        // The lateral join takes only the first active link of the ticket, the one with the lowest
        // link id. ClosureConfirmed is true for every non-CHAT ticket and, for CHAT tickets, only
        // when the system closure condition holds.
        String sql = "SELECT t.EKT_Ticket_ID,t.EKT_Board_ID,t.EKT_Status_ID,t.Source_AD_Client_ID,t.Source_AD_Org_ID,t.TicketNo,t.Title,t.Description,"
            + "COALESCE(t.DescriptionFormat,'TEXT') AS DescriptionFormat,t.Area,t.RequesterRoleType,t.IsImportant,t.IsUrgent,t.CardColor,t.AssignedUser_ID,"
            + "t.OwnerUser_ID,"
            + EurekaTasksDisplayNameService.displayNameSql("ou") + " AS OwnerName,"
            + EurekaTasksDisplayNameService.displayNameSql("au") + " AS AssignedUserName,COALESCE(au.IsActive,'N') AS AssignedUserActive,"
            + "t.StartDate,t.DueDate,t.Created,t.Updated,t.RequesterName,t.RequesterEmail,c.Name AS ClientName,b.Name AS BoardName,s.Name AS StatusName,"
            + "t.IsRead,t.TicketType,t.ResolutionState,t.ContextTitle,"
            + "ln.AD_Table_ID,ln.Record_ID,ln.AD_Window_ID,"
            + "(t.TicketType<>'CHAT' OR (" + EurekaTasksChatClosurePolicy.systemClosureSql("t") + ")) AS ClosureConfirmed "
            + "FROM EKT_Ticket t JOIN EKT_Board b ON b.EKT_Board_ID=t.EKT_Board_ID JOIN EKT_Status s ON s.EKT_Status_ID=t.EKT_Status_ID "
            + "JOIN AD_Client c ON c.AD_Client_ID=t.Source_AD_Client_ID "
            + "LEFT JOIN AD_User au ON au.AD_User_ID=t.AssignedUser_ID "
            + "LEFT JOIN AD_User ou ON ou.AD_User_ID=t.OwnerUser_ID "
            + "LEFT JOIN LATERAL (SELECT l.AD_Table_ID,l.Record_ID,l.AD_Window_ID FROM EKT_TicketLink l "
            + "WHERE l.EKT_Ticket_ID=t.EKT_Ticket_ID AND l.IsActive='Y' "
            + "ORDER BY l.EKT_TicketLink_ID LIMIT 1) ln ON true "
            + "WHERE t.EKT_Ticket_ID=? AND t.AD_Client_ID=0 AND "
            + ("ARCHIVED".equals(visibility) ? archivedSql("t")
                : "TRASHED".equals(visibility) ? trashedSql("t") : "t.IsActive='Y'")
            + " AND " + scope.sql;
        try (PreparedStatement ps = DB.prepareStatement(sql, null)) {
            // The ticket id is bound first because its placeholder comes before the scope fragment
            // at the end of the WHERE clause.
            ps.setInt(1, ticketId); for (int i = 0; i < scope.params.length; i++) ps.setObject(i + 2, scope.params[i]);
            try (ResultSet rs = ps.executeQuery()) {
                // A row outside the scope looks the same as a missing ticket, so the caller cannot
                // tell them apart.
                if (!rs.next()) throw new IllegalArgumentException("Ticket inexistente");
                EurekaTasksDtos.TicketDetail d = new EurekaTasksDtos.TicketDetail(); d.id = rs.getInt("EKT_Ticket_ID"); d.boardId = rs.getInt("EKT_Board_ID"); d.statusId = rs.getInt("EKT_Status_ID");
                d.sourceClientId = rs.getInt("Source_AD_Client_ID"); d.sourceOrgId = rs.getInt("Source_AD_Org_ID");
                d.code = rs.getString("TicketNo"); d.created = rs.getTimestamp("Created"); d.title = rs.getString("Title"); d.description = rs.getString("Description");
                d.descriptionFormat = rs.getString("DescriptionFormat");
                d.area = rs.getString("Area"); d.requesterRoleType = rs.getString("RequesterRoleType");
                d.important = "Y".equals(rs.getString("IsImportant")); d.urgent = "Y".equals(rs.getString("IsUrgent"));
                d.cardColor = rs.getString("CardColor"); d.assignedUserId = nullableInt(rs, "AssignedUser_ID");
                d.ownerUserId = nullableInt(rs, "OwnerUser_ID"); d.ownerName = rs.getString("OwnerName");
                d.assignedUserName = rs.getString("AssignedUserName"); d.assignedUserActive = "Y".equals(rs.getString("AssignedUserActive"));
                d.startDate = rs.getTimestamp("StartDate"); d.dueDate = rs.getTimestamp("DueDate");
                d.updated = rs.getTimestamp("Updated");
                d.requesterName = rs.getString("RequesterName"); d.requesterEmail = rs.getString("RequesterEmail");
                d.clientName = rs.getString("ClientName"); d.boardName = rs.getString("BoardName"); d.statusName = rs.getString("StatusName");
                d.read = "Y".equals(rs.getString("IsRead")); d.ticketType = rs.getString("TicketType");
                d.resolutionState = rs.getString("ResolutionState");
                // The boolean comes straight from the SQL expression; it can be false only for
                // CHAT tickets.
                d.closureConfirmed = rs.getBoolean("ClosureConfirmed");
                d.documentTableId = nullableInt(rs, "AD_Table_ID");
                d.documentRecordId = nullableInt(rs, "Record_ID");
                d.documentWindowId = nullableInt(rs, "AD_Window_ID");
                // A document reference is resolved only when the link has both a table and a
                // record; a missing window id is passed as 0.
                if (d.documentTableId != null && d.documentRecordId != null) {
                    DocumentReference document = authorizedDocumentReference(principal,
                        d.sourceClientId, d.sourceOrgId, d.documentTableId,
                        d.documentRecordId, d.documentWindowId == null ? 0 : d.documentWindowId.intValue(),
                        rs.getString("ContextTitle"));
                    // A positive window id from authorizedDocumentReference replaces the one from
                    // the link; otherwise the link's value, which may be null, is kept.
                    d.documentWindowId = document.windowId > 0 ? Integer.valueOf(document.windowId) : d.documentWindowId;
                    d.documentLabel = document.label;
                }
                return d;
            }
        } catch (SQLException e) { throw new IllegalStateException("No fue posible cargar el detalle del ticket", e); }
    }

}
