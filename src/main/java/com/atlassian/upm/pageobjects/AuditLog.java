/*
 * Drives the audit log page in a browser: it opens at a fixed path, pages and refreshes through
 * buttons found by id, and reads each shown entry from the rows of the log table's body. Those
 * rows are looked up anew on every call, so they follow each page change.
 */
package com.atlassian.upm.pageobjects;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.openqa.selenium.By;
import org.openqa.selenium.WebDriver;
import org.openqa.selenium.WebElement;

/**
 * The audit log page: a page of entries, newest first, and the purge policy.
 */
public class AuditLog extends UpmPage
{
    public AuditLog(WebDriver driver)
    {
        super(driver);
    }

    @Override
    public String getUrl()
    {
        return "/plugins/servlet/upm/audit-log";
    }

    public int getTableRowCount()
    {
        // Counts only body rows, so the header row is left out and the result is the number of
        // entries on the current page.
        return rows().size();
    }

    public String getAuditLogCountText()
    {
        return text("upm-audit-log-count");
    }

    public void goToNextPage()
    {
        click("upm-audit-log-next");
    }

    public void goToPreviousPage()
    {
        click("upm-audit-log-previous");
    }

    public void goToFirstPage()
    {
        click("upm-audit-log-first");
    }

    public void goToLastPage()
    {
        click("upm-audit-log-last");
    }

    public void refreshLog()
    {
        click("upm-audit-log-refresh");
    }

    public List<Date> getAuditLogDates()
    {
        List<Date> dates = new ArrayList<>();
        for (WebElement row : rows())
        {
            // Each row must hold a time element whose datetime attribute Instant.parse accepts, or
            // this throws; the dates keep the on-screen row order.
            dates.add(Date.from(Instant.parse(row.findElement(By.tagName("time")).getAttribute("datetime"))));
        }
        return dates;
    }

    public List<String> getAuthors()
    {
        List<String> authors = new ArrayList<>();
        for (WebElement row : rows())
        {
            authors.add(row.findElement(By.className("upm-audit-log-author")).getText());
        }
        return authors;
    }

    public String getFirstAuditLogProfileLink()
    {
        // Throws IndexOutOfBoundsException when the page shows no entries.
        return rows().get(0).findElement(By.className("upm-audit-log-author")).getAttribute("href");
    }

    /**
     * Submits a number of days after which entries are purged.
     */
    public void enterPurgePolicy(String days)
    {
        submit("upm-audit-log-purge-days", days);
    }

    public String getPurgePolicyText()
    {
        return text("upm-audit-log-purge-policy");
    }

    public String getMessageText()
    {
        return text("upm-message");
    }

    private List<WebElement> rows()
    {
        return driver.findElements(By.cssSelector("#upm-audit-log tbody tr"));
    }
}
