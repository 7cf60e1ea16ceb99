package com.atlassian.upm.pageobjects;

import java.util.function.Supplier;

import org.openqa.selenium.By;
import org.openqa.selenium.WebElement;

/**
 * A plugin's row on a page, which opens to show its details. A row found afresh each time it is
 * asked about stays the plugin's row when the page shows again.
 */
public class PluginRow
{
    private final Supplier<WebElement> row;

    public PluginRow(WebElement row)
    {
        this(() -> row);
    }

    PluginRow(Supplier<WebElement> row)
    {
        this.row = row;
    }

    public boolean isExpanded()
    {
        return row.get().getAttribute("open") != null;
    }

    public boolean hasError()
    {
        return !row.get().findElements(By.className("upm-error")).isEmpty();
    }

    public boolean isDisabled()
    {
        return !row.get().findElements(By.className("upm-plugin-disabled")).isEmpty();
    }
}
