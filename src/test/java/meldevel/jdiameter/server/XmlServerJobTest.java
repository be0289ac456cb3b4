/*
 * Starts XmlServer and then MultiCCAClient in one JVM. It checks that two debits of 9.7 units
 * against subscription 00001000 both succeed with 2001, taking the balance from 10000.0 down by
 * 9.7 each time.
 */
package meldevel.jdiameter.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;

import meldevel.jdiameter.CapturedOutput;
import meldevel.jdiameter.client.MultiCCAClient;

public class XmlServerJobTest {

    @Test(timeout = 120000)
    public void twoClientsDebitOneAccount() throws Exception {
        CapturedOutput output = CapturedOutput.stdout();
        XmlServer.main(new String[0]);

        MultiCCAClient.main(new String[0]);

        assertEquals(output.text(), 2, output.count("The answer 271 was recived."));
        assertEquals(2, output.count("The debit was successful. Result code: 2001"));
        assertEquals(2, output.count("The 9.7 units being debited the users account"));
        assertTrue(output.text(), output.text().contains("Before Debit: 00001000. Balance: 10000.0"));
        // Matches are found in print order, so the expected balances must be listed in the order
        // they are printed: 10000.0 - 9.7 = 9990.3, then 9990.3 - 9.7 = 9980.6.
        Matcher balances = Pattern.compile("After Debit: 9\\.7\\. AVP: ([0-9.]+)").matcher(output.text());
        for (double expected : new double[]{9990.3, 9980.6}) {
            assertTrue(balances.find());
            // A tolerance of 1e-6 lets a balance printed with floating-point rounding still match.
            assertEquals(expected, Double.parseDouble(balances.group(1)), 1e-6);
        }
    }
}
