/*
 * Holds an in-memory index from AIS type and URL to dbid, filled once from database descriptions.
 * Lookups have one special case: the bare local cache URL for PCDOKTOR is redirected to a
 * configured domain.
 */
package cg.cz.servercore.dbidresolve;

import cg.cz.Auth2.AisManifestHelper;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Map.Entry;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

public class TenantCatalog {

	/**
	 * Local cache for faster fetching of dbid from AIS type and url.
	 */
	Map<AisInfoKey, String> aisInfoKeyStringMap = new HashMap<AisInfoKey, String>();

	private final String defaultCacheDomain;

	public TenantCatalog(Map<String, String> dbDescriptions,
			String defaultCacheDomain) {
		this.defaultCacheDomain = defaultCacheDomain;

		for (Entry<String, String> entry : dbDescriptions.entrySet()) {
			// A description that fails to parse is skipped, so that database can never be resolved
			// through this catalog.
			try {
				AisInfoWrapper aisInfoWrapper = new AisInfoWrapper(
						entry.getValue());
				AisInfoKey aisInfoKey = aisInfoWrapper.getAisInfoKey();

				// Only names accepted by isTenantDatabase are indexed; when two tenants produce
				// equal keys, the one iterated last wins.
				if (AisManifestHelper.isTenantDatabase(entry.getKey())) {

					String dbid = AisManifestHelper.dbidFromDatabaseName(entry
							.getKey());
					aisInfoKeyStringMap.put(aisInfoKey, dbid);

				}
			} catch (ParserConfigurationException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} catch (SAXException e) {
				e.printStackTrace();
			}
		}
	}

	public String resolveDbId(String aisType, String aisUrl) {

		if ("PCDOKTOR".equals(aisType) && "cache://localhost/".equals(aisUrl)
				&& defaultCacheDomain != null)
			aisUrl = "cache://localhost/" + defaultCacheDomain;

		return aisInfoKeyStringMap.get(new AisInfoKey(aisType, aisUrl));
	}

	public void close() {
		aisInfoKeyStringMap.clear();
	}
}
