package com.atlassian.upm.application.rest.representations;

/**
 * One of an application's plugins, as the host's REST API represents it.
 */
public class ApplicationPluginRepresentation
{
    private String key;
    private ApplicationPluginType type;

    public String getKey()
    {
        return key;
    }

    public ApplicationPluginType getType()
    {
        return type;
    }

    public enum ApplicationPluginType
    {
        PRIMARY,
        APPLICATION,
        UTILITY
    }
}
