package com.atlassian.upm.pageobjects;

/**
 * What a user can do with a plugin from its row: each is a button with a class of its own.
 */
public enum PluginAction
{
    INSTALL,
    BUY,
    TRY,
    TRIAL_SUBSCRIBE,
    MAKE_REQUEST,
    DISMISS_REQUEST,
    MANAGE,
    DISABLE,
    UNINSTALL,
    RENEW_CONTACT;

    public String getButtonClass()
    {
        return "upm-" + UpmPage.param(this);
    }
}
