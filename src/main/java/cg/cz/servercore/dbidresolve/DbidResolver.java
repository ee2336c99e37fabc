/*
 * Maps an AIS type and URL to a dbid through a TenantCatalog that is built lazily and rebuilt from
 * the tenant loader when it is missing or a lookup misses. When nothing matches, the caller's
 * fallback is returned. One lock guards the catalog, so lookups and reloads inside resolveDbid
 * never overlap.
 */
package cg.cz.servercore.dbidresolve;

import java.sql.SQLException;
import java.util.Map;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class DbidResolver {
	public static final String DEFAULT_CACHE_DOMAIN_KEY = "PcDoktorCacheDefaultDomain";

	private final Log logger = LogFactory.getLog(DbidResolver.class);

	/**
	 * Guards tenantCatalog: every read and replacement done by resolveDbid happens while this lock
	 * is held.
	 */
	private final ReentrantLock tenantCatalogLock = new ReentrantLock();

	private final TenantLoader tenantLoader;
	private final IGlobalDatasourceFactory globalDatasourceFactory;
	private final ServercoreConfiguration servercoreConfiguration;

	private TenantCatalog tenantCatalog = null;

	public DbidResolver(IGlobalDatasourceFactory globalDatasourceFactory,
			TenantLoader tenantLoader,
			ServercoreConfiguration servercoreConfiguration) {
		this.globalDatasourceFactory = globalDatasourceFactory;
		this.tenantLoader = tenantLoader;
		this.servercoreConfiguration = servercoreConfiguration;
	}

	//
	// Thread safe tenantCatalog resolver
	//
	public String resolveDbid(String modul, String aisUrl,
			String aisType, String fallbackDbid)
			throws SQLException {
		logger.info(String.format(
				"+resolveDbid|%s|%s|%s", aisUrl,
				aisType, fallbackDbid));
		String dbid = null;

		tenantCatalogLock.lock();
		try {
			// A null or empty type or URL skips the catalog entirely, so the fallback is returned
			// without loading any tenants.
			if (aisType != null && aisUrl != null
					&& aisType.length() > 0
					&& aisUrl.length() > 0) {
				if (this.tenantCatalog == null) {

					logger.info("tenantCatalog == null");
					reloadTenants();

					dbid = this.tenantCatalog.resolveDbId(aisType,
							aisUrl);

				} else {

					logger.info("tenantCatalog != null");
					dbid = this.tenantCatalog.resolveDbId(aisType,
							aisUrl);

					if (dbid == null) {
						logger.info("NOT resolveDbId");
						// After a miss the catalog is rebuilt and asked again, so tenants added
						// since the last load are found.
						reloadTenants();
						dbid = this.tenantCatalog.resolveDbId(aisType,
								aisUrl);
					}
				}
			}

			// Also reached when a type and URL were given but no tenant matched even after a
			// reload; the fallback may itself be null.
			if (dbid == null) {
				logger.info("dbid == null");
				dbid = fallbackDbid;
			}

		} finally {
			tenantCatalogLock.unlock();
		}

		logger.info(String.format("-resolveDbid|%s", dbid));
		return dbid;
	}

	private void reloadTenants() throws SQLException {
		logger.info("+reloadTenants");
		this.globalDatasourceFactory.createGlobalDb();
		Map<String, String> dbs = this.tenantLoader.resolveTenants();

		String defaultCacheDomain = null;
		try {
			defaultCacheDomain = this.servercoreConfiguration
					.getConfigValue(DEFAULT_CACHE_DOMAIN_KEY);
		} catch (Exception e) {
			defaultCacheDomain = null;

			logger.error(String
					.format("servercoreConfiguration.getConfigValue failed with error %s",
							e.getMessage()));
		}

		// A new catalog replaces the old one, so a reload also drops entries for tenants the
		// loader no longer returns.
		this.tenantCatalog = new TenantCatalog(dbs, defaultCacheDomain);

		logger.info("-reloadTenants");
	}

	public void close() {
		logger.info("+close");
		// Requires a catalog loaded by an earlier resolveDbid that reached the catalog; before
		// that, tenantCatalog is still null.
		this.tenantCatalog.close();
		logger.info("-close");
	}
}
