import cg.cz.servercore.IStartupActionFactory;
import cg.cz.servercore.dbidresolve.DataSourceFactory;
import cg.cz.servercore.dbidresolve.DbidResolver;
import cg.cz.servercore.dbidresolve.ExtendedTenantLoaderImpl;
import cg.cz.servercore.dbidresolve.ServercoreConfigurationImpl;
import cg.cz.servercore.dsrepository.DataSourceRepository;
import cg.cz.servercore.pathresolve.CgmserverPathResolverImpl;
import cg.cz.servercore.startup.CopositStartupActionFactory;
import cg.cz.servercore.startup.DefferedCopositStartupAction;
import cg.cz.servercore.startup.PurgeDirectoryFactory;
import cg.cz.servercore.startup.PurgeLogsFactory;
import cg.cz.servercore.startup.StartServiceFactory;
import cg.cz.servercore.startup.StartServiceNextFactory;

import java.sql.Connection;
import java.sql.ResultSet;

/**
 * Example: the part that the server calling this library plays. Run by example/run.sh, with
 * jetty.base set to a folder inside the server root and that folder as working directory.
 * Arguments: MODULE AIS_TYPE AIS_URL FALLBACK_DBID.
 */
public class ServerStart {

    public static void main(String[] args) throws Exception {
        // Arguments come in the order MODULE AIS_TYPE AIS_URL FALLBACK_DBID, as run.sh passes
        // them.
        String module = args[0], aisType = args[1], aisUrl = args[2], fallbackDbid = args[3];

        CgmserverPathResolverImpl pathResolver = new CgmserverPathResolverImpl();
        DataSourceFactory dataSourceFactory = new DataSourceFactory();
        DbidResolver resolver = new DbidResolver(dataSourceFactory,
                new ExtendedTenantLoaderImpl(dataSourceFactory, pathResolver),
                new ServercoreConfigurationImpl(pathResolver));
        // resolveDbid takes the URL before the type, the reverse of the argument order above.
        String dbid = resolver.resolveDbid(module, aisUrl, aisType, fallbackDbid);
        System.out.println("dbid: " + dbid);

        DataSourceRepository repository = new DataSourceRepository(new DataSourceFactory());
        try (Connection con = repository.resolveDataSource(module, dbid).getConnection();
                ResultSet rs = con.createStatement().executeQuery("SELECT current_user, current_database()")) {
            // A SELECT without FROM always yields exactly one row, so the result of next() is not
            // checked.
            rs.next();
            System.out.println("current_user: " + rs.getString(1) + ", current_database: " + rs.getString(2));
        }
        // Both are closed here, before the startup actions run.
        repository.close();
        resolver.close();

        // As the server does at its start; the program ends when the deferred thread is done.
        StartServiceFactory startService = new StartServiceFactory("cgm.servercore");
        // The same startService goes to StartServiceNextFactory, which reads its outcome after it
        // has run; the test shows the next start repeats only a failed one.
        new DefferedCopositStartupAction(new CopositStartupActionFactory(new IStartupActionFactory[] {
                new PurgeLogsFactory(), new PurgeDirectoryFactory(), startService,
                new StartServiceNextFactory(startService, 10) })).perform();
    }
}
