/*
 * Looks up one named configuration value as a string; reading it may fail with parser, XPath, I/O
 * or SAX errors.
 */
package cg.cz.servercore.dbidresolve;

import java.io.IOException;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPathExpressionException;

import org.xml.sax.SAXException;

public interface ServercoreConfiguration {
	public String getConfigValue(String name)
			throws ParserConfigurationException, XPathExpressionException,
			IOException, SAXException;
}
