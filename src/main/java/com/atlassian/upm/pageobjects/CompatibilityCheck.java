/*
 * Drives the compatibility check page: a build number is chosen from a select and submitted, and
 * the plugin names are then read for one result section or across all of them. A plugin is
 * disabled from its row, which is found by its key.
 */
package com.atlassian.upm.pageobjects;

import java.util.List;
import java.util.stream.Collectors;

import org.openqa.selenium.By;
import org.openqa.selenium.WebDriver;
import org.openqa.selenium.WebElement;
import org.openqa.selenium.support.ui.Select;

/**
 * The compatibility check page: for a host version chosen on it, the user-installed plugins by
 * whether they work with it.
 */
public class CompatibilityCheck extends UpmPage
{
    public CompatibilityCheck(WebDriver driver)
    {
        super(driver);
    }

    @Override
    public String getUrl()
    {
        return "/plugins/servlet/upm/compatibility";
    }

    /**
     * Checks the plugins against the host version of this build number.
     */
    public void selectVersion(long buildNumber)
    {
        // The option's value must be the build number in decimal, e.g. 1234 selects value "1234";
        // selectByValue throws NoSuchElementException when no option has it.
        new Select(driver.findElement(By.id("upm-compatibility-version"))).selectByValue(String.valueOf(buildNumber));
        load(() -> driver.findElement(By.id("upm-compatibility-version")).submit());
    }

    public boolean isRecentProductWarningDisplayed()
    {
        return isPresent(By.id("upm-recent-product-warning"));
    }

    public List<String> getVisiblePlugins()
    {
        return names("");
    }

    public List<String> getVisibleCompatiblePlugins()
    {
        return names("#upm-compatible ");
    }

    public List<String> getVisibleProductUpdatePlugins()
    {
        return names("#upm-product-update ");
    }

    public List<String> getVisibleIncompatiblePlugins()
    {
        return names("#upm-incompatible ");
    }

    public List<String> getVisibleUnknownPlugins()
    {
        return names("#upm-unknown ");
    }

    private List<String> names(String category)
    {
        // The category is a section id with a trailing space, making a descendant selector such as
        // "#upm-compatible .upm-plugin .upm-plugin-name"; an empty one matches names in every
        // section.
        return driver.findElements(By.cssSelector(category + ".upm-plugin .upm-plugin-name")).stream().map(WebElement::getText)
            .collect(Collectors.toList());
    }

    public boolean pluginIsDisablable(String key)
    {
        return !driver.findElements(disableButton(key)).isEmpty();
    }

    public PluginRow getPluginRow(String key)
    {
        // The row is passed as a lookup, so it is found when the lambda runs, not when this method
        // is called.
        return new PluginRow(() -> driver.findElement(By.cssSelector(".upm-plugin[data-key='" + key + "']")));
    }

    public void disable(String key)
    {
        load(() -> driver.findElement(disableButton(key)).click());
    }

    private static By disableButton(String key)
    {
        return By.cssSelector(".upm-plugin[data-key='" + key + "'] button." + PluginAction.DISABLE.getButtonClass());
    }
}
