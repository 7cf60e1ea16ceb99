package com.tormevex.upm.jobs;

import it.com.tormevex.upm.integrationtests.rest.resources.OsgiBundlesResourceIntegrationTest;

import org.junit.Test;
import org.junit.runner.Result;

import static org.hamcrest.MatcherAssert.assertThat;
import static org.hamcrest.Matchers.empty;
import static org.hamcrest.Matchers.is;

public class OsgiBundlesResourceJobTest
{
    @Test
    public void bothTestsPassUnderJira() throws Exception
    {
        Result result = Jobs.run(OsgiBundlesResourceIntegrationTest.class, "jira");

        assertThat(result.getFailures(), is(empty()));
        assertThat(result.getRunCount(), is(2));
    }
}
