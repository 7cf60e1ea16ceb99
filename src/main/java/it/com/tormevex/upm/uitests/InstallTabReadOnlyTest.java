/*
 * Checks the read-only parts of the marketplace tab: which plugins each filter lists, what an
 * expanded plugin row shows, and which request lozenges, buttons, prices and install counts
 * appear. Two class rules prepare the data once. One files a plugin request for INSTALLABLE as a
 * non-admin user; the other, as system administrator, loads fake marketplace plugins and filter
 * views and sets a support entitlement number. The page rule is built with
 * reloadForEachTest(false). For that reason each test picks its filter with show before reading
 * rows, and the details helper closes any row it opened.
 */
package it.com.tormevex.upm.uitests;

import com.atlassian.marketplace.client.api.AddonQuery;
import com.atlassian.marketplace.client.model.PaymentModel;
import com.atlassian.upm.pageobjects.AvailablePlugin;
import com.atlassian.upm.pageobjects.AvailablePluginDetails;
import com.atlassian.upm.pageobjects.PluginAction;
import com.atlassian.upm.pageobjects.PluginMarketplace;
import com.atlassian.upm.test.PageState;
import com.atlassian.upm.test.RestTester;
import com.atlassian.upm.test.RestTester.StateChangingOperations;
import com.atlassian.upm.test.TestPlugins;
import com.atlassian.upm.test.UpmUiTestBase;

import org.junit.ClassRule;
import org.junit.Ignore;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;

import static com.atlassian.marketplace.fake.data.MpacOverrides.fakePlugin;
import static com.atlassian.marketplace.fake.data.MpacOverrides.fakeVersion;
import static com.atlassian.marketplace.fake.data.MpacOverrides.fakeView;
import static com.atlassian.marketplace.fake.data.MpacOverrides.mpacOverrides;
import static com.atlassian.upm.test.PageState.pageState;
import static com.atlassian.upm.test.TestPlugins.BUNDLED;
import static com.atlassian.upm.test.TestPlugins.INSTALLABLE;
import static com.atlassian.upm.test.TestPlugins.JIRA_CALENDAR;
import static com.atlassian.upm.test.TestPlugins.LICENSE_CHECKER_ROLE_BASED;
import static com.atlassian.upm.test.TestPlugins.MARKETPLACE;
import static com.atlassian.upm.test.TestPlugins.NONDEPLOYABLE;
import static com.atlassian.upm.test.TestPlugins.USER_INSTALLED_WITH_MODULES;
import static com.atlassian.upm.test.rule.TestRules.pageStateRule;
import static com.atlassian.upm.test.rule.TestRules.setupRule;
import static org.hamcrest.MatcherAssert.assertThat;
import static org.hamcrest.Matchers.equalTo;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class InstallTabReadOnlyTest extends UpmUiTestBase
{
    /**
     * Keys of fake plugins that exist only in the overrides below. The same strings are placed
     * into the filter views by key, and one test expects a key as a row title.
     */
    private static final String NO_BINARY_URL = "plugin-listing-with-no-binary-url";
    private static final String PVA_TOP_VENDOR = "pva-plugin-from-top-vendor";
    private static final String FREE_TOP_VENDOR = "free-plugin-from-top-vendor";
    private static final String DATA_CENTER_COMPATIBLE = "free-data-center-compatible";
    private static final String TOP_VENDOR_NAME = "AAA Trusty Vendor";

    @ClassRule
    public static TestRule setupUserRequest = setupRule(asNonAdmin, new RestTester.UnsafeTestTask() {
        public void run(StateChangingOperations ops) throws Exception {
            ops.addPluginRequest(INSTALLABLE, "");
        }
    });

    @ClassRule
    public static TestRule setupPlugins = setupRule(asSysadmin, new RestTester.UnsafeTestTask() {
        public void run(StateChangingOperations ops) throws Exception {
            // JIRA_CALENDAR's fake listing answers with error code 404, so its details fail to
            // load. The other plugins get vendors, payment models, support status or data-center
            // compatibility on a single version 1.0. The views fix which keys each filter lists
            // and in what order: FEATURED holds only NO_BINARY_URL, POPULAR only INSTALLABLE, and
            // RECENTLY_UPDATED nine keys starting with INSTALLABLE, then JIRA_CALENDAR.
            ops.setFakeMpacOverrides(mpacOverrides()
                .plugins(fakePlugin(NO_BINARY_URL),
                         fakePlugin(JIRA_CALENDAR).errorCode(404),
                         fakePlugin(USER_INSTALLED_WITH_MODULES).vendorName("Atlassian")
                                                                .versions(fakeVersion("1.0")
                                                                          .paymentModel(PaymentModel.PAID_VIA_ATLASSIAN)
                                                                          .supportStatus(true)),
                         fakePlugin(PVA_TOP_VENDOR).vendorName(TOP_VENDOR_NAME)
                                                   .versions(fakeVersion("1.0")
                                                            .paymentModel(PaymentModel.PAID_VIA_ATLASSIAN)
                                                            .supportStatus(true)),
                         fakePlugin(FREE_TOP_VENDOR).vendorName(TOP_VENDOR_NAME)
                                                   .versions(fakeVersion("1.0")
                                                            .paymentModel(PaymentModel.FREE)
                                                            .supportStatus(true)),
                         fakePlugin(DATA_CENTER_COMPATIBLE)
                                            .versions(fakeVersion("1.0")
                                            .marketplaceType(PaymentModel.FREE)
                                            .dataCenterCompatible(true)))
                .views(fakeView(AddonQuery.View.FEATURED, NO_BINARY_URL),
                       fakeView(AddonQuery.View.POPULAR, INSTALLABLE.getKey()),
                       fakeView(AddonQuery.View.RECENTLY_UPDATED, INSTALLABLE.getKey(),
                                                                  JIRA_CALENDAR.getKey(),
                                                                  MARKETPLACE.getKey(),
                                                                  NONDEPLOYABLE.getKey(),
                                                                  USER_INSTALLED_WITH_MODULES.getKey(),
                                                                  PVA_TOP_VENDOR,
                                                                  FREE_TOP_VENDOR,
                                                                  DATA_CENTER_COMPATIBLE,
                                                                  BUNDLED.getKey())));
            ops.setSen("SEN-12345");    
        }
    });

    /**
     * Static holder shared by every test, so the page and any filter or row state it holds carry
     * over between tests.
     */
    private static PageState<PluginMarketplace> testPage = pageState(PluginMarketplace.class);

    @Rule
    public TestRule pageRule = pageStateRule(testPage).reloadForEachTest(false);

    @Test
    public void assertThatFeaturedPluginsAreDisplayedWhenSelected() throws Exception {
        testPage.getPage().show(PluginMarketplace.Filter.FEATURED);
        // FEATURED lists only NO_BINARY_URL, so row 0 is expected to show that key as its title.
        assertEquals(testPage.getPage().getPluginTitleAtRow(0), NO_BINARY_URL);
    }

    @Test
    public void assertThatPopularPluginsAreDisplayedWhenSelected() throws Exception {
        testPage.getPage().show(PluginMarketplace.Filter.POPULAR);
        // POPULAR lists only INSTALLABLE, so row 0 is expected to carry that plugin's name.
        assertEquals(testPage.getPage().getPluginTitleAtRow(0), INSTALLABLE.getName());
    }

    @Test
    public void assertThatAvailablePluginsAreDisplayedWhenSelected() throws Exception {
        // this tests the ability to have more than one available add-on in the list
        testPage.getPage().show(PluginMarketplace.Filter.RECENT);
        // Index 1 is the second row. In the RECENTLY_UPDATED list set up above, JIRA_CALENDAR
        // comes second after INSTALLABLE, so the RECENT filter is expected to follow that order.
        assertEquals(testPage.getPage().getPluginTitleAtRow(1), JIRA_CALENDAR.getName()); 
    }

    @Test
    public void assertThatClickingAvailablePluginRowShowsPluginDetails() throws Exception {
        withAvailablePluginDetailsOpened(PluginMarketplace.Filter.RECENT, INSTALLABLE, new RunnableWith<AvailablePluginDetails>() {
            public void apply(AvailablePluginDetails details) {
                // Checks the expanded state through the page's own row rather than through the
                // details object passed in.
                assertTrue(testPage.getPage().getPlugin(INSTALLABLE).isExpanded());
            }
        });
    }
    
    @Test
    public void assertThatExpandingPluginWithUnavailableDetailsShowsErrorMessage() throws Exception {
        withAvailablePluginDetailsOpened(PluginMarketplace.Filter.RECENT, JIRA_CALENDAR, new RunnableWith<AvailablePluginDetails>() {
            public void apply(AvailablePluginDetails details) {
                // JIRA_CALENDAR's fake listing returns 404, so its details pane is expected to
                // show an error message instead of plugin content.
                assertTrue(details.isErrorMessage());
            }
        });
    }

    @Test
    public void verifyPluginHasAvailablePluginVersion() throws Exception {
        withAvailablePluginDetailsOpened(PluginMarketplace.Filter.RECENT, INSTALLABLE, new RunnableWith<AvailablePluginDetails>() {
            public void apply(AvailablePluginDetails details) {
                // The version is expected in display form, with a "v. " prefix before the 1.0
                // number.
                assertThat(details.getAvailablePluginVersion(), equalTo("v. 1.0"));
            }
        });
    }

    @Test
    public void verifyP2PluginDoesNotHaveScopes() throws Exception {
        withAvailablePluginDetailsOpened(PluginMarketplace.Filter.RECENT, INSTALLABLE, new RunnableWith<AvailablePluginDetails>() {
            public void apply(AvailablePluginDetails details) {
                assertFalse(details.hasScopeList());
            }
        });
    }

    @Test
    public void assertThatNonRequestedPluginDoesNotHaveRequestCountLozenge() {
        // NONDEPLOYABLE was never requested, so no request-count lozenge is expected under any
        // filter.
        assertFalse(testPage.getPage()
            .show(PluginMarketplace.Filter.RECENT).getPlugin(NONDEPLOYABLE).hasRequestCountLozenge());
    }

    @Test
    public void assertThatRequestedPluginDoesNotHaveRequestCountLozengeWhenMostRequestedFilterIsNotSelected() {
        // INSTALLABLE was requested by the class rule, but the lozenge is expected only under a
        // most-requested filter, so under RECENT it must be absent.
        assertFalse(testPage.getPage()
            .show(PluginMarketplace.Filter.RECENT).getPlugin(INSTALLABLE).hasRequestCountLozenge());
    }

    @Test
    public void assertThatSysadminDoesNotSeeRequestButton() {
        // Even though INSTALLABLE carries a pending request, this page is expected to offer no
        // MAKE_REQUEST button on its row.
        assertFalse(testPage.getPage()
            .show(PluginMarketplace.Filter.RECENT).getPlugin(INSTALLABLE).hasButton(PluginAction.MAKE_REQUEST));
    }

    @Test
    @Ignore
    public void roleBasedPricingPluginDisplaysRoleBasedPrice() throws Exception {
        assertThat(testPage.getPage()
            .show(PluginMarketplace.Filter.TOPGROSSING).getPlugin(LICENSE_CHECKER_ROLE_BASED).getPluginPrice(),
            equalTo("Starting at $13 for 3 agents"));
    }

    public void unTrialedUnpurchasedAddonHasPrimaryFreeTrialAndSecondaryBuyAndManageLinks() throws Exception
    {
        // MARKETPLACE is expected to lead with a trial button as its primary action and to offer
        // buying only as a secondary text link.
        AvailablePlugin plugin = testPage.getPage()
            .show(PluginMarketplace.Filter.RECENT).getPlugin(MARKETPLACE);
        assertTrue(plugin.hasPrimaryButton(PluginAction.TRIAL_SUBSCRIBE));
        assertTrue(plugin.hasSecondaryTextLinkButton(PluginAction.BUY));
    }

    @Test
    public void installablePluginHasInstallationCount() {
        assertThat(testPage.getPage()
            .show(PluginMarketplace.Filter.RECENT).getPlugin(INSTALLABLE).getInstallationCount(),
            equalTo("1,000 installations"));
    }

    @Test
    public void installedBundledPluginHasPreinstalledInsteadOfDownloadCount() throws Exception {
        // BUNDLED is in the RECENTLY_UPDATED view; where other rows show an installation count, a
        // bundled plugin is expected to show "Preinstalled".
        assertThat(testPage.getPage().show(PluginMarketplace.Filter.RECENT).getPlugin(BUNDLED).getInstallationCount(),
                equalTo("Preinstalled"));
    }

    /**
     * Shows the given filter, finds the plugin's row, opens its details and hands them to the
     * task. Every details test above passes its assertion in as such a task.
     */
    protected static void withAvailablePluginDetailsOpened(PluginMarketplace.Filter filter,
            String pluginKey, RunnableWith<AvailablePluginDetails> task)
    {
        // show returns the page, so the row lookup runs against the list of the filter just
        // chosen.
        AvailablePlugin plugin = testPage.getPage().show(filter).getPlugin(pluginKey);
        try {
            task.apply(plugin.openPluginDetails());
        } finally {
            // Closing in finally runs even when the task's assertion throws, so no expanded row is
            // left open on the shared page for the next test.
            plugin.closePluginDetails();
        }
    }

    /**
     * Overload for the test-plugin constants; it passes the plugin's key to the string-keyed
     * helper above.
     */
    protected static void withAvailablePluginDetailsOpened(PluginMarketplace.Filter filter,
            TestPlugins testPlugin, RunnableWith<AvailablePluginDetails> task)
    {
        withAvailablePluginDetailsOpened(filter, testPlugin.getKey(), task);
    }
}
