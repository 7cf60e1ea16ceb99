package com.atlassian.upm.pageobjects;

import com.atlassian.upm.test.TestPlugins;

import org.openqa.selenium.By;
import org.openqa.selenium.WebDriver;

/**
 * Shown to a user who has asked for a plugin: the plugins other users have asked for and they
 * have not.
 */
public class OthersHaveRequestedDialog
{
    private final WebDriver driver;

    OthersHaveRequestedDialog(WebDriver driver)
    {
        this.driver = driver;
    }

    public boolean isPluginVisible(TestPlugins plugin)
    {
        return !driver.findElements(By.cssSelector("#upm-others-requested-dialog [data-key='" + plugin.getKey() + "']")).isEmpty();
    }
}
