// Stand-in for the licence checker library (com.sollario.googlelicensing, not served here): the
// callbacks of a licence check. Each gets the response code and the licensed user (may be empty).
package com.sollario.googlelicensing;

public class Listeners
{
    public interface LicenceListener
    {
        void success(int reason, String user);

        void failed(int reason, String user);

        void developerError(int reason, String user);
    }
}
