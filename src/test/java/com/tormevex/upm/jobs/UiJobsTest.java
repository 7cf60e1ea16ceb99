package com.tormevex.upm.jobs;

import it.com.tormevex.upm.uitests.AuditLogTest;
import it.com.tormevex.upm.uitests.OSGiTabTest;

import org.junit.Test;

import static com.tormevex.upm.jobs.Jobs.assertOutcome;

/**
 * The jobs that drive the plugin manager's pages in a browser.
 */
public class UiJobsTest
{
    /**
     * Each product links an entry's author to its own profile page.
     */
    @Test
    public void auditLog() throws Exception
    {
        assertOutcome(AuditLogTest.class, "refapp", 15);
        assertOutcome(AuditLogTest.class, "jira", 14);
    }

    @Test
    public void osgiTab() throws Exception
    {
        assertOutcome(OSGiTabTest.class, "jira", 3);
    }
}
