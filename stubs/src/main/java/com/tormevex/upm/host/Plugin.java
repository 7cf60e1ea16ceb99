/*
 * Host stand-in (see HostStandIn): a plugin installed in the stand-in, read from its artifact.
 */
package com.tormevex.upm.host;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.jar.JarEntry;
import java.util.jar.JarInputStream;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;

final class Plugin
{
    final String key;
    final String name;
    final String version;
    long bundleId;
    boolean enabled = true;

    private Plugin(Element descriptor)
    {
        this.key = descriptor.getAttribute("key");
        this.name = descriptor.getAttribute("name");
        this.version = text(descriptor, "version");
    }

    /**
     * Reads the plugins an artifact holds.
     */
    static List<Plugin> read(byte[] artifact) throws Exception
    {
        List<Plugin> plugins = new ArrayList<>();
        try (JarInputStream jar = new JarInputStream(new ByteArrayInputStream(artifact)))
        {
            for (JarEntry entry; (entry = jar.getNextJarEntry()) != null; )
            {
                if (entry.getName().equals("atlassian-plugin.xml"))
                {
                    plugins.add(new Plugin(DocumentBuilderFactory.newInstance().newDocumentBuilder()
                        .parse(new ByteArrayInputStream(jar.readAllBytes())).getDocumentElement()));
                }
            }
        }
        if (plugins.isEmpty())
        {
            throw new IOException("Not a plugin artifact");
        }
        return plugins;
    }

    private static String text(Element parent, String tag)
    {
        return parent.getElementsByTagName(tag).getLength() == 0 ? null : parent.getElementsByTagName(tag).item(0).getTextContent();
    }
}
