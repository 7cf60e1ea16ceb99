/*
 * Reuses the inherited most-requested filter tests with the page opened as the non-admin user and
 * REST calls made as that same user, so what the page shows can be compared with what REST reports
 * for one person.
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
 * Runs the most-requested filter tests as a non-admin user, with the regular admin as the other
 * user.
 */
public class RegularUserMostRequestedFilterTest extends NonSysadminMostRequestedFilterTest
{
    /**
     * Static, so every test in the class shares one page state; the rule reopens it before each
     * test.
     */
    private static PageState<PluginMarketplace> testPage = PageState.pageState(PluginMarketplace.class)
        .withPageParams(PluginMarketplace.Filter.MOST_REQUESTED).asUser(TestUser.NON_ADMIN);
    @Rule
    public TestRule pageRule = TestRules.pageStateRule(testPage);

    @Override
    public RestTesterState getRestTester()
    {
        return asNonAdmin;
    }

    @Override
    public RestTesterState getOtherUserRestTester()
    {
        return asRegularAdmin;
    }

    @Override
    protected PageState<PluginMarketplace> getMarketplacePageState()
    {
        return testPage;
    }
}
