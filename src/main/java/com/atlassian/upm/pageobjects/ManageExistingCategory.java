package com.atlassian.upm.pageobjects;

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
        return UpmPage.param(this);
    }
}
