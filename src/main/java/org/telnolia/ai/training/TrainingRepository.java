/*
 * Loads training guides, their ordered steps and the training catalog from system-client rows
 * (AD_Client_ID=0), and records learner sessions, events and progress. Every guide loader runs its
 * query and then readGuide, which requires a header row and at least one active step and throws
 * IllegalStateException with a user-facing message otherwise. Those exceptions are rethrown
 * unchanged, while any other failure is wrapped under a generic message. A session row is created
 * by start, and every later write matches the session id together with client and user, so a call
 * with another client or user changes nothing.
 */
package org.telnolia.ai.training;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import org.telnolia.ai.AssistantSecurity;
import org.compiere.model.MOrder;
import org.compiere.util.DB;
import org.compiere.util.Env;

public final class TrainingRepository
{
    /**
     * SQL fragment appended after a guide filter that aliases the guide table as g. It drops the
     * guide when any active, unpublished system catalog node is either g's own catalog node or a
     * node pointing at g, so unpublishing a catalog entry also hides its guide from the published
     * loaders.
     */
    private static final String AVAILABLE_CATALOG_GUIDE =
            " AND NOT EXISTS (SELECT 1 FROM AJ_AI_TrainingCatalogNode n"
                    + " WHERE n.AD_Client_ID=0 AND n.IsActive='Y' AND n.IsPublished='N'"
                    + " AND (n.AJ_AI_TrainingCatalogNode_ID=g.AJ_AI_TrainingCatalogNode_ID"
                    + " OR n.AJ_AI_TrainingGuide_ID=g.AJ_AI_TrainingGuide_ID))";

    public TrainingGuide load()
    {
        // Same rules as loadByValue: only the newest published, catalog-available version of this
        // Value is returned.
        return loadByValue("SALES_ORDER_BASIC");
    }

    public TrainingGuide load(int id)
    {
        return loadById(id);
    }

    public TrainingGuide loadVersion(int id)
    {
        // Skips the IsPublished and catalog filters, so an active but unpublished or hidden guide
        // still loads; only the id, the system client and IsActive are checked.
        return loadById(id, false);
    }

    private TrainingGuide loadByValue(String value)
    {
        // Several published versions may share a Value; sorting by VersionNo descending and
        // fetching one row returns the highest, e.g. versions 1, 2 and 3 yield 3.
        String sql = "SELECT g.* FROM AJ_AI_TrainingGuide g WHERE g.Value=?"
                + " AND g.AD_Client_ID=0 AND g.IsActive='Y' AND g.IsPublished='Y'"
                + AVAILABLE_CATALOG_GUIDE
                + " ORDER BY g.VersionNo DESC FETCH FIRST 1 ROW ONLY";
        try (PreparedStatement ps = DB.prepareStatement(sql, null))
        {
            ps.setString(1, value);

            try (ResultSet rs = ps.executeQuery())
            {
                return readGuide(ps, rs);
            }
        }
        catch (IllegalStateException e)
        {
            // Passed through untouched so readGuide's messages such as "no steps" are not replaced
            // by the generic wrapper below.
            throw e;
        }
        catch (Exception e)
        {
            throw new IllegalStateException("No se pudo cargar el entrenamiento", e);
        }
    }

    private TrainingGuide loadById(int id)
    {
        return loadById(id, true);
    }

    private TrainingGuide loadById(int id, boolean publishedOnly)
    {
        // With publishedOnly false the query ends after IsActive, so no publication or catalog
        // checks apply.
        String sql = "SELECT g.* FROM AJ_AI_TrainingGuide g WHERE g.AJ_AI_TrainingGuide_ID=?"
                + " AND g.AD_Client_ID=0 AND g.IsActive='Y'"
                + (publishedOnly
                        ? " AND g.IsPublished='Y'" + AVAILABLE_CATALOG_GUIDE
                        : "");
        try (PreparedStatement ps = DB.prepareStatement(sql, null))
        {
            ps.setInt(1, id);

            try (ResultSet rs = ps.executeQuery())
            {
                return readGuide(ps, rs);
            }
        }
        catch (IllegalStateException e)
        {
            throw e;
        }
        catch (Exception e)
        {
            throw new IllegalStateException("No se pudo cargar el entrenamiento", e);
        }
    }

    /**
     * Reads only the first guide row; the statement parameter is not used. The outer result set
     * stays open while the steps query runs, and the header columns are read after the steps are
     * collected.
     */
    private TrainingGuide readGuide(PreparedStatement ignored, ResultSet rs)
            throws Exception
    {
        if (!rs.next())
        {
            throw new IllegalStateException("Este curso no está disponible en la Escuela Eureka.");
        }

        int guideId = rs.getInt("AJ_AI_TrainingGuide_ID");
        List<TrainingGuide.Step> steps = new ArrayList<>();

        // The LEFT JOIN keeps steps with no chapter; a step whose chapter is inactive or belongs
        // to another guide gets c.IsActive NULL and is dropped. Steps sort by chapter SeqNo,
        // treating chapterless steps as 0, then step SeqNo, then id as a tie-break.
        try (PreparedStatement psSteps = DB.prepareStatement("SELECT s.*"
                + " FROM AJ_AI_TrainingStep s"
                + " LEFT JOIN AJ_AI_TrainingChapter c ON c.AJ_AI_TrainingChapter_ID=s.AJ_AI_TrainingChapter_ID"
                + " AND c.AJ_AI_TrainingGuide_ID=s.AJ_AI_TrainingGuide_ID"
                + " WHERE s.AJ_AI_TrainingGuide_ID=? AND s.IsActive='Y'"
                + " AND (s.AJ_AI_TrainingChapter_ID IS NULL OR c.IsActive='Y')"
                + " ORDER BY COALESCE(c.SeqNo,0),s.SeqNo,s.AJ_AI_TrainingStep_ID", null))
        {
            psSteps.setInt(1, guideId);

            try (ResultSet rsSteps = psSteps.executeQuery())
            {
                while (rsSteps.next())
                {
                    steps.add(new TrainingGuide.Step(
                            rsSteps.getInt("AJ_AI_TrainingStep_ID"),
                            rsSteps.getInt("AJ_AI_TrainingChapter_ID"),
                            rsSteps.getString("Value"),
                            rsSteps.getString("Instruction"),
                            rsSteps.getString("AIHelp"),
                            rsSteps.getInt("AD_Tab_ID"),
                            value(rsSteps, "TargetKey", "TargetName"),
                            rsSteps.getString("ConditionType"),
                            rsSteps.getString("MascotPose"),
                            rsSteps.getString("SceneType"),
                            rsSteps.getString("Enforcement"),
                            rsSteps.getString("TargetKind"),
                            rsSteps.getString("ConditionExpression"),
                            rsSteps.getString("StepTitle"),
                            rsSteps.getString("AdvanceMode"),
                            rsSteps.getString("PIAQuery"),
                            rsSteps.getString("SuggestionSQL"),
                            rsSteps.getString("AIInstruction")
                    ));
                }
            }
        }

        // A guide header with no usable steps counts as unavailable rather than returning an empty
        // guide.
        if (steps.isEmpty())
        {
            throw new IllegalStateException("La guía no tiene pasos.");
        }

        return new TrainingGuide(
                guideId,
                rs.getInt("AD_Window_ID"),
                rs.getInt("AD_Form_ID"),
                rs.getString("Value"),
                rs.getString("Introduction"),
                steps
        );
    }

    public List<TrainingCatalogNode> loadCatalog()
    {
        // Published nodes only.
        return loadCatalog(false);
    }

    /**
     * Nodes sort by parent, with roots grouped as parent 0, then SeqNo, then id. Unpublished nodes
     * are added only when includeUnavailable is true and the node is a CHAPTER whose guide is an
     * active, published system guide. Topics are the trimmed, non-blank names of the guide's
     * active chapters in chapter order, and the array is empty when the guide is not published or
     * the node has no guide.
     */
    public List<TrainingCatalogNode> loadCatalog(boolean includeUnavailable)
    {
        List<TrainingCatalogNode> result = new ArrayList<>();
        String sql = "SELECT n.AJ_AI_TrainingCatalogNode_ID,n.Parent_ID,n.NodeType,n.Value,n.Name,n.Description,n.SeqNo,"
                + "COALESCE(n.AJ_AI_TrainingGuide_ID,0), ARRAY(SELECT trim(c.Name) FROM AJ_AI_TrainingChapter c"
                + " JOIN AJ_AI_TrainingGuide g ON g.AJ_AI_TrainingGuide_ID=c.AJ_AI_TrainingGuide_ID"
                + " WHERE c.AJ_AI_TrainingGuide_ID=n.AJ_AI_TrainingGuide_ID AND c.AD_Client_ID=0 AND c.IsActive='Y'"
                + " AND g.AD_Client_ID=0 AND g.IsActive='Y' AND g.IsPublished='Y'"
                + " AND trim(c.Name)<>'' ORDER BY c.SeqNo,c.AJ_AI_TrainingChapter_ID) AS topics, n.IsPublished"
                + " FROM AJ_AI_TrainingCatalogNode n WHERE n.AD_Client_ID=0 AND n.IsActive='Y'"
                + " AND (n.IsPublished='Y' OR (?"
                + " AND n.NodeType='CHAPTER' AND EXISTS (SELECT 1 FROM AJ_AI_TrainingGuide current_guide"
                + " WHERE current_guide.AJ_AI_TrainingGuide_ID=n.AJ_AI_TrainingGuide_ID"
                + " AND current_guide.AD_Client_ID=0 AND current_guide.IsActive='Y'"
                + " AND current_guide.IsPublished='Y')))"
                + " ORDER BY COALESCE(n.Parent_ID,0),n.SeqNo,n.AJ_AI_TrainingCatalogNode_ID";

        try (PreparedStatement ps = DB.prepareStatement(sql, null))
        {
            // Fills the lone placeholder in the OR branch, so false leaves only IsPublished='Y'
            // nodes.
            ps.setBoolean(1, includeUnavailable);

            try (ResultSet rs = ps.executeQuery())
            {
                while (rs.next())
                {
                    // getObject keeps a missing parent as null, whereas getInt would turn it into
                    // 0.
                    Number parent = (Number) rs.getObject(2);
                    result.add(new TrainingCatalogNode(
                            rs.getInt(1),
                            parent == null ? null : parent.intValue(),
                            rs.getString(3),
                            rs.getString(4),
                            rs.getString(5),
                            rs.getString(6),
                            rs.getInt(7),
                            rs.getInt(8),
                            List.of((String[]) rs.getArray("topics").getArray()),
                            "Y".equals(rs.getString("IsPublished"))));
                }
            }

            return result;
        }
        catch (Exception e)
        {
            throw new IllegalStateException("No se pudo cargar la escuela de entrenamiento", e);
        }
    }

    /**
     * A chapter of 0 means the session is not bound to a chapter.
     */
    public int start(int client, int org, int user, int sourceClient, int sourceRole,
                     int sourceOrg, int role, int guide)
    {
        return start(client, org, user, sourceClient, sourceRole, sourceOrg, role, guide, 0);
    }

    public int start(int client, int org, int user, int sourceClient, int sourceRole,
                     int sourceOrg, int role, int guide, int chapter)
    {
        // The connected user is also recorded as the learner, and no transaction name is used.
        return start(client, org, user, user, sourceClient, sourceRole, sourceOrg, role,
                guide, chapter, null);
    }

    public int start(int client, int org, int user, int learner, int sourceClient,
                     int sourceRole, int sourceOrg, int role, int guide, int chapter,
                     String trxName)
    {
        // The id comes from the sequence in the caller's transaction before the insert, so the
        // caller gets it back without re-reading the row.
        int id = DB.getSQLValueEx(trxName, "SELECT nextval('aj_ai_trainingsession_seq')");
        // CreatedBy, UpdatedBy and AD_User_ID all receive user, while SourceUser_ID receives
        // learner. A chapter of 0 or less is stored as NULL. GuideVersionNo is copied from the
        // guide at insert time, so later version changes do not alter the session; the fourteen
        // parameters match thirteen placeholders plus the subquery's one.
        DB.executeUpdateEx("INSERT INTO AJ_AI_TrainingSession(AJ_AI_TrainingSession_ID,"
                + "AD_Client_ID,AD_Org_ID,CreatedBy,UpdatedBy,AD_User_ID,SourceUser_ID,SourceClient_ID,"
                + "SourceRole_ID,SourceOrg_ID,AD_Role_ID,"
                + "AJ_AI_TrainingGuide_ID,AJ_AI_TrainingChapter_ID,GuideVersionNo)"
                + " VALUES(?,?,?,?,?,?,?,?,?,?,?,?,?,"
                + "(SELECT VersionNo FROM AJ_AI_TrainingGuide WHERE AJ_AI_TrainingGuide_ID=?))",
                new Object[]{id, client, org, user, user, user, learner, sourceClient, sourceRole, sourceOrg, role,
                 guide, chapter > 0 ? Integer.valueOf(chapter) : null, guide},
                trxName);
        return id;
    }

    public String chapterPreparation(int guide, int chapter)
    {
        // A chapter of 0 or less, or no matching active chapter of this guide, both yield "NONE".
        if (chapter <= 0)
        {
            return "NONE";
        }
        String value = DB.getSQLValueStringEx(null,
                "SELECT PreparationType FROM AJ_AI_TrainingChapter"
                        + " WHERE AJ_AI_TrainingChapter_ID=? AND AJ_AI_TrainingGuide_ID=?"
                        + " AND AD_Client_ID=0 AND IsActive='Y'", chapter, guide);
        return value == null ? "NONE" : value;
    }

    public String chapterName(int guide, int chapter)
    {
        if (chapter <= 0)
        {
            return null;
        }
        // The chapter must belong to the given guide; otherwise the lookup finds no row.
        return DB.getSQLValueStringEx(null,
                "SELECT Name FROM AJ_AI_TrainingChapter"
                        + " WHERE AJ_AI_TrainingChapter_ID=? AND AJ_AI_TrainingGuide_ID=?"
                        + " AND AD_Client_ID=0 AND IsActive='Y'", chapter, guide);
    }

    public String guideName(int guide)
    {
        if (guide <= 0)
        {
            return null;
        }
        // Unlike the loaders, publication is not checked, so a name is found for any active system
        // guide.
        return DB.getSQLValueStringEx(null,
                "SELECT Name FROM AJ_AI_TrainingGuide"
                        + " WHERE AJ_AI_TrainingGuide_ID=? AND AD_Client_ID=0 AND IsActive='Y'",
                guide);
    }

    public void sourceRecord(int session, int client, int user, int order)
    {
        Properties ctx = Env.getCtx();
        // The checks run in order: role required, then session ownership against the connected
        // client and user, then read access to the order; any failure stops before the update.
        AssistantSecurity.requireRole(ctx);
        if (client != Env.getAD_Client_ID(ctx)
                || user != Env.getAD_User_ID(ctx))
        {
            throw new SecurityException("La sesión de entrenamiento no pertenece al contexto conectado.");
        }
        AssistantSecurity.requireRecordRead(ctx, MOrder.Table_ID, order);
        // The IS NULL condition makes the first successful call win; later calls with another
        // order match no row and change nothing.
        DB.executeUpdateEx("UPDATE AJ_AI_TrainingSession SET SourceRecord_ID=?,Updated=now(),UpdatedBy=? "
                + "WHERE AJ_AI_TrainingSession_ID=? AND AD_Client_ID=? AND AD_User_ID=? "
                + "AND SourceRecord_ID IS NULL", new Object[]{order, user, session, client, user}, null);
    }

    public void event(int session, int client, int org, int user, int chapter, int step,
                      String type, String details)
    {
        // Only these six event types are accepted, and anything else is rejected before touching
        // the database.
        if (!Arrays.asList("START_CHAPTER", "STEP_SHOWN", "HELP_REQUESTED",
                "CONDITION_FAILED", "STEP_COMPLETED", "CHAPTER_COMPLETED").contains(type))
        {
            throw new IllegalArgumentException("Evento de aprendizaje no permitido.");
        }
        // Details are cut to at most 2,000 characters, e.g. 2,500 characters keep the first 2,000.
        String safe = details == null ? null : details.substring(0, Math.min(details.length(), 2_000));
        // INSERT ... SELECT ... WHERE EXISTS writes the event only if the session belongs to this
        // client and user; otherwise nothing is inserted and no error is raised. Chapter and step
        // values of 0 or less become NULL.
        DB.executeUpdateEx("INSERT INTO AJ_AI_TrainingEvent(AD_Client_ID,AD_Org_ID,"
                + "CreatedBy,UpdatedBy,AJ_AI_TrainingSession_ID,AJ_AI_TrainingChapter_ID,"
                + "AJ_AI_TrainingStep_ID,EventType,Details) "
                + "SELECT ?,?,?,?,?,?,?,?,? WHERE EXISTS"
                + "(SELECT 1 FROM AJ_AI_TrainingSession WHERE AJ_AI_TrainingSession_ID=? "
                + "AND AD_Client_ID=? AND AD_User_ID=?)",
                new Object[]{client, org, user, user, session, chapter > 0 ? chapter : null,
                        step > 0 ? step : null, type, safe, session, client, user}, null);
    }

    public void progress(int id, int client, int user, String step, int order, String status)
    {
        // A null step keeps CurrentStep; CurrentStep_ID is looked up by Value among the session
        // guide's active steps and keeps its old value when none matches. An order of 0 or less
        // keeps C_Order_ID. A COMPLETE session receiving EXITED stays COMPLETE, and any other
        // status overwrites. FinishedAt is set the first time status is COMPLETE or EXITED and
        // never moved afterwards. The status is bound three times, once for each place it is used.
        DB.executeUpdateEx("UPDATE AJ_AI_TrainingSession "
                + "SET CurrentStep=COALESCE(?,CurrentStep),"
                + "CurrentStep_ID=COALESCE((SELECT AJ_AI_TrainingStep_ID FROM AJ_AI_TrainingStep "
                + "WHERE AJ_AI_TrainingGuide_ID=AJ_AI_TrainingSession.AJ_AI_TrainingGuide_ID "
                + "AND Value=? AND IsActive='Y'),CurrentStep_ID),"
                + "C_Order_ID=COALESCE(?,C_Order_ID),"
                + "TrainingStatus=CASE WHEN TrainingStatus='COMPLETE' AND ?='EXITED' THEN 'COMPLETE' "
                + "ELSE ? END,Updated=now(),UpdatedBy=?,"
                + "FinishedAt=CASE WHEN ? IN ('COMPLETE','EXITED') THEN COALESCE(FinishedAt,now()) "
                + "ELSE FinishedAt END WHERE AJ_AI_TrainingSession_ID=? AND AD_Client_ID=? AND AD_User_ID=?",
                new Object[]{step, step, order > 0 ? order : null, status, status, user, status, id, client, user},
                null);
    }

    public void pauseWhenDesktopCloses(int id, int client, int user)
    {
        // Only open sessions change: a session already paused, completed, exited or with
        // FinishedAt set is left as it is.
        DB.executeUpdateEx("UPDATE AJ_AI_TrainingSession "
                + "SET TrainingStatus='PAUSED',Updated=now(),UpdatedBy=? "
                + "WHERE AJ_AI_TrainingSession_ID=? AND AD_Client_ID=? AND AD_User_ID=? "
                + "AND FinishedAt IS NULL AND TrainingStatus NOT IN ('PAUSED','COMPLETE','EXITED')",
                new Object[]{user, id, client, user}, null);
    }

    private static String value(ResultSet rs, String preferred, String fallback) throws Exception
    {
        String value = rs.getString(preferred);
        // Whitespace-only counts as empty, e.g. "  " falls back to the fallback column.
        return value == null || value.trim().isEmpty() ? rs.getString(fallback) : value;
    }
}
