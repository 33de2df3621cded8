/*
 * Tests how CommandLineArguments parses dash-prefixed options. Names match regardless of case. A
 * name followed by a token without a dash takes that token as its value, and a name followed by
 * another option is a flag. Integer values may be wrapped in parentheses, and an integer that is
 * missing, empty or not numeric reads as Integer.MIN_VALUE.
 */
package nz.co.zalnoren.hmsonline.startup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

public class CommandLineArgumentsTest {

    /**
     * Swaps System.out for a buffer while main runs and restores it in the finally block, so later
     * output is not lost even if main throws.
     */
    private static String runMain(String... args) throws Exception {
        PrintStream old = System.out;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        System.setOut(new PrintStream(out, true));
        try {
            CommandLineArguments.main(args);
        } finally {
            System.setOut(old);
        }
        return out.toString().trim();
    }

    @Test
    public void mainPrintsTheTestArgument() throws Exception {
        assertEquals("test: 42", runMain("-test", "(42)"));
        assertEquals("test: " + Integer.MIN_VALUE, runMain("-test", "abc"));
    }

    @Test
    public void flagsAndValues() {
        CommandLineArguments args = new CommandLineArguments(
                new String[] {"-Debug", "-hms.home", "x", "-", "-port", "()", "-start", "admin", "-n", "7"});
        assertTrue(args.getBooleanArgument("debug"));
        assertNull(args.getStringArgument("debug"));
        assertEquals("x", args.getStringArgument("HMS.HOME"));
        // An option that took a value is not a flag.
        assertFalse(args.getBooleanArgument("hms.home"));
        assertEquals(Integer.MIN_VALUE, args.getIntArgument("port"));
        assertEquals(Integer.MIN_VALUE, args.getIntArgument("missing"));
        assertEquals(7, args.getIntArgument("n"));
        assertEquals("admin", args.getStringArgument("start"));
        assertEquals(5, args.size());
    }
}
