/*
 * Reads the status dialog through the page it was found on and holds no element of its own, so
 * every read queries the page's driver afresh. Each static factory returns a NamedFunction that,
 * given a dialog, pulls one value: an element's text by id, the logo's src attribute, or the texts
 * of every link or button inside the dialog. clickButton clicks the matching button, waits for the
 * next page to load, then binds a page of the given class to the same driver.
 */
package com.atlassian.upm.pageobjects;

import com.atlassian.utt.matchers.NamedFunction;

import java.util.List;
import java.util.stream.Collectors;

import org.openqa.selenium.By;
import org.openqa.selenium.WebElement;

/**
 * Tells how an install, or a licence given to the host, went: the plugin, a text, and the links
 * and buttons that lead on.
 */
public class PluginStatusDialog
{
    private final UpmPage page;

    PluginStatusDialog(UpmPage page)
    {
        this.page = page;
    }

    public static NamedFunction<PluginStatusDialog, String> dialogText()
    {
        return new NamedFunction<>("dialog text", dialog -> dialog.page.text("upm-plugin-status-text"));
    }

    public static NamedFunction<PluginStatusDialog, String> dialogPluginName()
    {
        return new NamedFunction<>("plugin name", dialog -> dialog.page.text("upm-plugin-status-name"));
    }

    public static NamedFunction<PluginStatusDialog, String> dialogPluginVersion()
    {
        return new NamedFunction<>("plugin version", dialog -> dialog.page.text("upm-plugin-status-version"));
    }

    public static NamedFunction<PluginStatusDialog, String> dialogPluginVendor()
    {
        return new NamedFunction<>("plugin vendor", dialog -> dialog.page.text("upm-plugin-status-vendor"));
    }

    public static NamedFunction<PluginStatusDialog, String> dialogLogoUrl()
    {
        return new NamedFunction<>("logo URL", dialog -> dialog.page.driver.findElement(By.id("upm-plugin-status-logo")).getAttribute("src"));
    }

    public static NamedFunction<PluginStatusDialog, List<String>> dialogLinks()
    {
        return new NamedFunction<>("links", dialog -> dialog.texts("a"));
    }

    public static NamedFunction<PluginStatusDialog, List<String>> dialogButtons()
    {
        return new NamedFunction<>("buttons", dialog -> dialog.texts("button"));
    }

    /**
     * The descendant CSS selector under the dialog's id leaves out links and buttons elsewhere on
     * the page; the list keeps document order and is empty when none match.
     */
    private List<String> texts(String tag)
    {
        return page.driver.findElements(By.cssSelector("#upm-plugin-status-dialog " + tag)).stream().map(WebElement::getText)
            .collect(Collectors.toList());
    }

    public void close()
    {
        page.click("upm-plugin-status-close");
    }

    /**
     * Clicks the button with this text, which leads to a page of the given class.
     */
    public <P extends UpmPage> P clickButton(String text, Class<P> pageClass)
    {
        // orElseThrow raises NoSuchElementException before any click when no button's text equals
        // the given text exactly; load then waits for the old document to go stale and the new one
        // to be complete.
        page.load(() -> page.driver.findElements(By.cssSelector("#upm-plugin-status-dialog button")).stream()
            .filter(button -> button.getText().equals(text)).findFirst().orElseThrow().click());
        // Binding comes after load, so the page object is made once the new page has loaded.
        return UpmPage.bind(page.driver, pageClass);
    }
}
