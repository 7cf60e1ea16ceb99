/*
 * Reuses the user settings dialog tests of AbstractUserSettingsDialogTest but as a non-admin. Both
 * the REST tester and the marketplace page state are bound to non-admin users.
 */
package it.com.tormevex.upm.uitests;

import com.atlassian.upm.pageobjects.PluginMarketplace;
import com.atlassian.upm.test.PageState;
import com.atlassian.upm.test.RestTesterState;
import com.atlassian.upm.test.TestUser;
import com.atlassian.upm.test.rule.TestRules;

import org.junit.Rule;
import org.junit.rules.TestRule;

/**
 * Runs the user settings dialog tests as a non-admin user.
 */
public class RegularUserSettingsDialogTest extends AbstractUserSettingsDialogTest
{
    @Override
    public RestTesterState getRestTester()
    {
        return asNonAdmin;
    }

    /**
     * Page state opened as TestUser.NON_ADMIN, matching the asNonAdmin tester that getRestTester
     * returns.
     */
    private static PageState<PluginMarketplace> testPage =
            PageState.pageState(PluginMarketplace.class).asUser(TestUser.NON_ADMIN);
    @Rule
    public TestRule pageRule = TestRules.pageStateRule(testPage);

    @Override
    protected PageState<PluginMarketplace> getMarketplacePageState()
    {
        return testPage;
    }
}
