package com.atlassian.upm.pageobjects;

import com.atlassian.utt.matchers.NamedFunction;

/**
 * Tells the user that a trial licence comes from the licence service, which they are sent to.
 */
public class EvalRedirectDialog
{
    private final UpmPage page;

    EvalRedirectDialog(UpmPage page)
    {
        this.page = page;
    }

    public static NamedFunction<EvalRedirectDialog, String> dialogMessage()
    {
        return new NamedFunction<>("dialog message", dialog -> dialog.page.text("upm-eval-redirect-message"));
    }

    /**
     * Goes on to the licence service's page.
     */
    public void accept()
    {
        page.click("upm-eval-redirect-accept");
    }
}
