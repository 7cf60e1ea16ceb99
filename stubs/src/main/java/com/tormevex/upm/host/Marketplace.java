/*
 * Host stand-in (see HostStandIn): the marketplace the plugin manager talks to. Its listings are
 * one for each test plugin, as the plugin's jar describes it, changed by the overrides the suite
 * sends (MpacOverrides, the one format on both sides); with its views, its banners, and the users'
 * requests that a plugin be installed.
 */
package com.tormevex.upm.host;

import com.atlassian.marketplace.client.api.AddonQuery;
import com.atlassian.marketplace.client.model.PaymentModel;
import com.atlassian.marketplace.fake.data.MpacOverrides;
import com.atlassian.marketplace.fake.data.MpacOverrides.FakePlugin;
import com.atlassian.upm.test.TestPlugins;

import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;
import java.util.stream.Collectors;

import static com.atlassian.marketplace.fake.data.MpacOverrides.fakePlugin;
import static com.atlassian.marketplace.fake.data.MpacOverrides.fakeVersion;

final class Marketplace
{
    /**
     * The views of the page's filters.
     */
    private static final Map<String, AddonQuery.View> VIEWS = Map.of(
        "featured", AddonQuery.View.FEATURED,
        "popular", AddonQuery.View.POPULAR,
        "recent", AddonQuery.View.RECENTLY_UPDATED);

    /**
     * The price, in dollars, of each tier of the listings paid for by the number of users in a
     * role: by the tier's number of users.
     */
    static final Map<Integer, Integer> TIERS = new TreeMap<>(Map.of(3, 13, 5, 20, 10, 40, 25, 100, 50, 200, 100, 400));
    /**
     * The listings priced by tiers of users in a role ("agents"), and whether the marketplace asks
     * to be contacted for more users than the top tier.
     */
    private static final Map<String, Boolean> CONTACT_FOR_MORE = Map.of(
        TestPlugins.LICENSE_CHECKER_ROLE_BASED.getKey(), true,
        TestPlugins.BUNDLED_RBP.getKey(), false);

    private final Map<String, FakePlugin> defaults = new LinkedHashMap<>();
    MpacOverrides overrides = MpacOverrides.mpacOverrides();
    /**
     * For each plugin, the users who have asked for it, in the order they asked.
     */
    final Map<String, Map<String, Request>> requests = new LinkedHashMap<>();

    Marketplace() throws Exception
    {
        for (TestPlugins testPlugin : TestPlugins.values())
        {
            for (Plugin plugin : Plugin.read(Files.readAllBytes(testPlugin.getFile().toPath())))
            {
                if (plugin.key.equals(testPlugin.getKey()) && testPlugin != TestPlugins.UPM)
                {
                    defaults.put(plugin.key, fakePlugin(testPlugin).name(testPlugin.getName()).vendorName(testPlugin.getVendorName()).versions(fakeVersion(plugin.version)
                        .paymentModel(plugin.isLicensingEnabled() ? PaymentModel.PAID_VIA_ATLASSIAN : PaymentModel.FREE)));
                }
            }
        }
    }

    /**
     * The listings, the test plugins' first, then those only the overrides have.
     */
    List<FakePlugin> listings()
    {
        List<String> keys = new ArrayList<>(defaults.keySet());
        overrides.plugins.stream().map(plugin -> plugin.key).filter(key -> !keys.contains(key)).forEach(keys::add);
        return keys.stream().map(this::listing).collect(Collectors.toList());
    }

    /**
     * The listing of the key: its override, with what the override leaves unset taken from the
     * test plugin's listing; null if there is neither.
     */
    FakePlugin listing(String key)
    {
        FakePlugin override = null;
        for (FakePlugin plugin : overrides.plugins)
        {
            override = plugin.key.equals(key) ? plugin : override;
        }
        FakePlugin listing = defaults.get(key);
        if (override == null || listing == null)
        {
            return override == null ? listing : override;
        }
        FakePlugin merged = fakePlugin(key).name(Objects.requireNonNullElse(override.name, listing.name));
        merged.vendorName = Objects.requireNonNullElse(override.vendorName, listing.vendorName);
        merged.errorCode = override.errorCode;
        merged.versions.addAll(override.versions.isEmpty() ? listing.versions : override.versions);
        return merged;
    }

    /**
     * The listings of a filter: those of its view in the view's order, or all of them if the
     * overrides give no such view; for the most-requested filter, the requested ones, most
     * requested first.
     */
    List<FakePlugin> filter(String filter)
    {
        if (filter.equals("most-requested"))
        {
            return requests.keySet().stream().sorted(Comparator.comparing(key -> -requests.get(key).size()))
                .map(this::listing).filter(Objects::nonNull).collect(Collectors.toList());
        }
        for (MpacOverrides.FakeView view : overrides.views)
        {
            if (view.view == VIEWS.get(filter))
            {
                return view.keys.stream().map(this::listing).filter(Objects::nonNull).collect(Collectors.toList());
            }
        }
        return listings();
    }

    /**
     * The listings whose key or name holds the term.
     */
    List<FakePlugin> search(String term)
    {
        String lowerCase = term.toLowerCase(Locale.ROOT);
        return listings().stream().filter(listing -> (listing.key + "\n" + name(listing)).toLowerCase(Locale.ROOT).contains(lowerCase))
            .collect(Collectors.toList());
    }

    /**
     * Whether the version is paid for through the marketplace: as it says, or, if it doesn't say,
     * as the test plugin's own listing does.
     */
    boolean paid(String key, MpacOverrides.FakeVersion version)
    {
        PaymentModel paymentModel = version.paymentModel != null ? version.paymentModel
            : defaults.containsKey(key) ? defaults.get(key).versions.get(0).paymentModel : PaymentModel.FREE;
        return paymentModel == PaymentModel.PAID_VIA_ATLASSIAN;
    }

    /**
     * The listing's latest version, if it has any.
     */
    static MpacOverrides.FakeVersion latest(FakePlugin listing)
    {
        return listing.versions.isEmpty() ? null : listing.versions.get(listing.versions.size() - 1);
    }

    static boolean roleBased(String key)
    {
        return CONTACT_FOR_MORE.containsKey(key);
    }

    static boolean contactForMore(String key)
    {
        return CONTACT_FOR_MORE.getOrDefault(key, false);
    }

    static String name(FakePlugin listing)
    {
        return Objects.requireNonNullElse(listing.name, listing.key);
    }

    static final class Request
    {
        final String message;
        final Date date = new Date();

        Request(String message)
        {
            this.message = message;
        }
    }
}
