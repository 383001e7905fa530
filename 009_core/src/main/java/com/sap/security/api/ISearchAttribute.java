package com.sap.security.api;

/**
 * One element of a search filter: an attribute, the value searched and how it is compared.
 */
public interface ISearchAttribute {

  /** The attribute equals the value. */
  public static final int EQUALS_OPERATOR = 0;
  /** The attribute matches the value, a pattern with "*" wildcards. */
  public static final int LIKE_OPERATOR = 1;
  /** The attribute is greater than the value. */
  public static final int GREATER_THAN_OPERATOR = 2;
  /** The attribute is less than the value. */
  public static final int LESS_THAN_OPERATOR = 3;

  public String getAttributeNameSpace();

  public String getAttributeName();

  /**
   * The value is an Object, not a String.
   */
  public Object getAttributeValue();

  /**
   * Returns one of the operator constants above, 0 to 3.
   */
  public int getOperator();

  public boolean isCaseSensitive();
}
