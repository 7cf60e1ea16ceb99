/*
 * Stub: a small working replacement of the maker's application API; only the members the suite
 * calls. The key of an application in the host.
 */
package com.atlassian.application.api;

import static java.util.Objects.requireNonNull;

public final class ApplicationKey
{
    private final String key;

    private ApplicationKey(String key)
    {
        this.key = requireNonNull(key);
    }

    public static ApplicationKey valueOf(String key)
    {
        return new ApplicationKey(key);
    }

    @Override
    public boolean equals(Object other)
    {
        return other instanceof ApplicationKey && ((ApplicationKey) other).key.equals(key);
    }

    @Override
    public int hashCode()
    {
        return key.hashCode();
    }

    @Override
    public String toString()
    {
        return key;
    }
}
