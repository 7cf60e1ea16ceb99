package com.atlassian.upm.rest.representations;

import com.atlassian.upm.api.license.entity.LicenseError;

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
}
