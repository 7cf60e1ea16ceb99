/*
 * Host stand-in (see HostStandIn): the pages it serves to a browser, with only the elements the
 * suite's page objects use: a log-in form that starts a session, the audit log, the OSGi page, and
 * the marketplace page with its dialogs. Plain HTML, no styling, no scripts: a button posts a form,
 * and a dialog is a part of the page that the answer to it shows.
 */
package com.tormevex.upm.host;

import com.atlassian.marketplace.client.model.PaymentModel;
import com.atlassian.marketplace.fake.data.MpacOverrides;
import com.atlassian.marketplace.fake.data.MpacOverrides.FakePlugin;
import com.atlassian.upm.pageobjects.PluginAction;
import com.atlassian.upm.pageobjects.PluginMarketplace;

import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import static com.google.common.html.HtmlEscapers.htmlEscaper;

final class Pages
{
    private static final String PAGES = "/plugins/servlet/upm/";
    private static final String SESSION_COOKIE = "upm_session";
    private static final int PAGE_SIZE = 25;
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
    /**
     * Where each product shows a user's profile, below its base URL.
     */
    private static final Map<String, String> PROFILE_PATHS = Map.of(
        "jira", "/secure/ViewProfile.jspa?name=",
        "confluence", "/display/~",
        "bamboo", "/browse/user/",
        "bitbucket", "/users/",
        "fecru", "/user/",
        "refapp", "/plugins/servlet/users/");

    private final HostStandIn host;
    private final Map<String, String> sessions = new HashMap<>();

    Pages(HostStandIn host)
    {
        this.host = host;
    }

    boolean serves(Call call)
    {
        return call.path.equals("/login") || call.path.startsWith(PAGES);
    }

    /**
     * The user whose session the request's cookie names.
     */
    String sessionUser(Call call)
    {
        for (String cookies : call.exchange.getRequestHeaders().getOrDefault("Cookie", List.of()))
        {
            for (String cookie : cookies.split(";"))
            {
                String[] nameAndValue = cookie.trim().split("=", 2);
                if (nameAndValue[0].equals(SESSION_COOKIE) && nameAndValue.length == 2)
                {
                    return sessions.get(nameAndValue[1]);
                }
            }
        }
        return null;
    }

    void serve(Call call) throws Exception
    {
        if (call.path.equals("/login"))
        {
            login(call);
        }
        else if (call.user == null)
        {
            call.redirect("/login?os_destination=" + URLEncoder.encode(call.exchange.getRequestURI().toString(), StandardCharsets.UTF_8));
        }
        else if (call.path.equals(PAGES + "audit-log"))
        {
            auditLog(call);
        }
        else if (call.path.equals(PAGES + "osgi"))
        {
            osgi(call);
        }
        else if (call.path.equals(PAGES + "marketplace") && call.method.equals("POST"))
        {
            act(call, call.params());
        }
        else if (call.path.equals(PAGES + "marketplace"))
        {
            marketplace(call, call.params());
        }
        else if (call.path.equals(PAGES + "user-settings"))
        {
            if (call.params().containsKey("emailNotifications"))
            {
                host.emailNotificationsOff.remove(call.user);
            }
            else
            {
                host.emailNotificationsOff.add(call.user);
            }
            call.redirect(PAGES + "marketplace");
        }
        else
        {
            call.send(404, "text/plain", "Not found");
        }
    }

    private void login(Call call) throws IOException
    {
        Map<String, String> params = call.params();
        String destination = params.getOrDefault("os_destination", "/");
        String user = params.get("os_username");
        if (call.method.equals("POST") && HostStandIn.USERS.containsKey(user) && user.equals(params.get("os_password")))
        {
            String session = UUID.randomUUID().toString();
            sessions.put(session, user);
            call.exchange.getResponseHeaders().add("Set-Cookie", SESSION_COOKIE + "=" + session + "; Path=/; HttpOnly");
            call.redirect(destination.startsWith("/") ? destination : "/");
            return;
        }
        call.send(call.method.equals("POST") ? 401 : 200, "text/html", page("Log in",
            (call.method.equals("POST") ? "<p id=\"upm-message\">Wrong username or password.</p>\n" : "")
            + "<form method=\"post\" action=\"/login\">\n"
            + "<input type=\"hidden\" name=\"os_destination\" value=\"" + escape(destination) + "\">\n"
            + "<label>Username <input name=\"os_username\"></label>\n"
            + "<label>Password <input type=\"password\" name=\"os_password\"></label>\n"
            + "<button id=\"login\">Log in</button>\n"
            + "</form>"));
    }

    /**
     * The audit log, a page of entries at a time, newest first; and the purge policy, a number of
     * days greater than zero.
     */
    private void auditLog(Call call) throws IOException
    {
        Map<String, String> params = call.params();
        StringBuilder body = new StringBuilder();
        if (call.method.equals("POST"))
        {
            int days;
            try
            {
                days = Integer.parseInt(params.getOrDefault("days", ""));
            }
            catch (NumberFormatException e)
            {
                days = 0;
            }
            if (days > 0)
            {
                host.purgeAfterDays = days;
                call.redirect(PAGES + "audit-log");
                return;
            }
            body.append("<p id=\"upm-message\">The audit log purge duration must be a number greater than zero.</p>\n");
        }
        List<HostStandIn.AuditEntry> entries = host.auditEntries();
        int total = entries.size();
        int start = Math.max(0, Math.min(Integer.parseInt(params.getOrDefault("start", "0")), total - 1));
        int end = Math.min(start + PAGE_SIZE, total);
        String profilePath = PROFILE_PATHS.entrySet().stream().filter(product -> host.product.startsWith(product.getKey()))
            .map(Map.Entry::getValue).findFirst().orElse(PROFILE_PATHS.get("refapp"));
        body.append("<p id=\"upm-audit-log-purge-policy\">Changes to your apps in the last ")
            .append(host.purgeAfterDays == 1 ? "day" : host.purgeAfterDays + " days").append(".</p>\n")
            .append("<form method=\"post\"><label>Keep entries for <input id=\"upm-audit-log-purge-days\" name=\"days\" value=\"")
            .append(host.purgeAfterDays).append("\"> days</label> <button>Save</button></form>\n")
            .append("<p id=\"upm-audit-log-count\">Showing entries ").append(total == 0 ? 0 : start + 1).append(" - ").append(end)
            .append(" of ").append(total).append("</p>\n")
            .append("<table id=\"upm-audit-log\"><tbody>\n");
        for (HostStandIn.AuditEntry entry : entries.subList(start, end))
        {
            body.append("<tr><td><a class=\"upm-audit-log-author\" href=\"").append(escape(call.baseUrl() + profilePath + entry.user)).append("\">")
                .append(escape(HostStandIn.USERS.get(entry.user))).append("</a></td><td>").append(escape(entry.text()))
                .append("</td><td><time datetime=\"").append(entry.date.toInstant()).append("\">").append(entry.date).append("</time></td></tr>\n");
        }
        body.append("</tbody></table>\n");
        int last = total == 0 ? 0 : (total - 1) / PAGE_SIZE * PAGE_SIZE;
        int[] starts = {0, Math.max(0, start - PAGE_SIZE), Math.min(start + PAGE_SIZE, last), last, start};
        String[] links = {"first", "previous", "next", "last", "refresh"};
        for (int i = 0; i < links.length; i++)
        {
            body.append("<a id=\"upm-audit-log-").append(links[i]).append("\" href=\"").append(PAGES).append("audit-log?start=")
                .append(starts[i]).append("\">").append(links[i]).append("</a>\n");
        }
        call.send(200, "text/html", page("Audit log", body.toString()));
    }

    /**
     * The host's bundles whose name or symbolic name holds the keyword; each row opens to show
     * the bundle's headers.
     */
    private void osgi(Call call) throws IOException
    {
        String keyword = call.params().getOrDefault("q", "");
        StringBuilder body = new StringBuilder("<form method=\"get\"><input id=\"upm-osgi-filter\" name=\"q\" value=\"")
            .append(escape(keyword)).append("\"> <button>Filter</button></form>\n<div id=\"upm-osgi-bundles\">\n");
        for (Map<String, Object> bundle : host.bundles())
        {
            String symbolicName = (String) bundle.get("symbolicName");
            String name = (String) bundle.get("name");
            if ((symbolicName + "\n" + name).toLowerCase().contains(keyword.toLowerCase()))
            {
                body.append("<details data-key=\"").append(escape(symbolicName)).append("\"><summary>").append(escape(name))
                    .append("</summary><dl><dt>Bundle-Id</dt><dd>").append(bundle.get("id"))
                    .append("</dd><dt>Bundle-SymbolicName</dt><dd>").append(escape(symbolicName))
                    .append("</dd><dt>Bundle-Name</dt><dd>").append(escape(name)).append("</dd></dl></details>\n");
            }
        }
        call.send(200, "text/html", page("OSGi", body.append("</div>").toString()));
    }

    /**
     * What a listing's button does, as the sysadmin (install, buy, dismiss the requests) or as
     * another user (request); then the page shows again with the row acted on kept in its list,
     * and any dialog the action opens.
     */
    private void act(Call call, Map<String, String> params) throws Exception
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
                host.install(call.user, host.marketplaceArtifact(key, null));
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
    private void marketplace(Call call, Map<String, String> params) throws IOException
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
                .append("\"> <button>Search</button></form>\n<nav id=\"upm-filters\">\n");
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
            body.append("<div id=\"upm-plugins\">\n");
            listings.forEach(listing -> row(body, call, listing, params));
            body.append("</div>\n");
        }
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
        MpacOverrides.FakeVersion latest = listing.versions.isEmpty() ? null : listing.versions.get(listing.versions.size() - 1);
        body.append("<div class=\"upm-plugin\" data-key=\"").append(escape(listing.key)).append("\"><h4 class=\"upm-plugin-name\">")
            .append(escape(Marketplace.name(listing))).append("</h4>\n");
        if (params.getOrDefault("q", "").isEmpty() && params.getOrDefault("filter", "").equals("most-requested") && !requests.isEmpty())
        {
            body.append("<span class=\"upm-request-count\">").append(requests.size()).append(requests.size() == 1 ? " REQUEST" : " REQUESTS").append("</span>\n");
        }
        body.append("<span class=\"upm-installation-count\">").append(installed != null && !installed.userInstalled ? "Preinstalled"
            : NumberFormat.getIntegerInstance(Locale.US).format(INSTALLATIONS) + " installations").append("</span>\n");
        List<PluginAction> actions = new ArrayList<>();
        if (HostStandIn.SYSADMINS.contains(call.user))
        {
            if (latest != null)
            {
                actions.addAll(latest.paymentModel == PaymentModel.PAID_VIA_ATLASSIAN ? List.of(PluginAction.TRY, PluginAction.BUY) : List.of(PluginAction.INSTALL));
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

    private static String hidden(String name, String value)
    {
        return "<input type=\"hidden\" name=\"" + name + "\" value=\"" + escape(value) + "\">";
    }

    private static String encode(String text)
    {
        return URLEncoder.encode(text, StandardCharsets.UTF_8);
    }

    private static String page(String title, String body)
    {
        return "<!DOCTYPE html>\n<html><head><meta charset=\"UTF-8\"><title>" + title + "</title></head>\n<body>\n"
            + body + "\n</body></html>\n";
    }

    private static String escape(String text)
    {
        return htmlEscaper().escape(text);
    }
}
