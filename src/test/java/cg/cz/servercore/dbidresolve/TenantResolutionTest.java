/*
 * Integration tests of tenant resolution against a running PostgreSQL. DbidResolver maps a module,
 * AIS URL and AIS type to a dbid through a TenantCatalog built from tenant manifests, and returns
 * the caller's fallback on a miss. ExtendedTenantLoaderImpl builds those manifests from the
 * databases and the server root. DataSourceRepository keeps data sources per module and dbid, and
 * ServercoreConfigurationImpl reads config keys. Each test builds its own resolver, loader or
 * repository from the shared path resolver and data source factory.
 */
package cg.cz.servercore.dbidresolve;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cg.cz.servercore.dsrepository.DataSourceRepository;
import cg.cz.servercore.pathresolve.CgmserverPathResolverImpl;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.sql.DataSource;

import org.junit.jupiter.api.Test;

/**
 * Runs against the PostgreSQL of sample/start-postgres.sh; jetty.base points into sample/.
 */
class TenantResolutionTest {

	/**
	 * Each dbid is 32 hexadecimal digits, so "ais" followed by the dbid passes
	 * AisManifestHelper.isTenantDatabase and counts as a tenant database name.
	 */
	static final String PCDOKTOR_DBID = "0f1e2d3c4b5a69788796a5b4c3d2e1f0";
	static final String CLINIC_DBID = "1234567890abcdef1234567890abcdef";
	static final String CLINIC_URL = "http://clinic.example/ais";
	static final String FALLBACK = "fallback";

	final CgmserverPathResolverImpl pathResolver = new CgmserverPathResolverImpl();
	final DataSourceFactory dataSourceFactory = new DataSourceFactory();

	/**
	 * Returns the first column of the first row. It ignores what rs.next() returns, so the SQL
	 * must yield at least one row.
	 */
	static String query(DataSource ds, String sql) throws SQLException {
		try (Connection con = ds.getConnection();
				ResultSet rs = con.createStatement().executeQuery(sql)) {
			rs.next();
			return rs.getString(1);
		}
	}

	@Test
	void resolvesKnownTenantsAndFallsBackOtherwise() throws Exception {
		DbidResolver resolver = new DbidResolver(dataSourceFactory,
				new ExtendedTenantLoaderImpl(dataSourceFactory, pathResolver),
				new ServercoreConfigurationImpl(pathResolver));

		// A hit needs both the AIS type and the URL to match, since the catalog key is the
		// AisInfoKey record of the two.
		assertEquals(CLINIC_DBID, resolver.resolveDbid("ambulance", CLINIC_URL, "CLINIC", FALLBACK));
		assertEquals(PCDOKTOR_DBID, resolver.resolveDbid("ambulance", "cache://localhost/", "PCDOKTOR", FALLBACK));
		assertEquals(FALLBACK, resolver.resolveDbid("ambulance", "http://other.example/ais", "CLINIC", FALLBACK));
		// The right URL with an empty type still misses and gives the fallback.
		assertEquals(FALLBACK, resolver.resolveDbid("ambulance", CLINIC_URL, "", FALLBACK));
		resolver.close();
	}

	@Test
	void aMissReloadsTheCatalogAndFindsATenantAddedSince() throws Exception {
		// Each catalog load takes the next map: the first is empty, the second holds one clinic
		// manifest. A third load would find the list empty and throw.
		List<Map<String, String>> loads = new ArrayList<>(List.of(Map.of(), Map.of("ais" + CLINIC_DBID,
				"<aisDb><aisType>CLINIC</aisType><aisUrl>" + CLINIC_URL + "</aisUrl></aisDb>")));
		DbidResolver resolver = new DbidResolver(dataSourceFactory, () -> loads.remove(0), key -> null);

		// The first call misses and returns the fallback. The repeated call then finds the clinic
		// that the second load brought in.
		assertEquals(FALLBACK, resolver.resolveDbid("ambulance", CLINIC_URL, "CLINIC", FALLBACK));
		assertEquals(CLINIC_DBID, resolver.resolveDbid("ambulance", CLINIC_URL, "CLINIC", FALLBACK));
	}

	@Test
	void extendedManifestsHoldModulesDeployServerAndSchemas() throws Exception {
		Map<String, String> manifests = new ExtendedTenantLoaderImpl(dataSourceFactory, pathResolver)
				.resolveTenants();

		String pcdoktor = manifests.get("ais" + PCDOKTOR_DBID);
		// The pcdoktor manifest gets its modules, deploy and server parts from the server root,
		// plus one schema element per non-system schema of its database.
		for (String part : new String[] { "<module>ambulance</module>", "<deploy>", "<server>",
				"<schema>ambulance</schema>", "<schema>public</schema>" }) {
			assertTrue(pcdoktor.contains(part), part + " in " + pcdoktor);
		}
		String clinic = manifests.get("ais" + CLINIC_DBID);
		// The clinic manifest has schemas but no modules part.
		assertFalse(clinic.contains("<modules>"), clinic);
		assertTrue(clinic.contains("<schemas>"), clinic);

		String generic = ExtendedTenantLoaderImpl.generateGenericManifest(pathResolver.resolveRootPath());
		assertTrue(generic.contains("<deploy>") && generic.contains("<server>"), generic);
	}

	@Test
	void catalogSkipsNonTenantDatabasesAndUnparsableManifests() {
		// "aisbackup" fails the 32-digit name check and the pcdoktor manifest is not well-formed
		// XML, so neither gets into the catalog. Only the clinic entry with URL "new" resolves.
		TenantCatalog catalog = new TenantCatalog(Map.of(
				"aisbackup", "<aisDb><aisType>CLINIC</aisType><aisUrl>old</aisUrl></aisDb>",
				"ais" + PCDOKTOR_DBID, "<aisDb><aisType>PCDOKTOR",
				"ais" + CLINIC_DBID, "<aisDb><aisType>CLINIC</aisType><aisUrl>new</aisUrl></aisDb>"), null);

		assertNull(catalog.resolveDbId("CLINIC", "old"));
		assertEquals(CLINIC_DBID, catalog.resolveDbId("CLINIC", "new"));
	}

	@Test
	void repositoryConnectsAsTheModuleAndKeepsOneDataSourceAPair() throws Exception {
		DataSourceRepository repository = new DataSourceRepository(dataSourceFactory);
		DataSource ds = repository.resolveDataSource("ambulance", PCDOKTOR_DBID);

		// The connection runs as the module's user on database "ais" followed by the dbid.
		assertEquals("ambulance|ais" + PCDOKTOR_DBID, query(ds, "SELECT current_user || '|' || current_database()"));
		// The same module and dbid pair gives back the cached instance.
		assertSame(ds, repository.resolveDataSource("ambulance", PCDOKTOR_DBID));
		repository.close();
		// Once the repository is closed, its data sources refuse connections.
		assertThrows(IllegalStateException.class, ds::getConnection);

		// The global AIS data source connects as cgm, not as a module user.
		assertEquals("cgm", query(dataSourceFactory.createGlobalAisDb("ais" + CLINIC_DBID), "SELECT current_user"));
	}

	@Test
	void configurationReadsAKeyAndGivesNullForAnAbsentOne() throws Exception {
		ServercoreConfiguration configuration = new ServercoreConfigurationImpl(pathResolver);

		assertEquals("SAMPLE", configuration.getConfigValue(DbidResolver.DEFAULT_CACHE_DOMAIN_KEY));
		assertNull(configuration.getConfigValue("NoSuchKey"));
	}
}
