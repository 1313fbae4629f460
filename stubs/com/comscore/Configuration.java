// Stand-in for the Comscore analytics SDK's configuration (not served here): the clients events
// are sent for, in the order they were added.
package com.comscore;

import java.util.ArrayList;
import java.util.List;

public class Configuration {
    public final List<ClientConfiguration> clients = new ArrayList<>();

    public void addClient(ClientConfiguration client) {
        clients.add(client);
    }
}
