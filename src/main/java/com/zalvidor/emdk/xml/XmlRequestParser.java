package com.zalvidor.emdk.xml;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Node;

/**
 * Splits a wap-provisioningdoc request into its top-level characteristics (TLCs).
 */
public class XmlRequestParser {
	private XmlDocument document;

	public XmlRequestParser(XmlDocument document) {
		this.document = document;
	}

	/**
	 * The top-level characteristic nodes, in document order; white space may stand between them.
	 */
	public List<Node> findTlcNodes() {
		List<Node> nodes = new ArrayList<Node>();
		Node node = document.findCharacteristic(null);
		while (node != null) {
			if (document.isCharacteristic(node))
				nodes.add(node);
			node = document.findNextSibling(node);
		}
		return nodes;
	}

	/**
	 * Each node rendered as a document of its own.
	 */
	public String[] extractTlcStrings(List<Node> nodes) {
		String[] result = new String[nodes.size()];
		for (int i = 0; i < result.length; i++) {
			result[i] = XmlDocument.openRoot() + document.render(nodes.get(i), false) + XmlDocument.closeRoot();
		}
		return result;
	}

	/**
	 * The type of each top-level characteristic, in document order.
	 */
	public String[] getTlcs() {
		List<Node> nodes = findTlcNodes();
		String[] result = new String[nodes.size()];
		for (int i = 0; i < result.length; i++) {
			result[i] = document.typeAttribute(nodes.get(i));
		}
		return result;
	}

	/**
	 * One document per entry: the i-th holds the next characteristic of that type in document
	 * order, so a TLC that appears twice gets each of its own parts. Null when one is not found.
	 */
	public String[] getXmlStringForCharacteristics(String[] tlcs) {
		List<Node> nodes = findTlcNodes();
		List<Node> parts = new ArrayList<Node>();
		for (String tlc : tlcs) {
			Node found = null;
			for (Node node : nodes) {
				if (tlc != null && tlc.equalsIgnoreCase(document.typeAttribute(node))) {
					found = node;
					break;
				}
			}
			if (found == null)
				return null;
			nodes.remove(found);
			parts.add(found);
		}
		return extractTlcStrings(parts);
	}
}
