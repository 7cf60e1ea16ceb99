package com.atlassian.upm.test;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;

import org.openqa.selenium.WebDriver;
import org.openqa.selenium.chrome.ChromeDriver;
import org.openqa.selenium.chrome.ChromeDriverService;
import org.openqa.selenium.chrome.ChromeOptions;

/**
 * The base of the suite's browser tests: the REST states of UpmResourceTestBase, and one headless
 * Chromium (Debian's, through its ChromeDriver) that their pages open in.
 */
public abstract class UpmUiTestBase extends UpmResourceTestBase
{
    private static WebDriver browser;

    /**
     * A task a test runs on what it has opened, such as a plugin's details.
     */
    public interface RunnableWith<T>
    {
        void apply(T opened);
    }

    /**
     * The browser, started when first asked for and quit when the JVM ends.
     */
    static synchronized WebDriver browser()
    {
        if (browser == null)
        {
            try
            {
                ChromeOptions options = new ChromeOptions()
                    .setBinary("/usr/bin/chromium")
                    .addArguments("--headless", "--no-sandbox", "--disable-gpu", "--disable-quic", "--no-first-run",
                        "--disable-background-networking", "--disable-component-update", "--disable-sync",
                        "--user-data-dir=" + Files.createTempDirectory("chromium"));
                browser = new ChromeDriver(new ChromeDriverService.Builder().usingDriverExecutable(new File("/usr/bin/chromedriver")).build(), options);
            }
            catch (IOException e)
            {
                throw new UncheckedIOException(e);
            }
            Runtime.getRuntime().addShutdownHook(new Thread(browser::quit));
        }
        return browser;
    }
}
