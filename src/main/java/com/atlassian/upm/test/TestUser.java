package com.atlassian.upm.test;

import com.atlassian.upm.api.util.Option;

/**
 * The users the suite acts as. Each logs in with its username as its password.
 */
public enum TestUser
{
    SYSADMIN("admin"),
    REGULAR_ADMIN("betty"),
    NON_ADMIN("barney"),
    OTHER_REGULAR_ADMIN("fred");

    private final Credentials credentials;

    TestUser(String username)
    {
        this.credentials = new Credentials(username, username);
    }

    public Option<Credentials> getCredentials()
    {
        return Option.some(credentials);
    }

    public static final class Credentials
    {
        public final String username;
        public final String password;

        Credentials(String username, String password)
        {
            this.username = username;
            this.password = password;
        }
    }
}
