package com.atlassian.upm.notification;

/**
 * The kinds of notification the plugin manager shows its users.
 */
public enum NotificationType
{
    EXPIRED_EVALUATION_PLUGIN_LICENSE
}
