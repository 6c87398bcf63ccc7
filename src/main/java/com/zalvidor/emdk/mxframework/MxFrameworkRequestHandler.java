/*
 * Handles binder calls that carry an XML configuration document, checks that the calling package
 * may use the service, splits the document into one XML fragment per characteristic name, hands
 * each fragment to the CSP service registered for that name, and merges the per-name replies into
 * one XML reply. processXml only wraps processXmlRequest2 with an empty extras map; processMap
 * answers key lookups from other services. The extras map is shared by every CSP call of one
 * request, so values put into it for one name stay visible to the names after it. The static
 * MxFrameworkDebug flags control logging and can be switched through the "LogD" extra, which
 * changes them for all later requests.
 */
package com.zalvidor.emdk.mxframework;

import android.os.Binder;
import android.os.DeadObjectException;
import android.os.RemoteException;
import android.util.Log;

import com.zalvidor.emdk.profile.CharacteristicReader;
import com.zalvidor.emdk.profile.CharacteristicUtils;
import com.zalvidor.emdk.profile.XmlDocument;

import java.util.HashMap;
import java.util.Map;

    /**
     * Implements the service stub class. It holds the owning service object.
     */
    class MxFrameworkRequestHandler extends MxFrameworkStub {
        /**
         * Owning service: supplies the package manager for resolving the caller, the fallback
         * permission check, the CspMgr registration check and the answer for processMap's
         * permission query.
         */
        final MxFrameworkService service;

        MxFrameworkRequestHandler(MxFrameworkService service) {
            this.service = service;
        }

        /**
         * Entry point without extras: passes a fresh empty map, so processXmlRequest2 takes its
         * non-null branch, finds no "LogD" key and leaves the debug flags as they were.
         */
        @Override
        public String processXml(String sRequest) {
            if(MxFrameworkDebug.debugEnabled) {
                Log.d("MxFrameworkService", "processXML: " + sRequest);
            }

            HashMap hmExtra = new HashMap();
            if(MxFrameworkDebug.debugEnabled) {
                Log.d("MxFrameworkService", "processXML: hmExtra=" + hmExtra);
            }

            // The empty map is passed on and filled by processXmlRequest2 with per-name values
            // such as "RegisteredCsp" and "ErrorInResults".
            return this.processXmlRequest2(sRequest, hmExtra);
        }

        //handles extra information such as debug flag, input XML, etc.
        @Override
        public String processXmlRequest2(String sRequest, Map extras) {
            // Holds only the early error documents; the normal path returns finalXmlString
            // instead.
            String sError = null;

            //Extra information is used by some CSPs.
            if(extras == null) {
                // A null map is replaced so the later put and remove calls for "RegisteredCsp",
                // "ErrorInResults" and "InputXML" have a map to act on.
                extras = new HashMap();
            } else {
                //check if user set the debug flag explicitly
                String sLogD = (String)extras.get("LogD");
                // Boolean.parseBoolean is true only for "true" in any case, so "TRUE" enables
                // debug logging while any other non-null value, such as "yes" or "1", disables it;
                // an absent key leaves the static flag unchanged for this and later requests.
                if(sLogD != null && Boolean.parseBoolean(sLogD)) {
                    MxFrameworkDebug.debugEnabled = true;
                } else if(sLogD != null && Boolean.parseBoolean(sLogD) == false) {
                    MxFrameworkDebug.debugEnabled = false;
                }
            }
            
            // Binder.getCallingUid gives the uid of the process that made this binder call, and
            // the package manager turns it into the package name used for every permission check
            // below.
            int intCallerUid = Binder.getCallingUid();
            String sCallerName = this.service.getPackageManager().getNameForUid(intCallerUid);
            if(MxFrameworkDebug.debugEnabled) {
                Log.d("MxFrameworkService", "processXmlRequest: 1. find out who is the caller: intCallerUid=" + intCallerUid + "  sCallerName=" + sCallerName);
            }
            
            // Two-stage permission check: the helper's own check runs first and the service's
            // check is asked only when the helper refuses, so either one approving is enough.
            boolean bAllow = MxFrameworkHelper.isApplicationAllowed(sCallerName);
            if(!bAllow) {
                bAllow = this.service.isApplicationAllowed(sCallerName);
            }

            /** check permission here*/
            if(bAllow) {
                if(MxFrameworkDebug.debugEnabled) {
                    Log.d("MxFrameworkService", "processXmlRequest: 2. syntax and semantics check on received request from the caller: sRequest=" + sRequest);
                }

                // A null request yields a "Syntax Error" document with empty name, value and type
                // arrays; the message then ends in the literal text "null" through string
                // concatenation.
                if(sRequest == null) {
                    String[] sEmptyNames = new String[0];
                    String[] sEmptyValues = new String[0];
                    String[] sEmptyTypes = new String[0];
                    sError = CharacteristicUtils.rebuildDocument(null, "Syntax Error", "MxFrameworkService: received request/configuration information is: " + sRequest, sEmptyNames, sEmptyValues, sEmptyTypes);
                    Log.e("MxFrameworkService", "processXmlRequest: return sError=" + sError);
                    return sError;
                } else {
                    // XmlDocument.parse returns null for text it cannot parse, which is reported
                    // the same way as a null request.
                    XmlDocument xdRequest = XmlDocument.parse(sRequest);
                    if(xdRequest == null) {
                        String[] sEmptyNames = new String[0];
                        String[] sEmptyValues = new String[0];
                        String[] sEmptyTypes = new String[0];
                        sError = CharacteristicUtils.rebuildDocument(null, "Syntax Error", "MxFrameworkService: received request/configuration information is: " + sRequest, sEmptyNames, sEmptyValues, sEmptyTypes);
                        Log.e("MxFrameworkService", "processXmlRequest: return sError=" + sError);
                        return sError;
                    } else {
                        CharacteristicReader reader = new CharacteristicReader(xdRequest);
                        
                        // The names list drives the whole loop: its length sizes xdReturns and
                        // bounds the index into the fragment arrays.
                        String[] sRequestTLCs = reader.getCharacteristicNames();
                        // Processing goes on only when at least one name exists, the first is
                        // non-null and the first is not the marker "XmlParser Semantic Error"
                        // compared ignoring case; only index 0 is tested, and any other case falls
                        // to the "Semantics Error" reply further down.
                        if(sRequestTLCs != null && sRequestTLCs.length != 0 && sRequestTLCs[0] != null && sRequestTLCs[0].compareToIgnoreCase("XmlParser Semantic Error") != 0) {
                            // Returns one XML fragment per name, read in parallel with
                            // sRequestTLCs: fragment i is the input for name i, so the array must
                            // hold at least as many entries as there are names.
                            String[] sRequestTLCsXML = reader.buildXmlPerName(sRequestTLCs);
                            if(sRequestTLCsXML == null) {
                                String[] sEmptyNames = new String[0];
                                String[] sEmptyValues = new String[0];
                                String[] sEmptyTypes = new String[0];
                                sError = CharacteristicUtils.rebuildDocument(null, "Xml Parser Error", "MxFrameworkService: getXmlStringForCharacteristics() returns " + sRequestTLCsXML, sEmptyNames, sEmptyValues, sEmptyTypes);
                                Log.e("MxFrameworkService", "processXmlRequest: return sError=" + sError);
                                return sError;
                            } else {
                                //at this point, we have a list of XML documents from the single XML document request
                                if(MxFrameworkDebug.debugEnabled || MxFrameworkDebug.infoEnabled) {
                                    // Reached only after the request passed the permission, syntax
                                    // and semantics checks; logged at info level when either flag
                                    // is on.
                                    Log.i("MxFrameworkService", "processXmlRequest: 3. process received request from Client: sRequest=" + sRequest);
                                }

                                //this is used to track all results from CSPs 
                                XmlDocument[] xdReturns = new XmlDocument[sRequestTLCs.length];
                                // Snapshot taken before the loop overwrites each fragment with its
                                // decrypted form; decryptParmsWithKey receives the original
                                // fragment from this copy after each CSP call, while the CSP
                                // itself gets the decrypted one.
                                String[] sRequestTLCsXMLorig = sRequestTLCsXML.clone();
                                
                                /** current processing mode, may be updated by the XML manager */
                                int intCurrentXmlProcessingMode = 1;
                                // Skip flag used in processing mode 3: once set, every name other
                                // than XmlMgr is passed over until an XmlMgr reply reports mode 4.
                                // The mode starts at 1 and changes only through XmlMgr's
                                // "ProcessingMode" answer; on each failure, mode 2 ends the loop,
                                // mode 3 sets this flag, and modes 1 and 4 record the error and
                                // continue.
                                boolean bSkipTo_XML_MGR_PROCESSING_MODE_4 = false;
                                // Counts only names whose parsed CSP reply carries error content;
                                // registration, binding and exception failures do not add to it.
                                // PersistMgr receives the count so far, so with [A, B, PersistMgr]
                                // and only B failing it sees "1".
                                int intErrorInResults = 0;

                                //process each characteristic with its CSP
                                for(int intIndex = 0; intIndex < sRequestTLCs.length; ++intIndex) {
                                    if(MxFrameworkDebug.debugEnabled) {
                                        Log.d("MxFrameworkService", "processXmlRequest: sRequestTLCs[" + intIndex + "] = " + sRequestTLCs[intIndex] + "\n sRequestTLCsXML[" + intIndex + "] = " + sRequestTLCsXML[intIndex] + "\n sRequestTLCs.length = " + sRequestTLCs.length);
                                    }
                                    
                                    //decrypt parameter values
                                    sRequestTLCsXML[intIndex] = MxFrameworkHelper.decryptParms(sRequestTLCs[intIndex], sRequestTLCsXML[intIndex]);
                                    if(MxFrameworkDebug.debugEnabled) {
                                        Log.d("MxFrameworkService", "processXmlRequest: after decryption: sRequestTLCs[" + intIndex + "] = " + sRequestTLCs[intIndex] + "\n sRequestTLCs.length = " + sRequestTLCs.length);
                                    }

                                    // Checked after decryption, so skipped fragments are still
                                    // decrypted. Example in mode 3 with names [A, B, XmlMgr, C]: A
                                    // fails and sets the flag, B is skipped and its slot in
                                    // xdReturns stays null, XmlMgr still runs, and C runs only if
                                    // XmlMgr answered mode 4.
                                    if(bSkipTo_XML_MGR_PROCESSING_MODE_4 && !sRequestTLCs[intIndex].equalsIgnoreCase("XmlMgr")) {
                                        if(MxFrameworkDebug.debugEnabled) {
                                            Log.d("MxFrameworkService", "processXmlRequest: bSkipTo_XML_MGR_PROCESSING_MODE_4 = " + bSkipTo_XML_MGR_PROCESSING_MODE_4);
                                        }
                                        continue;
                                    }

                                    // A name with no registration gets an error entry built from
                                    // its own fragment plus the message, and no CSP is called for
                                    // it.
                                    boolean bIsRegistered =  MxFrameworkHelper.isTlcRegistered(sRequestTLCs[intIndex]);
                                    if(!bIsRegistered) {
                                        String sTlcError = CharacteristicUtils.buildXml(new XmlDocument(sRequestTLCsXML[intIndex]), sRequestTLCs[intIndex], " has not registered with MX Framework yet");
                                        xdReturns[intIndex] = new XmlDocument(sTlcError);
                                        Log.e("MxFrameworkService", "processXmlRequest: serviceCSPForThisTLC: " + sTlcError);
                                        // Same three-way mode handling as every other failure
                                        // below: mode 2 leaves all later slots in xdReturns null,
                                        // mode 3 arms the skip, any other mode just records the
                                        // error and moves on.
                                        if((2 == intCurrentXmlProcessingMode)) {
                                            if(MxFrameworkDebug.debugEnabled) {
                                                Log.d("MxFrameworkService", "processXmlRequest: break out of loop.  intCurrentXmlProcessingMode=" + intCurrentXmlProcessingMode);
                                            }
                                            break;
                                        } else if((3 == intCurrentXmlProcessingMode)) {
                                            bSkipTo_XML_MGR_PROCESSING_MODE_4 = true;
                                            if(MxFrameworkDebug.debugEnabled) {
                                                Log.d("MxFrameworkService", "processXmlRequest: bSkipTo_XML_MGR_PROCESSING_MODE_4 = " + bSkipTo_XML_MGR_PROCESSING_MODE_4);
                                            }
                                        }
                                        continue;
                                    }

                                    // Looks for an existing connection to the CSP serving this
                                    // name; when none is found a new helper built on the
                                    // application context binds one for this request.
                                    IMxFramework serviceCSPForThisTLC = MxFrameworkHelper.findMxFrameworkCSPService(sRequestTLCs[intIndex]);
                                    if(serviceCSPForThisTLC == null) {
                                        if(MxFrameworkDebug.debugEnabled) {
                                            Log.d("MxFrameworkService", "processXmlRequest: serviceCSPForThisTLC = " + serviceCSPForThisTLC);
                                        }

                                        MxFrameworkHelper mxfHelper = new MxFrameworkHelper(MxFrameworkService.appContext);
                                        // A false result means no binding could be made; the name
                                        // then gets the "Cannot bind to CSP service" entry.
                                        boolean bServiceConnected = mxfHelper.bindCSP(sRequestTLCs[intIndex]);
                                        if(!bServiceConnected) { 
                                            String sTlcError = CharacteristicUtils.buildXml(new XmlDocument(sRequestTLCsXML[intIndex]), sRequestTLCs[intIndex], "Cannot bind to CSP service");
                                            xdReturns[intIndex] = new XmlDocument(sTlcError);
                                            Log.e("MxFrameworkService", "processXmlRequest: serviceCSPForThisTLC: " + sTlcError);
                                            if((2 == intCurrentXmlProcessingMode)) {
                                                if(MxFrameworkDebug.debugEnabled) {
                                                    Log.d("MxFrameworkService", "processXmlRequest: break out of loop.  intCurrentXmlProcessingMode=" + intCurrentXmlProcessingMode);
                                                }
                                                break;
                                            } else if((3 == intCurrentXmlProcessingMode)) {
                                                bSkipTo_XML_MGR_PROCESSING_MODE_4 = true;
                                                if(MxFrameworkDebug.debugEnabled) {
                                                    Log.d("MxFrameworkService", "processXmlRequest: bSkipTo_XML_MGR_PROCESSING_MODE_4 = " + bSkipTo_XML_MGR_PROCESSING_MODE_4);
                                                }
                                            }
                                            continue;
                                        }

                                        //get the CSP service bound by bindCSP(...)
                                        serviceCSPForThisTLC = mxfHelper.getCSPService(sRequestTLCs[intIndex]);                                            
                                        // Binding can succeed while no connection is available
                                        // yet; this is treated as a failure of this name with the
                                        // same mode handling.
                                        if(serviceCSPForThisTLC == null) {
                                            String sTlcError = CharacteristicUtils.buildXml(new XmlDocument(sRequestTLCsXML[intIndex]), sRequestTLCs[intIndex], "CSP service connection is not available");
                                            xdReturns[intIndex] = new XmlDocument(sTlcError);
                                            Log.e("MxFrameworkService", "processXmlRequest: serviceCSPForThisTLC: " + sTlcError);
                                            if((2 == intCurrentXmlProcessingMode)) {
                                                if(MxFrameworkDebug.debugEnabled) {
                                                    Log.d("MxFrameworkService", "processXmlRequest: break out of loop.  intCurrentXmlProcessingMode=" + intCurrentXmlProcessingMode);
                                                }
                                                break;
                                            } else if((3 == intCurrentXmlProcessingMode)) {
                                                bSkipTo_XML_MGR_PROCESSING_MODE_4 = true;
                                                if(MxFrameworkDebug.debugEnabled) {
                                                    Log.d("MxFrameworkService", "processXmlRequest: bSkipTo_XML_MGR_PROCESSING_MODE_4 = " + bSkipTo_XML_MGR_PROCESSING_MODE_4);
                                                }
                                            }
                                            continue;
                                        }
                                    }

                                    // Only the CSP call and the handling of its reply are inside
                                    // the try; every exception becomes an error entry for this
                                    // name, followed by the same mode handling as other failures.
                                    try {
                                        /* try and catch for running one CSP */
                                        if(MxFrameworkDebug.debugEnabled) {
                                            Log.d("MxFrameworkService", "processXmlRequest: serviceCSPForThisTLC = " + serviceCSPForThisTLC);
                                        }
                                        
                                        //at this point - call each CSP for processing
                                        /*
                                         * Process the 'Special' CSP/TLC process....
                                         */
                                        String sReturnValueFromCSP = null;
                                        // Names are compared ignoring case, so "certmgr" also
                                        // takes this branch. Both branches make the same call and
                                        // differ only in the "RegisteredCsp" value, which is never
                                        // removed and so stays in extras for the names after this
                                        // one.
                                        if(sRequestTLCs[intIndex].equalsIgnoreCase("CertMgr")) {
                                            if(MxFrameworkDebug.debugEnabled) {
                                                Log.d("MxFrameworkService", "processXmlRequest: Special case:  Certificate manager: TLC_CERT_MANAGER  = CertMgr, sCallerName" + sCallerName);
                                            }
                                            // Looks up the calling package, resolved from the
                                            // binder uid, in the helper's cache table.
                                            boolean bCallerIsRegistered = MxFrameworkHelper.isPackageInCacheTable(sCallerName);
                                            if(true == bCallerIsRegistered) {
                                                if(MxFrameworkDebug.debugEnabled) {
                                                    Log.d("MxFrameworkService", "processXmlRequest: Special case:  Certificate manager: the caller is registered");
                                                }
                                                extras.put("RegisteredCsp", "1");
                                                sReturnValueFromCSP = serviceCSPForThisTLC.processXmlRequest2(sRequestTLCsXML[intIndex], extras);
                                                // The CSP reply is passed through
                                                // decryptParmsWithKey with the name, the original
                                                // fragment and the service's public key, and its
                                                // result replaces the reply for all later steps.
                                                sReturnValueFromCSP = MxFrameworkHelper.decryptParmsWithKey(sRequestTLCs[intIndex], sReturnValueFromCSP, sRequestTLCsXMLorig[intIndex], MxFrameworkService.publicKey);
                                            } else {
                                                if(MxFrameworkDebug.debugEnabled) {
                                                    Log.d("MxFrameworkService", "processXmlRequest: Special case:  Certificate manager: the caller is NOT registered");
                                                }
                                                extras.put("RegisteredCsp", "0");
                                                sReturnValueFromCSP = serviceCSPForThisTLC.processXmlRequest2(sRequestTLCsXML[intIndex], extras);
                                                sReturnValueFromCSP = MxFrameworkHelper.decryptParmsWithKey(sRequestTLCs[intIndex], sReturnValueFromCSP, sRequestTLCsXMLorig[intIndex], MxFrameworkService.publicKey);
                                            }
                                        } else if(sRequestTLCs[intIndex].equalsIgnoreCase("PersistMgr")) {
                                            if(MxFrameworkDebug.debugEnabled) {
                                                Log.d("MxFrameworkService", "processXmlRequest: Special case:  Persist manager: TLC_PERSIST_MANAGER  = PersistMgr");
                                            }
                                            // PersistMgr receives the error count so far and the
                                            // whole request string as received, before
                                            // per-fragment decryption. "InputXML" is removed after
                                            // the call so later names do not get it, but
                                            // "ErrorInResults" stays in the map.
                                            extras.put("ErrorInResults", String.valueOf(intErrorInResults));
                                            extras.put("InputXML", sRequest);
                                            if(MxFrameworkDebug.debugEnabled) {
                                                Log.d("MxFrameworkService", "processXmlRequest: Special case: " + sRequestTLCsXMLorig[intIndex] + ", mapExtra:" + extras);
                                            }
                                            sReturnValueFromCSP = serviceCSPForThisTLC.processXmlRequest2(sRequestTLCsXML[intIndex], extras);
                                            sReturnValueFromCSP = MxFrameworkHelper.decryptParmsWithKey(sRequestTLCs[intIndex], sReturnValueFromCSP, sRequestTLCsXMLorig[intIndex], MxFrameworkService.publicKey);
                                            extras.remove("InputXML");
                                            
                                        } else if(sRequestTLCs[intIndex].equalsIgnoreCase("XmlMgr")) {
                                            if(MxFrameworkDebug.debugEnabled) {
                                                Log.d("MxFrameworkService", "processXmlRequest: Special case:  XML manager: TLC_XML_MANAGER  = XmlMgr");
                                            }
                                            // XmlMgr is the only name that can change the
                                            // processing mode; after its call the mode is read
                                            // back through processMap on the same service.
                                            sReturnValueFromCSP = serviceCSPForThisTLC.processXmlRequest2(sRequestTLCsXML[intIndex], extras);
                                            sReturnValueFromCSP = MxFrameworkHelper.decryptParmsWithKey(sRequestTLCs[intIndex], sReturnValueFromCSP, sRequestTLCsXMLorig[intIndex], MxFrameworkService.publicKey);
                                            // Integer.parseInt throws NumberFormatException for a
                                            // null or non-numeric answer; the generic catch below
                                            // then records an error entry for XmlMgr and the mode
                                            // stays unchanged.
                                            int intLocalCpm = Integer.parseInt(serviceCSPForThisTLC.processMap("ProcessingMode"));
                                            // Zero means "keep the current mode"; any other value,
                                            // including ones the loop does not test such as 5,
                                            // replaces it.
                                            if(0 != intLocalCpm) {
                                                //update mode from CSP
                                                intCurrentXmlProcessingMode = intLocalCpm;
                                            }
                                            // Both skip-path branches continue before
                                            // post-processing, so an XmlMgr reply is never checked
                                            // for errors and never counted. Reporting mode 4
                                            // clears the skip and stores the reply; any other
                                            // value leaves the skip on and leaves XmlMgr's slot in
                                            // xdReturns null.
                                            if(bSkipTo_XML_MGR_PROCESSING_MODE_4) {
                                                if(4 == intLocalCpm) {
                                                    bSkipTo_XML_MGR_PROCESSING_MODE_4 = false;
                                                    xdReturns[intIndex] = XmlDocument.parse(sReturnValueFromCSP);
                                                    continue;
                                                } else {
                                                    continue;
                                                }
                                            } else {
                                                // When not skipping, mode 4 stores the reply and
                                                // stops the loop, leaving every later slot null; any
                                                // other value stores the reply and falls through to
                                                // the checks below, which parse the reply again into
                                                // the same slot.
                                                if(4 == intLocalCpm) {
                                                    xdReturns[intIndex] = XmlDocument.parse(sReturnValueFromCSP);
                                                    break;
                                                } else {
                                                    xdReturns[intIndex] = XmlDocument.parse(sReturnValueFromCSP);
                                                } 
                                            }
                                        } else {
                                           //generic handling for any TLCs
                                            sReturnValueFromCSP = serviceCSPForThisTLC.processXmlRequest2(sRequestTLCsXML[intIndex], extras);
                                            // Every other name follows the same call-then-decrypt
                                            // pattern as the special cases, with extras passed
                                            // unchanged.
                                            sReturnValueFromCSP = MxFrameworkHelper.decryptParmsWithKey(sRequestTLCs[intIndex], sReturnValueFromCSP, sRequestTLCsXMLorig[intIndex], MxFrameworkService.publicKey);
                                        }

                                        /*
                                        * Post processXmlRequest() process starts.....
                                        */
                                        if(MxFrameworkDebug.infoEnabled) {
                                            // Post-processing runs for every name that reached
                                            // this point, including CertMgr, PersistMgr and XmlMgr
                                            // when not skipping and not in mode 4.
                                            Log.i("MxFrameworkService", "processXmlRequest: Post processXmlRequest() process starts >>> ");
                                        }
                                        if(MxFrameworkDebug.debugEnabled || MxFrameworkDebug.infoEnabled) {
                                            Log.i("MxFrameworkService", "processXmlRequest: Return from CSP service: returnValueFromCSP=" + sReturnValueFromCSP);
                                        }
                                        // A null reply gets an error entry but, like the parse
                                        // failure below, is not counted in intErrorInResults and
                                        // does not trigger the mode handling.
                                        if(sReturnValueFromCSP == null) {
                                            String sTlcError = CharacteristicUtils.buildXml(new XmlDocument(sRequestTLCsXML[intIndex]), sRequestTLCs[intIndex], "return value is null");
                                            xdReturns[intIndex] = new XmlDocument(sTlcError);
                                            Log.e("MxFrameworkService", "processXmlRequest: post bind process: " + sTlcError);
                                            continue;
                                        }

                                        /* Build XML document based on results from CSP */
                                        xdReturns[intIndex] = XmlDocument.parse(sReturnValueFromCSP);
                                        // A reply that XmlDocument.parse rejects is replaced by an
                                        // error entry built from the input fragment, so the merged
                                        // reply still has an entry for this name.
                                        if(xdReturns[intIndex] == null) {
                                            String sTlcError = CharacteristicUtils.buildXml(new XmlDocument(sRequestTLCsXML[intIndex]), sRequestTLCs[intIndex], "it is not a valid MSPROV document");
                                            xdReturns[intIndex] = new XmlDocument(sTlcError);
                                            Log.e("MxFrameworkService", "processXmlRequest: post bind process: " + sTlcError);                                            
                                        }else {
                                            if(MxFrameworkDebug.debugEnabled) {
                                                Log.d("MxFrameworkService", "processXmlRequest: Return from CSP service: >>> xdReturns[" + intIndex + "]:" + xdReturns[intIndex].toString());
                                            }

                                            // After a CspMgr call the service checks its raw reply
                                            // for a registration change; only when one is found is
                                            // the cache of names to encrypted parameters rebuilt
                                            // from the CspMgr service's "AllEncryptParms" answer.
                                            if(sRequestTLCs[intIndex].equalsIgnoreCase("CspMgr")) {
                                                if(MxFrameworkDebug.infoEnabled) {
                                                    Log.i("MxFrameworkService", "processXmlRequest: checkCSPResultForCSPRegistrationUpdate: returnValueFromCSP = " + sReturnValueFromCSP);
                                                }
                                                boolean bCspUpdate = this.service.checkCspRegistrationUpdate(sReturnValueFromCSP);
                                                if(MxFrameworkDebug.infoEnabled) {
                                                    Log.i("MxFrameworkService", "processXmlRequest: checkCSPResultForCSPRegistrationUpdate: bCspUpdate = " + bCspUpdate);
                                                }
                                                if(true == bCspUpdate) {
                                                    String sToBuildCSPTable = serviceCSPForThisTLC.processMap("AllEncryptParms");
                                                    /*build <TLC, Encrypt Parms> cache table  */
                                                    boolean bBuildCSPTlcTable = MxFrameworkHelper.createMapCspTlcToEncryptParms(sToBuildCSPTable);
                                                    // A failed rebuild is only logged; the CspMgr reply
                                                    // is still kept and checked for errors like any
                                                    // other.
                                                    if(!bBuildCSPTlcTable) {
                                                        Log.e("MxFrameworkService", "processXmlRequest: checkCSPResultForCSPRegistrationUpdate: building <TLC, Encrypt Parms> cache table failed!");
                                                    }
                                                }
                                            }

                                            //check if there is an error in this CSP return?
                                            boolean bErrorFoundThisTLC = false;
                                            // The parsed reply counts as failed when
                                            // getElementParameters for this name returns non-null,
                                            // or failing that when getErrorNames returns non-null;
                                            // the second check runs only when the first finds
                                            // nothing.
                                            Object errorParms = CharacteristicUtils.getElementParameters(xdReturns[intIndex], sRequestTLCs[intIndex]);
                                            if(errorParms != null) {
                                                Log.e("MxFrameworkService", "processXmlRequest: Post processXmlRequest() process: error found in TLC =" + sRequestTLCs[intIndex] + ", return from CSP =" + xdReturns[intIndex]);
                                                bErrorFoundThisTLC = true;
                                            } else {
                                                errorParms = CharacteristicUtils.getErrorNames(xdReturns[intIndex]);
                                                if(errorParms != null) {
                                                    Log.e("MxFrameworkService", "processXmlRequest: Post processXmlRequest() process: error found in TLC =" + sRequestTLCs[intIndex] + ", return from CSP =" + xdReturns[intIndex]);
                                                    bErrorFoundThisTLC = true;
                                                }
                                            }
                                            if(bErrorFoundThisTLC == true) {
                                                // The count rises before the mode handling, so a
                                                // later PersistMgr sees this failure unless mode 2
                                                // ends the loop first.
                                                intErrorInResults++;
                                                Log.e("MxFrameworkService", "processXmlRequest: Post processXmlRequest() process: intErrorInResults=" + intErrorInResults);

                                                if(2 == intCurrentXmlProcessingMode) {
                                                    if(MxFrameworkDebug.debugEnabled) {
                                                        Log.d("MxFrameworkService", "processXmlRequest: Post process. break out of loop.  intCurrentXmlProcessingMode=" + intCurrentXmlProcessingMode);
                                                    }
                                                    break;
                                                } else if(3 == intCurrentXmlProcessingMode) {
                                                    if(MxFrameworkDebug.debugEnabled) {
                                                        Log.d("MxFrameworkService", "processXmlRequest: Post process. intCurrentXmlProcessingMode = " + intCurrentXmlProcessingMode);
                                                    }
                                                    bSkipTo_XML_MGR_PROCESSING_MODE_4 = true;
                                                    if(MxFrameworkDebug.debugEnabled) {
                                                        Log.d("MxFrameworkService", "processXmlRequest: Post process. bSkipTo_XML_MGR_PROCESSING_MODE_4 = " + bSkipTo_XML_MGR_PROCESSING_MODE_4);
                                                    }
                                                }
                                            } 
                                        }

                                    } catch (DeadObjectException e) {
                                        //remove this CSP from the running list
                                        MxFrameworkHelper.removeCspService(sRequestTLCs[intIndex]);
                                        // DeadObjectException extends RemoteException, so this
                                        // catch must stay before the RemoteException one; only
                                        // here is the CSP service dropped from the helper's list
                                        // before the error entry is recorded with the exception
                                        // text.
                                        Log.e("MxFrameworkService", "processXmlRequest: DeadObjectException: " + e.toString());
                                        String sTlcError = CharacteristicUtils.buildXml(new XmlDocument(sRequestTLCsXML[intIndex]), sRequestTLCs[intIndex], e.toString());
                                        xdReturns[intIndex] = new XmlDocument(sTlcError);
                                        if(2 == intCurrentXmlProcessingMode) {
                                            if(MxFrameworkDebug.debugEnabled) {
                                                Log.d("MxFrameworkService", "processXmlRequest: DeadObjectException: break out of loop.  intCurrentXmlProcessingMode=" + intCurrentXmlProcessingMode);
                                            }
                                            break;
                                        } else if(3 == intCurrentXmlProcessingMode) {
                                            bSkipTo_XML_MGR_PROCESSING_MODE_4 = true;
                                            if(MxFrameworkDebug.debugEnabled) {
                                                Log.d("MxFrameworkService", "processXmlRequest: DeadObjectException: bSkipTo_XML_MGR_PROCESSING_MODE_4 = " + bSkipTo_XML_MGR_PROCESSING_MODE_4);
                                            }
                                        }
                                    } catch (RemoteException e) {
                                        // Other remote failures keep the CSP service in the list
                                        // and record the exception text as this name's error.
                                        Log.e("MxFrameworkService", "processXmlRequest: RemoteException: " + e.toString());
                                        String sTlcError = CharacteristicUtils.buildXml(new XmlDocument(sRequestTLCsXML[intIndex]), sRequestTLCs[intIndex], e.toString());
                                        xdReturns[intIndex] = new XmlDocument(sTlcError);
                                        if(2 == intCurrentXmlProcessingMode) {
                                            if(MxFrameworkDebug.debugEnabled) {
                                                Log.d("MxFrameworkService", "processXmlRequest: RemoteException:  intCurrentXmlProcessingMode=" + intCurrentXmlProcessingMode);
                                            }
                                            break;
                                        } else if(3 == intCurrentXmlProcessingMode) {
                                            bSkipTo_XML_MGR_PROCESSING_MODE_4 = true;
                                            if(MxFrameworkDebug.debugEnabled) {
                                                Log.d("MxFrameworkService", "processXmlRequest: RemoteException: bSkipTo_XML_MGR_PROCESSING_MODE_4 = " + bSkipTo_XML_MGR_PROCESSING_MODE_4);
                                            }
                                        }
                                    }catch (Exception e) {
                                        // Any other failure records only the exception's class
                                        // name, for example "java.lang.NumberFormatException" when
                                        // XmlMgr's processing mode is not a number.
                                        Log.e("MxFrameworkService", "processXmlRequest: Exception: " + e);
                                        String sTlcError = CharacteristicUtils.buildXml(new XmlDocument(sRequestTLCsXML[intIndex]), sRequestTLCs[intIndex], e.getClass().getName());
                                        Log.e("MxFrameworkService", "processXmlRequest: Exception: create response XML:" + sTlcError);
                                        xdReturns[intIndex] = new XmlDocument(sTlcError);
                                        if(2 == intCurrentXmlProcessingMode) {
                                            if(MxFrameworkDebug.debugEnabled) {
                                                Log.d("MxFrameworkService", "processXmlRequest: Exception:  intCurrentXmlProcessingMode=" + intCurrentXmlProcessingMode);
                                            }
                                            break;
                                        } else if(3 == intCurrentXmlProcessingMode) {
                                            bSkipTo_XML_MGR_PROCESSING_MODE_4 = true;
                                            if(MxFrameworkDebug.debugEnabled) {
                                                Log.d("MxFrameworkService", "processXmlRequest: Exception: bSkipTo_XML_MGR_PROCESSING_MODE_4 = " + bSkipTo_XML_MGR_PROCESSING_MODE_4);
                                            }
                                        }
                                    }
                                }   
                                //  ---------- End of for loop 

                                /* this section reconstruct the return XML from the list of results in xdReturns*/
                                if(MxFrameworkDebug.debugEnabled) {
                                    // xdReturns can hold null slots for names that were skipped or
                                    // never reached after a break, and it is handed to
                                    // mergeDocuments as it is.
                                    Log.d("MxFrameworkService", "processXmlRequest: Combine CSP results together: xdReturns.length = \n" + xdReturns.length);
                                }
                                // Stays null when mergeDocuments throws, because the catch only
                                // logs, so the caller then receives null.
                                String finalXmlString = null;
                                try {
                                    //combine together a list of XmlDocuments from processing all of the list of XML characteristic elements
                                    XmlDocument xdFinalResult = CharacteristicUtils.mergeDocuments(xdReturns);
                                    if(xdFinalResult != null) {
                                        finalXmlString = xdFinalResult.toString();
                                        if((MxFrameworkDebug.debugEnabled) || (MxFrameworkDebug.infoEnabled)) {
                                            Log.i("MxFrameworkService", "processXmlRequest: Mx Framework Service is completed: sFinalResult = \n" + finalXmlString);
                                        }
                                    } else {
                                        // A null merge result is turned into an "Error" document
                                        // with empty name, value and type arrays rather than
                                        // returned as null.
                                        finalXmlString = CharacteristicUtils.rebuildDocument(null, "Error", "MxFrameworkService: null returned from combineXmlDocs", new String[0], new String[0], new String[0]);
                                        Log.e("MxFrameworkService", "processXmlRequest: xdFinalResult: " + xdFinalResult);
                                    }
                                } catch (Exception e) {
                                    Log.e("MxFrameworkService", "processXmlRequest: xdFinalResult: combineXmlDocs: exception" + e);
                                }
                                return finalXmlString;
                            }
                        } else {
                            // Reached when the request parsed but yielded no names, a null first
                            // name, or the "XmlParser Semantic Error" marker as its first name.
                            String[] sEmptyNames = new String[0];
                            String[] sEmptyValues = new String[0];
                            String[] sEmptyTypes = new String[0];
                            sError = CharacteristicUtils.rebuildDocument(null, "Semantics Error", "MxFrameworkService: received request/configuration information is: " + sRequest, sEmptyNames, sEmptyValues, sEmptyTypes);
                            Log.e("MxFrameworkService", "processXmlRequest: return sError=" + sError);
                            return sError;
                        }
                    }
                }
            } else {
                // A caller refused by both permission checks gets a "Permission Error" document
                // naming the resolved package, which is "null" when the uid has no name.
                String[] sEmptyNames = new String[0];
                String[] sEmptyValues = new String[0];
                String[] sEmptyTypes = new String[0];
                sError = CharacteristicUtils.rebuildDocument(null, "Permission Error", "MxFrameworkService: [" + sCallerName + "] is NOT allowed to access MX Framework!", sEmptyNames, sEmptyValues, sEmptyTypes);
                Log.e("MxFrameworkService", "processXmlRequest: return sError=" + sError);
                return sError;
            }
        }

        /**
         * Answers key queries: "AllEncryptParms", compared ignoring case, returns the helper's
         * encryption information for all parameters, and any other key is taken as a package name
         * and answered "true" or "false" by the service's own check only, without the helper check
         * that processXmlRequest2 tries first. A null key throws NullPointerException at the first
         * comparison.
         */
        @Override
        public String processMap(String sKey) {
            if(sKey.equalsIgnoreCase("AllEncryptParms")) {
                //get all the parameter information
                String sEncInfo = MxFrameworkHelper.getAllParmEncryptionInfo();
                if(MxFrameworkDebug.debugEnabled) {
                    Log.d("MxFrameworkService", "getValue: return ALL_ENCRYPT_PARMS =" + sEncInfo);
                }
                return sEncInfo;
            } else { //asking if the app is allowed to access MxFramework
                if(MxFrameworkDebug.debugEnabled) {
                    Log.d("MxFrameworkService", "getValue: sKey=" + sKey);
                }
                // String.valueOf on the boolean gives exactly "true" or "false", the text that
                // callers compare against.
                String sIsAllowed = String.valueOf(service.isApplicationAllowed(sKey));
                if(MxFrameworkDebug.debugEnabled) {
                    Log.d("MxFrameworkService", "getValue: return sIsAllowed =" + sIsAllowed);
                }
                return sIsAllowed;
            }
        }
    }
