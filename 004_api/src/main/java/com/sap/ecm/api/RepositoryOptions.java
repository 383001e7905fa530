package com.sap.ecm.api;

/**
 * What EcmFactory.createRepository asks the document service for: the unique name and key of the
 * new repository, its visibility and its features.
 */
public class RepositoryOptions {

	/**
	 * Who may use the repository: PROTECTED, the application that knows its key; PRIVATE is not
	 * offered by the service yet.
	 */
	public enum Visibility {
		PROTECTED, PRIVATE
	}

	private String uniqueName;
	private String repositoryKey;
	private String displayName;
	private String description;
	/**
	 * Defaults to PROTECTED, so validate reports visibility only after it has been set to null.
	 */
	private Visibility visibility = Visibility.PROTECTED;
	/**
	 * Both feature flags default to false.
	 */
	private boolean multiTenantCapable;
	private boolean virusScannerEnabled;

	public String getUniqueName() {
		return uniqueName;
	}

	public void setUniqueName(String uniqueName) {
		this.uniqueName = uniqueName;
	}

	public String getRepositoryKey() {
		return repositoryKey;
	}

	public void setRepositoryKey(String repositoryKey) {
		this.repositoryKey = repositoryKey;
	}

	public String getDisplayName() {
		return displayName;
	}

	public void setDisplayName(String displayName) {
		this.displayName = displayName;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public Visibility getVisibility() {
		return visibility;
	}

	public void setVisibility(Visibility visibility) {
		this.visibility = visibility;
	}

	public boolean isMultiTenantCapable() {
		return multiTenantCapable;
	}

	public void setMultiTenantCapable(boolean multiTenantCapable) {
		this.multiTenantCapable = multiTenantCapable;
	}

	public boolean isVirusScannerEnabled() {
		return virusScannerEnabled;
	}

	public void setVirusScannerEnabled(boolean virusScannerEnabled) {
		this.virusScannerEnabled = virusScannerEnabled;
	}

	/**
	 * @return null if the options can be sent, else what is wrong with them
	 */
	public String validate() {
		// The checks run in this order, so only the first problem is reported. An empty string
		// counts as missing, but whitespace does not.
		if (uniqueName == null || uniqueName.length() == 0) {
			return "uniqueName missing";
		}
		if (repositoryKey == null || repositoryKey.length() == 0) {
			return "repositoryKey missing";
		}
		if (visibility == null) {
			return "visibility missing";
		}
		return null;
	}
}
