/*
 * Reads and sets the dialog's email-notification checkbox through its page; save clicks and waits
 * for the next page to load.
 */
package com.atlassian.upm.pageobjects;

import org.openqa.selenium.By;
import org.openqa.selenium.WebElement;

/**
 * The user's own settings, opened from the marketplace page.
 */
public class UserSettingsDialog
{
    private final UpmPage page;

    UserSettingsDialog(UpmPage page)
    {
        this.page = page;
    }

    public boolean isEmailNotificationsEnabled()
    {
        return emailNotifications().isSelected();
    }

    public UserSettingsDialog setEmailNotificationsEnabled(boolean enabled)
    {
        // A click toggles the box, so it clicks only when its state differs from what is wanted.
        if (emailNotifications().isSelected() != enabled)
        {
            emailNotifications().click();
        }
        return this;
    }

    public void save()
    {
        page.click("upm-user-settings-save");
    }

    private WebElement emailNotifications()
    {
        return page.driver.findElement(By.id("upm-email-notifications"));
    }
}
