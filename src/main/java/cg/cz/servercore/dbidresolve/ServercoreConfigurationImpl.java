/*
 * Reads a named core configuration value by resolving the root path and passing it, together with
 * the key, to AisManifestHelper. Parser, XPath, I/O and SAX exceptions pass straight to the
 * caller; DbidResolver turns any such failure into a null default domain.
 */
package cg.cz.servercore.dbidresolve;

import cg.cz.Auth2.AisManifestHelper;

import java.io.IOException;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPathExpressionException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.xml.sax.SAXException;

public class ServercoreConfigurationImpl implements ServercoreConfiguration {
	private static final Log logger = LogFactory
			.getLog(ServercoreConfigurationImpl.class);

	private final CgmserverPathResolver cgmserverPathResolver;

	public ServercoreConfigurationImpl(
			CgmserverPathResolver cgmserverPathResolver) {
		this.cgmserverPathResolver = cgmserverPathResolver;
	}

	@Override
	public String getConfigValue(String key)
			throws ParserConfigurationException, XPathExpressionException,
			IOException, SAXException {

		logger.info(String.format("+getConfigValue|%s", key));

		// The root path is resolved on every call, so nothing is cached between lookups.
		String cgmrootPath = cgmserverPathResolver.resolveRootPath();

		String result = AisManifestHelper.getCoreConfigValue(cgmrootPath, key);

		logger.info(String.format("-getConfigValue|%s|%s", key, result));

		return result;
	}
}
