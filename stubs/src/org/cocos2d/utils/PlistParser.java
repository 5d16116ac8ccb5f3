// Stand-in for the cocos2d-android engine (renders nothing): reads an XML plist from the assets
// into HashMap / ArrayList / String / Integer / Float / Boolean.
package org.cocos2d.utils;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;

import javax.xml.parsers.DocumentBuilderFactory;

import org.cocos2d.nodes.CCDirector;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * parse opens the asset and passes the root's first child element to value, which recurses into
 * dict and array; first and next skip non-element nodes such as whitespace text.
 */
public class PlistParser {
	@SuppressWarnings("unchecked")
	public static HashMap<String, Object> parse(String path) {
		try (InputStream in = CCDirector.theApp.getAssets().open(path)) {
			Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in).getDocumentElement();
			return (HashMap<String, Object>) value(first(root));
		} catch (Exception e) {
			throw new RuntimeException("cannot read plist " + path, e);
		}
	}

	private static Element first(Node n) {
		return next(n.getFirstChild());
	}

	// The element at or after n.
	private static Element next(Node n) {
		while (n != null && !(n instanceof Element))
			n = n.getNextSibling();
		return (Element) n;
	}

	private static Object value(Element e) {
		String tag = e.getTagName(), text = e.getTextContent().trim();
		switch (tag) {
		case "dict": {
			HashMap<String, Object> map = new HashMap<String, Object>();
			for (Element k = first(e); k != null; k = next(k.getNextSibling())) {
				Element v = next(k.getNextSibling());
				map.put(k.getTextContent().trim(), value(v));
				k = v;
			}
			return map;
		}
		case "array": {
			ArrayList<Object> list = new ArrayList<Object>();
			for (Element v = first(e); v != null; v = next(v.getNextSibling()))
				list.add(value(v));
			return list;
		}
		case "integer":
			return Integer.valueOf(text);
		case "real":
			return Float.valueOf(text);
		case "true":
			return Boolean.TRUE;
		case "false":
			return Boolean.FALSE;
		default:
			return text;
		}
	}
}
