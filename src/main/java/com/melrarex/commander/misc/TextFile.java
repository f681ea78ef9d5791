/*
 * Reads a whole text file into one string line by line, keeping each line's own terminator. When a
 * regex filter is given, only lines in which the pattern is found are kept. A null charset falls
 * back to the platform default, and the reader is closed in finally even when reading fails.
 */
package com.melrarex.commander.misc;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PushbackReader;
import java.nio.charset.Charset;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TextFile {

    public static String read(File f) throws IOException {
        return read(f, null, null);
    }

    public static String read(File f, String charset) throws IOException {
        return read(f, charset, null);
    }

    public static String read(File f, Pattern filter) throws IOException {
        return read(f, null, filter);
    }

    public static String read(File f, String charset, Pattern filter) throws IOException {
        if (charset == null) {
            charset = Charset.defaultCharset().name();
        }
        StringBuilder sb = new StringBuilder();
        PushbackReader pr = null;
        try {
            pr = new PushbackReader(new BufferedReader(new InputStreamReader(new FileInputStream(f), charset)));
            int c = 0;
            StringBuilder line = new StringBuilder();
            // Each pass of the outer loop collects one line; the inner loop stops after a
            // terminator or at end of file.
            while (c != -1) {
                while ((c = pr.read()) != -1) {
                    line.append((char)c);
                    if (c=='\r' || c=='\n') {
                        if (c=='\r') {
                            // After a '\r' the next char is peeked. A '\n' joins this line, any
                            // other char is pushed back to start the next line, and end of file
                            // sets c to -1 so the outer loop ends after this line.
                            int c2 = pr.read();
                            if (c2==-1) c = -1;
                            else if (c2=='\n') line.append((char)c2);
                            else pr.unread(c2);
                        }
                        break;
                    }
                }
                // The line can only be empty at end of file with no pending text, so no empty
                // string reaches the filter.
                if (line.length()>0) {
                    String s = line.toString();
                    line.setLength(0);
                    if (filter!=null) {
                        // find() searches anywhere in the line, terminator included, so a pattern
                        // such as "^#" keeps only lines starting with "#".
                        Matcher m = filter.matcher(s);
                        if (!m.find()) {
                            continue; // skip the line!
                        }
                    }
                    sb.append(s);
                }
            }
        } finally {
            if (pr!=null) {
                pr.close();
            }
        }
        return sb.toString();
    }
}
