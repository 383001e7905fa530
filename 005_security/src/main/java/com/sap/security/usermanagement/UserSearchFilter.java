/*
 * Plain holder of user search criteria, with eighteen String fields that are all null after
 * construction. Five criteria, uniqueID, firstName, lastName, companyId and department, can be set
 * through this class; the other thirteen are only read. Setters store values exactly as given.
 */
package com.sap.security.usermanagement;

/**
 * Search criteria for users. A criterion that is not set is <code>null</code> and not used;
 * values may contain the wildcard '*'.
 */
public class UserSearchFilter {

    private String uniqueID;
    private String displayName;
    private String title;
    private String firstName;
    private String lastName;
    private String companyId;
    private String department;
    private String jobTitle;
    private String street;
    private String city;
    private String zip;
    private String state;
    private String country;
    private String telephone;
    private String cellPhone;
    private String fax;
    private String email;
    private String currency;

    /**
     * A fresh filter has all eighteen criteria null.
     */
    public UserSearchFilter() {
    }

    /**
     * Stored as given, with no trimming, case change or wildcard check, so a value such as A*
     * reaches the search unchanged.
     */
    public void setUniqueID(String uniqueID) { this.uniqueID = uniqueID; }

    public String getUniqueID() { return uniqueID; }

    public void setFirstName(String firstName) { this.firstName = firstName; }

    public String getFirstName() { return firstName; }

    public void setLastName(String lastName) { this.lastName = lastName; }

    public String getLastName() { return lastName; }

    public void setCompanyId(String companyId) { this.companyId = companyId; }

    public String getCompanyId() { return companyId; }

    public void setDepartment(String department) { this.department = department; }

    public String getDepartment() { return department; }

    public String getDisplayName() { return displayName; }

    public String getTitle() { return title; }

    public String getJobTitle() { return jobTitle; }

    public String getStreet() { return street; }

    public String getCity() { return city; }

    public String getZip() { return zip; }

    public String getState() { return state; }

    public String getCountry() { return country; }

    public String getTelephone() { return telephone; }

    public String getCellPhone() { return cellPhone; }

    public String getFax() { return fax; }

    public String getEmail() { return email; }

    public String getCurrency() { return currency; }

    /**
     * Shows only the five settable criteria. A filter with only firstName set to A* gives
     * UserSearchFilter[uniqueID=null, firstName=A*, lastName=null, companyId=null,
     * department=null].
     */
    public String toString() {
        return "UserSearchFilter[uniqueID=" + uniqueID + ", firstName=" + firstName + ", lastName=" + lastName
            + ", companyId=" + companyId + ", department=" + department + "]";
    }
}
