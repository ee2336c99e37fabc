/*
 * Lists each database in the global catalog whose name matches the ais pattern and that has a
 * shared description, returning a map from name to description. ExtendedTenantLoaderImpl treats
 * that description as the raw manifest.
 */
package cg.cz.servercore.dbidresolve;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

import javax.sql.DataSource;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class TenantLoaderImpl implements TenantLoader {

	private final Log logger = LogFactory.getLog(TenantLoaderImpl.class);
	private final IGlobalDatasourceFactory globalDatasourceFactory;

	public TenantLoaderImpl(IGlobalDatasourceFactory globalDatasourceFactory) {
		this.globalDatasourceFactory = globalDatasourceFactory;
	}

	@Override
	public Map<String, String>  resolveTenants() throws SQLException {
		DataSource ds = this.globalDatasourceFactory.createGlobalDb();

		HashMap<String, String> dbs = new HashMap<String, String>();

		// The LIKE pattern is ais followed by a fixed run of single-character wildcards, so only
		// names of exactly that length match. The IS NOT NULL test turns the outer join into a
		// filter that drops databases without a description. Rows come back in name order.
		final String QUERYDATABASESTRINGSALL = "SELECT pg_database.datname, pg_shdescription.description FROM pg_database LEFT OUTER JOIN pg_shdescription ON pg_shdescription.objoid=pg_database.oid WHERE pg_database.datname IS NOT NULL AND pg_shdescription.description IS NOT NULL AND pg_database.datname LIKE 'ais________________________________' ORDER BY pg_database.datname";

		// Try-with-resources closes the connection, statement and result set; any SQLException
		// propagates to the caller.
		try (Connection con = ds.getConnection();
				PreparedStatement prepSt = con
						.prepareStatement(QUERYDATABASESTRINGSALL);
				ResultSet rs = prepSt.executeQuery()) {

			while (rs.next()) {
				String datname = rs.getString(1);
				String description = rs.getString(2);

				// Empty names and descriptions are dropped here, on top of the nulls the query
				// already excludes.
				if (datname != null && description != null
						&& datname.length() > 0 && description.length() > 0) {
					dbs.put(datname, description);
				}
			}
		}

		return dbs;
	}
}
