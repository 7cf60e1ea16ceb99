/*
 * Host stand-in (see HostStandIn): the marketplace page (Pages serves it), where the sysadmin
 * installs, buys and tries the marketplace's listings and other users ask for them, with the
 * dialogs that their actions lead to. Plain HTML: a button posts a form, and a dialog is a part of
 * the page that the answer to it shows.
 */
package com.tormevex.upm.host;

import com.atlassian.marketplace.fake.data.MpacOverrides;
import com.atlassian.marketplace.fake.data.MpacOverrides.FakePlugin;
import com.atlassian.upm.pageobjects.PluginAction;
import com.atlassian.upm.pageobjects.PluginMarketplace;

import java.io.IOException;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

import static com.tormevex.upm.host.Pages.PAGES;
import static com.tormevex.upm.host.Pages.encode;
import static com.tormevex.upm.host.Pages.escape;
import static com.tormevex.upm.host.Pages.hidden;
import static com.tormevex.upm.host.Pages.page;

final class MarketplacePage
{
    /**
     * How many times the fake marketplace says each listing has been installed.
     */
    private static final int INSTALLATIONS = 1000;
    /**
     * The fewest banners the carousel shows with.
     */
    private static final int CAROUSEL_BANNERS = 4;
    private static final Map<PluginAction, String> BUTTONS = Map.of(
        PluginAction.INSTALL, "Install",
        PluginAction.BUY, "Buy now",
        PluginAction.TRY, "Free trial",
        PluginAction.MAKE_REQUEST, "Request",
        PluginAction.DISMISS_REQUEST, "Dismiss");

    private final HostStandIn host;

    MarketplacePage(HostStandIn host)
    {
        this.host = host;
    }

    /**
     * What a listing's button does, as the sysadmin (install, buy, try, dismiss the requests) or
     * as another user (request); then the page shows again with the row acted on kept in its
     * list, and the dialog the action leads to.
     */
    void act(Call call, Map<String, String> params) throws Exception
    {
        String key = params.get("key");
        PluginAction action = PluginAction.valueOf(params.get("action"));
        if (HostStandIn.SYSADMINS.contains(call.user) == (action == PluginAction.MAKE_REQUEST))
        {
            call.send(403, "text/plain", "Not allowed");
            return;
        }
        String dialog = "";
        switch (action)
        {
            case INSTALL:
            case BUY:
            case TRY:
                dialog = install(call, params, host.marketplace.listing(key), action);
                break;
            case MAKE_REQUEST:
                host.requestPlugin(call.user, key, params.get("message"));
                dialog = "&dialog=others-requested";
                break;
            default:
                host.marketplace.requests.remove(key);
        }
        call.redirect(marketplaceUrl(params) + "&acted=" + encode(key) + dialog);
    }

    /**
     * Installs the listing, if it is not installed, unless the install must first be confirmed:
     * on a Data Center host, for a listing not approved for Data Center; and by the user's consent,
     * for a paid listing whose vendor gives no privacy policy or terms of use. Answers the dialog
     * to show next, with what it needs: the confirmation, or what the install came to.
     */
    private String install(Call call, Map<String, String> params, FakePlugin listing, PluginAction action) throws Exception
    {
        MpacOverrides.FakeVersion latest = Marketplace.latest(listing);
        String confirmed = "&action=" + action;
        if (!host.plugins.containsKey(listing.key))
        {
            if (host.modes.contains("data-center-override") && !latest.statusDataCenterCompatible && !params.containsKey("dataCenterConfirmed"))
            {
                return "&dialog=data-center-warning" + confirmed;
            }
            if (host.marketplace.paid(listing.key, latest) && !latest.links.containsKey("privacy") && !latest.links.containsKey("terms") && !params.containsKey("consented"))
            {
                return "&dialog=consent" + confirmed;
            }
            host.install(call.user, host.marketplaceArtifact(listing.key, null));
        }
        return action == PluginAction.TRY ? "&dialog=eval-redirect" : "&dialog=status";
    }

    /**
     * The dialog an action led to, for the listing it acted on.
     */
    private void dialog(StringBuilder body, Call call, Map<String, String> params)
    {
        String dialog = params.getOrDefault("dialog", "");
        FakePlugin listing = params.containsKey("acted") ? host.marketplace.listing(params.get("acted")) : null;
        String confirm = "<form method=\"post\" action=\"" + PAGES + "marketplace\">" + hidden("key", params.getOrDefault("acted", ""))
            + hidden("filter", params.getOrDefault("filter", "featured")) + hidden("q", params.getOrDefault("q", ""))
            + hidden("action", params.getOrDefault("action", "")) + hidden("dataCenterConfirmed", "true");
        switch (dialog)
        {
            case "status":
                status(body, call, listing, params);
                break;
            case "data-center-warning":
                body.append("<div id=\"upm-data-center-warning-dialog\"><p>").append(escape(Marketplace.name(listing)))
                    .append(" is not approved for Data Center versions of the host.</p>\n").append(confirm)
                    .append("<button id=\"upm-data-center-warning-confirm\">Install anyway</button></form></div>\n");
                break;
            case "consent":
                body.append("<div id=\"upm-installation-consent-dialog\"><p id=\"upm-installation-consent-message\">This third party vendor ")
                    .append("has not provided a privacy policy or terms of use. Atlassian's privacy policy is not applicable to the use of ")
                    .append("this app.</p>\n").append(confirm).append(hidden("consented", "true"))
                    .append("<button id=\"upm-installation-consent-accept\">Accept and install</button></form>\n<a id=\"upm-installation-consent-decline\" href=\"")
                    .append(marketplaceUrl(params)).append("\">Cancel</a></div>\n");
                break;
            case "eval-redirect":
                body.append(LicenceService.evalRedirectDialog(listing.key, Marketplace.name(listing)));
                break;
            default:
        }
    }

    /**
     * What an install came to: the plugin as installed, whether it is enabled and, on a Data
     * Center host, approved for it; for a paid one, that it needs a licence, which the licence
     * service gives.
     */
    private void status(StringBuilder body, Call call, FakePlugin listing, Map<String, String> params)
    {
        Plugin plugin = host.plugins.get(listing.key);
        MpacOverrides.FakeVersion latest = Marketplace.latest(listing);
        String text = !plugin.enabled ? "This app was successfully installed, but it's disabled by default."
            : host.modes.contains("data-center-override") && !latest.statusDataCenterCompatible
            ? "This app installed successfully, but it is not approved for Data Center versions of the host."
            : "This app has been installed.";
        body.append("<div id=\"upm-plugin-status-dialog\"><img id=\"upm-plugin-status-logo\" alt=\"\" src=\"").append(PAGES)
            .append("logo?key=").append(encode(plugin.key)).append("\">\n<p><span id=\"upm-plugin-status-name\">").append(escape(plugin.name))
            .append("</span> <span id=\"upm-plugin-status-version\">").append(escape(plugin.version))
            .append("</span> by <span id=\"upm-plugin-status-vendor\">").append(escape(Objects.toString(listing.vendorName, ""))).append("</span></p>\n")
            .append("<p id=\"upm-plugin-status-text\">").append(text);
        if (host.marketplace.paid(listing.key, latest))
        {
            body.append(" ").append(escape(plugin.name)).append(" is a paid app. Get a license from ").append(LicenceService.NAME)
                .append(" so you can use this app.</p>\n").append(LicenceService.form(plugin.key, "<button>Get license</button>"));
        }
        else
        {
            body.append("</p>\n");
        }
        body.append("<a id=\"upm-plugin-status-close\" href=\"").append(marketplaceUrl(params)).append("\">Close</a></div>\n");
    }

    private static String marketplaceUrl(Map<String, String> params)
    {
        String query = params.getOrDefault("q", "");
        return PAGES + "marketplace?filter=" + encode(params.getOrDefault("filter", "featured"))
            + (query.isEmpty() ? "" : "&q=" + encode(query));
    }

    /**
     * The marketplace page: the listings of a filter or of a search, with the search box, the
     * filters and the banners; or one listing on its own, opened from its banner.
     */
    void marketplace(Call call, Map<String, String> params) throws IOException
    {
        String filter = params.getOrDefault("filter", "featured");
        String query = params.getOrDefault("q", "");
        Marketplace marketplace = host.marketplace;
        StringBuilder body = new StringBuilder();
        if (params.containsKey("plugin"))
        {
            body.append("<div id=\"upm-single-plugin\"><a id=\"upm-single-plugin-back\" href=\"").append(PAGES).append("marketplace\">Back</a>\n");
            row(body, call, marketplace.listing(params.get("plugin")), params);
            body.append("</div>\n");
        }
        else
        {
            body.append("<form method=\"get\"><input id=\"upm-search-box\" name=\"q\" value=\"").append(escape(query))
                .append("\"> <button>Search</button> <a id=\"upm-clear-search\" href=\"").append(PAGES).append("marketplace\">Clear</a></form>\n")
                .append("<form method=\"get\">").append(hidden("filter", filter)).append(hidden("q", query)).append("<select id=\"upm-cost-filter\" name=\"cost\">");
            for (PluginMarketplace.CostFilter cost : PluginMarketplace.CostFilter.values())
            {
                body.append("<option value=\"").append(cost.getParam()).append("\">").append(cost.getParam()).append("</option>");
            }
            body.append("</select></form>\n<nav id=\"upm-filters\">\n");
            for (PluginMarketplace.Filter shown : PluginMarketplace.Filter.values())
            {
                if (shown != PluginMarketplace.Filter.MOST_REQUESTED || !host.modes.contains("plugin-requests-disablement"))
                {
                    body.append("<a id=\"upm-filter-").append(shown.getParam()).append("\" href=\"?filter=").append(shown.getParam())
                        .append("\">").append(shown.getParam()).append("</a>\n");
                }
            }
            body.append("</nav>\n<section id=\"upm-banners\">\n");
            List<MpacOverrides.FakeBanner> banners = marketplace.overrides.banners;
            if (banners.size() >= CAROUSEL_BANNERS)
            {
                body.append("<div id=\"upm-carousel\">\n");
                for (int i = 0; i < banners.size(); i++)
                {
                    body.append("<a class=\"upm-banner").append(i == banners.size() / 2 ? " upm-carousel-center" : "").append("\" href=\"?plugin=")
                        .append(encode(banners.get(i).key)).append("\">").append(escape(banners.get(i).key)).append("</a>\n");
                }
                body.append("</div>\n");
            }
            body.append("</section>\n");
            if (!query.isEmpty())
            {
                body.append("<p id=\"upm-search-results\">Apps matching \"").append(escape(query)).append("\"</p>\n");
            }
            List<FakePlugin> listings = new ArrayList<>(query.isEmpty() ? marketplace.filter(filter) : marketplace.search(query));
            FakePlugin acted = params.containsKey("acted") ? marketplace.listing(params.get("acted")) : null;
            if (acted != null && listings.stream().noneMatch(listing -> listing.key.equals(acted.key)))
            {
                listings.add(acted);
            }
            if (listings.isEmpty())
            {
                body.append("<p id=\"upm-no-results\">").append(query.isEmpty() && filter.equals("most-requested") ? "No app requests have been made."
                    : "No apps matching your search criteria are available for installation.").append("</p>\n");
            }
            body.append("<div id=\"upm-plugins\">\n");
            listings.forEach(listing -> row(body, call, listing, params));
            body.append("</div>\n");
        }
        dialog(body, call, params);
        body.append("<a id=\"upm-user-settings\" href=\"").append(marketplaceUrl(params)).append("&amp;dialog=user-settings\">Settings</a>\n");
        if (params.getOrDefault("dialog", "").equals("others-requested"))
        {
            body.append("<div id=\"upm-others-requested-dialog\"><p>Other users have asked for these apps:</p>\n");
            marketplace.requests.forEach((key, requests) -> {
                if (!requests.containsKey(call.user))
                {
                    body.append("<p data-key=\"").append(escape(key)).append("\">").append(escape(key)).append("</p>\n");
                }
            });
            body.append("</div>\n");
        }
        if (params.getOrDefault("dialog", "").equals("user-settings"))
        {
            body.append("<form id=\"upm-user-settings-dialog\" method=\"post\" action=\"").append(PAGES)
                .append("user-settings\"><label><input type=\"checkbox\" id=\"upm-email-notifications\" name=\"emailNotifications\"")
                .append(host.emailNotificationsOff.contains(call.user) ? "" : " checked")
                .append("> Email me about apps</label> <button id=\"upm-user-settings-save\">Save</button></form>\n");
        }
        call.send(200, "text/html", page("Find new apps", body.toString()));
    }

    /**
     * A listing's row: its name, its request count under the most-requested filter, its
     * installations, the buttons of what the user may do, and its details.
     */
    private void row(StringBuilder body, Call call, FakePlugin listing, Map<String, String> params)
    {
        Map<String, Marketplace.Request> requests = host.marketplace.requests.getOrDefault(listing.key, Map.of());
        Plugin installed = host.plugins.get(listing.key);
        MpacOverrides.FakeVersion latest = Marketplace.latest(listing);
        body.append("<div class=\"upm-plugin\" data-key=\"").append(escape(listing.key)).append("\"><h4 class=\"upm-plugin-name\">")
            .append(escape(Marketplace.name(listing))).append("</h4>\n");
        if (params.getOrDefault("q", "").isEmpty() && params.getOrDefault("filter", "").equals("most-requested") && !requests.isEmpty())
        {
            body.append("<span class=\"upm-request-count\">").append(requests.size()).append(requests.size() == 1 ? " REQUEST" : " REQUESTS").append("</span>\n");
        }
        if (Marketplace.roleBased(listing.key))
        {
            Map.Entry<Integer, Integer> first = Marketplace.TIERS.entrySet().iterator().next();
            body.append("<span class=\"upm-plugin-price\">Starting at $").append(first.getValue()).append(" for ").append(first.getKey()).append(" agents</span>\n");
        }
        // Every listing that the host did not preinstall shows the same count, 1,000 with US digit
        // grouping, whereas Atlassian Marketplace reports each listing's own number of
        // installations.
        body.append("<span class=\"upm-installation-count\">").append(installed != null && !installed.userInstalled ? "Preinstalled"
            : NumberFormat.getIntegerInstance(Locale.US).format(INSTALLATIONS) + " installations").append("</span>\n");
        List<PluginAction> actions = new ArrayList<>();
        if (HostStandIn.SYSADMINS.contains(call.user))
        {
            if (latest != null)
            {
                actions.addAll(host.marketplace.paid(listing.key, latest) ? List.of(PluginAction.TRY, PluginAction.BUY) : List.of(PluginAction.INSTALL));
            }
            if (!requests.isEmpty())
            {
                actions.add(PluginAction.DISMISS_REQUEST);
            }
        }
        else if (!requests.containsKey(call.user) && !host.modes.contains("plugin-requests-disablement"))
        {
            actions.add(PluginAction.MAKE_REQUEST);
        }
        body.append("<form method=\"post\" action=\"").append(PAGES).append("marketplace\">").append(hidden("key", listing.key))
            .append(hidden("filter", params.getOrDefault("filter", "featured"))).append(hidden("q", params.getOrDefault("q", "")));
        if (actions.contains(PluginAction.MAKE_REQUEST))
        {
            body.append("<input class=\"upm-request-message\" name=\"message\">");
        }
        for (PluginAction action : actions)
        {
            body.append("<button name=\"action\" value=\"").append(action).append("\" class=\"").append(action.getButtonClass())
                .append(action == actions.get(0) ? " upm-primary" : " upm-secondary").append("\">").append(BUTTONS.get(action)).append("</button>");
        }
        body.append("</form>\n<details class=\"upm-plugin-details\"><summary>Details</summary>\n");
        if (listing.errorCode != null)
        {
            body.append("<p class=\"upm-error\">The marketplace could not give the details of this app (").append(listing.errorCode).append(").</p>\n");
        }
        else if (latest != null)
        {
            body.append("<p class=\"upm-plugin-version\">v. ").append(escape(latest.version)).append("</p>\n");
        }
        if (!requests.isEmpty())
        {
            body.append("<div class=\"upm-requests\">\n");
            requests.forEach((user, request) -> body.append("<p>User: ").append(escape(HostStandIn.USERS.get(user))).append("<br>Submitted at: ")
                .append(request.date).append(request.message.isEmpty() ? "" : "<br>Message: " + escape(request.message)).append("</p>\n"));
            body.append("</div>\n");
        }
        body.append("</details></div>\n");
    }
}
