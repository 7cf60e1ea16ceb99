package com.atlassian.upm.pageobjects;

import java.util.Locale;

/**
 * The installed plugins the manage page shows, besides the user-installed ones it shows by
 * default.
 */
public enum ManageExistingCategory
{
    SYSTEM,
    PAID_VIA_ATLASSIAN;

    public String getParam()
    {
        return name().toLowerCase(Locale.ROOT).replace('_', '-');
    }
}
