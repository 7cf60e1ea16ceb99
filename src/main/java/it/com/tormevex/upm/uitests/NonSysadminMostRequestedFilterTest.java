/*
 * Shared UI tests for plugin requests as seen by a user without sysadmin rights. The class is
 * abstract and marked ignored, so JUnit runs the tests only through subclasses. A subclass
 * supplies the REST tester for the viewing user, one for another user, and the page state of the
 * marketplace page. Tests add requests over REST, reload the page so it shows them, then check
 * buttons, lozenges and the dialog listing plugins that other users have requested. Where a test
 * clicks request in the UI, a finally block dismisses that request as sysadmin.
 */
package it.com.tormevex.upm.uitests;

import com.atlassian.upm.api.util.Option;
import com.atlassian.upm.pageobjects.OthersHaveRequestedDialog;
import com.atlassian.upm.pageobjects.PluginAction;
import com.atlassian.upm.pageobjects.PluginMarketplace;
import com.atlassian.upm.test.PageState;
import com.atlassian.upm.test.RestTesterState;
import com.atlassian.upm.test.TestPlugins;
import com.atlassian.upm.test.UpmUiTestBase;

import org.junit.Ignore;
import org.junit.Test;

import static org.hamcrest.MatcherAssert.assertThat;
import static org.hamcrest.Matchers.equalTo;
import static org.hamcrest.Matchers.is;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@Ignore
public abstract class NonSysadminMostRequestedFilterTest extends UpmUiTestBase
{

    private static final String MESSAGE = "Please install this.";

    /**
     * REST tester for the user who views the page; requests made through it count as "mine".
     */
    abstract public RestTesterState getRestTester();

    /**
     * REST tester for a second user; its requests are the ones the other-users dialog should list.
     */
    abstract public RestTesterState getOtherUserRestTester();

    /**
     * Page state of the marketplace page that the subclass sets up; every test reads and reloads
     * the page through it.
     */
    abstract protected PageState<PluginMarketplace> getMarketplacePageState();

    protected PluginMarketplace getMarketplacePage()
    {
        // Delegates to the page state on every call, so tests always get the page object the
        // subclass's state currently holds.
        return getMarketplacePageState().getPage();
    }

    protected void refreshMarketplacePage()
    {
        // Needed after each REST request so the page shows requests made outside the browser.
        getMarketplacePageState().reload();
    }

    @Test
    public void assertThatFreePluginHasRequestButton() throws Exception
    {
        // Tests without requests search by keyword so the plugin is listed even though no one has
        // requested it.
        getMarketplacePage().doSearch("installable");
        assertTrue(getMarketplacePage().getPlugin(TestPlugins.INSTALLABLE).hasButton(PluginAction.MAKE_REQUEST));
    }

    @Test
    public void assertThatFreePluginDoesNotHaveInstallButton() throws Exception
    {
        getMarketplacePage().doSearch("installable");
        // A user without sysadmin rights gets a make-request button instead of install for the
        // installable plugin, and instead of buy or try for the marketplace plugin.
        assertFalse(getMarketplacePage().getPlugin(TestPlugins.INSTALLABLE).hasButton(PluginAction.INSTALL));
    }

    @Test
    public void assertThatPaidPluginHasRequestButton() throws Exception
    {
        getMarketplacePage().doSearch("marketplace");
        assertTrue(getMarketplacePage().getPlugin(TestPlugins.MARKETPLACE).hasButton(PluginAction.MAKE_REQUEST));
    }

    @Test
    public void assertThatPaidPluginDoesNotHaveBuyButton() throws Exception
    {
        getMarketplacePage().doSearch("marketplace");
        assertFalse(getMarketplacePage().getPlugin(TestPlugins.MARKETPLACE).hasButton(PluginAction.BUY));
    }

    @Test
    public void assertThatPaidPluginDoesNotHaveTryButton() throws Exception
    {
        getMarketplacePage().doSearch("marketplace");
        assertFalse(getMarketplacePage().getPlugin(TestPlugins.MARKETPLACE).hasButton(PluginAction.TRY));
    }

    @Test
    public void assertThatPluginRequestedByMeShowsUpInMostRequestedList() throws Exception
    {
        // Made by the viewing user's own tester, unlike the next test, which uses the other user's
        // tester to show that either source puts the plugin on the list.
        getRestTester().ops.addPluginRequest(TestPlugins.INSTALLABLE, MESSAGE);
        refreshMarketplacePage();
        assertTrue(getMarketplacePage().isPluginVisible(TestPlugins.INSTALLABLE));
    }

    @Test
    public void assertThatPluginRequestedBySomeoneElseShowsUpInMostRequestedList() throws Exception
    {
        getOtherUserRestTester().ops.addPluginRequest(TestPlugins.INSTALLABLE, MESSAGE);
        refreshMarketplacePage();
        assertTrue(getMarketplacePage().isPluginVisible(TestPlugins.INSTALLABLE));
    }

    @Test
    public void assertThatRequestedPluginHasRequestCountLozengeWithCorrectCount() throws Exception
    {
        getRestTester().ops.addPluginRequest(TestPlugins.INSTALLABLE, MESSAGE);
        refreshMarketplacePage();
        // One request from the viewing user gives the singular text "1 REQUEST".
        assertThat(getMarketplacePage().getPlugin(TestPlugins.INSTALLABLE).getRequestCountLozengeText(),
                is(equalTo("1 REQUEST")));
    }

    @Test
    public void assertThatRequestedPluginHasRequestCountLozengeWhenOnMostRequestedFilter() throws Exception
    {
        getRestTester().ops.addPluginRequest(TestPlugins.INSTALLABLE, MESSAGE);
        refreshMarketplacePage();
        assertTrue(getMarketplacePage().getPlugin(TestPlugins.INSTALLABLE).hasRequestCountLozenge());
    }

    @Test
    public void assertThatRequestedPluginDoesNotHaveRequestCountLozengeWhenNotOnMostRequestedFilter() throws Exception
    {
        getRestTester().ops.addPluginRequest(TestPlugins.INSTALLABLE, MESSAGE);
        refreshMarketplacePage();
        // Searching after the reload moves the page off the most-requested view, where the lozenge
        // must not show.
        getMarketplacePage().doSearch("installable");
        assertFalse(getMarketplacePage().getPlugin(TestPlugins.INSTALLABLE).hasRequestCountLozenge());
    }

    @Test
    public void assertThatModalAboutPluginsRequestedByOtherUsersAppearsAfterPluginIsRequested() throws Exception
    {
        getOtherUserRestTester().ops.addPluginRequest(TestPlugins.INSTALLABLE, MESSAGE);
        refreshMarketplacePage(); //TODO: do we need the reload here?
        getMarketplacePage().doSearch("marketplace");
        try {
            // Requesting the marketplace plugin in the UI opens the dialog listing plugins that
            // others have requested; the installable plugin's request from the other user must
            // appear there.
            OthersHaveRequestedDialog dialog = getMarketplacePage().getPlugin(TestPlugins.MARKETPLACE)
                    .requestPlugin(Option.some(MESSAGE));
            assertTrue(dialog.isPluginVisible(TestPlugins.INSTALLABLE));
        }
        finally {
            // The UI click created a request for the marketplace plugin, so it is dismissed as
            // sysadmin even when the assertion fails.
            asSysadmin.ops.dismissPluginRequest(TestPlugins.MARKETPLACE);
        }
    }

    @Test
    public void assertThatModalAboutPluginsRequestedByOtherUsersDoesNotIncludePluginsAlsoRequestedByMe()
            throws Exception
    {
        getOtherUserRestTester().ops.addPluginRequest(TestPlugins.INSTALLABLE, MESSAGE);
        getOtherUserRestTester().ops.addPluginRequest(TestPlugins.MARKETPLACE_WITH_POST_INSTALL_URL, MESSAGE);
        // The viewing user now shares the installable request, so the dialog must leave that
        // plugin out while still listing the plugin requested only by the other user.
        getRestTester().ops.addPluginRequest(TestPlugins.INSTALLABLE, MESSAGE);
        refreshMarketplacePage();
        getMarketplacePage().doSearch("marketplace");
        try {
            OthersHaveRequestedDialog dialog = getMarketplacePage().getPlugin(TestPlugins.MARKETPLACE)
                    .requestPlugin(Option.some(MESSAGE));
            assertFalse(dialog.isPluginVisible(TestPlugins.INSTALLABLE));
            assertTrue(dialog.isPluginVisible(TestPlugins.MARKETPLACE_WITH_POST_INSTALL_URL));
        }
        finally {
            asSysadmin.ops.dismissPluginRequest(TestPlugins.MARKETPLACE);
        }
    }

    @Test
    public void assertThatRequestedPluginDoesNotHaveDismissButton() throws Exception
    {
        getRestTester().ops.addPluginRequest(TestPlugins.INSTALLABLE, MESSAGE);
        refreshMarketplacePage();
        // The request exists, but a user without sysadmin rights must not be offered the dismiss
        // button.
        assertFalse(getMarketplacePage().getPlugin(TestPlugins.INSTALLABLE).hasButton(PluginAction.DISMISS_REQUEST));
    }
}
