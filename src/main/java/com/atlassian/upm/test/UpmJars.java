package com.atlassian.upm.test;

import java.io.File;

public final class UpmJars
{
    private UpmJars()
    {
    }

    /**
     * The plugin manager's own plugin jar: the file the {@code upmJar} system property names, else
     * one built like the test plugins' jars.
     */
    public static File getUpmJar()
    {
        String upmJar = System.getProperty("upmJar");
        return upmJar != null ? new File(upmJar) : TestPlugins.UPM.getFile();
    }
}
