/*
 * Builds Hamcrest matchers on the application REST representations by combining allOf and
 * hasProperty, which reads each named property through its getter by reflection, so a renamed
 * getter fails only when the matcher runs.
 */
package com.atlassian.upm.test.application;

import com.atlassian.upm.application.rest.representations.ApplicationLicenseRepresentation;
import com.atlassian.upm.application.rest.representations.ApplicationLicenseUpdateResultRepresentation.ValidationRepresentation;
import com.atlassian.upm.application.rest.representations.ApplicationPluginRepresentation;
import com.atlassian.upm.application.rest.representations.ApplicationPluginRepresentation.ApplicationPluginType;
import com.atlassian.upm.application.rest.representations.ApplicationRepresentation;

import org.hamcrest.Matcher;

import static org.hamcrest.Matchers.allOf;
import static org.hamcrest.Matchers.containsInAnyOrder;
import static org.hamcrest.Matchers.containsString;
import static org.hamcrest.Matchers.empty;
import static org.hamcrest.Matchers.equalTo;
import static org.hamcrest.Matchers.hasItem;
import static org.hamcrest.Matchers.hasProperty;
import static org.hamcrest.Matchers.nullValue;

/**
 * Matchers on the application representations.
 */
public final class ApplicationMatchers
{
    private ApplicationMatchers()
    {
    }

    public static Matcher<ApplicationLicenseRepresentation> licensedApplication(String rawLicense)
    {
        // Both must hold, and the raw license is compared exactly, line breaks included.
        return allOf(hasProperty("licensed", equalTo(true)), hasProperty("rawLicense", equalTo(rawLicense)));
    }

    public static Matcher<ApplicationLicenseRepresentation> unlicensedApplication()
    {
        // An unlicensed application must report no raw license: nullValue fails on any string.
        return allOf(hasProperty("licensed", equalTo(false)), hasProperty("rawLicense", nullValue()));
    }

    /**
     * @param maximumUserCount -1 for any number of users
     */
    public static Matcher<ApplicationRepresentation.AccessDetails> licensedApplicationAccess(int activeUserCount, int maximumUserCount)
    {
        return allOf(hasProperty("activeUserCount", equalTo(activeUserCount)), hasProperty("maximumUserCount", equalTo(maximumUserCount)));
    }

    public static Matcher<ApplicationRepresentation.AccessDetails> unlicensedApplicationAccess()
    {
        // Unlicensed access means zero active users and a null maximum; the -1 that a licensed
        // application uses for any number fails here.
        return allOf(hasProperty("activeUserCount", equalTo(0)), hasProperty("maximumUserCount", nullValue()));
    }

    @SafeVarargs
    public static Matcher<ApplicationRepresentation> applicationWithPlugins(Matcher<? super ApplicationPluginRepresentation>... plugins)
    {
        // Each matcher must match a different plugin and the counts must agree, so an extra or
        // missing plugin fails.
        return hasProperty("plugins", containsInAnyOrder(plugins));
    }

    public static Matcher<ApplicationRepresentation> applicationWithoutPlugins()
    {
        return hasProperty("plugins", empty());
    }

    public static Matcher<ApplicationPluginRepresentation> appPlugin(ApplicationPluginType type, String key)
    {
        // A plugin is identified by its type and key together; one with the right key but another
        // type fails.
        return allOf(hasProperty("type", equalTo(type)), hasProperty("key", equalTo(key)));
    }

    public static Matcher<ValidationRepresentation> hasErrorContainingText(String text)
    {
        // Passes when at least one error's message contains the text, case-sensitively; other
        // errors may also be present.
        return hasProperty("errors", hasItem(hasProperty("message", containsString(text))));
    }
}
