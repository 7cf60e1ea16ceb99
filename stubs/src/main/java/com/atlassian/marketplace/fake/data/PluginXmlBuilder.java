/*
 * Stub: a small working replacement of the maker's fake marketplace data library. Builds the
 * descriptor (atlassian-plugin.xml) of a test plugin.
 */
package com.atlassian.marketplace.fake.data;

import java.util.LinkedHashMap;
import java.util.Map;

import static com.google.common.xml.XmlEscapers.xmlAttributeEscaper;

public final class PluginXmlBuilder
{
    private final String key;
    private String name;
    private String version = "1.0";
    private boolean enabledByDefault = true;
    private final Map<String, String> infoParams = new LinkedHashMap<>();
    private final Map<String, String> servlets = new LinkedHashMap<>();

    private PluginXmlBuilder(String key)
    {
        this.key = key;
        this.name = defaultPluginName(key);
    }

    /**
     * The name a descriptor has unless it is given one.
     */
    public static String defaultPluginName(String key)
    {
        return key;
    }

    public static PluginXmlBuilder buildPluginXml(String key)
    {
        return new PluginXmlBuilder(key);
    }

    public PluginXmlBuilder name(String name)
    {
        this.name = name;
        return this;
    }

    /**
     * Whether the plugin is enabled when it is installed; it is unless told otherwise.
     */
    public PluginXmlBuilder enabledByDefault(boolean enabledByDefault)
    {
        this.enabledByDefault = enabledByDefault;
        return this;
    }

    public PluginXmlBuilder version(String version)
    {
        this.version = version;
        return this;
    }

    public PluginXmlBuilder infoParam(String name, String value)
    {
        infoParams.put(name, value);
        return this;
    }

    /**
     * Adds a servlet module answering at /plugins/servlet followed by the URL pattern.
     */
    public PluginXmlBuilder servlet(String moduleKey, String urlPattern)
    {
        servlets.put(moduleKey, urlPattern);
        return this;
    }

    public String build()
    {
        StringBuilder xml = new StringBuilder("<atlassian-plugin key=\"" + escape(key) + "\" name=\"" + escape(name) + "\" plugins-version=\"2\""
            + (enabledByDefault ? "" : " enabled-by-default=\"false\"") + ">\n"
            + "    <plugin-info>\n"
            + "        <version>" + escape(version) + "</version>\n");
        infoParams.forEach((param, value) -> xml.append("        <param name=\"").append(escape(param)).append("\">").append(escape(value)).append("</param>\n"));
        xml.append("    </plugin-info>\n");
        servlets.forEach((moduleKey, urlPattern) -> xml.append("    <servlet key=\"").append(escape(moduleKey)).append("\"><url-pattern>")
            .append(escape(urlPattern)).append("</url-pattern></servlet>\n"));
        return xml.append("</atlassian-plugin>\n").toString();
    }

    private static String escape(String text)
    {
        return xmlAttributeEscaper().escape(text);
    }
}
