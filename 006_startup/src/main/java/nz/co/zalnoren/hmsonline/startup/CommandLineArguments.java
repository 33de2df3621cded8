package nz.co.zalnoren.hmsonline.startup;

import java.util.HashMap;
import java.util.Map;

/**
 * Parses the command-line arguments.
 */
public class CommandLineArguments {

    /**
     * A distinct instance is compared by identity (==), so a user argument with the same text is
     * still treated as a real value.
     */
    private static final String NULL_VALUE = new String("NULL_VALUE");

    private Map arguments;

    /**
     * Parses the <code>String</code> array of command-line arguments and
     * stores it for evaluation by this class.
     * @param args the array of arguments (usually from main(String[])
     */
    public CommandLineArguments(String [] args) {
        arguments = parseArguments(args);
    }

    private Map parseArguments(String [] args) {
        Map arguments = new HashMap();
        for(int i = 0; i < args.length; i++) {
            // A lone "-" is ignored. Names are stored lowercased and without the dash. If an
            // option is repeated, the last one wins.
            if (args[i].startsWith("-") && args[i].length() != 1) {
                // An option takes the next argument as its value unless that argument starts with
                // "-". Example: {"-debug", "-hms.home", "x"} gives debug as a flag and hms.home =
                // "x".
                boolean hasValue = (i < args.length - 1) && !args[i + 1].startsWith("-");
                String name = args[i].toLowerCase();
                String value = hasValue ? args[i + 1] : NULL_VALUE;
                arguments.put(name.substring(1), value);
            }
        }

        return arguments;
    }


    /**
     * Returns the number of command-line arguments.
     * @return the number of arguments
     */
    public int size() {
        return arguments.size();
    }

    /**
     * Returns the value of the named argument as a <code>String</code>.
     * @param name the name of the argument
     * @return the argument
     */
    public String getStringArgument(String name) {
        String value = (String)arguments.get(name.toLowerCase());
        // Both a missing option and a flag without a value return null.
        return (value == null || value == NULL_VALUE) ? null : value;
    }

    /**
     * Returns the value of the named argument as an <code>int</code>.
     * @param name the name of the argument
     * @return the argument
     */
    public int getIntArgument(String name) {
        try {
            String value = (String)arguments.get(name.toLowerCase());
            if(value == null || value == NULL_VALUE)      {
                // Integer.MIN_VALUE means missing, flag-only or unparseable, so a real MIN_VALUE
                // cannot be told apart from these.
                return Integer.MIN_VALUE;
            } else {
                // Allow "(int)" format
                if (value.startsWith("(") && value.endsWith(")") && value.length() > 2) {
                    // Example: "(42)" becomes "42" and parses to 42. "()" is left as it is and
                    // fails parsing.
                    value = value.substring(1, value.length() - 1);
                }
                return Integer.parseInt(value);
            }
        } catch (NumberFormatException ex) {
            return Integer.MIN_VALUE;
        }
    }

    /**
     * Returns an indication of whether of not the specified argument exists without a value.
     * @param name the name of the argument.
     * @return true if the argument is there, false if not.
     */
    public boolean getBooleanArgument(String name) {
        // True only for an option given without a value; "-debug true" returns false.
        return arguments.get(name.toLowerCase()) == NULL_VALUE;
    }


    /**
     * Prints the parsed "test" argument.
     */
    public static void main(String [] args) throws Exception {
        CommandLineArguments arguments = new CommandLineArguments(args);
        System.out.println("test: " + arguments.getIntArgument("test"));
    }

}
