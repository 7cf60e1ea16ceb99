package com.tormevex.upm.jobs;

import it.com.tormevex.upm.integrationtests.rest.resources.OsgiBundlesResourceIntegrationTest;

import org.junit.Test;

import static com.tormevex.upm.jobs.Jobs.assertOutcome;

/**
 * The jobs that check the plugin manager's own REST resources.
 */
public class RestJobsTest
{
    @Test
    public void osgiBundlesResource() throws Exception
    {
        assertOutcome(OsgiBundlesResourceIntegrationTest.class, "jira", 2);
    }
}
