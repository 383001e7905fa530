package com.sap.security.usermanagement;

/**
 * Provider of users: read, create, change, delete and search users.
 */
public interface IUserFactory extends IConfigurable {

    /**
     * Throws when no user has the given ID.
     */
    public IUser getUser(String uniqueID) throws NoSuchUserException;

    /**
     * A single unknown ID makes the whole call throw NoSuchUserException.
     */
    public IUser[] getUsers(String[] uniqueIDs) throws NoSuchUserException;

    /** IDs of all users (String objects). */
    public ISearchResult getUniqueIDs();

    public IUserMaint newUser();

    public IUserMaint newUser(IUser copyFrom);

    /**
     * An invalid ID throws InvalidIDException; an ID in use throws UserAlreadyExistsException.
     */
    public IUserMaint newUser(String uniqueID) throws InvalidIDException, UserAlreadyExistsException;

    public IUserMaint newUser(String uniqueID, IUser copyFrom) throws InvalidIDException, UserAlreadyExistsException;

    public void deleteUser(String uniqueID) throws NoSuchUserException;

    /**
     * Commits several prepared users in one call.
     */
    public void commitUsers(IUserMaint[] users) throws UMException;

    public void rollbackUsers(IUserMaint[] users);

    /** Users (IUser objects) matching the filter. */
    public ISearchResult searchUsers(UserSearchFilter filter);
}
