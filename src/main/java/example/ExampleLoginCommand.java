package example;

import flex.messaging.security.LoginCommand;

import java.security.Principal;
import java.util.List;

import javax.servlet.ServletConfig;

/**
 * A stand-in user store for the security login-command: it knows one user, "demo" with the
 * password "demo", in the role "users". A real application checks its own user store here.
 */
public class ExampleLoginCommand implements LoginCommand
{
    /** {@inheritDoc} */
    public void start(ServletConfig config)
    {
    }

    /** {@inheritDoc} */
    public void stop()
    {
    }

    /** {@inheritDoc} */
    public Principal doAuthentication(final String username, Object credentials)
    {
        // Only the String "demo" passes as credentials; any other type fails. A null username
        // fails too.
        if (!"demo".equals(username) || !"demo".equals(credentials))
            return null;
        return new Principal()
        {
            public String getName()
            {
                // The principal's name is the username exactly as given.
                return username;
            }
        };
    }

    /** {@inheritDoc} */
    public boolean doAuthorization(Principal principal, List roles)
    {
        // Any logged-in principal passes when the required roles include "users". A null roles
        // list throws.
        return principal != null && roles.contains("users");
    }

    /** {@inheritDoc} */
    public boolean logout(Principal principal)
    {
        // No state is kept per login, so logout always reports success.
        return true;
    }
}
