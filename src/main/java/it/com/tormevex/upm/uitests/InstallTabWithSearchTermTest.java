/*
 * Checks that opening the marketplace page with "marketplace" as its page parameter starts in a
 * search-results view. That view is expected to find the MARKETPLACE plugin but not INSTALLABLE. A
 * further test checks that a search run after picking a category still finds its match. The page
 * holder is static and the rule does not reload per test, so the one test that changes filter and
 * search resets the page afterwards.
 */
package it.com.tormevex.upm.uitests;

import com.atlassian.upm.pageobjects.PluginMarketplace;
import com.atlassian.upm.test.PageState;
import com.atlassian.upm.test.UpmUiTestBase;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;

import static com.atlassian.upm.test.PageState.pageState;
import static com.atlassian.upm.test.TestPlugins.INSTALLABLE;
import static com.atlassian.upm.test.TestPlugins.MARKETPLACE;
import static com.atlassian.upm.test.TestPlugins.OSGI_BUNDLE;
import static com.atlassian.upm.test.rule.TestRules.pageStateRule;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class InstallTabWithSearchTermTest extends UpmUiTestBase
{
    /**
     * The "marketplace" page parameter is the search term the first three tests rely on.
     */
    private static PageState<PluginMarketplace> testPage =
        pageState(PluginMarketplace.class).withPageParams("marketplace");

    @Rule
    public TestRule pageRule = pageStateRule(testPage).reloadForEachTest(false);

    @Test
    public void assertThatGivingASearchTermRequestParameterCausesTheSearchResultsViewToAppear() throws Exception
    {
        assertTrue(testPage.getPage().hasSearchQuery());
    }

    @Test
    public void assertThatGivingASearchTermRequestParameterSetToMarketplaceFindsMarketplacePlugin() throws Exception
    {
        assertTrue(testPage.getPage().isPluginVisible(MARKETPLACE));
    }

    @Test
    public void assertThatGivingASearchTermRequestParameterSetToMarketplaceDoesNotFindInstallablePlugin() throws Exception
    {
        assertFalse(testPage.getPage().isPluginVisible(INSTALLABLE));
    }

    @Test
    public void assertSearchingWithCategoryAndQueryReturnsExpectedResults() throws Exception
    {
        try {
            testPage.getPage().show(PluginMarketplace.Filter.FEATURED);
            // The "osgi" query runs inside the FEATURED category, and OSGI_BUNDLE is expected
            // among its results.
            testPage.getPage().doSearch("osgi");
            assertTrue(testPage.getPage().isPluginVisible(OSGI_BUNDLE));
        } finally {
            // Resetting in finally restores the holder's starting state even when the assertion
            // fails, so other tests still see the search set by the page parameters.
            testPage.reset();
        }
    }
}
