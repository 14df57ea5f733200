// A plain stand-in for Play services' Api: only a token that GoogleApiClient.Builder.addApi takes
// (LocationServices.API). The real one belongs to the Play services client, which needs the
// Google Play services app, which no machine here has.
package com.google.android.gms.common.api;

public final class Api {
}
