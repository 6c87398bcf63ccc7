/*
 * Stand-in for a settings CSP app on the device (AccessMgr, XmlMgr, PersistMgr, CertMgr, Clock):
 * the real CSPs are other programs. It stores each parm value it is sent and answers with them,
 * answers a parm-query with the stored value or a parm-error, and keeps the extras of its last call.
 */
package com.zalvidor.emdk.stubs;

import com.zalvidor.emdk.mxframework.CspService;
import com.zalvidor.emdk.xml.XmlDocument;

import org.w3c.dom.Node;

import java.util.HashMap;
import java.util.Map;

public class SettingsCsp extends CspService.Stub {
	public final Map<String, String> values = new HashMap<String, String>();
	public Map lastExtras;

	@Override
	public String processXml(String sRequest) {
		return processXmlRequest2(sRequest, new HashMap<String, String>());
	}

	@Override
	public String processXmlRequest2(String sRequest, Map hmExtra) {
		lastExtras = new HashMap(hmExtra);
		XmlDocument xd = new XmlDocument(sRequest);
		StringBuilder reply = new StringBuilder(XmlDocument.openRoot());
		for (Node tlc = xd.findCharacteristic(null); tlc != null; tlc = xd.findNextSibling(tlc)) {
			reply.append(XmlDocument.openCharacteristic(xd.typeAttribute(tlc)));
			for (Node parm = xd.findFirstChild(tlc); parm != null; parm = xd.findNextSibling(parm)) {
				String name = xd.getName(parm);
				if (!xd.isParm(parm) || name == null)
					continue;
				if (xd.isCharacteristicQuery(parm)) {
					String value = values.get(name);
					reply.append(value == null ? XmlDocument.parmQueryErrorElement(name, "not set") : XmlDocument.parmElement(name, value));
				} else {
					values.put(name, xd.getValue(parm));
					reply.append(XmlDocument.parmElement(name, xd.getValue(parm)));
				}
			}
			reply.append(XmlDocument.closeCharacteristic());
		}
		return reply.append(XmlDocument.closeRoot()).toString();
	}

	@Override
	public String getValue(String sKey) {
		return values.get(sKey);
	}
}
