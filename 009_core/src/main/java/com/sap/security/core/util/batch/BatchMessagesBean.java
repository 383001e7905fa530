/*
 * Supplies locale-specific batch message texts by giving ResourceBean a locale and one fixed
 * bundle base name, and declares the message keys that callers pass when asking for a text. Each
 * key constant's value is a string identical to its own name, so the constants carry no state of
 * their own. The class itself declares no instance fields, and whatever an instance holds comes
 * through the superclass constructor.
 */
package com.sap.security.core.util.batch;

import com.sap.security.core.util.ResourceBean;

import java.util.Locale;

/**
 * Class used to fetch message text out of the batchMessages 
 * resource bundle.
 */

public class BatchMessagesBean extends ResourceBean
{
	/**
	 * Public identifier string for this bean, separate from the bundle base name below; nothing in
	 * this class reads it.
	 */
	public final static String beanId = "batchMessagesBeanId";
	/**
	 * Fully qualified bundle base name in dotted form, kept private and fixed so every instance
	 * reads the same batchMessages bundle and differs only by locale.
	 */
	private final static String baseName = "com.sap.security.core.util.batch.batchMessages";
        
        /**
         * Message keys start here; each value repeats its constant name exactly, including
         * spellings such as DELIMETER, CLOBAL and MIDIFY, so editing a value, even to correct it,
         * changes the key string callers hand over.
         */
        public final static String USER_X_NO_PERMISSION = "USER_X_NO_PERMISSION";
        public final static String TOO_MANY_BAD_LINES = "TOO_MANY_BAD_LINES";
        public final static String PLAUS_CHECK_FAILED = "PLAUS_CHECK_FAILED";
        public final static String NO_USER_DELIMETER = "NO_USER_DELIMETER";
        public final static String ERROR_X = "ERROR_X";
        public final static String WARN_INVALID_LINE_NOEQ_X = "WARN_INVALID_LINE_NOEQ_X";
        public final static String WARN_UNKNOWN_ATT_X_X = "WARN_UNKNOWN_ATT_X_X";
        public final static String NO_VALID_DATA = "NO_VALID_DATA";
        public final static String ROLE_CANT_BE_MAPPED = "ROLE_CANT_BE_MAPPED";
        public final static String EBP_WRONG_FORMAT = "EBP_WRONG_FORMAT";
        public final static String FAILED = "FAILED";
        public final static String ERROR_X_AT_LINE_X = "ERROR_X_AT_LINE_X";
        public final static String INDIV_USER_NO_PERMISSION = "INDIV_USER_NO_PERMISSION";
        public final static String USER_X_OF_COMP_X_NO_IND_PERMISS = "USER_X_OF_COMP_X_NO_IND_PERMISS";
        /**
         * Keys whose names begin with WARN_ sit in the same flat list as the error keys; this
         * class makes no distinction by prefix.
         */
        public final static String WARN_PWD_IGNORED_UPDATING = "WARN_PWD_IGNORED_UPDATING";
        public final static String COMPANY_X_NOT_FOUND = "COMPANY_X_NOT_FOUND";
        public final static String COMPANY_X_AMBIGUOUS = "COMPANY_X_AMBIGUOUS";
        public final static String USER_X_HAS_GLOBAL_PERM = "USER_X_HAS_GLOBAL_PERM";
        public final static String INDUSER_X_NOT_BATCH_ADMIN = "INDUSER_X_NOT_BATCH_ADMIN";
        public final static String USER_X_MEMBER_OF_COMP_X = "USER_X_MEMBER_OF_COMP_X";
        public final static String USER_X_NEITHER_CLOBAL_NOR_X = "USER_X_NEITHER_CLOBAL_NOR_X";
        public final static String ORGUNIT_REQUIRED_FOR_X = "ORGUNIT_REQUIRED_FOR_X";
        public final static String ORGUNIT_DISALLOWED_FOR_X = "ORGUNIT_DISALLOWED_FOR_X";
        public final static String PHONE_TOO_LONG = "PHONE_TOO_LONG";
        public final static String FAX_TOO_LONG = "FAX_TOO_LONG";
        public final static String WARN_ADDATT_X_EMPTY = "WARN_ADDATT_X_EMPTY";
        public final static String USER_X_NO_ROLES_PERM = "USER_X_NO_ROLES_PERM";
        public final static String WARN_ROLE_X_NOTDEF_FOR_COMP_X = "WARN_ROLE_X_NOTDEF_FOR_COMP_X";
        public final static String WARN_ROLE_X_NOTDEF_FOR_IND = "WARN_ROLE_X_NOTDEF_FOR_IND";
        public final static String ORGUNITMANAGER_NOTFOUND = "ORGUNITMANAGER_NOTFOUND";
        public final static String WARN_IGNORED_UNKNOWN_ATT_X = "WARN_IGNORED_UNKNOWN_ATT_X";
        public final static String UNCHANGED = "UNCHANGED";
        public final static String RESETTO = "RESETTO";
        public final static String EMAIL_EMPTY = "EMAIL_EMPTY";
        public final static String PROBLEM_WITH_EMAIL_X = "PROBLEM_WITH_EMAIL_X";
        public final static String FAILED_COMMITING_X = "FAILED_COMMITING_X";
        public final static String NO_DEFAULT_ROLE = "NO_DEFAULT_ROLE";
        public final static String WARN_NO_ROLES_DEFINED = "WARN_NO_ROLES_DEFINED";
        public final static String COMPANY_ID_X_SPECIFIED = "COMPANY_ID_X_SPECIFIED";
        public final static String COMPANY_ID_X_NOT_FOUND = "COMPANY_ID_X_NOT_FOUND";
        public final static String COMPANY_ID_X_NAME_NOMATCH_X = "COMPANY_ID_X_NAME_NOMATCH_X";
        public final static String COMPANY_NAME_X_SPECIFIED = "COMPANY_NAME_X_SPECIFIED";
        public final static String FIRSTNAME_ANDOR_LASTNAME_MISSING = "FIRSTNAME_ANDOR_LASTNAME_MISSING";
        public final static String INVALID_PWD_TECHNICAL_REASON_X = "INVALID_PWD_TECHNICAL_REASON_X";
        public final static String UID_EMPTY = "UID_EMPTY";
        public final static String USER_X_NO_GROUPMODIFY_PERM = "USER_X_NO_GROUPMODIFY_PERM";
        /**
         * Every value here is distinct because each equals its own unique constant name; a
         * duplicated value would make two constants select the same text.
         */
        public final static String DELIMETER_X_NOT_SUPPORTED = "DELIMETER_X_NOT_SUPPORTED";
        public final static String USER_X_NO_GROUPADD_PERM = "USER_X_NO_GROUPADD_PERM";
        public final static String GROUPNAME_MISSING = "GROUPNAME_MISSING";
        public final static String WARN_CANT_ASSIGN_USERTOGROUP = "WARN_CANT_ASSIGN_USERTOGROUP";
        public final static String USER_X_NO_GROUPASSIGN_PERM = "USER_X_NO_GROUPASSIGN_PERM";
        public final static String ERROR_GROUP_X_NOTDEF = "ERROR_GROUP_X_NOTDEF";
        public final static String CANT_REMOVE_GROUP_X = "CANT_REMOVE_GROUP_X";
        public final static String CANT_MIDIFY_GROUP_X = "CANT_MIDIFY_GROUP_X";
        public final static String WARN_CANT_ASSIGN_GROUPTOGROUP = "WARN_CANT_ASSIGN_GROUPTOGROUP";
        public final static String PWD_NOT_CHANGED = "PWD_NOT_CHANGED";
        public final static String USER_X_NO_ROLEMODIFY_PERM = "USER_X_NO_ROLEMODIFY_PERM";
        public final static String ACTION_X_NOT_EXIST = "ACTION_X_NOT_EXIST";
        public final static String CANT_REMOVE_USER_FROM_ROLE_X = "CANT_REMOVE_USER_FROM_ROLE_X";
        public final static String CANT_ADD_USER_TO_ROLE_X = "CANT_ADD_USER_TO_ROLE_X";
        public final static String CANT_CREATE_PCD_LIKE_ROLE_X = "CANT_CREATE_PCD_LIKE_ROLE_X";
        /**
         * Last key in the list; a key added after it should keep the same pattern of a value equal
         * to its name.
         */
        public final static String ERROR_SU_ATTR_NOT_ALLOWED = "ERROR_SU_ATTR_NOT_ALLOWED";
        
	
	/**
	 * Each instance is bound to one locale for its lifetime, since the constructor takes no other
	 * argument and the class offers no setter.
	 */
	public BatchMessagesBean(Locale locale)
	{
		// Passes the locale and the private base name upward together, so callers cannot choose a
		// different bundle through this class.
		super(locale, baseName);
	}
}
