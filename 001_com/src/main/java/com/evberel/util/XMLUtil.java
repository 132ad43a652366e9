/*
 * Reads an XML file into rows. Every element whose local name is row, in any namespace and any
 * letter case, becomes one String array holding the trimmed text of its child elements, in
 * document order.
 */
package com.evberel.util;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * 读取XML格式的导入文件：每个Row元素是一行，它的每个子元素是一列（如Excel另存的XML表格）
 */
public class XMLUtil {

	public static List<String[]> readXML(File file) throws Exception {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setNamespaceAware(true);
		Document doc = factory.newDocumentBuilder().parse(file);
		// The wildcard returns every element in document order, so row elements are found at any
		// depth, including rows nested inside rows.
		NodeList all = doc.getElementsByTagName("*");
		List<String[]> rows = new ArrayList<String[]>();
		for (int i = 0; i < all.getLength(); i++) {
			Element row = (Element) all.item(i);
			// With namespace awareness on, getLocalName drops a prefix such as ss:Row. getNodeName
			// is the fallback when getLocalName returns null.
			String name = row.getLocalName() != null ? row.getLocalName() : row.getNodeName();
			if (!"row".equalsIgnoreCase(name)) {
				continue;
			}
			List<String> cells = new ArrayList<String>();
			for (Node n = row.getFirstChild(); n != null; n = n.getNextSibling()) {
				// Only child elements count as cells, so whitespace text between them is skipped.
				// The text of a cell includes the text of all its descendants.
				if (n.getNodeType() == Node.ELEMENT_NODE) {
					cells.add(n.getTextContent().trim());
				}
			}
			rows.add(cells.toArray(new String[cells.size()]));
		}
		return rows;
	}
}
