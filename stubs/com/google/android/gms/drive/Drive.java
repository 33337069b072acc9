// Stand-in for com.google.android.gms.drive.Drive (play-services-drive, not served here):
// only the app folder scope that Main6Activity requests at sign-in.
package com.google.android.gms.drive;

import com.google.android.gms.common.api.Scope;

public final class Drive {

    public static final Scope SCOPE_APPFOLDER = new Scope("https://www.googleapis.com/auth/drive.appdata");
}
