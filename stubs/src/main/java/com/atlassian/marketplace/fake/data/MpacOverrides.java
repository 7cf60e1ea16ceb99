/*
 * Stub: a small working replacement of the maker's fake marketplace data library. Overrides of the
 * fake marketplace's listings, sent to the host as JSON: one format on both sides.
 */
package com.atlassian.marketplace.fake.data;

import com.atlassian.marketplace.client.model.PaymentModel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class MpacOverrides
{
    public final List<FakePlugin> plugins = new ArrayList<>();

    private MpacOverrides()
    {
    }

    public static MpacOverrides mpacOverrides()
    {
        return new MpacOverrides();
    }

    public static FakePlugin fakePlugin(String key)
    {
        FakePlugin plugin = new FakePlugin();
        plugin.key = key;
        return plugin;
    }

    public static FakeVersion fakeVersion(String version)
    {
        FakeVersion fakeVersion = new FakeVersion();
        fakeVersion.version = version;
        return fakeVersion;
    }

    public MpacOverrides plugins(FakePlugin... plugins)
    {
        this.plugins.addAll(Arrays.asList(plugins));
        return this;
    }

    /**
     * A listing, replacing any the marketplace has for its key.
     */
    public static final class FakePlugin
    {
        public String key;
        public final List<FakeVersion> versions = new ArrayList<>();

        private FakePlugin()
        {
        }

        public FakePlugin versions(FakeVersion... versions)
        {
            this.versions.addAll(Arrays.asList(versions));
            return this;
        }
    }

    /**
     * A version of a listing; its artifact is the jar of its plugin descriptor.
     */
    public static final class FakeVersion
    {
        public String version;
        public String pluginXml;
        public Long minAppBuildNumber;
        public Long maxAppBuildNumber;
        public String releaseNotes;
        public PaymentModel paymentModel = PaymentModel.FREE;
        public boolean dataCenterCompatible;
        public boolean statusDataCenterCompatible;

        private FakeVersion()
        {
        }

        public FakeVersion pluginXml(PluginXmlBuilder pluginXml)
        {
            this.pluginXml = pluginXml.version(version).build();
            return this;
        }

        /**
         * The oldest host build this version works with.
         */
        public FakeVersion minAppBuildNumber(long minAppBuildNumber)
        {
            this.minAppBuildNumber = minAppBuildNumber;
            return this;
        }

        /**
         * The newest host build this version works with.
         */
        public FakeVersion maxAppBuildNumber(long maxAppBuildNumber)
        {
            this.maxAppBuildNumber = maxAppBuildNumber;
            return this;
        }

        public FakeVersion releaseNotes(String releaseNotes)
        {
            this.releaseNotes = releaseNotes;
            return this;
        }

        public FakeVersion paymentModel(PaymentModel paymentModel)
        {
            this.paymentModel = paymentModel;
            return this;
        }

        public FakeVersion dataCenterCompatible(boolean dataCenterCompatible)
        {
            this.dataCenterCompatible = dataCenterCompatible;
            return this;
        }

        public FakeVersion statusDataCenterCompatible(boolean statusDataCenterCompatible)
        {
            this.statusDataCenterCompatible = statusDataCenterCompatible;
            return this;
        }
    }
}
