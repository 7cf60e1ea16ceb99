/*
 * Checks the compatibility page, which groups installed plugins as compatible, needing a product
 * update, unknown or incompatible for a chosen product build number. A class rule runs once for
 * all tests: it loads fake marketplace data describing four test plugins, with build-number limits
 * on their versions, and installs them, so every test reads the same installed set. Tests then
 * pick a build through the page object, read the names shown in each group, and compare them with
 * display names from defaultPluginName. The one test that changes plugin state undoes the change
 * in a finally block, because the setup is not repeated.
 */
package it.com.tormevex.upm.uitests;

import com.atlassian.marketplace.fake.data.PluginJarBuilder;
import com.atlassian.upm.pageobjects.CompatibilityCheck;
import com.atlassian.upm.pageobjects.PluginRow;
import com.atlassian.upm.test.PageState;
import com.atlassian.upm.test.RestTester.StateChangingOperations;
import com.atlassian.upm.test.RestTester.UnsafeTestTask;
import com.atlassian.upm.test.UpmUiTestBase;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Ordering;

import java.io.File;
import java.io.IOException;
import java.text.Collator;
import java.util.List;
import java.util.Locale;

import org.codehaus.jettison.json.JSONException;
import org.junit.ClassRule;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;

import static com.atlassian.marketplace.fake.data.MpacOverrides.fakePlugin;
import static com.atlassian.marketplace.fake.data.MpacOverrides.fakeVersion;
import static com.atlassian.marketplace.fake.data.MpacOverrides.mpacOverrides;
import static com.atlassian.marketplace.fake.data.PluginXmlBuilder.buildPluginXml;
import static com.atlassian.marketplace.fake.data.PluginXmlBuilder.defaultPluginName;
import static com.atlassian.upm.test.RestTester.InstallParams.forPluginKey;
import static com.atlassian.upm.test.rule.TestRules.pageStateRule;
import static com.atlassian.upm.test.rule.TestRules.setupRule;
import static com.google.common.collect.Iterables.isEmpty;
import static org.hamcrest.MatcherAssert.assertThat;
import static org.hamcrest.Matchers.equalTo;
import static org.hamcrest.Matchers.hasItem;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class CompatibilityTabTest extends UpmUiTestBase
{
    /**
     * Plugin keys used both in the fake marketplace data and for installing; each name gives the
     * group that plugin is expected to land in.
     */
    private static final String compatiblePlugin = "test-plugin-1-compatible";
    private static final String updateRequiredPlugin = "test-plugin-2-update-required";
    private static final String updateRequiredAfterProductUpdatePlugin = "test-plugin-3-update-required-after-product-update";
    private static final String incompatiblePlugin = "test-plugin-4-incompatible";

    /**
     * Class-level, so it runs once before all tests rather than per test; any test that changes
     * state must undo the change itself.
     */
    @ClassRule
    public static TestRule setupData = setupRule(asSysadmin, new UnsafeTestTask()
    {
        // The version given plugin XML is the one described first for each plugin. The first
        // plugin's 1.0 has no limits. The second plugin's 1.0 stops at 999999998, but its 1.1 has
        // no limit. The third plugin's 1.1 stops at 999999998, while its 1.2 starts there. The
        // fourth has only 1.0, capped at 999999998, so none of its versions covers 999999999.
        @Override
        public void run(StateChangingOperations ops) throws Exception
        {
            //generate fake MPAC data
            ops.setFakeMpacOverrides(mpacOverrides()
                .plugins(
                    fakePlugin(compatiblePlugin)
                        .versions(fakeVersion("1.0").pluginXml(buildPluginXml(compatiblePlugin)),
                                  fakeVersion("1.1")),
                    fakePlugin(updateRequiredPlugin)
                        .versions(fakeVersion("1.0").maxAppBuildNumber(999999998)
                                                    .pluginXml(buildPluginXml(updateRequiredPlugin)),
                                  fakeVersion("1.1")),
                    fakePlugin(updateRequiredAfterProductUpdatePlugin)
                        .versions(fakeVersion("1.1").maxAppBuildNumber(999999998)
                                                    .pluginXml(buildPluginXml(updateRequiredAfterProductUpdatePlugin)),
                                  fakeVersion("1.2").minAppBuildNumber(999999998)),
                    fakePlugin(incompatiblePlugin)
                        .versions(fakeVersion("1.0").maxAppBuildNumber(999999998)
                                                    .pluginXml(buildPluginXml(incompatiblePlugin)))
                ));

            // Installs all four by key and verifies them in one call; every test depends on these
            // plugins being present.
            ops.installPluginsAndVerify(compatiblePlugin, updateRequiredPlugin, updateRequiredAfterProductUpdatePlugin, incompatiblePlugin);
        }
    });

    /**
     * Shared page holder, bound to each test through pageRule.
     */
    private static PageState<CompatibilityCheck> testPage = PageState.pageState(CompatibilityCheck.class);

    @Rule
    public TestRule pageRule = pageStateRule(testPage);

    @Test
    public void noPluginsVisible()
    {
        Iterable<String> visiblePlugins = testPage.getPage().getVisiblePlugins();

        // Before any build is selected, the page is expected to list no plugins.
        assertTrue(isEmpty(visiblePlugins));
    }

    @Test
    public void recentProductShowsWarningMessage() throws Exception {
        // 999999999 lies above every maxAppBuildNumber in the fake data, which is why the grouping
        // tests below select it.
        testPage.getPage().selectVersion(999999999); // Supposed to be a recent version
        assertTrue(testPage.getPage().isRecentProductWarningDisplayed());
    }

    @Test
    public void nonRecentProductDoesNotShowWarningMessage() throws Exception {
        // 999999998 equals the caps and the minimum set in the fake data, and no recent-product
        // warning is expected for it.
        testPage.getPage().selectVersion(999999998); // First FAKE version, supposed to be a little out of date
        assertFalse(testPage.getPage().isRecentProductWarningDisplayed());
    }

    @Test
    public void versionCompatibilityTabIncludesTestPluginInCompatibleCategory() throws Exception
    {
        testPage.getPage().selectVersion(999999999);

        Iterable<String> visibleCompatiblePlugins = testPage.getPage().getVisibleCompatiblePlugins();

        assertThat(visibleCompatiblePlugins, hasItem(defaultPluginName(compatiblePlugin)));
    }

    @Test
    public void pluginsInProductUpdateCategoryHaveDisableButton() throws JSONException
    {
        testPage.getPage().selectVersion(999999999);

        // The third plugin's 1.1 is capped at 999999998, and only its 1.2 reaches 999999999; the
        // test expects it in the product-update group with a disable button.
        assertTrue(testPage.getPage().pluginIsDisablable(updateRequiredAfterProductUpdatePlugin));
    }

    @Test
    public void pluginsInProductUpdateCategoryDisableButtonWorks() throws Exception
    {
        testPage.getPage().selectVersion(999999999);
        // The row is fetched before disabling so that the same row object can be checked
        // afterwards.
        PluginRow pluginRow = testPage.getPage().getPluginRow(updateRequiredAfterProductUpdatePlugin);

        try
        {
            testPage.getPage().disable(updateRequiredAfterProductUpdatePlugin);

            assertTrue(pluginRow.isDisabled());
        }
        finally
        {
            // Re-enables the plugin and clears undo state even when the assertion fails, because
            // the class-level setup will not run again for later tests.
            asSysadmin.ops.enablePlugin(updateRequiredAfterProductUpdatePlugin);
            asSysadmin.ops.clearUndoState();
        }
    }

    @Test
    public void versionCompatibilityTabIncludesTestPluginInProductUpdateCategory() throws JSONException, IOException
    {
        testPage.getPage().selectVersion(999999999);

        Iterable<String> visibleProductUpdatePlugins = testPage.getPage().getVisibleProductUpdatePlugins();

        assertThat(visibleProductUpdatePlugins, hasItem(defaultPluginName(updateRequiredAfterProductUpdatePlugin)));
    }

    @Test
    public void versionCompatibilityTabIncludesPluginNotOnMpacInUnknownCategory() throws Exception
    {
        //install a plugin that is not on the Marketplace

        String pluginKey = "test-unknown-plugin";
        String pluginName = "Unknown Plugin";
        // Builds a plugin jar whose key does not appear in the fake marketplace data, with a fixed
        // display name that the assertion looks for.
        File artifact = new PluginJarBuilder(buildPluginXml(pluginKey).name(pluginName).build()).buildJarFile();

        asSysadmin.ops.installPluginAndWaitForCompletion(forPluginKey(pluginKey).withFile(artifact));

        testPage.getPage().selectVersion(999999999);

        Iterable<String> visibleUnknownPlugins = testPage.getPage().getVisibleUnknownPlugins();

        // Matches the name given to the jar rather than defaultPluginName, because this plugin's
        // XML sets its own name.
        assertThat(visibleUnknownPlugins, hasItem(pluginName));
    }

    @Test
    public void versionCompatibilityTabIncludesTestPluginInIncompatibleCategory() throws Exception
    {
        testPage.getPage().selectVersion(999999999);

        Iterable<String> visibleIncompatiblePlugins = testPage.getPage().getVisibleIncompatiblePlugins();

        // Only the fourth plugin has no version that reaches 999999999, and this group check
        // expects it among the incompatible plugins.
        assertThat(visibleIncompatiblePlugins, hasItem(defaultPluginName(incompatiblePlugin)));
    }

    @Test
    public void versionCompatibilityTabSortsUnknownCategory() throws JSONException, IOException
    {
        // If the unknown group is empty, its sorted copy is also empty and the assertion passes.
        testPage.getPage().selectVersion(999999998); // first FAKE build number
        List<String> visibleUnknownPlugins = ImmutableList.copyOf(testPage.getPage().getVisibleUnknownPlugins());

        // Sorting a copy and comparing it with the shown order passes only if the page already
        // lists the names in collator order.
        List<String> expectedSortedList = new CompatibilityOrdering().sortedCopy(visibleUnknownPlugins);

        assertThat(visibleUnknownPlugins, equalTo(expectedSortedList));
    }

    /**
     * Guava Ordering that delegates to a Collator, so the expected order follows the locale-aware
     * rules of the JVM's default locale rather than String.compareTo.
     */
    private final static class CompatibilityOrdering extends Ordering<String>
    {
        private final Collator collator;

        public CompatibilityOrdering()
        {
            // The locale is read once, when the ordering is built; a different default locale on
            // the test machine changes the expected order.
            this.collator = Collator.getInstance(Locale.getDefault());
        }

        @Override
        public int compare(final String p1, final String p2)
        {
            return collator.compare(p1, p2);
        }
    }
}
