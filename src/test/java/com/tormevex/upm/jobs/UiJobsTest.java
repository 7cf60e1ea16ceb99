/*
 * Pins, for each UI test class, how many tests the runner selects and runs under a product group,
 * and which tests fail. Most classes run under jira; installTab uses bitbucket, and auditLog runs
 * twice. assertOutcome starts a host for the group and sets the testGroup and baseurl system
 * properties. It then runs the class through TestGroupsRunner and clears both properties again, so
 * each call stands alone.
 */
package com.tormevex.upm.jobs;

import it.com.tormevex.upm.uitests.AuditLogTest;
import it.com.tormevex.upm.uitests.CompatibilityTabTest;
import it.com.tormevex.upm.uitests.InstallTabCarouselTest;
import it.com.tormevex.upm.uitests.InstallTabReadOnlyTest;
import it.com.tormevex.upm.uitests.InstallTabTest;
import it.com.tormevex.upm.uitests.InstallTabWithSearchTermTest;
import it.com.tormevex.upm.uitests.LongRunningTaskManagePageTest;
import it.com.tormevex.upm.uitests.MostRequestedFilterReadOnlyTest;
import it.com.tormevex.upm.uitests.MostRequestedFilterTest;
import it.com.tormevex.upm.uitests.OSGiTabTest;
import it.com.tormevex.upm.uitests.PurchasedAddonsTest;
import it.com.tormevex.upm.uitests.RegularUserMostRequestedFilterTest;
import it.com.tormevex.upm.uitests.RegularUserSettingsDialogTest;
import it.com.tormevex.upm.uitests.RoleBasedPricingTest;

import org.junit.Test;

import static com.tormevex.upm.jobs.Jobs.assertOutcome;

/**
 * The jobs that drive the plugin manager's pages in a browser.
 */
public class UiJobsTest
{
    /**
     * Each product links an entry's author to its own profile page.
     */
    @Test
    public void auditLog() throws Exception
    {
        // refapp is also the group the runner falls back to when testGroup is unset, but here it
        // is set explicitly.
        assertOutcome(AuditLogTest.class, "refapp", 15);
        // The counts differ by one because TestGroupsRunner drops methods whose @TestGroups does
        // not select the group, and one more test is selected under refapp than under jira.
        assertOutcome(AuditLogTest.class, "jira", 14);
    }

    @Test
    public void osgiTab() throws Exception
    {
        // With no names listed, all 3 tests must pass.
        assertOutcome(OSGiTabTest.class, "jira", 3);
    }

    @Test
    public void installTabCarousel() throws Exception
    {
        // 12 tests run and none may fail.
        assertOutcome(InstallTabCarouselTest.class, "jira", 12);
    }

    @Test
    public void installTabReadOnly() throws Exception
    {
        assertOutcome(InstallTabReadOnlyTest.class, "jira", 12);
    }

    /**
     * The tests that post a licence back from the licence service, or set one, stop at the
     * refusal.
     */
    @Test
    public void installTab() throws Exception
    {
        // This class runs under bitbucket: 18 tests run, the 6 named must fail on a licence
        // message, and the other 12 must pass.
        assertOutcome(InstallTabTest.class, "bitbucket", 18, "assertThatConfirmingBuyOnMACPostsBackLicense",
            "confirmingTryInstallsTrialLicense", "clickingTryInstallsTrialLicenseImmediatelyIfAlreadyLoggedIn",
            "trialingAnAlreadyInstalledAddonShowAPrimaryBuyNowButton", "pluginWithNearlyExpiredDeveloperMarketplaceLicenseHasRenewContactButton",
            "trialingAnAddonShowsAPrimaryBuyNowButtonAndSecondaryManageButton");
    }

    @Test
    public void installTabWithSearchTerm() throws Exception
    {
        assertOutcome(InstallTabWithSearchTermTest.class, "jira", 4);
    }

    @Test
    public void mostRequestedFilterReadOnly() throws Exception
    {
        assertOutcome(MostRequestedFilterReadOnlyTest.class, "jira", 15);
    }

    @Test
    public void mostRequestedFilter() throws Exception
    {
        // Only listed names may fail, so any failure here fails the job, whatever its message.
        assertOutcome(MostRequestedFilterTest.class, "jira", 6);
    }

    @Test
    public void nonSysadminMostRequestedFilter() throws Exception
    {
        assertOutcome(RegularUserMostRequestedFilterTest.class, "jira", 13);
    }

    @Test
    public void regularUserSettingsDialog() throws Exception
    {
        assertOutcome(RegularUserSettingsDialogTest.class, "jira", 2);
    }

    @Test
    public void longRunningTaskManagePage() throws Exception
    {
        assertOutcome(LongRunningTaskManagePageTest.class, "jira", 7);
    }

    /**
     * The tests that set the plugin's licence, or post one back from the licence service, stop at
     * the refusal.
     */
    @Test
    public void roleBasedPricing() throws Exception
    {
        // Of 14 tests, the 10 named must fail on a licence message and the other 4 must pass.
        assertOutcome(RoleBasedPricingTest.class, "jira", 14, "rbpDialogHidesEvaluationMessageWhenAddonIsTrialed",
            "rbpDialogShowsUpgradeMessageWhenUpgradeIsAvailable", "clickingStartTrialInRbpDialogStartsEvaluation",
            "pluginDetailShowsRbpTrialExpiringMessageIfRbpAddonEvalIsNearlyExpired", "clickingRbpPricingDetailsLinkDisplaysRbpPricingDialog",
            "pluginDetailDoesNotShowsRbpTrialExpiringMessageIfRbpAddonEvalIsNotNearlyExpired", "roleBasedPluginWithNoUsersSaysUsageCount",
            "roleBasedPluginWithUsersSaysUsageCount", "roleBasedPluginWithEvalLicenseDoesNotSayUsageCount", "roleBasedPluginWith0AgentsSaysPluralRoleName");
    }

    @Test
    public void compatibilityTab() throws Exception
    {
        assertOutcome(CompatibilityTabTest.class, "jira", 10);
    }

    /**
     * The class's setup sets a host licence, which is refused, so none of its tests runs.
     */
    @Test
    public void purchasedAddons() throws Exception
    {
        // The failure comes from class setup, so it has no method name and is keyed by the class
        // name, and 0 tests count as run.
        assertOutcome(PurchasedAddonsTest.class, "jira", 0, PurchasedAddonsTest.class.getName());
    }
}
