/*
 * Serializable record of one user's synchronization result: user, operation, adapter, error text,
 * optional timestamp and details, with the display name looked up lazily and cached.
 */
package com.sap.security.core.persistence.replication.imp.usersync;

import com.sap.security.api.IUser;
import com.sap.security.api.UMFactory;

import java.io.Serializable;
import java.sql.Timestamp;
import java.util.Date;

public class SyncUser implements Serializable
{
	static final long serialVersionUID = -4727322766355648556L;
	static final String SUCCESS = "SUCCESS";
	private String _r3id;
	private String _uid;
	private String _oper;
	private String _adap_class;
	private String _adap_id;
	private String _error;
	private Timestamp _time;
	private String _details;
	private String _displayname;

	public SyncUser(String r3id, String uid, String operation,
			String adapter_class, String adapter_id, String error,
			Timestamp time, String details)
	{
		_r3id = r3id;
		_uid = uid;
		_oper = operation;
		_adap_class = adapter_class;
		_adap_id = adapter_id;
		_error = error;
		_time = time;
		_details = details;
	}

	/**
	 * Leaves the timestamp null, so getTimeStamp and getTime return null.
	 */
	public SyncUser(String r3id, String uid, String operation,
			String adapter_class, String adapter_id, String error, String details)
	{
		_r3id = r3id;
		_uid = uid;
		_oper = operation;
		_adap_class = adapter_class;
		_adap_id = adapter_id;
		_error = error;
		_details = details;
	}

	/**
	 * On the first call, looks up the user by uid and caches the display name; if the lookup
	 * throws, the uid is cached instead and never retried.
	 */
	public String getDisplayName() {
		if (_displayname == null) {
			try {
				IUser user = UMFactory.getUserFactory().getUser(_uid);
				_displayname = user.getDisplayName();
			}
			catch (Exception e) {
				_displayname = _uid;
			}
		}
		return _displayname;
	}

	public String getIndex() {
		return _r3id;
	}

	public String getUid() {
		return _uid;
	}

	public String toString() {
		return _uid;
	}

	public String getOperation() {
		return _oper;
	}

	public String getAdapterClass() {
		return _adap_class;
	}

	public String getAdapterId() {
		return _adap_id;
	}

	public String getError() {
		return _error;
	}

	public Timestamp getTimeStamp() {
		return _time;
	}
	 
 	/**
 	 * Returns the same Timestamp, typed as Date.
 	 */
 	public Date getTime() {
 		return _time;
 	}

	public String getDetails() {
		return _details;
	}

	public void setOperation(String oper) {
		_oper = oper;
	} 

	/**
	 * Only SUCCESS in any letter case means success: "success" gives false, while null or any
	 * other text gives true.
	 */
	public boolean isFailed()
	{
		if (SUCCESS.equalsIgnoreCase(_error))
			return false;
		else 
			return true; 
	}
 }
