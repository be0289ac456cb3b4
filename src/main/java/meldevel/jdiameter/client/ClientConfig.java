package meldevel.jdiameter.client;

public class ClientConfig {
    /**
     * Fixed at 4, matching AcctApplId in the configurations.
     */
    public static final long AUTH_APPLICATION_ID = 4;
    public static final boolean ADD_AUTH_APPLICATION_ID_TO_CER=true;
}
