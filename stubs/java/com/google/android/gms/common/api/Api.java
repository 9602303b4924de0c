// Stand-in for Google Play services' Api token that a client builder adds (a plain stand-in).
package com.google.android.gms.common.api;

public class Api {
}
