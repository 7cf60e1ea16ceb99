package com.atlassian.upm.test;

import com.atlassian.upm.pageobjects.UpmPage;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import org.openqa.selenium.By;
import org.openqa.selenium.WebDriver;

/**
 * A page a test works on, as one user and with its params: opened when the test first asks for
 * it, after logging in.
 */
public class PageState<P extends UpmPage>
{
    private final Class<P> pageClass;
    private TestUser user = TestUser.SYSADMIN;
    private Object[] pageParams = {};
    private boolean pageParamsChanged;
    private P page;

    private PageState(Class<P> pageClass)
    {
        this.pageClass = pageClass;
    }

    public static <P extends UpmPage> PageState<P> pageState(Class<P> pageClass)
    {
        return new PageState<>(pageClass);
    }

    /**
     * What the page opens with, such as a filter or a search term.
     */
    public PageState<P> withPageParams(Object... pageParams)
    {
        this.pageParams = pageParams;
        return this;
    }

    public PageState<P> asUser(TestUser user)
    {
        this.user = user;
        return this;
    }

    public P getPage()
    {
        if (page == null)
        {
            page = open(pageParams);
        }
        return page;
    }

    /**
     * Forgets the page, so it opens afresh, with its own params, when next asked for.
     */
    public void reset()
    {
        page = null;
        pageParamsChanged = false;
    }

    /**
     * Opens the page again as it was opened, so it shows what has changed since.
     */
    public void reload()
    {
        P current = getPage();
        current.load(() -> UpmUiTestBase.browser().get(ApplicationPropertiesImpl.getStandardApplicationProperties().getBaseUrl() + current.getUrl()));
    }

    /**
     * Opens the page with other params (none, if none are given) for the rest of the test.
     */
    public void changePageParams(Object... pageParams)
    {
        page = open(pageParams);
        pageParamsChanged = true;
    }

    /**
     * Whether the page is open with other params than its own.
     */
    public boolean hasChangedPageParams()
    {
        return pageParamsChanged;
    }

    private P open(Object... pageParams)
    {
        WebDriver browser = UpmUiTestBase.browser();
        P opened = UpmPage.bind(browser, pageClass);
        opened.setPageParams(pageParams);
        TestUser.Credentials credentials = user.getCredentials().get();
        browser.get(ApplicationPropertiesImpl.getStandardApplicationProperties().getBaseUrl() + "/login?os_destination="
            + URLEncoder.encode(opened.getUrl(), StandardCharsets.UTF_8));
        browser.findElement(By.name("os_username")).sendKeys(credentials.username);
        browser.findElement(By.name("os_password")).sendKeys(credentials.password);
        opened.load(() -> browser.findElement(By.id("login")).click());
        return opened;
    }
}
