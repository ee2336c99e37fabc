package cg.cz.servercore.dbidresolve;

import java.io.IOException;
import java.io.StringReader;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Node;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Reads the AIS type and URL of a tenant manifest: the aisType and aisUrl elements under its aisDb
 * root.
 */
public class AisInfoWrapper {

	/**
	 * Both stay null when the manifest lacks the element, and the key then holds null.
	 */
	private String aisType;
	private String aisUrl;

	public AisInfoWrapper(String manifest) throws ParserConfigurationException,
			IOException, SAXException {
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		// manifests come from database descriptions; do not resolve external entities
		dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
		dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		dbf.setExpandEntityReferences(false);

		// A manifest that is not well-formed throws SAXException here. The factory is not
		// namespace aware, so a prefixed aisType would not match below.
		Node aisDb = dbf.newDocumentBuilder()
				.parse(new InputSource(new StringReader(manifest)))
				.getDocumentElement();

		// Only direct children count: the modules, deploy and server parts may hold their own.
		for (Node child = aisDb.getFirstChild(); child != null; child = child
				.getNextSibling()) {
			// A repeated element overrides the earlier one, so the last one wins.
			if ("aisType".equals(child.getNodeName())) {
				// Text is kept with its whitespace, so " CLINIC " does not equal "CLINIC".
				aisType = child.getTextContent();
			} else if ("aisUrl".equals(child.getNodeName())) {
				aisUrl = child.getTextContent();
			}
		}
	}

	public AisInfoKey getAisInfoKey() {
		return new AisInfoKey(aisType, aisUrl);
	}
}
