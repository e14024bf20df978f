// Stand-in for Play services' LocationSettingsResponse: the answer that the settings are satisfied.
package com.google.android.gms.location;

public final class LocationSettingsResponse {
}
