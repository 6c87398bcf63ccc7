/*
 * Unit tests of the XML layer, run without Robolectric. They cover splitting a request into its
 * TLCs, finding errors and building error documents, merging replies, and building an error
 * document from malformed input.
 */
package com.zalvidor.emdk.xml;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class XmlLayerTest {
	/**
	 * One-TLC document, used both as a reply and as input.
	 */
	static final String CLOCK = "<wap-provisioningdoc><characteristic type=\"Clock\"><parm name=\"TimeZone\" value=\"GMT\"/></characteristic></wap-provisioningdoc>";

	@Test
	public void splitsRepeatedTlcsAcrossWhiteSpaceInOrder() {
		// White space between characteristics and a repeated Clock TLC are both part of what is
		// checked.
		XmlDocument request = XmlDocument.parse("<wap-provisioningdoc>\n  <characteristic type=\"Clock\">\n    <parm name=\"A\" value=\"1\"/>\n  </characteristic>\n"
				+ "  <characteristic type=\"XmlMgr\"><parm name=\"ProcessingMode\" value=\"2\"/></characteristic>\n  <characteristic type=\"Clock\"><parm name=\"A\" value=\"2\"/></characteristic>\n</wap-provisioningdoc>");
		// A document printed with toString and parsed again must give the same TLC list.
		assertArrayEquals(new String[] {"Clock", "XmlMgr", "Clock"}, new XmlRequestParser(new XmlDocument(request.toString())).getTlcs());
		XmlRequestParser parser = new XmlRequestParser(request);
		String[] tlcs = parser.getTlcs();
		assertArrayEquals(new String[] {"Clock", "XmlMgr", "Clock"}, tlcs);
		// One standalone document per TLC, with white space dropped; the second Clock gets its own
		// value 2, so repeated types are matched by position.
		String[] parts = parser.getXmlStringForCharacteristics(tlcs);
		assertEquals("<wap-provisioningdoc><characteristic type=\"Clock\"><parm name=\"A\" value=\"1\"/></characteristic></wap-provisioningdoc>", parts[0]);
		assertEquals("<wap-provisioningdoc><characteristic type=\"Clock\"><parm name=\"A\" value=\"2\"/></characteristic></wap-provisioningdoc>", parts[2]);
		// A TLC list that does not match the document, three Clocks against Clock, XmlMgr, Clock,
		// yields null.
		assertNull(parser.getXmlStringForCharacteristics(new String[] {"Clock", "Clock", "Clock"}));
	}

	@Test
	public void findsErrorsInsideATlcAtTopLevelAndNoneInACleanReply() {
		XmlDocument inside = new XmlDocument("<wap-provisioningdoc><characteristic type=\"Clock\"><parm name=\"A\" value=\"1\"/><parm-error name=\"TimeZone\" desc=\"bad\"/></characteristic></wap-provisioningdoc>");
		// The lowercase "clock" still finds the Clock TLC; the result is the name of the parm that
		// failed.
		assertEquals("TimeZone", ConfigXmlUtil.findTlcError(inside, "clock"));
		assertNull(ConfigXmlUtil.findTlcError(inside, "XmlMgr"));
		// Renames the characteristic to characteristic-error with the given desc and keeps its
		// parms, as the following assertion shows.
		XmlDocument top = new XmlDocument(ConfigXmlUtil.createTlcErrorXml(new XmlDocument(CLOCK), "Clock", "Cannot bind to CSP service"));
		assertEquals("Clock", ConfigXmlUtil.findError(top));
		assertEquals("<wap-provisioningdoc><characteristic-error type=\"Clock\" desc=\"Cannot bind to CSP service\"><parm name=\"TimeZone\" value=\"GMT\"/></characteristic-error></wap-provisioningdoc>", top.toString().trim());
		// The type passed in wins even when it differs from the TLC in the document.
		assertEquals("Unknown", ConfigXmlUtil.findError(new XmlDocument(ConfigXmlUtil.createTlcErrorXml(new XmlDocument(CLOCK), "Unknown", "x"))));
		assertNull(ConfigXmlUtil.findError(new XmlDocument(CLOCK)));
	}

	@Test
	public void mergesInOrderSkippingNullSlots() {
		// Null slots are skipped and the remaining order is kept; all-null input gives null.
		XmlDocument merged = ConfigXmlUtil.combineXmlDocs(new XmlDocument[] {null, new XmlDocument(CLOCK.replace("Clock", "XmlMgr")), null, new XmlDocument(CLOCK)});
		assertArrayEquals(new String[] {"XmlMgr", "Clock"}, new XmlRequestParser(merged).getTlcs());
		assertNull(ConfigXmlUtil.combineXmlDocs(new XmlDocument[] {null, null}));
	}

	@Test
	public void errorDocumentForAMalformedRequestParsesBack() {
		String request = "<wap-provisioningdoc><characteristic type=\"A&B\"><parm name=\"x\" value=\"\"y\"/>";
		// The request text and the parm values contain &, a stray quote and <, yet the error
		// document built from them must still parse and report Syntax Error.
		String error = ConfigXmlUtil.createErrorXml(null, "Syntax Error", "received: " + request, new String[] {"p"}, new String[] {"<v>"}, new String[] {"bad"});
		XmlDocument parsed = XmlDocument.parse(error);
		assertNotNull(parsed);
		assertEquals("Syntax Error", ConfigXmlUtil.findError(parsed));
	}
}
