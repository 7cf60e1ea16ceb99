package com.atlassian.upm.rest.representations;

import java.net.URI;
import java.util.Map;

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
    private PluginPrimaryActionRepresentation primaryAction;
    private boolean dataCenterCompatible;
    private boolean statusDataCenterCompatible;
    private Map<String, URI> links;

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

    /**
     * What the plugin manager most wants done with the plugin; null when nothing.
     */
    public PluginPrimaryActionRepresentation getPrimaryAction()
    {
        return primaryAction;
    }

    public boolean isDataCenterCompatible()
    {
        return dataCenterCompatible;
    }

    public boolean isStatusDataCenterCompatible()
    {
        return statusDataCenterCompatible;
    }

    public Map<String, URI> getLinks()
    {
        return links;
    }

    public static class PluginPrimaryActionRepresentation
    {
        private String name;

        public String getName()
        {
            return name;
        }
    }
}
