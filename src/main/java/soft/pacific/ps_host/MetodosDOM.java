package soft.pacific.ps_host;

import java.io.StringReader;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.xml.sax.InputSource;

/**
 * Turns the text of a web-service reply into a DOM document. Text that is not XML throws, and
 * every caller catches it.
 */
public class MetodosDOM {

	public Document xmlDOM(String xml) throws Exception {
		return DocumentBuilderFactory.newInstance().newDocumentBuilder()
				.parse(new InputSource(new StringReader(xml)));
	}
}
