/*
 * Starts the given class's main method in a separate JVM. It uses the java binary under the
 * current java.home and the current class path, appends the arguments, and returns the started
 * Process without waiting for it.
 */
package com.melrarex.commander.misc;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

public class JavaProcess {

    /**
     * The private constructor prevents instances; exec is static.
     */
    private JavaProcess() {

    }

    /**
     * This method starts a new java process having the given main class.
     */
    public static Process exec(Class<?> clazz, String[] args) throws IOException, InterruptedException {

        String javaHome = System.getProperty("java.home");
        String javaBin = javaHome + File.separator + "bin" + File.separator + "java";
        String classpath = System.getProperty("java.class.path");
        String className = clazz.getCanonicalName();

        ArrayList<String> cmd = new ArrayList<String>();
        cmd.add(javaBin);
        cmd.add("-cp");
        cmd.add(classpath);
        cmd.add(className);
        // A null args array launches the class with no arguments.
        if (args != null) {
            for (String arg : args) {
                cmd.add(arg);
            }
        }

        ProcessBuilder builder = new ProcessBuilder(cmd);
        Process process = builder.start();
        return process;
    }

}
