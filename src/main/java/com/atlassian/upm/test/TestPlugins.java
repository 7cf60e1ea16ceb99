package com.atlassian.upm.test;

import com.atlassian.marketplace.fake.data.PluginJarBuilder;
import com.atlassian.marketplace.fake.data.PluginXmlBuilder;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.util.EnumSet;
import java.util.Set;

import static com.atlassian.marketplace.fake.data.PluginXmlBuilder.buildPluginXml;
import static java.nio.file.StandardCopyOption.REPLACE_EXISTING;

/**
 * The test plugins: the one source of their data. Their jars are built on demand into the
 * directory named by the {@code testPluginDir} system property, which the host stand-in reads
 * too. The bundled ones are installed in the host from the start.
 */
public enum TestPlugins
{
    UPM("com.tormevex.upm.plugin-manager", "Plugin Manager", "6.0.0", true),
    BUNDLED("test-plugin-v2-bundled", "Test Plugin v2 (Bundled)", "1.0", true);

    private static final Set<TestPlugins> built = EnumSet.noneOf(TestPlugins.class);

    private final String key;
    private final String name;
    private final String version;
    private final boolean bundled;

    TestPlugins(String key, String name, String version, boolean bundled)
    {
        this.key = key;
        this.name = name;
        this.version = version;
        this.bundled = bundled;
    }

    public String getKey()
    {
        return key;
    }

    public String getName()
    {
        return name;
    }

    public boolean isBundled()
    {
        return bundled;
    }

    /**
     * The directory the test plugins' jars are built into.
     */
    public static File directory()
    {
        return new File(System.getProperty("testPluginDir",
            new File(System.getProperty("java.io.tmpdir"), "upm-test-plugins").getPath()));
    }

    /**
     * This plugin's artifact, built the first time it is asked for in this JVM.
     */
    public File getFile()
    {
        File file = new File(directory(), "atlassian-universal-plugin-manager-" + key + ".jar");
        synchronized (built)
        {
            if (built.add(this))
            {
                try
                {
                    Files.createDirectories(file.getParentFile().toPath());
                    Files.move(new PluginJarBuilder(pluginXml().build()).buildJarFile().toPath(), file.toPath(), REPLACE_EXISTING);
                }
                catch (IOException e)
                {
                    built.remove(this);
                    throw new UncheckedIOException(e);
                }
            }
        }
        return file;
    }

    PluginXmlBuilder pluginXml()
    {
        return buildPluginXml(key).name(name).version(version);
    }
}
