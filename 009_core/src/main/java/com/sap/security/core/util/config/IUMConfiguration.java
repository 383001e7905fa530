package com.sap.security.core.util.config;

import java.io.InputStream;

/**
 * Readonly access for user management configuration parameters.<br>
 * For administrative access use {@link IUMConfigAdmin}
 */
public interface IUMConfiguration {
    
    /**
     * Access for the property with specified name return as string.
     * This method is ... and shall be used for runtime relevant
     * operations because it returns the actual value including local
     * instance based modifications.
     *
     * @param a_name the name of the requested property 
     * @return <code>String</code> dynamic value of the property
     */
    public String getStringDynamic(String a_name);
    
    /**
     * Access for the property with specified name.
     * @param a_name the name of the requested property 
     * @param a_default default property value
     * @return <code>String</code> dynamic value of the property
     * @see #getStringDynamic(String)
     */
    public String getStringDynamic(String a_name, String a_default);
    
    /**
     * Access for the property with specified name. Does not respect
     * any local instance based values of specified property but only
     * global ones.
     * @param a_name the name of the requested property
     * @return dynamic value of the property
     */
    public String getStringStatic(String a_name);
    
    /**
     * Access for the property with specified name. Does not respect
     * any local instance based values of specified property but only
     * global ones.
     * @param a_name the name of the requested property
     * @param a_default default value of requested property
     * @return dynamic value of the property
     */
    public String getStringStatic(String a_name, String a_default);
        
    /**
     * Access for the boolean property with specified name and specified
     * default value. This method shall be used for runtime relevant
     * operations because it returns the actual value including local
     * instance based modifications.
     * @param a_name the name of the requested property
     * @param a_default default value for requested property
     * @return <code>boolean</code> dynamic value of the property
     */
    public boolean getBooleanDynamic(String a_name, boolean a_default);
    
    /**
     * Access for the boolean property with specified name and specified
     * default value. Does not respect any local instance based values of
     * specified property but only global ones.
     * @param a_name the name of the requested property
     * @param a_default default value for requested property
     * @return <code>boolean</code> static dynamic of the property
     */
    public boolean getBooleanStatic(String a_name, boolean a_default);
    
    /**
     * Access for the integer property with specified name and specified default.
     * This method is shall be used for runtime
     * relevant operations because it returns the actual value including
     * local instance based modifications.
     * @param a_name the name of the requested property
     * @param a_default default value for requested property
     * @return <code>int</code> dynamic value of the property
     */
    public int getIntDynamic(String a_name, int a_default);
    
    /**
     * Access for the integer property with specified name and specified default.
     * Does not respect any local instance based values of specified property
     * but only global ones.
     * @param a_name the name of the requested property
     * @param a_default default value for requested property
     * @return <code>int</code> dynamic dynamic value of the property
     */
    public int getIntStatic(String a_name, int a_default);
    
    /**
     * Access for the secure property having the specified name.
     * This method is shall be used for runtime
     * relevant operations because it returns the actual value including
     * local instance based modifications.
     * @param a_name the name of the requested property
     * @return <code>char[]</code> dynamic value of the secure property
     */
    public char[] getSecurePropertyDynamic(String a_name);

    /**
     * Access for the secure property having the specified name.
     * Does not respect any local instance based values of specified property
     * but only global ones.
     * @param a_name the name of the requested property
     * @return <code>char[]</code> static dynamic value of the secure property
     */
    public char[] getSecurePropertyStatic(String a_name);
    
    /**
     * Access on a configuration file via unique identirfier.
     * 
     * @param a_file_name name of configuration file to be read 
     * @return stream of specified configuration; if specified configuration
     *         did not existed a stream should not be returned at all 
     */
    public InputStream readConfigFile(String a_file_name);
   
    
}
