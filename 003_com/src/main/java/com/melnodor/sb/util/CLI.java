package com.melnodor.sb.util;

import java.io.PrintWriter;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.DefaultParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;

/**
 * A program's command line over commons-cli: its options, its help and its usage.
 */
public class CLI {

    private final String programName;
    private final Options options = new Options();
    private final Help help = new Help();

    /**
     * @param options each an {@link Option} or an {@link Option.Builder}
     */
    public CLI(String programName, Object... options) {
        this.programName = programName;
        for (Object option : options) {
            this.options.addOption(option instanceof Option.Builder ? ((Option.Builder) option).build() : (Option) option);
        }
    }

    /**
     * @param id unused; the option is known by its long name
     */
    public static Option.Builder newLongOption(int id, String longName, String description) {
        return Option.builder().longOpt(longName).desc(description);
    }

    /**
     * An option that takes an argument; either name may be null.
     */
    public static Option.Builder newArgOption(String shortName, String longName, String description) {
        return Option.builder(shortName).longOpt(longName).hasArg().desc(description);
    }

    public static Option.Builder newOption(char shortName, String longName, String description) {
        return Option.builder(String.valueOf(shortName)).longOpt(longName).desc(description);
    }

    /**
     * Adds -h/--help.
     *
     * @return the help's settings
     */
    public Help newHelpOptions() {
        options.addOption(Option.builder("h").longOpt("help").desc("Show this help").build());
        return help;
    }

    /**
     * Parses the arguments. --help prints the help and exits 0; an error prints itself and the
     * usage and exits 1.
     */
    public CommandLine parseOptions(String[] args) {
        CommandLine commandLine = null;
        try {
            commandLine = new DefaultParser().parse(options, args);
        } catch (ParseException e) {
            System.err.println(e.getMessage());
            showUsageDiagnostic();
        }
        if (commandLine.hasOption("help")) {
            printHelp(new PrintWriter(System.out, true));
            System.exit(0);
        }
        return commandLine;
    }

    /**
     * Prints the usage to stderr and exits 1; it never returns.
     */
    public void showUsageDiagnostic() {
        printHelp(new PrintWriter(System.err, true));
        System.exit(1);
    }

    private void printHelp(PrintWriter out) {
        new HelpFormatter().printHelp(out, HelpFormatter.DEFAULT_WIDTH, programName + " " + help.syntax,
                help.header, options, HelpFormatter.DEFAULT_LEFT_PAD, HelpFormatter.DEFAULT_DESC_PAD, null, true);
        out.flush();
    }

    /**
     * The help's command-line syntax and header.
     */
    public static class Help {
        private String syntax = "";
        private String header = null;

        public Help commandLineSyntax(String syntax) {
            this.syntax = syntax;
            return this;
        }

        public Help header(MultiCaseHelp header) {
            this.header = header.toString();
            return this;
        }
    }

    /**
     * A help header that lists a program's commands, one a line.
     */
    public static class MultiCaseHelp {
        private final String text;

        public MultiCaseHelp(String programName, CharSequence[] lines) {
            StringBuilder buf = new StringBuilder("Commands:");
            for (CharSequence line : lines) {
                buf.append(System.lineSeparator()).append("  ").append(programName).append(' ').append(line);
            }
            text = buf.append(System.lineSeparator()).append("Options:").toString();
        }

        @Override
        public String toString() {
            return text;
        }
    }
}
