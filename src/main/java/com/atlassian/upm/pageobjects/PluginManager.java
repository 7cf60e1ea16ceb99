package com.atlassian.upm.pageobjects;

import com.atlassian.upm.test.TestPlugins;

import org.openqa.selenium.By;
import org.openqa.selenium.WebDriver;

/**
 * The manage page: the host's installed plugins.
 */
public class PluginManager extends UpmPage
{
    public PluginManager(WebDriver driver)
    {
        super(driver);
    }

    @Override
    public String getUrl()
    {
        return "/plugins/servlet/upm/manage";
    }

    public InstalledPlugin getPlugin(TestPlugins plugin)
    {
        return getPlugin(plugin.getKey());
    }

    public InstalledPlugin getPlugin(String key)
    {
        return new InstalledPlugin(driver.findElement(By.cssSelector(".upm-plugin[data-key='" + key + "']")));
    }
}
