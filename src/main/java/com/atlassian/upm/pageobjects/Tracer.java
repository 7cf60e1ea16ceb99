package com.atlassian.upm.pageobjects;

import org.openqa.selenium.WebElement;

/**
 * Marks a list as it was when an action started, so a wait can tell when the list that action
 * brings has replaced it.
 */
public class Tracer
{
    final WebElement list;

    Tracer(WebElement list)
    {
        this.list = list;
    }
}
