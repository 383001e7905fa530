package com.sap.security.core.umap.imp;

public class SystemLandscapeFactory implements com.sap.security.api.umap.system.ISystemLandscapeFactory {
}
