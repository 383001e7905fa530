/*
 * Extends IAction without adding any members, so it only narrows the type.
 */
package com.sap.security.core.role;

public interface IServiceAction extends IAction
{

}
