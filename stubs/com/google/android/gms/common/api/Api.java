// Stand-in for com.google.android.gms.common.api.Api (Google Play services, absent from the host): an API a
// GoogleApiClient is built for (only LocationServices.API here).
package com.google.android.gms.common.api;

public final class Api {
}
