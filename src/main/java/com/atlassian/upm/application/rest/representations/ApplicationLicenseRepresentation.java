package com.atlassian.upm.application.rest.representations;

/**
 * An application's licence, as the host's REST API represents it.
 */
public class ApplicationLicenseRepresentation
{
    private boolean licensed;
    private String rawLicense;

    public boolean isLicensed()
    {
        return licensed;
    }

    public String getRawLicense()
    {
        return rawLicense;
    }
}
