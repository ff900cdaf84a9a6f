// Stand-in for Play Core's AppUpdateType (com.google.android.play:core is not served).
package com.google.android.play.core.install.model;

public class AppUpdateType {
    public static final int IMMEDIATE = 1;
}
