/*
 * Checks MessageUtil's text for requests built by NSGprsImpl and GprsMessage, on a client stack
 * initialised with CCApplication's configuration but not started. Before the tests, the AVP
 * dictionary is loaded from configuration/dictionary.xml, relative to the working directory, so
 * that AVPs print by name.
 */
package meldevel.jdiameter.message;

import static org.junit.Assert.assertTrue;

import org.jdiameter.api.ApplicationId;
import org.jdiameter.api.Request;
import org.jdiameter.api.SessionFactory;
import org.jdiameter.client.api.IMessage;
import org.jdiameter.client.impl.StackImpl;
import org.junit.BeforeClass;
import org.junit.Test;

import meldevel.jdiameter.client.CCApplication;
import meldevel.jdiameter.client.GprsMessage;
import meldevel.jdiameter.client.NSGprsImpl;

public class MessageUtilTest {

    private static SessionFactory factory;

    @BeforeClass
    public static void loadDictionary() throws Exception {
        factory = new StackImpl().init(new CCApplication.MyConfiguration());
        // Must run before messageToString, or AVPs cannot be named.
        AvpDictionary.INSTANCE.loadDictionary("configuration/dictionary.xml");
    }

    private static Request newRequest() throws Exception {
        return factory.getNewSession().createRequest(272, ApplicationId.createByAccAppId(10415, 4), "serverRealm",
                "localhost");
    }

    @Test
    public void groupedAvpsNestToAnyDepth() throws Exception {
        // createHuwaii's request holds groups nested four levels below
        // Multiple-Services-Credit-Control.
        String text = MessageUtil.messageToString((IMessage) new NSGprsImpl().createHuwaii(newRequest()));

        // Application-Id is 4, the accounting id given to createByAccAppId. The hop-by-hop value
        // varies, so only the prefix is checked.
        assertTrue(text, text.startsWith("Request Command-Code: 272, Application-Id: 4, Hop-by-Hop: "));
        // Each level adds two spaces: 456 at two, its members at four, and so on down to 447 at
        // ten.
        assertTrue(text, text.contains("\n  Multiple-Services-Credit-Control (456, vendor 0):\n"
                + "    Service-Identifier (439, vendor 0): 4\n"
                + "    Requested-Service-Unit (437, vendor 0):\n"
                + "      CC-Money (413, vendor 0):\n"
                + "        Unit-Value (445, vendor 0):\n"
                + "          Value-Digits (447, vendor 0): 2\n"));
    }

    @Test
    public void unknownOrMisfitAvpsAreShownInHex() throws Exception {
        Request request = new GprsMessage().createUpdateRequest(newRequest());
        // Added without a vendor, so it is vendor 0. The final false stores "849" as UTF8, giving
        // 0x383439.
        request.getAvps().addAvp(832, "849", true, false, false);

        String text = MessageUtil.messageToString((IMessage) request);

        // 832 is not in the dictionary; 412 is an Unsigned64 written here in four bytes
        assertTrue(text, text.contains("\n  AVP (832, vendor 0): 0x383439\n"));
        // 412 appears at six spaces, so a misfit inside a nested group prints in hex at its own
        // depth. A sibling such as 872 under vendor 10415 is still decoded.
        assertTrue(text, text.contains("\n      AVP (412, vendor 0): 0x00000af0\n"));
        assertTrue(text, text.contains("\n      Reporting-Reason (872, vendor 10415): 3\n"));
    }
}
