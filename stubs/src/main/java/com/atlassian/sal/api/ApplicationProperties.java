/*
 * Stub: a small working replacement of the maker's shared access layer API; only the member the
 * suite calls.
 */
package com.atlassian.sal.api;

public interface ApplicationProperties
{
    /**
     * The host's base URL, without a trailing slash.
     */
    String getBaseUrl();
}
