/*
 * Serves a ticket's conversation to an authenticated principal and records a few side effects.
 * Public readers first call requirePrincipal and then validateTicketAccess, and only then query;
 * listRequestConversationMessages also re-applies the ticket scope inside its own SQL. The
 * conversation readers merge chat rows, Gmail rows, sent drafts and the ticket description into
 * one timeline keyed by a prefixed text key and ordered by creation time, so it can be paged with
 * a (created, key) cursor. Attachment readers load files from storage and flag any row whose file
 * cannot be read as MISSING. The remaining writers claim a chat ticket for its first human
 * consultant and store PIA messages.
 */
package org.telnolia.eurekatasks;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.logging.Level;
import org.compiere.util.CLogger;
import org.compiere.util.DB;

public final class EurekaTasksService {
  private static final CLogger LOG = CLogger.getCLogger(EurekaTasksService.class);
  /**
   * Only support principals take part. All conditions sit in the UPDATE's own WHERE, so the check
   * and the claim are one statement, and once a call sets OwnerUser_ID, later calls match no row.
   * The count must be exactly 1 active, non-AI EUREKA message, so the reply being answered must
   * already be inserted in trxName. For example, with one human reply the ticket is claimed; with
   * a second reply the count is 2 and nothing changes.
   */
  private void assignFirstHumanConsultant(EurekaTasksDtos.Principal principal,int ticketId,String trxName){if(!principal.isSupport())return;
    int changed=DB.executeUpdateEx("UPDATE adempiere.EKT_Ticket t SET OwnerUser_ID=?,AssignedUser_ID=?,Updated=CURRENT_TIMESTAMP,UpdatedBy=? WHERE t.EKT_Ticket_ID=? AND t.TicketType='CHAT' AND t.IsActive='Y' AND t.OwnerUser_ID IS NULL AND t.AssignedUser_ID IS NULL AND (SELECT COUNT(*) FROM adempiere.EKT_Conversation c JOIN adempiere.EKT_ChatMessage m USING(EKT_Conversation_ID) WHERE c.EKT_Ticket_ID=t.EKT_Ticket_ID AND c.IsActive='Y' AND m.IsActive='Y' AND m.AuthorSide='EUREKA' AND COALESCE(m.IsAI,'N')='N')=1",new Object[]{principal.adUserId,principal.adUserId,principal.adUserId,ticketId},trxName);
    // Only a successful claim adds the technician row and the audit event. ON CONFLICT DO NOTHING
    // makes an existing technician row harmless. The checked SQLException is rethrown unchecked so
    // the failure still reaches the caller that owns trxName.
    if(changed!=1)return;DB.executeUpdateEx("INSERT INTO adempiere.EKT_TaskTechnician(EKT_Ticket_ID,AD_User_ID) VALUES(?,?) ON CONFLICT DO NOTHING",new Object[]{ticketId,principal.adUserId},trxName);try{insertEvent(principal,ticketId,"TEAM_CHANGED",null,Integer.toString(principal.adUserId),"Asignado automáticamente con la primera respuesta del consultor",trxName);}catch(SQLException failure){throw new IllegalStateException("No fue posible auditar la asignación inicial",failure);}}
  /**
   * Incremental chat polling returns only rows whose id is greater than afterMessageId, in
   * ascending order. For example, 120 yields message 121 onward, and 0 yields every active
   * message.
   */
  public List<Map<String,Object>> listChatMessages(EurekaTasksDtos.Principal principal,int ticketId,int afterMessageId){requirePrincipal(principal);validateTicketAccess(principal,ticketId,null);
    return query("SELECT m.EKT_ChatMessage_ID AS id,m.AuthorName AS author,m.AuthorSide AS side,m.BodyText AS body,COALESCE(m.BodyFormat,'TEXT') AS bodyformat,m.Created AS created FROM EKT_ChatMessage m JOIN EKT_Conversation c ON c.EKT_Conversation_ID=m.EKT_Conversation_ID WHERE c.EKT_Ticket_ID=? AND m.EKT_ChatMessage_ID>? AND m.IsActive='Y' ORDER BY m.EKT_ChatMessage_ID",ticketId,afterMessageId);}
  /**
   * Returns the whole merged timeline, oldest first, with no cursor and no limit.
   */
  public List<Map<String,Object>> listConversationMessages(EurekaTasksDtos.Principal principal,int ticketId){requirePrincipal(principal);validateTicketAccess(principal,ticketId,null);
    return queryConversationMessages(ticketId,null,null,false,0,false);}
  /**
   * The limit is clamped to 1..200, so 0 or -5 become 1 and 500 becomes 200. With no cursor the
   * newest page is returned; with a cursor, the page strictly older than it.
   */
  public List<Map<String,Object>> listRecentConversationMessages(EurekaTasksDtos.Principal principal,int ticketId,Timestamp beforeCreated,String beforeKey,int limit){requirePrincipal(principal);validateTicketAccess(principal,ticketId,null);validateConversationCursor(beforeCreated,beforeKey);int boundedLimit=Math.max(1,Math.min(200,limit));
    return queryConversationMessages(ticketId,beforeCreated,beforeKey,true,boundedLimit,false);}
  /**
   * The cursor here is inclusive and ascending with no limit, so the message at the cursor is
   * itself returned again.
   */
  public List<Map<String,Object>> listConversationMessagesSince(EurekaTasksDtos.Principal principal,int ticketId,Timestamp fromCreated,String fromKey){requirePrincipal(principal);validateTicketAccess(principal,ticketId,null);validateConversationCursor(fromCreated,fromKey);
    return queryConversationMessages(ticketId,fromCreated,fromKey,false,0,true);}
  /**
   * The description becomes a TICKET- pseudo-message only while no active chat or mail message
   * exists in an active conversation. Incoming mail is shown as the CLIENT side, named by its
   * sender or 'Cliente'. Ordering by created and then messagekey gives a total order. Because
   * messagekey is text, ties compare lexically, so 'CHAT-9' sorts after 'CHAT-10'; the ORDER BY
   * and the cursor test use the same comparison, so pages neither skip nor repeat rows.
   */
  private List<Map<String,Object>> queryConversationMessages(int ticketId,Timestamp cursorCreated,String cursorKey,boolean descending,int limit,boolean inclusive){String sql="SELECT x.messagekey,x.id,x.chatmessageid,x.author,x.side,x.body,x.bodyformat,x.created FROM ("
        + "SELECT 'CHAT-'||m.EKT_ChatMessage_ID AS messagekey,m.EKT_ChatMessage_ID AS id,m.EKT_ChatMessage_ID AS chatmessageid,m.AuthorName AS author,m.AuthorSide AS side,m.BodyText AS body,COALESCE(m.BodyFormat,'TEXT') AS bodyformat,m.Created AS created FROM EKT_ChatMessage m JOIN EKT_Conversation c ON c.EKT_Conversation_ID=m.EKT_Conversation_ID WHERE c.EKT_Ticket_ID=? AND c.IsActive='Y' AND m.IsActive='Y'"
        + " UNION ALL SELECT 'MAIL-'||g.EKT_GmailMessage_ID,g.EKT_GmailMessage_ID,NULL,CASE WHEN g.Direction='IN' THEN COALESCE(NULLIF(g.FromAddress,''),'Cliente') ELSE 'Eureka' END,CASE WHEN g.Direction='IN' THEN 'CLIENT' ELSE 'EUREKA' END,g.BodyText,'TEXT',COALESCE(g.MessageDate,g.Created) FROM EKT_GmailMessage g JOIN EKT_Conversation c ON c.EKT_Conversation_ID=g.EKT_Conversation_ID WHERE c.EKT_Ticket_ID=? AND c.IsActive='Y' AND g.IsActive='Y'"
        + " UNION ALL SELECT 'TICKET-'||t.EKT_Ticket_ID,t.EKT_Ticket_ID,NULL,COALESCE(NULLIF(t.RequesterName,''),'Solicitante'),'CLIENT',t.Description,COALESCE(t.DescriptionFormat,'TEXT'),t.Created FROM EKT_Ticket t WHERE t.EKT_Ticket_ID=? AND NULLIF(BTRIM(t.Description),'') IS NOT NULL AND NOT EXISTS(SELECT 1 FROM EKT_Conversation c LEFT JOIN EKT_ChatMessage m ON m.EKT_Conversation_ID=c.EKT_Conversation_ID AND m.IsActive='Y' LEFT JOIN EKT_GmailMessage g ON g.EKT_Conversation_ID=c.EKT_Conversation_ID AND g.IsActive='Y' WHERE c.EKT_Ticket_ID=t.EKT_Ticket_ID AND c.IsActive='Y' AND (m.EKT_ChatMessage_ID IS NOT NULL OR g.EKT_GmailMessage_ID IS NOT NULL))"
        + ") x";
    // The three ticketId values fill the three union placeholders in order, and the cursor values
    // follow them. Descending pages use strict less-than, and since queries use >= from the
    // cursor. A descending page is reversed before returning. For example, with 500 messages and
    // limit 50, the newest 50 are fetched newest-first and returned oldest-first, and the first
    // row's created and key become the next cursor.
    List<Object> params=new ArrayList<>();params.add(ticketId);params.add(ticketId);params.add(ticketId);if(cursorCreated!=null){sql+=inclusive?" WHERE (x.created>? OR (x.created=? AND x.messagekey>=?))":" WHERE (x.created<? OR (x.created=? AND x.messagekey<?))";params.add(cursorCreated);params.add(cursorCreated);params.add(cursorKey);}sql+=" ORDER BY x.created"+(descending?" DESC":" ASC")+",x.messagekey"+(descending?" DESC":" ASC");if(limit>0)sql+=" LIMIT "+Integer.toString(limit);List<Map<String,Object>> rows=query(sql,params.toArray());if(descending)java.util.Collections.reverse(rows);return rows;}
  /**
   * Java reads this as (created==null)!=(key==null), so it throws when exactly one half of the
   * cursor is present. A present key must also be non-blank.
   */
  private static void validateConversationCursor(Timestamp created,String key){if(created==null!=(key==null))throw new IllegalArgumentException("El cursor de conversación debe incluir fecha y clave juntos");if(key!=null&&blank(key))throw new IllegalArgumentException("La clave del cursor de conversación no puede estar vacía");}
  /**
   * The authorized CTE returns the ticket only if it is active, has AD_Client_ID 0 and passes the
   * scope filter; otherwise every branch joins to nothing and the result is empty. Bind values are
   * the ticketId followed by scope.params, so the displayNameSql fragments must add no
   * placeholders. The description, or the title if it is empty, appears unless an initial
   * REQUEST/CHAT message repeats it with the same Created, CreatedBy and body. Only outbound mail
   * is included, HTML preferred. A SENT draft shows only until an outbound Gmail row with its
   * MessageID exists, so each sent reply appears once.
   */
  public List<Map<String,Object>> listRequestConversationMessages(EurekaTasksDtos.Principal principal,int ticketId){requirePrincipal(principal);validateTicketAccess(principal,ticketId,null);AccessScope scope=ticketScope(principal,"t");String sql="WITH authorized AS (SELECT t.* FROM EKT_Ticket t WHERE t.EKT_Ticket_ID=? AND t.AD_Client_ID=0 AND t.IsActive='Y' AND "+scope.sql+"),messages AS ("
        + "SELECT 'TICKET-'||t.EKT_Ticket_ID AS messagekey,t.EKT_Ticket_ID AS id,NULL::numeric AS chatmessageid,COALESCE(NULLIF(BTRIM(ru.PrintName),''),NULLIF(t.RequesterName,''),ru.Name,'Solicitante') AS author,'CLIENT' AS side,COALESCE(NULLIF(t.Description,''),t.Title) AS body,COALESCE(t.DescriptionFormat,'TEXT') AS bodyformat,t.Created AS created FROM authorized t LEFT JOIN AD_User ru ON ru.AD_User_ID=t.RequesterUser_ID WHERE NOT EXISTS(SELECT 1 FROM EKT_Conversation initial_channel JOIN EKT_ChatMessage initial_message ON initial_message.EKT_Conversation_ID=initial_channel.EKT_Conversation_ID WHERE initial_channel.EKT_Ticket_ID=t.EKT_Ticket_ID AND initial_channel.Channel IN ('REQUEST','CHAT') AND initial_channel.IsActive='Y' AND initial_message.IsActive='Y' AND initial_message.Created=t.Created AND initial_message.CreatedBy=t.CreatedBy AND initial_message.BodyText=COALESCE(NULLIF(t.Description,''),t.Title))"
        + " UNION ALL "
        + "SELECT 'CHAT-'||m.EKT_ChatMessage_ID,m.EKT_ChatMessage_ID,m.EKT_ChatMessage_ID,COALESCE("+EurekaTasksDisplayNameService.displayNameSql("u")+",m.AuthorName),m.AuthorSide,m.BodyText,COALESCE(m.BodyFormat,'TEXT'),m.Created FROM EKT_ChatMessage m JOIN EKT_Conversation c ON c.EKT_Conversation_ID=m.EKT_Conversation_ID JOIN authorized t ON t.EKT_Ticket_ID=c.EKT_Ticket_ID LEFT JOIN AD_User u ON u.AD_User_ID=m.Author_AD_User_ID WHERE c.IsActive='Y' AND m.IsActive='Y'"
        + " UNION ALL "
        + "SELECT 'MAIL-'||g.EKT_GmailMessage_ID,g.EKT_GmailMessage_ID,NULL,COALESCE("+EurekaTasksDisplayNameService.displayNameSql("u")+",'Eureka'),'EUREKA',COALESCE(NULLIF(g.BodyHtml,''),g.BodyText),CASE WHEN NULLIF(g.BodyHtml,'') IS NOT NULL THEN 'HTML' ELSE 'TEXT' END,COALESCE(g.MessageDate,g.Created) FROM EKT_GmailMessage g JOIN EKT_Conversation c ON c.EKT_Conversation_ID=g.EKT_Conversation_ID JOIN authorized t ON t.EKT_Ticket_ID=c.EKT_Ticket_ID LEFT JOIN AD_User u ON u.AD_User_ID=g.CreatedBy WHERE c.IsActive='Y' AND g.IsActive='Y' AND g.Direction='OUT'"
        + " UNION ALL "
        + "SELECT 'DRAFT-'||d.EKT_TaskDraft_ID,d.EKT_TaskDraft_ID,NULL,COALESCE("+EurekaTasksDisplayNameService.displayNameSql("u")+",'Eureka'),'EUREKA',d.BodyHTML,'HTML',COALESCE(d.SentAt,d.Updated) FROM EKT_TaskDraft d JOIN authorized t ON t.EKT_Ticket_ID=d.EKT_Ticket_ID LEFT JOIN AD_User u ON u.AD_User_ID=d.UpdatedBy WHERE d.Status='SENT' AND NOT EXISTS(SELECT 1 FROM EKT_GmailMessage g JOIN EKT_Conversation c ON c.EKT_Conversation_ID=g.EKT_Conversation_ID WHERE c.EKT_Ticket_ID=d.EKT_Ticket_ID AND c.IsActive='Y' AND g.IsActive='Y' AND g.Direction='OUT' AND g.GmailMessageId=d.MessageID)"
        + ") SELECT * FROM messages ORDER BY created,messagekey";return query(sql,concat(new Object[]{ticketId},scope.params));}
  /**
   * Drafts take the negated draft id, so draft 7 appears as -7 and cannot clash with a Gmail id; a
   * negative id marks a draft row. Drafts get their recipient from the ticket's RequesterEmail and
   * take the Eureka sender label. The two ticketId arguments fill the two union placeholders.
   */
  public List<Map<String,Object>> listMailMessages(EurekaTasksDtos.Principal principal,int ticketId){requirePrincipal(principal);validateTicketAccess(principal,ticketId,null);
    return query("SELECT mail.* FROM (SELECT g.EKT_GmailMessage_ID AS id,g.GmailMessageId AS gmailmessageid,g.GmailThreadId AS gmailthreadid,g.Direction AS direction,g.FromAddress AS fromaddress,g.ToAddress AS toaddress,g.CcAddress AS ccaddress,g.Subject AS subject,g.BodyText AS bodytext,g.BodyHtml AS bodyhtml,COALESCE(g.BodyFormat,'TEXT') AS bodyformat,COALESCE(g.SourceState,'AVAILABLE') AS sourcestate,COALESCE(g.MessageDate,g.Created) AS created FROM EKT_GmailMessage g JOIN EKT_Conversation c ON c.EKT_Conversation_ID=g.EKT_Conversation_ID WHERE c.EKT_Ticket_ID=? AND c.IsActive='Y' AND g.IsActive='Y' UNION ALL SELECT -d.EKT_TaskDraft_ID,NULL,NULL,'OUT','Eureka',t.RequesterEmail,NULL,d.Subject,NULL,d.BodyHTML,'HTML','AVAILABLE',COALESCE(d.SentAt,d.Updated) FROM EKT_TaskDraft d JOIN EKT_Ticket t ON t.EKT_Ticket_ID=d.EKT_Ticket_ID WHERE d.EKT_Ticket_ID=? AND d.Status='SENT' AND NOT EXISTS(SELECT 1 FROM EKT_GmailMessage g JOIN EKT_Conversation c ON c.EKT_Conversation_ID=g.EKT_Conversation_ID WHERE c.EKT_Ticket_ID=d.EKT_Ticket_ID AND g.GmailMessageId=d.MessageID AND g.IsActive='Y')) mail ORDER BY mail.created,mail.id",ticketId,ticketId);}
  /**
   * This is for support principals only. Exactly one active matching Gmail row in an active
   * conversation of the ticket must exist; zero rows or duplicates both raise SecurityException.
   */
  public void validateGmailOriginalAccess(EurekaTasksDtos.Principal principal,int ticketId,String gmailMessageId){requireSupport(principal);if(ticketId<=0||blank(gmailMessageId))throw new IllegalArgumentException("El correo original es obligatorio");validateTicketAccess(principal,ticketId,null);int count=DB.getSQLValue(null,"SELECT COUNT(*) FROM EKT_GmailMessage g JOIN EKT_Conversation c ON c.EKT_Conversation_ID=g.EKT_Conversation_ID WHERE c.EKT_Ticket_ID=? AND c.IsActive='Y' AND g.GmailMessageId=? AND g.IsActive='Y'",ticketId,gmailMessageId);if(count!=1)throw new SecurityException("El correo original no pertenece al requerimiento");}

  /**
   * The joins accept an attachment only if its message belongs to the given ticket. gmailMessageId
   * here is the internal numeric row id, not the Gmail id string. sourceclientid selects the
   * storage root used by EurekaTasksFileStorage.resolve.
   */
  public List<Map<String,Object>> listMailAttachments(EurekaTasksDtos.Principal principal,int ticketId,int gmailMessageId){requirePrincipal(principal);validateTicketAccess(principal,ticketId,null);List<Map<String,Object>> rows=query("SELECT a.EKT_GmailAttachment_ID AS id,a.OriginalPartKey AS originalpartkey,a.ContentID AS contentid,a.Disposition AS disposition,a.FileName AS filename,a.ContentType AS contenttype,a.FileSize AS filesize,a.RelativePath AS relativepath,a.RetrievalStatus AS retrievalstatus,a.LastError AS lasterror,t.Source_AD_Client_ID AS sourceclientid FROM EKT_GmailAttachment a JOIN EKT_GmailMessage g ON g.EKT_GmailMessage_ID=a.EKT_GmailMessage_ID JOIN EKT_Conversation c ON c.EKT_Conversation_ID=g.EKT_Conversation_ID JOIN EKT_Ticket t ON t.EKT_Ticket_ID=c.EKT_Ticket_ID WHERE a.EKT_GmailMessage_ID=? AND t.EKT_Ticket_ID=? AND a.IsActive='Y' ORDER BY a.EKT_GmailAttachment_ID",gmailMessageId,ticketId);
    // Inline preview images with a content id get their bytes embedded; a file that can no
    // longer be read is marked as missing.
    for(Map<String,Object>row:rows){
      // All other rows, such as non-images, attachments without a content id, or ones already
      // MISSING, are returned without content.
      if("AVAILABLE".equals(string(row.get("retrievalstatus")))&&!blank(string(row.get("contentid")))&&isPreviewImage(string(row.get("contenttype")))){
        try{
          Path file=EurekaTasksFileStorage.resolve(number(row.get("sourceclientid")),string(row.get("relativepath")));
          // usableMailAttachmentFile also rejects files over 25 MiB (26214400 bytes), and that
          // rejection takes the same MISSING path.
          if(!usableMailAttachmentFile(file))throw new IllegalStateException("Archivo ausente o inválido");
          row.put("content",Files.readAllBytes(file));
        }catch(Exception error){
          // The returned row is updated in memory so the response shows the new status without a
          // reread.
          row.put("retrievalstatus","MISSING");row.put("lasterror","El archivo original ya no está disponible");
          // Guarding on RetrievalStatus='AVAILABLE' keeps repeat failures from rewriting the row.
          // The null transaction name runs this update outside any caller transaction. The loop
          // then carries on, so one bad file does not fail the whole list.
          DB.executeUpdateEx("UPDATE EKT_GmailAttachment SET RetrievalStatus='MISSING',LastError='El archivo original ya no está disponible',Updated=CURRENT_TIMESTAMP,UpdatedBy=? WHERE EKT_GmailAttachment_ID=? AND RetrievalStatus='AVAILABLE'",new Object[]{principal.adUserId,number(row.get("id"))},null);
          LOG.log(Level.WARNING,"No fue posible leer imagen inline Gmail "+number(row.get("id")),error);
        }
      }
    }
    return rows;}
  /**
   * No row, because the attachment belongs to another ticket or is inactive, is reported as
   * SecurityException. A status other than AVAILABLE fails before storage is touched.
   */
  public Map<String,Object> getMailAttachment(EurekaTasksDtos.Principal principal,int ticketId,int attachmentId){requirePrincipal(principal);validateTicketAccess(principal,ticketId,null);List<Map<String,Object>> rows=query("SELECT a.EKT_GmailAttachment_ID AS id,a.FileName AS filename,a.ContentType AS contenttype,a.FileSize AS filesize,a.RelativePath AS relativepath,a.RetrievalStatus AS retrievalstatus,t.Source_AD_Client_ID AS sourceclientid FROM EKT_GmailAttachment a JOIN EKT_GmailMessage g ON g.EKT_GmailMessage_ID=a.EKT_GmailMessage_ID JOIN EKT_Conversation c ON c.EKT_Conversation_ID=g.EKT_Conversation_ID JOIN EKT_Ticket t ON t.EKT_Ticket_ID=c.EKT_Ticket_ID WHERE a.EKT_GmailAttachment_ID=? AND t.EKT_Ticket_ID=? AND a.IsActive='Y'",attachmentId,ticketId);if(rows.isEmpty())throw new SecurityException("El adjunto no pertenece al requerimiento");
    // Every failure inside the try, including the explicit IllegalStateException, marks the row
    // MISSING and is rethrown wrapped, so the caller never gets a partial row.
    Map<String,Object>row=rows.get(0);if(!"AVAILABLE".equals(string(row.get("retrievalstatus"))))throw new IllegalStateException("El archivo original no está disponible");try{Path file=EurekaTasksFileStorage.resolve(number(row.get("sourceclientid")),string(row.get("relativepath")));if(!usableMailAttachmentFile(file))throw new IllegalStateException("Archivo ausente o inválido");row.put("content",Files.readAllBytes(file));return row;}catch(Exception error){DB.executeUpdateEx("UPDATE EKT_GmailAttachment SET RetrievalStatus='MISSING',LastError='El archivo original ya no está disponible',Updated=CURRENT_TIMESTAMP,UpdatedBy=? WHERE EKT_GmailAttachment_ID=? AND RetrievalStatus='AVAILABLE'",new Object[]{principal.adUserId,attachmentId},null);throw new IllegalStateException("No fue posible recuperar el archivo original",error);}}
  /**
   * The match is exact and case-insensitive, so a value with parameters such as "image/png;
   * name=a" does not count, and null counts as "".
   */
  private static boolean isPreviewImage(String contentType){String mime=contentType==null?"":contentType.toLowerCase(java.util.Locale.ROOT);return mime.equals("image/png")||mime.equals("image/jpeg")||mime.equals("image/gif")||mime.equals("image/webp");}
  /**
   * Null, a non-regular file, any I/O error, or a size above 26214400 bytes (25 × 1024 × 1024)
   * gives false; exactly 26214400 is accepted.
   */
  static boolean usableMailAttachmentFile(Path file){try{return file!=null&&Files.isRegularFile(file)&&Files.size(file)<=26214400L;}catch(Exception error){return false;}}
  /**
   * The principal comes from the current security context, not from an argument. The same
   * fiveMinuteForMessageId fills two arguments of persistPiaMessage.
   */
  public int addPiaMessage(int ticketId,String body,Integer fiveMinuteForMessageId){EurekaTasksDtos.Principal principal=EurekaTasksSecurity.resolveCurrentPrincipal();
    requirePrincipal(principal);validateTicketAccess(principal,ticketId,null);return persistPiaMessage(ticketId,body,null,fiveMinuteForMessageId,fiveMinuteForMessageId,false,false);}
  /**
   * The principal captured earlier must be session-bound and still match the current one on user,
   * role, client and org; any change raises SecurityException before writing. Access is then
   * checked against the current principal, and expectedClientMessageId must be positive.
   */
  public int addSessionPiaMessageIfPending(EurekaTasksDtos.Principal expected,int ticketId,int expectedClientMessageId,String body){requirePrincipal(expected);if(!expected.sessionBound)throw new SecurityException("La respuesta automática requiere una sesión interactiva vigente");if(expectedClientMessageId<=0)throw new IllegalArgumentException("El episodio cliente esperado es obligatorio");EurekaTasksDtos.Principal current=EurekaTasksSecurity.resolveCurrentPrincipal();requirePrincipal(current);if(current.adUserId!=expected.adUserId||current.adRoleId!=expected.adRoleId||current.clientId!=expected.clientId||current.orgId!=expected.orgId)throw new SecurityException("La sesión o el rol cambió antes de registrar la respuesta automática");validateTicketAccess(current,ticketId,null);return persistPiaMessage(ticketId,body,null,null,expectedClientMessageId,true,true);}

  /**
   * A SQL filter fragment paired with its bind values. The values must be appended right after any
   * placeholders that come before the fragment, as listRequestConversationMessages does after its
   * ticketId.
   */
  static final class AccessScope { final String sql; final Object[] params; AccessScope(String sql,Object[] params){this.sql=sql;this.params=params;} }
}
