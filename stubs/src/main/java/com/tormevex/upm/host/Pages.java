/*
 * Host stand-in (see HostStandIn): the pages it serves to a browser, with only the elements the
 * suite's page objects use: a log-in form that starts a session, the audit log, the OSGi page, and
 * the marketplace page with its dialogs. Plain HTML, no styling, no scripts: a button posts a form,
 * and a dialog is a part of the page that the answer to it shows.
 */
package com.tormevex.upm.host;

import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import static com.google.common.html.HtmlEscapers.htmlEscaper;

final class Pages
{
    static final String PAGES = "/plugins/servlet/upm/";
    private static final String SESSION_COOKIE = "upm_session";
    private static final int PAGE_SIZE = 25;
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
    private final MarketplacePage marketplace;
    private final ManagePage manage;
    private final CompatibilityPage compatibility;
    private final PurchasedPage purchased;
    private final LicenceService licenceService = new LicenceService();

    Pages(HostStandIn host)
    {
        this.host = host;
        this.marketplace = new MarketplacePage(host);
        this.manage = new ManagePage(host);
        this.compatibility = new CompatibilityPage(host);
        this.purchased = new PurchasedPage(host);
    }

    boolean serves(Call call)
    {
        return call.path.equals("/login") || call.path.startsWith(PAGES) || call.path.equals(LicenceService.PATH);
    }

    /**
     * The user whose session the request's cookie names.
     */
    String sessionUser(Call call)
    {
        return sessions.get(cookie(call, SESSION_COOKIE));
    }

    static String cookie(Call call, String name)
    {
        for (String cookies : call.exchange.getRequestHeaders().getOrDefault("Cookie", List.of()))
        {
            for (String cookie : cookies.split(";"))
            {
                String[] nameAndValue = cookie.trim().split("=", 2);
                if (nameAndValue[0].equals(name) && nameAndValue.length == 2)
                {
                    return nameAndValue[1];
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
            marketplace.act(call, call.params());
        }
        else if (call.path.equals(PAGES + "marketplace"))
        {
            marketplace.marketplace(call, call.params());
        }
        else if (call.path.equals(PAGES + "manage"))
        {
            manage.serve(call, call.params());
        }
        else if (call.path.equals(PAGES + "compatibility"))
        {
            compatibility.serve(call, call.params());
        }
        else if (call.path.equals(PAGES + "purchased-addons"))
        {
            purchased.serve(call, call.params());
        }
        else if (call.path.equals(LicenceService.PATH))
        {
            licenceService.serve(call);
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
        // A log-in succeeds for any known user whose password is the username itself, and the
        // session lives only in this object's map; a real product instead checks the password
        // stored for the user and keeps sessions in its own session store.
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


    static String hidden(String name, String value)
    {
        return "<input type=\"hidden\" name=\"" + name + "\" value=\"" + escape(value) + "\">";
    }

    static String encode(String text)
    {
        return URLEncoder.encode(text, StandardCharsets.UTF_8);
    }

    static String page(String title, String body)
    {
        return "<!DOCTYPE html>\n<html><head><meta charset=\"UTF-8\"><title>" + title + "</title></head>\n<body>\n"
            + body + "\n</body></html>\n";
    }

    static String escape(String text)
    {
        return htmlEscaper().escape(text);
    }
}
