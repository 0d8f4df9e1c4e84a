// Stand-in for the maker's platform class com.sylanix.rdp.common.xml.XMLUtil, written from its callers in this tree:
// flat <xml><key>value</key>...</xml> messages (WeChat-style payment requests and replies) with dom4j.
package com.sylanix.rdp.common.xml;

import java.io.StringReader;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;

import com.sylanix.rdp.common.exception.RDPRuntimeException;

public class XMLUtil {
	/** The map as a document with the given root element; a map value becomes nested elements, null values are left out. */
	public static String map2XML(Map<String, ?> map, String rootName) {
		Document doc = DocumentHelper.createDocument();
		addElements(doc.addElement(rootName), map);
		return doc.getRootElement().asXML();
	}

	private static void addElements(Element parent, Map<?, ?> map) {
		if (map == null) return;
		for (Map.Entry<?, ?> e : map.entrySet()) {
			if (e.getKey() == null || e.getValue() == null) continue;
			Element child = parent.addElement(e.getKey().toString());
			if (e.getValue() instanceof Map) {
				addElements(child, (Map<?, ?>) e.getValue());
			} else {
				child.addText(e.getValue().toString());
			}
		}
	}

	/**
	 * The child elements of the root as a map of name to text (CDATA included, trimmed); an element with
	 * children becomes a nested map. Empty text gives an empty map; DOCTYPEs are refused.
	 */
	public static Map<String, Object> xml2Map(String xml) {
		Map<String, Object> map = new LinkedHashMap<String, Object>();
		if (xml == null || xml.trim().length() == 0) return map;
		try {
			SAXReader reader = new SAXReader();
			reader.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
			reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			Document doc = reader.read(new StringReader(xml.trim()));
			readElements(doc.getRootElement(), map);
		} catch (Exception e) {
			throw new RDPRuntimeException("not an XML message: " + e.getMessage(), e);
		}
		return map;
	}

	@SuppressWarnings("unchecked")
	private static void readElements(Element parent, Map<String, Object> map) {
		for (Iterator<Element> it = parent.elementIterator(); it.hasNext();) {
			Element el = it.next();
			List<Element> children = el.elements();
			if (children.isEmpty()) {
				map.put(el.getName(), el.getTextTrim());
			} else {
				Map<String, Object> sub = new LinkedHashMap<String, Object>();
				readElements(el, sub);
				map.put(el.getName(), sub);
			}
		}
	}
}
