/*
 * Tests the version bumping and the jar rewriting used to make a newer plugin manager jar, working
 * on the jar UpmJars supplies.
 */
package com.atlassian.upm.test;

import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.jar.JarEntry;
import java.util.jar.JarInputStream;

import org.junit.Test;

import static com.atlassian.upm.test.PluginAugmentor.modifyPluginVersion;
import static com.atlassian.upm.test.PluginVersion.bumpVersion;
import static org.hamcrest.MatcherAssert.assertThat;
import static org.hamcrest.Matchers.contains;
import static org.hamcrest.Matchers.containsString;
import static org.hamcrest.Matchers.not;
import static org.junit.Assert.assertEquals;

/**
 * How the self-update makes a newer plugin manager jar out of the current one.
 */
public class PluginVersioningTest
{
    @Test
    public void bumpingRaisesTheLastLeadingNumberAndKeepsTheQualifier()
    {
        assertEquals("1.1", bumpVersion("1.0"));
        // Only the last number before any qualifier rises: 6.0.9 becomes 6.0.10, with no carry
        // into 6.1.0.
        assertEquals("6.0.10", bumpVersion("6.0.9"));
        assertEquals("2.1-SNAPSHOT", bumpVersion("2.0-SNAPSHOT"));
        // The text after the hyphen is kept as it is: 4.2-m2 becomes 4.3-m2, not 4.2-m3.
        assertEquals("4.3-m2", bumpVersion("4.2-m2"));
    }

    @Test(expected = IllegalArgumentException.class)
    public void aVersionWithoutNumbersCannotBeBumped()
    {
        bumpVersion("SNAPSHOT");
    }

    @Test
    public void modifyingTheVersionRewritesOnlyTheDescriptorsVersion() throws Exception
    {
        List<String> entries = new ArrayList<>();
        String descriptor = null;
        // The try closes both streams; the rewritten jar is read back entry by entry.
        try (InputStream jar = modifyPluginVersion(new FileInputStream(UpmJars.getUpmJar()), "6.0.1");
             JarInputStream modified = new JarInputStream(jar))
        {
            for (JarEntry entry; (entry = modified.getNextJarEntry()) != null; )
            {
                entries.add(entry.getName());
                if (entry.getName().equals("atlassian-plugin.xml"))
                {
                    descriptor = new String(modified.readAllBytes(), StandardCharsets.UTF_8);
                }
            }
        }
        // JarInputStream hands the manifest over separately, so this requires the descriptor to be
        // the only other entry.
        assertThat(entries, contains("atlassian-plugin.xml"));
        assertThat(descriptor, containsString("<version>6.0.1</version>"));
        // The old version, the 6.0.0 that TestPlugins.UPM declares, must be gone everywhere in the
        // descriptor, and the plugin key must be left as it was.
        assertThat(descriptor, not(containsString("6.0.0")));
        assertThat(descriptor, containsString("key=\"" + TestPlugins.UPM.getKey() + "\""));
    }
}
