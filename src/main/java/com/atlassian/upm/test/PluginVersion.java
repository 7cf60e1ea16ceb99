package com.atlassian.upm.test;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class PluginVersion
{
    private static final Pattern NUMBERS = Pattern.compile("^(?:\\d+\\.)*(\\d+)");

    private PluginVersion()
    {
    }

    /**
     * The version with the last of its leading dotted numbers raised by one, and any qualifier
     * kept: 1.0 gives 1.1, 6.0.9-SNAPSHOT gives 6.0.10-SNAPSHOT.
     */
    public static String bumpVersion(String version)
    {
        Matcher numbers = NUMBERS.matcher(version);
        if (!numbers.find())
        {
            throw new IllegalArgumentException("Not a version: " + version);
        }
        return version.substring(0, numbers.start(1)) + (Long.parseLong(numbers.group(1)) + 1) + version.substring(numbers.end(1));
    }
}
