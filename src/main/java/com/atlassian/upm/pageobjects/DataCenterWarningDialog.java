package com.atlassian.upm.pageobjects;

import org.openqa.selenium.By;

/**
 * Warns, on a Data Center host, that the plugin about to be installed is not approved for Data
 * Center; the install goes on once it is confirmed.
 */
public class DataCenterWarningDialog
{
    private final UpmPage page;

    DataCenterWarningDialog(UpmPage page)
    {
        this.page = page;
    }

    public boolean canConfirm()
    {
        return page.driver.findElement(By.id("upm-data-center-warning-confirm")).isEnabled();
    }

    public void confirm()
    {
        page.click("upm-data-center-warning-confirm");
    }
}
