/*
 * Checks that equalsLicense ignores line breaks on either side, yet a single changed character
 * still fails the match.
 */
package com.atlassian.upm.test;

import org.junit.Test;

import static com.atlassian.upm.test.LicenseUtils.equalsLicense;
import static org.hamcrest.MatcherAssert.assertThat;
import static org.hamcrest.Matchers.not;

public class LicenseUtilsTest
{
    @Test
    public void licencesMatchWhateverTheirLineBreaksButNotOtherText()
    {
        assertThat("AAAB\nCDE\n", equalsLicense("AAABCDE"));
        assertThat("AAABCDF", not(equalsLicense("AAAB\nCDE")));
    }
}
