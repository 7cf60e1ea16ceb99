package com.atlassian.upm.test;

import com.atlassian.marketplace.fake.data.PluginJarBuilder;
import com.atlassian.marketplace.fake.data.PluginXmlBuilder;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.util.EnumSet;
import java.util.Map;
import java.util.Set;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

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
    BUNDLED("test-plugin-v2-bundled", "Test Plugin v2 (Bundled)", "1.0", true),
    /**
     * Paid for through the marketplace by the number of users in a role.
     */
    BUNDLED_RBP("test-plugin-v2-bundled-rbp", "Test Plugin v2 (Bundled, Role-Based Pricing)", "1.0", true)
    {
        @Override
        PluginXmlBuilder pluginXml()
        {
            return super.pluginXml().infoParam(LICENSING_ENABLED, "true");
        }
    },
    UPDATABLE_BUNDLED("test-plugin-v2-bundled-updatable", "Test Plugin v2 (Bundled, Updatable)", "1.0", true),
    NOT_RELOADABLE("test-plugin-v2-bundled-not-reloadable", "Test Plugin v2 (Not Reloadable)", "1.0", true)
    {
        @Override
        PluginXmlBuilder pluginXml()
        {
            return super.pluginXml().servlet("notreloadable", "/not-reloadable");
        }
    },
    /**
     * Its servlet answers while it is enabled.
     */
    LICENSE_CHECKER("test-plugin-v2-bundled-license-checker", "License Checker Test Plugin", "1.0", true)
    {
        @Override
        PluginXmlBuilder pluginXml()
        {
            return super.pluginXml().servlet("license-checker-servlet", LICENSE_CHECKER_SERVLET);
        }
    },
    INSTALLABLE("test-plugin-v2-installable", "Test Plugin v2 (Installable)", "1.0", false),
    USER_INSTALLED_WITH_MODULES("test-plugin-v2-user-installed-with-modules", "Test Plugin v2 (User Installed with Modules)", "1.0", false),
    MARKETPLACE_WITH_POST_INSTALL_URL("test-plugin-v2-marketplace-with-post-install", "Test Plugin v2 (Marketplace with Post-Install URL)", "1.0", false)
    {
        @Override
        PluginXmlBuilder pluginXml()
        {
            return super.pluginXml()
                .infoParam("post.install.url", "/plugins/servlet/" + getKey() + "/action?param=post-install")
                .infoParam("post.update.url", "/plugins/servlet/" + getKey() + "/action?param=post-update");
        }
    },
    /**
     * Paid for through the marketplace, as its descriptor says.
     */
    MARKETPLACE("test-plugin-v2-marketplace", "Test Plugin v2 (Sold on Atlassian Marketplace)", "1.0", false)
    {
        @Override
        PluginXmlBuilder pluginXml()
        {
            return super.pluginXml().infoParam(LICENSING_ENABLED, "true");
        }
    },
    /**
     * Paid for through the marketplace by the number of users in a role.
     */
    LICENSE_CHECKER_ROLE_BASED("test-plugin-v2-license-checker-role-based", "License Checker Test Plugin (Role-Based)", "1.0", false)
    {
        @Override
        PluginXmlBuilder pluginXml()
        {
            return super.pluginXml().infoParam(LICENSING_ENABLED, "true");
        }
    },
    CANNOT_DISABLE_MODULE("test-plugin-v2-cannot-disable-module", "Test Plugin v2 (Cannot Disable Module)", "1.0", false),
    JIRA_CALENDAR("test-plugin-v2-calendar", "Test Plugin v2 (Calendar)", "1.0", false),
    JIRA_CHART("test-plugin-v2-chart", "Test Plugin v2 (Chart)", "1.0", false),
    NONDEPLOYABLE("test-plugin-v2-nondeployable", "Test Plugin v2 (Non-Deployable)", "1.0", false),
    LEGACY_PLUGIN_NOT_BUNDLED("test-plugin-v1-legacy-not-bundled", "Test Plugin v1 (Legacy, Not Bundled)", "1.0", false),
    OBR_DEP("test-plugin-v2-obr-dep", "Test Plugin v2 (OBR Dependency)", "1.0", false),
    /**
     * An OBR: its plugin's jar with OBR_DEP's jar, which installs with it.
     */
    OBR("test-plugin-v2-obr", "Test Plugin v2 (OBR)", "1.0", false)
    {
        @Override
        File buildArtifact() throws IOException
        {
            return archive(new Manifest(), Map.of(
                getKey() + ".jar", Files.readAllBytes(super.buildArtifact().toPath()),
                "dependencies/" + OBR_DEP.getKey() + ".jar", Files.readAllBytes(OBR_DEP.getFile().toPath())));
        }
    },
    /**
     * A plain OSGi bundle, not a plugin: a jar with only its manifest.
     */
    OSGI_BUNDLE("test-osgi-bundle", "Test OSGi Bundle", "1.0", false)
    {
        @Override
        File buildArtifact() throws IOException
        {
            Manifest manifest = new Manifest();
            manifest.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
            manifest.getMainAttributes().putValue("Bundle-SymbolicName", getKey());
            manifest.getMainAttributes().putValue("Bundle-Name", getName());
            manifest.getMainAttributes().putValue("Bundle-Version", "1.0");
            return archive(manifest, Map.of());
        }
    };

    /**
     * Where LICENSE_CHECKER's servlet answers, below /plugins/servlet.
     */
    static final String LICENSE_CHECKER_SERVLET = "/license-checker";
    /**
     * The descriptor's info param that makes a plugin one paid for through the marketplace.
     */
    public static final String LICENSING_ENABLED = "atlassian-licensing-enabled";
    /**
     * The vendor of every test plugin, as its marketplace listing names it.
     */
    private static final String VENDOR_NAME = "Tormevex Test Vendor";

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

    public String getVendorName()
    {
        return VENDOR_NAME;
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
                    Files.move(buildArtifact().toPath(), file.toPath(), REPLACE_EXISTING);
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

    File buildArtifact() throws IOException
    {
        return new PluginJarBuilder(pluginXml().build()).buildJarFile();
    }

    static File archive(Manifest manifest, Map<String, byte[]> entries) throws IOException
    {
        File file = File.createTempFile("artifact", ".jar");
        try (JarOutputStream jar = new JarOutputStream(new FileOutputStream(file), manifest))
        {
            for (Map.Entry<String, byte[]> entry : entries.entrySet())
            {
                jar.putNextEntry(new JarEntry(entry.getKey()));
                jar.write(entry.getValue());
            }
        }
        return file;
    }

    PluginXmlBuilder pluginXml()
    {
        return buildPluginXml(key).name(name).version(version);
    }
}
