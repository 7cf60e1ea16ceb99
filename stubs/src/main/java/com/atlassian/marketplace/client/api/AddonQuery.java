/*
 * Stub: a small working replacement of the maker's marketplace client library; only the members
 * the suite calls. A query of the marketplace's listings; here, only the lists it sorts them into.
 */
package com.atlassian.marketplace.client.api;

public final class AddonQuery
{
    private AddonQuery()
    {
    }

    public enum View
    {
        FEATURED,
        POPULAR,
        RECENTLY_UPDATED
    }
}
