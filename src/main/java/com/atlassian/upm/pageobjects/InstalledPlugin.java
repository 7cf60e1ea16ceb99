package com.atlassian.upm.pageobjects;

import org.openqa.selenium.By;
import org.openqa.selenium.WebElement;

/**
 * An installed plugin's row on the manage page, with its details, which open below it.
 */
public class InstalledPlugin
{
    private final UpmPage page;
    private final WebElement row;

    InstalledPlugin(UpmPage page, WebElement row)
    {
        this.page = page;
        this.row = row;
    }

    public boolean isDisabled()
    {
        return !row.findElements(By.className("upm-plugin-disabled")).isEmpty();
    }

    public InstalledPluginDetails openPluginDetails()
    {
        WebElement details = row.findElement(By.className("upm-plugin-details"));
        UpmPage.expand(details);
        return new InstalledPluginDetails(page, details);
    }
}
