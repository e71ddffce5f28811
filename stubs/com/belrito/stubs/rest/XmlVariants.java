package com.belrito.stubs.rest;

import com.belrito.rest.Variant;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * Part of the libREST stand-in ({@link ShadowManager}): turns XML responses into the {@link Variant}
 * trees libREST hands to its callers. A document is a property map from the root's name to the root;
 * an element with child elements or attributes is a property map from the local names of its children
 * to the list of their values, its attributes under "@args"; any other element is its text, as an
 * integer when the text is one written plainly, else as a string.
 */
final class XmlVariants {
	private static final Pattern PLAIN_INTEGER = Pattern.compile("-?(0|[1-9][0-9]{0,17})");

	private XmlVariants() {
	}

	static Variant parse(String xml) throws Exception {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setNamespaceAware(true);
		Document document = factory.newDocumentBuilder().parse(new InputSource(new StringReader(xml)));
		Element root = document.getDocumentElement();
		HashMap<String, List<Variant>> map = new HashMap<>();
		map.put(nameOf(root), single(convert(root)));
		return new Variant(map);
	}

	private static String nameOf(Node node) {
		return node.getLocalName() != null ? node.getLocalName() : node.getNodeName();
	}

	private static List<Variant> single(Variant value) {
		List<Variant> list = new ArrayList<>();
		list.add(value);
		return list;
	}

	private static Variant convert(Element element) {
		HashMap<String, List<Variant>> map = new HashMap<>();
		HashMap<String, List<Variant>> args = new HashMap<>();
		NamedNodeMap attributes = element.getAttributes();
		for (int i = 0; i < attributes.getLength(); i++) {
			Attr attribute = (Attr) attributes.item(i);
			String name = attribute.getName();
			if (!"xmlns".equals(name) && !name.startsWith("xmlns:")) {
				args.put(nameOf(attribute), single(new Variant(attribute.getValue())));
			}
		}
		boolean hasChildren = false;
		NodeList children = element.getChildNodes();
		for (int i = 0; i < children.getLength(); i++) {
			Node child = children.item(i);
			if (child.getNodeType() == Node.ELEMENT_NODE) {
				hasChildren = true;
				String name = nameOf(child);
				List<Variant> values = map.get(name);
				if (values == null) {
					values = new ArrayList<>();
					map.put(name, values);
				}
				values.add(convert((Element) child));
			}
		}
		if (!hasChildren && args.isEmpty()) {
			String text = element.getTextContent();
			return PLAIN_INTEGER.matcher(text).matches() ? new Variant(Long.parseLong(text)) : new Variant(text);
		}
		if (!args.isEmpty()) {
			map.put("@args", single(new Variant(args)));
		}
		return new Variant(map);
	}

	/**
	 * Cuts a stream into the XML documents written one after another on it.
	 */
	static final class DocumentSplitter {
		private final Reader in;

		DocumentSplitter(Reader in) {
			this.in = in;
		}

		/** The next whole document, or null at the end of the stream. */
		String next() throws IOException {
			StringBuilder document = new StringBuilder();
			int depth = 0;
			boolean started = false;
			int c;
			while ((c = in.read()) != -1) {
				if (c != '<') {
					if (started || !Character.isWhitespace(c)) {
						document.append((char) c);
					}
					continue;
				}
				StringBuilder tag = new StringBuilder("<");
				readTag(tag);
				document.append(tag);
				String text = tag.toString();
				if (text.startsWith("<?") || text.startsWith("<!")) {
					continue;
				}
				if (text.startsWith("</")) {
					depth--;
				} else if (!text.endsWith("/>")) {
					depth++;
				}
				started = true;
				if (depth == 0) {
					return document.toString();
				}
			}
			return null;
		}

		private void readTag(StringBuilder tag) throws IOException {
			char quote = 0;
			int c;
			while ((c = in.read()) != -1) {
				tag.append((char) c);
				if (tag.length() == 4 && "<!--".contentEquals(tag)) {
					readUntil(tag, "-->");
					return;
				}
				if (tag.length() == 9 && "<![CDATA[".contentEquals(tag)) {
					readUntil(tag, "]]>");
					return;
				}
				if (quote != 0) {
					if (c == quote) {
						quote = 0;
					}
				} else if (c == '"' || c == '\'') {
					quote = (char) c;
				} else if (c == '>') {
					return;
				}
			}
			throw new IOException("stream ended inside a tag");
		}

		private void readUntil(StringBuilder tag, String end) throws IOException {
			int c;
			while ((c = in.read()) != -1) {
				tag.append((char) c);
				if (tag.length() >= end.length() && tag.substring(tag.length() - end.length()).equals(end)) {
					return;
				}
			}
			throw new IOException("stream ended inside " + tag);
		}
	}
}
