/*
 * Builds the three request stages by filling a given request's AVPs.
 */
package meldevel.jdiameter.client;

import org.jdiameter.api.Request;

public interface Gprs {
    Request createInitRequest(Request req);

    Request createUpdateRequest(Request req);

    Request createTerminalRequest(Request req);
}
