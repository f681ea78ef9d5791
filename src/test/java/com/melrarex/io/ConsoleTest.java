/*
 * Checks that Console asks again until an answer fits, echoing each prompt and the line read.
 */
package com.melrarex.io;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.io.StringReader;

import org.junit.Test;

public class ConsoleTest {

    @Test(timeout = 10000)
    public void promptsUntilAnswerFits() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Console con = new Console(new StringReader("abc\n500\n0x10\n\nname\nTRUE\n"), new PrintStream(out));
        // abc is not a number and 500 is above 100, so the third answer, hex 0x10, gives 16.
        assertEquals(16, con.readInt("n", 0, 100));
        // With false, the empty line is refused and the prompt repeats.
        assertEquals("name", con.readLine("s", false));
        assertTrue(con.readBool("b"));
        try {
            con.readLong("n"); // the input has ended
            fail();
        } catch (IllegalStateException expected) {
        }
        // The final "n>" is the prompt that found no input left.
        assertEquals("n>abc\nn>500\nn>0x10\ns>\ns>name\nb>TRUE\nn>", out.toString().replace("\r", ""));
    }
}
