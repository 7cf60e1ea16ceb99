package com.atlassian.upm.pageobjects;

import org.openqa.selenium.By;
import org.openqa.selenium.WebDriver;
import org.openqa.selenium.WebElement;

/**
 * The fake licence service's page, where a licence for a plugin is had and posted back to the
 * host.
 */
public class FakeMacAddonLicensePage extends UpmPage
{
    /**
     * The cookie that keeps the service's own log-in.
     */
    static final String AUTH_COOKIE = "fakemac_auth";

    public FakeMacAddonLicensePage(WebDriver driver)
    {
        super(driver);
    }

    @Override
    public String getUrl()
    {
        return "/fakemac/license";
    }

    public String getPluginKey()
    {
        return text("fakemac-plugin-key");
    }

    /**
     * The number of users the licence is for.
     */
    public int getUserCount()
    {
        return Integer.parseInt(text("fakemac-user-count"));
    }

    public String getMessage()
    {
        return text("fakemac-message");
    }

    public void setLicenseString(String license)
    {
        WebElement field = driver.findElement(By.id("fakemac-license"));
        field.clear();
        field.sendKeys(license);
    }

    /**
     * Posts the licence back to the host, which shows its installed plugins.
     *
     * @throws AssertionError if the host refuses the licence
     */
    public PluginManager acceptAndPostLicense()
    {
        click("fakemac-accept");
        PluginManager manager = new PluginManager(driver);
        if (isPresent(By.cssSelector("#upm-plugin-status-dialog.upm-error")))
        {
            throw new AssertionError(text("upm-plugin-status-text"));
        }
        return manager;
    }
}
