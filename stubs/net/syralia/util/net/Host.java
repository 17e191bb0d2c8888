package net.syralia.util.net;

/**
 * Stand-in for the maker's host: a host name or address. toString() gives back exactly the text
 * that create() read, since that text is what the device stores.
 */
public class Host
{
    private final String host;

    private Host(String host)
    {
        this.host = host;
    }

    public static Host create(String host)
    {
        if (!host.matches("[A-Za-z0-9.-]+"))
            throw new IllegalArgumentException("Not a host name or address: \"" + host + "\"");
        return new Host(host);
    }

    public String toString()
    {
        return host;
    }

    /**
     * Hosts of the same text are equal.
     */
    public boolean equals(Object o)
    {
        return o instanceof Host && host.equals(((Host) o).host);
    }

    public int hashCode()
    {
        return host.hashCode();
    }
}
