package org.telnolia.eurekatasks;

import org.compiere.util.DB;

/** The name Eureka Tasks shows for a user: the print name when it has one, else the user name. */
final class EurekaTasksDisplayNameService {

    /** SQL expression over the AD_User alias; NULL when a LEFT JOINed user is absent. */
    static String displayNameSql(String alias) {
        return "COALESCE(NULLIF(BTRIM(" + alias + ".PrintName),'')," + alias + ".Name)";
    }

    /** The display name of one user, for a principal that is still valid. */
    String getDisplayName(EurekaTasksDtos.Principal principal, int userId) {
        if (!EurekaTasksSecurity.isValidPrincipal(principal))
            throw new SecurityException(EurekaTasksSecurity.ACCESS_DENIED_MESSAGE);
        return DB.getSQLValueStringEx(null, "SELECT " + displayNameSql("u") + " FROM AD_User u WHERE u.AD_User_ID=?",
            userId);
    }
}
