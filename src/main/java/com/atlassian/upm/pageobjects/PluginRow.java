package com.atlassian.upm.pageobjects;

import org.openqa.selenium.By;
import org.openqa.selenium.WebElement;

/**
 * A plugin's row on a page, which opens to show its details.
 */
public class PluginRow
{
    private final WebElement row;

    public PluginRow(WebElement row)
    {
        this.row = row;
    }

    public boolean isExpanded()
    {
        return row.getAttribute("open") != null;
    }

    public boolean hasError()
    {
        return !row.findElements(By.className("upm-error")).isEmpty();
    }
}
