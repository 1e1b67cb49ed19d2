// Stand-in for com.google.android.gms.common.ConnectionResult (Google Play services, absent from the host):
// the reason a GoogleApiClient failed to connect. The stand-in client always connects, so none is made.
package com.google.android.gms.common;

public class ConnectionResult {
}
