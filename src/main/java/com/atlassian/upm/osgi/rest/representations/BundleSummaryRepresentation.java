package com.atlassian.upm.osgi.rest.representations;

/**
 * An OSGi bundle, as the host's REST API summarises it.
 */
public class BundleSummaryRepresentation
{
    private String name;

    public String getName()
    {
        return name;
    }
}
