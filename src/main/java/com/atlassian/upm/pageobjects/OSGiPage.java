package com.atlassian.upm.pageobjects;

import com.atlassian.upm.test.TestPlugins;

import org.openqa.selenium.By;
import org.openqa.selenium.WebDriver;
import org.openqa.selenium.WebElement;

/**
 * The OSGi page: the host's bundles, which a keyword filters.
 */
public class OSGiPage extends UpmPage
{
    public OSGiPage(WebDriver driver)
    {
        super(driver);
    }

    @Override
    public String getUrl()
    {
        return "/plugins/servlet/upm/osgi";
    }

    /**
     * Opens the row of the plugin's bundle to show its headers.
     */
    public PluginRow expandPluginRow(TestPlugins plugin)
    {
        WebElement row = driver.findElement(By.cssSelector("#upm-osgi-bundles [data-key='" + plugin.getKey() + "']"));
        row.findElement(By.tagName("summary")).click();
        return new PluginRow(row);
    }

    public void filterOsgiAddons(String keyword)
    {
        submit("upm-osgi-filter", keyword);
    }

    public long getOsgiAddonCount()
    {
        return driver.findElements(By.cssSelector("#upm-osgi-bundles [data-key]")).size();
    }
}
