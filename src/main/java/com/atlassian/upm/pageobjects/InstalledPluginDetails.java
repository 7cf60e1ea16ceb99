package com.atlassian.upm.pageobjects;

import org.openqa.selenium.By;
import org.openqa.selenium.WebElement;

/**
 * The opened details of an installed plugin on the manage page.
 */
public class InstalledPluginDetails
{
    private final WebElement details;

    InstalledPluginDetails(WebElement details)
    {
        this.details = details;
    }

    public PluginLicenseDetails getLicenseDetails()
    {
        return new PluginLicenseDetails(details.findElement(By.className("upm-license-details")));
    }
}
