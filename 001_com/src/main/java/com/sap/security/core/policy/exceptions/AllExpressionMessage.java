package com.sap.security.core.policy.exceptions;

import com.sap.security.core.server.util0.IDMessage;

/**
 * The set of messages for processing and verifying policy expressions and
 * assertions.
 * <p>
 * The message-texts may contain placeholders for arguments. These are enclosed
 * in curly brackets, like: <i>Can not parse {0}</i>
 * 
 */
public class AllExpressionMessage extends IDMessage {
	/** The bundle-name for this message resource. */
	public static final String BUNDLE = AllExpressionMessage.class.getName();

	/**
	 * The prefix to be used in the resource bundles. This prefix identifies this
	 * module.
	 */
	public static final String PREFIX_IN_BUNDLE = "_policy";

	/**
	 * The prefix to be used for locating this bundle in the log-file. This prefix
	 * identifies this module.
	 */
	public static final String PREFIX_IN_OUTPUT = "_policy";


	/**
	 * Message id_0102 */
	public static final Msg2 ID0102_VERIFY_EXPRESSION_SUCCEEDED 	        = new Msg2("0102", "Verifying expression {0} (ID {1}) succeeded.",                                 AllExpressionMessage.class);
	/**
	 * Message id_0101 */	 
    public static final Msg2 ID0101_VERIFY_EXPRESSION       	            = new Msg2("0101", "Verifying expression {0}  (ID {1}).",                                         AllExpressionMessage.class);

    /**
	 * Message id_0106 */
	public static final Msg2 ID0106_VERIFY_ASSERTION_SUCCEEDED 	        = new Msg2("0106", "Verifying assertion {0} (ID {1}) succeeded.",                                 AllExpressionMessage.class);
	/**
	 * Message id_0105 */
	public static final Msg2 ID0105_VERIFY_ASSERTION                        = new Msg2("0105", "Verifying assertion of type {0} (ID {1}).",                                   AllExpressionMessage.class);
	/**
	 * Message id_0100 */
    public static final Msg3 ID0100_START_VERIFY_POLICY                     = new Msg3("0100", "Verifying {0} with {1} expressions and {2} assertions.",                      AllExpressionMessage.class);
	/**
	 * Message id_0103 */
	public static final Msg3 ID0103_VERIFY_EXPRESSION_FAILED 	            = new Msg3("0103", "Verifying expression {0} (ID {1}) failed. Message was: {2}.",                 AllExpressionMessage.class);
	/**
	 * Message id_0104 */
	public static final Msg3 ID0104_EXPRESSION                              = new Msg3("0104", "Type {0} ID {1}  Expression {2}",                                             AllExpressionMessage.class);
	/**
	 * Message id_0107 */
	public static final Msg3 ID0107_VERIFY_ASSERTION_FAILED 	     = new Msg3("0107", "Verifying assertion {0} (ID {1}) failed. Message was: {2}.",          AllExpressionMessage.class);
	/**
	 * Message id_0108 */
	public static final Msg3 ID0108_ASSERTION 				     = new Msg3("0108", "Type={0} ID={1}  Assertion:\n{2}",                                      AllExpressionMessage.class);

	/**
	 * Message id_0002 */
	public static final Msg2 ID0002_PROCESS_EXPRESSION_SUCCEEDED 	     = new Msg2("0002", "Processing expression {0} (ID {1}) succeeded.",                                 AllExpressionMessage.class);
	/**
	 * Message id_0003 */
	public static final Msg3 ID0003_PROCESS_EXPRESSION_FAILED 	     = new Msg3("0003", "Processing expression {0} (ID {1}) failed. Message was: {2}.",                 AllExpressionMessage.class);
	/**
	 * Message id_0004 */
	public static final Msg3 ID0004_EXPRESSION                              = new Msg3("0004", "Type {0} ID {1}  Expression {2}",                                             AllExpressionMessage.class);
	/**
	 * Message id_0000 */
	public static final Msg3 ID0000_START_APPLY_POLICY  = new Msg3("0000", "Processing {0} with {1} expressions and {2} assertions.",                      AllExpressionMessage.class);	
	/**
	 * Message id_0001 */
	public static final Msg2 ID0001_PROCESS_EXPRESSION =  new Msg2("0001", "Processing expression {0}  (ID {1}).",                                         AllExpressionMessage.class);	
	/**
	 * Message id_0005 */
	public static final Msg2 ID0005_PROCESS_ASSERTION                       = new Msg2("0005", "Processing assertion of type {0} (ID {1}).",                                 AllExpressionMessage.class);
	/**
	 * Message id_0006 */
	public static final Msg2 ID0006_PROCESS_ASSERTION_SUCCEEDED 	     = new Msg2("0006", "Processing assertion {0} (ID {1}) succeeded.",                                 AllExpressionMessage.class);
	/**
	 * Message id_0007 */
	public static final Msg3 ID0007_PROCESS_ASSERTION_FAILED 	     = new Msg3("0007", "Processing assertion {0} (ID {1}) failed. Message was: {2}.",                 AllExpressionMessage.class);
	/**
	 * Message id_0008 */
	public static final Msg3 ID0008_ASSERTION 				     = new Msg3("0008", "Type={0} ID={1}  Assertion:\n{2}",                                      AllExpressionMessage.class); 

    /**
     * Instantiate a new <tt>AllExpressionMessage</tt> object, which is used to
     * transport the message to the logfile
     * 
     * @param xiID
     *            the message ID
     * @param xiArgs
     *            optional parameters for filling the message
     */
    public AllExpressionMessage(BaseMsg xiID, Object[] xiArgs) {
        // Every message built here resolves its text through this class's bundle with the
        // "_policy" prefix, both in the bundle and in the log output.
        super(xiID, xiArgs, BUNDLE, PREFIX_IN_BUNDLE, PREFIX_IN_OUTPUT);
    }
}
