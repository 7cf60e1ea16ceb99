/*
 * UI tests for the install tab of the plugin manager, run against fake marketplace data and driven
 * through page objects. A class rule loads that data once, as sysadmin, before any test runs. Each
 * test then acts on the page held by the shared static testPage state. It clicks install, buy or
 * try, works through the consent, redirect and license dialogs, and asserts on dialog text or on
 * the buttons a plugin row shows. Most tests undo their server and browser changes in finally
 * blocks so that later tests start from an uninstalled, unlicensed plugin and an unfiltered page.
 */
package it.com.tormevex.upm.uitests;

import com.atlassian.integrationtesting.runner.TestGroups;
import com.atlassian.marketplace.client.api.AddonQuery;
import com.atlassian.marketplace.client.model.PaymentModel;
import com.atlassian.marketplace.fake.data.PluginXmlBuilder;
import com.atlassian.upm.pageobjects.EvalRedirectDialog;
import com.atlassian.upm.pageobjects.FakeMacAddonLicensePage;
import com.atlassian.upm.pageobjects.InstallationConsentDialog;
import com.atlassian.upm.pageobjects.InstalledPlugin;
import com.atlassian.upm.pageobjects.PluginAction;
import com.atlassian.upm.pageobjects.PluginManager;
import com.atlassian.upm.pageobjects.PluginMarketplace;
import com.atlassian.upm.pageobjects.PluginStatusDialog;
import com.atlassian.upm.test.PageState;
import com.atlassian.upm.test.RestTester;
import com.atlassian.upm.test.UpmUiTestBase;

import java.net.URI;

import org.junit.ClassRule;
import org.junit.Ignore;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;

import static com.atlassian.marketplace.client.model.PaymentModel.PAID_VIA_ATLASSIAN;
import static com.atlassian.marketplace.fake.data.MpacOverrides.fakePlugin;
import static com.atlassian.marketplace.fake.data.MpacOverrides.fakeVersion;
import static com.atlassian.marketplace.fake.data.MpacOverrides.fakeView;
import static com.atlassian.marketplace.fake.data.MpacOverrides.mpacOverrides;
import static com.atlassian.marketplace.fake.data.PluginXmlBuilder.buildPluginXml;
import static com.atlassian.upm.pageobjects.PluginMarketplace.Filter.MOST_REQUESTED;
import static com.atlassian.upm.pageobjects.PluginStatusDialog.dialogButtons;
import static com.atlassian.upm.pageobjects.PluginStatusDialog.dialogLinks;
import static com.atlassian.upm.pageobjects.PluginStatusDialog.dialogLogoUrl;
import static com.atlassian.upm.pageobjects.PluginStatusDialog.dialogPluginName;
import static com.atlassian.upm.pageobjects.PluginStatusDialog.dialogPluginVendor;
import static com.atlassian.upm.pageobjects.PluginStatusDialog.dialogPluginVersion;
import static com.atlassian.upm.pageobjects.PluginStatusDialog.dialogText;
import static com.atlassian.upm.test.LicenseUtils.equalsLicense;
import static com.atlassian.upm.test.PageState.pageState;
import static com.atlassian.upm.test.TestPlugins.BUNDLED;
import static com.atlassian.upm.test.TestPlugins.BUNDLED_RBP;
import static com.atlassian.upm.test.TestPlugins.INSTALLABLE;
import static com.atlassian.upm.test.TestPlugins.MARKETPLACE;
import static com.atlassian.upm.test.TestPlugins.UPDATABLE_BUNDLED;
import static com.atlassian.upm.test.rule.TestRules.pageStateRule;
import static com.atlassian.upm.test.rule.TestRules.setupRule;
import static org.hamcrest.MatcherAssert.assertThat;
import static org.hamcrest.Matchers.allOf;
import static org.hamcrest.Matchers.containsString;
import static org.hamcrest.Matchers.equalTo;
import static org.hamcrest.Matchers.hasItems;
import static org.hamcrest.Matchers.is;
import static org.hamcrest.Matchers.not;
import static org.hamcrest.Matchers.startsWith;
import static org.junit.Assert.assertTrue;

/**
 * The class-level group limits the suite to the pattern shown, and every test below also excludes
 * a second group pattern of its own.
 */
@TestGroups(value = {"bitbucket*"}, reason = "Only exists for Bitbucket")
@Ignore("disabling this test.Intermittent timeout issue")
public class InstallTabTest extends UpmUiTestBase {
    // Tests match INSTALLED and INSTALLED_DC_INCOMPATIBLE only as prefixes of the dialog text, but
    // compare INSTALLED_BUT_DISABLED with the whole text.
    private static final String INSTALLED = "This app has been installed.";
    private static final String INSTALLED_INCOMPATIBLE = "This app installed successfully, but it is incompatible";
    private static final String INSTALLED_DC_INCOMPATIBLE = "This app installed successfully, but it is not approved for Data Center versions";
    private static final String INSTALLED_BUT_DISABLED = "This app was successfully installed, but it's disabled by default.";
    private static final String DISABLED_TEST_PLUGIN = "test-disabled-plugin";
    private static final String PLUGIN_WITH_EULA = "temp-test-plugin-with-eula";
    // Display names come from the same builder helper that names the fake plugin xml during setup,
    // so the names in setup and in the assertions always agree.
    private static final String PLUGIN_WITH_EULA_NAME = PluginXmlBuilder.defaultPluginName(PLUGIN_WITH_EULA);
    private static final String ATLASSIAN_PLUGIN = "temp-test-atlassian-plugin";
    private static final String ATLASSIAN_PLUGIN_NAME = PluginXmlBuilder.defaultPluginName(ATLASSIAN_PLUGIN);
    private static final String DATA_CENTER_COMPATIBLE = "free-data-center-compatible";
    private static final String DATA_CENTER_COMPATIBLE_NAME = PluginXmlBuilder.defaultPluginName(DATA_CENTER_COMPATIBLE);
    // Attached as the "eula" link on the paid EULA plugin's only version.
    private static final URI EULA_URI = URI.create("http://my/eula");

    // As a JUnit class rule, this runs once around the whole class rather than before each test,
    // so the fake marketplace data is shared by every test.
    @ClassRule
    public static TestRule setupFakePlugin =
        setupRule(asSysadmin, new RestTester.UnsafeTestTask()
        {
            @Override
            public void run(RestTester.StateChangingOperations ops) throws Exception
            {
                // Each fake plugin exercises a different install path. The disabled plugin's xml
                // turns off enabled-by-default. The EULA and vendor plugins are paid and turn on
                // the licensing info parameter. The data-center plugin is free and sets both the
                // data-center info parameters and the compatible flags. The featured view then
                // lists these keys together with the shared test plugins, so each of them can be
                // found on the install tab.
                ops.setFakeMpacOverrides(mpacOverrides()
                    .plugins(
                        fakePlugin(DISABLED_TEST_PLUGIN)
                             .versions(fakeVersion("1.0")
                                 .pluginXml(buildPluginXml(DISABLED_TEST_PLUGIN).enabledByDefault(false))
                            ),
                        fakePlugin(MARKETPLACE)
                            .versions("1.0", "1.1"),
                        fakePlugin(PLUGIN_WITH_EULA)
                            .name(PLUGIN_WITH_EULA_NAME)
                            .versions(fakeVersion("1.0")
                                .paymentModel(PAID_VIA_ATLASSIAN)
                                .pluginXml(buildPluginXml(PLUGIN_WITH_EULA)
                                    .name(PLUGIN_WITH_EULA_NAME)
                                    .infoParam("atlassian-licensing-enabled", "true"))
                                .link("eula", EULA_URI)
                            ),
                        fakePlugin(ATLASSIAN_PLUGIN)
                            .name(ATLASSIAN_PLUGIN_NAME)
                            .vendorName("Atlassian")
                            .versions(fakeVersion("1.0")
                                .paymentModel(PAID_VIA_ATLASSIAN)
                                .pluginXml(buildPluginXml(ATLASSIAN_PLUGIN)
                                    .name(ATLASSIAN_PLUGIN_NAME)
                                    .infoParam("atlassian-licensing-enabled", "true"))
                            ),
                        fakePlugin(MARKETPLACE)
                            .versions("1.0", "1.1"),
                        fakePlugin(DATA_CENTER_COMPATIBLE)
                            .name(DATA_CENTER_COMPATIBLE_NAME)
                            .versions(fakeVersion("1.0")
                            .pluginXml(buildPluginXml(DATA_CENTER_COMPATIBLE)
                                .name(DATA_CENTER_COMPATIBLE_NAME)
                                .infoParam("atlassian-data-center-compatible", "true")
                                .infoParam("atlassian-data-center-status", "compatible"))
                            .paymentModel(PaymentModel.FREE)
                            .dataCenterCompatible(true)
                            .statusDataCenterCompatible(true))
                    )
                    .views(fakeView(AddonQuery.View.FEATURED, new String[] { DISABLED_TEST_PLUGIN, INSTALLABLE.getKey(),
                        MARKETPLACE.getKey(), PLUGIN_WITH_EULA, ATLASSIAN_PLUGIN, DATA_CENTER_COMPATIBLE,
                        BUNDLED.getKey(), BUNDLED_RBP.getKey(), UPDATABLE_BUNDLED.getKey()})));
            }
        });

    // Static so that the page state outlives individual test instances; every test reaches the
    // current page through getPage() on this object.
    private static PageState<PluginMarketplace> testPage = pageState(PluginMarketplace.class);
    // Built around the same static testPage that the tests read, so the page the rule prepares is
    // the one each test acts on.
    @Rule public TestRule pageRule = pageStateRule(testPage);

    @Test
    @TestGroups(excludes={"jira*"})
    public void checkNoSearchResultsMessage() {
        try
        {
            // A string of random letters is used so that the search is expected to match nothing
            // and the empty-result message is shown.
            testPage.getPage().doSearchNoResults("iuehrgaiuhgiwuerhgier");
            assertThat(testPage.getPage().getNoResultsMessage(), is(startsWith("No apps matching your search criteria are available for installation")));
        }
        finally
        {
            // Clears the search in finally so that the filter stays off the shared page even when
            // the assertion fails, which would otherwise hide plugins from later lookups.
            testPage.getPage().clearSearch();
        }
    }

    @Test
    @TestGroups(excludes={"jira*"})
    public void checkNoRequestsMessage() {
        try
        {
            // Switches the listing to the most-requested filter, which is expected to be empty
            // against this fake data, so the no-request message is shown.
            testPage.getPage().show(MOST_REQUESTED);
            assertThat(testPage.getPage().getNoResultsMessage(), is(startsWith("No app request")));
        }
        finally
        {
            // Resets the listing after the filter change, for the same reason as the search reset
            // above.
            testPage.getPage().clearSearch();
        }
    }

    @Test
    @TestGroups(excludes={"jira*"})
    public void assertThatClickingInstallOnNonEnabledPluginDisplaysAppropriateMessage() throws Exception
    {
        try
        {
            // The consent dialog must be accepted before the install goes ahead. The plugin's xml
            // was built with enabledByDefault(false) in the class rule.
            testPage.getPage().getPlugin(DISABLED_TEST_PLUGIN).installPluginAndAcceptConsent();

            // An exact match on the disabled message, not a prefix match.
            assertThat(testPage.getPage().waitForPluginStatusDialog(), dialogText().is(INSTALLED_BUT_DISABLED));
        }
        finally
        {
            // Uninstalls in finally so that the plugin shows as installable again for the other
            // test that installs it.
            asSysadmin.ops.uninstallPluginAndVerify(DISABLED_TEST_PLUGIN);
        }
    }

    @Test
    @TestGroups(excludes={"jira*"})
    public void assertThatClickingInstallOnNonenabledPluginInstallsNonenabledPlugin() throws Exception
    {
        try
        {
            testPage.getPage().getPlugin(DISABLED_TEST_PLUGIN).installPluginAndAcceptConsent();

            // Navigates to the installed plugin's row and expands it, which is what makes its
            // enabled state readable.
            InstalledPlugin plugin = testPage.getPage().navigateToAndExpandExistingPlugin(DISABLED_TEST_PLUGIN);

            assertTrue(plugin.isDisabled());
        }
        finally
        {
            asSysadmin.ops.uninstallPluginAndVerify(DISABLED_TEST_PLUGIN);
        }
    }

    @Test
    @TestGroups(excludes={"jira*"})
    public void assertThatClickingInstallCausesPluginToBeInstalled() throws Exception
    {
        try
        {
            // Unlike the disabled-plugin tests, this one installs without an explicit consent
            // step.
            testPage.getPage().getPlugin(INSTALLABLE).installPlugin();

            // Checks the success dialog's metadata against the TestPlugins definition. It also
            // requires a non-empty logo URL and a Close link.
            assertThat(testPage.getPage().waitForPluginStatusDialog(), allOf(
                dialogPluginName().is(INSTALLABLE.getName()),
                dialogPluginVersion().is("1.0"),
                dialogPluginVendor().is(INSTALLABLE.getVendorName()),
                dialogText().is(startsWith(INSTALLED)),
                dialogLogoUrl().is(not(equalTo(""))),
                dialogLinks().is(hasItems("Close"))));
        }
        finally
        {
            asSysadmin.ops.uninstallPluginAndVerify(INSTALLABLE);
        }
    }

    @Test
    @TestGroups(excludes={"jira*"})
    public void assertThatClickingBuyOnMarketplacePluginCausesMACDialogToBeDisplayed() throws Exception
    {
        // Starts as null so the finally block closes the dialog only if the buy call got far
        // enough to return one.
        PluginStatusDialog dialog = null;

        try
        {
            // Removes any leftover install first, because the buy flow is expected to install the
            // plugin itself.
            asSysadmin.ops.ensureNotInstalled(MARKETPLACE);
            // Buy installs the plugin, accepts the consent dialog, and returns the status dialog
            // that offers the license button.
            dialog = testPage.getPage().getPlugin(MARKETPLACE).buyPluginAndAcceptInstallationConsent();

            assertThat(dialog, allOf(
                dialogText().is(containsString("Test Plugin v2 (Sold on Atlassian Marketplace)")),
                dialogText().is(containsString("Get a license from MyAtlassian so you can use this app")),
                dialogButtons().is(hasItems("Get license"))));
        }
        finally
        {
            if (dialog != null)
            {
                dialog.close();
            }
            // Runs after the dialog is closed, and runs whether or not the assertions passed.
            asSysadmin.ops.uninstallPluginAndVerify(MARKETPLACE);
        }
    }

    @Test
    @TestGroups(excludes={"jira*"})
    public void assertThatClickingBuyAndConfirmingDialogRedirectsToMACWithParameters() throws Exception
    {
        try
        {
            PluginStatusDialog dialog = testPage.getPage().getPlugin(MARKETPLACE).buyPluginAndAcceptInstallationConsent();
            // Clicking the button navigates to the fake licensing page, typed here as
            // FakeMacAddonLicensePage, which reports the plugin key and message it received.
            FakeMacAddonLicensePage fakeMac = dialog.clickButton("Get license", FakeMacAddonLicensePage.class);
            assertThat(fakeMac.getPluginKey(), equalTo(MARKETPLACE.getKey()));
            assertThat(fakeMac.getMessage(), containsString("app license"));
        }
        finally
        {
            asSysadmin.ops.uninstallPluginAndVerify(MARKETPLACE);
        }
    }

    @Test
    @TestGroups(excludes={"jira*"})
    public void assertThatConfirmingBuyOnMACPostsBackLicense() throws Exception
    {
        try
        {
            PluginStatusDialog dialog = testPage.getPage().getPlugin(MARKETPLACE).buyPluginAndAcceptInstallationConsent();
            FakeMacAddonLicensePage fakeMac = dialog.clickButton("Get license", FakeMacAddonLicensePage.class);
            // This is the same license literal that
            // pluginWithNearlyExpiredDeveloperMarketplaceLicenseHasRenewContactButton sets
            // directly. Here it goes through the fake licensing page instead.
            fakeMac.setLicenseString("AAABHQ0ODAoPeNpdj1trwkUTjp/2Evc0mBEStfQF5jInsVBnIPao9A5Jyx8gQ9jR1m03PvGUNe1fa\nQJ3cLpqQQgSLk6F0Fd48fCZ66OE5HrJzfGNUshhjlNvUcbHltFB3JVjodUDnwNMrKaWVpVMaFIDs\niiolv/09hYPEn9cavZyewGOnQ5bM5Tu8SoGkkVc08JqG0mCJOFMGHSKOO+wOaAFfOowkS/F75Wq6\nJU2yQFVBP7V6NUanP88DXX2W18B7aEX9KG44ZoTvfTzRjIbKMl7yVj7rZCr6HWVTFX84Q1OIqj4v\nVYr4koMdKo8t7ITNl9tkvme3cU+3yJI80XOeFilKPKz4k1rr7SUHAITC/RkhEVHXiBPW5Ne/8e/r\nzkFKgAoEhPMPZHJzJ2CccWydRzzLNBlq+WL3eTTHxcdNM04E7U7kTTDG/Ita9bmqrt=W46ij");
            // Posting the license returns to the manage tab. A status dialog appears there and is
            // closed before the plugin row is read.
            PluginManager manageTab = fakeMac.acceptAndPostLicense();
            manageTab.waitForPluginStatusDialog().close();

            InstalledPlugin installedPlugin = manageTab.getPlugin(MARKETPLACE);
            // The license info is read from the expanded plugin details, and it must begin with
            // the developer-license description.
            assertThat(installedPlugin.openPluginDetails().getLicenseDetails().getLicenseInfo(), startsWith("10-user developer license"));
        }
        finally
        {
            // The license is removed before uninstalling, matching the cleanup order used by every
            // licensing test in this class.
            asSysadmin.ops.removeLicense(MARKETPLACE);
            asSysadmin.ops.uninstallPluginAndVerify(MARKETPLACE);
        }
    }

    @Test
    @TestGroups(excludes={"jira*"})
    public void clickingTryShowsInstallationConsentDialog() throws Exception
    {
        // Try is clicked without accepting anything, so the consent dialog stays open for
        // inspection and nothing is installed.
        testPage.getPage().getPlugin(MARKETPLACE).tryPlugin();

        InstallationConsentDialog dialog = testPage.getPage().waitForInstallationConsentDialog();
        try
        {
            assertThat(dialog, InstallationConsentDialog.dialogMessage().is(containsString("This third party vendor has not provided a privacy policy or terms of use. Atlassian's privacy policy is not applicable to the use of this app.")));
        }
        finally
        {
            // Declining in finally closes the dialog even if the message check fails. Because the
            // consent was never accepted, this test has no uninstall step.
            dialog.decline();
        }
    }

    @Test
    @TestGroups(excludes={"jira*"})
    public void clickingTryCausesEvalRedirectDialogToBeDisplayed() throws Exception
    {
        try
        {
            testPage.getPage().getPlugin(MARKETPLACE).tryPlugin();
            // The consent step runs only if the page asks for it. After it, the flow continues to
            // the trial redirect dialog.
            testPage.getPage().getPlugin(MARKETPLACE).acceptInstallationConsentIfRequired();

            EvalRedirectDialog dialog = testPage.getPage().waitForEvalRedirectDialog();
            assertThat(dialog, EvalRedirectDialog.dialogMessage().is(containsString("You will be redirected to MyAtlassian to get a trial license")));
        }
        finally
        {
            asSysadmin.ops.uninstallPluginAndVerify(MARKETPLACE);
        }
    }

    @Test
    @TestGroups(excludes={"jira*"})
    public void confirmingTryInstallsTrialLicense() throws Exception
    {
        try
        {
            testPage.getPage().getPlugin(MARKETPLACE).tryPlugin();
            testPage.getPage().getPlugin(MARKETPLACE).acceptInstallationConsentIfRequired();
            // This chain mirrors the manual trial flow. It accepts the redirect, posts the license
            // from the fake licensing page, and then waits for the final status dialog.
            testPage.getPage().waitForEvalRedirectDialog().accept();
            testPage.getPage().waitForFakeMacAddonLicensePage().acceptAndPostLicense();

            PluginStatusDialog finalDialog = testPage.getPage().waitForPluginStatusDialog();
            // The inner try closes the final dialog even when its text check fails, so the outer
            // cleanup works on a page without that dialog.
            try
            {
                assertThat(finalDialog, dialogText().is(containsString("This app has been licensed with a trial license")));
            }
            finally
            {
                finalDialog.close();
            }

            // The raw license stored on the server is checked through the LicenseUtils matcher
            // against the fixed trial license that the fake page is expected to post.
            assertThat(asSysadmin.tester.getPluginLicense(MARKETPLACE).getRawLicense(), equalsLicense("AAABBg0ODAoPeNqVkU1rg3FZVhn3MEPPZ6bBUEPeaKPHAlyqJZKBi1/BsbJGJ7rZNk++Qs6DMM/Li\n8whOsmrdpwfChhTgM9tt58MwvBcqgjuiPMLDpI9/bA9CVSClanM9iujlblAYezLtLKLcJrmziYSC\nsRCFTzRdiDGJXiSWbhGk1sxmYydCceKwf6SdLnDwsc886loKFLXTwFDXRHdqaS1buSqnubaV9qt4\n0hAKZ8V12XLK9PlUw89OIqpQj9me//BbtzdU5BwsdUP2dFn88nPSh3Y1uUhn5z7KuM+KWV18MQLM\nE+Ak9LDggtEUyuc70kAsFLxn8IznNZZrOJjzbC21PhXQ0jm371jXAKWBVyJzFVYyGHAmwUO/s7oc\nQJFimwURJAqkdqDJcaSvQOyy1G/YkG2XK81M99as"));
        }
        finally
        {
            // Clears the cookie left by the fake licensing login, so the next trial flow does not
            // start already logged in.
            testPage.getPage().clearAuthCookie();
            asSysadmin.ops.removeLicense(MARKETPLACE);
            asSysadmin.ops.uninstallPluginAndVerify(MARKETPLACE);
        }
    }

    @Test
    @TestGroups(excludes={"jira*"})
    public void clickingTryInstallsTrialLicenseImmediatelyIfAlreadyLoggedIn() throws Exception
    {
        try
        {
            // Check that the machinery to log in to the fake UPM add-on license service works for an initial trial install
            testPage.getPage().getPlugin(MARKETPLACE).tryPlugin();
            testPage.getPage().getPlugin(MARKETPLACE).acceptInstallationConsentIfRequired();
            testPage.getPage().waitForEvalRedirectDialog().accept();
            testPage.getPage().waitForFakeMacAddonLicensePage().acceptAndPostLicense();
            testPage.getPage().waitForPluginStatusDialog().close();

            // Try the trial process again, and now we should be automatically logged in
            asSysadmin.ops.removeLicense(MARKETPLACE);
            // The license is removed and the plugin uninstalled between rounds, so that Try is
            // offered again and the second pass repeats the full install.
            asSysadmin.ops.uninstallPluginAndVerify(MARKETPLACE);

            // Reloads the page so that it reflects the uninstall made through REST before the
            // second Try is clicked.
            testPage.reload();
            testPage.getPage().getPlugin(MARKETPLACE).tryPlugin();
            testPage.getPage().getPlugin(MARKETPLACE).acceptInstallationConsentIfRequired();
            testPage.getPage().waitForEvalRedirectDialog().accept();
            // The second pass runs through the same page-object steps. The test then checks that
            // the trial license is still posted, with the login cookie from the first pass still
            // present.
            testPage.getPage().waitForFakeMacAddonLicensePage().acceptAndPostLicense();

            PluginStatusDialog finalDialog = testPage.getPage().waitForPluginStatusDialog();
            assertThat(finalDialog, dialogText().is(containsString("This app has been licensed with a trial license")));
        }
        finally
        {
            testPage.getPage().clearAuthCookie();
            asSysadmin.ops.removeLicense(MARKETPLACE);
            asSysadmin.ops.uninstallPluginAndVerify(MARKETPLACE);
        }
    }

    @Test
    @TestGroups(excludes={"jira*"})
    public void trialingAnAlreadyInstalledAddonShowAPrimaryBuyNowButton() throws Exception
    {
        try
        {
            // The plugin is installed through REST first, so Try here only licenses a plugin that
            // is already installed.
            asSysadmin.ops.installPluginsAndVerify(MARKETPLACE);

            // Reloads the page so that the REST install shows before Try is clicked. No consent
            // step follows, because the plugin is already installed.
            testPage.reload();
            testPage.getPage().getPlugin(MARKETPLACE).tryPlugin();
            testPage.getPage().waitForEvalRedirectDialog().accept();
            testPage.getPage().waitForFakeMacAddonLicensePage().acceptAndPostLicense();
            testPage.getPage().waitForPluginStatusDialog().close();

            // Reloads again after the dialog closes so that the row's buttons reflect the new
            // trial license.
            testPage.reload();
            assertTrue(testPage.getPage().getPlugin(MARKETPLACE).hasPrimaryButton(PluginAction.BUY));
        }
        finally
        {
            testPage.getPage().clearAuthCookie();
            asSysadmin.ops.removeLicense(MARKETPLACE);
            asSysadmin.ops.uninstallPluginAndVerify(MARKETPLACE);
        }
    }

    @Test
    @TestGroups(excludes={"jira*"})
    public void pluginWithNearlyExpiredDeveloperMarketplaceLicenseHasRenewContactButton() throws Exception
    {
        try
        {
            asSysadmin.ops.installPluginsAndVerify(MARKETPLACE);
            // Sets the license directly through REST with no UI flow. The test then expects the
            // row's primary button to be the renew-contact action.
            asSysadmin.ops.setLicense(MARKETPLACE, "AAABHQ0ODAoPeNpdj1trwkUTjp/2Evc0mBEStfQF5jInsVBnIPao9A5Jyx8gQ9jR1m03PvGUNe1fa\nQJ3cLpqQQgSLk6F0Fd48fCZ66OE5HrJzfGNUshhjlNvUcbHltFB3JVjodUDnwNMrKaWVpVMaFIDs\niiolv/09hYPEn9cavZyewGOnQ5bM5Tu8SoGkkVc08JqG0mCJOFMGHSKOO+wOaAFfOowkS/F75Wq6\nJU2yQFVBP7V6NUanP88DXX2W18B7aEX9KG44ZoTvfTzRjIbKMl7yVj7rZCr6HWVTFX84Q1OIqj4v\nVYr4koMdKo8t7ITNl9tkvme3cU+3yJI80XOeFilKPKz4k1rr7SUHAITC/RkhEVHXiBPW5Ne/8e/r\nzkFKgAoEhPMPZHJzJ2CccWydRzzLNBlq+WL3eTTHxcdNM04E7U7kTTDG/Ita9bmqrt=W46ij");
            assertTrue(testPage.getPage().getPlugin(MARKETPLACE).hasPrimaryButton(PluginAction.RENEW_CONTACT));
        }
        finally
        {
            asSysadmin.ops.removeLicense(MARKETPLACE);
            asSysadmin.ops.uninstallPluginAndVerify(MARKETPLACE);
        }
    }

    @Test
    @TestGroups(excludes={"jira*"})
    public void dataCenterCompatibleAddonIsInstalledSuccessfullyWithoutWarningDialogWhenHostLicenseIsDataCenter() throws Exception
    {
        // Dev mode is turned off before the data-center host license or override is set. All three
        // data-center tests repeat these two calls.
        asSysadmin.ops.setIsDevMode(false);
        asSysadmin.ops.setDataCenterHostLicenseOrUseDataCenterOverride("AAACAg0ODAoPeNqFU12PmzAQfOdXWOpbJSLgqIxGdDLOvCq8XtBuH02hJKE4ow1fJgvlb65gv2DB8\ncGvUz/R4m3q1BiHKbPiiM/G84Lnpa3/iWpNceZGzQ5bPaqPBnPgRUy+qB/kp2drzb218ykLddtqh\nlGnLSGL4qzNDH5JEC6DmnbDD8A8fKcGzixhC81h4CT/T1LgyKRypP4aWXWEXX6GRVkzbnEIe9SXp\nNFDnPPxOxfLY1tSD43ikYJzkWFsNJJIUIb9E3hACN/acJvE2NOJArR3deNQAvXzsrBQ20eSZ3B3T\nTW3mm/bjxTRUDPSSmrirXbdARLFpEE+VLSpjfg4cGBjFWxzKzkHJtHEipRDOIQpHyFwP2cugP8uA\nZNl0jE2a+SoXBEFT9tp9dtIAN+Yi0lxdPFRQbekH2TO5queOqBwpPGV5bRe+fGLrkapWshQG+EAx\nE1pOg7U0S3Dp026hj3oYKGRSKHkaUQzLXbwMETLpA9i3ai8gKC90MmPcObc7Slk82D4HlzWJEsjR\ngmv2LN4qvvtGkPBi4lRTQ4X9DmxsELoK6oOjS89M3CEK/oqgoZCLLtzQyiLcAgsHaqekyRhReEqI\n+hEfX7qqy9t/JrwZdwW5P1H6r+5ybXfLzwFEJS47C0+tsIVH4zYrhS5jkM3VPmK+jH/JXe+tUD/J\nfh7u6vgOZVXOHG3S4ylEaNOXyAOEQw1CCCljxIPJS9834T7gt+XcU/nkesves0juKTEH08w2");
        try
        {
            // Widens the cost filter to include free apps, which matches the FREE payment model
            // given to this plugin in the class rule.
            testPage.getPage().selectCost(PluginMarketplace.CostFilter.PAID_AND_FREE)
                    .getPlugin(DATA_CENTER_COMPATIBLE).installPluginAndAcceptConsent();

            // For a compatible plugin the plain installed message is expected, with no data-center
            // warning.
            assertThat(testPage.getPage().waitForPluginStatusDialog(), allOf(
                    dialogPluginName().is(DATA_CENTER_COMPATIBLE_NAME),
                    dialogPluginVersion().is("1.0"),
                    dialogText().is(startsWith(INSTALLED)),
                    dialogLinks().is(hasItems("Close"))));

        }
        finally
        {
            asSysadmin.ops.uninstallPluginAndVerify(DATA_CENTER_COMPATIBLE);
        }
    }

    @Test
    @TestGroups(excludes={"jira*"})
    public void canInstallNonDataCenterCompatibleAddonAfterConfirmingWarning() throws Exception
    {
        asSysadmin.ops.setIsDevMode(false);
        asSysadmin.ops.setDataCenterHostLicenseOrUseDataCenterOverride("AAACAg0ODAoPeNqFU12PmzAQfOdXWOpbJSLgqIxGdDLOvCq8XtBuH02hJKE4ow1fJgvlb65gv2DB8\ncGvUz/R4m3q1BiHKbPiiM/G84Lnpa3/iWpNceZGzQ5bPaqPBnPgRUy+qB/kp2drzb218ykLddtqh\nlGnLSGL4qzNDH5JEC6DmnbDD8A8fKcGzixhC81h4CT/T1LgyKRypP4aWXWEXX6GRVkzbnEIe9SXp\nNFDnPPxOxfLY1tSD43ikYJzkWFsNJJIUIb9E3hACN/acJvE2NOJArR3deNQAvXzsrBQ20eSZ3B3T\nTW3mm/bjxTRUDPSSmrirXbdARLFpEE+VLSpjfg4cGBjFWxzKzkHJtHEipRDOIQpHyFwP2cugP8uA\nZNl0jE2a+SoXBEFT9tp9dtIAN+Yi0lxdPFRQbekH2TO5queOqBwpPGV5bRe+fGLrkapWshQG+EAx\nE1pOg7U0S3Dp026hj3oYKGRSKHkaUQzLXbwMETLpA9i3ai8gKC90MmPcObc7Slk82D4HlzWJEsjR\ngmv2LN4qvvtGkPBi4lRTQ4X9DmxsELoK6oOjS89M3CEK/oqgoZCLLtzQyiLcAgsHaqekyRhReEqI\n+hEfX7qqy9t/JrwZdwW5P1H6r+5ybXfLzwFEJS47C0+tsIVH4zYrhS5jkM3VPmK+jH/JXe+tUD/J\nfh7u6vgOZVXOHG3S4ylEaNOXyAOEQw1CCCljxIPJS9834T7gt+XcU/nkesves0juKTEH08w2");

        try
        {
            // Clicking install on a plugin without data-center compatibility first opens a warning
            // dialog. Confirming it leads on to the consent step.
            testPage.getPage().getPlugin(INSTALLABLE).installNonDataCenterCompatiblePlugin().confirm();
            testPage.getPage().getPlugin(INSTALLABLE).acceptInstallationConsentIfRequired();

            // The success dialog uses the data-center-incompatible message prefix instead of the
            // plain installed one.
            assertThat(testPage.getPage().waitForPluginStatusDialog(), allOf(
                    dialogPluginName().is(INSTALLABLE.getName()),
                    dialogPluginVersion().is("1.0"),
                    dialogPluginVendor().is(INSTALLABLE.getVendorName()),
                    dialogText().is(startsWith(INSTALLED_DC_INCOMPATIBLE)),
                    dialogLogoUrl().is(not(equalTo(""))),
                    dialogLinks().is(hasItems("Close"))));

        }
        finally
        {
            asSysadmin.ops.uninstallPluginAndVerify(INSTALLABLE);
        }
    }

    @Test
    @TestGroups(excludes={"jira*"})
    public void installingNonDataCenterCompatibleAddonShowsWarningDialog() throws Exception
    {
        asSysadmin.ops.setIsDevMode(false);
        asSysadmin.ops.setDataCenterHostLicenseOrUseDataCenterOverride("AAACAg0ODAoPeNqFU12PmzAQfOdXWOpbJSLgqIxGdDLOvCq8XtBuH02hJKE4ow1fJgvlb65gv2DB8\ncGvUz/R4m3q1BiHKbPiiM/G84Lnpa3/iWpNceZGzQ5bPaqPBnPgRUy+qB/kp2drzb218ykLddtqh\nlGnLSGL4qzNDH5JEC6DmnbDD8A8fKcGzixhC81h4CT/T1LgyKRypP4aWXWEXX6GRVkzbnEIe9SXp\nNFDnPPxOxfLY1tSD43ikYJzkWFsNJJIUIb9E3hACN/acJvE2NOJArR3deNQAvXzsrBQ20eSZ3B3T\nTW3mm/bjxTRUDPSSmrirXbdARLFpEE+VLSpjfg4cGBjFWxzKzkHJtHEipRDOIQpHyFwP2cugP8uA\nZNl0jE2a+SoXBEFT9tp9dtIAN+Yi0lxdPFRQbekH2TO5queOqBwpPGV5bRe+fGLrkapWshQG+EAx\nE1pOg7U0S3Dp026hj3oYKGRSKHkaUQzLXbwMETLpA9i3ai8gKC90MmPcObc7Slk82D4HlzWJEsjR\ngmv2LN4qvvtGkPBi4lRTQ4X9DmxsELoK6oOjS89M3CEK/oqgoZCLLtzQyiLcAgsHaqekyRhReEqI\n+hEfX7qqy9t/JrwZdwW5P1H6r+5ybXfLzwFEJS47C0+tsIVH4zYrhS5jkM3VPmK+jH/JXe+tUD/J\nfh7u6vgOZVXOHG3S4ylEaNOXyAOEQw1CCCljxIPJS9834T7gt+XcU/nkesves0juKTEH08w2");
        // Only checks that the warning can be confirmed, without confirming it. Because nothing is
        // installed, this test has no cleanup block.
        assertTrue(testPage.getPage().getPlugin(INSTALLABLE).installNonDataCenterCompatiblePlugin().canConfirm());
    }

    @Test
    @TestGroups(excludes={"jira*"})
    public void trialingAnAddonShowsAPrimaryBuyNowButtonAndSecondaryManageButton() throws Exception
    {
        try
        {
            // This test runs the same trial flow as
            // trialingAnAlreadyInstalledAddonShowAPrimaryBuyNowButton, but starts from an
            // uninstalled plugin, so consent may be needed.
            testPage.getPage().getPlugin(MARKETPLACE).tryPlugin();
            testPage.getPage().getPlugin(MARKETPLACE).acceptInstallationConsentIfRequired();
            testPage.getPage().waitForEvalRedirectDialog().accept();
            testPage.getPage().waitForFakeMacAddonLicensePage().acceptAndPostLicense();
            testPage.getPage().waitForPluginStatusDialog().close();
            // Reloads the page so that both the primary and the secondary buttons are read from
            // the licensed state.
            testPage.reload();
            assertTrue(testPage.getPage().getPlugin(MARKETPLACE).hasPrimaryButton(PluginAction.BUY));
            assertTrue(testPage.getPage().getPlugin(MARKETPLACE).hasSecondaryTextLinkButton(PluginAction.MANAGE));
        }
        finally
        {
            // Clears the cookie, removes the license and uninstalls, leaving the plugin as the
            // next trial test expects to find it.
            testPage.getPage().clearAuthCookie();
            asSysadmin.ops.removeLicense(MARKETPLACE);
            asSysadmin.ops.uninstallPluginAndVerify(MARKETPLACE);
        }
    }
}
