package com.sap.security.saml2.cfg.storage;

/**
 * This class contains all information about a change action.
 * <p />
 * Currently the
 * following information are available: <br/>
 * <ul>
 * <li />path of the configuration
 * <li />action
 * <li />details, if the configuration is complex and also some contained
 * sub-configuration were changes
 * <ul/>
 */
public class CfgChangeEvent {

    /* +++++++++++ action ids +++++++++ */

    /**
     * flag for action "configuration is modified".
     */
    public static final int ACTION_MODIFIED = 0;

    /**
     * flag for action "configuration is created".
     */
    public static final int ACTION_CREATED = 1;

    /**
     * flag for action "configuration is deleted".
     */
    public static final int ACTION_DELETED = 2;

    /* ++++++++++++ all members are private ++++++++++++ */

    private String path;

    /**
     * Expected to be one of the ACTION_* constants; toString tolerates any other value.
     */
    private int action;

    /**
     * May be null when there are no details; the array is stored and returned as given, not
     * copied.
     */
    private CfgChangeEvent[] detailedChangeEvents;

    /**
     * Constructor with all information about the change event.
     * 
     * @param path
     *            path of the changed configuration
     * @param action
     *            action
     * @param detailedChangeEvents
     *            details
     */
    public CfgChangeEvent(String path, int action, CfgChangeEvent[] detailedChangeEvents) {
        this.path = path;
        this.action = action;
        this.detailedChangeEvents = detailedChangeEvents;
    }

    /**
     * Current action flag.
     * @return current action
     */
    public int getAction() {
        return action;
    }

    /**
     * CfgChangeEvent array with details
     * @return array with details
     */
    public CfgChangeEvent[] getDetailedChangeEvents() {
        return detailedChangeEvents;
    }

    /**
     * path of the changed configuration
     * @return path of changes
     */
    public String getPath() {
        return path;
    }

    /**
     * Returns the textual representation of a cfg change event with format
     * "Configuration [cfg_path_name] was [action_name]".
     * <p>
     * For example, "Configuration /types/keystores was created"
     */
    @Override
    public String toString() {
        // Any action value outside the three constants falls through to this text instead of
        // failing.
        String actionStr = "undefined action occurred";
        if (action == ACTION_CREATED) {
            actionStr = "created";
        } else if (action == ACTION_DELETED) {
            actionStr = "deleted";
        } else if (action == ACTION_MODIFIED) {
            actionStr = "modified";
        }

        // The extra 30 chars cover the fixed words plus the longest action word; a null path
        // throws here.
        StringBuilder builder = new StringBuilder(path.length() + 30);
        builder.append("Configuration ").append(path).append(" was ").append(actionStr);

        return builder.toString();
    }

}
