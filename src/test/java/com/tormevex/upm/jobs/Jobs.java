package com.tormevex.upm.jobs;

import com.atlassian.integrationtesting.runner.TestGroupsRunner;
import com.tormevex.upm.host.HostStandIn;

import java.util.Arrays;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;

import org.junit.runner.Description;
import org.junit.runner.JUnitCore;
import org.junit.runner.Request;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;

import static org.hamcrest.MatcherAssert.assertThat;
import static org.hamcrest.Matchers.anyOf;
import static org.hamcrest.Matchers.containsString;
import static org.junit.Assert.assertEquals;

/**
 * Runs a job's class through the suite's runner, against a host stand-in started in this JVM for
 * the job alone. The runner runs a class that carries @Ignore all the same.
 */
public final class Jobs
{
    private Jobs()
    {
    }

    /**
     * Runs the job under the group and asserts that it ran this many tests, and that every one
     * passed but the named ones (a class by its name, when its setup failed), which stopped at
     * the host's licence refusal or at a licence text the user did not supply.
     */
    public static void assertOutcome(Class<?> job, String group, int runCount, String... refusedByLicence) throws Exception
    {
        Result result = run(job, group);
        Map<String, String> failures = new TreeMap<>();
        for (Failure failure : result.getFailures())
        {
            Description failed = failure.getDescription();
            failures.put(failed.getMethodName() != null ? failed.getMethodName() : failed.getClassName(), failure.getTrace());
        }
        assertEquals(failures.toString(), new TreeSet<>(Arrays.asList(refusedByLicence)), failures.keySet());
        for (String trace : failures.values())
        {
            assertThat(trace, anyOf(containsString("invalid licence"), containsString("No licence text")));
        }
        assertEquals(runCount, result.getRunCount());
    }

    public static Result run(Class<?> job, String group) throws Exception
    {
        HostStandIn host = startHost(group);
        try
        {
            return new JUnitCore().run(Request.runner(new TestGroupsRunner(job)));
        }
        finally
        {
            stopHost(host);
        }
    }

    /**
     * Starts a stand-in playing the group, and points the harness and the runner at it.
     */
    public static HostStandIn startHost(String group) throws Exception
    {
        System.setProperty("testGroup", group);
        HostStandIn host = HostStandIn.start(0, group);
        System.setProperty("baseurl", host.getBaseUrl());
        return host;
    }

    public static void stopHost(HostStandIn host)
    {
        host.stop();
        System.clearProperty("baseurl");
        System.clearProperty("testGroup");
    }
}
