package cg.cz.Auth2;

import java.io.File;
import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import javax.sql.DataSource;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

/**
 * Names of tenant databases, and the parts of a tenant manifest that are read from the server
 * root: config/servercore.xml and the files under manifests/.
 */
public class AisManifestHelper {

	private static final String DATABASE_PREFIX = "ais";

	/**
	 * Dbid "1234567890abcdef1234567890abcdef" gives "ais1234567890abcdef1234567890abcdef".
	 */
	public static String databaseNameFromDbid(String dbid) {
		return DATABASE_PREFIX + dbid;
	}

	/**
	 * Inverse of databaseNameFromDbid; the prefix is not checked, only the first three characters
	 * are dropped, and a shorter name throws StringIndexOutOfBoundsException.
	 */
	public static String dbidFromDatabaseName(String databaseName) {
		return databaseName.substring(DATABASE_PREFIX.length());
	}

	/**
	 * A tenant database is named "ais" followed by a dbid of 32 hexadecimal digits.
	 */
	public static boolean isTenantDatabase(String databaseName) {
		// matches() needs the whole name to fit, so "aisbackup" is false; upper- and lower-case
		// hex digits are both accepted.
		return databaseName.matches(DATABASE_PREFIX + "[0-9a-fA-F]{32}");
	}

	/**
	 * The text of /servercore/KEY in ROOT/config/servercore.xml, or null where it is absent.
	 */
	public static String getCoreConfigValue(String rootPath, String key)
			throws ParserConfigurationException, XPathExpressionException,
			IOException, SAXException {
		Document config = parse(new File(rootPath, "config/servercore.xml"));
		// The key is put into the XPath as it is, so it may be a path such as "a/b"; with NODE,
		// only the first match in document order is read.
		Node node = (Node) XPathFactory.newInstance().newXPath()
				.evaluate("/servercore/" + key, config, XPathConstants.NODE);
		return node != null ? node.getTextContent() : null;
	}

	public static Node createDeploy(Document doc, String rootPath)
			throws ParserConfigurationException, IOException, SAXException {
		return importRoot(doc, new File(rootPath, "manifests/deploy.xml"));
	}

	public static Node createServer(Document doc, String rootPath)
			throws ParserConfigurationException, IOException, SAXException {
		return importRoot(doc, new File(rootPath, "manifests/server.xml"));
	}

	public static Node createModules(Document doc, String rootPath,
			String dbid) throws ParserConfigurationException, IOException,
			SAXException {
		// The dbid becomes the file name, manifests/modules/DBID.xml.
		return importRoot(doc, new File(rootPath, "manifests/modules/" + dbid
				+ ".xml"));
	}

	/**
	 * A schemas element with a schema element naming each schema of the AIS database, system
	 * schemas left out.
	 */
	public static Node createSchemas(Document doc, DataSource aisDs)
			throws SQLException {
		// In the Java string "pg\\_%" is pg\_%, where the backslash makes the underscore literal:
		// names starting "pg_" are dropped, while a name like "pgx" stays. ORDER BY keeps the
		// element order stable.
		final String QUERYSCHEMAS = "SELECT nspname FROM pg_namespace WHERE nspname NOT LIKE 'pg\\_%' AND nspname <> 'information_schema' ORDER BY nspname";

		Element schemas = doc.createElement("schemas");
		try (Connection con = aisDs.getConnection();
				PreparedStatement prepSt = con.prepareStatement(QUERYSCHEMAS);
				ResultSet rs = prepSt.executeQuery()) {
			while (rs.next()) {
				Element schema = doc.createElement("schema");
				schema.setTextContent(rs.getString(1));
				schemas.appendChild(schema);
			}
		}
		return schemas;
	}

	private static Node importRoot(Document doc, File file)
			throws ParserConfigurationException, IOException, SAXException {
		// A deep import makes the copy belong to doc, so it can be appended there; a node from the
		// parsed file could not be.
		return doc.importNode(parse(file).getDocumentElement(), true);
	}

	private static Document parse(File file)
			throws ParserConfigurationException, IOException, SAXException {
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		dbf.setNamespaceAware(true);
		return dbf.newDocumentBuilder().parse(file);
	}
}
