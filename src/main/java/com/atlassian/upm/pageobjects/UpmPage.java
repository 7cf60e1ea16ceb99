package com.atlassian.upm.pageobjects;

import java.time.Duration;
import java.util.Locale;

import org.openqa.selenium.By;
import org.openqa.selenium.JavascriptExecutor;
import org.openqa.selenium.WebDriver;
import org.openqa.selenium.WebDriverException;
import org.openqa.selenium.WebElement;
import org.openqa.selenium.support.ui.ExpectedCondition;
import org.openqa.selenium.support.ui.ExpectedConditions;
import org.openqa.selenium.support.ui.WebDriverWait;

/**
 * A page of the plugin manager, bound to the browser it is open in.
 */
public abstract class UpmPage
{
    protected final WebDriver driver;
    /**
     * What the page is opened with, such as a filter or a search term.
     */
    protected Object[] pageParams = {};

    protected UpmPage(WebDriver driver)
    {
        this.driver = driver;
    }

    /**
     * The page's path below the host's base URL.
     */
    public abstract String getUrl();

    public void setPageParams(Object... pageParams)
    {
        this.pageParams = pageParams;
    }

    /**
     * Does what leads the browser to another page, and waits until that page has loaded.
     */
    public void load(Runnable navigation)
    {
        WebElement previous = driver.findElement(By.tagName("html"));
        navigation.run();
        // While the browser swaps the documents, it may answer for the old one with an error
        // other than staleness; the wait then asks again.
        new WebDriverWait(driver, Duration.ofSeconds(30), Duration.ofMillis(20)).ignoring(WebDriverException.class)
            .until(ExpectedConditions.and(ExpectedConditions.stalenessOf(previous),
            browser -> "complete".equals(((JavascriptExecutor) browser).executeScript("return document.readyState"))));
    }

    protected String text(String id)
    {
        return driver.findElement(By.id(id)).getText();
    }

    protected boolean isPresent(By by)
    {
        return !driver.findElements(by).isEmpty();
    }

    /**
     * Waits until the page shows the element.
     */
    protected void waitFor(String id)
    {
        waitUntil(ExpectedConditions.presenceOfElementLocated(By.id(id)));
    }

    protected void waitUntil(ExpectedCondition<?> condition)
    {
        new WebDriverWait(driver, Duration.ofSeconds(30)).until(condition);
    }

    /**
     * Opens a part of the page that opens and closes, if it is closed.
     */
    static void expand(WebElement details)
    {
        if (details.getAttribute("open") == null)
        {
            details.findElement(By.tagName("summary")).click();
        }
    }

    /**
     * How a page's URLs and classes name one of its enums' values.
     */
    static String param(Enum<?> value)
    {
        return value.name().toLowerCase(Locale.ROOT).replace('_', '-');
    }

    /**
     * The page of this class that the browser shows.
     */
    public static <P extends UpmPage> P bind(WebDriver driver, Class<P> pageClass)
    {
        try
        {
            return pageClass.getConstructor(WebDriver.class).newInstance(driver);
        }
        catch (ReflectiveOperationException e)
        {
            throw new IllegalStateException("Cannot bind " + pageClass, e);
        }
    }

    /**
     * Waits for the dialog that tells how an install, or a licence given to the host, went.
     */
    public PluginStatusDialog waitForPluginStatusDialog()
    {
        waitFor("upm-plugin-status-dialog");
        return new PluginStatusDialog(this);
    }

    public InstallationConsentDialog waitForInstallationConsentDialog()
    {
        waitFor("upm-installation-consent-dialog");
        return new InstallationConsentDialog(this);
    }

    public EvalRedirectDialog waitForEvalRedirectDialog()
    {
        waitFor("upm-eval-redirect-dialog");
        return new EvalRedirectDialog(this);
    }

    public FakeMacAddonLicensePage waitForFakeMacAddonLicensePage()
    {
        waitFor("fakemac-license");
        return new FakeMacAddonLicensePage(driver);
    }

    /**
     * Forgets the log-in of the fake licence service, so its next visit logs in again.
     */
    public void clearAuthCookie()
    {
        driver.manage().deleteCookieNamed(FakeMacAddonLicensePage.AUTH_COOKIE);
    }

    /**
     * Follows the link to another page.
     */
    protected void click(String id)
    {
        load(() -> driver.findElement(By.id(id)).click());
    }

    /**
     * Types the text into the form field and submits its form.
     */
    protected void submit(String fieldId, String text)
    {
        WebElement field = driver.findElement(By.id(fieldId));
        field.clear();
        field.sendKeys(text);
        load(field::submit);
    }
}
