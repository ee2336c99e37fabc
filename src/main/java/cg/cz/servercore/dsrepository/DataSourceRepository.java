/*
 * Keeps one DataSource per module and dbid pair, creates it through the injected
 * IAisDataSourceFactory the first time that pair is asked for, and hands back the same instance on
 * later requests. resolveDataSource and close share the dataSources map and one ReentrantLock, so
 * lookups, creations and shutdown never overlap. close shuts the pooled sources and then sets the
 * map to null, so it must come after every resolveDataSource call.
 */
package cg.cz.servercore.dsrepository;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.locks.ReentrantLock;

import javax.sql.DataSource;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.postgresql.ds.PGPoolingDataSource;

public class DataSourceRepository {

    private final Log logger = LogFactory.getLog(DataSourceRepository.class);

    /**
     * Guards dataSources so the get-then-put in resolveDataSource is atomic: two threads asking
     * for the same new key at once produce only one DataSource.
     */
    private final ReentrantLock dataSourcesLock = new ReentrantLock();

    IAisDataSourceFactory aisDataSourceFactory;

    /**
     * A plain HashMap, read and written only while dataSourcesLock is held.
     */
    Map<TenantKey,DataSource> dataSources = new HashMap<>();

    public DataSourceRepository(IAisDataSourceFactory aisDataSourceFactory) {
        logger.info("+DataSourceRepository");
        this.aisDataSourceFactory = aisDataSourceFactory;
        logger.info("-DataSourceRepository");
    }

    /**
     * If the factory returns null, a null value is stored, and the next call for that key misses
     * and calls the factory again. If the factory throws, the exception reaches the caller,
     * nothing is cached, and the finally block still releases the lock.
     */
    public DataSource resolveDataSource(String modul, String dbid) {
        logger.info(String.format("+resolveDataSource|%s|%s", modul,dbid));
        TenantKey key = new TenantKey(modul, dbid);
        DataSource result = null;
        this.dataSourcesLock.lock();
        try {
            result = dataSources.get(key);
            if(result == null){
                // Creation runs while the lock is held, so a slow factory call blocks lookups for
                // every other key as well.
                result = aisDataSourceFactory.createDataSource(modul, dbid);
                dataSources.put(key, result);
            }
        } finally {
            this.dataSourcesLock.unlock();
        }
        logger.info(String.format("-resolveDataSource|%s|%s|%s", modul, dbid, result));
        return result;
    }

    /**
     * Closes PGPoolingDataSource instances and other closeable pools, under the lock of
     * resolveDataSource.
     */
    public void close(){
        logger.info("+close");
        this.dataSourcesLock.lock();
        try {
            // release pools
            for (Map.Entry<TenantKey,DataSource> entry: dataSources.entrySet()) {
                DataSource ds = entry.getValue();
                // Pooled PostgreSQL sources are closed through their own close method. Other
                // AutoCloseable sources go to the next branch, where a failure is logged and the
                // loop moves on. Any other entry is left open.
                if(ds instanceof PGPoolingDataSource){
                    logger.info(String.format("closing ds|%s", ds));
                    PGPoolingDataSource pgSource = (PGPoolingDataSource)ds;
                    pgSource.close();
                }
                else if(ds instanceof AutoCloseable){
                    // the pools of DataSourceFactory
                    logger.info(String.format("closing ds|%s", ds));
                    try {
                        ((AutoCloseable)ds).close();
                    }
                    catch (Exception e){
                        logger.error(String.format("cannot close ds|%s|%s", ds, e.getMessage()));
                    }
                }
            }
            // Drops the map, so later resolveDataSource calls cannot run.
            dataSources = null;
        } finally {
            this.dataSourcesLock.unlock();
        }
        logger.info("-close");
    }

    /**
     * A map key made of module and dbid. dbid may be null, but module must not be, because equals
     * and hashCode call methods on it directly.
     */
    class TenantKey {
        String dbid;
        String module;

        public TenantKey(String module, String dbid) {
            this.module = module;
            this.dbid = dbid;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o)
                return true;
            if (!(o instanceof TenantKey))
                return false;

            TenantKey tenantKey = (TenantKey) o;

            if (dbid != null ? !dbid.equals(tenantKey.dbid) : tenantKey.dbid != null)
                return false;
            if (!module.equals(tenantKey.module))
                return false;

            return true;
        }

        @Override
        public int hashCode() {
            // Hashes dbid, using 0 when it is null, then mixes in module. For example, module "a"
            // with a null dbid hashes to 31*0 plus the hash of "a".
            int result = (dbid != null ? dbid.hashCode() : 0);
            result = 31 * result + module.hashCode();
            return result;
        }
    }
}
