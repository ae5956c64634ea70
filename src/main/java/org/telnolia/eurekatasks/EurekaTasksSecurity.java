/*
 * Builds and checks Eureka Tasks principals from the session context or from a user id.
 * resolvePrincipal reads the four context ids, resolveSessionPrincipal loads the matching active
 * user and role assignment, and roleIsAuthorized passes the ids to AssistantSecurity.requireRole
 * on a separate context. isValidPrincipal re-resolves a principal and compares it with the stored
 * one, so a changed assignment or altered fields invalidate it. The role checks require a user of
 * client 0 with exactly one active role of type GENERAL_ADMIN_TYPE in the client. Integration and
 * sync principals use such a role with organization 0.
 */
package org.telnolia.eurekatasks;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Properties;

import org.telnolia.ai.AssistantSecurity;
import org.compiere.util.DB;
import org.compiere.util.Env;

/** Seguridad y contexto de sesión de Eureka Tasks. */
public final class EurekaTasksSecurity {
    public static final String ACCESS_DENIED_MESSAGE =
            "La sesión no posee un usuario y rol activos asignados para Eureka Tasks.";
    /**
     * The value compared with AD_Role.Type in every role query here.
     */
    private static final String GENERAL_ADMIN_TYPE = "0";

    private EurekaTasksSecurity() {
    }

    /**
     * False when no authorized principal resolves from the session or when its user is not in
     * client 0.
     */
    public static boolean isCurrentRoleTasksRole() {
        final EurekaTasksDtos.Principal principal = resolveCurrentPrincipal();
        return principal != null && principal.systemUser
                && isTasksRole(principal.adUserId, principal.adRoleId, principal.clientId);
    }

    /**
     * True only when the user is an active client-0 user, holds exactly one active role of this
     * type in the client, and roleId is that role. A user with two such roles in the client is
     * refused even for one of them. The role must belong to the same client as the assignment.
     */
    public static boolean isTasksRole(final int userId, final int roleId,
            final int clientId) {
        if (!isSystemUser(userId) || roleId < 0 || clientId < 0) return false;
        if (countTypeZeroRoles(userId, clientId) != 1) return false;
        final String sql = "SELECT COUNT(*) FROM AD_User_Roles ur "
                + "JOIN AD_Role r ON r.AD_Role_ID=ur.AD_Role_ID "
                + "WHERE ur.AD_User_ID=? AND ur.AD_Role_ID=? "
                + "AND ur.AD_Client_ID=? AND ur.IsActive='Y' "
                + "AND r.AD_Client_ID=? AND r.IsActive='Y' "
                + "AND r.Type=?";
        final int count = DB.getSQLValue(null, sql, Integer.valueOf(userId),
                Integer.valueOf(roleId), Integer.valueOf(clientId),
                Integer.valueOf(clientId), GENERAL_ADMIN_TYPE);
        return count == 1;
    }

    /**
     * Applies the same exactly-one rule as isTasksRole, without naming the role.
     */
    public static boolean hasActiveRoleForClient(final int userId, final int clientId) {
        return isSystemUser(userId) && countTypeZeroRoles(userId, clientId) == 1;
    }

    /**
     * Takes the role from the session context. User and client must equal the arguments, while the
     * organization only needs to be present.
     */
    public static boolean isCurrentGeneralAdministratorForClient(
            final int userId, final int clientId) {
        final Properties context = Env.getCtx();
        return context != null && hasContextValue(context, "#AD_User_ID")
                && hasContextValue(context, "#AD_Role_ID")
                && hasContextValue(context, "#AD_Client_ID")
                && hasContextValue(context, "#AD_Org_ID")
                && Env.getAD_User_ID(context) == userId
                && Env.getAD_Client_ID(context) == clientId
                && isTasksRole(userId, Env.getAD_Role_ID(context), clientId);
    }

    public static EurekaTasksDtos.Principal resolveCurrentPrincipal() {
        return resolvePrincipal(Env.getCtx());
    }

    public static void requireConfigurationAccess(final EurekaTasksDtos.Principal principal) {
        if (!isValidPrincipal(principal) || !principal.canConfigure())
            throw new SecurityException(
                    "Sólo usuarios creados en System pueden configurar Eureka Tasks");
    }

    /**
     * Returns null if any of the four keys is absent; only presence is checked, so an id of 0
     * passes. Marking the result sessionBound makes isValidPrincipal later require the live
     * context to still carry the same ids.
     */
    public static EurekaTasksDtos.Principal resolvePrincipal(final Properties context) {
        if (context == null || !hasContextValue(context, "#AD_User_ID")
                || !hasContextValue(context, "#AD_Role_ID")
                || !hasContextValue(context, "#AD_Client_ID")
                || !hasContextValue(context, "#AD_Org_ID")) return null;
        final EurekaTasksDtos.Principal principal = resolveSessionPrincipal(
                Env.getAD_User_ID(context), Env.getAD_Role_ID(context),
                Env.getAD_Client_ID(context), Env.getAD_Org_ID(context));
        if (principal != null) principal.sessionBound = true;
        return principal != null && roleIsAuthorized(principal) ? principal : null;
    }

    /**
     * Role and client 0 are accepted, user 0 is not. Organization, name, role type and the other
     * fields are compared against a fresh database read. This rejects a principal whose user or
     * role assignment became inactive or whose fields differ from the stored data.
     */
    public static boolean isValidPrincipal(final EurekaTasksDtos.Principal principal) {
        if (principal == null || principal.adUserId <= 0 || principal.adRoleId < 0
                || principal.clientId < 0) return false;
        final EurekaTasksDtos.Principal current = resolveSessionPrincipal(principal.adUserId,
                principal.adRoleId, principal.clientId, principal.orgId);
        return current != null && current.systemUser == principal.systemUser
                && current.sourceClientId == principal.sourceClientId
                && current.sourceOrgId == principal.sourceOrgId
                && current.orgId == principal.orgId
                && current.canViewAllClients == principal.canViewAllClients
                && same(current.name, principal.name)
                && same(current.groupValue, principal.groupValue)
                && (!principal.sessionBound || matchesCurrentContext(principal))
                && roleIsAuthorized(principal);
    }

    /**
     * Requires exactly one role of the type in the client, and the resulting principal gets
     * organization 0.
     */
    public static EurekaTasksDtos.Principal resolveIntegrationPrincipal(final int sourceClientId,
            final int userId) {
        if (!isSystemUser(userId) || countTypeZeroRoles(userId, sourceClientId) != 1)
            return null;
        return integrationPrincipal(userId, sourceClientId);
    }

    /**
     * Picks the lowest client id, then the lowest role id, among the user's active roles of the
     * type. A negative value from the query is treated as no role.
     */
    public static EurekaTasksDtos.Principal resolveSyncPrincipal(final int userId) {
        if (!isSystemUser(userId)) return null;
        final int clientId = DB.getSQLValue(null,
                "SELECT ur.AD_Client_ID FROM AD_User_Roles ur "
                        + "JOIN AD_Role r ON r.AD_Role_ID=ur.AD_Role_ID "
                        + "WHERE ur.AD_User_ID=? AND ur.IsActive='Y' "
                        + "AND r.AD_Client_ID=ur.AD_Client_ID AND r.IsActive='Y' "
                        + "AND r.Type=? ORDER BY ur.AD_Client_ID,ur.AD_Role_ID "
                        + "LIMIT 1", Integer.valueOf(userId), GENERAL_ADMIN_TYPE);
        return clientId >= 0 ? integrationPrincipal(userId, clientId) : null;
    }

    private static EurekaTasksDtos.Principal integrationPrincipal(final int userId,
            final int clientId) {
        // When several roles qualify, the lowest AD_Role_ID wins; a negative result returns null.
        final int roleId = DB.getSQLValue(null,
                "SELECT ur.AD_Role_ID FROM AD_User_Roles ur "
                        + "JOIN AD_Role r ON r.AD_Role_ID=ur.AD_Role_ID "
                        + "WHERE ur.AD_User_ID=? AND ur.AD_Client_ID=? "
                        + "AND ur.IsActive='Y' AND r.AD_Client_ID=? "
                        + "AND r.IsActive='Y' AND r.Type=? "
                        + "ORDER BY ur.AD_Role_ID LIMIT 1",
                Integer.valueOf(userId), Integer.valueOf(clientId),
                Integer.valueOf(clientId), GENERAL_ADMIN_TYPE);
        final EurekaTasksDtos.Principal principal = roleId >= 0 ? resolveSessionPrincipal(userId,
                roleId, clientId, 0) : null;
        return principal != null && roleIsAuthorized(principal) ? principal : null;
    }

    private static EurekaTasksDtos.Principal resolveSessionPrincipal(final int userId,
            final int roleId, final int clientId, final int orgId) {
        // Client and role 0 are valid ids here, but a user id of 0 or below is not.
        if (userId <= 0 || roleId < 0 || clientId < 0) return null;
        // The user may belong to client 0 or to the requested client, and the role must belong to
        // the client of the assignment. User, assignment and role must all be active.
        final String sql = "SELECT u.Name,u.AD_Client_ID,r.Name,"
                + "COALESCE(r.Type,'') FROM AD_User u "
                + "JOIN AD_User_Roles ur ON ur.AD_User_ID=u.AD_User_ID "
                + "JOIN AD_Role r ON r.AD_Role_ID=ur.AD_Role_ID "
                + "AND r.AD_Client_ID=ur.AD_Client_ID WHERE u.AD_User_ID=? "
                + "AND u.AD_Client_ID IN (0,?) AND u.IsActive='Y' "
                + "AND ur.AD_Role_ID=? AND ur.AD_Client_ID=? AND ur.IsActive='Y' "
                + "AND r.IsActive='Y'";
        try (PreparedStatement ps = DB.prepareStatement(sql, null)) {
            ps.setInt(1, userId);
            ps.setInt(2, clientId);
            ps.setInt(3, roleId);
            ps.setInt(4, clientId);
            try (ResultSet rs = ps.executeQuery()) {
                if (!rs.next()) return null;
                final EurekaTasksDtos.Principal principal = new EurekaTasksDtos.Principal();
                principal.adUserId = userId;
                principal.adRoleId = roleId;
                principal.clientId = clientId;
                // Negative organizations are clamped to 0, and the source client and organization
                // start equal to the session ones.
                principal.orgId = Math.max(0, orgId);
                principal.sourceClientId = clientId;
                principal.sourceOrgId = principal.orgId;
                principal.name = rs.getString(1);
                // Users of client 0 count as system users and may view all clients. groupValue
                // holds the role Type, or '' when it is null.
                principal.systemUser = rs.getInt(2) == 0;
                principal.eurekaRoleName = rs.getString(3);
                principal.groupValue = rs.getString(4);
                principal.canViewAllClients = principal.systemUser;
                return principal;
            }
        } catch (final SQLException exception) {
            throw new IllegalStateException(
                    "No fue posible validar el usuario y rol de Eureka Tasks", exception);
        }
    }

    /**
     * Counts the user's active roles of the type that belong to the client, checked on both the
     * assignment and the role.
     */
    private static int countTypeZeroRoles(final int userId, final int clientId) {
        final String sql = "SELECT COUNT(*) FROM AD_User_Roles ur "
                + "JOIN AD_Role r ON r.AD_Role_ID=ur.AD_Role_ID "
                + "WHERE ur.AD_User_ID=? AND ur.AD_Client_ID=? "
                + "AND ur.IsActive='Y' AND r.AD_Client_ID=? "
                + "AND r.IsActive='Y' AND r.Type=?";
        return DB.getSQLValue(null, sql, Integer.valueOf(userId),
                Integer.valueOf(clientId), Integer.valueOf(clientId),
                GENERAL_ADMIN_TYPE);
    }

    public static boolean isSystemUser(final int userId) {
        final String sql = "SELECT COUNT(*) FROM AD_User WHERE AD_User_ID=? "
                + "AND AD_Client_ID=0 AND IsActive='Y'";
        // Non-positive ids return false without querying.
        return userId > 0 && DB.getSQLValue(null, sql, userId) == 1;
    }

    /**
     * All four session ids must equal those of the principal.
     */
    private static boolean matchesCurrentContext(final EurekaTasksDtos.Principal principal) {
        final Properties context = Env.getCtx();
        return context != null && hasContextValue(context, "#AD_User_ID")
                && hasContextValue(context, "#AD_Role_ID")
                && hasContextValue(context, "#AD_Client_ID")
                && hasContextValue(context, "#AD_Org_ID")
                && Env.getAD_User_ID(context) == principal.adUserId
                && Env.getAD_Role_ID(context) == principal.adRoleId
                && Env.getAD_Client_ID(context) == principal.clientId
                && Env.getAD_Org_ID(context) == principal.orgId;
    }

    /**
     * Builds a fresh context holding only the principal's four ids, and those are what requireRole
     * receives. Any runtime exception from requireRole is read as a denial.
     */
    private static boolean roleIsAuthorized(final EurekaTasksDtos.Principal principal) {
        try {
            final Properties context = new Properties();
            Env.setContext(context, "#AD_User_ID", principal.adUserId);
            Env.setContext(context, "#AD_Role_ID", principal.adRoleId);
            Env.setContext(context, "#AD_Client_ID", principal.clientId);
            Env.setContext(context, "#AD_Org_ID", principal.orgId);
            AssistantSecurity.requireRole(context);
            return true;
        } catch (final RuntimeException denied) {
            return false;
        }
    }

    /**
     * Null-safe equality in which two nulls are equal.
     */
    private static boolean same(final Object first, final Object second) {
        return first == null ? second == null : first.equals(second);
    }

    /**
     * Checks only that the key exists, not its value.
     */
    private static boolean hasContextValue(final Properties context,
            final String key) {
        return context.getProperty(key) != null;
    }
}
