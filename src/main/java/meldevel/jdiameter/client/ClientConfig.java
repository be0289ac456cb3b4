package meldevel.jdiameter.client;

import org.jdiameter.api.Configuration;
import org.jdiameter.client.impl.helpers.EmptyConfiguration;
import org.jdiameter.client.impl.helpers.Parameters;

public class ClientConfig {
    /**
     * Fixed at 4, matching AcctApplId in the configurations.
     */
    public static final long AUTH_APPLICATION_ID = 4;
    public static final boolean ADD_AUTH_APPLICATION_ID_TO_CER=true;

    /**
     * A realm table entry: the stack routes a request to host when both its realm and its
     * application (vendorId, acctApplId) match, and handles it locally.
     */
    public static Configuration realmEntry(String realm, String host, long vendorId, long acctApplId) {
        return EmptyConfiguration.getInstance()
                .add(org.jdiameter.server.impl.helpers.Parameters.RealmName, realm)
                .add(Parameters.ApplicationId, EmptyConfiguration.getInstance()
                        .add(Parameters.VendorId, vendorId)
                        .add(Parameters.AcctApplId, acctApplId))
                .add(org.jdiameter.server.impl.helpers.Parameters.RealmHosts, host)
                .add(org.jdiameter.server.impl.helpers.Parameters.RealmLocalAction, "LOCAL");
    }
}
