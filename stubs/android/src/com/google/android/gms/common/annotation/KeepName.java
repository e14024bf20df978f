// Stand-in for Play services' KeepName annotation (a marker for code shrinkers).
package com.google.android.gms.common.annotation;

public @interface KeepName {
}
