/*
 * Runs the plain database scan of TenantLoaderImpl and enriches each tenant's manifest XML with
 * modules, deploy, server and schemas elements built by AisManifestHelper from the root path and
 * the tenant database. Each element is added independently, so a helper that fails only leaves its
 * own element out. A manifest that cannot be parsed or serialized is kept in its raw form.
 * generateGenericManifest builds the same deploy and server parts under a bare aisDb root when
 * there is no tenant manifest.
 */
package cg.cz.servercore.dbidresolve;

import cg.cz.Auth2.AisManifestHelper;

import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;
import java.util.Map.Entry;

import javax.sql.DataSource;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class ExtendedTenantLoaderImpl implements TenantLoader {

	private static final Log logger = LogFactory
			.getLog(ExtendedTenantLoaderImpl.class);

	private final IGlobalDatasourceFactory globalDatasourceFactory;
	private final CgmserverPathResolver cgmserverPathResolver;

	public ExtendedTenantLoaderImpl(
			IGlobalDatasourceFactory globalDatasourceFactory,
			CgmserverPathResolver cgmserverPathResolver) {
		this.globalDatasourceFactory = globalDatasourceFactory;
		this.cgmserverPathResolver = cgmserverPathResolver;
	}

	/**
	 * Returns indented UTF-8 XML with no declaration. If the parser or transformer cannot be set
	 * up, or the transform fails, it returns <aisDb /> instead.
	 */
	public static String generateGenericManifest(String cgmserverPath) {
		final String DEFAULT_EMPTY_RESPONSE = "<aisDb />";

		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		dbf.setNamespaceAware(true);

		DocumentBuilder documentBuilder = null;
		String result = null;

		try {
			documentBuilder = dbf.newDocumentBuilder();

			Document manifestXml = documentBuilder.newDocument();

			Element aisDbElement = manifestXml.createElement("aisDb");

			// Any Throwable from a helper is logged and swallowed, so the result may hold only the
			// server element, only deploy, or neither.
			try {
				Node deployNode = AisManifestHelper.createDeploy(manifestXml,
						cgmserverPath);
				aisDbElement.appendChild(deployNode);
			} catch (Throwable e) {

				logger.error(e.getMessage());

				e.printStackTrace();
			}

			try {
				Node server = AisManifestHelper.createServer(manifestXml,
						cgmserverPath);
				aisDbElement.appendChild(server);
			} catch (Throwable e) {
				logger.error(e.getMessage());

				e.printStackTrace();
			}

			// The root is attached after its children are filled in, which makes it the document
			// element.
			manifestXml.appendChild(aisDbElement);

			TransformerFactory transformerFactory = TransformerFactory
					.newInstance();
			Transformer transformer = transformerFactory.newTransformer();
			transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION,
					"yes");
			transformer.setOutputProperty(OutputKeys.METHOD, "xml");
			transformer.setOutputProperty(OutputKeys.INDENT, "yes");
			transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");

			StringWriter manifestResult = new StringWriter();
			transformer.transform(new DOMSource(manifestXml), new StreamResult(
					manifestResult));

			result = manifestResult.getBuffer().toString();

		} catch (ParserConfigurationException e) {
			result = DEFAULT_EMPTY_RESPONSE;
			e.printStackTrace();
		} catch (TransformerConfigurationException e) {

			result = DEFAULT_EMPTY_RESPONSE;
			e.printStackTrace();
		} catch (TransformerException e) {

			result = DEFAULT_EMPTY_RESPONSE;
			e.printStackTrace();
		}

		return result;
	}

	@Override
	public Map<String, String> resolveTenants() throws SQLException {
		Map<String, String> result = new HashMap<String, String>();

		// The base loader is created on each call, so every call scans the postgres database again
		// for ais databases that have descriptions.
		TenantLoader loader = new TenantLoaderImpl(this.globalDatasourceFactory);
		Map<String, String> aisList = loader.resolveTenants();

		for (Entry<String, String> entry : aisList.entrySet()) {
			String dbName = entry.getKey();
			// A separate cgm data source on the tenant database, used only by createSchemas below.
			DataSource aisDs = this.globalDatasourceFactory
					.createGlobalAisDb(dbName);

			// The root path is requested again for each tenant rather than once before the loop.
			String cgmserverPath = this.cgmserverPathResolver.resolveRootPath();

			String rawManifest = entry.getValue();

			try {
				// The dbid is derived from the database name and is used only by createModules.
				String dbid = AisManifestHelper.dbidFromDatabaseName(dbName);

				InputSource is = new InputSource(new StringReader(rawManifest));

				DocumentBuilderFactory dbf = DocumentBuilderFactory
						.newInstance();
				dbf.setNamespaceAware(true);
				// manifests come from database descriptions; do not resolve external entities
				dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
				dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
				dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
				dbf.setExpandEntityReferences(false);

				DocumentBuilder documentBuilder = dbf.newDocumentBuilder();

				// A manifest that is not well-formed XML raises SAXException and falls through to
				// the raw copy kept in the handlers below.
				Document manifestXml = documentBuilder.parse(is);

				// Each of the four appends is guarded on its own, and their order fixes the child
				// order under the root: modules, deploy, server, schemas.
				try {
					Node modulesNode = AisManifestHelper
							.createModules(manifestXml, cgmserverPath, dbid);

					manifestXml.getDocumentElement().appendChild(modulesNode);
				} catch (Throwable e) {

					logger.error(e.getMessage());

					e.printStackTrace();
				}

				try {
					Node deployNode = AisManifestHelper.createDeploy(
							manifestXml, cgmserverPath);
					manifestXml.getDocumentElement().appendChild(deployNode);
				} catch (Throwable e) {

					logger.error(e.getMessage());

					e.printStackTrace();
				}

				try {
					Node server = AisManifestHelper.createServer(manifestXml,
							cgmserverPath);
					manifestXml.getDocumentElement().appendChild(server);
				} catch (Throwable e) {

					logger.error(e.getMessage());

					e.printStackTrace();
				}

				try {
					Node schemas = AisManifestHelper.createSchemas(
							manifestXml, aisDs);
					manifestXml.getDocumentElement().appendChild(schemas);
				} catch (Throwable e) {

					logger.error(e.getMessage());

					e.printStackTrace();
				}

				// Uses the same serializer settings as generateGenericManifest, so generic and
				// tenant manifests share one output format.
				TransformerFactory transformerFactory = TransformerFactory
						.newInstance();
				Transformer transformer = transformerFactory.newTransformer();
				transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION,
						"yes");
				transformer.setOutputProperty(OutputKeys.METHOD, "xml");
				transformer.setOutputProperty(OutputKeys.INDENT, "yes");
				transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");

				StringWriter manifestResult = new StringWriter();
				transformer.transform(new DOMSource(manifestXml),
						new StreamResult(manifestResult));

				String extendedManifest = manifestResult.getBuffer().toString();

				result.put(dbName, extendedManifest);

			} catch (SAXException e) {
				result.put(dbName, rawManifest);
				e.printStackTrace();
			} catch (IOException e) {
				result.put(dbName, rawManifest);
				e.printStackTrace();
			} catch (ParserConfigurationException e) {
				result.put(dbName, rawManifest);
				e.printStackTrace();
			} catch (TransformerConfigurationException e) {
				result.put(dbName, rawManifest);
				e.printStackTrace();
			} catch (TransformerException e) {
				result.put(dbName, rawManifest);
				e.printStackTrace();
			}
		}
		return result;
	}

}
