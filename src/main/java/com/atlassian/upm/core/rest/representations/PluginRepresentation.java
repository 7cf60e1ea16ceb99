package com.atlassian.upm.core.rest.representations;

import java.net.URI;
import java.util.Map;

/**
 * A plugin, as the host's REST API represents it.
 */
public class PluginRepresentation
{
    private String version;
    private boolean enabled;
    private Map<String, URI> links;

    public String getVersion()
    {
        return version;
    }

    public boolean isEnabled()
    {
        return enabled;
    }

    public URI getSelfLink()
    {
        return links.get("self");
    }
}
