package com.atlassian.upm.pageobjects;

import com.atlassian.upm.test.TestPlugins;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import org.openqa.selenium.By;
import org.openqa.selenium.WebDriver;
import org.openqa.selenium.support.ui.Select;

/**
 * The marketplace page: the listings of a filter or a search, the banner carousel, and the single
 * plugin view a banner opens. It opens with a filter or a search term as its page params.
 */
public class PluginMarketplace extends UpmPage
{
    public enum Filter
    {
        FEATURED,
        POPULAR,
        RECENT,
        TOPGROSSING,
        MOST_REQUESTED;

        public String getParam()
        {
            return param(this);
        }
    }

    /**
     * What the listings shown cost.
     */
    public enum CostFilter
    {
        PAID_AND_FREE;

        public String getParam()
        {
            return param(this);
        }
    }

    public PluginMarketplace(WebDriver driver)
    {
        super(driver);
    }

    @Override
    public String getUrl()
    {
        StringBuilder url = new StringBuilder("/plugins/servlet/upm/marketplace");
        for (Object param : pageParams)
        {
            url.append(url.indexOf("?") < 0 ? "?" : "&").append(param instanceof Filter
                ? "filter=" + ((Filter) param).getParam()
                : "q=" + URLEncoder.encode(param.toString(), StandardCharsets.UTF_8));
        }
        return url.toString();
    }

    public PluginMarketplace show(Filter filter)
    {
        click("upm-filter-" + filter.getParam());
        return this;
    }

    public boolean hasFilter(Filter filter)
    {
        return isPresent(By.id("upm-filter-" + filter.getParam()));
    }

    public boolean isFiltersShowing()
    {
        return isPresent(By.id("upm-filters"));
    }

    public void doSearch(String term)
    {
        submit("upm-search-box", term);
    }

    /**
     * Searches for a term that no listing matches, and waits for the page to say so.
     */
    public void doSearchNoResults(String term)
    {
        doSearch(term);
        waitFor("upm-no-results");
    }

    public String getNoResultsMessage()
    {
        return text("upm-no-results");
    }

    /**
     * Leaves the search, and the filter, for the page's first listings.
     */
    public void clearSearch()
    {
        click("upm-clear-search");
    }

    public PluginMarketplace selectCost(CostFilter cost)
    {
        new Select(driver.findElement(By.id("upm-cost-filter"))).selectByValue(cost.getParam());
        load(() -> driver.findElement(By.id("upm-cost-filter")).submit());
        return this;
    }

    /**
     * Goes to the installed plugins and opens the plugin's details there.
     */
    public InstalledPlugin navigateToAndExpandExistingPlugin(String key)
    {
        return new PluginManager(driver).navigateToAndExpandExistingPlugin(key);
    }

    public boolean isSearchBoxShowing()
    {
        return isPresent(By.id("upm-search-box"));
    }

    /**
     * Whether the page shows the results of a search.
     */
    public boolean hasSearchQuery()
    {
        return isPresent(By.id("upm-search-results"));
    }

    public String getPluginTitleAtRow(int row)
    {
        return driver.findElements(By.cssSelector(".upm-plugin .upm-plugin-name")).get(row).getText();
    }

    public AvailablePlugin getPlugin(TestPlugins plugin)
    {
        return getPlugin(plugin.getKey());
    }

    public AvailablePlugin getPlugin(String key)
    {
        return new AvailablePlugin(this, driver.findElement(row(key)));
    }

    public boolean isPluginVisible(TestPlugins plugin)
    {
        return isPresent(row(plugin.getKey()));
    }

    private static By row(String key)
    {
        return By.cssSelector(".upm-plugin[data-key='" + key + "']");
    }

    /**
     * Waits for the banners; the carousel shows among them when there are enough.
     */
    public void waitForCarousel()
    {
        waitFor("upm-banners");
    }

    public boolean isCarouselVisible()
    {
        return isPresent(By.id("upm-carousel"));
    }

    public void clickCarouselCenterBanner()
    {
        load(() -> driver.findElement(By.cssSelector("#upm-carousel .upm-carousel-center")).click());
    }

    public boolean isShowingSinglePluginView()
    {
        return isPresent(By.id("upm-single-plugin"));
    }

    public boolean isSingleContainerBackLinkShowing()
    {
        return isPresent(By.id("upm-single-plugin-back"));
    }

    public void clickSinglePluginBackLink()
    {
        click("upm-single-plugin-back");
    }

    public UserSettingsDialog openUserSettingsDialog()
    {
        click("upm-user-settings");
        return new UserSettingsDialog(this);
    }
}
