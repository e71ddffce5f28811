package com.belrito.stubs.xsi;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

import java.io.InputStream;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * Part of the XSI stand-in ({@link XsiServer}): reading and writing the XML it holds and exchanges.
 */
final class XsiXml {
	static final String NS = "http://schema.belrito.com/xsi";
	static final String XSI_TYPE_NS = "http://www.w3.org/2001/XMLSchema-instance";

	private XsiXml() {
	}

	static Document parse(String xml) throws Exception {
		return builder().parse(new InputSource(new StringReader(xml)));
	}

	static Document parse(InputStream in) throws Exception {
		return builder().parse(in);
	}

	private static javax.xml.parsers.DocumentBuilder builder() throws Exception {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setNamespaceAware(true);
		return factory.newDocumentBuilder();
	}

	static String name(Node node) {
		return node.getLocalName() != null ? node.getLocalName() : node.getNodeName();
	}

	static List<Element> children(Element parent) {
		List<Element> list = new ArrayList<>();
		if (parent != null) {
			NodeList nodes = parent.getChildNodes();
			for (int i = 0; i < nodes.getLength(); i++) {
				if (nodes.item(i).getNodeType() == Node.ELEMENT_NODE) {
					list.add((Element) nodes.item(i));
				}
			}
		}
		return list;
	}

	static List<Element> children(Element parent, String name) {
		List<Element> list = new ArrayList<>();
		for (Element child : children(parent)) {
			if (name.equalsIgnoreCase(name(child))) {
				list.add(child);
			}
		}
		return list;
	}

	static Element child(Element parent, String name) {
		List<Element> list = children(parent, name);
		return list.isEmpty() ? null : list.get(0);
	}

	/** The text of the first element with this local name anywhere below the parent, or null. */
	static String find(Element parent, String name) {
		NodeList nodes = parent.getElementsByTagNameNS("*", name);
		if (nodes.getLength() == 0) {
			nodes = parent.getElementsByTagName(name);
		}
		return nodes.getLength() == 0 ? null : nodes.item(0).getTextContent();
	}

	static String text(Element parent, String name) {
		Element child = child(parent, name);
		return child == null ? null : child.getTextContent();
	}

	static void setText(Element parent, String name, String value) {
		Element child = child(parent, name);
		if (child == null) {
			child = parent.getOwnerDocument().createElement(name);
			parent.appendChild(child);
		}
		child.setTextContent(value);
	}

	static String attr(Element element, String name) {
		return element.hasAttribute(name) ? element.getAttribute(name) : null;
	}

	/**
	 * Takes over the leaves of the update into the held element: a leaf the update names gets its
	 * new text, a leaf the held element lacks is added.
	 */
	static void merge(Element held, Element update) {
		for (Element leaf : children(update)) {
			if (children(leaf).isEmpty()) {
				setText(held, name(leaf), leaf.getTextContent());
			}
		}
	}

	static String escape(String value) {
		StringBuilder sb = new StringBuilder();
		for (char c : value.toCharArray()) {
			switch (c) {
			case '<': sb.append("&lt;"); break;
			case '>': sb.append("&gt;"); break;
			case '&': sb.append("&amp;"); break;
			case '"': sb.append("&quot;"); break;
			default: sb.append(c);
			}
		}
		return sb.toString();
	}

	/** Writes an element held by the server (seeded elements carry no namespace). */
	static void write(StringBuilder sb, Element element, String rootName) {
		String name = rootName != null ? rootName : name(element);
		sb.append('<').append(name);
		NamedNodeMap attributes = element.getAttributes();
		for (int i = 0; i < attributes.getLength(); i++) {
			Node attribute = attributes.item(i);
			if (!attribute.getNodeName().startsWith("xmlns")) {
				sb.append(' ').append(attribute.getNodeName()).append("=\"").append(escape(attribute.getNodeValue())).append('"');
			}
		}
		List<Element> children = children(element);
		if (children.isEmpty()) {
			String text = element.getTextContent();
			if (text.isEmpty()) {
				sb.append("/>");
				return;
			}
			sb.append('>').append(escape(text));
		} else {
			sb.append('>');
			for (Element child : children) {
				write(sb, child, null);
			}
		}
		sb.append("</").append(name).append('>');
	}

	/** Builds an XSI document. */
	static final class Out {
		private final StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
		private final String root;

		Out(String root) {
			this.root = root;
			sb.append('<').append(root).append(" xmlns=\"").append(NS).append("\" xmlns:xsi1=\"").append(XSI_TYPE_NS).append("\">");
		}

		Out open(String tag) {
			sb.append('<').append(tag).append('>');
			return this;
		}

		Out openTyped(String tag, String type) {
			sb.append('<').append(tag).append(" xsi1:type=\"").append(escape(type)).append("\">");
			return this;
		}

		Out close(String tag) {
			sb.append("</").append(tag).append('>');
			return this;
		}

		/** A leaf; nothing when the value is null. */
		Out leaf(String tag, Object value) {
			if (value != null) {
				sb.append('<').append(tag).append('>').append(escape(String.valueOf(value))).append("</").append(tag).append('>');
			}
			return this;
		}

		Out empty(String tag) {
			sb.append('<').append(tag).append("/>");
			return this;
		}

		Out element(Element element, String rootName) {
			write(sb, element, rootName);
			return this;
		}

		Out raw(String xml) {
			sb.append(xml);
			return this;
		}

		@Override
		public String toString() {
			return sb.toString() + "</" + root + ">";
		}
	}
}
