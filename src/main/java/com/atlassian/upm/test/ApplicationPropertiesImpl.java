package com.atlassian.upm.test;

import com.atlassian.sal.api.ApplicationProperties;

/**
 * The host's properties as the suite sees them from outside: its base URL comes from the
 * {@code baseurl} system property, read on each call, and defaults to the host stand-in's port on
 * this machine.
 */
public final class ApplicationPropertiesImpl implements ApplicationProperties
{
    private static final ApplicationProperties STANDARD = new ApplicationPropertiesImpl();

    private ApplicationPropertiesImpl()
    {
    }

    public static ApplicationProperties getStandardApplicationProperties()
    {
        return STANDARD;
    }

    @Override
    public String getBaseUrl()
    {
        return System.getProperty("baseurl", "http://localhost:2990").replaceAll("/+$", "");
    }
}
