/*
 * Serves the framework's XML requests over Binder. It checks that the calling package is on the
 * allowed list, parses the request, splits it into one XML fragment per top-level characteristic
 * (TLC), and sends each fragment to the CSP service registered for that TLC. The replies are
 * collected per TLC and merged into one reply document. An XmlMgr TLC can change the processing
 * mode partway through a request, which decides whether a failure stops the loop, skips ahead to
 * the next XmlMgr, or is only recorded. One extra map is shared by every CSP call in a request,
 * and AccessMgr and CspMgr replies update framework state that later requests depend on.
 */
package com.zalvidor.emdk.mxframework;

import android.os.Binder;
import android.os.DeadObjectException;
import android.os.RemoteException;
import android.util.Log;

import com.zalvidor.emdk.xml.ConfigXmlUtil;
import com.zalvidor.emdk.xml.XmlDocument;
import com.zalvidor.emdk.xml.XmlRequestParser;

import java.util.HashMap;
import java.util.Map;

// implementation of the abstract binder
class MxFrameworkBinder extends CspService.Stub {

    /**
     * Owning service, used for the package manager lookup of the caller and to hand CspMgr replies
     * back. Inside the request loop a local variable named service shadows this field, so the
     * field must be reached as this.service there.
     */
    final MxFrameworkService service;

    MxFrameworkBinder( MxFrameworkService service )
    {
        this.service = service;
    }

    /**
     * Entry point without extras. It delegates with a new, empty, mutable map, so the CertMgr and
     * PersistMgr handling can still put keys into it. The map logged below is therefore always
     * empty.
     */
    @Override
    public String processXml( String sRequest )
    {
        if (LogFlags.debugLogging){
            Log.d("MxFrameworkService", "processXML: " + sRequest);
        }

        Map<String, String> hmExtra = new HashMap<String, String>();

        if ( LogFlags.debugLogging )
        {
            Log.d("MxFrameworkService", "processXML: hmExtra=" + hmExtra);
        }
        return processXmlRequest2( sRequest, hmExtra );
    }

    /**
     * Returns an XML string on every path, either an error document or the merged CSP replies. The
     * early exits run in this order: caller not allowed, null request, unparsable XML, no TLCs or
     * a semantic-error marker, and failure to split the request per TLC. Any failure after that is
     * recorded for its own TLC and stops the request only when the processing mode says so.
     */
    @Override
    public String processXmlRequest2( String sRequest,
                                      Map    hmExtra   )
    {
        // A null map is replaced so the later put calls for CertMgr and PersistMgr have a target.
        // Only a non-null map can carry the LogD key.
        if (hmExtra == null)
        {
            hmExtra = new HashMap<String, String>();
        }
        else
        {
            String sLogD = (String) hmExtra.get("LogD");

            // LogD sets the process-wide debug flag, so it affects all later calls, not only this
            // request. "true" in any case turns logging on, any other non-null value turns it off,
            // and an absent key leaves it unchanged. Example: LogD="TRUE" sets it true, while
            // LogD="yes" sets it false.
            if ( (sLogD != null) && Boolean.parseBoolean(sLogD))
            {
                LogFlags.debugLogging = true;
            }
            else if ((sLogD != null) && !Boolean.parseBoolean(sLogD))
            {
                LogFlags.debugLogging = false;
            }
        }

        // [1] MX Framework: find out who is the caller.
        int    intCallerUid  = Binder.getCallingUid();
        // The uid is taken from the current Binder transaction, so it identifies the remote caller
        // only while this runs on the binder thread handling the call. The resulting name is
        // checked against the allowed list and, for CertMgr, against the CSP package cache.
        String sCallerName   = service.getPackageManager().getNameForUid(intCallerUid);

        if (LogFlags.debugLogging)
        {
            Log.d(
                    "MxFrameworkService",
                    "processXmlRequest: 1. find out who is the caller: intCallerUid=" +  intCallerUid + "  sCallerName=" + sCallerName);
        }

        // Holds the reply. Inside the loop it is reused as scratch space for each per-TLC error
        // string before it finally receives the merged result.
        String sProcessXmlReturn = null;

        // if the caller is NOT in the allowed application list, does not allow it to use MX Framework service
        if (  !MxFrameworkHelper.isApplicationAllowed(sCallerName) )
        {
            String   sTLC      = null;
            String   sElement  = "MxFrameworkService: [" + sCallerName + "] is NOT allowed to access MX Framework!";
            String[] sNames    = {};
            String[] sValues   = {};
            String[] sOptions  = {};

            // Error reply with no TLC and empty name, value and option arrays; only the error kind
            // and the element text identify the failure.
            sProcessXmlReturn = ConfigXmlUtil.createErrorXml(
                    sTLC,
                    "Permission Error",
                    sElement,
                    sNames,
                    sValues,
                    sOptions
                                               );

            Log.e("MxFrameworkService", "processXmlRequest: return sError=" + sProcessXmlReturn);

            return sProcessXmlReturn;
        }

        // [2] MX Framework: before processing the request from the caller, syntax and semantics check on received request
        if (LogFlags.debugLogging)
        {
            Log.d(
                    "MxFrameworkService",
                    "processXmlRequest: 2. syntax and semantics check on received request from the caller: sRequest=" + sRequest);
        }

        // Checked before parsing so XmlDocument.parse is never given null. The element text then
        // ends in the literal word null.
        if (sRequest == null)
        {
            String   sTLC      = null;
            String   sElement  = "MxFrameworkService: received request/configuration information is: " + sRequest;
            String[] sNames    = {};
            String[] sValues   = {};
            String[] sOptions  = {};

            sProcessXmlReturn = ConfigXmlUtil.createErrorXml(
                    sTLC,
                    "Syntax Error",
                    sElement,
                    sNames,
                    sValues,
                    sOptions
                                               );

            Log.e("MxFrameworkService", "processXmlRequest: return sError=" + sProcessXmlReturn);

            return sProcessXmlReturn;
        }

        // [3] MX Framework: check if the received XML is a VALID XML document
        XmlDocument xdDocument = XmlDocument.parse(sRequest);

        // A null result from parse is treated as malformed XML and answered with a syntax error.
        if(xdDocument == null)
        {
            String   sTLC      = null;
            String   sElement  = "MxFrameworkService: received request/configuration information is: " + sRequest;
            String[] sNames    = {};
            String[] sValues   = {};
            String[] sOptions  = {};

            sProcessXmlReturn = ConfigXmlUtil.createErrorXml(
                    sTLC,
                    "Syntax Error",
                    sElement,
                    sNames,
                    sValues,
                    sOptions
                                               );

            Log.e("MxFrameworkService", "processXmlRequest: return sError=" + sProcessXmlReturn);

            return sProcessXmlReturn;
        }

        // xml semantics check
        XmlRequestParser xrpRequest = new XmlRequestParser( xdDocument );

        // One TLC name per top-level characteristic. The loop below walks them by index and fills
        // the reply slot with the same index.
        String[] sRequestTLCs = xrpRequest.getTlcs();

        // The first TLC name can carry a semantic-error marker instead of a real TLC, so it is
        // compared case-insensitively. The null and length checks come first so that reading
        // element 0 cannot fail.
        if((sRequestTLCs == null) || (sRequestTLCs.length == 0) || (sRequestTLCs[0] == null) || (sRequestTLCs[0].compareToIgnoreCase("XmlParser Semantic Error") == 0))
        {
            String   sTLC      = null;
            String   sElement  = "MxFrameworkService: received request/configuration information is: " + sRequest;
            String[] sNames    = {};
            String[] sValues   = {};
            String[] sOptions  = {};

            sProcessXmlReturn = ConfigXmlUtil.createErrorXml(
                    sTLC,
                    "Semantics Error",
                    sElement,
                    sNames,
                    sValues,
                    sOptions
                                               );

            Log.e("MxFrameworkService", "processXmlRequest: return sError=" + sProcessXmlReturn);

            return sProcessXmlReturn;
        }

        // splite sRequest into TLC SEPARATED XML
        String[] sRequestTLCsXML = xrpRequest.getXmlStringForCharacteristics(sRequestTLCs);

        // Fragments are indexed in parallel with sRequestTLCs, so the loop relies on this array
        // having an entry for every TLC.
        if( sRequestTLCsXML == null )
        {
            String   sTLC      = null;
            String   sElement  = "MxFrameworkService: getXmlStringForCharacteristics() returns " + sRequestTLCsXML;
            String[] sNames    = {};
            String[] sValues   = {};
            String[] sOptions  = {};

            sProcessXmlReturn = ConfigXmlUtil.createErrorXml(
                    sTLC,
                    "Xml Parser Error",
                    sElement,
                    sNames,
                    sValues,
                    sOptions
                                               );

            Log.e("MxFrameworkService", "processXmlRequest: return sError=" + sProcessXmlReturn);

            return sProcessXmlReturn;
        }

        // process the request from the caller by calling CSPs
        if ( LogFlags.debugLogging || LogFlags.infoLogging )
        {
            Log.i(
                    "MxFrameworkService",
                    "processXmlRequest: 3. process received request from Client: sRequest=" + sRequest);
        }

        // One reply slot per TLC. Slots for TLCs that are skipped, or that come after a break, are
        // still null when the array is merged.
        XmlDocument[] xdReturns = new XmlDocument[sRequestTLCs.length];

        // Set in mode 3 after any TLC failure. While it is set, every TLC except XmlMgr is skipped
        // until an XmlMgr reply reports mode 4.
        boolean bSkipTo_XML_MGR_PROCESSING_MODE_4 = false;
        // Counts TLC replies that carry an error. It is handed to PersistMgr as ErrorInResults, so
        // PersistMgr sees only failures from TLCs processed before it.
        int     intErrorInResults                         = 0;
        // Starts at 1, where failures are only recorded. Only an XmlMgr reply with a non-zero
        // ProcessingMode changes it. Mode 2 breaks out of the loop at the first failure, and mode
        // 3 sets the skip flag.
        int     intCurrentXmlProcessingMode               = 1;

        for( int intidx = 0; intidx < sRequestTLCs.length; intidx++)
        {
            if ( LogFlags.debugLogging )
            {
                Log.d(
                        "MxFrameworkService",
                        "processXmlRequest: sRequestTLCs[" + intidx + "] = "          + sRequestTLCs[intidx]    + "\n"
                                + " sRequestTLCsXML[" + intidx + "] = "   + sRequestTLCsXML[intidx] + "\n"
                                + " sRequestTLCs.length = "          + sRequestTLCs.length
                     );
            }

            // Example in mode 3 with TLCs [XmlMgr, A, B, XmlMgr, C]: A fails and sets the flag,
            // and B is skipped here. The second XmlMgr is still called, and if it reports mode 4
            // it clears the flag, so C runs normally.
            if( (bSkipTo_XML_MGR_PROCESSING_MODE_4 == true) && (!sRequestTLCs[intidx].equalsIgnoreCase("XmlMgr")) )
            {
                if ( LogFlags.debugLogging )
                {
                    Log.d("MxFrameworkService", "processXmlRequest: bSkipTo_XML_MGR_PROCESSING_MODE_4 = "  + bSkipTo_XML_MGR_PROCESSING_MODE_4);
                }

                continue;
            }

            // check if the TLC is registered with MX Framework
            if( MxFrameworkHelper.isTlcRegistered(sRequestTLCs[intidx]) == true )
            {
                // get the TLC CSP service from cache
                CspService service = MxFrameworkHelper.findCspServiceByTlc(sRequestTLCs[intidx]);

                // Only registered TLCs reach this point. A cache miss means there is no connection
                // yet, so a fresh helper binds to the CSP and then acquires its service. The local
                // service shadows the field for the rest of this iteration.
                if( service == null )
                {
                    if ( LogFlags.debugLogging )
                    {
                        Log.d("MxFrameworkService", "processXmlRequest: serviceCSPForThisTLC = " + service);
                    }

                    // build a binding helper

                    MxFrameworkHelper helper = new MxFrameworkHelper(
                            MxFrameworkService.serviceContext
                                                                    );

                    // Two failures are told apart here: bindCsp returning false, and a successful
                    // bind whose acquire still yields no service. Each records a TLC error built
                    // from that TLC's own fragment, then applies the same mode rule as the other
                    // failure paths.
                    if( helper.bindCsp(sRequestTLCs[intidx]) )
                    {
                        service = helper.acquireCspService(sRequestTLCs[intidx]);
                    }
                    else
                    {
                        String sElement  = "Cannot bind to CSP service";

                        sProcessXmlReturn = ConfigXmlUtil.createTlcErrorXml
                                (
                                        new XmlDocument(sRequestTLCsXML[intidx]),
                                        sRequestTLCs[intidx],
                                        sElement
                                );

                        xdReturns[intidx] = new XmlDocument(sProcessXmlReturn);

                        Log.e("MxFrameworkService", "processXmlRequest: serviceCSPForThisTLC: " + sProcessXmlReturn);

                        // This mode rule is repeated on every failure path in the loop. Mode 2
                        // stops the whole loop, mode 3 starts skipping to the next XmlMgr, and
                        // modes 1 and 4 move on to the next TLC. Bind failures like this one do
                        // not raise intErrorInResults.
                        if  ( 2 == intCurrentXmlProcessingMode )
                        {
                            if (LogFlags.debugLogging)
                            {
                                Log.d("MxFrameworkService", "processXmlRequest: break out of loop.  intCurrentXmlProcessingMode=" + intCurrentXmlProcessingMode);
                            }
                            break;
                        }
                        else if  ( 3 == intCurrentXmlProcessingMode )
                        {
                            bSkipTo_XML_MGR_PROCESSING_MODE_4 = true;
                            if (LogFlags.debugLogging)
                            {
                                Log.d("MxFrameworkService", "processXmlRequest: bSkipTo_XML_MGR_PROCESSING_MODE_4 = "  + bSkipTo_XML_MGR_PROCESSING_MODE_4);
                            }
                        }

                        continue;
                    }

                    if ( service == null )
                    {
                        String sElement  = "CSP service connection is not available";

                        sProcessXmlReturn = ConfigXmlUtil.createTlcErrorXml
                                (
                                        new XmlDocument(sRequestTLCsXML[intidx]),
                                        sRequestTLCs[intidx],
                                        sElement
                                );

                        xdReturns[intidx] = new XmlDocument(sProcessXmlReturn);

                        Log.e("MxFrameworkService", "processXmlRequest: serviceCSPForThisTLC: " + sProcessXmlReturn);

                        if(   2 == intCurrentXmlProcessingMode )
                        {
                            if (LogFlags.debugLogging)
                            {
                                Log.d("MxFrameworkService", "processXmlRequest: break out of loop.  intCurrentXmlProcessingMode=" + intCurrentXmlProcessingMode);
                            }
                            break;
                        }
                        else if(   3 == intCurrentXmlProcessingMode )
                        {
                            bSkipTo_XML_MGR_PROCESSING_MODE_4 = true;
                            if (LogFlags.debugLogging)
                            {
                                Log.d("MxFrameworkService", "processXmlRequest: bSkipTo_XML_MGR_PROCESSING_MODE_4 = "  + bSkipTo_XML_MGR_PROCESSING_MODE_4);
                            }
                        }

                        continue;
                    }
                }

                try
                {
                    if (LogFlags.debugLogging){Log.d("MxFrameworkService", "processXmlRequest: serviceCSPForThisTLC = " + service);}

                    String sReturn = "";

                    // TLC names are compared case-insensitively. CertMgr receives RegisteredCsp as
                    // 1 or 0, depending on whether the caller's package is itself a cached CSP.
                    // The key stays in the shared map, so later TLCs in the same request receive
                    // it too.
                    if( sRequestTLCs[intidx].equalsIgnoreCase("CertMgr") )
                    {
                        if (LogFlags.debugLogging){Log.d("MxFrameworkService", "processXmlRequest: Special case:  Certificate manager: TLC_CERT_MANAGER  = CertMgr, sCallerName" + sCallerName);}

                        if( true == MxFrameworkHelper.hasPackageInCache(sCallerName) )   // check to see if the caller is a registered MXMF CSP
                        {
                            if (LogFlags.debugLogging) { Log.d("MxFrameworkService", "processXmlRequest: Special case:  Certificate manager: the caller is registered"); }
                            hmExtra.put( "RegisteredCsp", "1" );
                            sReturn = service.processXmlRequest2(sRequestTLCsXML[intidx], hmExtra);   // pass an extra argument too
                        }
                        else
                        {
                            if (LogFlags.debugLogging){ Log.d("MxFrameworkService", "processXmlRequest: Special case:  Certificate manager: the caller is NOT registered"); }
                            hmExtra.put( "RegisteredCsp", "0" );
                            sReturn = service.processXmlRequest2(sRequestTLCsXML[intidx], hmExtra);   // pass an extra argument too
                        }
                    }
                    // special case treatment
                    else if( sRequestTLCs[intidx].equalsIgnoreCase("PersistMgr") )
                    {
                        if (LogFlags.debugLogging){Log.d("MxFrameworkService", "processXmlRequest: Special case:  Persist manager: TLC_PERSIST_MANAGER  = PersistMgr");}

                        // PersistMgr receives the error count so far and the whole original
                        // request. InputXML is removed after the call so later CSPs do not receive
                        // it, while ErrorInResults stays in the map.
                        hmExtra.put( "ErrorInResults", String.valueOf(intErrorInResults) );
                        hmExtra.put( "InputXML", sRequest );

                        if (LogFlags.debugLogging){Log.d("MxFrameworkService", "processXmlRequest: Special case: " + sRequestTLCsXML[intidx] + ", mapExtra:" + hmExtra );}

                        sReturn = service.processXmlRequest2(sRequestTLCsXML[intidx], hmExtra);

                        hmExtra.remove("InputXML");
                    }
                    else if( sRequestTLCs[intidx].equalsIgnoreCase("XmlMgr") )
                    {
                        if (LogFlags.debugLogging){Log.d("MxFrameworkService", "processXmlRequest: Special case:  XML manager: TLC_XML_MANAGER  = XmlMgr");}

                        sReturn = service.processXmlRequest2(sRequestTLCsXML[intidx], hmExtra);

                        // ProcessingMode is read back from XmlMgr after it has handled its
                        // fragment. parseInt throws on null or non-numeric text, which lands in
                        // the generic catch below and records a TLC error. A value of 0 leaves the
                        // current mode unchanged.
                        String sProcessingMode = service.getValue("ProcessingMode");

                        int intTargetMode = Integer.parseInt(sProcessingMode);

                        if(0 != intTargetMode) {
                            intCurrentXmlProcessingMode = intTargetMode;
                        }

                        // While skipping, an XmlMgr reply is stored only when it reports mode 4,
                        // which also ends the skip. In either case, continue bypasses the common
                        // reply checks below, so this reply is never counted in intErrorInResults.
                        if( bSkipTo_XML_MGR_PROCESSING_MODE_4 == true )
                        {
                            if( 4 == intTargetMode )
                            {
                                xdReturns[intidx] = XmlDocument.parse(sReturn);

                                // stop skipping the TLCs that follow
                                bSkipTo_XML_MGR_PROCESSING_MODE_4 = false;
                            }

                            continue;
                        }
                        else
                        {
                            // Not skipping and mode 4: the reply is stored and the loop ends,
                            // leaving every later TLC unprocessed with a null slot. Example: TLCs
                            // [XmlMgr reporting 4, A, B] process only XmlMgr.
                            if( 4 == intTargetMode )
                            {
                                xdReturns[intidx] = XmlDocument.parse(sReturn);

                                break;
                            }
                        }

                        // always send the return from the XML manager to the client
                        xdReturns[intidx] = XmlDocument.parse(sReturn);

                    }
                    else if( sRequestTLCs[intidx].equalsIgnoreCase("AccessMgr") )
                    {
                        if (LogFlags.debugLogging){Log.d("MxFrameworkService", "processXmlRequest: Special case:  Access manager: TLC_ACCESS_MANAGER  = AccessMgr");}

                        sReturn = service.processXmlRequest2(sRequestTLCsXML[intidx], hmExtra);

                        // AccessMgr's reply is parsed here and again below. Its
                        // AllowSubmitXMLPackageNames value then replaces the helper's allowed
                        // list, which governs the permission check of every later request. A null
                        // value leaves the existing list in place.
                        xdReturns[intidx] = XmlDocument.parse(sReturn);

                        //after access manager retrun, we need update the allowed application list inside the framework service
                        String sAllowedApplicationList = service.getValue("AllowSubmitXMLPackageNames");

                        if ( sAllowedApplicationList != null )
                        {
                            MxFrameworkHelper.setAllowedApplications( sAllowedApplicationList );
                        }
                        else
                        {
                            Log.e("MxFrameworkService", "processXmlRequest: Special case:  return from Access manager: sAllowedAppListXML  = " + sAllowedApplicationList);
                        }
                    }
                    else
                    {
                        sReturn = service.processXmlRequest2(sRequestTLCsXML[intidx], hmExtra);
                    }

                    if( LogFlags.debugLogging ){Log.d("MxFrameworkService", "processXmlRequest: Return from CSP service: returnValueFromCSP=" + sReturn);}

                    // A null reply and an unparsable reply each become a TLC error document.
                    // Neither counts toward intErrorInResults, and neither triggers the mode 2 or
                    // mode 3 handling.
                    if ( sReturn == null )
                    {
                        String sElement   = "return value is null";

                        sProcessXmlReturn = ConfigXmlUtil.createTlcErrorXml
                                (
                                        new XmlDocument(sRequestTLCsXML[intidx]),
                                        sRequestTLCs[intidx],
                                        sElement
                                );

                        xdReturns[intidx] = new XmlDocument(sProcessXmlReturn);

                        Log.e("MxFrameworkService", "processXmlRequest: post bind process: " + sProcessXmlReturn);
                    }
                    else
                    {
                        xdReturns[intidx] = XmlDocument.parse(sReturn);

                        if (xdReturns[intidx] == null)
                        {
                            String sElement  = "it is not a valid MSPROV document";

                            sProcessXmlReturn = ConfigXmlUtil.createTlcErrorXml
                                    (
                                            new XmlDocument(sRequestTLCsXML[intidx]),
                                            sRequestTLCs[intidx],
                                            sElement
                                    );

                            xdReturns[intidx] = new XmlDocument(sProcessXmlReturn);

                            Log.e("MxFrameworkService", "processXmlRequest: post bind process: " + sProcessXmlReturn);
                        }
                        else
                        {
                            if (LogFlags.debugLogging)
                            {
                                Log.d(
                                        "MxFrameworkService",
                                        "processXmlRequest: Return from CSP service: >>> xdReturns[" + intidx + "]:" + xdReturns[intidx].toString());
                            }

                            // A parsed CspMgr reply is passed to the owning service so it can
                            // update its CSP registration state. this.service is required here
                            // because the local service is the CSP connection.
                            if ( sRequestTLCs[intidx].equalsIgnoreCase("CspMgr") )
                            {
                                this.service.checkCSPResultForCSPRegistrationUpdate( sReturn );
                            }

                            // check if there is an error field in the return XML of the TLC
                            if( (ConfigXmlUtil.findTlcError(xdReturns[intidx], sRequestTLCs[intidx]) != null)
                                    || (ConfigXmlUtil.findError(xdReturns[intidx]) != null) )
                            {
                                // A reply counts as failed if either ConfigXmlUtil lookup finds an
                                // error. The count rises once per TLC, not once per error found.
                                ++intErrorInResults;

                                Log.e("MxFrameworkService", "processXmlRequest: Post processXmlRequest() process: intErrorInResults=" + intErrorInResults);

                                if(   2 == intCurrentXmlProcessingMode )
                                {
                                    if (LogFlags.debugLogging)
                                    {
                                        Log.d("MxFrameworkService", "processXmlRequest: Post process. break out of loop.  intCurrentXmlProcessingMode=" + intCurrentXmlProcessingMode);
                                    }
                                    break;
                                }
                                else if(   3 == intCurrentXmlProcessingMode )
                                {
                                    if(LogFlags.debugLogging)
                                    {
                                        Log.d("MxFrameworkService", "processXmlRequest: Post process. intCurrentXmlProcessingMode = " + intCurrentXmlProcessingMode);
                                    }

                                    bSkipTo_XML_MGR_PROCESSING_MODE_4 = true;

                                    if ( LogFlags.debugLogging )
                                    {
                                        Log.d("MxFrameworkService", "processXmlRequest: Post process. bSkipTo_XML_MGR_PROCESSING_MODE_4 = "  + bSkipTo_XML_MGR_PROCESSING_MODE_4);
                                    }
                                }
                            }
                        }
                    }
                }
                catch (DeadObjectException ex)
                {
                    // DeadObjectException is a subclass of RemoteException, so it must be caught
                    // first to be reached. The dead connection is removed from the helper's cache,
                    // so the next request for this TLC misses the cache and binds again.
                    MxFrameworkHelper.removeCspService(sRequestTLCs[intidx]);

                    Log.e("MxFrameworkService", "processXmlRequest: DeadObjectException: " + ex.toString());

                    String sElement  = ex.toString();

                    sProcessXmlReturn = ConfigXmlUtil.createTlcErrorXml
                            (
                                    new XmlDocument(sRequestTLCsXML[intidx]),
                                    sRequestTLCs[intidx],
                                    sElement
                            );

                    xdReturns[intidx] = new XmlDocument(sProcessXmlReturn);

                    if( 2 == intCurrentXmlProcessingMode )
                    {
                        if (LogFlags.debugLogging)
                        {
                            Log.d("MxFrameworkService", "processXmlRequest: DeadObjectException: break out of loop.  intCurrentXmlProcessingMode=" + intCurrentXmlProcessingMode);
                        }
                        break;
                    }
                    else if( 3 == intCurrentXmlProcessingMode)
                    {
                        bSkipTo_XML_MGR_PROCESSING_MODE_4 = true;
                        if (LogFlags.debugLogging)
                        {
                            Log.d("MxFrameworkService", "processXmlRequest: DeadObjectException: bSkipTo_XML_MGR_PROCESSING_MODE_4 = "  + bSkipTo_XML_MGR_PROCESSING_MODE_4);
                        }
                    }
                }
                catch (RemoteException ex)
                {
                    // Other remote failures leave the cached connection in place. The exception's
                    // toString becomes the error text.
                    Log.e("MxFrameworkService", "processXmlRequest: RemoteException: " + ex.toString());

                    String sElement  = ex.toString();

                    sProcessXmlReturn = ConfigXmlUtil.createTlcErrorXml
                            (
                                    new XmlDocument(sRequestTLCsXML[intidx]),
                                    sRequestTLCs[intidx],
                                    sElement
                            );

                    xdReturns[intidx] = new XmlDocument(sProcessXmlReturn);

                    if(   2 == intCurrentXmlProcessingMode )
                    {
                        if (LogFlags.debugLogging)
                        {
                            Log.d("MxFrameworkService", "processXmlRequest: RemoteException:  intCurrentXmlProcessingMode=" + intCurrentXmlProcessingMode);
                        }
                        break;
                    }
                    else if( 3 == intCurrentXmlProcessingMode)
                    {
                        bSkipTo_XML_MGR_PROCESSING_MODE_4 = true;

                        if (LogFlags.debugLogging)
                        {
                            Log.d("MxFrameworkService", "processXmlRequest: RemoteException: bSkipTo_XML_MGR_PROCESSING_MODE_4 = "  + bSkipTo_XML_MGR_PROCESSING_MODE_4);
                        }
                    }
                }
                catch (Exception ex)
                {
                    // Catches anything else, including a parseInt failure on ProcessingMode. Only
                    // the exception's class name is recorded as the error text.
                    Log.e("MxFrameworkService", "processXmlRequest: Exception: " + ex);

                    String sElement  = ex.getClass().getName();

                    sProcessXmlReturn = ConfigXmlUtil.createTlcErrorXml
                            (
                                    new XmlDocument(sRequestTLCsXML[intidx]),
                                    sRequestTLCs[intidx],
                                    sElement
                            );

                    Log.e("MxFrameworkService", "processXmlRequest: Exception: create response XML:" + sProcessXmlReturn);

                    xdReturns[intidx] = new XmlDocument(sProcessXmlReturn);

                    if( 2 == intCurrentXmlProcessingMode)
                    {
                        if (LogFlags.debugLogging)
                        {
                            Log.d("MxFrameworkService", "processXmlRequest: Exception:  intCurrentXmlProcessingMode=" + intCurrentXmlProcessingMode);
                        }
                        break;
                    }
                    else if( 3 == intCurrentXmlProcessingMode)
                    {
                        bSkipTo_XML_MGR_PROCESSING_MODE_4 = true;
                        if (LogFlags.debugLogging)
                        {
                            Log.d("MxFrameworkService", "processXmlRequest: Exception: bSkipTo_XML_MGR_PROCESSING_MODE_4 = "  + bSkipTo_XML_MGR_PROCESSING_MODE_4);
                        }
                    }
                }
            } // end of condition -- if( MxFrameworkHelper.isTlcRegistered(sRequestTLCs[intidx]) == true )
            else
            {
                // An unregistered TLC is never bound. It gets an error document and the same mode
                // rule as other failures.
                String sElement  = " has not registered with MX Framwork yet";

                sProcessXmlReturn = ConfigXmlUtil.createTlcErrorXml
                        (
                                new XmlDocument(sRequestTLCsXML[intidx]),
                                sRequestTLCs[intidx],
                                sElement
                        );

                xdReturns[intidx] = new XmlDocument(sProcessXmlReturn);

                Log.e("MxFrameworkService", "processXmlRequest: serviceCSPForThisTLC: " + sProcessXmlReturn);

                if(   2 == intCurrentXmlProcessingMode )
                {
                  if (LogFlags.debugLogging)
                  {
                          Log.d("MxFrameworkService", "processXmlRequest: break out of loop.  intCurrentXmlProcessingMode=" + intCurrentXmlProcessingMode);
                  }
                  break;
                }
                else if(   3 == intCurrentXmlProcessingMode )
                {
                    bSkipTo_XML_MGR_PROCESSING_MODE_4 = true;
                    if (LogFlags.debugLogging)
                    {
                        Log.d("MxFrameworkService", "processXmlRequest: bSkipTo_XML_MGR_PROCESSING_MODE_4 = "  + bSkipTo_XML_MGR_PROCESSING_MODE_4);
                    }
                }
            }
        } // end of for loop --for( int intidx = 0; intidx < sRequestTLCs.length; intidx++)

        if( LogFlags.debugLogging )
        {
            Log.d(
                    "MxFrameworkService",
                    "processXmlRequest: Combine CSP results together: xdReturns.length = " + "\n" + xdReturns.length);
        }

        // Merges all reply slots into one document; a null result is answered with a generic error
        // reply instead.
        XmlDocument xdFinalResult = ConfigXmlUtil.combineXmlDocs(xdReturns);

        if( xdFinalResult != null )
        {
            sProcessXmlReturn = xdFinalResult.toString();

            if ( LogFlags.debugLogging || LogFlags.infoLogging )
            {
                Log.i(
                        "MxFrameworkService",
                        "processXmlRequest: Mx Framework Service is completed: sFinalResult = " + "\n" + sProcessXmlReturn);
            }
        }
        else
        {
            String sTLC      = "Error";
            String sElement  = "MxFrameworkService: null returned from combineXmlDocs";

            // Fallback so a failed merge still returns an error document rather than nothing.
            sProcessXmlReturn = ConfigXmlUtil.createErrorXml
                    (
                            null,
                            sTLC,
                            sElement,
                            new String[0],
                            new String[0],
                            new String[0]
                    );

            Log.e("MxFrameworkService", "processXmlRequest: xdFinalResult: " + xdFinalResult);
        }

        return sProcessXmlReturn;
    }

    /**
     * Treats the key as a package name and answers "true" or "false" according to the allowed
     * list; no other keys are interpreted.
     */
    @Override
    public String getValue(String sKey)
    {
        if ( LogFlags.debugLogging )
        {
            Log.d("MxFrameworkService", "getValue: sKey=" + sKey);
        }

        String   sValue = String.valueOf( MxFrameworkHelper.isApplicationAllowed ( sKey ) );

        if ( LogFlags.debugLogging )
        {
            Log.d("MxFrameworkService", "getValue: return=" + sValue);
        }
        return sValue;
    }


}
