/*
 * Checks how the license of the LICENSE_CHECKER test plugin is reported after a role-based pricing
 * license is set on it. A class rule sets that license once, and each test then reads the same
 * stored license through getPluginLicense and asserts one field. Several tests are split by
 * product with TestGroups, so Bamboo runs get their own expected error and unit labels while other
 * products run the user-based variants.
 */
package it.com.tormevex.upm.integrationtests.license;

import com.atlassian.integrationtesting.runner.TestGroups;
import com.atlassian.upm.api.license.entity.LicenseError;
import com.atlassian.upm.test.RestTester;
import com.atlassian.upm.test.TestPlugins;
import com.atlassian.upm.test.UpmResourceTestBase;
import com.atlassian.upm.test.rule.TestRules;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TestRule;

import static org.hamcrest.MatcherAssert.assertThat;
import static org.hamcrest.Matchers.equalTo;
import static org.hamcrest.Matchers.is;
import static org.hamcrest.Matchers.nullValue;

public class RoleBasedPricingLicenseInAllProductsIntegrationTest extends UpmResourceTestBase {
    /**
     * As a JUnit class rule this wraps the whole class rather than each test, so every test sees
     * the license set here and none of them changes it.
     */
    @ClassRule
    public static TestRule installRbpLicenseIntoUserTieredAddon =
            TestRules.setupRule(asSysadmin, new RestTester.UnsafeTestTask() {
                @Override
                public void run(RestTester.StateChangingOperations ops) throws Exception {
                    // The encoded license text is passed through as is; the test does not parse
                    // it.
                    ops.setLicense(TestPlugins.LICENSE_CHECKER,
                            "AAABGA0ODAoPeNplj01PwkAQhu/7KzbxZlLSFhQk2QNfAlGhgUUNt6EOsHE72+xHlX9PBUmIHt958\n" +
                            "j4zcyP3gT/ihqcxT9rdu2Y3bfJsKeuctFipw06Ra9w2ZqHYoJ1v+1BsjFlgYTz2dkjeiZgN0eVWl\n" +
                            "V4ZEhKd51rlSA751lh+dvAPrFCbEq1jF9fK1amuDyzCT3cIHkWaJK0oTqK0w0YV6HAiYgva4dU5F\n" +
                            "IqF0TgwgbxIrwDkXlUovA3IXkCRRwLKcfRdKns4Lcg67ft4wuZ2B6TcWd/zGpxTQGyJtkI7HYr++\n" +
                            "EFG76vXVvS0Xk+ifpy8sefzWzVd0SeZL7pM/ut/gTyUOIMChRwt5XQ2Zlmw+R4c/v31CMx5hFwwL\n" +
                            "QIVAIVXcu1qhwgyGZP0cW100Ezdcsk1AhQ4ewStwSjY29lkJAj0rPuIoOHF7Q==X02ea"
                    );
                }
            });

    @Test
    public void pvaUserTieredAddonReturnsUserMismatchErrorWithRbpLicense() throws Exception {
        // Expects a maximum user count of zero for this license on the user-tiered plugin.
        assertThat(asSysadmin.tester.getPluginLicense(TestPlugins.LICENSE_CHECKER).getMaximumNumberOfUsers(),
                is(equalTo(0)));
    }

    @Test
    @TestGroups(excludes = "bamboo*", reason = "Bamboo reports EDITION_MISMATCH instead of USER_MISMATCH")
    public void pvaUserTieredAddonReturnsZeroAllowedUsersWithRbpLicense() throws Exception {
        // Outside Bamboo the license is expected to be flagged with USER_MISMATCH; the next test
        // covers Bamboo.
        assertThat(asSysadmin.tester.getPluginLicense(TestPlugins.LICENSE_CHECKER).getError(),
                is(equalTo(LicenseError.USER_MISMATCH)));
    }

    @Test
    @TestGroups(value = "bamboo*", reason = "Bamboo reports EDITION_MISMATCH instead of USER_MISMATCH")
    public void pvaUserTieredAddonReturnsZeroAllowedEditionsWithRbpLicense() throws Exception {
        // Bamboo-only counterpart of the check above, expecting EDITION_MISMATCH instead.
        assertThat(asSysadmin.tester.getPluginLicense(TestPlugins.LICENSE_CHECKER).getError(),
                is(equalTo(LicenseError.EDITION_MISMATCH)));
    }

    @Test
    public void pvaUserTieredAddonDoesNotReturnCurrentRoleCountWithRbpLicense() throws Exception {
        // No current role count is reported, so the field is null rather than zero.
        assertThat(asSysadmin.tester.getPluginLicense(TestPlugins.LICENSE_CHECKER).getCurrentRoleCount(),
                is(nullValue()));
    }

    @Test
    public void pvaUserTieredAddonDoesNotReturnRoleManagementUriWithRbpLicense() throws Exception {
        // Likewise, no role management URI is given for this license.
        assertThat(asSysadmin.tester.getPluginLicense(TestPlugins.LICENSE_CHECKER).getRoleManagementUri(),
                is(nullValue()));
    }

    @Test
    @TestGroups(excludes = "bamboo*", reason = "Bamboo uses remote agents")
    public void pvaUserTieredAddonHasSingularI18nUserTypeEvenWithRbpLicense() throws Exception {
        // The unit label stays the user label, singular here and plural below, despite the
        // role-based license.
        assertThat(asSysadmin.tester.getPluginLicense(TestPlugins.LICENSE_CHECKER).getTypeI18nSingular(),
                is(equalTo("user")));
    }

    @Test
    @TestGroups(excludes = "bamboo*", reason = "Bamboo uses remote agents")
    public void pvaUserTieredAddonHasPluralI18nUserTypeEvenWithRbpLicense() throws Exception {
        assertThat(asSysadmin.tester.getPluginLicense(TestPlugins.LICENSE_CHECKER).getTypeI18nPlural(),
                is(equalTo("users")));
    }

    @Test
    @TestGroups(value = "bamboo*", reason = "Bamboo uses remote agents")
    public void pvaRemoteAgentTieredAddonHasSingularI18nRemoteAgentTypeEvenWithRbpLicense() throws Exception {
        // On Bamboo the same labels read remote agent and remote agents instead.
        assertThat(asSysadmin.tester.getPluginLicense(TestPlugins.LICENSE_CHECKER).getTypeI18nSingular(),
                is(equalTo("remote agent")));
    }

    @Test
    @TestGroups(value = "bamboo*", reason = "Bamboo uses remote agents")
    public void pvaRemoteAgentTieredAddonHasPluralI18nRemoteAgentTypeEvenWithRbpLicense() throws Exception {
        assertThat(asSysadmin.tester.getPluginLicense(TestPlugins.LICENSE_CHECKER).getTypeI18nPlural(),
                is(equalTo("remote agents")));
    }
}
