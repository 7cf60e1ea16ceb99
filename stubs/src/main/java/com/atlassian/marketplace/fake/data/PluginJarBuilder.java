/*
 * Stub: a small working replacement of the maker's fake marketplace data library. Packs a plugin
 * descriptor into a plugin jar.
 */
package com.atlassian.marketplace.fake.data;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

public final class PluginJarBuilder
{
    private final String pluginXml;

    public PluginJarBuilder(String pluginXml)
    {
        this.pluginXml = pluginXml;
    }

    /**
     * Writes the jar to a new temporary file.
     */
    public File buildJarFile() throws IOException
    {
        File file = File.createTempFile("plugin", ".jar");
        file.deleteOnExit();
        try (JarOutputStream jar = new JarOutputStream(new FileOutputStream(file)))
        {
            jar.putNextEntry(new JarEntry("atlassian-plugin.xml"));
            jar.write(pluginXml.getBytes(StandardCharsets.UTF_8));
        }
        return file;
    }
}
