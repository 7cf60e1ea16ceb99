/*
 * Checks the marketplace page's banner carousel. It tests whether the carousel shows for a given
 * number of fake banners, how clicking the centre banner replaces the browsing view with a
 * single-plugin view, and how the back link restores the browsing view. A class rule installs five
 * fake banners once, and a per-test rule supplies the page object; two tests set their own banner
 * overrides inside their body. Each click test waits for the carousel, clicks, then checks one
 * element, so every test asserts a single visible effect.
 */
package it.com.tormevex.upm.uitests;

import com.atlassian.upm.pageobjects.PluginMarketplace;
import com.atlassian.upm.test.PageState;
import com.atlassian.upm.test.RestTester;
import com.atlassian.upm.test.RestTester.StateChangingOperations;
import com.atlassian.upm.test.UpmUiTestBase;

import org.junit.ClassRule;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;

import static com.atlassian.marketplace.fake.data.MpacOverrides.fakeBanner;
import static com.atlassian.marketplace.fake.data.MpacOverrides.mpacOverrides;
import static com.atlassian.upm.test.PageState.pageState;
import static com.atlassian.upm.test.TestPlugins.INSTALLABLE;
import static com.atlassian.upm.test.TestPlugins.JIRA_CALENDAR;
import static com.atlassian.upm.test.TestPlugins.JIRA_CHART;
import static com.atlassian.upm.test.TestPlugins.LICENSE_CHECKER;
import static com.atlassian.upm.test.TestPlugins.MARKETPLACE;
import static com.atlassian.upm.test.rule.TestRules.pageStateRule;
import static com.atlassian.upm.test.rule.TestRules.setupRule;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class InstallTabCarouselTest extends UpmUiTestBase
{
    @ClassRule
    public static TestRule setupData = setupRule(asSysadmin, new RestTester.UnsafeTestTask() {
        public void run(StateChangingOperations ops) throws Exception {
            ops.setFakeMpacOverrides(mpacOverrides()
                .banners(fakeBanner(JIRA_CALENDAR), fakeBanner(JIRA_CHART), fakeBanner(MARKETPLACE),
                 fakeBanner(INSTALLABLE), fakeBanner(LICENSE_CHECKER)));
        }
    });

    /**
     * Static, so the single page holder is shared by all tests; pageStateRule below uses it for
     * each test.
     */
    private static PageState<PluginMarketplace> testPage = pageState(PluginMarketplace.class);
    @Rule
    public TestRule pageRule = pageStateRule(testPage);

    @Test
    public void assertThatCarouselIsPresentIfThereAreMoreThanFourBanners() throws Exception
    {
        // Five banners from the class rule count as more than four, so the carousel is expected to
        // be visible.
        testPage.getPage().waitForCarousel();
        assertTrue(testPage.getPage().isCarouselVisible());
    }

    @Test
    public void assertThatCarouselIsPresentIfThereAreFourBanners() throws Exception
    {
        // Four banners is the boundary case: four must be enough for the carousel to show.
        asSysadmin.ops.setFakeMpacOverrides(mpacOverrides()
            .banners(fakeBanner(JIRA_CALENDAR), fakeBanner(JIRA_CHART), fakeBanner(INSTALLABLE), fakeBanner(MARKETPLACE)));
        testPage.getPage().waitForCarousel();
        assertTrue(testPage.getPage().isCarouselVisible());
    }

    @Test
    public void assertThatCarouselIsHiddenIfThereAreLessThanFourBanners() throws Exception
    {
        // Only two banners, below the four needed, so the carousel is expected to stay hidden even
        // though waitForCarousel is still called before the check.
        asSysadmin.ops.setFakeMpacOverrides(mpacOverrides()
            .banners(fakeBanner(JIRA_CALENDAR), fakeBanner(MARKETPLACE)));
        testPage.getPage().waitForCarousel();
        assertFalse(testPage.getPage().isCarouselVisible());
    }

    @Test
    public void assertThatSinglePluginViewIsDisplayedIfCenterCarouselIsClicked() throws Exception
    {
        testPage.getPage().waitForCarousel();
        // Clicking the centre banner switches to that banner's single-plugin view. This test and
        // the next three each check one part of that switch: the single view appears, and the
        // carousel, filters and search box go away.
        testPage.getPage().clickCarouselCenterBanner();
        assertTrue(testPage.getPage().isShowingSinglePluginView());
    }

    @Test
    public void assertThatCarouselIsHiddenAfterCenterCarouselIsClicked() throws Exception
    {
        testPage.getPage().waitForCarousel();
        testPage.getPage().clickCarouselCenterBanner();
        assertFalse(testPage.getPage().isCarouselVisible());
    }

    @Test
    public void assertThatFiltersAreHiddenAfterCenterCarouselIsClicked() throws Exception
    {
        testPage.getPage().waitForCarousel();
        testPage.getPage().clickCarouselCenterBanner();
        assertFalse(testPage.getPage().isFiltersShowing());
    }

    @Test
    public void assertThatSearchBoxIsHiddenAfterCenterCarouselIsClicked() throws Exception
    {
        testPage.getPage().waitForCarousel();
        testPage.getPage().clickCarouselCenterBanner();
        assertFalse(testPage.getPage().isSearchBoxShowing());
    }

    @Test
    public void assertThatSingleContainerBackLinkIsVisibleInSinglePluginView() throws Exception
    {
        testPage.getPage().waitForCarousel();
        testPage.getPage().clickCarouselCenterBanner();
        // The back link is the way out of the single-plugin view; the tests below use it to check
        // what comes back.
        assertTrue(testPage.getPage().isSingleContainerBackLinkShowing());
    }

    @Test
    public void assertThatCarouselIsVisibleAfterGoingBackFromSinglePluginView() throws Exception
    {
        testPage.getPage().waitForCarousel();
        testPage.getPage().clickCarouselCenterBanner();
        // Going back from the single-plugin view. This test and the next three check that the
        // carousel, filters and search box return and that the back link is hidden again.
        testPage.getPage().clickSinglePluginBackLink();
        assertTrue(testPage.getPage().isCarouselVisible());
    }

    @Test
    public void assertThatFiltersIsVisibleAfterGoingBackFromSinglePluginView() throws Exception
    {
        testPage.getPage().waitForCarousel();
        testPage.getPage().clickCarouselCenterBanner();
        testPage.getPage().clickSinglePluginBackLink();
        assertTrue(testPage.getPage().isFiltersShowing());
    }
    
    @Test
    public void assertThatSearchBoxIsVisibleAfterGoingBackFromSinglePluginView() throws Exception
    {
        testPage.getPage().waitForCarousel();
        testPage.getPage().clickCarouselCenterBanner();
        testPage.getPage().clickSinglePluginBackLink();
        assertTrue(testPage.getPage().isSearchBoxShowing());
    }
    
    @Test
    public void assertThatSingleContainerBackLinkIsHiddenAfterGoingBackFromSinglePluginView() throws Exception
    {
        testPage.getPage().waitForCarousel();
        testPage.getPage().clickCarouselCenterBanner();
        testPage.getPage().clickSinglePluginBackLink();
        assertFalse(testPage.getPage().isSingleContainerBackLinkShowing());
    }
}
