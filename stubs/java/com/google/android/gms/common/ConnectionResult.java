// Stand-in for Google Play services' ConnectionResult (the watch connection: a plain stand-in).
package com.google.android.gms.common;

public class ConnectionResult {
}
