/*
 * Reads and acts on one installed plugin's opened details, searching only inside that details
 * element. The page is kept for clicks that load, after which a pricing dialog is returned over
 * the same page.
 */
package com.atlassian.upm.pageobjects;

import org.openqa.selenium.By;
import org.openqa.selenium.WebElement;

/**
 * The opened details of an installed plugin on the manage page: its buttons, its modules, its
 * licence and, for a plugin paid for by the users in a role, its pricing.
 */
public class InstalledPluginDetails
{
    private final UpmPage page;
    private final WebElement details;

    InstalledPluginDetails(UpmPage page, WebElement details)
    {
        this.page = page;
        this.details = details;
    }

    public boolean canBeUpdated()
    {
        return !details.findElements(By.className("upm-update")).isEmpty();
    }

    public boolean isButtonEnabled(PluginAction action)
    {
        // True if at least one matching button is enabled; false when there is none, as anyMatch
        // on an empty stream gives false.
        return details.findElements(By.cssSelector("button." + action.getButtonClass())).stream().anyMatch(WebElement::isEnabled);
    }

    public ModuleManager openModuleManager()
    {
        WebElement modules = details.findElement(By.className("upm-modules"));
        // The modules section is expanded before it is wrapped.
        UpmPage.expand(modules);
        return new ModuleManager(modules);
    }

    public PluginLicenseDetails getLicenseDetails()
    {
        return new PluginLicenseDetails(details.findElement(By.className("upm-license-details")));
    }

    public String getActionText()
    {
        return details.findElement(By.className("upm-plugin-action")).getText();
    }

    public int getMessageCount()
    {
        // Counts message elements inside these details only, so zero means none is shown.
        return details.findElements(By.className("upm-message")).size();
    }

    public boolean hasPricingDetailsLink()
    {
        return !details.findElements(By.className("upm-rbp-pricing")).isEmpty();
    }

    public RoleBasedPricingDialog seePricingDetails()
    {
        return openPricing("upm-rbp-pricing");
    }

    public RoleBasedPricingDialog buyRoleBasedPlugin()
    {
        return openPricing("upm-rbp-buy");
    }

    public RoleBasedPricingDialog upgradeRoleBasedPlugin()
    {
        return openPricing("upm-rbp-upgrade");
    }

    private RoleBasedPricingDialog openPricing(String buttonClass)
    {
        // The three pricing actions differ only in the class of the element clicked; the dialog is
        // built once the load has run.
        page.load(() -> details.findElement(By.className(buttonClass)).click());
        return new RoleBasedPricingDialog(page);
    }
}
