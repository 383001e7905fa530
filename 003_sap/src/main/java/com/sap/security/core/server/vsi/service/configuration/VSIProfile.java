/*
 * Represents a scan profile: an ordered list of steps, each pointing at a group or another
 * profile, plus parameters, a description, a reference profile and flags. Several setters push the
 * change to the runtime object from getUsrObject when one is set, and their order matters. Some
 * store the local value first so the runtime can read it from this object; others call the runtime
 * first and then store the value whatever the outcome. Runtime failures are kept as text in a
 * last-error field: setActive always records them, several other methods record them only while
 * the profile is active, and two setters ignore them. Step order comes from each step's key, read
 * as a zero-based index.
 */
package com.sap.security.core.server.vsi.service.configuration;

import com.sap.security.core.server.vsi.api.exception.VSIServiceException;
import com.sap.security.core.server.vsi.service.VSIServiceRuntimeInterfaceImpl;

import java.io.Serializable;
import java.util.Collection;
import java.util.Vector;

public final class VSIProfile extends VSIConfigurationProxy
    implements Serializable {
    static final long serialVersionUID = -1808272863975026492L;

    private static final String ACTIVE = "Active";
    private static final String DESCRIPTION = "Description";
    private static final String REFERENCE = "ReferenceProfile";
    private static final String PROFILE_LINKAGE = "ProfileLinkage";
    private static final String EXCEPTION_RESULTS = "ExceptionOnResult";
    private static final String USE_REFERENCE = "UseReference";
    private static final String PROFILE_STEPS = "ProfileSteps";
    private static final String PARAMETERS = "Parameters";

    private String _key;
    /**
     * Both arrays start empty in the no-argument constructor, which the other constructors call,
     * so the step and parameter getters return null only if null is set.
     */
    private VSIParameter[] _VSIParameters;
    private VSIProfileEntry[] _ProfileSteps;
    private String _Description = "";
    private boolean _UseReference = true;
    private String _ReferenceProfile = "";
    private int _ProfileLinkage = 0;
    private boolean _active = false;
    /**
     * Written only by checkConsistency, and false until a check succeeds.
     */
    private boolean _available = false;
    private boolean _ExceptionOnResult = true;
    /**
     * Sets the default sort choice for the overloads of getProfileSteps and getProfileStepList
     * that take no sort flag.
     */
    private boolean _SortedProfileEntries = true;

    /**
     * Nothing in this class clears the last error; each recorded failure overwrites the previous
     * text.
     */
    private String _lastError = "";

    public VSIProfile() {
        super();
        _ProfileSteps = new VSIProfileEntry[0];
        _VSIParameters = new VSIParameter[0];
    }

    public VSIProfile(String key) {
        this();
        if (key != null) {
            _key = key;
        }
    }

    public VSIProfile(String key, String description) {
        this(key);
        if (description != null) {
            _Description = description;
        }
    }

    public boolean isActive() {
        return (_active);
    }

    public void setSortedProfileEntries(boolean sort) {
        _SortedProfileEntries = sort;
    }

    /**
     * The runtime is told before the local flag changes, so during that call isActive still
     * returns the old value. The flag is stored even if the call fails, and the error is recorded
     * whatever the active state.
     */
    public void setActive(boolean active) {
        VSIServiceRuntimeInterfaceImpl tmpBiObj =
            (VSIServiceRuntimeInterfaceImpl)getUsrObject();
        if (tmpBiObj != null) {
            try {
                tmpBiObj.setActive(this, active);
            } catch (VSIServiceException e) {
                _lastError = e.getLocalizedMessage();
            } catch (Exception e) {
                _lastError = e.getLocalizedMessage();
            }
        }
        _active = active;
    }

    public String getKey() {
        return (_key);
    }

    public void setKey(String key) {
        _key = key;
    }

    /**
     * Calls the runtime first and stores the array even when that call fails. A failure is
     * recorded only while the profile is active, so parameter errors on an inactive profile are
     * dropped.
     */
    public void setParameters(VSIParameter[] vsiParameters) {
        VSIServiceRuntimeInterfaceImpl tmpBiObj =
            (VSIServiceRuntimeInterfaceImpl)getUsrObject();
        if (tmpBiObj != null) {
            try {
                tmpBiObj.setParameter(this, vsiParameters);
            } catch (VSIServiceException e) {
                if (_active) {
                    _lastError = e.getLocalizedMessage();
                }
            } catch (Exception e) {
                if (_active) {
                    _lastError = e.getLocalizedMessage();
                }
            }
        }
        _VSIParameters = vsiParameters;
    }

    public VSIParameter[] getParameters() {
        return (_VSIParameters);
    }

    public String getDescription() {
        return (_Description);
    }

    public void setDescription(String description) {
        _Description = description;
    }

    public VSIProfileEntry[] getProfileSteps() {
        return (getProfileSteps(_SortedProfileEntries));
    }

    /**
     * Places each step at the index its key parses to, so keys 1 and 0 put the key-0 step first. A
     * non-numeric key, or one outside 0 to length minus 1, makes the method return the stored
     * array unsorted. With duplicate keys the later step wins the shared slot and another slot
     * stays null, so keys 0 and 0 give the second step, then null. Without sorting, the stored
     * array itself is returned, not a copy.
     */
    public VSIProfileEntry[] getProfileSteps(boolean sort) {
        if (sort) {
            try {
                VSIProfileEntry[] thePE =
                    new VSIProfileEntry[_ProfileSteps.length];
                for (int i = 0; i < _ProfileSteps.length; i++) {
                    thePE[Integer.parseInt(_ProfileSteps[i].getKey())] =
                        _ProfileSteps[i];
                }
                return (thePE);
            } catch (NumberFormatException e) {
                return (_ProfileSteps);
            } catch (Exception e) {
                return (_ProfileSteps);
            }
        } else {
            return (_ProfileSteps);
        }
    }

    public Collection getProfileStepList() {
        return (getProfileStepList(null, _SortedProfileEntries));
    }

    public Collection getProfileStepList(Collection list) {
        return (getProfileStepList(list, _SortedProfileEntries));
    }

    /**
     * A passed list must be a Vector, and it is first truncated or null-padded to the step count.
     * With sorting, each step is set at the index its key parses to; a step whose key does not
     * parse, or lies outside the list's current size, is appended at the end instead. Without
     * sorting, every step is appended after the existing slots.
     */
    public Collection getProfileStepList(Collection list,
                                         boolean sort) {
        Vector thelist = null;
        if (list == null) {
            thelist = new Vector(_ProfileSteps.length);
        } else {
            thelist = (Vector)list;
            thelist.setSize(_ProfileSteps.length);
        }
        for (int i = 0; i < _ProfileSteps.length; i++) {
            if (sort) {
                try {
                    thelist.set(Integer.parseInt(_ProfileSteps[i].getKey()),
                                _ProfileSteps[i]);
                } catch (NumberFormatException e) {
                    thelist.add(_ProfileSteps[i]);
                } catch (Exception e) {
                    thelist.add(_ProfileSteps[i]);
                }

            } else {
                thelist.add(_ProfileSteps[i]);
            }
        }
        return (thelist);
    }

    /**
     * Stores the steps before calling the runtime and passes a null reference profile. A runtime
     * failure is recorded only while the profile is active.
     */
    public void setProfileSteps(VSIProfileEntry[] profileSteps) {
        _ProfileSteps = profileSteps;
        VSIServiceRuntimeInterfaceImpl tmpBiObj =
            (VSIServiceRuntimeInterfaceImpl)getUsrObject();
        if (tmpBiObj != null) {
            try {
                tmpBiObj.addProfileEntries(_key, profileSteps, null);
            } catch (Exception e) {
                if (_active) {
                    _lastError = e.getLocalizedMessage();
                }
            }
        }
    }

    public String getReferenceProfile() {
        return (_ReferenceProfile);
    }

    /**
     * This setter does not notify the runtime. setUseReference(true) passes the current reference
     * to the runtime, so set the reference before calling it.
     */
    public void setReferenceProfile(String referenceProfile) {
        _ReferenceProfile = referenceProfile;
    }

    public int getProfileLinkage() {
        return (_ProfileLinkage);
    }

    /**
     * Stores the linkage first so that addProfile, which receives this object, can read the new
     * value. Exceptions from the runtime are ignored.
     */
    public void setProfileLinkage(int profileLinkage) {
        _ProfileLinkage = profileLinkage;
        VSIServiceRuntimeInterfaceImpl tmpBiObj =
            (VSIServiceRuntimeInterfaceImpl)getUsrObject();
        if (tmpBiObj != null) {
            try {
                tmpBiObj.addProfile(this);
            } catch (Exception e) {
            }
        }
    }

    public boolean isExceptionOnResult() {
        return (_ExceptionOnResult);
    }

    public void setExceptionOnResult(boolean exceptionOnResult) {
        _ExceptionOnResult = exceptionOnResult;
    }

    public boolean isUseReference() {
        return (_UseReference);
    }

    /**
     * Turning the reference off only changes the flag. Turning it on re-sends the current steps
     * with the current reference profile to the runtime and ignores any exception, so
     * setReferenceProfile must come before this call for the new reference to be used.
     */
    public void setUseReference(boolean UseReference) {
        _UseReference = UseReference;
        if (!UseReference) {
            return;
        }
        VSIServiceRuntimeInterfaceImpl tmpBiObj =
            (VSIServiceRuntimeInterfaceImpl)getUsrObject();
        if (tmpBiObj != null) {
            try {
                tmpBiObj.addProfileEntries(_key, _ProfileSteps,
                                           _ReferenceProfile);
            } catch (Exception e) {
            }
        }
    }

    public boolean isAvailable() {
        return (_available);
    }

    /**
     * Without a runtime object, the previous result is returned unchanged, which is false until
     * the first successful check. With one, the runtime's answer is used but forced to false while
     * the profile is inactive, and any exception also yields false.
     */
    public boolean checkConsistency() {
        VSIServiceRuntimeInterfaceImpl tmpBiObj =
            (VSIServiceRuntimeInterfaceImpl)getUsrObject();
        if (tmpBiObj != null) {
            try {
                _available = tmpBiObj.checkConsistency(this);
                if (!_active) {
                    _available = false;
                }
            } catch (VSIServiceException e) {
                _available = false;
                if (_active) {
                    _lastError = e.getLocalizedMessage();
                }
            } catch (Exception e) {
                _available = false;
                if (_active) {
                    _lastError = e.getLocalizedMessage();
                }
            }
        }

        return (_available);
    }

    public String getLastError() {
        return (_lastError);
    }


    @Override
    public String toString() {
        return (_key);
    }

    public String getInfoString() {
        StringBuffer b = new StringBuffer("<html>");
        b.append("Info : ").append(getKey()).append("<br>");
        b.append("</html>");
        return b.toString();
    }

    @Override
    public VSIFieldDescriptor[] getFieldDescriptors() {
        // Builds eight descriptors. The boolean ones map to isActive, isExceptionOnResult and
        // isUseReference, the int one maps to getProfileLinkage, and the array ones map to
        // getProfileSteps and getParameters, each with its setter. Array classes are loaded by
        // binary name and cached in the static fields below.
        return (new VSIFieldDescriptor[] { new VSIFieldDescriptor(DESCRIPTION,
                                                                  (stringClass ==
                                                                   null) ?
                                                                  (stringClass =
                                                                      loadClass("java.lang.String")) :
                                                                  stringClass),
                                           new VSIFieldDescriptor(REFERENCE,
                                                                  (stringClass ==
                                                                   null) ?
                                                                  (stringClass =
                                                                      loadClass("java.lang.String")) :
                                                                  stringClass),
                                           new VSIFieldDescriptor(PROFILE_LINKAGE,
                                                                  int.class),
                                           new VSIFieldDescriptor(EXCEPTION_RESULTS,
                                                                  boolean.class),
                                           new VSIFieldDescriptor(USE_REFERENCE,
                                                                  boolean.class),
                                           new VSIFieldDescriptor(PROFILE_STEPS,
                                                                  (vsiProfileEntryArrayClass ==
                                                                   null) ?
                                                                  (vsiProfileEntryArrayClass =
                                                                      loadClass("[Lcom.sap.security.core.server.vsi.service.configuration.VSIProfileEntry;")) :
                                                                  vsiProfileEntryArrayClass),
                                           new VSIFieldDescriptor(PARAMETERS,
                                                                  (vsiParameterArrayClass ==
                                                                   null) ?
                                                                  (vsiParameterArrayClass =
                                                                      loadClass("[Lcom.sap.security.core.server.vsi.service.configuration.VSIParameter;")) :
                                                                  vsiParameterArrayClass),
                                           new VSIFieldDescriptor(ACTIVE,
                                                                  boolean.class) });
    }

    // class loader - begin
    static Class stringClass;
    /**
     * Shared by all instances and filled on the first getFieldDescriptors call.
     */
    static Class vsiProfileEntryArrayClass;
    static Class vsiParameterArrayClass;

    static Class loadClass(String name) {
        try {
            return (Class.forName(name));
        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }
    // class loader - end
}
