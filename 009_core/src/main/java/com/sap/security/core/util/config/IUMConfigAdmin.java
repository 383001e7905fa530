package com.sap.security.core.util.config;

import com.sap.security.api.IMessage;

import java.io.InputStream;
import java.util.Collection;
import java.util.Properties;

/**
 * Administrative access for reading and setting user management configuration
 * parameters. This interface should be only used for administrative tasks but
 * never for runtime relevant access to configuration parameters. To read
 * configuration parameters for runtime relavant usage pleaser refer to
 * {@link IUMConfiguration}.<br>
 * Methods varying from the general pattern API method -- internal method with
 * Admin suffix are done, to ensure that the normal API is used and to only
 * allow changes over this special interface. Every method which will be added
 * with the "Admin" has a representation in {@link IUMConfiguration}, except of
 * {@link #getAllPropertiesExtendedAdmin(int) getAllPropertiesExtendedAdmin(int)}.
 */
public interface IUMConfigAdmin {

    /**
     * Include instance-specific values in properties set.
     * Only insertion and comparison allowed; no input/output operation.
     * @see #getAllPropertiesExtendedAdmin(int)
     */
    public static final int PROPERTY_INFO_DIFFERING_INSTANCE_VALUES = 1;
    
    
    /**
     * Access for changing the property with specified name.<br>
     * <b>ATTENTION!</b> Do not confuse this method with
     * {@link IUMConfiguration#getStringDynamic(String) getStringDynamic(String)}
     * as this one only delivers the global value. There may exist still a
     * differing instance value, that will be returned from
     * {@link IUMConfiguration#getStringDynamic(String) getStringDynamic(String)}.<br>
     * This method should be used for administration only
     * @param a_name
     *            the name of the requested property
     * @return <code>String</code> dynamic value of the property
     */
    public String getStringAdmin(String a_name)
            throws UMConfigurationException;

    /**
     * Set the property with the specified name. For this operation only global
     * configuration values are allowed and no local instance based specific
     * value. If property allows modification during runtime, it will be
     * propagated to listeners and changed without shutdown, otherwise a
     * restartServer flag will be set in
     * {@link com.sap.security.core.util.config.ISaveResult ISaveRestult}.
     * 
     * @param a_name
     *            the name of the property to be set
     * @param a_value
     *            the property value
     * @return the {@link ISaveResult}, and an
     *         error messages
     */
    public ISaveResult setString(String a_name, String a_value)
            throws UMConfigurationException, ConfigChangeRejectedException;

    /**
     * Access for changing the boolean property with specified name.<br>
     * <b>ATTENTION!</b> Do not confuse this method with
     * {@link IUMConfiguration#getBooleanDynamic(String, boolean)}
     * getBooleanDynamic(String, boolean)} as this one only delivers the
     * global value. There may exist still a differing instance value, that will
     * be returned from
     * {@link IUMConfiguration#getBooleanDynamic(String, boolean)} 
     * getBooleanDynamic(String, boolean)}.<br>
     * This method should be used for administration only
     * 
     * @param a_name
     *            the name of the requested property
     * @param a_default_value
     *            default value
     * @return <code>boolean</code> dynamic value of the property
     */
    public boolean getBooleanAdmin(String a_name, boolean a_default_value)
            throws UMConfigurationException;

    /**
     * Set the property with the specified name. For this operation only global
     * configuration values are allowed and no local instance based specific
     * value. If property allows modification during runtime, it will be
     * propagated to listeners and changed without shutdown, otherwise a
     * restartServer flag will be set in
     * {@link com.sap.security.core.util.config.ISaveResult ISaveRestult}.
     * 
     * @param a_name
     *            the name of the property to be set
     * @param a_value
     *            the property value
     * @return the {@link ISaveResult}, and an
     *         error messages. {@link #setBoolean(String, boolean)}
     */
    public ISaveResult setBoolean(String a_name, boolean a_value)
            throws UMConfigurationException, ConfigChangeRejectedException;

    /**
     * Access for changing the integer property with specified name.<br>
     * <b>ATTENTION!</b> Do not confuse this method with
     * {@link IUMConfiguration#getIntDynamic(String, int)}
     * getIntDynamic(String, boolean)} as this one only delivers the global
     * value. There may exist still a differing instance value, that will be
     * returned from {@link IUMConfiguration#getIntDynamic(String, int)}
     * getIntDynamic(String, int)}.<br>
     * This method should be used for administration only.
     * @param a_name
     *            the name of the requested property
     * @param a_default_value
     *            default value
     * @return <code>int</code> dynamic value of the property
     */
    public int getIntAdmin(String a_name, int a_default_value)
            throws UMConfigurationException;

    /**
     * Set the property with the specified name. For this operation only global
     * configuration values are allowed and no local instance based specific
     * value. If property allows modification during runtime, it will be
     * propagated to listeners and changed without shutdown, otherwise a
     * restartServer flag will be set in
     * {@link com.sap.security.core.util.config.ISaveResult ISaveRestult}.
     * 
     * @param a_name
     *            the name of the property to be set
     * @param a_value
     *            the property value
     * @return the {@link ISaveResult}, and an
     *         error messages
     */
    public ISaveResult setInt(String a_name, int a_value)
            throws UMConfigurationException, ConfigChangeRejectedException;

    /**
     * Access for changing the secure property having the specified name.
     * 
     * @param a_name
     *            the name of the requested property
     * @return <code>char[]</code> dynamic value of the secure property
     */
    public char[] getSecurePropertyAdmin(String a_name)
            throws UMConfigurationException;

    /**
     * Set the secure property with the specified name. For this operation only
     * global configuration values are allowed and no local instance based
     * specific value.
     * 
     * @param a_name
     *            the name of the secure property to be changed
     * @param a_value
     *            the secure property value as <code>char[]</code>
     * @return the {@link ISaveResult}, and an
     *         error messages
     */
    public ISaveResult setSecureProperty(String a_name, char[] a_value)
            throws UMConfigurationException, ConfigChangeRejectedException;

    /**
     * Set the properties and secure properties with the specified name/value
     * pair. All values are handled as global values. Local values or remaining
     * properties are not touched.
     * 
     * @param a_properties
     *            properties collection containing name-value pairs to be set
     *            into specified configuration
     * @param a_secure_properties
     *            secure properties
     * @return the {@link ISaveResult}, and an
     *         error messages
     * @throws UMConfigurationException
     * 
     */
    public ISaveResult setProperties(Properties a_properties,
            Properties a_secure_properties) throws UMConfigurationException,
            ConfigChangeRejectedException;

    /**
     * Access to all properties independent of global, local instance-specific
     * or library access properties. This does not include any secure property.
     * 
     * @return collection containing all relevant properties for a global level
     */
    public Properties getAllPropertiesAdmin() throws UMConfigurationException;;

    /**
     * Access to all secure properties having names global, local
     * instance-specific or library access properties. Every secure
     * property's value will be accessible as <code>char[]</code>.
     * 
     * @return collection containing all relevant secure properties
     */
    public Properties getAllSecurePropertiesAdmin()
            throws UMConfigurationException;

    /**
     * Access to all properties refering to specified admin level.
     * Additional information may be requested from
     * {@link com.sap.security.core.util.config.IProperty Property} objects
     * respecting the flags.
     * 
     * @param a_flags
     *            additional information to be added to property object. If no
     *            extended information shall be delivered a_flags should be
     *            <code>0</code>. Use
     *            {@link #PROPERTY_INFO_DIFFERING_INSTANCE_VALUES PROPERTY_INFO_DIFFERING_INSTANCE_VALUES}
     *            to include instance-specific values.
     * @return collection containing Properties extended with additional informations
     */
    public Collection getAllPropertiesExtendedAdmin(int a_flags)
            throws UMConfigurationException;

    /**
     * Access to all available configuration names
     * 
     * @return set containing all file names
     */
    public String[] getAllConfigFileNamesAdmin() throws UMConfigurationException;

    /**
     * Access on a configuration file via unique identirfier.
     * 
     * @param a_file_name
     *            name of configuration file to be read
     * @return stream of specified configuration; if specified configuration did
     *         not exists, the stream should have no entries (end of stream)
     *         without throwing an exception.
     */
    public InputStream readConfigFileAdmin(String a_file_name)
            throws UMConfigurationException;

    /**
     * Write a new configuration using specified name and content. If content is
     * null an empty configuration file with the specifed name will be created,
     * having no values inside.<br>
     * If a configuration is created which is mandatorily defined by UME, and
     * the name overwrites already existing UME-owned configuration, an
     * according message will be added to the returning {@link ISaveResult}. If
     * you want to overwrite an already existing user defined configuration you
     * have to delete that configuration first and then create the new
     * configuration
     * 
     * @param a_file_name
     *            the name (identifier) of the configuration
     * @param a_content
     *            the content for new configuration
     * @return the {@link ISaveResult}, and an
     *         error messages, if created configuration overwrites a UME
     *         specific configuration
     * @throws UMConfigurationException
     *             only thrown if there's really an unresolvable error occourred,
     *             e.g. if there's no file with specified name version and
     *             like that. Errors due to circumvent an user-error
     *             e.g. overwriting a UME specific configuration not and
     *             directive completely specified, in this case a
     *             message will be added.
     */
    public ISaveResult writeConfigFile(String a_file_name, byte[] a_content)
            throws UMConfigurationException, ConfigChangeRejectedException;

    /**
     * <p>
     * Delete an existing configuration file with specified name. If the name
     * does not exists an {@link UMConfigurationException} will be thrown by
     * writing. If name is a well known UME-specific configuration, a
     * {@link ConfigChangeRejectedException} will be thrown, with an
     * according faulty code detail <code>IMessage</code>. If the file will be
     * deleted a default configuration with same name and content will be
     * created. <p>
     * After sucessfully deletion of an user defined configuration or successfully
     * default overwriteing of a UME configuration, a changeNotification will be
     * propageted to all listeners registered as
     * {@link IConfigFilesChangedListener IConfigFilesChangedListener}.
     * 
     * @param a_file_name
     *            the name (identifier) of the configuration file to be deleted
     * @return messages if a UME-specific configuration have been overwriten with
     *         default content
     */
    public IMessage[] deleteConfigFile(String a_file_name)
            throws UMConfigurationException, ConfigChangeRejectedException;

}
