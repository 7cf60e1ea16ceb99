/*
 * Stub: a small working replacement of the maker's marketplace client library; only the members
 * the suite calls. How a listing's version is paid for.
 */
package com.atlassian.marketplace.client.model;

public enum PaymentModel
{
    FREE,
    PAID_VIA_ATLASSIAN
}
