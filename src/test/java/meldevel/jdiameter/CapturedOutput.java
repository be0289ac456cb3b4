/*
 * Tees System.out or System.err. The factory methods replace the JVM-wide stream with an
 * autoflushing PrintStream over a CapturedOutput, which writes every byte both to an in-memory
 * copy and to the stream it replaced. Tests read the copy through text() and count().
 */
package meldevel.jdiameter;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;

/**
 * Keeps a copy of what the programs print to System.out or System.err, and still prints it.
 */
public class CapturedOutput extends OutputStream {

    private final ByteArrayOutputStream copy = new ByteArrayOutputStream();

    private final PrintStream original;

    private CapturedOutput(PrintStream original) {
        this.original = original;
    }

    public static CapturedOutput stdout() {
        CapturedOutput output = new CapturedOutput(System.out);
        // The stream is replaced for the whole JVM, and nothing here restores it.
        System.setOut(new PrintStream(output, true));
        return output;
    }

    public static CapturedOutput stderr() {
        CapturedOutput output = new CapturedOutput(System.err);
        System.setErr(new PrintStream(output, true));
        return output;
    }

    /**
     * Both writes are synchronized on the same lock as text(), so the copy and the original
     * receive bytes in the same order across threads.
     */
    @Override
    public synchronized void write(int b) {
        copy.write(b);
        original.write(b);
    }

    @Override
    public synchronized void write(byte[] b, int off, int len) {
        copy.write(b, off, len);
        original.write(b, off, len);
    }

    public synchronized String text() {
        // Decodes the copy with the platform default charset.
        return copy.toString();
    }

    /**
     * How many times text occurs in what was printed.
     */
    public int count(String text) {
        String printed = text();
        int count = 0;
        // The search resumes after the end of each match, so matches never overlap: "aa" in "aaaa"
        // counts 2.
        for (int at = printed.indexOf(text); at >= 0; at = printed.indexOf(text, at + text.length())) {
            count++;
        }
        return count;
    }
}
