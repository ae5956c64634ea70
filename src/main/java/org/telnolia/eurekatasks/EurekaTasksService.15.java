/*
 * Provides the database and validation helpers behind Eureka Tasks tickets: board and status
 * lookups, inserts of statuses, ticket events and chat attachments, parsing of dates and message
 * bodies, permission checks, and the SQL filter that limits which tickets a principal may see.
 * Writes take a transaction name and run inside it, while lookups such as query, defaultBoard and
 * firstStatus pass null and run outside it. Boards, statuses, events and attachments are all
 * stored with AD_Client_ID and AD_Org_ID 0, and the requesting client is carried in
 * Source_AD_Client_ID. Attachments are written to disk before their database row, and each stored
 * path is collected so the files can be removed later.
 */
package org.telnolia.eurekatasks;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.telnolia.apps.form.dashboard.ABIRichText;
import org.compiere.model.MClientCustomization;
import org.compiere.util.DB;
import org.compiere.util.Env;

public final class EurekaTasksService {
    /**
     * Finds email addresses inside free text, with case ignored, so a header such as a display
     * name followed by an address in angle brackets still yields the bare address.
     */
    private static final Pattern EMAIL_ADDRESS = Pattern.compile("[A-Z0-9._%+-]+@[A-Z0-9.-]+\\.[A-Z]{2,}", Pattern.CASE_INSENSITIVE);
    /**
     * Checks the code only when it is present and differs from the previous one, so an unchanged
     * or cleared value is never looked up. The code must be an active list value of the reference
     * behind the active Type column of AD_Role.
     */
    private void validateRequesterRoleType(final String value, final String previous, final String trx) {
        final String normalized = normalizeRequesterRoleType(value); if (normalized != null && !same(normalized, normalizeRequesterRoleType(previous))) {
            final int count = DB.getSQLValue(trx, "SELECT COUNT(*) FROM AD_Ref_List l JOIN AD_Column c ON c.AD_Reference_Value_ID=l.AD_Reference_ID JOIN AD_Table d ON d.AD_Table_ID=c.AD_Table_ID WHERE d.TableName='AD_Role' AND d.IsActive='Y' AND c.ColumnName='Type' AND c.IsActive='Y' AND l.Value=? AND l.IsActive='Y'", normalized); if (count <= 0) throw new IllegalArgumentException("Tipo del solicitante inválido o inactivo");
        }
    }
    private void requireTaskConsultationsEnabled(final int clientId) {
        // Builds a fresh context holding only the given client, so the customization read belongs
        // to that client and not to the current session's client.
        final Properties configurationContext = new Properties(); Env.setContext(configurationContext, "#AD_Client_ID", clientId); if (!MClientCustomization.read(configurationContext).isTaskConsultationsEnabled()) throw new SecurityException("Las consultas Task no están habilitadas para esta compañía");
    }
    private void validateBoard(final int id, final String trx) {
        // Boards are system-level rows (client 0), and exactly one active match is required.
        if (DB.getSQLValue(trx,"SELECT COUNT(*) FROM EKT_Board WHERE EKT_Board_ID=? AND AD_Client_ID=0 AND IsActive='Y'",id)!=1) throw new IllegalArgumentException("Tablero inexistente");
    }
    private void validateStatus(final int id,final int board,final String trx) {
        // Also requires the status to belong to the given board, so a status ID from another board
        // is rejected.
        if (DB.getSQLValue(trx,"SELECT COUNT(*) FROM EKT_Status WHERE EKT_Status_ID=? AND EKT_Board_ID=? AND AD_Client_ID=0 AND IsActive='Y'",id,board)!=1) throw new IllegalArgumentException("Estado inexistente o ajeno al tablero");
    }
    private int defaultBoard() {
        // Picks the active board with the lowest SeqNo, and the lowest ID among boards with equal
        // SeqNo.
        return DB.getSQLValue(null,"SELECT EKT_Board_ID FROM EKT_Board WHERE AD_Client_ID=0 AND IsActive='Y' ORDER BY SeqNo,EKT_Board_ID LIMIT 1");
    }
    private int clientRequestBoard() {
        // The client-request board is found by its Value, CLIENT, not by position, and the lowest
        // ID wins if several match.
        final int id=DB.getSQLValue(null,"SELECT EKT_Board_ID FROM EKT_Board WHERE AD_Client_ID=0 AND Value=? AND IsActive='Y' ORDER BY EKT_Board_ID LIMIT 1","CLIENT");
        if (id<=0) throw new IllegalStateException("No existe el tablero activo de requerimientos cliente"); return id;
    }
    private int firstStatus(final int board) {
        // The first status is the active one with the lowest SeqNo, with ties broken by ID, and a
        // board with no active status is rejected.
        final int id=DB.getSQLValue(null,"SELECT EKT_Status_ID FROM EKT_Status WHERE EKT_Board_ID=? AND AD_Client_ID=0 AND IsActive='Y' ORDER BY SeqNo,EKT_Status_ID LIMIT 1",board);
        if (id<=0) throw new IllegalArgumentException("El tablero no posee estados activos"); return id;
    }
    private void insertStatus(final int board,final EurekaTasksDtos.Principal p,final String value,final String name,final String color,final int seq,final boolean closed,final String trx) throws SQLException {
        final String sql="INSERT INTO EKT_Status(EKT_Status_ID,AD_Client_ID,AD_Org_ID,EKT_Board_ID,Value,Name,Color,SeqNo,IsClosed,IsActive,Created,CreatedBy,Updated,UpdatedBy) VALUES(?,0,0,?,?,?,?,?,?,'Y',CURRENT_TIMESTAMP,?,CURRENT_TIMESTAMP,?)";
        // The ID comes from ekt_status_seq inside the same transaction, the closed flag is stored
        // as Y or N, and the principal is recorded as both creator and updater.
        try(PreparedStatement ps=DB.prepareStatement(sql,trx)){ps.setInt(1,next("ekt_status_seq",trx));ps.setInt(2,board);ps.setString(3,value);ps.setString(4,name);ps.setString(5,color);ps.setInt(6,seq);ps.setString(7,closed?"Y":"N");ps.setInt(8,p.adUserId);ps.setInt(9,p.adUserId);ps.executeUpdate();}
    }
    private void insertEvent(final EurekaTasksDtos.Principal p,final int ticket,final String type,final String oldValue,final String newValue,final String description,final String trx) throws SQLException {
        final String sql="INSERT INTO EKT_TicketEvent(EKT_TicketEvent_ID,AD_Client_ID,AD_Org_ID,EKT_Ticket_ID,EventType,OldValue,NewValue,Description,IsActive,Created,CreatedBy,Updated,UpdatedBy) VALUES(?,0,0,?,?,?,?,?,'Y',CURRENT_TIMESTAMP,?,CURRENT_TIMESTAMP,?)";
        try(PreparedStatement ps=DB.prepareStatement(sql,trx)){ps.setInt(1,next("ekt_ticketevent_seq",trx));ps.setInt(2,ticket);ps.setString(3,type);ps.setString(4,oldValue);ps.setString(5,newValue);ps.setString(6,description);ps.setInt(7,p.adUserId);ps.setInt(8,p.adUserId);ps.executeUpdate();}
    }
    private void auditChange(final EurekaTasksDtos.Principal p,final int ticket,final String type,final String oldValue,final String newValue,final String description,final String trx) throws SQLException {
        // An event is written only when the value really changed; two nulls count as equal. Both
        // values are cut to 500 characters before storage.
        if(!same(oldValue,newValue)) insertEvent(p,ticket,type,truncate(oldValue,500),truncate(newValue,500),description,trx);
    }
    private String lookupName(final String table,final String key,final int id,final String trxName) {
        // Table and key names cannot be bound as parameters, so identifier limits them to plain
        // names before they are joined into the SQL.
        final String sql="SELECT Name FROM "+identifier(table)+" WHERE "+identifier(key)+"=?";
        // When no row matches, the ID itself is returned as text, so a missing reference still
        // shows something.
        try(PreparedStatement ps=DB.prepareStatement(sql,trxName)){ps.setInt(1,id);try(ResultSet rs=ps.executeQuery()){return rs.next()?rs.getString(1):Integer.toString(id);}}
        catch(SQLException e){throw new IllegalStateException("No fue posible resolver una referencia",e);}
    }
    private int next(final String sequence,final String trx){
        return DB.getSQLValue(trx,"SELECT nextval('"+sequence+"')");
    }
    private List<Map<String,Object>> query(final String sql,final Object... params){
        final List<Map<String,Object>> rows=new ArrayList<>();
        // Parameters are bound by position starting at 1. Each row maps column labels to values,
        // and LinkedHashMap keeps the select-list order; a duplicate label keeps only the last
        // column's value.
        try(PreparedStatement ps=DB.prepareStatement(sql,null)){for(int i=0;i<params.length;i++)ps.setObject(i+1,params[i]);try(ResultSet rs=ps.executeQuery()){final int count=rs.getMetaData().getColumnCount();while(rs.next()){final Map<String,Object> row=new LinkedHashMap<>();for(int i=1;i<=count;i++)row.put(rs.getMetaData().getColumnLabel(i),rs.getObject(i));rows.add(row);}return rows;}}
        catch(SQLException e){throw new IllegalStateException("No fue posible consultar Eureka Tasks",e);}
    }
    private String supportAddress(final String environment) {
        final String sql="SELECT MailboxAddress FROM EKT_GoogleMailbox WHERE EnvironmentKey=? AND IsActive='Y' ORDER BY EKT_GoogleMailbox_ID LIMIT 1";
        // Takes the first active mailbox for the environment by ID, and treats a blank address the
        // same as no row. The IllegalStateException thrown below is not caught by the SQLException
        // handler and reaches the caller.
        try(PreparedStatement ps=DB.prepareStatement(sql,null)){ps.setString(1,environment);try(ResultSet rs=ps.executeQuery()){if(rs.next()&&!blank(rs.getString(1))) return rs.getString(1).trim();}
        throw new IllegalStateException("Falta configurar la casilla Gmail en Conexión Gmail");}catch(SQLException e){throw new IllegalStateException("No fue posible consultar EKT_GoogleMailbox",e);}
    }
    // The two shared support mailboxes stand in for each other when one of them is the configured address.
    private static boolean containsSupportAddress(final List<String> values,final String configuredAddress){if (containsAddress(values,configuredAddress)) return true; if (!"helpdesk@support.example".equalsIgnoreCase(configuredAddress)&&!"service@support.example".equalsIgnoreCase(configuredAddress)) return false; return containsAddress(values,"helpdesk@support.example")||containsAddress(values,"service@support.example");}
    /**
     * Scans every address inside each entry, so an entry holding several recipients matches if any
     * one of them equals the expected address; null lists and null entries never match.
     */
    private static boolean containsAddress(final List<String> values,final String expected){if(values==null) return false;for(final String item:values){if(item==null) continue;final Matcher matcher=EMAIL_ADDRESS.matcher(item);while(matcher.find()){if(expected.equalsIgnoreCase(matcher.group())) return true;}}return false;}
    private void insertRequestAttachments(final EurekaTasksDtos.Principal p, final int messageId, final int sourceClientId, final EurekaTasksDtos.TicketRequest request, final List<Path> savedFiles, final String trxName) throws Exception {
        // A request with no attachments stores nothing and returns before any validation runs.
        if (request.attachments == null || request.attachments.isEmpty()) return;
        EurekaTasksAttachmentPolicy.validateBatch(request.attachments);
        // A missing or non-positive document table or record becomes 0 in the storage location.
        final int tableId = positive(request.documentTableId) ? request.documentTableId.intValue() : 0;
        final int recordId = positive(request.documentRecordId) ? request.documentRecordId.intValue() : 0;
        for (final EurekaTasksDtos.AttachmentInput item : request.attachments) {
            // The whole batch is checked first, then each file again; validateAttachment may
            // replace the file name and content type, and the stored file and row use the replaced
            // values.
            validateAttachment(item);
            final String contentType = item.contentType.toLowerCase(Locale.ROOT);
            final EurekaTasksFileStorage.StoredFile stored = EurekaTasksFileStorage.store(sourceClientId, tableId, recordId, item.fileName, contentType, item.content);
            // The path is recorded as soon as the file exists, before its row is inserted, so an
            // insert failure still leaves the file listed for removal.
            savedFiles.add(stored.absolutePath);
            final String linkSql = "INSERT INTO EKT_ChatAttachment(EKT_ChatAttachment_ID,AD_Client_ID,AD_Org_ID,EKT_ChatMessage_ID,FileName,ContentType,FileSize,RelativePath,IsActive,Created,CreatedBy,Updated,UpdatedBy) VALUES(nextval('ekt_chatattachment_seq'),0,0,?,?,?,?,?,'Y',CURRENT_TIMESTAMP,?,CURRENT_TIMESTAMP,?)";
            try (PreparedStatement ps = DB.prepareStatement(linkSql, trxName)) {
                // FileSize is the byte length of the content, and the file name is cut to 255
                // characters.
                ps.setInt(1, messageId); ps.setString(2, truncate(item.fileName, 255)); ps.setString(3, contentType); ps.setInt(4, item.content.length); ps.setString(5, stored.relativePath); ps.setInt(6, p.adUserId); ps.setInt(7, p.adUserId); ps.executeUpdate();
            }
        }
    }
    private static void validateAttachment(final EurekaTasksDtos.AttachmentInput attachment){
        if(attachment==null) throw new IllegalArgumentException("Falta el archivo adjunto");
        // Writes the policy's checked file name and content type back into the input object, so
        // later steps see the checked values.
        final EurekaTasksAttachmentPolicy.ValidatedAttachment validated=EurekaTasksAttachmentPolicy.validateUpload(attachment.fileName,attachment.contentType,attachment.content);
        attachment.fileName=validated.fileName;attachment.contentType=validated.contentType;
    }
    private static void deleteFiles(final List<Path> files,final Throwable failure)
    {for(final Path file:files){try{Files.deleteIfExists(file);}catch(final Exception cleanupFailure){failure.addSuppressed(cleanupFailure);}}}
    private static void validateTicketRequest(final EurekaTasksDtos.TicketRequest request){
        if (request==null||blank(request.title)) throw new IllegalArgumentException("El título es obligatorio");
    }
    public static String normalizeBody(final String value,final String bodyFormat){
        // Only HTML bodies are sanitized; TEXT and BASIC_MARKDOWN are only trimmed, and a null
        // value becomes an empty string.
        final String format=normalizeBodyFormat(bodyFormat);
        final String body=value==null?"":value.trim();
        if(!"HTML".equals(format)) return body;
        final String safe=ABIRichText.sanitize(body);
        return safe==null?"":safe;
    }
    private static String normalizeBodyFormat(final String value){
        // A blank format defaults to TEXT; other values are compared in upper case, so "html" is
        // accepted as HTML.
        final String format=blank(value)?"TEXT":value.trim().toUpperCase(Locale.ROOT);
        if(!"TEXT".equals(format)&&!"BASIC_MARKDOWN".equals(format)&&!"HTML".equals(format))
            throw new IllegalArgumentException("Formato de mensaje inválido");
        return format;
    }
    /**
     * A date-only value such as 2024-03-05 becomes local midnight; a value with a zone such as
     * 2024-03-05T10:00:00Z is read as an instant; one without a zone is read as a local date-time.
     * Anything else fails.
     */
    private static Timestamp parseTimestamp(final String value)
    {if(blank(value)) return null;if(value.matches("[0-9]{4}-[0-9]{2}-[0-9]{2}")) return Timestamp.valueOf(LocalDate.parse(value).atStartOfDay());try{return Timestamp.from(Instant.parse(value));}catch(final DateTimeParseException instantFailure){try{return Timestamp.valueOf(LocalDateTime.parse(value));}catch(final DateTimeParseException dateTimeFailure){throw new IllegalArgumentException("La fecha debe usar ISO-8601");}}}
    private static void validateCommitmentRange(final Timestamp start,final Timestamp due){
        // Only calendar dates are compared, so a start later in the day than the due time on the
        // same date is allowed; a start with no due date is always rejected.
        if(start!=null&&(due==null||start.toLocalDateTime().toLocalDate().isAfter(due.toLocalDateTime().toLocalDate())))
            throw new IllegalArgumentException("El inicio del compromiso debe ser anterior o igual al vencimiento");
    }
    /**
     * Null, zero and negative values are all stored as SQL NULL, so 0 never reaches the database
     * as a reference.
     */
    private static void setNullableInt(final PreparedStatement ps,final int index,final Integer value) throws SQLException{if(!positive(value)) ps.setNull(index,Types.NUMERIC);else ps.setInt(index,value);}
    private static boolean positive(final Integer value){return value!=null&&value.intValue()>0;}
    /**
     * Trims the value and requires exactly one character; a blank value means no role type and
     * returns null.
     */
    private static String normalizeRequesterRoleType(final String value){if(blank(value))return null;final String normalized=value.trim();if(normalized.length()!=1)throw new IllegalArgumentException("El tipo del solicitante debe ser un código de un carácter");return normalized;}
    private static String join(final List<String> values){return values==null?null:String.join(",",values);}
    private static void requirePrincipal(final EurekaTasksDtos.Principal principal){if(!EurekaTasksSecurity.isValidPrincipal(principal))throw new SecurityException("La sesión no posee un usuario y rol activos asignados para Eureka Tasks.");}
    private static void requireSupport(final EurekaTasksDtos.Principal p){requirePrincipal(p);if(!p.isSupport())throw new SecurityException("Sólo el equipo de soporte puede realizar esta acción");}
    private static void requireAdmin(final EurekaTasksDtos.Principal p){requirePrincipal(p);if(!p.isAdmin())throw new SecurityException("Sólo los administradores de Eureka Tasks pueden modificar tickets");}
    /**
     * getInt returns 0 for SQL NULL, so wasNull is needed to tell a stored 0 from a missing value.
     */
    private static Integer nullableInt(final ResultSet rs,final String column) throws SQLException{final int value=rs.getInt(column);return rs.wasNull()?null:Integer.valueOf(value);}
    private static boolean same(final Object a,final Object b){return a==null?b==null:a.equals(b);}
    private static String string(final Object value){return value==null?null:String.valueOf(value);}
    private static boolean blank(final String text){return text==null||text.trim().isEmpty();}
    /**
     * For example, a 600-character text with max 500 keeps its first 500 characters; null and
     * shorter texts are returned as they are.
     */
    private static String truncate(final String text,final int max){return text!=null&&text.length()>max?text.substring(0,max):text;}
    /**
     * Accepts a letter followed by letters, digits or underscores, so text with spaces, quotes or
     * dots is rejected before it is joined into SQL.
     */
    private static String identifier(final String text){if(text!=null&&text.matches("[A-Za-z][A-Za-z0-9_]*"))return text;throw new IllegalArgumentException("Identificador de documento inválido");}
    static AccessScope ticketScope(final EurekaTasksDtos.Principal p, final String alias) {
        final String safeAlias=identifier(alias);
        // Principals who may view all clients get a filter that matches every ticket and takes no
        // parameters.
        if(p.canViewAllClients) return new AccessScope("1=1",new Object[0]);
        // With an organization set, tickets of organization 0 stay visible together with that
        // organization's own tickets.
        final String orgScope = p.sourceOrgId > 0 ? " AND " + safeAlias + ".Source_AD_Org_ID IN (0,?)" : "";
        final List<Object> params = new ArrayList<>(); params.add(Integer.valueOf(p.sourceClientId)); if (p.sourceOrgId > 0) params.add(Integer.valueOf(p.sourceOrgId));
        // Group values 0 and 1 see every ticket of their client and organization with no further
        // condition.
        if("0".equals(p.groupValue)||"1".equals(p.groupValue)) return new AccessScope(safeAlias+".Source_AD_Client_ID=?"+orgScope,params.toArray());
        // With no group, chat tickets from the chat channel, including those with no channel, are
        // limited to ones the user created; other tickets stay visible. For user 100 in client 11
        // without an organization the parameters are 11 and 100.
        if(blank(p.groupValue)) { params.add(Integer.valueOf(p.adUserId)); return new AccessScope(safeAlias+".Source_AD_Client_ID=?"+orgScope+" AND ("+safeAlias+".TicketType<>'CHAT' OR COALESCE("+safeAlias+".OriginChannel,'CHAT')<>'CHAT' OR "+safeAlias+".CreatedBy=?)",params.toArray()); }
        // With a named group, chat-channel chat tickets are limited to those whose origin group
        // matches, and a null origin group matches a null group value.
        params.add(p.groupValue); return new AccessScope(safeAlias+".Source_AD_Client_ID=?"+orgScope+" AND ("+safeAlias+".TicketType<>'CHAT' OR COALESCE("+safeAlias+".OriginChannel,'CHAT')<>'CHAT' OR COALESCE("+safeAlias+".OriginGroupValue,'')=COALESCE(?,''))",params.toArray());
    }
    /**
     * Appends the second array after the first, so a scope's parameters can be followed by a
     * query's own; for example, {11} and {5} give {11, 5}.
     */
    private static Object[] concat(Object[] first,Object... second){Object[] values=new Object[first.length+second.length];System.arraycopy(first,0,values,0,first.length);System.arraycopy(second,0,values,first.length,second.length);return values;}
    /**
     * Holds a WHERE fragment and the values for its placeholders in the order the placeholders
     * appear.
     */
    static final class AccessScope{final String sql;final Object[] params;AccessScope(final String sql,final Object[] params){this.sql=sql;this.params=params;}}
    private static final class CompletionState{final String ticketType;final String resolutionState;final int boardId;final Timestamp updated;CompletionState(final String ticketType,final String resolutionState,final int boardId,final Timestamp updated){this.ticketType=ticketType;this.resolutionState=resolutionState;this.boardId=boardId;this.updated=updated;}}
    private static final class ExistingChatMessage{final int id; final String body; ExistingChatMessage(final int id,final String body){this.id=id;this.body=body;}}
}
