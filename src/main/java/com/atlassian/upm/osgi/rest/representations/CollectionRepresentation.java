package com.atlassian.upm.osgi.rest.representations;

import java.util.List;

/**
 * A collection of OSGi representations, as the host's REST API returns it.
 */
public class CollectionRepresentation<T>
{
    private List<T> entries;

    public List<T> getEntries()
    {
        return entries;
    }
}
