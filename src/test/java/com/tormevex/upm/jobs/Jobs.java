package com.tormevex.upm.jobs;

import com.tormevex.upm.host.HostStandIn;

import org.junit.runner.JUnitCore;
import org.junit.runner.Request;
import org.junit.runner.Result;

/**
 * Runs a job's class through JUnit against a host stand-in started in this JVM for the job alone.
 */
final class Jobs
{
    private Jobs()
    {
    }

    static Result run(Class<?> job, String group) throws Exception
    {
        System.setProperty("testGroup", group);
        HostStandIn host = HostStandIn.start(0, group);
        System.setProperty("baseurl", host.getBaseUrl());
        try
        {
            return new JUnitCore().run(Request.aClass(job));
        }
        finally
        {
            host.stop();
            System.clearProperty("baseurl");
            System.clearProperty("testGroup");
        }
    }
}
