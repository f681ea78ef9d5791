package classlinker.misc;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the class linker's exception parser, which no registry serves. The board prints
 * stack traces with numeric ids (#id); this replacement reads "*.map" files (one "id name" pair a
 * line) from the search-path folders and writes each known #id in a text as its name.
 */
public class ExceptionParser {

    private static final Pattern ID = Pattern.compile("#(\\d+)");

    private final Map<String, String> names = new HashMap<String, String>();

    public ExceptionParser(String[] searchPaths) {
        for (String path : searchPaths) {
            File[] maps = new File(path).listFiles((dir, n) -> n.endsWith(".map"));
            if (maps == null) {
                continue;
            }
            for (File map : maps) {
                try {
                    for (String line : Files.readAllLines(map.toPath())) {
                        String[] pair = line.trim().split("\\s+", 2);
                        if (pair.length == 2) {
                            names.put(pair[0], pair[1]);
                        }
                    }
                } catch (IOException e) {
                    System.err.println("Cannot read " + map + ": " + e.getMessage());
                }
            }
        }
    }

    /** The text with each known #id written as its name; unknown ids stay. */
    public String decode(String text) {
        Matcher m = ID.matcher(text);
        StringBuffer sb = new StringBuffer();
        while (m.find()) {
            String name = names.get(m.group(1));
            m.appendReplacement(sb, Matcher.quoteReplacement(name != null ? name : m.group()));
        }
        m.appendTail(sb);
        return sb.toString();
    }
}
