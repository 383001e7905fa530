/*
 * Models a named virus scan profile that is built either from ordered steps, each naming a scan
 * group or another profile, or from a single reference to another profile. checkConsistency starts
 * a recursive walk in buildProfileStack, which records visited profile names on a list to detect
 * cycles, tries each group with the given parameters and counts usable steps per profile in
 * m_Available. The linkage value then decides the outcome: a nonzero linkage needs one usable
 * step, and zero needs all of them. The result is stored in m_isAvailable, which getInstance
 * reads, so setActive and checkConsistency must run before instances are requested. getInstance
 * wraps one instance per available step, or the reference profile's instance, in a ProfileInstance
 * that returnInstance later releases.
 */
package com.sap.security.core.server.vsi.service;

import com.sap.security.core.server.vsi.api.Instance;
import com.sap.security.core.server.vsi.api.Parameter;
import com.sap.security.core.server.vsi.api.Profile;
import com.sap.security.core.server.vsi.api.exception.VSIServiceException;
import com.sap.security.core.server.vsi.api.exception.VSIServiceMessage;
import com.sap.security.core.server.vsi.service.configuration.VSIParameter;
import com.sap.tc.logging.Location;
import com.sap.tc.logging.Severity;

import java.util.Hashtable;
import java.util.LinkedList;
import java.util.TreeMap;
import java.util.Vector;

public final class VirusScanProfile implements Profile {

    /**
     * One configured step: buildProfileStack and getInstance treat type 1 as a nested profile and
     * any other type as a group, while getProfileSteps labels type 0 as a group. Only
     * buildProfileStack's group branch calls setAvailable.
     */
    private class ProfileStep {
        int    _type;
        String _name;
        boolean _avail;

        public ProfileStep(int type, String name) {
            _type = type;
            _name = name;
            _avail = false;
        }

        public String getName() {
            return (_name);
        }

        public int getType() {
            return (_type);
        }

        public String toString() {
            return (_name);
        }

        public boolean isAvailable() {
            return (_avail);
        }

        public void setAvailable(boolean avail) {
            _avail = avail;
        }
    }


    private String    m_ProfileName        = null; // Name of configured Profile
    private int       m_ProfileLinkage     = 0;    // Linking method of profile
    /**
     * Maps group names to VirusScanGroup objects. Group steps are resolved through this table,
     * including steps of nested profiles.
     */
    private Hashtable m_Group = null;
    /**
     * Maps profile names to VirusScanProfile objects, used to resolve nested steps and the
     * reference profile.
     */
    private Hashtable m_Profile = null;
    /**
     * Holds the last group failure recorded by buildProfileStack. checkConsistency and getInstance
     * throw it in preference to a generic not-available message.
     */
    private VSIServiceException m_Error = null;
    /**
     * Changed only by setActive. getInstance refuses to run while it is false, and inactive
     * profiles add nothing to m_Available.
     */
    private boolean m_Active = false;
    /**
     * Holds the result of the last checkConsistency. It stays false until a check succeeds.
     */
    private boolean m_isAvailable = false;
    /**
     * Reset to 0 on each buildProfileStack visit. A nested or reference profile adds at most 1
     * here, however many steps it has.
     */
    private int       m_Available          = 0;    // number of available steps
    /**
     * Keyed by parameter name, so a second parameter with the same name replaces the first, and
     * values come back sorted by name.
     */
    private TreeMap   m_Parameters         = new TreeMap();    // Parameters
    private String    m_Reference          = null; // reference profile, if used
    /**
     * Logging location for this class. The static class field is filled through loadClass the
     * first time it is null.
     */
    private static final Location LOCATION = Location.getLocation(
                                        (VirusScanProfile.virusScanProfileClass == null) ? (VirusScanProfile.virusScanProfileClass = loadClass("com.sap.security.core.server.vsi.service.VirusScanProfile")) : VirusScanProfile.virusScanProfileClass);

    private Vector m_ProfileSteps = new Vector(); // configured profile steps for linkage
    /**
     * checkConsistency resets this list to hold only this profile's name before each walk.
     */
    private java.util.LinkedList m_ProfileStack = new java.util.LinkedList(); // List of nested profiles for consistency check

    static Class virusScanProfileClass;

    /**
     * The new profile has no steps, no reference and is inactive and unavailable. Callers add
     * steps or a reference and then call setActive and checkConsistency.
     */
    protected VirusScanProfile(String profileName, int linkage, Hashtable vsg, Hashtable profiles) {
        m_ProfileName         = profileName;
        m_ProfileLinkage = linkage;
        m_Group = vsg;
        m_Profile = profiles;
        m_isAvailable = false;
    }

    /**
     * Index is the step's position, so adding a second step at the same index replaces the first.
     */
    public void addProfileStep(int index, int type, String pstep) {
        int size = m_ProfileSteps.size();
        ProfileStep itm = new ProfileStep(type, pstep);
        // The vector grows to hold the index, and keeps its size when the index already fits.
        // Example: with size 3, index 1 keeps size 3, and index 5 gives size 6. Slots that are
        // skipped stay null.
        m_ProfileSteps.setSize(index < size ? size : index + 1);
        m_ProfileSteps.set(index, itm);
    }

    /**
     * Once this is non-null, buildProfileStack, checkConsistency and getInstance ignore the steps
     * and rely on the named profile instead.
     */
    public void setProfileReference(String ref) {
        m_Reference = ref;
    }
    /**
     * Sets each parameter on the instance in turn. A parameter that fails is marked invalid and
     * logged, and the loop goes on, so every bad parameter gets marked. Example: if the second and
     * third of three fail, both are marked and the third's exception is thrown at the end.
     */
    private void validateParameters(Instance inst, VSIParameter[] vsip) throws VSIServiceException {

        Parameter p;
        VSIServiceException e = null;

        for (int i = 0; i < vsip.length; i++) {
            try {
                p = new Parameter(vsip[i].getKey(), vsip[i].getType(), vsip[i].getValue());
                inst.setParameter(p);
            } catch (VSIServiceException ex) {
                vsip[i].setValid(false);
                ex.logIDException(Severity.FATAL, VSILoggingCategories.VSI_PARAMETER, LOCATION, "validateParameters");
                e = ex;
            }
        }

        if (e != null)
            throw e;
    }

    /**
     * Converts this profile's parameters into VSIParameter objects, giving an empty array when
     * there are none.
     */
    private VSIParameter[] getVSIParameter() {

        Parameter p[] = getParameters();
        VSIParameter[] v;

        if ((p == null) || (p.length == 0))
            return (new VSIParameter[0]);
        v = new VSIParameter[p.length];

        for (int i = 0; i < p.length; i++)
            v[i] = new VSIParameter(p[i].getParameterName(), p[i].getParamterType(), p[i].getParameterValue());

        return v;
    }

    /**
     * Recursively counts usable steps of vp into vp.m_Available. stack holds every profile name
     * entered so far on this walk. Group failures are stored in this object's m_Error, and
     * structural problems throw.
     */
    private void buildProfileStack(VirusScanProfile vp, VSIParameter[] vsip, java.util.LinkedList stack) throws VSIServiceException {
        Vector ps = vp.getProfileStepList();
        ProfileStep step;
        int i;

        // Clears the count from any earlier check so the count reflects only this walk.
        vp.m_Available = 0;

        if (vp.m_Reference == null) {
            if (ps.size() == 0)
                throw new VSIServiceException(VSIServiceMessage.ID0319_NO_PROFILE_STEPS.create(vp.m_ProfileName), null);

            for (i = 0; i < ps.size(); i++) {
                step = (ProfileStep)ps.get(i);
                // A null slot left by addProfileStep ends the walk, so later steps are never
                // checked or counted. Example: with steps at indices 0 and 2, only step 0 is
                // examined.
                if (step == null)
                    return;

                // Names are added and never removed, so the same profile reached twice in one
                // walk, even through sibling steps, is reported as recursion.
                if (step._type == 1) {
                    if (stack.contains(step._name))
                        throw new VSIServiceException(VSIServiceMessage.ID0317_PROFILE_RECURSION.create(), null);
                    else
                        stack.add(step._name);

                    VirusScanProfile x = (VirusScanProfile)m_Profile.get(step._name);
                    buildProfileStack(x, vsip, stack);
                    // The nested profile counts as one step of vp. With a nonzero linkage it needs
                    // any usable step, and with zero linkage it needs all of them; in both cases
                    // it must be active. Example: 2 of 3 usable steps under linkage 0 adds
                    // nothing.
                    if (x.m_ProfileLinkage != 0) {
                        if (x.m_Available > 0 && x.m_Active)
                            vp.m_Available++;
                    } else
                        if ((x.m_Available == x.getProfileStepList().size()) & x.m_Active)
                            vp.m_Available++;
                } else { // group step
                    VirusScanGroup vg = (VirusScanGroup)m_Group.get(step._name);

                    if (vg == null)
                        throw new VSIServiceException(VSIServiceMessage.ID0313_GROUP_NOT_AVAILABLE.create(step._name), null);
                    Instance i1 = null;

                    // The instance is borrowed only to test the parameters, and the finally block
                    // always hands it back, passing null if getInstance itself threw.
                    try {
                        i1 = vg.getInstance();
                        validateParameters(i1, vsip);
                        // The step is marked usable whether or not vp is active, but only an
                        // active vp counts it.
                        step.setAvailable(true);
                        if (vp.m_Active)
                            vp.m_Available++;
                    } catch (VSIServiceException avse) {
                        step.setAvailable(false);
                        // The message uses this object's name, not vp's, because the error is
                        // reported for the profile being checked.
                        m_Error = new VSIServiceException(VSIServiceMessage.ID0324_PROFILE_NOT_AVAILABLE_4.create(m_ProfileName, avse.getMessage()), avse);
                        if ((m_ProfileLinkage == 1) && (i == ps.size()))
                            throw m_Error;
                    } finally {
                        vg.returnInstance(i1);
                    }
                }
            }
        } else {
            // An empty reference name is rejected as a missing default profile.
            if (vp.m_Reference.length() <= 0)
                throw new VSIServiceException(VSIServiceMessage.ID0316_DEFAULTPROFILE_NOT_AVAILABLE.create(), null);
            // This checks vp's reference against the names already on the path.
            if (stack.contains(vp.m_Reference))
                throw new VSIServiceException(VSIServiceMessage.ID0317_PROFILE_RECURSION.create(), null);

            VirusScanProfile x = (VirusScanProfile)m_Profile.get(vp.m_Reference);
            if (x == null)
                throw new VSIServiceException(VSIServiceMessage.ID0312_PROFILE_NOT_AVAILABLE.create(vp.m_Reference), null);

            stack.add(vp.m_Reference);    // add for recursive profile checking

            try {
                buildProfileStack(x, vsip, stack);        // is there ref profile usable?
            } catch (VSIServiceException e) {
                // Recursion errors always propagate. Other failures propagate only when the
                // referenced profile needs all its steps (linkage 0); otherwise the count below
                // decides.
                if (((x.m_ProfileLinkage == 0) && (e.getIDMessage().getBaseMsg() != VSIServiceMessage.ID0317_PROFILE_RECURSION))
                    || (e.getIDMessage().getBaseMsg() == VSIServiceMessage.ID0317_PROFILE_RECURSION))
                    throw e;
            }
            // The reference counts as one step, so vp.m_Available ends at 0 or 1. This test does
            // not look at the referenced profile's active flag.
            if (x.m_ProfileLinkage != 0) {
                if (x.m_Available > 0)
                    vp.m_Available++;
            } else {
                if (x.m_Available == x.getProfileStepList().size())
                    vp.m_Available++;
            }
        }
        return;
    }

    /**
     * Method setActive
     *
     * @param Active (boolean)
     *
     * @return (boolean) updated Active state
     */
    public boolean setActive(boolean Active) throws VSIServiceException {

        m_Active = Active;
        return m_Active;
    }

    /**
     * Method isActive
     *
     * @return (boolean)
     */
    public boolean isActive() {
        return m_Active;
    }

    /**
     * Method checkConsistency
     *
     * @param vsip
     *
     * @return (boolean)
     *
     * @throws VSIServiceException
     */
    public boolean checkConsistency(VSIParameter[] vsip) throws VSIServiceException {
        // The stack is seeded with this profile's own name so that a step or reference leading
        // back here is caught as recursion.
        m_isAvailable = false;
        m_ProfileStack.clear();
        m_ProfileStack.add(m_ProfileName);
        try {
            buildProfileStack(this, vsip, m_ProfileStack);

            if (m_Reference == null) {
                // Nonzero linkage needs one usable step while active. Otherwise the stored group
                // error, or a generic one, is thrown.
                if (m_ProfileLinkage != 0) {
                    if (m_Available > 0 && m_Active)
                        m_isAvailable = true;
                    else {
                        if (m_Error != null)
                            throw m_Error;
                        else
                            throw new VSIServiceException(VSIServiceMessage.ID0307_PROFILE_NOT_AVAILABLE_1.create(m_ProfileName), null);
                    }
                } else {
                    // Zero linkage needs every step usable while active. An inactive profile
                    // simply reports false without an error.
                    if ((m_Available == getProfileStepList().size()) && m_Active)
                        m_isAvailable = true;
                    else if (m_Active) {
                        if (m_Error != null)
                            throw m_Error;
                        else
                            throw new VSIServiceException(VSIServiceMessage.ID0320_PROFILE_NOT_AVAILABLE_2.create(), null);
                    } else
                        m_isAvailable = false;
                }
            } else
                if (m_Available == 1)
                    m_isAvailable = true;
                else
                    throw new VSIServiceException(VSIServiceMessage.ID0321_PROFILE_NOT_AVAILABLE_3.create(m_Reference), null);

        } catch (VSIServiceException e) {
            // Under linkage 1, an active profile with at least one usable step is still available
            // despite a failure, unless the failure is recursion or a group without provider.
            // Example: 3 steps with 1 usable and a stored group error returns true.
            if ((e.getIDMessage().getBaseMsg() == VSIServiceMessage.ID0317_PROFILE_RECURSION)
              || (e.getIDMessage().getBaseMsg() == VSIServiceMessage.ID0318_NO_PROVIDER_IN_GROUP)
              || (m_ProfileLinkage != 1)
              || !(m_Available > 0 && m_Active))
                throw e;
            m_isAvailable = true;
        }
        return m_isAvailable;
    }

    /**
     * Method isAvailable
     *
     * @return (boolean)
     *
     * @throws VSIServiceException
     */
    public boolean isAvailable() throws VSIServiceException {
        return m_isAvailable;
    }

    /**
     * Method getName
     *
     * @return (String) profile name
     */
    public String getName() {
        return m_ProfileName;
    }

    /**
     * Method getParameter
     *
     * @param pname (String)
     *
     * @return (Parameter) parameter for provided name
     */
    public Parameter getParameter(String pname) {
        // Returns null when no parameter has that name.
        if (m_Parameters.containsKey(pname))
            return (Parameter)m_Parameters.get(pname);
            else
            return null;
    }

    /**
     * Method getParameters
     *
     * @return (Parameter[]) Array of configured Parameter
     */
    public Parameter[] getParameters() {
        // The array is ordered by parameter name because the map is a TreeMap.
        return (Parameter[])m_Parameters.values().toArray(new Parameter[0]);
    }

    /**
     * Method setParameter
     *
     * @param param (Parameter)
     *
     * @return (boolean)
     *
     * @throws VSIServiceException
     */
    public boolean setParameter(Parameter param) throws VSIServiceException {
        // Always returns true and replaces any parameter stored under the same name.
        String pname = param.getParameterName();
        m_Parameters.put(pname, param);
        return true;
    }

    /**
     * Method getProfileLinkCondition
     *
     * @return (int) linking condition
     */
    public int getProfileLinkCondition() {
        return m_ProfileLinkage;
    }

    /**
     * Method toString
     *
     * @return String (profile name)
     */
    public String toString() {
        return m_ProfileName;
    }

    /**
     * Method getReferenceProfile
     *
     * @return String with the name of the profile to be used
     */
    public String getReferenceProfile() {
        return m_Reference;
    }

    /**
     * Method useReferenceProfile
     *
     * @return boolean: if the reference profile should be used
     */
    public boolean useReferenceProfile() {
        return (m_Reference != null);
    }

    /**
     * Method getProfileSteps
     *
     * @return (String [][] Type, Name)
     */
    public String[][] getProfileSteps() {
        // Makes two passes, first counting non-null slots and then filling rows, so gaps from
        // addProfileStep are dropped. Example: slots [group A, null, profile B] give {"Group","A"}
        // and {"Profile","B"}.
        java.lang.String[][] ret = null;
        if ((m_ProfileSteps == null) || (m_ProfileSteps.size() == 0)) {
            ret = new String[0][0];
        } else {
            int i, c = 0, x = 0;
            ProfileStep itm = null;

            for (i = 0; i < m_ProfileSteps.size(); i++)
                if (m_ProfileSteps.get(i) != null) c++;
            ret = new String[c][2];
            for (i = 0; i < m_ProfileSteps.size(); i++) {
                itm = (ProfileStep)m_ProfileSteps.get(i);

                if (itm != null) {
                    ret[x][0] = (itm._type == 0) ? "Group" : "Profile";
                    ret[x][1] = itm._name;
                    x++;
                }
            }
        }
        return ret;
    }

    /**
     * Method getInstance
     *
     * @return (Instance)
     *
     * @throws VSIServiceException
     */
    public Instance getInstance() throws VSIServiceException {
        Instance[] inst    = null;
        Instance   vpinst  = null;

        if (!m_Active) {
            throw new VSIServiceException(VSIServiceMessage.ID0311_PROFILE_NOT_ACTIVE.create(m_ProfileName), null);
        }

        // Without a reference, a successful checkConsistency is required. With a reference, this
        // test is skipped and the referenced profile's own getInstance decides.
        if (!m_isAvailable && (m_Reference == null || m_Reference.length() == 0)) {
            if (m_Error != null)
                throw m_Error;
            else
                throw new VSIServiceException(VSIServiceMessage.ID0321_PROFILE_NOT_AVAILABLE_3.create(m_ProfileName), null);
        }
        if (m_Reference == null || m_Reference.length() <= 0) {
            if (m_ProfileSteps.size() == 0)
                throw new VSIServiceException(VSIServiceMessage.ID0319_NO_PROFILE_STEPS.create(m_ProfileName), null);
            // Get the Instance
            inst = new Instance[m_ProfileSteps.size()];
            ProfileStep itm       = null;
            VirusScanProfile vp        = null;
            VirusScanGroup   vg        = null;
            Instance         minst     = null;
            int              c         = 0;

            for (int i = 0; i < m_ProfileSteps.size(); i++) {
                itm = (ProfileStep)m_ProfileSteps.get(i);
                // Array positions match step indices. Steps not flagged available leave a null
                // entry instead of being skipped.
                if (!itm.isAvailable())
                    inst[i] = null;
                else {
                    try {
                        if (itm._type == 1) {
                            vp = (VirusScanProfile)m_Profile.get(itm._name);
                            minst = vp.getInstance();
                            inst[i] = minst;
                        } else {
                            vg = (VirusScanGroup)m_Group.get(itm._name);
                            minst = vg.getInstance();
                            inst[i] = minst;
                        }
                        c++;
                    } catch (VSIServiceException e) {
                        inst[i] = null;
                    }
                }
            }
            // At least one step must have produced an instance. Otherwise the stored group error,
            // or a generic one, is thrown.
            if (c == 0) {
                if (m_Error != null)
                    throw m_Error;
                else
                    throw new VSIServiceException(VSIServiceMessage.ID0321_PROFILE_NOT_AVAILABLE_3.create(m_ProfileName), null);
            }
        } else {
            inst = new Instance[1];
            // The referenced profile applies its own active and availability checks, and its
            // wrapped instance becomes the only entry.
            vpinst = ((VirusScanProfile)m_Profile.get(m_Reference)).getInstance();
            inst[0] = vpinst;
        }

        // The wrapper receives this profile, the per-step array including null slots, and the
        // parameter map.
        Instance vpi = new ProfileInstance(this, inst, m_Parameters);
        return vpi;
    }

    /**
     * Method returnInstance
     *
     * @param inst (Instance)
     */
    public void returnInstance(Instance inst) {
        // A null instance is ignored. A foreign instance type or a failed release is logged rather
        // than thrown, so callers can return instances without handling errors.
        if (inst == null)
            return;

        try {
            if (!(inst instanceof ProfileInstance))
                throw new VSIServiceException(VSIServiceMessage.ID0114_WRONG_INSTANCE_PASSED.create(), null);

            ((ProfileInstance)inst).releaseInstance();
        } catch (Exception e) {
            LOCATION.traceThrowableT(Severity.ERROR, "returnInstance()", e);
        }
    }

    /**
     * Returns the field itself, not a copy, so the steps seen here are the same ones that
     * addProfileStep changes.
     */
    private Vector getProfileStepList() {
        return m_ProfileSteps;
    }

    /**
     * Looks up a class by name and turns a missing class into a NoClassDefFoundError.
     */
    static Class loadClass(String s) {
        try {
            return Class.forName(s);
        } catch (ClassNotFoundException classnotfoundexception) {
            throw new NoClassDefFoundError(classnotfoundexception.getMessage());
        }
    }
}
