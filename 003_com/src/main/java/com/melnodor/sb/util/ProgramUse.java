/*
 * Configures a child process through a ProcessBuilder whose input and output are inherited, then
 * runs it and waits for its exit status. The directory and environment setters change the shared
 * builder, so they take effect only for runs started after them.
 */
package com.melnodor.sb.util;

import java.io.File;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.util.List;

import org.slf4j.Logger;

/**
 * Runs another program, its output passing through to ours.
 */
public class ProgramUse {

    private final String name;
    private final List<String> command;
    private final Logger logger;
    private final ProcessBuilder builder;

    /**
     * @param unused not read
     */
    public ProgramUse(String name, List<String> command, Logger logger, Object unused) {
        this.name = name;
        this.command = command;
        this.logger = logger;
        this.builder = new ProcessBuilder(command).inheritIO();
    }

    public void setWorkingDirectory(File directory) {
        builder.directory(directory);
    }

    public void setEnvironmentVariable(String variable, String value) {
        // The builder's environment starts as a copy of this process's environment, so changes
        // here reach only the child.
        builder.environment().put(variable, value);
    }

    public void removeEnvironmentVariable(String variable) {
        builder.environment().remove(variable);
    }

    /**
     * @return the program's exit status
     */
    public int run() throws IOException {
        logger.debug("{}: {}", name, String.join(" ", command));
        Process process = builder.start();
        try {
            return process.waitFor();
        } catch (InterruptedException e) {
            // On interruption the child is destroyed and the thread's interrupt flag is restored
            // before the failure is reported as an InterruptedIOException.
            process.destroy();
            Thread.currentThread().interrupt();
            throw new InterruptedIOException(name + " interrupted");
        }
    }
}
