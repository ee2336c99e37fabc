/*
 * Creates data sources for the global catalog database or for a named database.
 */
package cg.cz.servercore.dbidresolve;

import javax.sql.DataSource;

public interface IGlobalDatasourceFactory {
	DataSource createGlobalDb();

	DataSource createGlobalAisDb(String databaseName);
}
