package com.zalvidor.emdk.mxframework;

// The call that the framework serves to client apps and that each CSP app serves to the framework.
interface CspService {
    String processXml(String sRequest);
    String processXmlRequest2(String sRequest, in Map hmExtra);
    String getValue(String sKey);
}
