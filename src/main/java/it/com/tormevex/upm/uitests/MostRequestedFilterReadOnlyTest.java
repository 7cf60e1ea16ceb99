/*
 * UI tests for the most-requested marketplace view that only read the page. Two class rules add
 * the plugin requests once for the whole class, and the page is opened once with the
 * most-requested filter and is not reloaded between tests. The installable test plugin gets two
 * requests with messages, one from a non-admin and one from a regular admin. The marketplace test
 * plugin gets one request with an empty message from the non-admin. The tests then check
 * visibility, expanded request details, request-count lozenges and action buttons against exactly
 * these requests.
 */
package it.com.tormevex.upm.uitests;

import com.atlassian.pageobjects.elements.PageElement;
import com.atlassian.upm.pageobjects.PluginAction;
import com.atlassian.upm.pageobjects.PluginMarketplace;
import com.atlassian.upm.pageobjects.PluginMarketplace.Filter;
import com.atlassian.upm.test.PageState;
import com.atlassian.upm.test.RestTester.StateChangingOperations;
import com.atlassian.upm.test.RestTester.UnsafeTestTask;
import com.atlassian.upm.test.TestPlugins;
import com.atlassian.upm.test.TestUser;
import com.atlassian.upm.test.UpmUiTestBase;
import com.atlassian.upm.test.rule.TestRules;

import org.hamcrest.MatcherAssert;
import org.junit.ClassRule;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;

import static com.atlassian.upm.test.PageState.pageState;
import static org.hamcrest.MatcherAssert.assertThat;
import static org.hamcrest.Matchers.allOf;
import static org.hamcrest.Matchers.anyOf;
import static org.hamcrest.Matchers.containsString;
import static org.hamcrest.Matchers.equalTo;
import static org.hamcrest.Matchers.is;
import static org.hamcrest.Matchers.not;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * Tests that have the @ClassRule setup to do something does not reload the browser for each test.
 * Tests that does not do any action able to change data can avoid reloading.
 */

public class MostRequestedFilterReadOnlyTest extends UpmUiTestBase
{
    /**
     * Usernames come from the shared test credentials and full names are literals; the detail
     * assertions accept either form for each requester, so they pass whichever one the page
     * displays.
     */
    private static final String USERNAME_USER = TestUser.NON_ADMIN.getCredentials().get().username;
    private static final String FULLNAME_USER = "Barney User";
    private static final String USERNAME_ADMIN = TestUser.REGULAR_ADMIN.getCredentials().get().username;
    private static final String FULLNAME_ADMIN = "Betty Admin";
    /**
     * Each message is attached to a request for the installable plugin, so both must appear
     * together in that plugin's expanded details.
     */
    private static final String MESSAGE_USER = "Please install this plugin.";
    private static final String MESSAGE_ADMIN = "I want it too!";

    /**
     * See {@link MostRequestedFilterReadOnlyTest} class level comment.
     */
    @ClassRule
    public static TestRule setupUserRequest = TestRules.setupRule(asNonAdmin,
            new UnsafeTestTask() {
                @Override
                public void run(StateChangingOperations ops) throws Exception {
                    // As the non-admin: one request with a message for the installable plugin, and
                    // one with an empty message for the marketplace plugin, which the no-message
                    // and single-count tests rely on.
                    ops.addPluginRequest(TestPlugins.INSTALLABLE, MESSAGE_USER);
                    ops.addPluginRequest(TestPlugins.MARKETPLACE, "");
                }
            });

    /**
     * See {@link MostRequestedFilterReadOnlyTest} class level comment.
     */
    @ClassRule
    public static TestRule setupAdminRequest = TestRules.setupRule(asRegularAdmin,
            new UnsafeTestTask() {
                @Override
                public void run(StateChangingOperations ops) throws Exception {
                    // This second request on the installable plugin, from a different user, is
                    // what raises its lozenge count to two.
                    ops.addPluginRequest(TestPlugins.INSTALLABLE, MESSAGE_ADMIN);
                }
            });

    /**
     * Static, so every test in the class reads the same page object opened with the most-requested
     * filter parameter.
     */
    private static PageState<PluginMarketplace> testPage =
            pageState(PluginMarketplace.class).withPageParams(Filter.MOST_REQUESTED);
    /**
     * Turning off per-test reloading is what lets the class reuse one loaded page, so tests here
     * must not change server data; a test that changes page parameters leaves the page in that
     * state for any later test.
     */
    @Rule
    public TestRule pageRule = TestRules
                                       .pageStateRule(testPage)
                                       .reloadForEachTest(false);

    @Test
    public void assertThatRequestedPluginShowsUpInMostRequestedList()
    {
        assertTrue(testPage.getPage().isPluginVisible(TestPlugins.INSTALLABLE));
    }

    @Test
    public void assertThatNonRequestedPluginDoesNotShowUpInMostRequestedList()
    {
        // The setup rules never request this plugin, so it must be absent from the most-requested
        // list.
        assertFalse(testPage.getPage().isPluginVisible(TestPlugins.LEGACY_PLUGIN_NOT_BUNDLED));
    }

    @Test
    public void assertThatRequestedPluginShowsRequestInformationWhenExpanded()
    {
        PageElement message = testPage.getPage().getPlugin(TestPlugins.INSTALLABLE).openPluginDetails().getMessage();
        // The installable plugin carries two requests, so its details must name both requesters,
        // each by username or full name, and contain both messages besides the fixed labels.
        MatcherAssert.assertThat(message.getText(), allOf(
                containsString("User:"),
                anyOf(containsString(USERNAME_USER), containsString(FULLNAME_USER)),
                anyOf(containsString(USERNAME_ADMIN), containsString(FULLNAME_ADMIN)),
                containsString("Submitted at:"),
                containsString("Message:"),
                containsString(MESSAGE_USER),
                containsString(MESSAGE_ADMIN)));
    }

    @Test
    public void assertThatRequestedPluginWithNoMessageShowsRequestInformationWithNoMessageWhenExpanded()
    {
        PageElement message = testPage.getPage().getPlugin(TestPlugins.MARKETPLACE).openPluginDetails().getMessage();
        // The marketplace request was made with an empty message, so only the non-admin's request
        // shows and the "Message:" label must not appear at all.
        MatcherAssert.assertThat(message.getText(), allOf(
                containsString("User:"),
                anyOf(containsString(USERNAME_USER), containsString(FULLNAME_USER)),
                containsString("Submitted at:"),
                not(containsString("Message:"))));
    }

    @Test
    public void assertThatRequestedPluginHasRequestCountLozengeWhenOnMostRequestedFilter()
    {
        assertTrue(testPage.getPage().getPlugin(TestPlugins.MARKETPLACE).hasRequestCountLozenge());
    }

    @Test
    public void assertThatRequestedPluginDoesNotHaveRequestCountLozengeWhenNotOnMostRequestedFilter()
    {
        // Calling changePageParams with no arguments and then searching takes the page off the
        // most-requested view; the plugin is still found by the search, but it must show no
        // lozenge there.
        testPage.changePageParams();
        testPage.getPage().doSearch("marketplace");
        assertFalse(testPage.getPage().getPlugin(TestPlugins.MARKETPLACE).hasRequestCountLozenge());
    }

    @Test
    public void assertThatPluginWithTwoRequestsHasRequestCountLozengeWithCorrectCount()
    {
        // Two requests, one from each setup rule, give the plural text "2 REQUESTS".
        assertThat(testPage.getPage().getPlugin(TestPlugins.INSTALLABLE).getRequestCountLozengeText(),
                is(equalTo("2 REQUESTS")));
    }

    @Test
    public void assertThatPluginWithOneRequestHasRequestCountLozengeWithCorrectCount()
    {
        // The marketplace plugin has one request from the non-admin only, so the lozenge reads the
        // singular "1 REQUEST".
        assertThat(testPage.getPage().getPlugin(TestPlugins.MARKETPLACE).getRequestCountLozengeText(),
                is(equalTo("1 REQUEST")));
    }

    @Test
    public void assertThatRequestedFreePluginHasInstallButton()
    {
        // On this view the installable plugin is expected to offer install and dismiss, while the
        // marketplace plugin offers buy, try and dismiss instead.
        assertTrue(testPage.getPage().getPlugin(TestPlugins.INSTALLABLE).hasButton(PluginAction.INSTALL));
    }

    @Test
    public void assertThatRequestedFreePluginHasDismissButton()
    {
        assertTrue(testPage.getPage().getPlugin(TestPlugins.INSTALLABLE).hasButton(PluginAction.DISMISS_REQUEST));
    }

    @Test
    public void assertThatRequestedPaidPluginHasBuyButton()
    {
        assertTrue(testPage.getPage().getPlugin(TestPlugins.MARKETPLACE).hasButton(PluginAction.BUY));
    }

    @Test
    public void assertThatRequestedPaidPluginHasTryButton()
    {
        assertTrue(testPage.getPage().getPlugin(TestPlugins.MARKETPLACE).hasButton(PluginAction.TRY));
    }

    @Test
    public void assertThatRequestedPaidPluginHasDismissButton()
    {
        assertTrue(testPage.getPage().getPlugin(TestPlugins.MARKETPLACE).hasButton(PluginAction.DISMISS_REQUEST));
    }

    @Test
    public void assertThatRequestedPluginDoesNotHaveRequestButton()
    {
        // The marketplace plugin already has a request from setup, so no make-request button is
        // offered on this view.
        assertFalse(testPage.getPage().getPlugin(TestPlugins.MARKETPLACE).hasButton(PluginAction.MAKE_REQUEST));
    }

    @Test
    public void assertThatMostRequestedDropdownOptionIsAvailableByDefault()
    {
        // Plugin requests stay enabled for this class, so the most-requested option is present;
        // the tests that disable requests sit in a class that reloads its page for each test.
        assertTrue(testPage.getPage().hasFilter(Filter.MOST_REQUESTED));
    }
}
