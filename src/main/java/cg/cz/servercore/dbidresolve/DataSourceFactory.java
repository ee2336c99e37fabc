/*
 * Builds PostgreSQL data sources on the local server at port 12379. There are unpooled sources
 * logged in as cgm, for the postgres database or any named database, and a small pool for each
 * module and dbid. Passwords come from the pgpass file through ConfigParsers, so each source fixes
 * its credentials when it is created.
 */
package cg.cz.servercore.dbidresolve;

import cg.cz.Auth2.AisManifestHelper;
import cg.cz.servercore.ConfigParsers;
import cg.cz.servercore.dsrepository.IAisDataSourceFactory;

import javax.sql.DataSource;

import org.apache.commons.dbcp2.ConnectionFactory;
import org.apache.commons.dbcp2.DriverManagerConnectionFactory;
import org.apache.commons.dbcp2.PoolableConnection;
import org.apache.commons.dbcp2.PoolableConnectionFactory;
import org.apache.commons.dbcp2.PoolingDataSource;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.commons.pool2.impl.GenericObjectPool;
import org.apache.commons.pool2.impl.GenericObjectPoolConfig;
import org.postgresql.ds.PGSimpleDataSource;

public class DataSourceFactory implements
		IAisDataSourceFactory,IGlobalDatasourceFactory {

	private final Log logger = LogFactory.getLog(DataSourceFactory.class);

	/**
	 * The module's password, from PostgreSQL's password file as for cgm; null where it holds none.
	 */
	static String generatePassword(String module){
		return ConfigParsers.findPasswordInPgpassFile(module);
	}

	private static PGSimpleDataSource createGlobalDatabaseDb(
			String databaseName) {
		PGSimpleDataSource ds = new PGSimpleDataSource();
		ds.setServerName("127.0.0.1");
		ds.setDatabaseName(databaseName);
		ds.setUser("cgm");
		ds.setPassword(ConfigParsers.findPasswordInPgpassFile());
		ds.setPortNumber(12379);
		return ds;
	}

	@Override
	public DataSource createGlobalDb() {

		logger.info("+createGlobalDb");

		// The global catalog is the postgres database, which holds the pg_database and
		// pg_shdescription tables queried by TenantLoaderImpl.
		PGSimpleDataSource ds = DataSourceFactory.createGlobalDatabaseDb("postgres");

		logger.info(String.format("-createGlobalDb|%s", ds));

		return ds;
	}

	@Override
	public DataSource createGlobalAisDb(String databaseName) {

		logger.info("+createGlobalAisDb");

		PGSimpleDataSource ds = DataSourceFactory
				.createGlobalDatabaseDb(databaseName);

		logger.info(String.format("-createGlobalAisDb|%s", ds));

		return ds;
	}

	@Override
	public PoolingDataSource<PoolableConnection> createDataSource(
			String module, String dbid) {


		// AisManifestHelper turns the dbid into a database name, which is then placed into the
		// JDBC URL.
		String dbName = AisManifestHelper.databaseNameFromDbid(dbid);
		
		String url = String.format(
				"jdbc:postgresql://127.0.0.1:12379/%s?tcpKeepAlive=true",
				dbName);
		// The module name is the user; generatePassword reads its password.
		ConnectionFactory connectionFactory = new DriverManagerConnectionFactory(
				url, module, generatePassword(module));

		// A null second argument means no JMX name is registered for this pool.
		PoolableConnectionFactory poolableConnectionFactory = new PoolableConnectionFactory(
				connectionFactory, null);

		poolableConnectionFactory.setValidationQuery("SELECT 1");
		// The timeout is in seconds; with testOnBorrow, each borrowed connection runs SELECT 1
		// first, and one that fails is discarded.
		poolableConnectionFactory.setValidationQueryTimeout(1);
		
		GenericObjectPoolConfig poolConfig = new GenericObjectPoolConfig();
		// At most two connections per module and dbid are open at once; a third borrower waits
		// until one is returned.
		poolConfig.setMaxTotal(2);
		poolConfig.setTestOnBorrow(true);
		GenericObjectPool<PoolableConnection> connectionPool = new GenericObjectPool<PoolableConnection>(
				poolableConnectionFactory, poolConfig);


		// The factory needs this back-reference so the connections it makes can return themselves
		// to the pool on close; it must be set before the first borrow.
		poolableConnectionFactory.setPool(connectionPool);


		return new PoolingDataSource<PoolableConnection>(connectionPool);
	}

}
