package com.sap.security.core.server.saml.service.configuration;

import java.util.LinkedList;
import java.util.List;

//---------------------------------------------------------------------------
/**
 * Proxy for the general SAML settings configuration.
 */
public class SAMLSettings extends ConfigurationProxy
{
  //-------------------------------------------------------------------------
  /**
   * Constructor.
   */
  public SAMLSettings()
  {
  }
  //-------------------------------------------------------------------------
  /**
   * Returns the field descriptors of this proxy.
   * @return The field descriptors.
   */
  public FieldDescriptor[] getFieldDescriptors()
  {
    // The boolean field is declared with the primitive Boolean.TYPE to match the boolean member.
    // The descriptor order follows the constants below.
    FieldDescriptor[] _fieldDescriptors = {
        new FieldDescriptor(PERMIT_INSECURE_CONNECTIONS, Boolean.TYPE),
        new FieldDescriptor(PARAMETER_NAME_ARTIFACT, stringClass == null ? (stringClass = classForName("java.lang.String")) : stringClass)
      };
    return _fieldDescriptors;
  }
  //-------------------------------------------------------------------------
  /**
   * Checks the proxied configuration.
   */
  protected List checkInternal()
  {
    // Only the artifact parameter name is validated; the insecure connections flag has no invalid
    // value.
    List _messages;
    _messages = new LinkedList();
    _messages.addAll(SAMLConfiguration.checkStringFilled(_parameterNameArtifact, PARAMETER_NAME_ARTIFACT, getPath()));
    return _messages;
  }
  //-------------------------------------------------------------------------
  /**
   * Returns the parameter name for the artifact.
   * @return The parameter name for the artifact.
   */
  public String getParameterNameArtifact()
  {
    synchronized (_lock) {
      return _parameterNameArtifact;
    }
  }
  //-------------------------------------------------------------------------
  /**
   * Returns the permit insecure connections flag.
   * @return {@code true} if the permit insecure connections flag is set, 
   *    {@code false} otherwise.
   */
  public boolean isPermitInsecureConnections()
  {
    // Reads happen under the shared lock, so a change made by setPermitInsecureConnections on
    // another thread is seen here.
    synchronized (_lock) {
      return _permitInsecureConnections;
    }
  }
  //-------------------------------------------------------------------------
  /**
   * Sets the parameter name for the artifact.
   * @param parameterNameArtifact The parameter name for the artifact.
   */
  public void setParameterNameArtifact(String parameterNameArtifact)
  {
    synchronized (_lock) {
      _parameterNameArtifact = parameterNameArtifact;
    }
  }
  //-------------------------------------------------------------------------
  /**
   * Sets the permit insecure connections flag.
   * @param permitInsecureConnections The permit insecure connections flag.
   */
  public void setPermitInsecureConnections(boolean permitInsecureConnections)
  {
    synchronized (_lock) {
      _permitInsecureConnections = permitInsecureConnections;
    }
  }
  //-------------------------------------------------------------------------
  // Names of the configuration fields.
  //-------------------------------------------------------------------------
  /**
   * Field name of the permit insecure connections flag.
   */
  public static final String PERMIT_INSECURE_CONNECTIONS = "PermitInsecureConnections";
  /**
   * This name is public, unlike the artifact parameter name, so code outside this class can refer
   * to the flag's field name.
   */
  private static final String PARAMETER_NAME_ARTIFACT = "ParameterNameArtifact";
  //-------------------------------------------------------------------------
  // Values of the SAML settings configuration.
  //-------------------------------------------------------------------------
  private boolean _permitInsecureConnections = false;
  /**
   * Insecure connections are disallowed unless enabled explicitly. The artifact parameter defaults
   * to "SAMLart", the same default as the outbound proxy.
   */
  private String _parameterNameArtifact = "SAMLart";
  //-------------------------------------------------------------------------
  static Class stringClass;

  static Class classForName(String className) {
    try {
      return Class.forName(className);
    } catch (ClassNotFoundException e) {
      throw new NoClassDefFoundError(e.getMessage());
    }
  }
}
//---------------------------------------------------------------------------
