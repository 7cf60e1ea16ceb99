/*
 * Pins how many tests each of five REST and self-update integration classes runs under the jira
 * group, and which of them fail. assertOutcome compares the failed method names with the names
 * given as sets, so their order does not matter. Each failure's trace must mention an invalid
 * licence or missing licence text.
 */
package com.tormevex.upm.jobs;

import it.com.tormevex.upm.integrationtests.SelfUpdateIntegrationTest;
import it.com.tormevex.upm.integrationtests.rest.resources.IncompatibleDataCenterInstalledMarketplacePluginCollectionResourceIntegrationTest;
import it.com.tormevex.upm.integrationtests.rest.resources.IncompatibleInstalledMarketplacePluginCollectionResourceIntegrationTest;
import it.com.tormevex.upm.integrationtests.rest.resources.InstalledPluginResourceIntegrationTest;
import it.com.tormevex.upm.integrationtests.rest.resources.OsgiBundlesResourceIntegrationTest;

import org.junit.Test;

import static com.tormevex.upm.jobs.Jobs.assertOutcome;

/**
 * The jobs that check the plugin manager's own REST resources.
 */
public class RestJobsTest
{
    @Test
    public void osgiBundlesResource() throws Exception
    {
        assertOutcome(OsgiBundlesResourceIntegrationTest.class, "jira", 2);
    }

    @Test
    public void selfUpdate() throws Exception
    {
        // 3 tests run; only the listener test fails, on the licence, and the other 2 must pass.
        assertOutcome(SelfUpdateIntegrationTest.class, "jira", 3, "licenseEventListenerStillWorksAfterSelfUpdate");
    }

    @Test
    public void installedPluginResource() throws Exception
    {
        // 16 tests run and 11 names follow, so the 5 tests not named must pass.
        assertOutcome(InstalledPluginResourceIntegrationTest.class, "jira", 16,
            "pluginRepHasLicenseIfLicensed", "pluginLicenseStatusIsValid", "pluginLicenseIsEvaluation",
            "pluginLicenseStatusIsExpired", "pluginLicenseStatusIsUserMismatchError", "pluginLicenseHasSingleUserCount",
            "pluginLicenseHasMultipleUserCount", "pluginLicenseHasUnlimitedUserCount",
            "pluginLicenseHasJiraSpecificExpiryDateFormat", "pluginLicenseIsEditableForSysadmin",
            "pluginLicenseIsEditableForRegularAdmin");
    }

    @Test
    public void incompatibleInstalledMarketplacePluginCollectionResource() throws Exception
    {
        // No failure is allowed here, though all 8 tests still count toward the run.
        assertOutcome(IncompatibleInstalledMarketplacePluginCollectionResourceIntegrationTest.class, "jira", 8);
    }

    @Test
    public void incompatibleDataCenterInstalledMarketplacePluginCollectionResource() throws Exception
    {
        assertOutcome(IncompatibleDataCenterInstalledMarketplacePluginCollectionResourceIntegrationTest.class, "jira", 7);
    }
}
