package com.sap.security.saml2.cfg.enums;

/**
 * Whether messages go through the user agent (front channel) or directly between the
 * providers (back channel).
 */
public enum SAML2BindingDirection {
	FRONT_CHANNEL,
	BACK_CHANNEL;

	/**
	 * @return the direction with the given name, or the default value if the name is null or
	 *         not a direction.
	 */
	public static SAML2BindingDirection valueOf(String name, SAML2BindingDirection defaultValue) {
		// Unlike Enum.valueOf, a null or unknown name gives the default instead of an exception;
		// matching is case-sensitive.
		if (name != null) {
			for (SAML2BindingDirection direction : values()) {
				if (direction.name().equals(name)) {
					return direction;
				}
			}
		}
		return defaultValue;
	}
}
