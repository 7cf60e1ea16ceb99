/*
 * UI tests that drive the plugin manager page to check how a role-based licensed test plugin shows
 * its pricing dialog, its trial flow and its license status text. A class rule installs the
 * role-based test plugin once, and a per-test rule prepares the shared testPage before each test.
 * Most tests first set a license or add users through the sysadmin REST operations. They then walk
 * from the plugin row to its details, and often on to a dialog, and assert on the rendered text. A
 * polling helper holds UI checks back until the server's license representation reports the
 * expected role count.
 */
package it.com.tormevex.upm.uitests;

import com.atlassian.integrationtesting.runner.TestGroups;
import com.atlassian.pageobjects.elements.query.AbstractTimedCondition;
import com.atlassian.pageobjects.elements.query.Poller;
import com.atlassian.upm.pageobjects.FakeMacAddonLicensePage;
import com.atlassian.upm.pageobjects.InstalledPluginDetails;
import com.atlassian.upm.pageobjects.ManageExistingCategory;
import com.atlassian.upm.pageobjects.PluginLicenseDetails;
import com.atlassian.upm.pageobjects.PluginManager;
import com.atlassian.upm.pageobjects.RoleBasedPricingDialog;
import com.atlassian.upm.rest.representations.PluginLicenseRepresentation;
import com.atlassian.upm.test.PageState;
import com.atlassian.upm.test.RestTester.StateChangingOperations;
import com.atlassian.upm.test.RestTester.UnsafeTestTask;
import com.atlassian.upm.test.UpmUiTestBase;

import org.junit.ClassRule;
import org.junit.Ignore;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;

import static com.atlassian.upm.test.PageState.pageState;
import static com.atlassian.upm.test.TestPlugins.BUNDLED_RBP;
import static com.atlassian.upm.test.TestPlugins.LICENSE_CHECKER_ROLE_BASED;
import static com.atlassian.upm.test.rule.TestRules.pageStateRule;
import static com.atlassian.upm.test.rule.TestRules.setupRule;
import static org.hamcrest.MatcherAssert.assertThat;
import static org.hamcrest.Matchers.allOf;
import static org.hamcrest.Matchers.containsString;
import static org.hamcrest.Matchers.equalTo;
import static org.hamcrest.Matchers.is;
import static org.hamcrest.Matchers.not;
import static org.hamcrest.Matchers.startsWith;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * UI tests that cover role-based pricing.
 */
public class RoleBasedPricingTest extends UpmUiTestBase {

    /**
     * Shared by every test and by the per-test rule. It is static because the rules and tests all
     * reach the same page state through it. It is opened with the ManageExistingCategory parameter
     * so the listed plugins come from that category.
     */
    private static PageState<PluginManager> testPage =
            pageState(PluginManager.class).withPageParams(ManageExistingCategory.PAID_VIA_ATLASSIAN);

    /**
     * Runs once for the whole class as sysadmin, before any test. A JUnit ClassRule must be a
     * public static field. Only the role-based license checker plugin is installed here;
     * BUNDLED_RBP is not installed by this rule.
     */
    @ClassRule
    public static TestRule setupPlugins = setupRule(asSysadmin, new UnsafeTestTask() {
        @Override
        public void run(StateChangingOperations ops) throws Exception {
            // Installs the plugin and verifies the install in one step, so every later lookup of
            // LICENSE_CHECKER_ROLE_BASED on the page has a row to find.
            ops.installPluginsAndVerify(LICENSE_CHECKER_ROLE_BASED);
        }
    });

    /**
     * Applied around each test method and built from testPage, so each test can call
     * testPage.getPage() without setting up the page itself.
     */
    @Rule
    public TestRule pageRule = pageStateRule(testPage);

    @Test
    @Ignore
    public void pricingDetailsLinkShowsUpWhenHostHasAnnualLicense() throws Exception {
        assertTrue(testPage.getPage().getPlugin(BUNDLED_RBP).openPluginDetails().hasPricingDetailsLink());
    }

    @Test
    @Ignore
    public void roleBasedPricingDialogShowUpWhenPricingDetailsLinkWhenHostHasAnnualLicense() throws Exception {
        RoleBasedPricingDialog dialog = testPage.getPage().getPlugin(BUNDLED_RBP).openPluginDetails().seePricingDetails();
        assertTrue(dialog.isVisible());
    }

    @Test
    public void roleBasedPricingDialogShowUpWhenClickingBuyNow() throws Exception {
        // No license is set first, so the buy path runs against whatever license state the plugin
        // has when this test runs.
        RoleBasedPricingDialog dialog = testPage.getPage().getPlugin(LICENSE_CHECKER_ROLE_BASED).openPluginDetails().buyRoleBasedPlugin();
        assertTrue(dialog.isVisible());
    }

    @Test
    public void rbpDialogShowsEvaluationMessageWhenAddonIsNotYetTrialed() throws Exception {
        RoleBasedPricingDialog dialog = testPage.getPage().getPlugin(LICENSE_CHECKER_ROLE_BASED).openPluginDetails().buyRoleBasedPlugin();
        // Pairs with the next test, which opens the dialog through the same path after setting a
        // license and expects the opposite result.
        assertTrue(dialog.hasEvaluationMessage());
    }

    @Test
    public void rbpDialogHidesEvaluationMessageWhenAddonIsTrialed() throws Exception {
        // Sets a license on the role-based plugin before the page is read, so the buy dialog
        // reflects a licensed state. The trial-expiry and pricing-details tests set the same
        // string.
        asSysadmin.ops.setLicense(LICENSE_CHECKER_ROLE_BASED, "AAABEw0ODAoPeNpdj09PwkCBgz/6IUumBxZMtFgXZL8WTYtoGmgNm99pA0rLcue2n2m5j9KUZOy8c\n03j0y4NdmsXZRApEAoJ5I0yQHoxbog7a7yL+W8JQ0lqFO1puOb3Z3sFOn+l2g5AV8VdyMyarIIYo\nVPebSCvcNNVTZk3is1rUcVXQnh7Y2mPTpl1ehozDyHzQslLZ8nLEEOFWLy+rgdhD28roSLfGw5SR\n906WZGl8MTTFazqwSpMkv2RJiDMObmZ/KqHEG3S2zjZEAewVJF95rkO1llgsMQbJgCEhQ/hAfF4z\nR+p4BEqVXYBtB7E502M7+t8vemCb8Wv7p1CJHgFVF6kyZLnJGKf3vieKbmRMQ/yC2P4WMnCEBwJB\nzqhhnPU15sYubj1Rs3Hpc3OJlEDMscWENmFt86GiYMqwv1TRIrVIk==Z86n6");

        RoleBasedPricingDialog dialog = testPage.getPage().getPlugin(LICENSE_CHECKER_ROLE_BASED).openPluginDetails().buyRoleBasedPlugin();
        assertFalse(dialog.hasEvaluationMessage());
    }

    @Test
    public void rbpDialogShowsContactUsRowIfContactForMorePricingIsTrue() throws Exception {
        RoleBasedPricingDialog dialog = testPage.getPage().getPlugin(LICENSE_CHECKER_ROLE_BASED).openPluginDetails().buyRoleBasedPlugin();
        // The same dialog body is checked for the opposite case on BUNDLED_RBP in the next test.
        // The difference comes only from which plugin row is opened.
        assertThat(dialog.getDialogBodyText(), containsString("Contact us"));
    }

    @Test
    public void rbpDialogHidesContactUsRowIfContactForMorePricingIsFalse() throws Exception {
        RoleBasedPricingDialog dialog = testPage.getPage().getPlugin(BUNDLED_RBP).openPluginDetails().buyRoleBasedPlugin();
        assertThat(dialog.getDialogBodyText(), not(containsString("Contact us")));
    }

    @Test
    @Ignore
    @TestGroups(excludes = "bitbucket*", reason = "Bitbucket doesn't support role-based pricing")
    public void rbpDialogShowsCorrectContactUsRowMessageWhenUpgradingHighestTier() throws Exception {
        asSysadmin.ops.setLicenseAndAddRoleBasedPluginUsers("AAABFw0ODAoPeNplj81OAkRCaS/nVFC8S5sjs0fZTeGYORDhSfRKSqjygFCbpL8nauJ9ebNzBAknf\naBNKZfgA/gSh72lVYikK2KlhW4QvqCR5Kl9cqjKr84l75wv7S44nxu04m7epsH8L1UkTamY2OAJn\nnNNkIFlfUGetuc+cG9eJvhuXnB9VpsQhzDtb+iYGqqWc1aMWBLgAL9zxAJjsKdObZhBdqD7lXkUc\nvZdmCGNu8YqyaIGApOAgI11FUeJHqVCz97ft1LyHD90w7yQbMB4DXbj7g4guXyChSlsVkKFFzBLX\nvz4E14dtjJ3DO45zNvjS+cRS4iIR5H/7xZ1n/2u1pYxUPxQkiiVi+aYgdSc7+Sn86Zp1ghUFnKkW\nyEPv0+tMjAk866US5JbgTNbrE39i2bCGKeZAWM9PH/vxU4qwb9PhVU73eVVX19g9", "admin", "betty", "barney", "fred");
        waitForCurrentRoleCountOfTestPlugin(4);
        RoleBasedPricingDialog dialog = testPage.getPage().getPlugin(LICENSE_CHECKER_ROLE_BASED).openPluginDetails().upgradeRoleBasedPlugin();
        assertThat(dialog.getDialogBodyText(), containsString("More than 100 agents"));
    }

    @Test
    @TestGroups(excludes = "bitbucket*", reason = "Bitbucket doesn't support role-based pricing")
    public void rbpDialogShowsUpgradeMessageWhenUpgradeIsAvailable() throws Exception {
        // Sets a license and adds four users to the plugin's role in one call, then takes the
        // upgrade path rather than the buy path. Unlike the usage-count tests, nothing waits for
        // the role count before the dialog is opened.
        asSysadmin.ops.setLicenseAndAddRoleBasedPluginUsers("AAABFw0ODAoPeNplj81OAkRCaS/nVFC8S5sjs0fZTeGYORDhSfRKSqjygFCbpL8nauJ9ebNzBAknf\naBNKZfgA/gSh72lVYikK2KlhW4QvqCR5Kl9cqjKr84l75wv7S44nxu04m7epsH8L1UkTamY2OAJn\nnNNkIFlfUGetuc+cG9eJvhuXnB9VpsQhzDtb+iYGqqWc1aMWBLgAL9zxAJjsKdObZhBdqD7lXkUc\nvZdmCGNu8YqyaIGApOAgI11FUeJHqVCz97ft1LyHD90w7yQbMB4DXbj7g4guXyChSlsVkKFFzBLX\nvz4E14dtjJ3DO45zNvjS+cRS4iIR5H/7xZ1n/2u1pYxUPxQkiiVi+aYgdSc7+Sn86Zp1ghUFnKkW\nyEPv0+tMjAk866US5JbgTNbrE39i2bCGKeZAWM9PH/vxU4qwb9PhVU73eVVX19g9", "admin", "betty", "barney", "fred");
        RoleBasedPricingDialog dialog = testPage.getPage().getPlugin(LICENSE_CHECKER_ROLE_BASED).openPluginDetails().upgradeRoleBasedPlugin();
        assertTrue(dialog.hasUpgradeMessage());
    }

    @Test
    public void clickingStartTrialInRbpDialogStartsEvaluation() throws Exception {
        // Starts the trial from the buy dialog. The steps inside the try must follow the dialog
        // sequence in this order: accept the redirect dialog, post the license from the license
        // page, close the status dialog.
        testPage.getPage().getPlugin(LICENSE_CHECKER_ROLE_BASED).openPluginDetails().buyRoleBasedPlugin().startFreeTrial();
        try {
            testPage.getPage().waitForEvalRedirectDialog().accept();
            testPage.getPage().waitForFakeMacAddonLicensePage().acceptAndPostLicense();
            testPage.getPage().waitForPluginStatusDialog().close();
            // Reopens the plugin details after the status dialog closes, so the license info is
            // read from a fresh details view rather than from the view used to start the trial.
            assertThat(testPage.getPage().getPlugin(LICENSE_CHECKER_ROLE_BASED).openPluginDetails().
                    getLicenseDetails().getLicenseInfo(), startsWith("Evaluation, 10-agent testing license"));
        } finally {
            // Runs even if an assertion fails. It clears the auth cookie and removes the
            // evaluation license so later tests do not see the plugin in its trial state.
            testPage.getPage().clearAuthCookie();
            asSysadmin.ops.removeLicense(LICENSE_CHECKER_ROLE_BASED);
        }
    }

    @Test
    public void pluginDetailShowsRbpTrialExpiringMessageIfRbpAddonEvalIsNearlyExpired() throws Exception {
        // With this license the details action text must name the trial expiry, the buy action and
        // the pricing link together. allOf fails if any one of the three substrings is missing.
        asSysadmin.ops.setLicense(LICENSE_CHECKER_ROLE_BASED, "AAABEw0ODAoPeNpdj09PwkCBgz/6IUumBxZMtFgXZL8WTYtoGmgNm99pA0rLcue2n2m5j9KUZOy8c\n03j0y4NdmsXZRApEAoJ5I0yQHoxbog7a7yL+W8JQ0lqFO1puOb3Z3sFOn+l2g5AV8VdyMyarIIYo\nVPebSCvcNNVTZk3is1rUcVXQnh7Y2mPTpl1ehozDyHzQslLZ8nLEEOFWLy+rgdhD28roSLfGw5SR\n906WZGl8MTTFazqwSpMkv2RJiDMObmZ/KqHEG3S2zjZEAewVJF95rkO1llgsMQbJgCEhQ/hAfF4z\nR+p4BEqVXYBtB7E502M7+t8vemCb8Wv7p1CJHgFVF6kyZLnJGKf3vieKbmRMQ/yC2P4WMnCEBwJB\nzqhhnPU15sYubj1Rs3Hpc3OJlEDMscWENmFt86GiYMqwv1TRIrVIk==Z86n6");
        InstalledPluginDetails pluginDetails = testPage.getPage().getPlugin(LICENSE_CHECKER_ROLE_BASED).openPluginDetails();
        assertThat(pluginDetails.getActionText(), allOf(
                containsString("Your trial is expiring on"),
                containsString("Buy a license for License Checker Test Plugin (Role Based)"),
                containsString("See pricing details")));
    }

    @Test
    public void clickingRbpPricingDetailsLinkDisplaysRbpPricingDialog() throws Exception {
        asSysadmin.ops.setLicense(LICENSE_CHECKER_ROLE_BASED, "AAABEw0ODAoPeNpdj09PwkCBgz/6IUumBxZMtFgXZL8WTYtoGmgNm99pA0rLcue2n2m5j9KUZOy8c\n03j0y4NdmsXZRApEAoJ5I0yQHoxbog7a7yL+W8JQ0lqFO1puOb3Z3sFOn+l2g5AV8VdyMyarIIYo\nVPebSCvcNNVTZk3is1rUcVXQnh7Y2mPTpl1ehozDyHzQslLZ8nLEEOFWLy+rgdhD28roSLfGw5SR\n906WZGl8MTTFazqwSpMkv2RJiDMObmZ/KqHEG3S2zjZEAewVJF95rkO1llgsMQbJgCEhQ/hAfF4z\nR+p4BEqVXYBtB7E502M7+t8vemCb8Wv7p1CJHgFVF6kyZLnJGKf3vieKbmRMQ/yC2P4WMnCEBwJB\nzqhhnPU15sYubj1Rs3Hpc3OJlEDMscWENmFt86GiYMqwv1TRIrVIk==Z86n6");
        // Reaches the pricing dialog through the details link rather than the buy button, after
        // setting the same license the expiry-message test uses.
        RoleBasedPricingDialog dialog = testPage.getPage().getPlugin(LICENSE_CHECKER_ROLE_BASED).openPluginDetails().seePricingDetails();
        assertTrue(dialog.isVisible());
    }

    @Test
    public void pluginDetailDoesNotShowsRbpTrialExpiringMessageIfRbpAddonEvalIsNotNearlyExpired() throws Exception {
        // Uses a different license string from the expiry tests. Zero messages on the details view
        // means no trial-expiring message is rendered.
        asSysadmin.ops.setLicense(LICENSE_CHECKER_ROLE_BASED, "AAAB8A0ODAoPeNqFU19v2jAQf8+nsLS3SUEJgLxBhEuoSvsMEIPBNxPTDcIO2HhV2qtj27jyLDOMS\n+gwzf71/zF0RLWDvTty/D1Yt9t8o3V7DpGqBlhTQPkZcAiVaGnOf0+Q8Phd5gR6/Wt5M40w+Xuml\nzsLUfTpnqrlFFnzNNWq1EBN3fR764aFEipJwhCQBV2QJPASX1XHx1xeAUPZOuABanMUFQ4ecMG/U\nCAs1sG1y3mXRzRCVocIrUM7lUgFzAmM7HQu6RN/Qa5EqEaP1wQK8Q6U3Epv7o5nC6QumDK5xZ/iU\nB8ETy7QC+hbBtJXVBdzhWHFBijQ1PIUeNVJVxpifevpVH9ejckT4dqp1DV41kTQ7C5I1MDiJBuew\n4/Gdroo16WLGkavNCpAJTRNJgh1HY06NDmtou92LrHA24f0kZsVr7ipFscxI6yJJoVHlPy9LS8lo\njsj7VdjXMGtGn0U4BocDd/xcrmwqaheKI8SR+Tk62Qch9ogl9AohtJviwMtVc33VbGsmfS7309ra\nlfGbXzs7+AE/76mLcy8aThfiaokm9flVPV41qK2G1GGQ8BN/0Rax2u4UBHwvW2zS9obC0Kb/aZnj\nBkaLAGatQdtFBcnAMmq0zBjbNJw4Z0u8dBGu7jv8x3/KHngr6/9U8oTkcdeKADLLDLUHrftSJT07\nvuFD2nOIoF0BpAzQgQEX13/Pmpvg08cjGjwNK4grjkvye==X13wx");
        InstalledPluginDetails pluginDetails = testPage.getPage().getPlugin(LICENSE_CHECKER_ROLE_BASED).openPluginDetails();
        assertThat(pluginDetails.getMessageCount(), is(0));
    }

    @Test
    @Ignore
    @TestGroups(excludes = "bitbucket*", reason = "Bitbucket doesn't support role-based pricing")
    public void clickingBuyNowInRbpPricingDialogSubmitsSelectedNumberOfUsersToMac() throws Exception {
        RoleBasedPricingDialog dialog = testPage.getPage().getPlugin(LICENSE_CHECKER_ROLE_BASED).openPluginDetails().buyRoleBasedPlugin();
        dialog.selectValue(5);

        try {
            FakeMacAddonLicensePage macLicensePage = dialog.buyNow();

            assertThat(macLicensePage.getPluginKey(), equalTo(LICENSE_CHECKER_ROLE_BASED.getKey()));
            assertThat(macLicensePage.getUserCount(), equalTo(5));

            macLicensePage.setLicenseString("AAABFg0ODAoPeNpdj0tPAkJOnI/yVsytKeZus8uLlbikJgdQhK4IrDlPZhnC4rualot/fzVYTCqpW\np0skmcSkH/qiykNTu66kUxj9+TMQTQtvIbe9j4Fh2z52lDIcqfqIkCvlU0uUUS604lSn8NE1LbWe\n3Adplf62RrfLM42fzi+TmRVpRGJRz3gV7lg84paVh0PJ1tGULKPbNfXocMPVsAJVSujmfwY48T9G\nTlNVTl6gBBL6FWJpuFKqqLosqhIJKMHmqf/eQnpTmsJfPctsJ7M5wz8AznhVkFyDZ2UctxLt2bpP\ny2Pv+6hrjKNVuGVbALP48m4FvXI1X+6IYzxl0enH4sIkBDFWwJuU5pmuqmQSi2o/kWd9bNIAGuCN\nBvDAdvZ+NIA89HjERIYrSLHQMDXXqFZEF/R5tLtxquN9T9GtF/aCXbmkg==M65b3");
            macLicensePage.acceptAndPostLicense();
        } finally {
            asSysadmin.ops.removeLicense(LICENSE_CHECKER_ROLE_BASED);
        }
    }

    @Test
    @TestGroups(excludes = "bitbucket*", reason = "Bitbucket doesn't support role-based pricing")
    public void roleBasedPluginWithNoUsersSaysUsageCount() throws Exception {
        // No user names follow the license, so nothing is added to the role. With no users to
        // count, the status is read right away without waiting.
        asSysadmin.ops.setLicenseAndAddRoleBasedPluginUsers("AAABGA0ODAoPeNplj01PwkXVbe/7AkrcQsLHWzIk0IInCkKfmLNWo5ZBvPL51+uFdE4PNScPEo542\nu1kmxL7tV/irsfnY3kcd8X9uuBgFrllvVpgs41Sz7n4PtWJqC6k+3EnwSsvWSd3gaudwZgV0xKNm\nK4SPhVm31zlDA419zx+blZFiAFxXs3tT9rL7dtuChdHS1zFRiWpLH8oKyH9c9AK0RDkIqcq9hO2L\nRbI9GxgxczKnoOgYwSdmQ2DSuRBZjDCfpGjXbc9Uzk99qa5rjN0Z6HdQn/eUsqINMxPivB7TYl++\nEVV02nDYuL3Eh+wjiu5eqgyXlBg7XlYG4kR/je/yEsQIRFJuJpa2FO2Emyk+E1h/k14NRj9wYbmX\nPKWCKRHly7wlybvXBM5qK699Cppgnw8EiQ1wiIuyPrW54cmTGl4rQtIeOEO3L==D65ki");

        // Example: no users on a two-agent license gives the status text "0 of 2 agents" next to
        // "Valid".
        assertThat(testPage.getPage().getPlugin(LICENSE_CHECKER_ROLE_BASED).openPluginDetails().getLicenseDetails().getLicenseStatus(), allOf(
                containsString("Valid"),
                containsString("0 of 2 agents")));
    }

    @Test
    @TestGroups(excludes = "bitbucket*", reason = "Bitbucket doesn't support role-based pricing")
    public void roleBasedPluginWithUsersSaysUsageCount() throws Exception {
        // Same license as the previous test but with one user added. Role membership is read back
        // by polling before the UI is checked.
        asSysadmin.ops.setLicenseAndAddRoleBasedPluginUsers("AAABGA0ODAoPeNplj01PwkXVbe/7AkrcQsLHWzIk0IInCkKfmLNWo5ZBvPL51+uFdE4PNScPEo542\nu1kmxL7tV/irsfnY3kcd8X9uuBgFrllvVpgs41Sz7n4PtWJqC6k+3EnwSsvWSd3gaudwZgV0xKNm\nK4SPhVm31zlDA419zx+blZFiAFxXs3tT9rL7dtuChdHS1zFRiWpLH8oKyH9c9AK0RDkIqcq9hO2L\nRbI9GxgxczKnoOgYwSdmQ2DSuRBZjDCfpGjXbc9Uzk99qa5rjN0Z6HdQn/eUsqINMxPivB7TYl++\nEVV02nDYuL3Eh+wjiu5eqgyXlBg7XlYG4kR/je/yEsQIRFJuJpa2FO2Emyk+E1h/k14NRj9wYbmX\nPKWCKRHly7wlybvXBM5qK699Cppgnw8EiQ1wiIuyPrW54cmTGl4rQtIeOEO3L==D65ki", "betty");
        // Blocks until the REST license reports a role count of 1, so the status below is not read
        // before the server counts the added user.
        waitForCurrentRoleCountOfTestPlugin(1);
        PluginLicenseDetails testPluginLicense = testPage.getPage().getPlugin(LICENSE_CHECKER_ROLE_BASED).openPluginDetails().getLicenseDetails();
        String licenseStatus = testPluginLicense.getLicenseStatus();
        // Example: one user on the same two-agent license turns the expected text from "0 of 2
        // agents" into "1 of 2 agents".
        assertThat(licenseStatus, allOf(
                containsString("Valid"),
                containsString("1 of 2 agents")));
    }

    /**
     * Polls the plugin license over REST until its current role count equals expectedValue.
     * AbstractTimedCondition(5000, 1000) gives a 5000 ms timeout with a check every 1000 ms, so
     * about five reads happen before Poller.waitUntilTrue fails the test.
     */
    private void waitForCurrentRoleCountOfTestPlugin(final int expectedValue) {
        Poller.waitUntilTrue(new AbstractTimedCondition(5000, 1000) {
            @Override
            protected Boolean currentValue() {
                // Reads the count from the REST tester on each poll rather than from the page, so
                // the wait does not depend on the page being refreshed.
                PluginLicenseRepresentation license = asSysadmin.tester.getPluginLicense(LICENSE_CHECKER_ROLE_BASED);
                // Boxing expectedValue and calling equals means a null count gives false and
                // polling goes on, instead of throwing while unboxing.
                return Integer.valueOf(expectedValue).equals(license.getCurrentRoleCount());
            }
        });
    }

    @Test
    @TestGroups(excludes = "bitbucket*", reason = "Bitbucket doesn't support role-based pricing")
    public void roleBasedPluginWithEvalLicenseDoesNotSayUsageCount() throws Exception {
        // A different license string from the two-agent tests, with one user added. The expected
        // status below has no "of N" part, only the agent count.
        asSysadmin.ops.setLicenseAndAddRoleBasedPluginUsers("AAABEg0ODAoPeNpdj01rwoGUln/8PvU2C8CaakYX4vAmxIMRDZmx1kcpP5qelJo8JCq/psmQgzA8X\n/QTlW/h3LyUhlFbArftEWeGQjfNgp9PQpOY2IlDjvD5XK84S7D+sWK775kSbPAyTGSh3SyZVZqzB\nkt3ohBO2IvVhWtjLMkiNueHeTPeKxlea6kqyiFIMGlecBgySXhzT9XKPRdW8WJGGqi0p8Bc6fVqG\nLs59EUxbx26nnZ76lwa4pyp4BEGUZS2xPM5NV8r2QHmFKgA7l06pSL4VfkvAdBeaJJSM7yuMEea6\n6FtZwpcBwSPwXAQcbV3gvYi4X/gSk59k+ZKYDiz9VZGslD3JWi7mEFr1Uh5D1rioa9tHPUYCEfgY\nEH90ar5bQ5cpEpxA/vxIWwOQILj+9DfxdzA4rYg1RcHOTpJyCgQW74gs", "betty");
        // Same wait as the two-agent test, so the singular count is read only after the server
        // sees the one user.
        waitForCurrentRoleCountOfTestPlugin(1);

        // Example: one user with this license gives "1 agent" in the singular next to "Valid".
        assertThat(testPage.getPage().getPlugin(LICENSE_CHECKER_ROLE_BASED).openPluginDetails().getLicenseDetails().getLicenseStatus(), allOf(
                containsString("Valid"),
                containsString("1 agent")));
    }

    @Test
    @TestGroups(excludes = "bitbucket*", reason = "Bitbucket doesn't support role-based pricing")
    public void roleBasedPluginWith0AgentsSaysPluralRoleName() throws Exception {
        // The same license as the previous test, with no users passed. Nothing waits here because
        // no users are added.
        asSysadmin.ops.setLicenseAndAddRoleBasedPluginUsers("AAABEg0ODAoPeNpdj01rwoGUln/8PvU2C8CaakYX4vAmxIMRDZmx1kcpP5qelJo8JCq/psmQgzA8X\n/QTlW/h3LyUhlFbArftEWeGQjfNgp9PQpOY2IlDjvD5XK84S7D+sWK775kSbPAyTGSh3SyZVZqzB\nkt3ohBO2IvVhWtjLMkiNueHeTPeKxlea6kqyiFIMGlecBgySXhzT9XKPRdW8WJGGqi0p8Bc6fVqG\nLs59EUxbx26nnZ76lwa4pyp4BEGUZS2xPM5NV8r2QHmFKgA7l06pSL4VfkvAdBeaJJSM7yuMEea6\n6FtZwpcBwSPwXAQcbV3gvYi4X/gSk59k+ZKYDiz9VZGslD3JWi7mEFr1Uh5D1rioa9tHPUYCEfgY\nEH90ar5bQ5cpEpxA/vxIWwOQILj+9DfxdzA4rYg1RcHOTpJyCgQW74gs");

        // Example: zero users gives "0 agents", so the plural role name is used for a count of
        // zero, not only for counts above one.
        assertThat(testPage.getPage().getPlugin(LICENSE_CHECKER_ROLE_BASED).openPluginDetails().getLicenseDetails().getLicenseStatus(), allOf(
                containsString("Valid"),
                containsString("0 agents")));
    }
}
