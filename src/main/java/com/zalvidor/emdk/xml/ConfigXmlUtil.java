package com.zalvidor.emdk.xml;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Node;

/**
 * Builds the framework's error documents and reads and merges the replies of the CSPs.
 */
public class ConfigXmlUtil {

	private static String escape(String value) {
		return String.valueOf(value).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	/**
	 * A document holding a characteristic-error of type sKind with desc sElement and a parm for
	 * each name and value, a parm-error where sOptions gives a desc; a non-null sTLC wraps it in a
	 * characteristic of that type.
	 */
	public static String createErrorXml(String sTLC, String sKind, String sElement, String[] sNames, String[] sValues, String[] sOptions) {
		StringBuilder sb = new StringBuilder(XmlDocument.openRoot());
		if (sTLC != null)
			sb.append(XmlDocument.openCharacteristic(escape(sTLC)));
		sb.append(XmlDocument.openCharacteristicError(escape(sKind), null, escape(sElement)));
		for (int i = 0; i < sNames.length; i++) {
			if (i < sOptions.length && sOptions[i] != null)
				sb.append(XmlDocument.parmErrorElementWithValue(escape(sNames[i]), escape(sValues[i]), escape(sOptions[i])));
			else
				sb.append(XmlDocument.parmElement(escape(sNames[i]), escape(sValues[i])));
		}
		sb.append(XmlDocument.closeCharacteristicError());
		if (sTLC != null)
			sb.append(XmlDocument.closeCharacteristic());
		return sb.append(XmlDocument.closeRoot()).toString();
	}

	/**
	 * The TLC's characteristic from the fragment turned into a characteristic-error with desc
	 * sElement, its children kept; a bare characteristic-error of that type when the fragment has
	 * none.
	 */
	public static String createTlcErrorXml(XmlDocument xdFragment, String sTLC, String sElement) {
		Node tlc = findTlc(xdFragment, sTLC);
		if (tlc == null)
			return XmlDocument.openRoot() + XmlDocument.characteristicErrorElement(escape(sTLC), null, escape(sElement)) + XmlDocument.closeRoot();
		StringBuilder sb = new StringBuilder(XmlDocument.openRoot());
		sb.append(XmlDocument.openCharacteristicError(xdFragment.typeAttribute(tlc), xdFragment.getVersion(tlc), escape(sElement)));
		for (Node child = xdFragment.findFirstChild(tlc); child != null; child = xdFragment.findNextSibling(child)) {
			sb.append(xdFragment.render(child, false));
		}
		sb.append(XmlDocument.closeCharacteristicError());
		return sb.append(XmlDocument.closeRoot()).toString();
	}

	private static Node findTlc(XmlDocument xd, String sTLC) {
		for (Node node : new XmlRequestParser(xd).findTlcNodes()) {
			if (sTLC != null && sTLC.equalsIgnoreCase(xd.typeAttribute(node)))
				return node;
		}
		return null;
	}

	/**
	 * The name or type of the first error element in the node or below it; null when there is
	 * none.
	 */
	private static String findErrorIn(XmlDocument xd, Node node) {
		if (xd.isCharacteristicError(node) || xd.isCharacteristicQueryError(node))
			return xd.isParm(node) ? xd.getName(node) : xd.typeAttribute(node);
		for (Node child = xd.findFirstChild(node); child != null; child = xd.findNextSibling(child)) {
			String error = findErrorIn(xd, child);
			if (error != null)
				return error;
		}
		return null;
	}

	/**
	 * The first error in the top-level characteristic of type sTLC, itself included.
	 */
	public static String findTlcError(XmlDocument xd, String sTLC) {
		Node tlc = findTlc(xd, sTLC);
		return tlc == null ? null : findErrorIn(xd, tlc);
	}

	/**
	 * The first error anywhere in the document.
	 */
	public static String findError(XmlDocument xd) {
		for (Node node : new XmlRequestParser(xd).findTlcNodes()) {
			String error = findErrorIn(xd, node);
			if (error != null)
				return error;
		}
		return null;
	}

	/**
	 * One document holding the top-level characteristics of every non-null, parsed document, in
	 * array order; null when none contributes.
	 */
	public static XmlDocument combineXmlDocs(XmlDocument[] xds) {
		StringBuilder sb = new StringBuilder();
		for (XmlDocument xd : xds) {
			if (xd == null || !xd.isParsed())
				continue;
			for (Node node : new XmlRequestParser(xd).findTlcNodes()) {
				sb.append(xd.render(node, false));
			}
		}
		if (sb.length() == 0)
			return null;
		return new XmlDocument(XmlDocument.openRoot() + sb + XmlDocument.closeRoot());
	}

	/**
	 * Each child characteristic of the first top-level characteristic of type sType, as a
	 * document of its own; null when there is none.
	 */
	public static String[] getElementValues(XmlDocument xd, String sType) {
		Node tlc = findTlc(xd, sType);
		if (tlc == null)
			return null;
		List<String> values = new ArrayList<String>();
		for (Node child = xd.findFirstChild(tlc); child != null; child = xd.findNextSibling(child)) {
			if (xd.isCharacteristic(child))
				values.add(XmlDocument.openRoot() + xd.render(child, false) + XmlDocument.closeRoot());
		}
		return values.isEmpty() ? null : values.toArray(new String[values.size()]);
	}

	/**
	 * The value of the first parm named sName directly under a top-level characteristic; null
	 * when there is none.
	 */
	public static String getElementValue(XmlDocument xd, String sName) {
		for (Node tlc : new XmlRequestParser(xd).findTlcNodes()) {
			for (Node child = xd.findFirstChild(tlc); child != null; child = xd.findNextSibling(child)) {
				if (xd.isParm(child) && sName.equalsIgnoreCase(xd.getName(child)))
					return xd.getValue(child);
			}
		}
		return null;
	}
}
