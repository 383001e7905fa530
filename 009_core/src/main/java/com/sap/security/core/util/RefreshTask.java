/*
 * Timer task whose each run makes SecurityAudit recompute its effective severity.
 */
package com.sap.security.core.util;

import java.util.TimerTask;

class RefreshTask extends TimerTask {
	public void run() {
		SecurityAudit.updateEffectiveSeverity();
	}
}
