package com.atlassian.upm.pageobjects;

import com.atlassian.utt.matchers.NamedFunction;

/**
 * Asks the user to consent to an install, before the plugin is installed.
 */
public class InstallationConsentDialog
{
    private final UpmPage page;

    InstallationConsentDialog(UpmPage page)
    {
        this.page = page;
    }

    public static NamedFunction<InstallationConsentDialog, String> dialogMessage()
    {
        return new NamedFunction<>("dialog message", dialog -> dialog.page.text("upm-installation-consent-message"));
    }

    /**
     * Declines, so nothing is installed.
     */
    public void decline()
    {
        page.click("upm-installation-consent-decline");
    }
}
