/*
 * UI tests for the most-requested marketplace view whose steps change server state, so the page
 * rule keeps its default reload setting instead of sharing one page across tests. One test turns
 * off plugin requests and checks that the filter option disappears. The others go through
 * requestAndThenRunTaskAndUninstallPlugin: a non-admin requests a plugin, the test clicks install,
 * buy or dismiss on it and asserts the result, and the plugin is uninstalled as sysadmin
 * afterwards even if the assertions fail.
 */
package it.com.tormevex.upm.uitests;

import com.atlassian.upm.pageobjects.PluginAction;
import com.atlassian.upm.pageobjects.PluginMarketplace;
import com.atlassian.upm.pageobjects.PluginMarketplace.Filter;
import com.atlassian.upm.test.PageState;
import com.atlassian.upm.test.TestPlugins;
import com.atlassian.upm.test.UpmUiTestBase;
import com.atlassian.upm.test.rule.TestRules;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;

import static com.atlassian.upm.test.PageState.pageState;
import static org.junit.Assert.assertFalse;

public class MostRequestedFilterTest extends UpmUiTestBase
{
    /**
     * Message sent with every request that the helper creates.
     */
    private static final String MESSAGE = "Please install this.";

    private static PageState<PluginMarketplace> testPage =
            pageState(PluginMarketplace.class).withPageParams(Filter.MOST_REQUESTED);
    @Rule
    public TestRule pageRule = TestRules.pageStateRule(testPage);

    @Test
    public void assertThatMostRequestedDropdownOptionIsNotAvailableWhenPluginRequestFunctionalityIsDisabled() throws Exception
    {
        // Requests are turned off over REST as sysadmin before the page is reopened;
        // changePageParams is what makes the dropdown reflect the new setting.
        asSysadmin.ops.setPluginRequestsDisablement(true);
        testPage.changePageParams();

        assertFalse(testPage.getPage().hasFilter(Filter.MOST_REQUESTED));
    }

    @Test
    public void assertThatClickingTheInstallButtonRemovesAssociatedPluginRequests() throws Exception
    {
        final TestPlugins plugin = TestPlugins.INSTALLABLE;
        // After installing, the page is reloaded so the list comes from the server again; the
        // request counts as removed only if the plugin no longer appears on the most-requested
        // view.
        requestAndThenRunTaskAndUninstallPlugin(plugin, new Runnable() {
            @Override public void run() {
                testPage.getPage().getPlugin(plugin).installPlugin();
                testPage.reload();
                assertFalse(testPage.getPage().isPluginVisible(plugin));
            }
        });
    }

    @Test
    public void assertThatClickingTheBuyButtonRemovesAssociatedPluginRequests() throws Exception
    {
        final TestPlugins plugin = TestPlugins.MARKETPLACE;
        requestAndThenRunTaskAndUninstallPlugin(plugin, new Runnable() {
            @Override public void run() {
                // Buying also needs the installation consent accepted before the request is
                // removed and the reload can show the plugin gone.
                testPage.getPage().getPlugin(plugin).buyPluginAndAcceptInstallationConsent();
                testPage.reload();
                assertFalse(testPage.getPage().isPluginVisible(plugin));
            }
        });
    }

    @Test
    public void assertThatClickingTheDismissButtonDoesNotInstallThePlugin() throws Exception
    {
        final TestPlugins plugin = TestPlugins.MARKETPLACE;
        requestAndThenRunTaskAndUninstallPlugin(plugin, new Runnable() {
            @Override public void run() {
                testPage.getPage().getPlugin(plugin).dismissPlugin();
                // Checked over REST as sysadmin instead of on the page, so the assertion reads the
                // server's installed state directly.
                assertFalse(asSysadmin.tester.isPluginInstalled(plugin));
            }
        });
    }

    @Test
    public void assertThatDismissingPluginRequestedByOtherUserHidesDismissButton() throws Exception
    {
        final TestPlugins plugin = TestPlugins.MARKETPLACE;
        requestAndThenRunTaskAndUninstallPlugin(plugin, new Runnable() {
            @Override public void run() {
                // The request was made by the non-admin, so after this dismissal both the dismiss
                // button and the lozenge must disappear on the current page, without a reload.
                testPage.getPage().getPlugin(plugin).dismissPlugin();
                assertFalse(testPage.getPage().getPlugin(plugin).hasButton(PluginAction.DISMISS_REQUEST));
                assertFalse(testPage.getPage().getPlugin(plugin).hasRequestCountLozenge());
            }
        });
    }

    @Test
    public void assertThatClickingTheDismissButtonRemovesAssociatedPluginRequests() throws Exception
    {
        final TestPlugins plugin = TestPlugins.MARKETPLACE;
        requestAndThenRunTaskAndUninstallPlugin(plugin, new Runnable() {
            @Override public void run() {
                testPage.getPage().getPlugin(plugin).dismissPlugin();
                testPage.reload();
                assertFalse(testPage.getPage().isPluginVisible(plugin));
            }
        });
    }

    /**
     * Adds the request as the non-admin, runs the task, and in the finally block uninstalls the
     * plugin as sysadmin, so a failed assertion inside the task still leaves the plugin
     * uninstalled for later tests.
     */
    private void requestAndThenRunTaskAndUninstallPlugin(TestPlugins plugin, Runnable task) throws Exception {
        asNonAdmin.ops.addPluginRequest(plugin, MESSAGE);
        try {
            task.run();
        } finally {
            asSysadmin.ops.uninstallPluginAndVerify(plugin);
        }
    }
}
