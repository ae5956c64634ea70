/*
 * Reads, filters, edits, confirms and deletes training news rows for the current client, user and
 * role, composing each SQL statement as text and running it through the DB helper. Public entry
 * points first rebuild an Identity from the context with requireIdentity, then join WHERE
 * fragments such as recentWhere, historyDatePredicate, dismissalWhere and publicationPredicate.
 * securedNews wraps those fragments with tenant and role access before select or a direct query
 * runs them. Writes pass an editorial access check and then a conditional UPDATE that commits only
 * when exactly one row changes. Visibility is judged against the start of the current day in the
 * America/Santiago zone, and most table names are qualified with the schema fixed at construction.
 */
package org.telnolia.ai.training;

import java.io.Serializable;
import java.nio.file.Path;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.time.LocalDate;
import java.time.YearMonth;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Pattern;

import org.telnolia.ai.AssistantSecurity;
import org.compiere.model.MAITrainingNews;
import org.compiere.model.MRole;
import org.compiere.util.DB;
import org.compiere.util.Env;
import org.compiere.util.EurekaAttachmentStorage;
import org.compiere.util.Trx;

public final class TrainingNewsService {
  /**
   * Applied in saveContent to each stripped banner line and measured with String.length, so it
   * counts UTF-16 units, not code points.
   */
  public static final int MAX_BANNER_LINE_LENGTH = 40;

  /**
   * A launch up to this many days before today still counts as recent: with 29, a launch on today
   * minus 29 qualifies and today minus 30 does not, so the window covers 30 calendar days
   * including today. Both releaseEligible and recentWhere use it, which keeps the Java check and
   * the SQL check in step.
   */
  private static final int RECENT_DAYS = 29;
  /**
   * CURRENT_TIMESTAMP AT TIME ZONE gives the wall-clock time in Santiago, and date_trunc cuts it
   * to that day's midnight. The expression is spliced into SQL text rather than bound, so every
   * predicate built from it reads the database clock.
   */
  private static final String DAY_START_IN_CHILE =
      "date_trunc('day',CURRENT_TIMESTAMP AT TIME ZONE 'America/Santiago')";
  /**
   * recentEligible clamps larger limits to this value.
   */
  private static final int MAX_RECENT = 20;
  /**
   * history clamps the page size to this value and then fetches one extra row to detect a
   * following page.
   */
  private static final int MAX_HISTORY_PAGE = 50;
  /**
   * BTRIM turns a whitespace-only line into '', and NULLIF turns that into NULL, so a line of
   * blanks counts as missing.
   */
  private static final String BANNER_FIELDS =
      " AND NULLIF(BTRIM(n.AJ_BannerTop),'') IS NOT NULL"
          + " AND NULLIF(BTRIM(n.AJ_BannerBottom),'') IS NOT NULL";
  /**
   * Requires a lowercase letter first, then at most 62 more characters, giving at most 63 in
   * total. The pattern matters because the schema is concatenated into SQL, not bound.
   */
  private static final Pattern SCHEMA = Pattern.compile("[a-z][a-z0-9_]{0,62}");
  /**
   * Used by table() as the prefix of every qualified table name.
   */
  private final String schema;

  public TrainingNewsService() {
    this("adempiere");
  }

  /**
   * Null becomes "", and the value is trimmed and lowercased before matching. For example "
   * Adempiere " is stored as "adempiere", while "1news" or "my-schema" throw
   * IllegalArgumentException.
   */
  TrainingNewsService(String schema) {
    String normalized = Objects.toString(schema, "").trim().toLowerCase();
    if (!SCHEMA.matcher(normalized).matches())
      throw new IllegalArgumentException("Esquema de novedades inválido.");
    this.schema = normalized;
  }

  /**
   * Immutable snapshot of one row built by read(). Every string except title arrives COALESCEd to
   * "", and the catalog and guide ids are 0 when no fully published link exists.
   */
  public static final class News {
    public final int id;
    public final String title;
    public final String subtitle;
    public final String bodyHtml;
    public final String description;
    public final LocalDate launchDate;
    public final LocalDate endDate;
    public final String bannerTop;
    public final String bannerBottom;
    public final int createdBy;
    public final String createdByName;
    /**
     * 0 unless the linked node is active, published, in client 0 and under an ancestor chain that
     * is entirely active and published.
     */
    public final int trainingCatalogNodeId;
    /**
     * 0 unless the guide of that node is also active and published in client 0.
     */
    public final int trainingGuideId;
    public final boolean published;

    /**
     * The parameter order differs from the field order: endDate and the two banner lines come
     * last. read() must pass its arguments in this order.
     */
    private News(
        int id,
        String title,
        String subtitle,
        String bodyHtml,
        String description,
        LocalDate launchDate,
        int createdBy,
        String createdByName,
        int trainingCatalogNodeId,
        int trainingGuideId,
        boolean published,
        LocalDate endDate,
        String bannerTop,
        String bannerBottom) {
      this.id = id;
      this.title = title;
      this.subtitle = subtitle;
      this.bodyHtml = bodyHtml;
      this.description = description;
      this.launchDate = launchDate;
      this.endDate = endDate;
      this.bannerTop = bannerTop;
      this.bannerBottom = bannerBottom;
      this.createdBy = createdBy;
      this.createdByName = createdByName;
      this.trainingCatalogNodeId = trainingCatalogNodeId;
      this.trainingGuideId = trainingGuideId;
      this.published = published;
    }
  }

  /**
   * One page of history: offset is echoed back, limit is the bounded size actually used, and
   * hasMore says at least one more row existed.
   */
  public static final class Page {
    public final List<News> items;
    public final int offset;
    public final int limit;
    public final boolean hasMore;

    private Page(List<News> items, int offset, int limit, boolean hasMore) {
      // The list is copied before it is wrapped, so later changes to the caller's list do not
      // reach the page.
      this.items = Collections.unmodifiableList(new ArrayList<>(items));
      this.offset = offset;
      this.limit = limit;
      this.hasMore = hasMore;
    }
  }

  /**
   * A month and the number of visible news launched in it; historyMonthCounts also emits months
   * with a count of 0.
   */
  public static final class MonthCount {
    public final YearMonth month;
    public final int count;

    private MonthCount(YearMonth month, int count) {
      this.month = month;
      this.count = count;
    }
  }

  /**
   * A root catalog node of client 0 together with the courses found beneath it, in the order of
   * the query.
   */
  public static final class CourseBlock {
    public final int id;
    public final String value;
    public final String name;
    public final List<CourseOption> courses;

    private CourseBlock(int id, String value, String name, List<CourseOption> courses) {
      this.id = id;
      this.value = value;
      this.name = name;
      // The course list is copied and wrapped read-only, because listCourseBlocks reuses its list
      // variable between blocks.
      this.courses = Collections.unmodifiableList(new ArrayList<>(courses));
    }
  }

  /**
   * published reflects only the node's and the guide's own flags. available also requires every
   * ancestor to be active and published and the guide to be active.
   */
  public static final class CourseOption {
    public final int catalogNodeId;
    public final int guideId;
    public final String value;
    public final String name;
    public final boolean published;
    public final boolean available;

    private CourseOption(
        int catalogNodeId,
        int guideId,
        String value,
        String name,
        boolean published,
        boolean available) {
      this.catalogNodeId = catalogNodeId;
      this.guideId = guideId;
      this.value = value;
      this.name = name;
      this.published = published;
      this.available = available;
    }
  }

  /**
   * Results of confirmStarted. Only RECORDED means a row was written; the other values are worked
   * out after a failed UPDATE.
   */
  public enum Confirmation {
    RECORDED,
    ALREADY_RECORDED,
    SESSION_ALREADY_USED,
    NOT_ELIGIBLE
  }

  /**
   * ALL adds no predicate; DRAFT and PUBLISHED filter on IsPublished.
   */
  public enum PublicationFilter {
    ALL,
    DRAFT,
    PUBLISHED
  }

  /**
   * Java counterpart of the recent window. With today = day D, a launch on D or on D-29 passes,
   * while D-30 or D+1 fails. An inactive record or a null date always returns false.
   */
  public static boolean releaseEligible(boolean active, LocalDate launch, LocalDate today) {
    return active
        && launch != null
        && today != null
        && !launch.isBefore(today.minusDays(RECENT_DAYS))
        && !launch.isAfter(today);
  }

  /**
   * Returns the newest recent news that the user has not hidden, or null. The client and user
   * parameters fill the two placeholders of dismissalWhere, which are the only placeholders in
   * this WHERE clause.
   */
  public News pending(Properties ctx) {
    Identity identity = requireIdentity(ctx);
    String where = recentWhere() + dismissalWhere();
    List<News> rows =
        select(identity, where, new Object[] {identity.clientId, identity.userId}, 0, 1);
    return rows.isEmpty() ? null : rows.get(0);
  }

  /**
   * Records "do not show again" as a per-user AD_Preference with Value 'Y'. The news must be
   * reachable through get both before the write and again inside the transaction.
   */
  public void dismiss(Properties ctx, int newsId) {
    Identity identity = requireIdentity(ctx);
    if (get(ctx, newsId) == null)
      throw new SecurityException(
          "La novedad ya no está disponible para tu compañía o rol.");
    // dismissalWhere rebuilds this exact key by concatenating the prefix with the news id as text,
    // so the two formats must stay identical.
    String attribute = "EurekaNewsDismissed:" + newsId;
    // Si la preferencia ya existe activa con Value='Y', el UPDATE no modifica ninguna fila.
    String trxName = Trx.createTrxName("EurekaNewsDismiss");
    // The second argument asks Trx to create the transaction when the name is new; the name comes
    // from createTrxName and is therefore fresh.
    Trx trx = Trx.get(trxName, true);
    try {
      // Locking the active user row makes concurrent dismissals by the same user run one after
      // another, so two calls cannot both find no preference and both insert one.
      DB.getSQLValueEx(
          trxName,
          "SELECT AD_User_ID FROM " + table("AD_User") + " WHERE AD_User_ID=? AND IsActive='Y' FOR UPDATE",
          identity.userId);
      // An active preference is preferred, then the lowest id. The chosen row is locked so the
      // later UPDATE works on the row that was read.
      int preferenceId =
          DB.getSQLValueEx(
              trxName,
              "SELECT AD_Preference_ID FROM " + table("AD_Preference")
                  + " WHERE AD_Client_ID=? AND AD_Org_ID=0 AND AD_User_ID=?"
                  + " AND AD_Window_ID IS NULL AND Attribute=?"
                  + " ORDER BY CASE WHEN IsActive='Y' THEN 0 ELSE 1 END,AD_Preference_ID"
                  + " FETCH FIRST 1 ROW ONLY FOR UPDATE",
              identity.clientId,
              identity.userId,
              attribute);
      if (preferenceId <= 0) {
        // The new id comes from the DB id sequence within the same transaction, so a rollback
        // discards the insert together with the rest.
        int id = DB.getNextID(identity.clientId, "AD_Preference", trxName);
        DB.executeUpdateEx(
            "INSERT INTO "
                + table("AD_Preference")
                + " (AD_Preference_ID,AD_Client_ID,AD_Org_ID,AD_User_ID,Attribute,Value,IsActive,"
                + "Created,CreatedBy,Updated,UpdatedBy,UUID) VALUES(?,?,0,?,?,'Y','Y',"
                + "CURRENT_TIMESTAMP,?,CURRENT_TIMESTAMP,?,?)",
            new Object[] {
              id,
              identity.clientId,
              identity.userId,
              attribute,
              identity.userId,
              identity.userId,
              UUID.randomUUID().toString()
            },
            trxName);
      } else {
        DB.executeUpdateEx(
            "UPDATE " + table("AD_Preference")
                + " SET Value='Y',IsActive='Y',Updated=CURRENT_TIMESTAMP,UpdatedBy=?"
                + " WHERE AD_Preference_ID=? AND AD_Client_ID=? AND AD_Org_ID=0"
                + " AND AD_User_ID=? AND AD_Window_ID IS NULL AND Attribute=?"
                + " AND (Value IS DISTINCT FROM 'Y' OR IsActive<>'Y')",
            new Object[] {
              identity.userId, preferenceId, identity.clientId, identity.userId, attribute
            },
            trxName);
      }
      // Identity and visibility are checked again before the commit, so a role or record change
      // since the first check rolls back the preference.
      requireIdentity(ctx);
      if (get(ctx, newsId) == null)
        throw new SecurityException(
            "La novedad ya no está disponible para tu compañía o rol.");
      // A SecurityException thrown above, or a failed commit, is caught below, rolled back and
      // rethrown as IllegalStateException, so callers see the denial only as the cause.
      if (!trx.commit(true))
        throw new IllegalStateException("No se pudo confirmar la lectura de las novedades.");
    } catch (Exception error) {
      trx.rollback();
      throw new IllegalStateException("No se pudo guardar «No mostrar nuevamente». Intenta otra vez.", error);
    } finally {
      trx.close();
    }
  }

  /**
   * Hides n when the user dismissed any news whose (LaunchDate, id) pair is greater than or equal
   * to n's. Dismissing the newest item therefore hides every older one too. For example,
   * dismissing launch day D with id 7 hides id 5 on day D and everything launched before D, but
   * not id 9 on day D. The fragment brings two placeholders, client then user, and callers must
   * bind them at its position in the text.
   */
  private String dismissalWhere() {
    return " AND NOT EXISTS (SELECT 1 FROM " + table("AD_Preference") + " p"
        + " JOIN " + table("AJ_AI_TrainingNews") + " seen"
        + " ON p.Attribute='EurekaNewsDismissed:'||seen.AJ_AI_TrainingNews_ID::text"
        + " WHERE p.AD_Client_ID=? AND p.AD_User_ID=? AND p.AD_Org_ID=0 AND p.IsActive='Y'"
        + " AND p.AD_Window_ID IS NULL AND p.Value='Y'"
        + " AND (seen.LaunchDate,seen.AJ_AI_TrainingNews_ID)"
        + " >= (n.LaunchDate,n.AJ_AI_TrainingNews_ID))";
  }

  /**
   * Ignores dismissals and binds no parameters. A request for 50 returns at most 20, and a limit
   * of 0 or less returns an empty list without reading the context.
   */
  public List<News> recentEligible(Properties ctx, int limit) {
    if (limit <= 0) return Collections.emptyList();
    Identity identity = requireIdentity(ctx);
    return Collections.unmodifiableList(
        select(identity, recentWhere(), new Object[0], 0, Math.min(limit, MAX_RECENT)));
  }

  /**
   * Defaults to all months, acknowledged items included, and every publication state.
   */
  public Page history(Properties ctx, int offset, int limit) {
    return history(ctx, offset, limit, null);
  }

  public Page history(Properties ctx, int offset, int limit, YearMonth month) {
    return history(ctx, offset, limit, month, true, PublicationFilter.ALL);
  }

  /**
   * A limit of 0 or less returns an empty page before any identity check, while a negative offset
   * always throws.
   */
  public Page history(
      Properties ctx,
      int offset,
      int limit,
      YearMonth month,
      boolean includeAcknowledged,
      PublicationFilter publicationFilter) {
    if (offset < 0)
      throw new IllegalArgumentException("El desplazamiento del historial no puede ser negativo.");
    if (limit <= 0) return new Page(Collections.emptyList(), offset, 0, false);
    int bounded = Math.min(limit, MAX_HISTORY_PAGE);
    Identity identity = requireIdentity(ctx);
    // Neither historyDatePredicate nor publicationPredicate adds placeholders; the ids are
    // embedded by securedNews. The bound list therefore starts with the dismissal pair, followed
    // by the month bounds, in the same order as the text.
    String where = historyDatePredicate(identity) + publicationPredicate(publicationFilter);
    List<Object> parameters = new ArrayList<>();
    if (!includeAcknowledged) {
      where += dismissalWhere();
      parameters.add(identity.clientId);
      parameters.add(identity.userId);
    }
    if (month != null) {
      // The bounds are half-open: for March the query keeps dates from March 1 up to, but not
      // including, April 1, so the last day of any month is covered.
      LocalDate start = month.atDay(1);
      where += " AND n.LaunchDate::date >= ? AND n.LaunchDate::date < ?";
      parameters.add(Date.valueOf(start));
      parameters.add(Date.valueOf(start.plusMonths(1)));
    }
    // One extra row is requested. With limit 10 the query asks for 11; if 11 come back, hasMore is
    // true and the eleventh row is dropped before the page is built.
    List<News> rows =
        select(identity, where, parameters.toArray(new Object[parameters.size()]),
            offset, bounded + 1);
    boolean more = rows.size() > bounded;
    if (more) rows.remove(rows.size() - 1);
    return new Page(rows, offset, bounded, more);
  }

  /**
   * Defaults to counting acknowledged items in every publication state.
   */
  public List<MonthCount> historyMonthCounts(Properties ctx) {
    return historyMonthCounts(ctx, true, PublicationFilter.ALL);
  }

  /**
   * Returns exactly 13 entries, newest first: the current Santiago month and the 12 before it,
   * with months that have no news set to 0.
   */
  public List<MonthCount> historyMonthCounts(
      Properties ctx, boolean includeAcknowledged, PublicationFilter publicationFilter) {
    Identity identity = requireIdentity(ctx);
    LocalDate today = LocalDate.now(ZoneId.of("America/Santiago"));
    YearMonth current = YearMonth.from(today);
    // For current month M, first is day 1 of M-12 and after is day 1 of M+1, so the range covers
    // 13 whole months.
    LocalDate first = current.minusMonths(12).atDay(1);
    LocalDate after = current.plusMonths(1).atDay(1);
    String where = publicationPredicate(publicationFilter);
    if (!includeAcknowledged) where += dismissalWhere();
    // The two date placeholders come before the dismissal placeholders in the text, which the
    // fixed indexes 1 to 4 below rely on.
    String secured = securedNews(
        identity,
        "SELECT n.LaunchDate::date AS launch_date FROM AJ_AI_TrainingNews n"
            + " WHERE n.IsActive='Y' AND n.LaunchDate::date >= ? AND n.LaunchDate::date < ?"
            + historyDatePredicate(identity) + where,
        false);
    Map<YearMonth, Integer> counts = new HashMap<>();
    try (PreparedStatement statement =
        DB.prepareStatement(
            "SELECT date_trunc('month',launch_date)::date,COUNT(*) FROM (" + secured
                + ") visible_news GROUP BY 1",
            null)) {
      statement.setQueryTimeout(5);
      statement.setDate(1, Date.valueOf(first));
      statement.setDate(2, Date.valueOf(after));
      if (!includeAcknowledged) {
        statement.setInt(3, identity.clientId);
        statement.setInt(4, identity.userId);
      }
      try (ResultSet rows = statement.executeQuery()) {
        while (rows.next()) {
          java.sql.Date date = rows.getDate(1);
          // A NULL month is skipped rather than counted.
          if (date != null) counts.put(YearMonth.from(date.toLocalDate()), rows.getInt(2));
        }
      }
    } catch (Exception ex) {
      throw new IllegalStateException("No se pudieron contar las novedades por mes.", ex);
    }
    List<MonthCount> result = new ArrayList<>(13);
    // Starting at offset 0 places the current month first; missing keys become 0.
    for (int offset = 0; offset <= 12; offset++) {
      YearMonth month = current.minusMonths(offset);
      result.add(new MonthCount(month, counts.containsKey(month) ? counts.get(month) : 0));
    }
    return Collections.unmodifiableList(result);
  }

  /**
   * The session id is read from the context; when it is missing or 0, the result is NOT_ELIGIBLE
   * without touching the database.
   */
  public Confirmation confirm(Properties ctx, int newsId) {
    Identity identity = requireIdentity(ctx);
    int sessionId = Env.getContextAsInt(ctx, "#AD_Session_ID");
    if (sessionId <= 0) return Confirmation.NOT_ELIGIBLE;
    return confirmStarted(newsId, identity.clientId, identity.userId, sessionId);
  }

  /**
   * A guide id of 0 turns off the course match in coursePredicate.
   */
  public Confirmation confirmStarted(
      int newsId, int clientId, int userId, int sourceSessionId) {
    return confirmStarted(newsId, 0, clientId, userId, sourceSessionId);
  }

  public Confirmation confirmStarted(
      int newsId, int expectedGuideId, int clientId, int userId, int sourceSessionId) {
    // The confirmation is stored on AD_Session: once per session and once per user and news.
    if (newsId <= 0 || clientId < 0 || userId <= 0 || sourceSessionId <= 0)
      return Confirmation.NOT_ELIGIBLE;
    // The identity comes from the stored session row rather than the caller, so the role recorded
    // for that session decides eligibility. A pre-check outside the transaction avoids taking the
    // lock for news that cannot qualify.
    Identity identity = sessionIdentity(clientId, userId, sourceSessionId);
    if (identity == null || !isEligible(identity, newsId, expectedGuideId))
      return Confirmation.NOT_ELIGIBLE;
    // Eligibility is repeated inside the UPDATE so the write holds only if the news is still
    // recent, visible and on the expected course. The subquery has one placeholder, the news id,
    // which is bound as parameter 9.
    String eligible =
        securedNews(
            identity,
            "SELECT 1 FROM AJ_AI_TrainingNews n"
                + " WHERE n.AJ_AI_TrainingNews_ID=? AND n.IsActive='Y'" + recentWhere()
                + coursePredicate(expectedGuideId),
            false);
    // Writes only to a session that the user created and that has no news yet, and only if none of
    // the user's sessions has already confirmed this news.
    String sql =
        "UPDATE " + table("AD_Session") + " s"
            + " SET AJ_AI_TrainingNews_ID=?,Updated=now(),UpdatedBy=?"
            + " WHERE s.AD_Session_ID=? AND s.AD_Client_ID=? AND s.CreatedBy=?"
            + " AND s.AJ_AI_TrainingNews_ID IS NULL AND NOT EXISTS"
            + " (SELECT 1 FROM " + table("AD_Session") + " prior WHERE prior.AD_Client_ID=?"
            + " AND prior.CreatedBy=? AND prior.AJ_AI_TrainingNews_ID=?)"
            + " AND EXISTS (" + eligible + ")";
    Trx transaction = Trx.get(Trx.createTrxName("TrainingNewsConfirm"), true);
    try {
      String trxName = transaction.getTrxName();
      // pg_advisory_xact_lock takes a lock keyed by a 64-bit hash of "training-news:client:user"
      // and holds it until commit or rollback. Two confirmations by the same user therefore run in
      // turn, and the second sees the first's row in NOT EXISTS. The lock function returns void,
      // so the CASE exists only to give getSQLValueEx an integer.
      DB.getSQLValueEx(
          trxName,
          "SELECT CASE WHEN pg_advisory_xact_lock(hashtextextended("
              + "'training-news:'||?::text||':'||?::text,0)) IS NULL THEN 1 ELSE 1 END",
          clientId,
          userId);
      try (PreparedStatement statement = DB.prepareStatement(sql, trxName)) {
        statement.setQueryTimeout(5);
        // Parameters 1 to 3 are the SET values and the session, 4 and 5 the session owner, 6 to 8
        // the earlier-session check, and 9 the eligibility subquery.
        statement.setInt(1, newsId);
        statement.setInt(2, userId);
        statement.setInt(3, sourceSessionId);
        statement.setInt(4, clientId);
        statement.setInt(5, userId);
        statement.setInt(6, clientId);
        statement.setInt(7, userId);
        statement.setInt(8, newsId);
        statement.setInt(9, newsId);
        if (statement.executeUpdate() == 1) {
          if (!transaction.commit()) throw new IllegalStateException("No se pudo confirmar la transacción de la novedad.");
          return Confirmation.RECORDED;
        }
      }
      // Works out why nothing changed. null means the session does not belong to this user, an
      // equal id means ALREADY_RECORDED, a different id means SESSION_ALREADY_USED, and 0 means
      // another session may hold it. For example, if the session holds news 12, confirming 12
      // gives ALREADY_RECORDED and confirming 15 gives SESSION_ALREADY_USED.
      Number current = sessionNews(clientId, userId, sourceSessionId, transaction.getTrxName());
      Confirmation result =
          current == null
              ? Confirmation.NOT_ELIGIBLE
              : current.intValue() > 0
                  ? (current.intValue() == newsId
                      ? Confirmation.ALREADY_RECORDED
                      : Confirmation.SESSION_ALREADY_USED)
                  : confirmationExists(clientId, userId, newsId, transaction.getTrxName())
                      ? Confirmation.ALREADY_RECORDED
                      : Confirmation.NOT_ELIGIBLE;
      // Nothing was written; the rollback also releases the advisory lock.
      transaction.rollback();
      return result;
    } catch (Exception ex) {
      transaction.rollback();
      // RuntimeExceptions pass through unchanged, and only checked exceptions are wrapped.
      throw ex instanceof RuntimeException
          ? (RuntimeException) ex
          : new IllegalStateException("No se pudo confirmar la novedad.", ex);
    } finally {
      transaction.close();
    }
  }

  /**
   * A System-client caller who fails the normal read check may still read a record it can update,
   * even outside the visible date window.
   */
  public boolean canRead(Properties ctx, int newsId) {
    if (newsId <= 0) return false;
    Identity identity = requireIdentity(ctx);
    return isReadable(identity, newsId, false)
        || (identity.clientId == 0 && canUpdate(identity, newsId));
  }

  /**
   * historyDatePredicate lets System editors with access reach records outside the date window.
   * Returns null for a non-positive id or a row that is not visible; dismiss depends on that null.
   */
  public News get(Properties ctx, int newsId) {
    if (newsId <= 0) return null;
    Identity identity = requireIdentity(ctx);
    List<News> rows =
        select(
            identity,
            " AND n.AJ_AI_TrainingNews_ID=?" + historyDatePredicate(identity),
            new Object[] {newsId},
            0,
            1);
    return rows.isEmpty() ? null : rows.get(0);
  }

  /**
   * Banner data only, without body or dates.
   */
  public record Banner(int id, String title, String top, String bottom) {}

  /**
   * Returns an empty list when the role cannot read both banner columns; otherwise a new
   * modifiable list, newest first.
   */
  public List<Banner> publishedBanners(Properties ctx) {
    Identity identity = requireIdentity(ctx);
    if (!canReadBannerFields(identity)) return Collections.emptyList();
    // Only recent published news with both banner lines filled in.
    String sql =
        securedNews(
            identity,
            "SELECT n.AJ_AI_TrainingNews_ID,n.Title,n.AJ_BannerTop,n.AJ_BannerBottom"
                + " FROM AJ_AI_TrainingNews n"
                + " WHERE n.IsActive='Y'"
                + recentWhere()
                + " AND NULLIF(BTRIM(n.AJ_BannerTop),'') IS NOT NULL"
                + " AND NULLIF(BTRIM(n.AJ_BannerBottom),'') IS NOT NULL",
            false)
            + " ORDER BY n.LaunchDate DESC,n.AJ_AI_TrainingNews_ID DESC";
    List<Banner> banners = new ArrayList<>();
    try (PreparedStatement statement = DB.prepareStatement(sql, null)) {
      statement.setQueryTimeout(5);
      try (ResultSet rows = statement.executeQuery()) {
        while (rows.next())
          banners.add(
              new Banner(rows.getInt(1), rows.getString(2), rows.getString(3), rows.getString(4)));
      }
    } catch (Exception error) {
      throw new IllegalStateException("No se pudieron consultar los banners de novedades.", error);
    }
    return banners;
  }

  /**
   * Returns the news only when it is recent, published and has both banner lines filled in;
   * otherwise null.
   */
  public News publishedBanner(Properties ctx, int newsId) {
    if (newsId <= 0) return null;
    Identity identity = requireIdentity(ctx);
    if (!canReadBannerFields(identity)) return null;
    List<News> rows =
        select(
            identity,
            " AND n.AJ_AI_TrainingNews_ID=?" + recentWhere() + BANNER_FIELDS,
            new Object[] {newsId},
            0,
            1);
    return rows.isEmpty() ? null : rows.get(0);
  }

  /**
   * True only if both banner columns are active in the dictionary and the role may read each of
   * them. If a column is missing, the count stays below 2 and the result is false.
   */
  private static boolean canReadBannerFields(Identity identity) {
    int tableId = newsTableId();
    try (PreparedStatement query =
        DB.prepareStatement(
            "SELECT AD_Column_ID FROM adempiere.AD_Column WHERE AD_Table_ID=? AND IsActive='Y'"
                + " AND ColumnName IN ('AJ_BannerTop','AJ_BannerBottom')",
            null)) {
      query.setInt(1, tableId);
      query.setQueryTimeout(5);
      int columns = 0;
      try (ResultSet rows = query.executeQuery()) {
        while (rows.next()) {
          if (!identity.role.isColumnAccess(tableId, rows.getInt(1), true)) return false;
          columns++;
        }
      }
      return columns == 2;
    } catch (Exception error) {
      throw new IllegalStateException(
          "No se pudieron comprobar los campos del banner de novedades.", error);
    }
  }

  /**
   * Only System-client callers qualify. Only a SecurityException becomes false; other failures
   * still propagate.
   */
  public boolean canManageBanner(Properties ctx, int newsId) {
    if (newsId <= 0 || Env.getAD_Client_ID(ctx) != 0) return false;
    try {
      requireSystemEditorialWrite(ctx, newsId, "AJ_BannerTop", "AJ_BannerBottom");
      return true;
    } catch (SecurityException denied) {
      return false;
    }
  }

  /**
   * Requires write access to the four content fields plus record access; a denial becomes false.
   */
  public boolean canManage(Properties ctx, int newsId) {
    if (newsId <= 0) return false;
    try {
      requireEditorialWrite(ctx, newsId, "Title", "Subtitle", "BodyText", "IsPublished");
      return true;
    } catch (SecurityException denied) {
      return false;
    }
  }

  /**
   * Returns false when the flag already has the requested value, because IsPublished<>? then
   * matches no row.
   */
  public boolean setPublished(Properties ctx, int newsId, boolean published) {
    Identity identity = requireEditorialWrite(ctx, newsId, "IsPublished");
    String value = published ? "Y" : "N";
    // The subquery is correlated to the alias edited, and write mode asks the role for update
    // access rather than read access.
    String visible =
        securedNews(
            identity,
            "SELECT 1 FROM AJ_AI_TrainingNews n WHERE n.AJ_AI_TrainingNews_ID=edited.AJ_AI_TrainingNews_ID",
            true);
    return executeEditorialUpdate(
        "UPDATE " + table("AJ_AI_TrainingNews")
            + " edited SET IsPublished=?,Updated=now(),UpdatedBy=?"
            + " WHERE edited.AJ_AI_TrainingNews_ID=? AND edited.IsPublished<>?"
            + " AND EXISTS (" + visible + ")",
        new Object[] {value, identity.userId, newsId, value},
        "No se pudo cambiar la publicación de la novedad.");
  }

  /**
   * Keeps the current banner by passing the original lines, which leaves bannerChanged false
   * unless they differ after stripping.
   */
  public boolean saveContent(
      Properties ctx,
      News original,
      String title,
      String subtitle,
      String html,
      LocalDate launchDate,
      LocalDate endDate,
      boolean published) {
    return saveContent(
        ctx, original, title, subtitle, html, launchDate, endDate, published,
        original.bannerTop, original.bannerBottom);
  }

  public boolean saveContent(
      Properties ctx,
      News original,
      String title,
      String subtitle,
      String html,
      LocalDate launchDate,
      LocalDate endDate,
      boolean published,
      String bannerTop,
      String bannerBottom) {
    String normalizedTitle = Objects.toString(title, "").trim();
    String normalizedSubtitle = Objects.toString(subtitle, "").trim();
    // Each banner line holds up to 40 characters; both lines are blank or both are filled.
    String top = Objects.toString(bannerTop, "").strip();
    String bottom = Objects.toString(bannerBottom, "").strip();
    // read() turns a NULL banner into "", so an empty banner left empty counts as unchanged and
    // skips both validation and the System check.
    boolean bannerChanged =
        !top.equals(original.bannerTop) || !bottom.equals(original.bannerBottom);
    // isISOControl rejects characters such as tab or newline. Exactly one blank line also fails,
    // so "Promo" with "" is refused.
    if (bannerChanged
        && (top.isEmpty() != bottom.isEmpty()
            || top.length() > MAX_BANNER_LINE_LENGTH
            || bottom.length() > MAX_BANNER_LINE_LENGTH
            || top.codePoints().anyMatch(Character::isISOControl)
            || bottom.codePoints().anyMatch(Character::isISOControl)))
      throw new IllegalArgumentException(
          "Escribe las dos líneas del banner, con hasta 40 caracteres por línea.");
    // A null result is refused below for non-System editors; a System editor may save it as an
    // empty body.
    String safe = TrainingNewsHtml.sanitize(html);
    // The client from the raw context decides which path and which set of checks applies.
    boolean system = Env.getAD_Client_ID(ctx) == 0;
    if (normalizedTitle.isEmpty() || normalizedTitle.length() > 100)
      throw new IllegalArgumentException("El título de la novedad debe tener entre 1 y 100 caracteres.");
    if (normalizedSubtitle.length() > 180)
      throw new IllegalArgumentException("El subtítulo de la novedad no puede superar 180 caracteres.");
    if (!system && safe == null)
      throw new IllegalArgumentException("El contenido de la novedad no puede quedar vacío.");
    // System editors need write access to the scheduling and publication fields too, while other
    // clients need only the three content fields.
    Identity identity =
        system
            ? requireSystemEditorialWrite(
                ctx, original.id, "Title", "Subtitle", "BodyText", "LaunchDate", "EndDate",
                "IsPublished")
            : requireEditorialWrite(ctx, original.id, "Title", "Subtitle", "BodyText");
    // Changing either banner line demands System write access, so a non-System editor who touches
    // the banner gets a SecurityException.
    if (bannerChanged) requireSystemEditorialWrite(ctx, original.id, "AJ_BannerTop", "AJ_BannerBottom");
    if (system && launchDate == null) throw new IllegalArgumentException("Indica la fecha de lanzamiento.");
    if (endDate != null && launchDate != null && endDate.isBefore(launchDate))
      throw new IllegalArgumentException("Visible hasta debe ser igual o posterior a la fecha de lanzamiento.");
    // Outside System, only drafts can be edited, and the editor can neither publish them nor move
    // their dates.
    if (!system
        && (published
            || original.published
            || !Objects.equals(launchDate, original.launchDate)
            || !Objects.equals(endDate, original.endDate)))
      throw new SecurityException("Solo System puede editar novedades publicadas o cambiar su programación aquí.");
    String visible =
        securedNews(
            identity,
            "SELECT 1 FROM AJ_AI_TrainingNews n WHERE n.AJ_AI_TrainingNews_ID=edited.AJ_AI_TrainingNews_ID",
            true);
    // The WHERE clause repeats the original values, so a concurrent change makes the
    // update match no row and the save returns false.
    List<Object> parameters = new ArrayList<>();
    // The parameter order must follow the placeholders: the SET values, then the System scheduling
    // values, then the banner values, then the WHERE values, then the original banner.
    Collections.addAll(parameters, new Serializable[] {
      normalizedTitle, normalizedSubtitle, safe, identity.userId});
    if (system) {
      // The launch day is bound twice: once for the comparison and once as the new value. The
      // stored timestamp, including its time, is kept when only the day is repeated.
      String date = launchDate.toString();
      Collections.addAll(parameters, date, date, Objects.toString(endDate, null), published ? "Y" : "N");
    }
    if (bannerChanged) Collections.addAll(parameters, top, bottom);
    Collections.addAll(parameters, new Serializable[] {
      original.id, original.published ? "Y" : "N",
      Objects.toString(original.launchDate, null), Objects.toString(original.endDate, null),
      original.title, original.subtitle, original.bodyHtml
    });
    // Originals are compared through COALESCE(...,''), which matches the "" that read() produced
    // for NULL columns.
    if (bannerChanged) Collections.addAll(parameters, original.bannerTop, original.bannerBottom);
    return executeEditorialUpdate(
        "UPDATE " + table("AJ_AI_TrainingNews") + " edited SET Title=?,Subtitle=?,BodyText=?,Updated=now(),"
            + "UpdatedBy=?"
            + (system
                ? ",LaunchDate=CASE WHEN date_trunc('day',edited.LaunchDate) IS DISTINCT FROM CAST(? AS timestamp) THEN CAST(? AS date) ELSE edited.LaunchDate END,"
                    + "EndDate=CAST(? AS date),IsPublished=?"
                : "")
            + (bannerChanged ? ",AJ_BannerTop=NULLIF(?,''),AJ_BannerBottom=NULLIF(?,'')" : "") + " WHERE edited.AJ_AI_TrainingNews_ID=?"
            + " AND edited.IsPublished=?"
            + " AND date_trunc('day',edited.LaunchDate) IS NOT DISTINCT FROM CAST(? AS timestamp)"
            + " AND edited.EndDate IS NOT DISTINCT FROM CAST(? AS date)"
            + " AND (edited.Title,COALESCE(edited.Subtitle,''),COALESCE(edited.BodyText,'')) = (?,?,?)"
            + (bannerChanged ? " AND (COALESCE(edited.AJ_BannerTop,''),COALESCE(edited.AJ_BannerBottom,'')) = (?,?)" : "")
            + " AND EXISTS (" + visible + ")",
        parameters.toArray(), "No se pudo guardar la novedad.");
  }

  /**
   * Requires the System course editor checks. Returns every course node with a guide, grouped by
   * root block.
   */
  public List<CourseBlock> listCourseBlocks(Properties ctx) {
    requireSystemCourseEditor(ctx);
    String catalog = table("AJ_AI_TrainingCatalogNode");
    String guide = table("AJ_AI_TrainingGuide");
    // Walks the catalog from each root block; a course is available only when its whole
    // path and its guide are active and published.
    String sql =
        "WITH RECURSIVE catalog_path AS (SELECT n.AJ_AI_TrainingCatalogNode_ID,n.Parent_ID,n.Value,n.Name,n.SeqNo,"
            + "n.AJ_AI_TrainingGuide_ID,n.IsActive,n.IsPublished,n.AJ_AI_TrainingCatalogNode_ID AS block_id,"
            + "n.Value AS block_value,n.Name AS block_name,n.SeqNo AS block_seq,(n.IsActive='Y') AS path_active,"
            + "(n.IsPublished='Y') AS path_published FROM " + catalog + " n"
            + " WHERE n.AD_Client_ID=0 AND n.Parent_ID IS NULL"
            + " UNION ALL SELECT child.AJ_AI_TrainingCatalogNode_ID,child.Parent_ID,child.Value,child.Name,"
            + "child.SeqNo,child.AJ_AI_TrainingGuide_ID,child.IsActive,child.IsPublished,parent.block_id,"
            + "parent.block_value,parent.block_name,parent.block_seq,(parent.path_active AND child.IsActive='Y'),"
            + "(parent.path_published AND child.IsPublished='Y') FROM " + catalog + " child"
            + " JOIN catalog_path parent ON parent.AJ_AI_TrainingCatalogNode_ID=child.Parent_ID"
            + " WHERE child.AD_Client_ID=0) SELECT path.block_id,path.block_value,path.block_name,"
            + "path.AJ_AI_TrainingCatalogNode_ID,g.AJ_AI_TrainingGuide_ID,path.Value,path.Name,"
            + "(path.IsPublished='Y' AND g.IsPublished='Y') AS published,(path.path_active AND "
            + "path.path_published AND g.IsActive='Y' AND g.IsPublished='Y') AS available"
            + " FROM catalog_path path JOIN " + guide + " g"
            + " ON g.AJ_AI_TrainingGuide_ID=path.AJ_AI_TrainingGuide_ID AND g.AD_Client_ID=0"
            + " WHERE path.AJ_AI_TrainingGuide_ID IS NOT NULL"
            + " ORDER BY path.block_seq,path.block_name,path.block_id,path.SeqNo,path.Name,"
            + "path.AJ_AI_TrainingCatalogNode_ID";
    List<CourseBlock> blocks = new ArrayList<>();
    // -1 means no block has been seen yet. Grouping relies on the ORDER BY keeping the rows of one
    // block contiguous, and block_id sits among its keys.
    int blockId = -1;
    String blockValue = null;
    String blockName = null;
    List<CourseOption> courses = new ArrayList<>();
    try (PreparedStatement statement = DB.prepareStatement(sql, null)) {
      statement.setQueryTimeout(5);
      try (ResultSet rows = statement.executeQuery()) {
        while (rows.next()) {
          int nextBlock = rows.getInt(1);
          // When the block id changes, the finished block is stored and a new list is started for
          // the next one.
          if (blockId != -1 && blockId != nextBlock) {
            blocks.add(new CourseBlock(blockId, blockValue, blockName, courses));
            courses = new ArrayList<>();
          }
          blockId = nextBlock;
          blockValue = rows.getString(2);
          blockName = rows.getString(3);
          courses.add(
              new CourseOption(
                  rows.getInt(4),
                  rows.getInt(5),
                  rows.getString(6),
                  rows.getString(7),
                  rows.getBoolean(8),
                  rows.getBoolean(9)));
        }
      }
      // The last block is flushed here; an empty result gives an empty list.
      if (blockId != -1) blocks.add(new CourseBlock(blockId, blockValue, blockName, courses));
      return Collections.unmodifiableList(blocks);
    } catch (Exception ex) {
      throw new IllegalStateException("No se pudieron consultar los cursos de la Escuela.", ex);
    }
  }

  /**
   * Returns 0 when the news has no course. Only the access check filters the record; publication
   * and date state are not checked.
   */
  public int getAssignedCourseId(Properties ctx, int newsId) {
    requireSystemEditorialWrite(ctx, newsId, "AJ_AI_TrainingCatalogNode_ID");
    return DB.getSQLValueEx(
        null,
        "SELECT COALESCE(AJ_AI_TrainingCatalogNode_ID,0) FROM " + table("AJ_AI_TrainingNews")
            + " WHERE AJ_AI_TrainingNews_ID=?",
        newsId);
  }

  /**
   * A catalogNodeId of 0 clears the link. Only unpublished news change, and saving the same course
   * returns false.
   */
  public boolean saveCourseLink(Properties ctx, int newsId, int catalogNodeId) {
    if (catalogNodeId < 0) throw new IllegalArgumentException("El curso seleccionado no es válido.");
    Identity identity = requireSystemEditorialWrite(ctx, newsId, "AJ_AI_TrainingCatalogNode_ID");
    // 0 is stored as NULL, matching the COALESCE(...,0) comparisons in the UPDATE.
    Integer stored = catalogNodeId == 0 ? null : catalogNodeId;
    String visible =
        securedNews(
            identity,
            "SELECT 1 FROM AJ_AI_TrainingNews n WHERE n.AJ_AI_TrainingNews_ID=edited.AJ_AI_TrainingNews_ID",
            true);
    // The chosen node and its guide must be active in client 0. Publication is not required here.
    String validCourse =
        "SELECT 1 FROM " + table("AJ_AI_TrainingCatalogNode") + " chosen"
            + " JOIN " + table("AJ_AI_TrainingGuide") + " chosen_guide"
            + " ON chosen_guide.AJ_AI_TrainingGuide_ID=chosen.AJ_AI_TrainingGuide_ID"
            + " AND chosen_guide.AD_Client_ID=0 AND chosen_guide.IsActive='Y'"
            + " WHERE chosen.AJ_AI_TrainingCatalogNode_ID=? AND chosen.AD_Client_ID=0 AND chosen.IsActive='Y'";
    // catalogNodeId is bound three times: for the no-change test, for the clearing shortcut, and
    // for the course lookup.
    return executeEditorialUpdate(
        "UPDATE " + table("AJ_AI_TrainingNews")
            + " edited SET AJ_AI_TrainingCatalogNode_ID=?,Updated=now(),UpdatedBy=?"
            + " WHERE edited.AJ_AI_TrainingNews_ID=? AND edited.IsPublished='N'"
            + " AND COALESCE(edited.AJ_AI_TrainingCatalogNode_ID,0)<>?"
            + " AND (?=0 OR EXISTS (" + validCourse + "))"
            + " AND EXISTS (" + visible + ")",
        new Object[] {
          stored, identity.userId, newsId, catalogNodeId, catalogNodeId, catalogNodeId
        },
        "No se pudo guardar el curso de la novedad.");
  }

  /**
   * Same test as canManage.
   */
  public boolean canUpdate(Properties ctx, int newsId) {
    return canManage(ctx, newsId);
  }

  /**
   * Requires the System client, the model's delete check and write access to the content fields.
   * Only a SecurityException becomes false.
   */
  public boolean canDelete(Properties ctx, int newsId) {
    if (newsId <= 0 || ctx == null || Env.getAD_Client_ID(ctx) != 0) return false;
    try {
      MAITrainingNews.requireDeleteAccess(ctx, newsId);
      requireSystemEditorialWrite(ctx, newsId, "Title", "Subtitle", "BodyText", "IsPublished");
      return true;
    } catch (SecurityException denied) {
      return false;
    }
  }

  public boolean delete(Properties ctx, int newsId) {
    if (newsId <= 0) throw new SecurityException("La novedad editorial no es válida.");
    // Only a System editor may delete; identity and delete access are checked again
    // inside the transaction before the row and its attachments are removed.
    Identity opening =
        requireSystemEditorialWrite(ctx, newsId, "Title", "Subtitle", "BodyText", "IsPublished");
    // requireSystemEditorialWrite already rejects other clients; this check repeats the rule
    // before the transaction opens.
    if (opening.clientId != 0)
      throw new SecurityException("Solo un editor System puede borrar novedades.");
    MAITrainingNews.requireDeleteAccess(ctx, newsId);
    int tableId = newsTableId();
    String transactionName = Trx.createTrxName("TrainingNewsDelete");
    Trx transaction = Trx.get(transactionName, true);
    boolean committed = false;
    try {
      // A context whose ids changed between the first check and this point is refused.
      Identity current =
          requireSystemEditorialWrite(ctx, newsId, "Title", "Subtitle", "BodyText", "IsPublished");
      if (!sameIdentity(opening, current))
        throw new SecurityException("La identidad cambió. Vuelve a abrir la novedad.");
      MAITrainingNews.requireDeleteAccess(ctx, newsId);
      // Locks the row against concurrent edits. A result other than newsId means the row is gone
      // or not in client 0.
      int locked = DB.getSQLValueEx(
          transactionName,
          "SELECT AJ_AI_TrainingNews_ID FROM " + table("AJ_AI_TrainingNews")
              + " WHERE AJ_AI_TrainingNews_ID=? AND AD_Client_ID=0 FOR UPDATE",
          newsId);
      if (locked != newsId) {
        transaction.rollback();
        return false;
      }
      // The file paths are captured before the attachment rows are deleted, while they can still
      // be looked up.
      Set<Path> newsPaths = EurekaAttachmentStorage.captureNewsPaths(ctx, tableId, newsId, transactionName);
      DB.executeUpdateEx(
          "DELETE FROM " + table("AD_Attachment")
              + " WHERE AD_Table_ID=? AND Record_ID=? AND AD_Client_ID=0",
          new Object[] {tableId, newsId},
          transactionName);
      int deleted = DB.executeUpdateEx(
          "DELETE FROM " + table("AJ_AI_TrainingNews") + " WHERE AJ_AI_TrainingNews_ID=? AND AD_Client_ID=0",
          new Object[] {newsId},
          transactionName);
      if (deleted != 1) {
        transaction.rollback();
        return false;
      }
      if (!transaction.commit()) throw new IllegalStateException("No se pudo confirmar el borrado de la novedad.");
      committed = true;
      // Files are removed only after the commit, so a rollback leaves them in place. The committed
      // flag stops a rollback if this cleanup throws.
      EurekaAttachmentStorage.cleanupDeletedNewsFiles(ctx, tableId, newsPaths);
      return true;
    } catch (RuntimeException ex) {
      if (!committed) transaction.rollback();
      throw new IllegalStateException("No se pudo borrar la novedad y sus adjuntos.", ex);
    } finally {
      transaction.close();
    }
  }

  /**
   * Compares ids only; the MRole objects are not compared.
   */
  private static boolean sameIdentity(Identity left, Identity right) {
    return left != null
        && right != null
        && left.clientId == right.clientId
        && left.orgId == right.orgId
        && left.userId == right.userId
        && left.roleId == right.roleId;
  }

  /**
   * Requires table and record write access and exactly one active read-write window-access row for
   * the role on a window with this name. A count of 2 also returns false.
   */
  private boolean canUpdate(Identity identity, int newsId) {
    int tableId =
        DB.getSQLValueEx(
            null,
            "SELECT AD_Table_ID FROM adempiere.AD_Table WHERE lower(TableName)='aj_ai_trainingnews'");
    if (tableId <= 0
        || !identity.role.isTableAccess(tableId, false)
        || !identity.role.isRecordAccess(tableId, newsId, false)) return false;
    int allowed =
        DB.getSQLValueEx(
            null,
            "SELECT COUNT(*) FROM adempiere.AD_Window_Access wa"
                + " JOIN adempiere.AD_Window w ON w.AD_Window_ID=wa.AD_Window_ID"
                + " WHERE w.Name='Novedades de Eureka' AND w.IsActive='Y'"
                + " AND wa.AD_Role_ID=? AND wa.IsActive='Y' AND wa.IsReadWrite='Y'",
            identity.roleId);
    return allowed == 1 && isReadable(identity, newsId, true);
  }

  /**
   * Validates the id, limits editing to client 0 or 1000038, then checks window, table, field and
   * record write access. It ends with a write-mode readability query.
   */
  private Identity requireEditorialWrite(Properties ctx, int newsId, String... fields) {
    if (newsId <= 0) throw new SecurityException("La novedad editorial no es válida.");
    Identity identity = requireIdentity(ctx);
    // Only client 0 and client 1000038 manage news; window, table, field and record
    // access are still checked below.
    if (identity.clientId != 0 && identity.clientId != 1000038)
      throw new SecurityException("La identidad actual no administra novedades.");
    // The table id comes from an active dictionary row and is matched on the lowercase table name.
    int tableId =
        DB.getSQLValueEx(
            null,
            "SELECT AD_Table_ID FROM adempiere.AD_Table"
                + " WHERE lower(TableName)='aj_ai_trainingnews' AND IsActive='Y'");
    int windowId =
        DB.getSQLValueEx(
            null,
            "SELECT w.AD_Window_ID FROM adempiere.AD_Window w JOIN adempiere.AD_Tab t"
                + " ON t.AD_Window_ID=w.AD_Window_ID AND t.IsActive='Y'"
                + " WHERE t.AD_Table_ID=? AND w.IsActive='Y' AND w.Name='Novedades de Eureka'"
                + " ORDER BY w.AD_Window_ID FETCH FIRST 1 ROW ONLY",
            tableId);
    AssistantSecurity.requireWindowWrite(ctx, windowId);
    AssistantSecurity.requireTableWrite(ctx, tableId);
    AssistantSecurity.requireFieldsWrite(ctx, tableId, fields);
    // Record access is checked in write mode, and isReadable with write=true skips the active and
    // date filters.
    if (!identity.role.isRecordAccess(tableId, newsId, false) || !isReadable(identity, newsId, true))
      throw new SecurityException("El registro de la novedad no es editable.");
    return identity;
  }

  /**
   * Unlike requireEditorialWrite, no record is involved; only the catalog link field must be
   * writable.
   */
  private Identity requireSystemCourseEditor(Properties ctx) {
    Identity identity = requireIdentity(ctx);
    if (identity.clientId != 0)
      throw new SecurityException("Solo un editor System puede administrar cursos de novedades.");
    int tableId = newsTableId();
    int windowId = newsWindowId(tableId);
    AssistantSecurity.requireWindowWrite(ctx, windowId);
    AssistantSecurity.requireTableWrite(ctx, tableId);
    AssistantSecurity.requireFieldsWrite(ctx, tableId, "AJ_AI_TrainingCatalogNode_ID");
    return identity;
  }

  /**
   * First runs the full editorial check, then additionally requires client 0.
   */
  private Identity requireSystemEditorialWrite(Properties ctx, int newsId, String... fields) {
    Identity identity = requireEditorialWrite(ctx, newsId, fields);
    if (identity.clientId != 0)
      throw new SecurityException("Solo un editor System puede administrar cursos de novedades.");
    return identity;
  }

  /**
   * Throws a SecurityException instead of returning a non-positive id, so callers always receive a
   * usable table id.
   */
  private static int newsTableId() {
    int tableId =
        DB.getSQLValueEx(
            null,
            "SELECT AD_Table_ID FROM adempiere.AD_Table"
                + " WHERE lower(TableName)='aj_ai_trainingnews' AND IsActive='Y'");
    if (tableId <= 0) throw new SecurityException("La tabla de novedades no est\u00e1 disponible.");
    return tableId;
  }

  /**
   * Picks the lowest matching window id when several active windows with this name have a tab on
   * the table.
   */
  private static int newsWindowId(int tableId) {
    return DB.getSQLValueEx(
        null,
        "SELECT w.AD_Window_ID FROM adempiere.AD_Window w JOIN adempiere.AD_Tab t"
            + " ON t.AD_Window_ID=w.AD_Window_ID AND t.IsActive='Y'"
            + " WHERE t.AD_Table_ID=? AND w.IsActive='Y' AND w.Name='Novedades de Eureka'"
            + " ORDER BY w.AD_Window_ID FETCH FIRST 1 ROW ONLY",
        tableId);
  }

  /**
   * Commits only when exactly one row changed. Zero rows, meaning a stale original, a no-op or an
   * invisible record, or more than one row, roll back and return false.
   */
  private boolean executeEditorialUpdate(String sql, Object[] parameters, String failureMessage) {
    Trx transaction = Trx.get(Trx.createTrxName("TrainingNewsEdit"), true);
    try {
      int changed = DB.executeUpdateEx(sql, parameters, transaction.getTrxName());
      if (changed == 1) {
        if (!transaction.commit()) throw new IllegalStateException("No se pudo confirmar la edición de la novedad.");
        return true;
      }
      transaction.rollback();
      return false;
    } catch (RuntimeException ex) {
      transaction.rollback();
      throw new IllegalStateException(failureMessage, ex);
    } finally {
      transaction.close();
    }
  }

  /**
   * Published, inside the visible date window, and either carrying an EndDate or launched within
   * RECENT_DAYS. An explicit EndDate keeps an older launch recent until that date.
   */
  private static String recentWhere() {
    return " AND n.IsPublished='Y'" + visibleDatePredicate()
        + " AND (n.EndDate IS NOT NULL OR n.LaunchDate >= "
        + DAY_START_IN_CHILE + " - INTERVAL '" + RECENT_DAYS + " days')";
  }

  private static String visibleDatePredicate() {
    return " AND " + visibleDateWindow();
  }

  /**
   * A launch before tomorrow's midnight counts, so news launching today is included. An EndDate
   * equal to today stays visible for the whole day.
   */
  private static String visibleDateWindow() {
    return "n.LaunchDate < " + DAY_START_IN_CHILE + " + INTERVAL '1 day'"
        + " AND (n.EndDate IS NULL OR n.EndDate >= " + DAY_START_IN_CHILE + ")";
  }

  /**
   * Builds the date condition for history queries, using table access, table access level and
   * window access.
   */
  private String historyDatePredicate(Identity identity) {
    // A System editor also sees the records it can write, even outside the visible
    // date window; everyone else sees only the visible date window.
    if (identity.clientId == 0) {
      int tableId = newsTableId();
      if (identity.role.isTableAccess(tableId, false)
          && identity.role.isTableAccessLevel(tableId, false)
          && Boolean.TRUE.equals(identity.role.getWindowAccess(newsWindowId(tableId)))) {
        // The subquery embeds all its ids and adds no placeholders, which history and
        // historyMonthCounts rely on when binding by position.
        String editable = securedNews(
            identity,
            "SELECT n.AJ_AI_TrainingNews_ID FROM AJ_AI_TrainingNews n WHERE n.IsActive='Y'",
            true);
        return " AND ((" + visibleDateWindow() + ") OR n.AJ_AI_TrainingNews_ID IN (" + editable + "))";
      }
    }
    return visibleDatePredicate();
  }

  /**
   * A null filter is refused rather than treated as ALL.
   */
  private static String publicationPredicate(PublicationFilter filter) {
    if (filter == null)
      throw new IllegalArgumentException("El filtro de publicación es obligatorio.");
    return filter == PublicationFilter.DRAFT
        ? " AND n.IsPublished='N'"
        : filter == PublicationFilter.PUBLISHED ? " AND n.IsPublished='Y'" : "";
  }

  /**
   * Only the where fragment carries placeholders. offset and limit are ints concatenated into the
   * SQL text.
   */
  private List<News> select(
      Identity identity, String where, Object[] parameters, int offset, int limit) {
    // The secured subquery is aliased n again in the outer query, so the where fragments written
    // against n work unchanged.
    String news =
        securedNews(
            identity,
            "SELECT n.AJ_AI_TrainingNews_ID,n.Title,n.Subtitle,n.BodyText,n.Description,"
                + "n.LaunchDate,n.CreatedBy,n.AJ_AI_TrainingCatalogNode_ID,n.IsPublished,"
                + "n.EndDate,n.AJ_BannerTop,n.AJ_BannerBottom FROM AJ_AI_TrainingNews n"
                + " WHERE n.IsActive='Y'",
            false);
    // LEFT JOINs keep news whose course is missing or not fully published; the ids then become 0
    // through COALESCE.
    String sql =
        "SELECT n.AJ_AI_TrainingNews_ID,n.Title,COALESCE(n.Subtitle,''),COALESCE(n.BodyText,''),"
            + "COALESCE(n.Description,''),n.LaunchDate,n.CreatedBy,COALESCE(u.Name,''),"
            + "COALESCE(cn.AJ_AI_TrainingCatalogNode_ID,0),COALESCE(g.AJ_AI_TrainingGuide_ID,0),"
            + "n.IsPublished,n.EndDate,COALESCE(n.AJ_BannerTop,''),COALESCE(n.AJ_BannerBottom,'')"
            + " FROM (" + news + ") n LEFT JOIN adempiere.AD_User u ON u.AD_User_ID=n.CreatedBy"
            + " LEFT JOIN " + table("AJ_AI_TrainingCatalogNode") + " cn"
            + " ON cn.AJ_AI_TrainingCatalogNode_ID=n.AJ_AI_TrainingCatalogNode_ID"
            + " AND cn.AD_Client_ID=0 AND cn.IsActive='Y' AND cn.IsPublished='Y'"
            + publishedCourseTreePredicate("cn")
            + " LEFT JOIN " + table("AJ_AI_TrainingGuide") + " g"
            + " ON g.AJ_AI_TrainingGuide_ID=cn.AJ_AI_TrainingGuide_ID"
            + " AND g.AD_Client_ID=0 AND g.IsActive='Y' AND g.IsPublished='Y'"
            + " WHERE 1=1" + where + " ORDER BY n.LaunchDate DESC,n.AJ_AI_TrainingNews_ID DESC"
            + " OFFSET " + offset + " ROWS FETCH NEXT " + limit + " ROWS ONLY";
    List<News> result = new ArrayList<>();
    try (PreparedStatement statement = DB.prepareStatement(sql, null)) {
      statement.setQueryTimeout(5);
      int index = 1;
      for (Object value : parameters) statement.setObject(index++, value);
      statement.setMaxRows(limit);
      try (ResultSet rows = statement.executeQuery()) {
        while (rows.next()) result.add(read(rows));
      }
      return result;
    } catch (Exception ex) {
      throw new IllegalStateException("No se pudieron consultar las novedades de Eureka.", ex);
    }
  }

  /**
   * The column positions match the SELECT in select(); columns 6 and 12 hold the dates and 11 the
   * publication flag.
   */
  private static News read(ResultSet row) throws Exception {
    java.sql.Date launch = row.getDate(6);
    java.sql.Date end = row.getDate(12);
    return new News(
        row.getInt(1),
        row.getString(2),
        row.getString(3),
        row.getString(4),
        row.getString(5),
        launch == null ? null : launch.toLocalDate(),
        row.getInt(7),
        row.getString(8),
        row.getInt(9),
        row.getInt(10),
        "Y".equals(row.getString(11)),
        end == null ? null : end.toLocalDate(),
        row.getString(13),
        row.getString(14));
  }

  /**
   * In write mode the active and date filters are dropped, so editors can reach expired or
   * inactive rows that the role can update.
   */
  private boolean isReadable(Identity identity, int newsId, boolean write) {
    String sql =
        securedNews(
            identity,
            "SELECT n.AJ_AI_TrainingNews_ID FROM AJ_AI_TrainingNews n"
                + " WHERE n.AJ_AI_TrainingNews_ID=?"
                + (write ? "" : " AND n.IsActive='Y'" + visibleDatePredicate()),
            write);
    try (PreparedStatement statement = DB.prepareStatement(sql, null)) {
      statement.setQueryTimeout(5);
      statement.setInt(1, newsId);
      try (ResultSet row = statement.executeQuery()) {
        return row.next();
      }
    } catch (Exception ex) {
      throw new IllegalStateException("No se pudo validar el acceso a la novedad.", ex);
    }
  }

  /**
   * The same conditions as the eligible subquery in confirmStarted, run alone as an early check.
   */
  private boolean isEligible(Identity identity, int newsId, int expectedGuideId) {
    String sql =
        securedNews(
            identity,
            "SELECT n.AJ_AI_TrainingNews_ID FROM AJ_AI_TrainingNews n"
                + " WHERE n.AJ_AI_TrainingNews_ID=? AND n.IsActive='Y'" + recentWhere()
                + coursePredicate(expectedGuideId),
            false);
    try (PreparedStatement statement = DB.prepareStatement(sql, null)) {
      statement.setQueryTimeout(5);
      statement.setInt(1, newsId);
      try (ResultSet row = statement.executeQuery()) {
        return row.next();
      }
    } catch (Exception ex) {
      throw new IllegalStateException("No se pudo validar la vigencia de la novedad.", ex);
    }
  }

  /**
   * The guide id is concatenated as an int; 0 or less adds nothing.
   */
  private String coursePredicate(int expectedGuideId) {
    if (expectedGuideId <= 0) return "";
    return " AND EXISTS (SELECT 1 FROM " + table("AJ_AI_TrainingCatalogNode") + " expected_node"
        + " JOIN " + table("AJ_AI_TrainingGuide") + " expected_guide"
        + " ON expected_guide.AJ_AI_TrainingGuide_ID=expected_node.AJ_AI_TrainingGuide_ID"
        + " AND expected_guide.AD_Client_ID=0 AND expected_guide.IsActive='Y'"
        + " AND expected_guide.IsPublished='Y'"
        + " WHERE expected_node.AJ_AI_TrainingCatalogNode_ID=n.AJ_AI_TrainingCatalogNode_ID"
        + " AND expected_node.AD_Client_ID=0 AND expected_node.IsActive='Y'"
        + " AND expected_node.IsPublished='Y'"
        + publishedCourseTreePredicate("expected_node")
        + " AND expected_guide.AJ_AI_TrainingGuide_ID=" + expectedGuideId + ")";
  }

  /**
   * Only two aliases are accepted because the alias is concatenated into SQL.
   */
  private String publishedCourseTreePredicate(String alias) {
    if (!"cn".equals(alias) && !"expected_node".equals(alias))
      throw new IllegalArgumentException("Alias de curso inválido.");
    // The node's entire ancestor chain must be active and published in AD_Client 0.
    String catalog = table("AJ_AI_TrainingCatalogNode");
    // The recursion starts from active, published roots and descends only through active,
    // published children, so a node with any hidden ancestor is left out.
    return " AND " + alias + ".AJ_AI_TrainingCatalogNode_ID IN (WITH RECURSIVE published_catalog"
        + "(node_id) AS (SELECT root.AJ_AI_TrainingCatalogNode_ID FROM " + catalog
        + " root WHERE root.AD_Client_ID=0 AND root.Parent_ID IS NULL"
        + " AND root.IsActive='Y' AND root.IsPublished='Y'"
        + " UNION ALL SELECT child.AJ_AI_TrainingCatalogNode_ID FROM " + catalog
        + " child JOIN published_catalog parent ON parent.node_id=child.Parent_ID"
        + " WHERE child.AD_Client_ID=0 AND child.IsActive='Y'"
        + " AND child.IsPublished='Y')"
        + " SELECT node_id FROM published_catalog)";
  }

  /**
   * Role access is added through MRole.addAccessSQL on alias n, in write mode when requested.
   */
  private String securedNews(Identity identity, String sql, boolean write) {
    // Rows are limited to System and the caller's client; clients other than 0 and
    // 1000038 see only published news. Role access is then added on top.
    String explicitTenant = sql
        + " AND n.AD_Client_ID IN (0," + identity.clientId + ")"
        + (identity.clientId != 0 && identity.clientId != 1000038 ? " AND n.IsPublished='Y'" : "");
    String secured = identity.role.addAccessSQL(explicitTenant, "n", true, write);
    // The SQL is written against the bare table name and only afterwards qualified with the
    // schema. Every occurrence of the marker is replaced, and its absence throws.
    String marker = "FROM AJ_AI_TrainingNews n";
    if (!secured.contains(marker))
      throw new IllegalStateException("No se pudo aplicar el alcance de la tabla de novedades.");
    return secured.replace(marker, "FROM " + table("AJ_AI_TrainingNews") + " n");
  }

  /**
   * Returns null when the session does not exist for this client and user or has no role;
   * requireIdentity can still throw for a role that is no longer valid.
   */
  private Identity sessionIdentity(int clientId, int userId, int sessionId) {
    String sql =
        "SELECT AD_Org_ID,COALESCE(AD_Role_ID,-1) FROM " + table("AD_Session")
            + " WHERE AD_Session_ID=? AND AD_Client_ID=? AND CreatedBy=?";
    try (PreparedStatement statement = DB.prepareStatement(sql, null)) {
      statement.setQueryTimeout(5);
      statement.setInt(1, sessionId);
      statement.setInt(2, clientId);
      statement.setInt(3, userId);
      try (ResultSet row = statement.executeQuery()) {
        if (!row.next()) return null;
        int roleId = row.getInt(2);
        if (roleId < 0) return null;
        // Rebuild the identity from the stored session only, not from the caller's
        // context; the role must still be valid for the org and user.
        Properties ctx = new Properties();
        Env.setContext(ctx, "#AD_Client_ID", clientId);
        Env.setContext(ctx, "#AD_Org_ID", row.getInt(1));
        Env.setContext(ctx, "#AD_User_ID", userId);
        Env.setContext(ctx, "#AD_Role_ID", roleId);
        return requireIdentity(ctx);
      }
    } catch (Exception ex) {
      throw new IllegalStateException("No se pudo revalidar la sesión de la novedad.", ex);
    }
  }

  /**
   * Returns null when there is no session row, 0 when no news is stored yet, or the stored id.
   */
  private Number sessionNews(int clientId, int userId, int sessionId, String trxName) {
    String sql =
        "SELECT AJ_AI_TrainingNews_ID FROM " + table("AD_Session")
            + " WHERE AD_Session_ID=? AND AD_Client_ID=? AND CreatedBy=?";
    try (PreparedStatement statement = DB.prepareStatement(sql, trxName)) {
      statement.setQueryTimeout(5);
      statement.setInt(1, sessionId);
      statement.setInt(2, clientId);
      statement.setInt(3, userId);
      try (ResultSet row = statement.executeQuery()) {
        if (!row.next()) return null;
        Number value = (Number) row.getObject(1);
        return value == null ? 0 : value;
      }
    } catch (Exception ex) {
      throw new IllegalStateException("No se pudo comprobar la confirmación de la sesión.", ex);
    }
  }

  /**
   * Looks across all of the user's sessions, not just the current one.
   */
  private boolean confirmationExists(
      int clientId, int userId, int newsId, String trxName) {
    String sql =
        "SELECT 1 FROM " + table("AD_Session")
            + " WHERE AD_Client_ID=? AND CreatedBy=? AND AJ_AI_TrainingNews_ID=?"
            + " FETCH FIRST 1 ROW ONLY";
    try (PreparedStatement statement = DB.prepareStatement(sql, trxName)) {
      statement.setQueryTimeout(5);
      statement.setInt(1, clientId);
      statement.setInt(2, userId);
      statement.setInt(3, newsId);
      try (ResultSet row = statement.executeQuery()) {
        return row.next();
      }
    } catch (Exception ex) {
      throw new IllegalStateException("No se pudo comprobar el historial de confirmaciones.", ex);
    }
  }

  /**
   * All four context keys must be present. An org of 0 skips the org-access check, and the user id
   * must be positive.
   */
  private static Identity requireIdentity(Properties ctx) {
    if (ctx == null
        || ctx.getProperty("#AD_Client_ID") == null
        || ctx.getProperty("#AD_Org_ID") == null
        || ctx.getProperty("#AD_User_ID") == null
        || ctx.getProperty("#AD_Role_ID") == null)
      throw new SecurityException("Falta un contexto autenticado para consultar novedades.");
    int clientId = Env.getAD_Client_ID(ctx);
    int orgId = Env.getAD_Org_ID(ctx);
    int userId = Env.getAD_User_ID(ctx);
    int roleId = Env.getAD_Role_ID(ctx);
    if (clientId < 0 || orgId < 0 || userId <= 0 || roleId < 0)
      throw new SecurityException("La identidad de novedades no es válida.");
    MRole role = AssistantSecurity.requireRole(ctx);
    if (orgId > 0 && !role.isOrgAccess(orgId, false))
      throw new SecurityException("El rol no puede usar la compañía u organización actuales.");
    return new Identity(clientId, orgId, userId, roleId, role);
  }

  /**
   * Only these table names are allowed, since the result is concatenated into SQL; any other name
   * throws.
   */
  private String table(String name) {
    if (!"AJ_AI_TrainingNews".equals(name)
        && !"AD_Attachment".equals(name)
        && !"AD_Session".equals(name)
        && !"AD_Preference".equals(name)
        && !"AD_User".equals(name)
        && !"AJ_AI_TrainingCatalogNode".equals(name)
        && !"AJ_AI_TrainingGuide".equals(name))
      throw new IllegalArgumentException("Tabla de novedades inválida.");
    return schema + "." + name;
  }

  /**
   * Ids and role taken from one context. sameIdentity compares the four ids.
   */
  private static final class Identity {
    private final int clientId;
    private final int orgId;
    private final int userId;
    private final int roleId;
    private final MRole role;

    private Identity(int clientId, int orgId, int userId, int roleId, MRole role) {
      this.clientId = clientId;
      this.orgId = orgId;
      this.userId = userId;
      this.roleId = roleId;
      this.role = role;
    }
  }
}
