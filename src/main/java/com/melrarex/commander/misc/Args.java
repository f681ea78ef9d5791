/*
 * Splits a command-line array into ArgElement entries kept in input order, then answers lookups by
 * key, with fallbacks to an alternate key or to a default element. It can also render the entries
 * back to a command string or to Properties. Arguments starting with "-" become keyed elements,
 * and all others become unkeyed values, which are fetched by passing null as the key. get never
 * returns null: a miss yields an element whose isNull() is true, which contains() and the fallback
 * overloads rely on.
 */
package com.melrarex.commander.misc;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Properties;

public class Args {

    public static final String DEFAULT_KEY_PREFIX = "-";

    private String keyPrefix = DEFAULT_KEY_PREFIX;
    private ArrayList<ArgElement> argElements = new ArrayList<ArgElement>();

    public Args() {
        super();
    }

    public Args(String[] args) {
        parse(args);
    }

    private void parse(String[] args) {
        for (int i=0; i<args.length; i++) {
            // Anything without the prefix, including an empty string, is stored as an unkeyed
            // value.
            if (!args[i].startsWith(keyPrefix)) {
                argElements.add(new ArgElement(null, args[i]));
                continue;
            }
            int equalsIndex = args[i].indexOf('=');
            // The split is at the first "=", so "-port=80" gives key "port" and value "80", and
            // "-a=b=c" gives value "b=c".
            if (equalsIndex > 0) {
                // [key][=][value]
                String key = args[i].substring(keyPrefix.length(), equalsIndex);
                String value = args[i].substring(equalsIndex + 1);
                argElements.add(new ArgElement(key, value));
            } else {
                // [key]
                String key = args[i].substring(keyPrefix.length());
                // A bare flag gets a null value, which getValueBool reads as true.
                argElements.add(new ArgElement(key, null));
            }
        }
    }

    public int size() {
        return argElements.size();
    }

    public boolean contains(String key) {
        return !get(key).isNull();
    }

    /**
     * When a key repeats, the first occurrence wins; getAll returns every occurrence.
     */
    public ArgElement get(String key) {
        for (ArgElement argElement: argElements) {
            if (argElement.key!=null && argElement.key.equals(key)) {
                return argElement;
            } else
            if (argElement.key==null && key==null) { // get(null) returns first ArgElement without key
                return argElement;
            }
        }
        return new ArgElement(key);
    }

    /**
     * alt is only tried when key1 is absent altogether, so "-in=" with an empty value still counts
     * as found.
     */
    public ArgElement get(String key1, String alt) {
        ArgElement arg = get(key1);
        if (arg.isNull()) {
            arg = get(alt);
        }
        return arg;
    }

    public ArgElement get(String key, ArgElement defaultArgElement) {
        ArgElement arg = get(key);
        if (arg.isNull()) {
            arg = defaultArgElement;
        }
        return arg;
    }

    public ArgElement get(String key1, String altKey, ArgElement defaultArgElement) {
        ArgElement arg = get(key1, defaultArgElement);
        if (arg.isNull()) {
            arg = get(altKey, defaultArgElement);
        }
        return arg;
    }

    public ArrayList<ArgElement> getAll(String key) {
        ArrayList<ArgElement> argList = new ArrayList<ArgElement>();
        for (ArgElement argElement: argElements) {
            if (argElement.key!=null && argElement.key.equals(key)) {
                argList.add(argElement);
            } else
            if (key==null && argElement.key==null) { // getAll(null) returns all ArgElements without key
                argList.add(argElement);
            }
        }
        return argList;
    }

    public ArrayList<ArgElement> getAll(String key, String altKey) {
        ArrayList<ArgElement> argList = new ArrayList<ArgElement>();
        for (ArgElement argElement: argElements) {
            // Elements matching either key are returned in their original order, mixed together.
            if (argElement.key!=null && (argElement.key.equals(key) || argElement.key.equals(altKey))) {
                argList.add(argElement);
            } else if (argElement.key==null && key==null) { // getAll(null, ...) returns all ArgElements without key
                argList.add(argElement);
            }
        }
        return argList;
    }

    public Iterator<ArgElement> iterator() {
        return argElements.iterator();
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        for (ArgElement arg : argElements) {
            // The whole token is quoted, prefix included. For example, key "a" with value "x y" is
            // rendered as "-a=x y" inside double quotes.
            boolean isQuoteRequired = (arg.key != null && arg.key.indexOf(' ') > 0) |
                    (arg.value != null && arg.value.indexOf(' ') > 0);
            if (isQuoteRequired) {
                sb.append('"');
            }
            if (arg.key != null) {
                sb.append(keyPrefix).append(arg.key);
            }
            if (arg.key != null && arg.value != null) {
                sb.append('=');
            }
            if (arg.value != null) {
                sb.append(arg.value);
            }
            if (isQuoteRequired) {
                sb.append('"');
            }
            sb.append(' ');
        }
        // trim drops the separator space left after the last element.
        return sb.toString().trim();
    }

    public Properties toProperties() {
        return toProperties(false);
    }

    /**
     * Converts Args to Properties.
     * Unkeyed arguments get keys starting with '$' followed by their index; their count is stored under "$?".
     *
     * @param ignoreUnkeyed
     *            When set to true, ignores all unkeyed arguments
     */
    public Properties toProperties(boolean ignoreUnkeyed) {
        // Unkeyed arguments are numbered from zero in input order. For "in.txt -v out.txt" this
        // gives $0=in.txt, v="", $1=out.txt and $?=2.
        int count = 0;
        Properties properties = new Properties();
        for (ArgElement arg: argElements) {
            String key = arg.key;
            if (key == null) {
                if (ignoreUnkeyed) continue;
                key = "$"+(count++);
            }
            // Properties rejects null values, so a bare flag is stored as an empty string.
            String value = arg.value != null ? arg.value : "";
            // A repeated key overwrites its earlier entry, so the last occurrence wins here,
            // unlike get().
            properties.put(key, value);
        }
        if (!ignoreUnkeyed) {
            properties.put("$?", ""+count);
        }
        return properties;
    }
}
