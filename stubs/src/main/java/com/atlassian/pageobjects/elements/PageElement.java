/*
 * Stub: a small working replacement of the maker's page objects library; only the members the
 * suite calls. An element of the page a page object is bound to.
 */
package com.atlassian.pageobjects.elements;

public interface PageElement
{
    /**
     * The element's text as the page shows it.
     */
    String getText();
}
