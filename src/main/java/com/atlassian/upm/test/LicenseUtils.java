/*
 * Gives a Hamcrest matcher that compares licence texts after stripping all whitespace from both,
 * so a licence wrapped or indented differently still matches.
 */
package com.atlassian.upm.test;

import org.hamcrest.Matcher;
import org.hamcrest.TypeSafeMatcher;
import org.hamcrest.Description;

public final class LicenseUtils
{
    private LicenseUtils()
    {
    }

    /**
     * Matches the licence text as stored, whatever line breaks and spaces it was given with.
     */
    public static Matcher<String> equalsLicense(String license)
    {
        return new TypeSafeMatcher<String>()
        {
            @Override
            protected boolean matchesSafely(String actual)
            {
                return withoutWhitespace(actual).equals(withoutWhitespace(license));
            }

            @Override
            public void describeTo(Description description)
            {
                description.appendText("the licence ").appendValue(license);
            }
        };
    }

    private static String withoutWhitespace(String license)
    {
        // The regex \s covers spaces, tabs and line breaks, so "AB C" followed by a newline and
        // "D" becomes "ABCD".
        return license.replaceAll("\\s", "");
    }
}
