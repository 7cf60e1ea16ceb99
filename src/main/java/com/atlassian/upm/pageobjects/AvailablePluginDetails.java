package com.atlassian.upm.pageobjects;

import com.atlassian.pageobjects.elements.PageElement;

import org.openqa.selenium.By;
import org.openqa.selenium.WebElement;

/**
 * The opened details of a listing on the marketplace page.
 */
public class AvailablePluginDetails
{
    private final WebElement details;

    AvailablePluginDetails(WebElement details)
    {
        this.details = details;
    }

    /**
     * Whether the details could not be had, and an error shows instead.
     */
    public boolean isErrorMessage()
    {
        return !details.findElements(By.className("upm-error")).isEmpty();
    }

    public String getAvailablePluginVersion()
    {
        return details.findElement(By.className("upm-plugin-version")).getText();
    }

    public boolean hasScopeList()
    {
        return !details.findElements(By.className("upm-scope-list")).isEmpty();
    }

    /**
     * The requests made of the plugin: who made each, when, and with what message.
     */
    public PageElement getMessage()
    {
        return details.findElement(By.className("upm-requests"))::getText;
    }
}
