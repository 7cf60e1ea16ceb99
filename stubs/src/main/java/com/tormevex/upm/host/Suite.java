/*
 * Host stand-in (see HostStandIn): the suite's start. Runs every class under it/ through JUnit
 * against the host at the "baseurl" system property, for the product group named by "testGroup";
 * with no "baseurl", it starts a host stand-in playing that group and runs against it.
 */
package com.tormevex.upm.host;

import java.lang.reflect.Modifier;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

import org.junit.internal.TextListener;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;

public final class Suite
{
    private Suite()
    {
    }

    public static void main(String[] args) throws Exception
    {
        HostStandIn host = null;
        if (System.getProperty("baseurl") == null)
        {
            host = HostStandIn.start(0, System.getProperty("testGroup", "refapp"));
            System.setProperty("baseurl", host.getBaseUrl());
        }
        Path classes = Paths.get(Suite.class.getProtectionDomain().getCodeSource().getLocation().toURI());
        List<Class<?>> jobs = new ArrayList<>();
        try (Stream<Path> files = Files.walk(classes.resolve("it")))
        {
            for (Path file : (Iterable<Path>) files.sorted()::iterator)
            {
                String name = classes.relativize(file).toString().replace(file.getFileSystem().getSeparator(), ".");
                if (name.endsWith(".class") && !name.contains("$"))
                {
                    Class<?> job = Class.forName(name.substring(0, name.length() - ".class".length()));
                    if (!Modifier.isAbstract(job.getModifiers()))
                    {
                        jobs.add(job);
                    }
                }
            }
        }
        JUnitCore junit = new JUnitCore();
        junit.addListener(new TextListener(System.out));
        Result result = junit.run(jobs.toArray(new Class<?>[0]));
        if (host != null)
        {
            host.stop();
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }
}
