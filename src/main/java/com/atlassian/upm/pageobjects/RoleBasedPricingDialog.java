package com.atlassian.upm.pageobjects;

import org.openqa.selenium.By;
import org.openqa.selenium.WebElement;
import org.openqa.selenium.support.ui.Select;

/**
 * The pricing of a plugin paid for by the users in a role: its tiers, from which one is bought,
 * or a free trial started.
 */
public class RoleBasedPricingDialog
{
    private final UpmPage page;

    RoleBasedPricingDialog(UpmPage page)
    {
        this.page = page;
    }

    public boolean isVisible()
    {
        return page.driver.findElements(By.id("upm-rbp-dialog")).stream().anyMatch(WebElement::isDisplayed);
    }

    /**
     * Whether the dialog offers a trial, which it does while the plugin has had none.
     */
    public boolean hasEvaluationMessage()
    {
        return page.isPresent(By.id("upm-rbp-evaluation"));
    }

    public boolean hasUpgradeMessage()
    {
        return page.isPresent(By.id("upm-rbp-upgrade-message"));
    }

    public String getDialogBodyText()
    {
        return page.text("upm-rbp-dialog");
    }

    /**
     * Chooses the tier for this number of users.
     */
    public void selectValue(int users)
    {
        new Select(page.driver.findElement(By.id("upm-rbp-tiers"))).selectByValue(String.valueOf(users));
    }

    public FakeMacAddonLicensePage buyNow()
    {
        page.click("upm-rbp-buy-now");
        return new FakeMacAddonLicensePage(page.driver);
    }

    /**
     * Leads to the dialog that sends the user to the licence service for a trial licence.
     */
    public void startFreeTrial()
    {
        page.click("upm-rbp-start-trial");
    }
}
