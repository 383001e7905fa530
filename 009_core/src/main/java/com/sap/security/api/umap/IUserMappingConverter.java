/*
 * Interface with no methods, so implementing it adds no behavior.
 */
package com.sap.security.api.umap;

public interface IUserMappingConverter {
}
