// Stand-in for the Comscore analytics SDK's client configuration (not served here): what a partner
// and a publisher client have in common, so both go into one Configuration.
package com.comscore;

public abstract class ClientConfiguration {
    /** The id each hit for this client carries as "c2". */
    abstract String clientId();
}
