/*
 * Wraps a DOM parsed from a wap-provisioningdoc string and renders it back to text, with static
 * builders for the element strings that both this class and ConfigXmlUtil emit. The constructor
 * escapes ampersands and parses the text, then renders the result through toString; if that
 * rendering equals one of four fixed document-error outputs, the DOM is swapped for a parser-error
 * document, which parse detects so that it can return null. Rendering is recursive: parm-like
 * nodes become one element, and characteristic-like nodes open a tag chosen by their kind, render
 * each child through findValidChild and findNextValidSibling, and close. Any exception during
 * rendering becomes a characteristic-error string, not a thrown error.
 */
package com.zalvidor.emdk.xml;

import android.annotation.SuppressLint;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.StringWriter;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class XmlDocument {
    /**
     * These names are public, static and not final, and every builder and predicate reads them at
     * call time, so reassigning one changes both the markup produced and which nodes are
     * recognised.
     */
    public static String errorTag				 		= "error";
    public static String descAttr						= "desc";
    public static String rootTag						= "wap-provisioningdoc";
    public static String characteristicTag		        = "characteristic";
    public static String characteristicQueryTag         = "characteristic-query";
    public static String characteristicQueryErrorTag    = "characteristic-query-error";
    public static String characteristicErrorTag 		= "characteristic-error";
    public static String typeAttr		         		= "type";
    public static String parmTag		         	    = "parm";
    public static String parmQueryTag					= "parm-query";
    public static String parmQueryErrorTag				= "parm-query-error";
    public static String parmErrorTag 			    	= "parm-error";
    public static String nameAttr				        = "name";
    public static String valueAttr			            = "value";
    public static String recursiveAttr					= "recursive";	
    public static String versionAttr					= "version";
    public static String invalidTag						= "invalid";
    public static String xmlTag							= "XML";
    public static String characteristicElement 			= "characteristic";
    public static String unsupportedTag 				= "unsupported";
    public static String exceptionTag 					= "exception";
    public static String unknownTag 				 	= "unknown";
    public static String missingTag						= "missing";
    
	/**
	 * Only parseDocument sets these; if parsing throws, document keeps its last value and parsed
	 * stays false.
	 */
	private Document document = null;
	private boolean parsed = false;
	
	public static String openRoot() {
		return "<" + rootTag + ">";
	}

	@SuppressLint("DefaultLocale")
	public static String openCharacteristicWithVersion(String type, String version) {
		if (version == null || version.length() == 0)
			return "<" + characteristicTag + " " + typeAttr + "=\"" + type + "\">";
		return "<" + characteristicTag + " " + typeAttr + "=\"" + type + "\" version=\"" + version.toLowerCase() + "\">";
	}

	public static String closeRoot() {
		return "</" + rootTag + ">";
	}
	
	public static String closeCharacteristic() {
		return "</" + characteristicTag + ">";
	}
	
	public static String characteristicQueryElement(String type) {
		return "<" + characteristicQueryTag + " " + typeAttr + "=\"" + type + "\"/>";
	}
	
	public static String characteristicQueryElementWithRecursive(String type, String recursive) {
		return "<" + characteristicQueryTag + " " + typeAttr + "=\"" + type + "\" " + recursiveAttr + "=\"" + recursive + "\"/>";
	}
	
	/**
	 * Self-closing form; openCharacteristicError has the same attributes but leaves the element
	 * open for children and needs closeCharacteristicError.
	 */
	public static String characteristicErrorElement(String type, String version, String desc) {
		if(version == null || version.length() == 0){
			return "<" + characteristicErrorTag + " " + typeAttr + "=\"" + type + "\" " + descAttr + "=\"" + desc + "\"/>";
		}
		return "<" + characteristicErrorTag + " " + typeAttr + "=\"" + type + "\" " + versionAttr + "=\"" + version + "\" " + descAttr + "=\"" + desc + "\"/>";
	}
	
	public static String openCharacteristicError(String type, String version, String desc) {
		if(version == null || version.length() == 0){
			return "<" + characteristicErrorTag + " " + typeAttr + "=\"" + type + "\" " + descAttr + "=\"" + desc + "\">";
		}
		return "<" + characteristicErrorTag + " " + typeAttr + "=\"" + type + "\" " + versionAttr + "=\"" + version + "\" " + descAttr + "=\"" + desc + "\">";
	}
	
	public static String parmErrorElementWithValue(String name, String value, String desc) {
		return "<" + parmErrorTag + " " + nameAttr + "=\"" + name + "\" " + valueAttr + "=\"" + value + "\" " + descAttr + "=\"" + desc + "\"/>";
	}
	
	public static String openCharacteristicQuery(String type, String recursive) {
		return "<" + characteristicQueryTag + " " + typeAttr + "=\"" + type + "\" " + recursiveAttr + "=\"" + recursive + "\">";
	}
	
	public static String closeCharacteristicQuery() {
		return "</" + characteristicQueryTag + ">";
	}
	
	public static String openCharacteristicQuery(String type) {
		return "<" + characteristicQueryTag + " " + typeAttr + "=\"" + type + "\">";
	}
	
	public static String characteristicQueryErrorElement(String type, String desc) {
		return "<" + characteristicQueryErrorTag + " " + typeAttr + "=\"" + type + "\" " + descAttr + "=\"" + desc + "\"/>";
	}

	public static String closeCharacteristicQueryError() {
		return "</" + characteristicQueryErrorTag + ">";
	}
	
	public static String parmQueryElement(String name) {
		return "<" + parmQueryTag + " " + nameAttr + "=\"" + name + "\"/>";
	}
	
	public static String openCharacteristicQueryError(String type, String desc) {
		return  "<" + characteristicQueryErrorTag + " " + typeAttr + "=\"" + type + "\" " + descAttr + "=\"" + desc + "\">";
	}
	
	public static String closeCharacteristicError() {
		return "</" + characteristicErrorTag + ">";
	}
	
	public static String openCharacteristic(String type) {
		return "<" + characteristicTag + " " + typeAttr + "=\"" + type + "\">";
	}
	
	public static String parmElement(String name, String value) {
		return  "<" + parmTag + " " + nameAttr + "=\"" + name + "\" " + valueAttr + "=\"" + value + "\"/>";
	}
	
	public static String parmErrorElement(String name, String desc) {
		return "<" + parmErrorTag + " " + nameAttr + "=\"" + name + "\" " + descAttr + "=\"" + desc + "\"/>";
	}
	
	public static String parmQueryErrorElement(String name, String desc) { 
		return "<" + parmQueryErrorTag + " " + nameAttr + "=\"" + name + "\" " + descAttr + "=\"" + desc + "\"/>";
	}
	
	/**
	 * Used by render only to see whether a query element was written in self-closing form.
	 * Indenting and omitting the declaration do not affect that test, and a TransformerException
	 * leaves the result null.
	 */
	public static String serialize(Node node) {
		StringWriter sw = new StringWriter();
		String xml = null;
		try {
			Transformer serializer = TransformerFactory.newInstance().newTransformer();
			serializer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
			serializer.setOutputProperty(OutputKeys.INDENT, "yes");
			serializer.transform(new DOMSource(node), new StreamResult(sw));
			xml = sw.toString();
		} catch (TransformerException e) {
		}
		return xml;
	}
	/**
	 * Text, comment and other non-element children are skipped, so leading white space does not
	 * hide the first element; null node or no element child gives null.
	 */
	private Node findFirstElement(Node node) {
		Node result = null;
		if (node == null)
			return null;
		NodeList nodes = node.getChildNodes();
		if (nodes == null)
			return null;
		for (int i = 0; i < nodes.getLength(); i++) {
			Node child = nodes.item(i);
			if (child.getNodeType() == Node.ELEMENT_NODE) {
				result = child;				
				break;
			}
		}
		return result;
	}

	// Throws on the first child element that is neither a characteristic nor a parm.
	private Node findValidChild(Node node) throws ProvisioningException {
		// A node that is not characteristic-like has no valid children, so parms always yield null
		// here; non-element children such as white-space text are passed over silently.
		Node result = null;
		if (node == null)
			return null;
		Node child = null;
		if(!isCharacteristic(node))
			return null;
		NodeList nodes = node.getChildNodes();
		if (nodes == null)
			return null;
		for (int i = 0; i < nodes.getLength(); i++) {
			child = nodes.item(i);
			if (child.getNodeType() == Node.ELEMENT_NODE) {
				if (isCharacteristic(child) || isParm(child)) {
					result = child;
					break;
				} else {
					if (child != null)
						throw new ProvisioningException();
				}
			}
		}
		return result;
	}

	// Throws on the first non-text sibling that is neither a characteristic nor a parm.
	private Node findNextValidSibling(Node node) throws ProvisioningException {
		// The node itself is never returned; the scan starts at its next sibling and ends with
		// null at the end of the sibling list.
		Node result = null;
		Node sib = node;
		while (true) {
			if (sib == null)
				break;
			sib = sib.getNextSibling();
			if (sib == null)
				break;
			if (sib.getNodeType() == Node.TEXT_NODE)
				continue;
			if (isCharacteristic(sib) || isParm(sib)) {
				result = sib;
				break;
			} else {
				if (sib != null)
					throw new ProvisioningException();
			}
		}
		return result;
	}

	/**
	 * The attribute name is matched case-insensitively, so TYPE="x" also counts, and the first
	 * match wins; a node without an attribute map, such as the document node, gives null.
	 */
	public String typeAttribute(Node node) {
		String result = null;
		if (node == null)
			return null;
		NamedNodeMap nodes = node.getAttributes();
		if (nodes == null)
			return null;
		for (int i = 0; i < nodes.getLength(); i++) {
			Node child = nodes.item(i);
			if (child != null && child.getNodeName().equalsIgnoreCase(typeAttr)) {
				result = child.getNodeValue();
				break;
			}
		}
		return result;
	}

	/**
	 * A null node means the whole document. Because each nested call catches its own exceptions
	 * and returns an error string, a bad child becomes an error element inside its parent's
	 * output, while a ProvisioningException from scanning the parent's own children replaces the
	 * parent's whole result.
	 */
	public String render(Node node, boolean pp) {
		Node child = null;
		String result = "";
		NodeList nodes = null;
		String nl = "";
		boolean error = false;
		String text = null;
		String type = null;
		
		// pp only adds a newline after each rendered element; no indentation is added.
		if (pp)
			nl = "\n";
		else
			nl = "";
		try {
			if(node == null)
				node = document;
			if (isParm(node)) {
				// A string stored on the node as user data under the key text is emitted verbatim
				// in place of rendering the node.
				text = (String) node.getUserData("text");
				if (text != null && text != "") {
					result = text + nl;
				} else {
					String name = getName(node);
					if (name == null) {
						result = parmErrorElement("unknown", "missing parm") + nl;
					} else if (isCharacteristicQuery(node)) {
						result = parmQueryElement(name) + nl;
					} else {
						String value = getValue(node);
						if (isCharacteristicError(node)) {
							NamedNodeMap attrs = node.getAttributes();
							// A parm-error without a desc attribute makes getNodeValue throw on
							// null, and the outer catch turns the whole call into the
							// has-a-bad-node error.
							Node descAttrNode = attrs.getNamedItem("desc");
							String desc = descAttrNode.getNodeValue();
							result = parmErrorElementWithValue(name, value, desc) + nl;
						} else if (isCharacteristicQueryError(node)) {
							NamedNodeMap attrs = node.getAttributes();
							Node descAttrNode = attrs.getNamedItem("desc");
							String desc = descAttrNode.getNodeValue();
							result = parmQueryErrorElement(name, desc) + nl;
						} else {
							if (value == null) {
								result = parmErrorElement(name, "missing value");
							} else {
								result = parmElement(name, value) + nl;
							}
						}
					}
				}
			} else if (isCharacteristic(node)) {
				result = "";
				text = (String) node.getUserData("text");
				if (text != null && text != "") {
					result = text + nl;
				} else {
					type = typeAttribute(node);
					if (type == null) {
						result = characteristicErrorElement("unknown", null, "missing characteristic") + nl;
					} else {
						// The query and query-error tags also satisfy isCharacteristic, so they
						// must be tested before the plain and error characteristic branch below.
						if (isCharacteristicQuery(node)) {
							String r = "";
							try {
								String ser = serialize(node);
								// The serializer writes the element's own start tag first, so the
								// character before its first > tells whether it was self-closing:
								// <characteristic-query type="A"/> gives an empty query rendered
								// as a single element, without recursing.
								int gt = ser.indexOf(">");
								// A '/' right before the first '>' means a self-closing element
								boolean empty = '/' == ser.charAt(gt - 1);
								NamedNodeMap attrs = node.getAttributes();
								Node recursiveAttrNode = attrs.getNamedItem("recursive");
								// When the recursive attribute is present, its value is copied
								// into the output unchanged; otherwise it is omitted.
								if (recursiveAttrNode == null) {
									if (empty) {
										r = characteristicQueryElement(type) + nl;
										return r;
									} else {
										result = result + openCharacteristicQuery(type) + nl;
										child = findValidChild(node);
										while (child != null) {
											String rc = render(child, pp);
											if (rc == null) {
												return characteristicErrorElement("recurse", null, "returns null") + nl;
											} 
											result = result + rc;	
											child = findNextValidSibling(child);
										}
										result = result + closeCharacteristicQuery() + nl;
									}
								} else {
									if (empty) {
										r = characteristicQueryElementWithRecursive(type, recursiveAttrNode.getNodeValue()) + nl;
										return r;
									} else {
										result = result + openCharacteristicQuery(type, recursiveAttrNode.getNodeValue()) + nl;
										child = findValidChild(node);
										while (child != null) {
											String rc = render(child, pp);
											if (rc == null) {
												return characteristicErrorElement("recurse", null, "returns null") + nl;
											}
											result = result + rc;
											child = findNextValidSibling(child);
										}
										result = result + closeCharacteristicQuery() + nl;
									}
								}
							} catch (Exception e) {
								throw new ProvisioningException();
							}
						} else if (isCharacteristicQueryError(node)) {
							String r = "";
							String desc = null;
							try {
								NamedNodeMap attrs = node.getAttributes();
								Node descAttrNode = attrs.getNamedItem("desc");
								desc = descAttrNode.getNodeValue();
								String ser = serialize(node);
								int gt = ser.indexOf(">");
								boolean empty = '/' == ser.charAt(gt - 1);
								if (empty) {
									r = characteristicQueryErrorElement(type, desc) + nl;
									return r;
								}
								result = result + openCharacteristicQueryError(type, desc) + nl;
								child = findValidChild(node);
								while (child != null) {
									String rc = render(child, pp);
									if (rc == null) {
										return characteristicQueryErrorElement("recurse", "returns null") + nl;
									} 
									result = result + rc;
									child = findNextValidSibling(child);
								}
								result = result + closeCharacteristicQueryError() + nl;
							} catch (Exception e) {
								throw new ProvisioningException();
							}
						} else {
							NamedNodeMap attrs = node.getAttributes();
							Node versionAttrNode = attrs.getNamedItem("version");
							String desc = null;
							// error records which opening tag was written, so that the matching
							// close tag is chosen after the children are rendered.
							if (isCharacteristicError(node)) {
								error = true;
								NamedNodeMap descAttrs = node.getAttributes();
								Node descAttrNode = descAttrs.getNamedItem("desc");
								desc = descAttrNode.getNodeValue();
								if (versionAttrNode == null) {
									result = result + openCharacteristicError(type, null, desc) + nl;
								} else {
									result = result	+ openCharacteristicError(type, versionAttrNode.getNodeValue(), desc) + nl;
								}
							} else {
								error = false;
								if (versionAttrNode == null) {
									result = result + openCharacteristic(type) + nl;
								} else {
									result = result + openCharacteristicWithVersion(type, versionAttrNode.getNodeValue()) + nl;
								}
							}
							// Children are rendered in document order and concatenated; a child
							// that is neither a characteristic nor a parm makes
							// findNextValidSibling throw, and the whole node then renders as the
							// has-a-bad-node error.
							child = findValidChild(node);
							while (child != null) {
								String rc = render(child, pp);
								if (rc == null) {
									return characteristicErrorElement("recurse", null, "returns null") + nl;
								}
								result = result + rc;
								child = findNextValidSibling(child);
							}
							if (!error) {
								result = result + closeCharacteristic() + nl;
							} else {
								result = result + closeCharacteristicError() + nl;
							}
						}
						if (result.length() == 0) {
							result = characteristicErrorElement("result",null, "empty xml") + nl;
						}
					}
				}
			} else {
				// Reached for the document node and for any node that is not characteristic-like
				// or parm-like; only that node's first child is examined.
				nodes = node.getChildNodes();
				if (nodes != null) {
					node = nodes.item(0);
				}
				if (node == null) {
					result = characteristicErrorElement("document", null, "is empty") + nl;
				} else if (isCharacteristic(node)) {
					result = "";
					child = node;
					// Renders a run of sibling characteristics, each followed by nl, until
					// findNextValidSibling reaches the end.
					while (child != null) {
						if (isCharacteristic(child)) {
							String rc = render(child, pp);
							if (rc == null) {
								return characteristicErrorElement("recurse", null,"returns null") + nl;
							}
							result = result + rc + nl;
						}
						child = findNextValidSibling(child);
					}
					if (result.length() == 0) {
						result = characteristicErrorElement("result", null, "empty xml") + nl;
					}
				} else if (isRoot(node)) {
					Node c = findCharacteristic(node);
					if (c == null) {
						result = openRoot()	+ characteristicErrorElement("document", null, "has no characteristic") + closeRoot() + nl;
					} else {
						String rc = render(c, pp);
						result = openRoot() + nl + rc + closeRoot() + nl;
					}
				} else {
					result = characteristicErrorElement("document", null, "is malformed") + nl;
				}
			}
		} catch (Exception ex) {
			result = characteristicErrorElement("document", null, "has a bad node");
		}
		return result;
	}

	/**
	 * Walks every top-level characteristic with nextCharacteristic, which stops at the first
	 * sibling that is not a characteristic, so a stray element ends the list. Root holding A and B
	 * gives the root tags wrapping render(A) followed by render(B). The three early returns
	 * produce exactly the error documents that parseDocument compares against.
	 */
	public String renderDocument(boolean pp) {
		Node c = null;
		String result = "";
		NodeList nodes = null;
		String rc = null;
		String nl = "";
		if (pp)
			nl = "\n";
		// For a parsed document the first child of the document node is normally the root element;
		// an empty child list leaves c null.
		nodes = document.getChildNodes();
		c = document;
		if (nodes != null)
			c = nodes.item(0);
		if (c == null) {
			result = openRoot() + characteristicErrorElement("document", null, "is empty") + closeRoot();
			return result;
		}
		if (isRoot(c)) {
			c = findCharacteristic(c);
			if (c == null) {
				result = openRoot() + characteristicErrorElement("document", null, "has no characteristic") + closeRoot();
				return result;
			}
			while (c != null) {
				rc = render(c, pp);
				result = result + rc;
				c = nextCharacteristic(c);
			}
			result = openRoot() + nl + result + closeRoot() + nl;
			return result;
		} else {
			result = openRoot()	+ characteristicErrorElement("document", null, "is malformed") + closeRoot();
			return result;
		}
	}
    
	/**
	 * Matches four tags, including the query and error variants. getLocalName is null for text
	 * nodes and for nodes built without namespace support, so those are never characteristics;
	 * parseDocument enables namespace awareness for this reason.
	 */
	public boolean isCharacteristic(Node node) {
		boolean result = false;
		if (node == null) {
			return false;
		}
		String name = node.getLocalName();
		if (name == null) {
			return false;
		}
		if (name.equalsIgnoreCase(characteristicTag)) {
			result = true;
		} else if (name.equalsIgnoreCase(characteristicQueryTag)) {
			result = true;
		} else if (name.equalsIgnoreCase(characteristicErrorTag)) {
			result = true;
		} else if (name.equalsIgnoreCase(characteristicQueryErrorTag)) {
			result = true;
		}
		return result;
	}

	/**
	 * Covers both the characteristic and parm query tags, so callers pair it with isParm or
	 * isCharacteristic to tell them apart.
	 */
	public boolean isCharacteristicQuery(Node node) {
		boolean result = false;
		if (node == null) {
			return false;
		}
		String name = node.getLocalName();
		if (name == null) {
			return false;
		}
		if (name.equalsIgnoreCase(characteristicQueryTag)) {
			result = true;
		} else if (name.equalsIgnoreCase(parmQueryTag)) {
			result = true;
		}
		return result;
	}

	public boolean isCharacteristicQueryError(Node node) {
		boolean result = false;
		if (node == null) {
			return false;
		}
		String name = node.getLocalName();
		if (name == null) {
			return false;
		}
		if (name.equalsIgnoreCase(characteristicQueryErrorTag)) {
			result = true;
		} else if (name.equalsIgnoreCase(parmQueryErrorTag)) {
			result = true;
		}
		return result;
	}
	
	/**
	 * The attribute name is matched exactly here, unlike the case-insensitive lookup in
	 * typeAttribute and getName; non-query nodes give null.
	 */
	public String getRecursive(Node node) {
		String result = null;
		if (isCharacteristicQuery(node)) {
			NamedNodeMap attrs = node.getAttributes();
			Node recursiveAttrNode = attrs.getNamedItem("recursive");
			if (recursiveAttrNode != null) {
				result = recursiveAttrNode.getNodeValue();
			}
		}
		return result;
	}
	
	/**
	 * Any characteristic-like node can carry a version; a parm, or a node without the attribute,
	 * gives null.
	 */
	public String getVersion(Node node) {
		String result = null;
		if (isCharacteristic(node)) {
			NamedNodeMap attrs = node.getAttributes();
			Node versionAttrNode = attrs.getNamedItem("version");
			if (versionAttrNode != null) {
				result = versionAttrNode.getNodeValue();
			}
		}
		return result;
	}

	public boolean isParsed() {
		return parsed;
	}

	/**
	 * True for both characteristic-error and parm-error; ConfigXmlUtil tests isParm first to
	 * decide whether a node's name or type identifies the error.
	 */
	public boolean isCharacteristicError(Node node) {
		boolean result = false;
		if (node == null) {
			return false;
		}
		String name = node.getLocalName();
		if (name == null) {
			return false;
		}
		if (name.equalsIgnoreCase(characteristicErrorTag)) {
			result = true;
		} else if (name.equalsIgnoreCase(parmErrorTag)) {
			result = true;
		}
		return result;
	}

	public boolean isRoot(Node node) {
		boolean result = false;
		if (node == null) {
			return false;
		}
		String name = node.getLocalName();
		if (name == null) {
			return false;
		}
		if (name.equalsIgnoreCase(rootTag)) {
			result = true;
		}
		return result;
	}

	/**
	 * A characteristic-like node is returned as it is, and null starts from the document.
	 * Otherwise the search goes to the first element child, descends one level if that child is
	 * the root, and returns it if it is characteristic-like; if not, the first characteristic-like
	 * direct child of that element is returned. For a parsed document, findCharacteristic(null)
	 * therefore yields the first top-level characteristic.
	 */
	public Node findCharacteristic(Node node) {
		Node result = null;
		if(!isCharacteristic(node)){
			if (node == null)
				node = document;
			if(!isCharacteristic(node)) {
				result = findFirstElement(node);
				if (result == null) {
					return null;
				} else {
					if (isRoot(result)) {
						result = findFirstElement(result);
						if (result == null)
							return null;
					}
					if (isCharacteristic(result)) {
						node = result;
					} else {
						NodeList nodes = result.getChildNodes();
						if (nodes == null)
							return null;
						for (int i = 0; i < nodes.getLength(); i++) {
							result = nodes.item(i);
							if (isCharacteristic(result)) {
								return result;
							}
						}
						return null;
					}
				}
			}
		}
		result = node;
		return result;
	}
	
	/**
	 * Only white-space text siblings are skipped; the first element sibling that is not
	 * characteristic-like ends the walk with null, unlike findNextSibling, which skips such nodes.
	 */
	public Node nextCharacteristic(Node node) {
		Node result = null;
		Node sib = null;
		if (node == null)
			return null;
		if (!isCharacteristic(node))
			return null;
		sib = node.getNextSibling();
		while (sib != null && sib.getNodeType() == Node.TEXT_NODE)
			sib = sib.getNextSibling();
		if (sib == null)
			return null;
		if (isCharacteristic(sib)) {
			result = sib;
		} else
			return null;
		return result;		
	}
	
	/**
	 * Works on any node with attributes, not only parms, matching the name attribute
	 * case-insensitively.
	 */
	public String getName(Node node) {
		String result = null;
		if (node == null)
			return null;
		NamedNodeMap nodes = node.getAttributes();
		if (nodes == null)
			return null;
		for (int i = 0; i < nodes.getLength(); i++) {
			Node child = nodes.item(i);
			if (child != null && child.getNodeName().equalsIgnoreCase(nameAttr)) {
				result = child.getNodeValue();
				break;
			}
		}
		return result;
	}
	
	/**
	 * Only parm-like nodes have a value; any other node gives null before the attributes are read.
	 */
	public String getValue(Node node) {
		String result = null;
		if (!isParm(node))
			return null;
		NamedNodeMap nodes = node.getAttributes();
		if (nodes == null)
			return null;
		for (int i = 0; i < nodes.getLength(); i++) {
			Node child = nodes.item(i);
			if (child != null && child.getNodeName().equalsIgnoreCase(valueAttr)) {
				result = child.getNodeValue();
				break;
			}
		}
		return result;
	}

	public boolean isParm(Node node) {
		boolean result = false;
		if (node == null) {
			return false;
		}
		String name = node.getLocalName();
		if (name == null) {
			return false;
		}
		if (name.equalsIgnoreCase(parmTag)) {
			result = true;
		} else if (name.equalsIgnoreCase(parmQueryTag)) {
			result = true;
		} else if (name.equalsIgnoreCase(parmErrorTag)) {
			result = true;
		} else if (name.equalsIgnoreCase(parmQueryErrorTag)) {
			result = true;
		} 
		return result;
	}
	
	/**
	 * Returns null both when parsing failed and when the document was replaced by one of the
	 * parser-error documents from parseDocument, whose type strings are searched for here. Each
	 * toString call renders the whole document again.
	 */
	public static XmlDocument parse(String xml) {
		XmlDocument tree = new XmlDocument(xml);
		if (!tree.isParsed())
			return null;
		if (tree.toString().contains("XmlParser Semantic Error"))
			return null;
		if (tree.toString().contains("XmlParser Syntax Error"))
			return null;
		return tree;
	}
	
	public XmlDocument(String xml) {
		// Every ampersand is escaped before parsing
		String x = xml.replaceAll("&", "&amp;");
		InputStream in = new ByteArrayInputStream(x.getBytes());
		parseDocument(in);
	}
	
	/**
	 * Namespace awareness is needed because every predicate reads getLocalName.
	 */
	private  void parseDocument(InputStream in) {
		try {
			DocumentBuilderFactory domFactory = DocumentBuilderFactory.newInstance();
			domFactory.setNamespaceAware(true);
			domFactory.setCoalescing(true);
			// Element-content white space is dropped only when a DTD declares element content, so
			// the white-space text nodes between elements usually remain, which is why the sibling
			// walks skip TEXT_NODE.
			domFactory.setIgnoringElementContentWhitespace(true);
			domFactory.setIgnoringComments(true);
			DocumentBuilder builder = domFactory.newDocumentBuilder();
			document = builder.parse(in);
			// If the rendered document is one of the known error documents, replace it with a parser error document
			String c = openRoot() + characteristicErrorElement("document", null, "has no characteristic") + closeRoot();
			String d = openRoot() + characteristicErrorElement("document",  null, "is empty") + closeRoot();
			String ds = openRoot() + characteristicErrorElement("document",  null, "is malformed") + closeRoot();
			String bc = openRoot() + characteristicErrorElement("document",  null, "has a bad node") + closeRoot();
			if (toString().equals(c)){
				String e = openRoot() + characteristicErrorElement("XmlParser Semantic Error",  null, "has no characteristic") + closeRoot();
				InputStream ine = new ByteArrayInputStream(e.getBytes());
				document = builder.parse(ine);
			} else if (toString().equals(d)){
				String e = openRoot() + characteristicErrorElement("XmlParser Semantic Error", null,"is empty") + closeRoot();
				InputStream ine = new ByteArrayInputStream(e.getBytes());
				document = builder.parse(ine);
			}else if (toString().equals(ds)){
				String e = openRoot() + characteristicErrorElement("XmlParser Syntax Error",  null, "is malformed") + closeRoot();
				InputStream ine = new ByteArrayInputStream(e.getBytes());
				document = builder.parse(ine);
			}else if (toString().equals(bc)){
				String e = openRoot() + characteristicErrorElement("XmlParser Syntax Error",  null, "has a bad node") + closeRoot();
				InputStream ine = new ByteArrayInputStream(e.getBytes());
				document = builder.parse(ine);
			}
			// Also set after a replacement, so isParsed alone does not reveal one; parse checks
			// the rendered text for that.
			parsed = true;
		} catch (Exception ex) {
		}
	}
	
	/**
	 * Same search as findValidChild, except that unexpected elements are passed over instead of
	 * throwing.
	 */
	public Node findFirstChild(Node node) {
		Node result = null;
		if (node == null)
			return null;
		Node child = null;
		if(!isCharacteristic(node))
			return null;
		NodeList nodes = node.getChildNodes();
		if (nodes == null)
			return null;
		for (int i = 0; i < nodes.getLength(); i++) {
			child = nodes.item(i);
			if (child.getNodeType() == Node.ELEMENT_NODE) {
				if (isCharacteristic(child) || isParm(child)) {
					result = child;
					break;
				}
			}
		}
		return result;
}

	/**
	 * Text and any node that is neither characteristic-like nor parm-like are skipped, so this
	 * never throws, unlike findNextValidSibling.
	 */
	public Node findNextSibling(Node node) {
		Node result = null;
		Node sib = node;
		while (true) {
			if (sib == null)
				break;
			sib = sib.getNextSibling();
			if (sib == null)
				break;
			if (sib.getNodeType() == Node.TEXT_NODE)
				continue;
			if (isCharacteristic(sib) || isParm(sib)) {
				result = sib;
				break;
			}
		}
		return result;
	}

	/**
	 * Non-pretty full rendering, recomputed on each call; parse and parseDocument compare against
	 * it.
	 */
	@Override
	public String toString() {
		return renderDocument(false);
	}
	
}
