package net.syralia.util.lang;

import java.util.Collection;

/**
 * Stand-in for the maker's string utilities: indenting, wrapping and unique names.
 */
public class StringUtil
{
    private StringUtil() {}

    /**
     * Prefixes every line with indent, breaking lines longer than width.
     */
    public static String wrapLines(String text, int width, String indent)
    {
        StringBuffer sb = new StringBuffer();
        String[] lines = text.split("\n", -1);
        for (int i = 0; i < lines.length; i++)
        {
            String line = lines[i];
            do
            {
                int end = Math.min(line.length(), width);
                sb.append(indent).append(line, 0, end).append("\n");
                line = line.substring(end);
            }
            while (line.length() > 0);
        }
        return sb.substring(0, sb.length() - 1);
    }

    /**
     * Fills lines of at most width characters with whole words, each line prefixed with indent.
     * Null text gives an empty string.
     */
    public static String wrapWords(String text, int width, String indent)
    {
        StringBuffer sb = new StringBuffer();
        if (text == null)
            return "";
        String[] lines = text.split("\n", -1);
        for (int i = 0; i < lines.length; i++)
        {
            StringBuffer line = new StringBuffer();
            String[] words = lines[i].split(" ");
            for (int j = 0; j < words.length; j++)
            {
                if (line.length() > 0 && line.length() + 1 + words[j].length() > width)
                {
                    sb.append(indent).append(line).append("\n");
                    line.setLength(0);
                }
                if (line.length() > 0)
                    line.append(" ");
                line.append(words[j]);
            }
            sb.append(indent).append(line);
            if (i < lines.length - 1)
                sb.append("\n");
        }
        return sb.toString();
    }

    /**
     * Returns name with a number at its end, at most maxLen characters, that is not in taken.
     */
    public static String uniqify(String name, Collection taken, int maxLen)
    {
        for (int n = 2; ; n++)
        {
            String suffix = Integer.toString(n);
            String base = name.substring(0, Math.min(name.length(), maxLen - suffix.length()));
            if (!taken.contains(base + suffix))
                return base + suffix;
        }
    }
}
