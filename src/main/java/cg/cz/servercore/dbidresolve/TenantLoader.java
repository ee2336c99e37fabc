/*
 * Produces a map from database name to its description or manifest text.
 */
package cg.cz.servercore.dbidresolve;

import java.sql.SQLException;
import java.util.Map;

public interface TenantLoader {
	Map<String, String>  resolveTenants() throws SQLException;
}
