/*
 * UI tests for the OSGi page, which is loaded through a page-state rule. Two tests expand the row
 * of one test plugin and check that it opens without error. A third filters the add-on list by
 * keyword and checks the resulting count.
 */
package it.com.tormevex.upm.uitests;

import com.atlassian.upm.pageobjects.OSGiPage;
import com.atlassian.upm.pageobjects.PluginRow;
import com.atlassian.upm.test.PageState;
import com.atlassian.upm.test.TestPlugins;
import com.atlassian.upm.test.UpmUiTestBase;
import com.atlassian.upm.test.rule.TestRules;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;

import static com.atlassian.upm.test.PageState.pageState;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class OSGiTabTest extends UpmUiTestBase
{
    private static PageState<OSGiPage> testPage = pageState(OSGiPage.class);
    @Rule
    public TestRule pageRule = TestRules.pageStateRule(testPage);

    @Test
    public void assertThatTestBundleImportPackageHeaderIsExpandable()
    {
        // expandPluginRow returns the row it expanded, so each assertion reads that row's state
        // directly.
        PluginRow expandedPluginRow = testPage.getPage().expandPluginRow(TestPlugins.NOT_RELOADABLE);
        assertTrue(expandedPluginRow.isExpanded());
    }

    @Test
    public void assertThatTestBundleImportPackageHeaderExpandsWithoutError()
    {
        PluginRow expandedPluginRow = testPage.getPage().expandPluginRow(TestPlugins.NOT_RELOADABLE);
        assertFalse(expandedPluginRow.hasError());
    }

    @Test
    public void assertThatFilteringByKeywordFiltersByKeyword()
    {
        testPage.getPage().filterOsgiAddons("test-plugin-v2-bundled");
        // Filtering by this keyword must leave exactly five add-ons; the count is compared as a
        // long.
        assertEquals(5L, testPage.getPage().getOsgiAddonCount());
    }
}
