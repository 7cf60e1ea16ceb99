package com.atlassian.upm.pageobjects;

import com.atlassian.upm.test.TestPlugins;

import org.openqa.selenium.By;
import org.openqa.selenium.WebDriver;
import org.openqa.selenium.support.ui.ExpectedConditions;

/**
 * The purchased-apps page: the apps licensed on the host, warnings for the licensed apps it can't
 * list, and the check for purchases made through the licence service.
 */
public class PurchasedAddonsPage extends UpmPage
{
    public PurchasedAddonsPage(WebDriver driver)
    {
        super(driver);
    }

    @Override
    public String getUrl()
    {
        return "/plugins/servlet/upm/purchased-addons";
    }

    public boolean isPluginVisible(TestPlugins plugin)
    {
        return isPresent(row(plugin));
    }

    public AvailablePlugin getPlugin(TestPlugins plugin)
    {
        return new AvailablePlugin(this, driver.findElement(row(plugin)));
    }

    private static By row(TestPlugins plugin)
    {
        return By.cssSelector("#upm-purchased-addons .upm-plugin[data-key='" + plugin.getKey() + "']");
    }

    public String getUnknownAddonsMessage()
    {
        return text("upm-unknown-addons");
    }

    public String getIncompatibleAddonsMessage()
    {
        return text("upm-incompatible-addons");
    }

    public boolean isCheckPurchasesButtonVisible()
    {
        return isPresent(By.id("upm-check-purchases"));
    }

    /**
     * Asks the licence service for the licences purchased for the host.
     */
    public Tracer clickCheckPurchases()
    {
        Tracer tracer = new Tracer(driver.findElement(By.id("upm-purchased-addons")));
        click("upm-check-purchases");
        return tracer;
    }

    public void waitForListToReload(Tracer tracer)
    {
        waitUntil(ExpectedConditions.stalenessOf(tracer.list));
    }

    public void waitForWarningOrError()
    {
        waitUntil(ExpectedConditions.presenceOfElementLocated(By.cssSelector(".upm-warning, .upm-error")));
    }

    public String getNoNewLicensesMessage()
    {
        return text("upm-no-new-licenses");
    }

    /**
     * Whether the page warns that the host's licence is an evaluation or developer one.
     */
    public boolean isWarningNoticeVisible()
    {
        return isPresent(By.id("upm-host-license-notice"));
    }
}
