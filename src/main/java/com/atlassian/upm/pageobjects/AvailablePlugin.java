/*
 * Wraps one listing row of the marketplace page and finds every control inside that row, while the
 * consent, warning and status dialogs are sought through the owning page. Clicks that change the
 * page go through the page's load, and the details element is looked up again on each use rather
 * than kept.
 */
package com.atlassian.upm.pageobjects;

import com.atlassian.upm.api.util.Option;

import java.util.List;

import org.openqa.selenium.By;
import org.openqa.selenium.WebElement;

/**
 * A listing's row on the marketplace page: its buttons, and its details, which open below it.
 */
public class AvailablePlugin
{
    private final UpmPage page;
    private final WebElement row;

    AvailablePlugin(UpmPage page, WebElement row)
    {
        this.page = page;
        this.row = row;
    }

    public boolean isExpanded()
    {
        // The open attribute is set only while the details are shown, and getAttribute gives null
        // when it is missing.
        return details().getAttribute("open") != null;
    }

    public AvailablePluginDetails openPluginDetails()
    {
        UpmPage.expand(details());
        return new AvailablePluginDetails(details());
    }

    public void closePluginDetails()
    {
        // Clicking the summary toggles the details, so this check keeps a closed listing from
        // being opened.
        if (isExpanded())
        {
            details().findElement(By.tagName("summary")).click();
        }
    }

    private WebElement details()
    {
        return row.findElement(By.className("upm-plugin-details"));
    }

    public boolean hasRequestCountLozenge()
    {
        return !row.findElements(By.className("upm-request-count")).isEmpty();
    }

    public String getRequestCountLozengeText()
    {
        return row.findElement(By.className("upm-request-count")).getText();
    }

    public boolean hasButton(PluginAction action)
    {
        return !buttons(action, "").isEmpty();
    }

    public boolean hasPrimaryButton(PluginAction action)
    {
        return !buttons(action, ".upm-primary").isEmpty();
    }

    public boolean hasSecondaryTextLinkButton(PluginAction action)
    {
        return !buttons(action, ".upm-secondary").isEmpty();
    }

    private List<WebElement> buttons(PluginAction action, String kind)
    {
        // The kind is appended straight onto the button class, so with ".upm-primary" only a
        // button carrying both classes matches, while "" matches any button for the action.
        return row.findElements(By.cssSelector("button." + action.getButtonClass() + kind));
    }

    public String getInstallationCount()
    {
        return row.findElement(By.className("upm-installation-count")).getText();
    }

    public String getPluginPrice()
    {
        return row.findElement(By.className("upm-plugin-price")).getText();
    }

    public void installPlugin()
    {
        act(PluginAction.INSTALL);
    }

    public void installPluginAndAcceptConsent()
    {
        installPlugin();
        acceptInstallationConsentIfRequired();
    }

    /**
     * Installs the plugin on a Data Center host that it is not approved for: the host warns first.
     */
    public DataCenterWarningDialog installNonDataCenterCompatiblePlugin()
    {
        installPlugin();
        page.waitFor("upm-data-center-warning-dialog");
        return new DataCenterWarningDialog(page);
    }

    public void tryPlugin()
    {
        act(PluginAction.TRY);
    }

    public PluginStatusDialog buyPluginAndAcceptInstallationConsent()
    {
        act(PluginAction.BUY);
        acceptInstallationConsentIfRequired();
        // The status dialog is waited for only after any consent has been accepted.
        return page.waitForPluginStatusDialog();
    }

    /**
     * Accepts the installation consent dialog, if the install asks for consent.
     */
    public void acceptInstallationConsentIfRequired()
    {
        // The dialog is looked for across the whole page, not just the row, and nothing is clicked
        // when it is absent.
        if (page.isPresent(By.id("upm-installation-consent-dialog")))
        {
            page.click("upm-installation-consent-accept");
        }
    }

    public void dismissPlugin()
    {
        act(PluginAction.DISMISS_REQUEST);
    }

    /**
     * Asks for the plugin, with the message if one is given; the page then shows which plugins
     * other users have asked for.
     */
    public OthersHaveRequestedDialog requestPlugin(Option<String> message)
    {
        // With none, getOrElse gives an empty string, so nothing is typed and the request goes
        // without a message.
        row.findElement(By.className("upm-request-message")).sendKeys(message.getOrElse(""));
        act(PluginAction.MAKE_REQUEST);
        return new OthersHaveRequestedDialog(page.driver);
    }

    private void act(PluginAction action)
    {
        // Clicks the first button for the action; get(0) throws IndexOutOfBoundsException when the
        // row has none.
        page.load(() -> buttons(action, "").get(0).click());
    }
}
