/*
 * Decides whether a named System automation may run, and keeps it from running twice at once. Each
 * supported name maps to a fixed Policy holding default minutes, the required queue type and an
 * advisory-lock key. find reads the single System scheduler row for that process and checks its
 * cadence. requireScheduled adds checks on the scheduler context, the user's System role and
 * process access. tryLock takes a PostgreSQL session advisory lock on a connection that the
 * returned Guard holds. Callers validate first, then lock, and must close the Guard to release
 * both the lock and the connection.
 */
package org.compiere.model;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Properties;
import java.util.logging.Level;

import org.adempiere.exceptions.AdempiereException;
import org.compiere.db.CConnection;
import org.compiere.util.CLogger;
import org.compiere.util.DB;
import org.compiere.util.Env;

public final class SystemAutomationSchedule
{
  public static final String SUPERVISION = "EurekaExecutionSupervision";
  public static final String CHAT = "EurekaTasksChatAutomation";
  public static final String PIA = "PIACommentaryReview";
  public static final String GMAIL = "EurekaTasksGmailSync";
  public static final String COLLECTION = "CollectionMailAutomation";
  public static final String CREDIT = "CustomerCreditNightly";
  public static final String RETENTION = "EurekaTasksAttachmentRetention";
  private static final String ENVIRONMENT_KEY = "EnvironmentKey";
  /**
   * First key of the two-key advisory lock; the second key is the Policy lockKey, so each
   * automation locks a distinct pair under this shared first key.
   */
  private static final int LOCK_NAMESPACE = 0x45555241;

  private SystemAutomationSchedule()
  {
  }

  /**
   * Returns null when no System scheduler exists for the process. Throws for an unsupported name,
   * for more than one matching scheduler row, for a process not owned by client 0, or when the
   * cadence fails validCadence. active is true only when both the scheduler and the process are
   * active.
   */
  public static Snapshot find(String value)
  {
    Policy policy = policy(value);
    String sql = "SELECT s.AD_Scheduler_ID,s.IsActive,s.Frequency,p.IsActive,s.ABI_QueueType,s.AJ_DateNextRun,s.ScheduleType,s.FrequencyType,p.AD_Client_ID,p.AD_Process_ID "
        + "FROM adempiere.AD_Scheduler s JOIN adempiere.AD_Process p ON p.AD_Process_ID=s.AD_Process_ID "
        + "WHERE s.AD_Client_ID=0 AND s.AD_Org_ID=0 AND p.Value=? ORDER BY s.AD_Scheduler_ID";
    // A null transaction name means the read runs outside any transaction.
    try (PreparedStatement statement = DB.prepareStatement(sql, null))
    {
      statement.setString(1, policy.value);
      try (ResultSet rows = statement.executeQuery())
      {
        if (!rows.next())
          return null;
        int id = rows.getInt(1);
        boolean schedulerActive = "Y".equals(rows.getString(2));
        int minutes = rows.getInt(3);
        boolean processActive = "Y".equals(rows.getString(4));
        String queueType = trimToNull(rows.getString(5));
        Timestamp fixedTime = rows.getTimestamp(6);
        String scheduleType = rows.getString(7);
        String frequencyType = rows.getString(8);
        int processClientId = rows.getInt(9);
        int processId = rows.getInt(10);
        // The ORDER BY only makes the first row stable; a second row is treated as an error
        // instead of being ignored.
        if (rows.next())
          throw new AdempiereException("Existe más de una agenda System para el proceso " + policy.value + ".");
        if (processClientId != 0)
          throw new AdempiereException("El proceso " + policy.value + " debe pertenecer a System.");
        if (!validCadence(policy.value, scheduleType, frequencyType, minutes, fixedTime))
          throw new AdempiereException("La agenda " + policy.value + " no tiene la cadencia permitida.");
        boolean active = schedulerActive && processActive;
        // environmentKey runs a second query while this result set is still open; the key is null
        // when no active EnvironmentKey parameter is set.
        return new Snapshot(id, active, minutes, environmentKey(id), processId, queueType);
      }
    }
    catch (SQLException failure)
    {
      throw new AdempiereException("No fue posible leer la agenda System " + policy.value + ".", failure);
    }
  }

  /**
   * Every schedule must use ScheduleType F. COLLECTION and CREDIT must run daily (D), once, at a
   * fixed time. CHAT must use minutes (M) with any frequency of at least 1. Every other name must
   * use minutes between 1 and 1440. For example, GMAIL with F, M, 30 passes, while F, M, 1441
   * fails for GMAIL but passes for CHAT.
   */
  static boolean validCadence(String value, String scheduleType, String frequencyType, int frequency,
      Timestamp fixedTime)
  {
    if (COLLECTION.equals(value) || CREDIT.equals(value))
      return "F".equals(scheduleType) && "D".equals(frequencyType) && frequency == 1 && fixedTime != null;
    if (CHAT.equals(value))
      return "F".equals(scheduleType) && "M".equals(frequencyType) && frequency >= 1;
    return "F".equals(scheduleType) && "M".equals(frequencyType) && frequency >= 1 && frequency <= 1440;
  }

  /**
   * ctx must carry client, org, user, role and scheduler ids as the native scheduler sets them.
   * The first failed check throws. A returned Snapshot therefore means the run belongs to the
   * expected active System schedule, with an authorized role and the policy's queue.
   */
  public static Snapshot requireScheduled(Properties ctx, String value)
  {
    Policy policy = policy(value);
    if (ctx == null || !ctx.containsKey("#AD_Client_ID") || !ctx.containsKey("#AD_Org_ID")
        || !ctx.containsKey("#AD_User_ID") || !ctx.containsKey("#AD_Role_ID") || !ctx.containsKey("#AD_Scheduler_ID"))
    {
      throw new AdempiereException("La automatización requiere un contexto completo del scheduler nativo.");
    }
    int clientId = Env.getAD_Client_ID(ctx);
    int orgId = Env.getAD_Org_ID(ctx);
    int userId = Env.getAD_User_ID(ctx);
    int roleId = Env.getAD_Role_ID(ctx);
    int schedulerId = Env.getContextAsInt(ctx, "#AD_Scheduler_ID");
    // Client and org must both be 0, and user and scheduler ids must be positive; a role id of 0
    // passes this check.
    if (clientId != 0 || orgId != 0 || userId <= 0 || roleId < 0 || schedulerId <= 0)
      throw new AdempiereException("La automatización requiere usuario, rol y agenda válidos en System/*.");
    String authorizationSql = "SELECT COUNT(*) FROM adempiere.AD_User_Roles ur "
        + "JOIN adempiere.AD_User u ON u.AD_User_ID=ur.AD_User_ID AND u.IsActive='Y' "
        + "JOIN adempiere.AD_Role r ON r.AD_Role_ID=ur.AD_Role_ID AND r.IsActive='Y' "
        + "WHERE ur.AD_User_ID=? AND ur.AD_Role_ID=? AND ur.IsActive='Y' "
        + "AND u.AD_Client_ID=0 AND r.AD_Client_ID=0 AND trim(r.UserLevel)='S'";
    // The count must be exactly 1; zero means there is no active assignment of an active
    // System-level role to an active System user.
    if (DB.getSQLValueEx(null, authorizationSql, userId, roleId) != 1)
      throw new AdempiereException("El usuario no tiene un rol System activo y asignado para esta agenda.");
    Snapshot snapshot = find(policy.value);
    if (snapshot == null)
      throw new AdempiereException("No existe la agenda System para el proceso " + policy.value + ".");
    // Rejects a run whose context names a different scheduler than the one found for this process.
    if (snapshot.id != schedulerId)
      throw new AdempiereException("La ejecución no corresponde a la agenda System esperada para " + policy.value + ".");
    if (!snapshot.active)
      throw new AdempiereException("El proceso y su agenda System deben estar activos para " + policy.value + ".");
    MRole role = MRole.get(ctx, roleId, userId, true);
    if (role == null || role.getProcessAccess(snapshot.processId) == null)
      throw new AdempiereException("El rol System no tiene acceso al proceso " + policy.value + ".");
    // policy.queueType is never null, so a snapshot with a blank queue type, trimmed to null,
    // fails here.
    if (!policy.queueType.equals(snapshot.queueType))
      throw new AdempiereException("La agenda " + policy.value + " debe usar la cola " + policy.queueType + ".");
    return snapshot;
  }

  /**
   * Returns null without throwing when another session already holds the lock; any SQL failure
   * closes the connection and throws. The lock belongs to the database session, so the connection
   * stays open inside the Guard until it is closed.
   */
  public static Guard tryLock(String value)
  {
    Policy policy = policy(value);
    Connection connection = null;
    try
    {
      // SUPERVISION gets a connection opened directly through DriverManager with short timeouts;
      // all other names use DB.getConnectionRW.
      connection = SUPERVISION.equals(value) ? dedicatedSupervisorConnection() : DB.getConnectionRW();
      if (connection == null)
        throw new SQLException("No se obtuvo una conexión dedicada.");
      // With autocommit on, the lock query does not leave a transaction open on a connection that
      // is held for the whole run.
      connection.setAutoCommit(true);
      try (PreparedStatement statement = connection.prepareStatement("SELECT pg_try_advisory_lock(?, ?)"))
      {
        // Caps the query at 5 seconds; pg_try_advisory_lock itself returns at once instead of
        // waiting for the lock.
        statement.setQueryTimeout(5);
        statement.setInt(1, LOCK_NAMESPACE);
        statement.setInt(2, policy.lockKey);
        try (ResultSet result = statement.executeQuery())
        {
          if (!result.next() || !result.getBoolean(1))
          {
            // The lock was not granted, so no Guard will own this connection and it is closed
            // here.
            connection.close();
            return null;
          }
        }
      }
      return new Guard(connection, policy.lockKey);
    }
    catch (SQLException failure)
    {
      closeQuietly(connection);
      throw new AdempiereException("No fue posible bloquear la automatización " + policy.value + ".", failure);
    }
  }

  /**
   * Opens a new connection that is not drawn from the DB pool, using the configured URL and
   * credentials; connectTimeout and socketTimeout are PostgreSQL JDBC driver settings given in
   * seconds.
   */
  private static Connection dedicatedSupervisorConnection() throws SQLException
  {
    CConnection configuration = CConnection.get();
    Properties options = new Properties();
    options.setProperty("user", configuration.getDbUid());
    options.setProperty("password", configuration.getDbPwd());
    options.setProperty("connectTimeout", "5");
    options.setProperty("socketTimeout", "5");
    return DriverManager.getConnection(configuration.getConnectionURL(), options);
  }

  /**
   * Returns 0 for an unsupported name instead of throwing as policy does.
   */
  static int defaultMinutes(String value)
  {
    Policy policy = policyOrNull(value);
    return policy == null ? 0 : policy.minutes;
  }

  /**
   * Returns null for an unsupported name.
   */
  static String expectedQueueType(String value)
  {
    Policy policy = policyOrNull(value);
    return policy == null ? null : policy.queueType;
  }

  /**
   * Reads the default value of the scheduler's active EnvironmentKey parameter, and only when the
   * matching process parameter is also active. Returns null when there is none or the value is
   * blank, and throws when two are active. SQLException propagates to find, which wraps it.
   */
  private static String environmentKey(int schedulerId) throws SQLException
  {
    String sql = "SELECT sp.ParameterDefault FROM adempiere.AD_Scheduler_Para sp "
        + "JOIN adempiere.AD_Process_Para pp ON pp.AD_Process_Para_ID=sp.AD_Process_Para_ID "
        + "WHERE sp.AD_Scheduler_ID=? AND sp.IsActive='Y' AND pp.IsActive='Y' "
        + "AND pp.ColumnName=? ORDER BY sp.AD_Process_Para_ID";
    try (PreparedStatement statement = DB.prepareStatement(sql, null))
    {
      statement.setInt(1, schedulerId);
      statement.setString(2, ENVIRONMENT_KEY);
      try (ResultSet rows = statement.executeQuery())
      {
        if (!rows.next())
          return null;
        String value = trimToNull(rows.getString(1));
        if (rows.next())
          throw new AdempiereException("La agenda " + schedulerId
              + " tiene más de un parámetro EnvironmentKey activo.");
        return value;
      }
    }
  }

  private static Policy policy(String value)
  {
    Policy policy = policyOrNull(value);
    if (policy == null)
      throw new IllegalArgumentException("Automatización System no soportada: " + value);
    return policy;
  }

  /**
   * Builds a fresh Policy on each call; the lock keys 1 to 7 are distinct across the seven names,
   * and unknown or null names return null.
   */
  private static Policy policyOrNull(String value)
  {
    if (SUPERVISION.equals(value))
      return new Policy(SUPERVISION, 1, "ERP", 6);
    if (CHAT.equals(value))
      return new Policy(CHAT, 5, "AI", 1);
    if (PIA.equals(value))
      return new Policy(PIA, 3, "AI", 2);
    if (GMAIL.equals(value))
      return new Policy(GMAIL, 30, "EML", 3);
    if (RETENTION.equals(value))
      return new Policy(RETENTION, 1440, "ERP", 4);
    if (COLLECTION.equals(value))
      return new Policy(COLLECTION, 1440, "COL", 5);
    if (CREDIT.equals(value))
      return new Policy(CREDIT, 1440, "COL", 7);
    return null;
  }

  /**
   * Returns null for null, empty or whitespace-only text.
   */
  private static String trimToNull(String value)
  {
    if (value == null)
      return null;
    String trimmed = value.trim();
    return trimmed.length() == 0 ? null : trimmed;
  }

  /**
   * A close failure is only logged at FINE, so it never replaces the error being reported.
   */
  private static void closeQuietly(Connection connection)
  {
    if (connection == null)
      return;
    try
    {
      connection.close();
    }
    catch (SQLException closeFailure)
    {
      CLogger.getCLogger(SystemAutomationSchedule.class).log(Level.FINE,
          "No fue posible cerrar la conexión de bloqueo de automatización.", closeFailure);
    }
  }

  /**
   * Immutable result of find; processId and queueType are private and are read only by
   * requireScheduled.
   */
  public static final class Snapshot
  {
    public final int id;
    public final boolean active;
    public final int minutes;
    public final String environmentKey;
    private final int processId;
    private final String queueType;

    private Snapshot(int id, boolean active, int minutes, String environmentKey, int processId, String queueType)
    {
      this.id = id;
      this.active = active;
      this.minutes = minutes;
      this.environmentKey = environmentKey;
      this.processId = processId;
      this.queueType = queueType;
    }
  }

  /**
   * Owns the connection whose database session holds the advisory lock.
   */
  public static final class Guard implements AutoCloseable
  {
    private Connection connection;
    private final int lockKey;

    private Guard(Connection connection, int lockKey)
    {
      this.connection = connection;
      this.lockKey = lockKey;
    }

    /**
     * Repeated calls are harmless because the field is cleared before unlocking, so a second close
     * returns at once. The connection is closed in finally even when unlock fails, and ending the
     * session drops its session-level locks. A false result from pg_advisory_unlock becomes an
     * AdempiereException.
     */
    @Override
    public synchronized void close()
    {
      if (connection == null)
        return;
      Connection owned = connection;
      connection = null;
      try (PreparedStatement statement = owned.prepareStatement("SELECT pg_advisory_unlock(?, ?)"))
      {
        statement.setInt(1, LOCK_NAMESPACE);
        statement.setInt(2, lockKey);
        try (ResultSet result = statement.executeQuery())
        {
          if (!result.next() || !result.getBoolean(1))
            throw new SQLException("PostgreSQL no confirmó la liberación del bloqueo.");
        }
      }
      catch (SQLException failure)
      {
        throw new AdempiereException("No fue posible liberar el bloqueo de automatización.", failure);
      }
      finally
      {
        closeQuietly(owned);
      }
    }
  }

  /**
   * Fixed settings for one automation: its name, default minutes, required queue type and the
   * second advisory-lock key.
   */
  private static final class Policy
  {
    private final String value;
    private final int minutes;
    private final String queueType;
    private final int lockKey;

    private Policy(String value, int minutes, String queueType, int lockKey)
    {
      this.value = value;
      this.minutes = minutes;
      this.queueType = queueType;
      this.lockKey = lockKey;
    }
  }
}
