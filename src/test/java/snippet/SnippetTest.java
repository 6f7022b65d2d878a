/*
 * Checks that Snippet.importImage answers "success" with the token library built into target and
 * "failure" with a library path that does not exist.
 */
package snippet;

import static org.junit.Assert.assertEquals;

import java.io.File;

import org.junit.Test;

public class SnippetTest {

    @Test
    public void importImageLogsInOnTheTokenOfTheLibraryItIsGiven() {
        assertEquals("success", new Snippet().importImage("image", new File("target/libp11token.so").getAbsolutePath()));
        assertEquals("failure", new Snippet().importImage("image", new File("target/missing.so").getAbsolutePath()));
    }
}
