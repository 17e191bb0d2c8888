package net.syralia.util.lang;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * Stand-in for the maker's throwable utilities.
 */
public class ThrowableUtil
{
    private ThrowableUtil() {}

    public static String getStackTrace(Throwable t)
    {
        StringWriter sw = new StringWriter();
        t.printStackTrace(new PrintWriter(sw));
        return sw.toString();
    }
}
