// Stand-in for com.google.android.gms.common.api.Api (play-services-base, not served): names an API
// a GoogleApiClient is built with.
package com.google.android.gms.common.api;

public final class Api<O> {
}
