/*
 * Contract that DataSourceRepository calls to build a DataSource for a module and dbid pair on a
 * cache miss.
 */
package cg.cz.servercore.dsrepository;

import javax.sql.DataSource;

public interface IAisDataSourceFactory {
    DataSource createDataSource(String module, String dbid);
}
