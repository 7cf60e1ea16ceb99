/*
 * Host stand-in (see HostStandIn): a plugin installed in the stand-in, read from its artifact.
 */
package com.tormevex.upm.host;

import com.atlassian.upm.test.TestPlugins;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarInputStream;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

final class Plugin
{
    final String key;
    final String name;
    final String version;
    /**
     * A plugin's bundle is named by its key, a plain bundle's by its manifest.
     */
    final String bundleName;
    final Map<String, String> infoParams = new HashMap<>();
    /**
     * The URL patterns of its servlets, below /plugins/servlet.
     */
    final List<String> servlets = new ArrayList<>();
    /**
     * The keys of its modules, and of those that are disabled.
     */
    final List<String> modules = new ArrayList<>();
    final Set<String> disabledModules = new HashSet<>();
    long bundleId;
    boolean enabled = true;
    /**
     * Installed through the REST API rather than from the host's start.
     */
    boolean userInstalled;

    private Plugin(String key, String name, String version, String bundleName)
    {
        this.key = key;
        this.name = name;
        this.version = version;
        this.bundleName = bundleName;
    }

    /**
     * Reads the plugins an artifact holds: a plugin jar, a plain bundle, or an OBR (a jar of such
     * jars).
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
                    Element descriptor = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                        .parse(new ByteArrayInputStream(jar.readAllBytes())).getDocumentElement();
                    String key = descriptor.getAttribute("key");
                    Plugin plugin = new Plugin(key, descriptor.getAttribute("name"), text(descriptor, "version"), key);
                    plugin.enabled = !descriptor.getAttribute("enabled-by-default").equals("false");
                    NodeList params = descriptor.getElementsByTagName("param");
                    for (int i = 0; i < params.getLength(); i++)
                    {
                        plugin.infoParams.put(((Element) params.item(i)).getAttribute("name"), params.item(i).getTextContent());
                    }
                    NodeList modules = descriptor.getElementsByTagName("servlet");
                    for (int i = 0; i < modules.getLength(); i++)
                    {
                        plugin.modules.add(((Element) modules.item(i)).getAttribute("key"));
                    }
                    NodeList servlets = descriptor.getElementsByTagName("url-pattern");
                    for (int i = 0; i < servlets.getLength(); i++)
                    {
                        plugin.servlets.add(servlets.item(i).getTextContent());
                    }
                    plugins.add(plugin);
                }
                else if (entry.getName().endsWith(".jar"))
                {
                    plugins.addAll(read(jar.readAllBytes()));
                }
            }
            Attributes manifest = jar.getManifest() == null ? new Attributes() : jar.getManifest().getMainAttributes();
            if (plugins.isEmpty() && manifest.getValue("Bundle-SymbolicName") != null)
            {
                plugins.add(new Plugin(manifest.getValue("Bundle-SymbolicName"), manifest.getValue("Bundle-Name"),
                    manifest.getValue("Bundle-Version"), manifest.getValue("Bundle-Name")));
            }
        }
        if (plugins.isEmpty())
        {
            throw new IOException("Not a plugin, bundle or OBR");
        }
        return plugins;
    }

    /**
     * Whether it is paid for through the marketplace, as its descriptor says.
     */
    boolean isLicensingEnabled()
    {
        return "true".equals(infoParams.get(TestPlugins.LICENSING_ENABLED));
    }

    private static String text(Element parent, String tag)
    {
        return parent.getElementsByTagName(tag).getLength() == 0 ? null : parent.getElementsByTagName(tag).item(0).getTextContent();
    }
}
