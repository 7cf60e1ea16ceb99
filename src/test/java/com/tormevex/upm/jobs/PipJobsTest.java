/*
 * Pins the run counts of three plugin installer integration classes under the jira group. No names
 * follow any count, so every test of each class must pass.
 */
package com.tormevex.upm.jobs;

import it.com.tormevex.upm.integrationtests.pip.PipAuditLogSyndicationResourceIntegrationTest;
import it.com.tormevex.upm.integrationtests.pip.PipPluginCollectionResourceIntegrationTest;
import it.com.tormevex.upm.integrationtests.pip.PipPluginResourceIntegrationTest;

import org.junit.Test;

import static com.tormevex.upm.jobs.Jobs.assertOutcome;

/**
 * The jobs that act on plugins through the plugin installer API.
 */
public class PipJobsTest
{
    @Test
    public void pipPluginResource() throws Exception
    {
        // Each call starts its own host for the group and stops it when the run ends, so these
        // classes share no host.
        assertOutcome(PipPluginResourceIntegrationTest.class, "jira", 4);
    }

    @Test
    public void pipPluginCollectionResource() throws Exception
    {
        assertOutcome(PipPluginCollectionResourceIntegrationTest.class, "jira", 9);
    }

    @Test
    public void pipAuditLogSyndicationResource() throws Exception
    {
        assertOutcome(PipAuditLogSyndicationResourceIntegrationTest.class, "jira", 2);
    }
}
