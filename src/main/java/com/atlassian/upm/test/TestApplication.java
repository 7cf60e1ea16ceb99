/*
 * Describes the applications a test host can have: each has a key, an optional product group
 * prefix it ships with, and the keys of its primary, application and utility plugins. Licence
 * getters read the text from a system property named from the key and the licence kind, and fail
 * if it is unset. buildArtifact generates one plugin jar per key and archives them together.
 */
package com.atlassian.upm.test;

import com.atlassian.application.api.ApplicationKey;
import com.atlassian.marketplace.fake.data.PluginJarBuilder;
import com.atlassian.upm.api.util.Option;
import com.google.common.collect.Iterables;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.jar.Manifest;

import static com.atlassian.marketplace.fake.data.PluginXmlBuilder.buildPluginXml;

/**
 * The applications the suite knows: those built into a product, and one it installs. An
 * application is in the host while its primary plugin is. No licence text ships with the suite:
 * the licence getters return what the user supplies in system properties.
 */
public enum TestApplication
{
    /**
     * Only this constant has no product group, so isBuiltInto is false for it with every group.
     */
    FAKE_APPLICATION("fake-application", null, Option.some("com.tormevex.upm.fake-application"),
        List.of("com.tormevex.upm.fake-application-plugin"), List.of("com.tormevex.upm.fake-application-utility")),
    JIRA_CORE("jira-core", "jira", Option.none(), List.of(), List.of()),
    JIRA_SOFTWARE("jira-software", "jira", Option.some("com.atlassian.jira.jira-software-application"),
        List.of("com.pyxis.greenhopper.jira"), List.of()),
    JIRA_SERVICE_DESK("jira-servicedesk", "jira", Option.none(), List.of(), List.of());

    private final ApplicationKey key;
    private final String builtInto;
    private final Option<String> primaryPluginKey;
    private final List<String> applicationPluginKeys;
    private final List<String> utilityPluginKeys;

    TestApplication(String key, String builtInto, Option<String> primaryPluginKey, List<String> applicationPluginKeys, List<String> utilityPluginKeys)
    {
        this.key = ApplicationKey.valueOf(key);
        this.builtInto = builtInto;
        this.primaryPluginKey = primaryPluginKey;
        this.applicationPluginKeys = applicationPluginKeys;
        this.utilityPluginKeys = utilityPluginKeys;
    }

    public ApplicationKey getKey()
    {
        return key;
    }

    /**
     * Whether a host playing this product group has the application from the start.
     */
    public boolean isBuiltInto(String productGroup)
    {
        // Prefix match: a group of "jira-software" matches "jira", and a null builtInto
        // short-circuits to false.
        return builtInto != null && productGroup.startsWith(builtInto);
    }

    public Option<String> getPrimaryPluginKey()
    {
        return primaryPluginKey;
    }

    public Iterable<String> getApplicationPluginKeys()
    {
        return applicationPluginKeys;
    }

    public Iterable<String> getUtilityPluginKeys()
    {
        return utilityPluginKeys;
    }

    public String getNonEvalTimebombLicense()
    {
        return license("nonEvalTimebombLicense");
    }

    public String getEvalTimebombLicense()
    {
        return license("evalTimebombLicense");
    }

    public String getNonEvalDcTimebombLicense()
    {
        return license("nonEvalDcTimebombLicense");
    }

    private String license(String kind)
    {
        // The property name is the key's string form, a dot, then the kind, so each application
        // and licence kind has its own property.
        String property = key + "." + kind;
        String license = System.getProperty(property);
        // Throwing here means callers never receive a null licence.
        if (license == null)
        {
            throw new IllegalStateException("No licence text for " + key + ": supply it in the system property " + property);
        }
        return license;
    }

    /**
     * An OBR of the application's plugins, built anew.
     */
    File buildArtifact() throws IOException
    {
        // The insertion order is kept: primary plugin first, then application plugins, then
        // utility plugins; a repeated key would overwrite its earlier entry.
        Map<String, byte[]> jars = new LinkedHashMap<>();
        // The primary plugin key must be present for this call to yield a key.
        for (String pluginKey : Iterables.concat(List.of(primaryPluginKey.get()), applicationPluginKeys, utilityPluginKeys))
        {
            // Each jar is generated from a plugin descriptor holding just that key, then read into
            // memory because archive takes the contents as byte arrays.
            jars.put(pluginKey + ".jar", Files.readAllBytes(new PluginJarBuilder(buildPluginXml(pluginKey).build()).buildJarFile().toPath()));
        }
        return TestPlugins.archive(new Manifest(), jars);
    }
}
