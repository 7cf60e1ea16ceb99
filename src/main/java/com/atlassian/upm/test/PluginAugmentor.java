/*
 * Copies a plugin jar entry by entry into memory, rewriting only the descriptor's version, and
 * returns the copy as a new stream.
 */
package com.atlassian.upm.test;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.jar.JarEntry;
import java.util.jar.JarInputStream;
import java.util.jar.JarOutputStream;
import java.util.regex.Matcher;

public final class PluginAugmentor
{
    private PluginAugmentor()
    {
    }

    /**
     * A copy of a plugin jar whose descriptor gives the plugin this version.
     */
    public static InputStream modifyPluginVersion(InputStream plugin, String version) throws IOException
    {
        ByteArrayOutputStream copy = new ByteArrayOutputStream();
        // JarInputStream keeps the manifest out of getNextJarEntry, so it is handed to the
        // output's constructor; a jar without one gets none.
        try (JarInputStream in = new JarInputStream(plugin);
             JarOutputStream out = in.getManifest() == null ? new JarOutputStream(copy) : new JarOutputStream(copy, in.getManifest()))
        {
            for (JarEntry entry; (entry = in.getNextJarEntry()) != null; )
            {
                byte[] content = in.readAllBytes();
                if (entry.getName().equals("atlassian-plugin.xml"))
                {
                    // Only the first version element is replaced; quoteReplacement stops a $ or
                    // backslash in the version from being read as a group reference.
                    content = new String(content, StandardCharsets.UTF_8)
                        .replaceFirst("<version>[^<]*</version>", Matcher.quoteReplacement("<version>" + version + "</version>"))
                        .getBytes(StandardCharsets.UTF_8);
                }
                out.putNextEntry(new JarEntry(entry.getName()));
                out.write(content);
            }
        }
        // The copy is read only after the try block has closed the output, which finishes the jar.
        return new ByteArrayInputStream(copy.toByteArray());
    }
}
