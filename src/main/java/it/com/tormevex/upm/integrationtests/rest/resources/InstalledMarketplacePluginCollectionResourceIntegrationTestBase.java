package it.com.tormevex.upm.integrationtests.rest.resources;

import com.atlassian.upm.rest.representations.InstalledMarketplacePluginRepresentation;
import com.atlassian.upm.test.RestTesterState;
import com.atlassian.upm.test.TestPlugins;
import com.atlassian.upm.test.UpmResourceTestBase;
import com.atlassian.utt.matchers.NamedFunction;
import com.atlassian.utt.reflect.ReflectionFunctions;

abstract class InstalledMarketplacePluginCollectionResourceIntegrationTestBase extends UpmResourceTestBase
{
    protected InstalledMarketplacePluginRepresentation getInstalledPluginRep(TestPlugins plugin, boolean withUpdates)
    {
        return getInstalledPluginRep(plugin.getKey(), withUpdates, asSysadmin);
    }

    protected InstalledMarketplacePluginRepresentation getInstalledPluginRep(String pluginKey, boolean withUpdates)
    {
        return getInstalledPluginRep(pluginKey, withUpdates, asSysadmin);
    }

    // Returns null when no installed plugin has the given key
    protected InstalledMarketplacePluginRepresentation getInstalledPluginRep(String pluginKey, boolean withUpdates,
        RestTesterState as)
    {
        for(InstalledMarketplacePluginRepresentation installedPlugin :
            as.tester.getInstalledMarketplacePluginCollection(withUpdates).getPlugins())
        {
            if(installedPlugin.getKey().equals(pluginKey))
            {
                return installedPlugin;
            }
        }
        return null;
    }

    protected static NamedFunction<InstalledMarketplacePluginRepresentation.PluginPrimaryActionRepresentation, String> primaryActionName =
        ReflectionFunctions.accessor(InstalledMarketplacePluginRepresentation.PluginPrimaryActionRepresentation.class, String.class, "getName");
}
