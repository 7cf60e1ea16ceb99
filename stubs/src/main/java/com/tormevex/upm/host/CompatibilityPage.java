/*
 * Host stand-in (see HostStandIn): the compatibility check page (Pages serves it). For a host
 * version chosen on it, each user-installed plugin by whether it works with that version, from
 * the marketplace data's build ranges: compatible; needing an update, to a version that works with
 * both the host and that version; needing an update after the product update, to a version that
 * works only with that version (those can be disabled from here); incompatible; or unknown to the
 * marketplace. Plain HTML.
 */
package com.tormevex.upm.host;

import com.atlassian.marketplace.fake.data.MpacOverrides;
import com.atlassian.upm.pageobjects.PluginAction;

import java.io.IOException;
import java.text.Collator;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import static com.tormevex.upm.host.Pages.PAGES;
import static com.tormevex.upm.host.Pages.escape;
import static com.tormevex.upm.host.Pages.hidden;
import static com.tormevex.upm.host.Pages.page;

final class CompatibilityPage
{
    /**
     * The host versions to check against, by build number: the fake ones, the last the most
     * recent.
     */
    private static final List<Long> VERSIONS = List.of(999_999_998L, 999_999_999L);
    private static final Map<String, String> CATEGORIES = new LinkedHashMap<>();

    static
    {
        CATEGORIES.put("compatible", "Compatible");
        CATEGORIES.put("update-required", "Update required");
        CATEGORIES.put("product-update", "Update required after the product update");
        CATEGORIES.put("incompatible", "Incompatible");
        CATEGORIES.put("unknown", "Unknown");
    }

    private final HostStandIn host;

    CompatibilityPage(HostStandIn host)
    {
        this.host = host;
    }

    void serve(Call call, Map<String, String> params) throws IOException
    {
        String version = params.getOrDefault("version", "");
        if (call.method.equals("POST"))
        {
            host.setEnabled(call.user, host.plugins.get(params.get("key")), false);
            call.redirect(PAGES + "compatibility?version=" + version);
            return;
        }
        StringBuilder body = new StringBuilder("<form method=\"get\"><select id=\"upm-compatibility-version\" name=\"version\">")
            .append("<option value=\"\">Choose a version</option>");
        VERSIONS.forEach(build -> body.append("<option value=\"").append(build).append(build.toString().equals(version) ? "\" selected>" : "\">")
            .append(build).append("</option>"));
        body.append("</select></form>\n");
        if (!version.isEmpty())
        {
            long build = Long.parseLong(version);
            if (build == VERSIONS.get(VERSIONS.size() - 1))
            {
                body.append("<p id=\"upm-recent-product-warning\">This is the most recent version; the marketplace may not know yet which apps work with it.</p>\n");
            }
            Map<String, List<Plugin>> categories = new LinkedHashMap<>();
            CATEGORIES.keySet().forEach(category -> categories.put(category, new ArrayList<>()));
            for (Plugin plugin : host.plugins.values())
            {
                if (plugin.userInstalled)
                {
                    categories.get(category(plugin, build)).add(plugin);
                }
            }
            Collator collator = Collator.getInstance(Locale.getDefault());
            categories.get("unknown").sort((one, other) -> collator.compare(one.name, other.name));
            categories.forEach((category, plugins) -> {
                body.append("<section id=\"upm-").append(category).append("\"><h3>").append(CATEGORIES.get(category)).append("</h3>\n");
                for (Plugin plugin : plugins)
                {
                    body.append("<div class=\"upm-plugin\" data-key=\"").append(escape(plugin.key)).append("\"><span class=\"upm-plugin-name\">")
                        .append(escape(plugin.name)).append("</span>").append(plugin.enabled ? "" : " <span class=\"upm-plugin-disabled\">Disabled</span>");
                    if (category.equals("product-update") && plugin.enabled)
                    {
                        body.append(" <form method=\"post\">").append(hidden("key", plugin.key)).append(hidden("version", version))
                            .append("<button class=\"").append(PluginAction.DISABLE.getButtonClass()).append("\">Disable</button></form>");
                    }
                    body.append("</div>\n");
                }
                body.append("</section>\n");
            });
        }
        call.send(200, "text/html", page("Compatibility check", body.toString()));
    }

    private String category(Plugin plugin, long build)
    {
        MpacOverrides.FakePlugin listing = host.marketplace.listing(plugin.key);
        if (listing == null)
        {
            return "unknown";
        }
        MpacOverrides.FakeVersion installed = HostStandIn.version(listing, plugin);
        if (installed != null && HostStandIn.compatible(installed, build))
        {
            return "compatible";
        }
        List<MpacOverrides.FakeVersion> later = listing.versions.subList(listing.versions.indexOf(installed) + 1, listing.versions.size());
        return later.stream().anyMatch(version -> HostStandIn.compatible(version, build) && HostStandIn.compatible(version, HostStandIn.BUILD_NUMBER))
            ? "update-required"
            : later.stream().anyMatch(version -> HostStandIn.compatible(version, build)) ? "product-update" : "incompatible";
    }
}
