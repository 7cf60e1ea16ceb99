/*
 * Reads the licence text and status shown in an installed plugin's details, looking only inside
 * the licence element; each getter throws NoSuchElementException when its element is missing.
 */
package com.atlassian.upm.pageobjects;

import org.openqa.selenium.By;
import org.openqa.selenium.WebElement;

/**
 * What an installed plugin's details say of its licence.
 */
public class PluginLicenseDetails
{
    private final WebElement license;

    PluginLicenseDetails(WebElement license)
    {
        this.license = license;
    }

    public String getLicenseInfo()
    {
        return license.findElement(By.className("upm-license-info")).getText();
    }

    public String getLicenseStatus()
    {
        return license.findElement(By.className("upm-license-status")).getText();
    }
}
