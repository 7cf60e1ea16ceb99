/*
 * Finds a plugin's module by its key inside the opened modules section, and tells whether that
 * module's disable control is shown.
 */
package com.atlassian.upm.pageobjects;

import org.openqa.selenium.By;
import org.openqa.selenium.WebElement;

/**
 * The modules of an installed plugin, in its opened details.
 */
public class ModuleManager
{
    private final WebElement modules;

    ModuleManager(WebElement modules)
    {
        this.modules = modules;
    }

    public PluginModule getModule(String key)
    {
        // findElement throws NoSuchElementException when no module has this key.
        return new PluginModule(modules.findElement(By.cssSelector("[data-module-key='" + key + "']")));
    }

    public static class PluginModule
    {
        private final WebElement module;

        PluginModule(WebElement module)
        {
            this.module = module;
        }

        public boolean isDisableButtonVisible()
        {
            // A disable element that exists but is hidden counts as not visible.
            return module.findElements(By.className("upm-module-disable")).stream().anyMatch(WebElement::isDisplayed);
        }
    }
}
