package com.atlassian.upm.rest.representations;

import java.net.URI;

/**
 * An installed plugin with what the marketplace and the plugin's licence say of it, as the host's
 * REST API represents it.
 */
public class InstalledMarketplacePluginRepresentation
{
    private String key;
    private URI postInstallUrl;
    private URI postUpdateUrl;
    private PluginLicenseRepresentation licenseDetails;
    private boolean licenseReadOnly;

    public String getKey()
    {
        return key;
    }

    public URI getPostInstallUrl()
    {
        return postInstallUrl;
    }

    public URI getPostUpdateUrl()
    {
        return postUpdateUrl;
    }

    /**
     * Null when the plugin has no licence.
     */
    public PluginLicenseRepresentation getLicenseDetails()
    {
        return licenseDetails;
    }

    public boolean isLicenseReadOnly()
    {
        return licenseReadOnly;
    }
}
