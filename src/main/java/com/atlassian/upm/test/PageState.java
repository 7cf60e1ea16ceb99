package com.atlassian.upm.test;

import com.atlassian.upm.pageobjects.UpmPage;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import org.openqa.selenium.By;
import org.openqa.selenium.WebDriver;

/**
 * A page a test works on, as one user: opened when the test first asks for it, after logging in.
 */
public class PageState<P extends UpmPage>
{
    private final Class<P> pageClass;
    private final TestUser user = TestUser.SYSADMIN;
    private P page;

    private PageState(Class<P> pageClass)
    {
        this.pageClass = pageClass;
    }

    public static <P extends UpmPage> PageState<P> pageState(Class<P> pageClass)
    {
        return new PageState<>(pageClass);
    }

    public P getPage()
    {
        if (page == null)
        {
            page = open();
        }
        return page;
    }

    /**
     * Forgets the page, so it opens afresh when next asked for.
     */
    public void reset()
    {
        page = null;
    }

    private P open()
    {
        WebDriver browser = UpmUiTestBase.browser();
        P opened;
        try
        {
            opened = pageClass.getConstructor(WebDriver.class).newInstance(browser);
        }
        catch (ReflectiveOperationException e)
        {
            throw new IllegalStateException("Cannot bind " + pageClass, e);
        }
        TestUser.Credentials credentials = user.getCredentials().get();
        browser.get(ApplicationPropertiesImpl.getStandardApplicationProperties().getBaseUrl() + "/login?os_destination="
            + URLEncoder.encode(opened.getUrl(), StandardCharsets.UTF_8));
        browser.findElement(By.name("os_username")).sendKeys(credentials.username);
        browser.findElement(By.name("os_password")).sendKeys(credentials.password);
        opened.load(() -> browser.findElement(By.id("login")).click());
        return opened;
    }
}
