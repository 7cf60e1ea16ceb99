package com.atlassian.upm.osgi.rest.representations;

/**
 * An OSGi bundle, as the host's REST API summarises it.
 */
public class BundleSummaryRepresentation
{
    private long id;
    private String symbolicName;
    private String name;

    public long getId()
    {
        return id;
    }

    public String getSymbolicName()
    {
        return symbolicName;
    }

    public String getName()
    {
        return name;
    }
}
