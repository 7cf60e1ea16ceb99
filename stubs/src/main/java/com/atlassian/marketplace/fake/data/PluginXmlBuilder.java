/*
 * Stub: a small working replacement of the maker's fake marketplace data library. Builds the
 * descriptor (atlassian-plugin.xml) of a test plugin.
 */
package com.atlassian.marketplace.fake.data;

import static com.google.common.xml.XmlEscapers.xmlAttributeEscaper;

public final class PluginXmlBuilder
{
    private final String key;
    private String name;
    private String version = "1.0";

    private PluginXmlBuilder(String key)
    {
        this.key = key;
        this.name = key;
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

    public PluginXmlBuilder version(String version)
    {
        this.version = version;
        return this;
    }

    public String build()
    {
        return "<atlassian-plugin key=\"" + xmlAttributeEscaper().escape(key)
            + "\" name=\"" + xmlAttributeEscaper().escape(name) + "\" plugins-version=\"2\">\n"
            + "    <plugin-info>\n"
            + "        <version>" + xmlAttributeEscaper().escape(version) + "</version>\n"
            + "    </plugin-info>\n"
            + "</atlassian-plugin>\n";
    }
}
