package com.atlassian.upm.rest.representations;

import java.util.List;

/**
 * The installed plugins, as the host's REST API represents them.
 */
public class InstalledMarketplacePluginCollectionRepresentation
{
    private List<InstalledMarketplacePluginRepresentation> plugins;

    public List<InstalledMarketplacePluginRepresentation> getPlugins()
    {
        return plugins;
    }
}
