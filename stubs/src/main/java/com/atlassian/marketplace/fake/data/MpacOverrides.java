/*
 * Stub: a small working replacement of the maker's fake marketplace data library. Overrides of the
 * fake marketplace's listings, sent to the host as JSON: one format on both sides.
 */
package com.atlassian.marketplace.fake.data;

import com.atlassian.marketplace.client.api.AddonQuery;
import com.atlassian.marketplace.client.model.PaymentModel;
import com.atlassian.upm.test.TestPlugins;

import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class MpacOverrides
{
    public final List<FakePlugin> plugins = new ArrayList<>();
    public final List<FakeBanner> banners = new ArrayList<>();
    public final List<FakeView> views = new ArrayList<>();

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

    public static FakePlugin fakePlugin(TestPlugins plugin)
    {
        return fakePlugin(plugin.getKey());
    }

    public static FakeBanner fakeBanner(TestPlugins plugin)
    {
        FakeBanner banner = new FakeBanner();
        banner.key = plugin.getKey();
        return banner;
    }

    /**
     * The listings the view holds, in this order.
     */
    public static FakeView fakeView(AddonQuery.View view, String... keys)
    {
        FakeView fakeView = new FakeView();
        fakeView.view = view;
        fakeView.keys.addAll(Arrays.asList(keys));
        return fakeView;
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

    public MpacOverrides banners(FakeBanner... banners)
    {
        this.banners.addAll(Arrays.asList(banners));
        return this;
    }

    public MpacOverrides views(FakeView... views)
    {
        this.views.addAll(Arrays.asList(views));
        return this;
    }

    /**
     * A banner of the marketplace's carousel, for a listing.
     */
    public static final class FakeBanner
    {
        public String key;

        private FakeBanner()
        {
        }
    }

    public static final class FakeView
    {
        public AddonQuery.View view;
        public final List<String> keys = new ArrayList<>();

        private FakeView()
        {
        }
    }

    /**
     * A listing, replacing any the marketplace has for its key.
     */
    public static final class FakePlugin
    {
        public String key;
        public String name;
        public String vendorName;
        /**
         * The status the marketplace answers a request for the listing's details with, if it fails.
         */
        public Integer errorCode;
        public final List<FakeVersion> versions = new ArrayList<>();

        private FakePlugin()
        {
        }

        public FakePlugin name(String name)
        {
            this.name = name;
            return this;
        }

        public FakePlugin vendorName(String vendorName)
        {
            this.vendorName = vendorName;
            return this;
        }

        public FakePlugin errorCode(int errorCode)
        {
            this.errorCode = errorCode;
            return this;
        }

        public FakePlugin versions(FakeVersion... versions)
        {
            this.versions.addAll(Arrays.asList(versions));
            return this;
        }

        /**
         * Versions with these names and nothing else set.
         */
        public FakePlugin versions(String... versions)
        {
            Arrays.stream(versions).forEach(version -> this.versions.add(fakeVersion(version)));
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
        /**
         * How the version is paid for; unset, as its plugin says.
         */
        public PaymentModel paymentModel;
        public boolean dataCenterCompatible;
        public boolean statusDataCenterCompatible;
        /**
         * Whether the vendor supports this version.
         */
        public boolean supported;
        /**
         * Links of the version by their names, such as its licence agreement ("eula").
         */
        public final Map<String, URI> links = new LinkedHashMap<>();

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

        /**
         * The version's type on the marketplace, which is how it is paid for.
         */
        public FakeVersion marketplaceType(PaymentModel paymentModel)
        {
            return paymentModel(paymentModel);
        }

        public FakeVersion link(String name, URI uri)
        {
            links.put(name, uri);
            return this;
        }

        public FakeVersion supportStatus(boolean supported)
        {
            this.supported = supported;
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
