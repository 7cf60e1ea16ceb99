/*
 * Host stand-in (see HostStandIn): a plain stand-in for the licence service, a billing service
 * that the plugin manager sends users to for a plugin's licence. It has its own log-in, kept in a
 * cookie: a visit without one logs in, as the host's user, and comes back. It answers unpaid: it
 * has no licence to give, so its page posts back to the host only what the user pastes, which the
 * host refuses, as every licence.
 */
package com.tormevex.upm.host;

import java.io.IOException;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import static com.tormevex.upm.host.Pages.PAGES;
import static com.tormevex.upm.host.Pages.escape;
import static com.tormevex.upm.host.Pages.hidden;
import static com.tormevex.upm.host.Pages.page;

final class LicenceService
{
    /**
     * The name the host gives the service.
     */
    static final String NAME = "MyAtlassian";
    static final String PATH = "/fakemac/license";
    private static final String AUTH_COOKIE = "fakemac_auth";

    private final Set<String> logins = new HashSet<>();

    /**
     * A button that leads to the service's page for the plugin's licence.
     */
    static String form(String key, String button)
    {
        return "<form method=\"get\" action=\"" + PATH + "\">" + hidden("key", key) + button + "</form>\n";
    }

    /**
     * Tells the user they are sent to the service for a trial licence of the plugin.
     */
    static String evalRedirectDialog(String key, String name)
    {
        return "<div id=\"upm-eval-redirect-dialog\"><p id=\"upm-eval-redirect-message\">You will be redirected to " + NAME
            + " to get a trial license for " + escape(name) + ".</p>\n" + form(key, "<button id=\"upm-eval-redirect-accept\">Continue</button>")
            + "</div>\n";
    }

    void serve(Call call) throws IOException
    {
        if (!logins.contains(Pages.cookie(call, AUTH_COOKIE)))
        {
            String login = UUID.randomUUID().toString();
            logins.add(login);
            call.exchange.getResponseHeaders().add("Set-Cookie", AUTH_COOKIE + "=" + login + "; Path=/");
            call.redirect(call.exchange.getRequestURI().toString());
            return;
        }
        Map<String, String> params = call.params();
        String key = params.getOrDefault("key", "");
        call.send(200, "text/html", page("App license", "<p>App: <span id=\"fakemac-plugin-key\">" + escape(key) + "</span></p>\n"
            + "<p>Users: <span id=\"fakemac-user-count\">" + params.getOrDefault("users", String.valueOf(HostStandIn.USERS.size())) + "</span></p>\n"
            + "<p id=\"fakemac-message\">This service has no app license for you to accept, as the app is not paid for. Paste one to post "
            + "it back to the host.</p>\n"
            + "<form method=\"post\" action=\"" + PAGES + "manage\">" + hidden("key", key)
            + "<textarea id=\"fakemac-license\" name=\"license\"></textarea> <button id=\"fakemac-accept\">Accept</button></form>"));
    }
}
