package com.atlassian.upm.rest.representations;

import com.atlassian.upm.api.license.entity.LicenseError;

import java.net.URI;

/**
 * A plugin's licence, as the host's REST API represents it.
 */
public class PluginLicenseRepresentation
{
    private String rawLicense;
    private boolean valid;
    private boolean evaluation;
    private LicenseError error;
    private Integer maximumNumberOfUsers;
    private String expiryDateString;
    private Integer currentRoleCount;
    private URI roleManagementUri;
    private String typeI18nSingular;
    private String typeI18nPlural;

    public String getRawLicense()
    {
        return rawLicense;
    }

    public boolean isValid()
    {
        return valid;
    }

    public boolean isEvaluation()
    {
        return evaluation;
    }

    public LicenseError getError()
    {
        return error;
    }

    /**
     * Null when the licence allows any number of users.
     */
    public Integer getMaximumNumberOfUsers()
    {
        return maximumNumberOfUsers;
    }

    public String getExpiryDateString()
    {
        return expiryDateString;
    }

    /**
     * How many users hold the role a role-based licence counts; null for other licences.
     */
    public Integer getCurrentRoleCount()
    {
        return currentRoleCount;
    }

    public URI getRoleManagementUri()
    {
        return roleManagementUri;
    }

    /**
     * What the licence counts, such as "user".
     */
    public String getTypeI18nSingular()
    {
        return typeI18nSingular;
    }

    public String getTypeI18nPlural()
    {
        return typeI18nPlural;
    }
}
