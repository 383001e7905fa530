package com.sap.security.core.persistence.replication.imp.adapters.r3;

import com.sap.security.api.UMFactory;
import com.sap.security.api.util.IUMParameters;
import com.sap.security.core.InternalUMFactory;
import com.sap.security.core.util.IUMTrace;

import java.util.Vector;

/**
 * This Helper class is used to process the SAP response document and creates the details respone document
 * per user.
 * Response Document
 *  <TradingPartnerResponse>
 *   <ListOfTradingPartnerResponseInfo>
 *     <TradingPartnerResponseInfo>
 *     <ReturnMessageInformation>
 *       <ListOfSecondaryMessageInformation>
 *         <SecondaryMessageInformation></SecondaryMessageInformation>
 *       </ListOfSecondaryMessageInformation>
 *     </ReturnMessageInformation>
 *    </TradingPartnerResponseInfo>
 *   </ListOfTradingPartnerResponseInfo>
 *  </TradingPartnerResponse>
 */

public class ProcessR3RespDoc{
    private final String MESSAGETYPECODED = "MessageTypeCoded";
    private final String MESSAGENUMBER = "MessageNumber";
    private final String MESSAGEDESCRIPTION = "MessageDescription";
    private final String ERROR = "E";
    private final String USER_START = "990";

    private final String USER_END = "991";
    private final String UPDATEMSG = "CALL_BADI_USER_CHANGE";
    private final String CREATEMSG = "CALL_BADI_USER_CREATE";
    private final String DELETEMSG = "CALL_BADI_USER_DELETE";
    private String syncOperation =null;
    public static final String VERSIONSTRING =
            "$Id: //shared_tc/com.sapall.security/630_VAL_REL/src/_core/java/com/sap/security/core/persistence/replication/imp/adapters/r3/ProcessR3RespDoc.java#1 $ from $DateTime: 2004/03/08 16:48:43 $ ($Change: 14741 $)";
    private static IUMTrace trace = null;
    private static IUMParameters mysapprop;

    /**
     * syncR3 Holds the ParseXML for the response XML document
     */
    private ParseXML syncR3;

    /**
     * syncStr Holds the array of bytes with the Request Document
     */

    private byte[] syncStr;
    ///
    /// Vector for containing the created/filled Response documents(1:many relationship)
    private Vector vResp = new Vector();

    ///Vector for containing all errors recieved by the R3 system
    private Vector vErrMsg = new Vector();

    private Vector vUserid = new Vector();


    /**
     * Constructor - initialises the Resp document from R3 with the ParseXML
     * @param umSync ParseXML from the R3 response document
     */
    public ProcessR3RespDoc(ParseXML umSync){

        syncR3 = umSync;
        trace = InternalUMFactory.getTrace(VERSIONSTRING);
        mysapprop =
                UMFactory.getProperties();
    }

    public ProcessR3RespDoc(ParseXML umSync, byte[] syncStream){
        this(umSync);
        syncStr = syncStream;
    }

    public String getUserid(int n){
        // Check allows n equal to size, for which get(n) throws; a negative n also reaches get and
        // throws.
        if (vUserid.size() == 0 || n -1 > vUserid.size()){
            return null;
        }
        return (String) vUserid.get(n);
    }

    public String getRespXML(int n) {
        if (vResp.size() == 0 || (n - 1) > vResp.size()){
            return null;
        }
        return (String) vResp.get(n);
    }

    public String getErrMsg(int n){
        if (vErrMsg.size() == 0 || n - 1 > vErrMsg.size()){
            return null;
        }
        return (String) vErrMsg.get(n);
    }

    public String getSyncOperation(){
        return syncOperation;
    }


    /**
     * This method parses through the ParseXML to filter create, update and delete
     * user id  information.
     * @return The number of responses in the response document from R3
     */
    public int createXML(){
        trace.entering("createXML");
        final String METHOD_NAME = "createXML";
        boolean errorFound = false;

        //// The repsone document string created from the R3 ParseXML document
        String respDoc = "";

        ///Earliest point (node) in the Parsed R3 document that a user message starts
        int iStart = 0;
        ///Latest point (node) in the Parsed R3 document that a user message ends
        int iEnd = 0;
        String respDocBegin =
                "<TradingPartnerResponse><ListOfTradingPartnerResponseInfo>";
        respDocBegin += "<TradingPartnerResponseInfo><ReturnMessageInformation>";

        respDocBegin += "<ListOfSecondaryMessageInformation>";
        String respDocEnd = "</ListOfSecondaryMessageInformation></ReturnMessageInformation>";
        respDocEnd +=
                "</TradingPartnerResponseInfo></ListOfTradingPartnerResponseInfo>";
        respDocEnd += "</TradingPartnerResponse>";

        //Loop while messages still exist in the R3 document
        iStart = getUserStart(iStart);
        String errMsg = null;
        String strErrorTemp = null;

        // getUserStart returns 0 when nothing more is found, so a message block that starts at
        // index 0 would never be processed.
        while (iStart != 0){
            ///Last point where messages exist in the R3 parsed document Start->(iEnd - 1)
            iEnd = getUserEnd(iStart);
            respDoc = "";
            int j = 0;
            String errNo = null;
            syncOperation = null;
            /**
             * Logic
             * 1. Loop through the ParseXML from iStart to iEnd
             * 2. For each "SecondaryMessageInformation", get "MessageTypeCoded" and "MessageDescription"
             */
            for (int i = iStart; i < iEnd; i++){
                // If MessageTypeCoded is E, then the "MessageNumber" has an error number
                if (syncR3.getTagName(i).equalsIgnoreCase(MESSAGETYPECODED)){

                    // j is a filter to ensure </SecondaryMessageInformation> tag
                    // is only added after the first loop
                    if (j != 0){
                        respDoc += "</SecondaryMessageInformation>";
                    }
                    respDoc += "<SecondaryMessageInformation>";
                    // The error flag stays set until the next MessageTypeCoded, so MessageNumber
                    // and MessageDescription tags after an "E" belong to that error.
                    if (syncR3.getTagValue(i).equalsIgnoreCase(ERROR)) errorFound =
                            true;
                    else errorFound = false;
                }
                // Every tag in the range is copied, including those before the first
                // MessageTypeCoded, which then sit outside any SecondaryMessageInformation
                // element. Values are not escaped.
                respDoc +=
                        "<" + syncR3.getTagName(i) + ">" +
                        syncR3.getTagValue(i) + "</" +
                        syncR3.getTagName(i) + ">";

                // remember the error number of an error message
                if (syncR3.getTagName(i).equalsIgnoreCase(MESSAGENUMBER) &&
                        errorFound) {
                    errNo = syncR3.getTagValue(i);
                }

                if (syncR3.getTagName(i).equalsIgnoreCase(MESSAGEDESCRIPTION)){

                    // All three prefixes are checked; if several descriptions match, the last one
                    // in the block sets the operation.
                    if (syncR3.getTagValue(i).startsWith(UPDATEMSG)){
                        syncOperation = "update";
                    }
                    if (syncR3.getTagValue(i).startsWith(CREATEMSG)){
                        syncOperation = "create";
                    }
                    if (syncR3.getTagValue(i).startsWith(DELETEMSG)){
                        syncOperation = "delete";
                    }
                    if (errorFound){
                        // Built as E(number) - description, for example "E(123) -
                        // CALL_BADI_USER_CREATE failed". errNo is null if no MessageNumber came
                        // before the description.
                        errMsg = "E(" + errNo + ") - " + syncR3.getTagValue(i);
                        trace.debugT(METHOD_NAME, "Error msg: " + errMsg);
                        // keep the first error of the user
                        if (strErrorTemp == null){
                            strErrorTemp = errMsg;
                        }
                    }
                }
                j++;
            }

            if (j != 0){
                respDoc += "</SecondaryMessageInformation>";
            } // add last </SecondaryMessageInformation> tag to the response XML

            respDoc = respDocBegin + respDoc + respDocEnd;
            vResp.add(respDoc);
            // Special flag to log responses which are succesfully handled
            if (strErrorTemp == null && mysapprop.getBoolean(
                    "SAP_LOG_ALL_RESPONSE", false)){
                strErrorTemp = "Successful";
            }
            // Exactly one entry per response document is added, so getErrMsg(n) lines up with
            // getRespXML(n); the entry is null for a block with no error unless
            // SAP_LOG_ALL_RESPONSE is set.
            vErrMsg.add(strErrorTemp);
            strErrorTemp = null;

            // The search resumes at the end index, so blocks never overlap.
            iStart = getUserStart(iEnd);
        }

        trace.exiting(METHOD_NAME,
                      new Object[]{new Integer(vResp.size())});
        return vResp.size();
    }

     /*
      * private method to get the "user name" and index for the users
      *
      * @param istart The current position from where to find the users.
      * @return int
      */
    private int getUserStart(int istart){
        trace.entering("getUserStart", new Object[]{new Integer(istart)});
        int startMsg = 0;
        // Returns the index of the MessageTypeCoded just before a MessageNumber of 990 and stores
        // the value after it as the user id. Without a marker it returns the first
        // MessageTypeCoded seen, or 0 if there is none.
        for (int i = istart; i < syncR3.getNumberOfTags(); i++){
            if (syncR3.getTagName(i).equalsIgnoreCase(MESSAGETYPECODED)){
                if (startMsg == 0){
                    startMsg = i;
                }
                // message number 990 marks the start of a user's messages
                if (syncR3.getTagName(++i).equalsIgnoreCase(MESSAGENUMBER) &&
                    syncR3.getTagValue(i).equalsIgnoreCase(USER_START)){
                	// the user id follows the start marker
                	vUserid.add(syncR3.getTagValue(i + 1));
                    trace.exiting("getUserStart", new Object[]{new Integer(i - 1)});
                    return i - 1;
                }
            }
        }
        trace.exiting("getUserStart", new Object[]{new Integer(startMsg)});
        return startMsg;
    }

     /*
      * private method to get the index for the users ends
      *
      * @param istart The current position from where to find the ends.
      * @return int Index of the end.
      */
    private int getUserEnd(int istart){
        trace.entering("getUserEnd", new Object[]{new Integer(istart)});
        int endMsg = 0;
        for (int i = istart; i < syncR3.getNumberOfTags(); i++){

            if (syncR3.getTagName(i).equalsIgnoreCase(MESSAGEDESCRIPTION)){
                // Without a 991 marker the end is one past the last MessageDescription or
                // MessageTypeCoded found, so the rest of the document falls into one block.
                endMsg = i + 1;
            }
            if (syncR3.getTagName(i).equalsIgnoreCase(MESSAGETYPECODED)){

                endMsg = i + 1;
                if (syncR3.getTagName(++i).equalsIgnoreCase(MESSAGENUMBER) &&
                    syncR3.getTagValue(i).equalsIgnoreCase(USER_END)){
                    trace.exiting("getUserEnd", new Object[]{new Integer(i + 2)});
                    // For a MessageNumber 991 at index k, the end is k + 2, so the exclusive range
                    // covers k + 1, the tag after the marker.
                    return i + 2; /// +2 to include the tag following the end marker
                }
            }
        }
        trace.exiting("getUserEnd", new Object[]{new Integer(endMsg)});
        return endMsg;
    }
}
