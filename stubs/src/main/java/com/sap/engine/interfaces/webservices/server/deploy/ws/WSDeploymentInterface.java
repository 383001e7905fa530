/*
 * Stand-in for the web-services runtime of the application server engine: deployment hooks of a
 * protocol, called when a web service is deployed or its application removed.
 */
package com.sap.engine.interfaces.webservices.server.deploy.ws;

import com.sap.engine.frame.core.configuration.Configuration;
import com.sap.engine.interfaces.webservices.server.deploy.WSDeploymentException;
import com.sap.engine.interfaces.webservices.server.deploy.WSWarningException;

public interface WSDeploymentInterface {

  void onDeploy(String appName, String wsName, WSContext wsCtx, String dir, Configuration config) throws WSDeploymentException, WSWarningException;

  void onPostDeploy(String appName, String wsName, WSContext wsCtx, String dir, Configuration config) throws WSDeploymentException, WSWarningException;

  void onCommitDeploy(String appName, String wsName) throws WSWarningException;

  void onRollbackDeploy(String appName, String wsName) throws WSWarningException;

  void onRemove(String appName) throws WSWarningException;
}
