/*
 * Drives the manage page, whose URL carries an optional category taken from the page params.
 * Plugin rows are found by data-key, and a plugin can be opened directly through a plugin query on
 * the same path.
 */
package com.atlassian.upm.pageobjects;

import com.atlassian.upm.test.TestPlugins;

import java.net.URI;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import org.openqa.selenium.By;
import org.openqa.selenium.WebDriver;
import org.openqa.selenium.support.ui.ExpectedConditions;

/**
 * The manage page: the host's installed plugins of a category (its page param), with the actions
 * on them all.
 */
public class PluginManager extends UpmPage
{
    private static final String PATH = "/plugins/servlet/upm/manage";

    public PluginManager(WebDriver driver)
    {
        super(driver);
    }

    @Override
    public String getUrl()
    {
        // Only the first page param is read, and it must be a ManageExistingCategory, e.g. SYSTEM
        // adds "?category=" and its param; any other type throws ClassCastException.
        return pageParams.length == 0 ? PATH : PATH + "?category=" + ((ManageExistingCategory) pageParams[0]).getParam();
    }

    public InstalledPlugin getPlugin(TestPlugins plugin)
    {
        return getPlugin(plugin.getKey());
    }

    public InstalledPlugin getPlugin(String key)
    {
        return new InstalledPlugin(this, driver.findElement(By.cssSelector(".upm-plugin[data-key='" + key + "']")));
    }

    public InstalledPlugin navigateToAndExpandExistingPlugin(TestPlugins plugin)
    {
        return navigateToAndExpandExistingPlugin(plugin.getKey());
    }

    /**
     * Opens the page at the plugin, whose details it shows opened.
     */
    public InstalledPlugin navigateToAndExpandExistingPlugin(String key)
    {
        // Resolving the absolute path against the current URL keeps its scheme, host and port but
        // replaces the path and query; the key is URL-encoded so characters such as spaces or
        // ampersands cannot break the query.
        load(() -> driver.get(URI.create(driver.getCurrentUrl()).resolve(PATH + "?plugin=" + URLEncoder.encode(key, StandardCharsets.UTF_8)).toString()));
        return getPlugin(key);
    }

    public void waitForUploadButtonToHide()
    {
        // invisibilityOfElementLocated is also met when the element is absent.
        waitUntil(ExpectedConditions.invisibilityOfElementLocated(By.id("upm-upload")));
    }

    public boolean canUploadPlugin()
    {
        return isPresent(By.id("upm-upload"));
    }

    public boolean isUpdateAllButtonPresent()
    {
        return isPresent(By.id("upm-update-all"));
    }

    public boolean canEnableSafeMode()
    {
        return isPresent(By.id("upm-safe-mode-enable"));
    }
}
