/*
 * Checks and requests the READ_EXTERNAL_STORAGE runtime permission for the activity given at
 * construction.
 */
package util;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

public class CheckPermissions {

    /**
     * Request code handed to requestPermissions; the system passes it back to the activity's
     * onRequestPermissionsResult together with the user's answer.
     */
    private static final int STORAGE_PERMISSION_CODE = 23;

    private Activity activity;

    public CheckPermissions(Activity activity) {
        this.activity = activity;
    }

    public boolean isStorageAllowed() {
        return ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED;
    }

    public void requestStoragePermission() {
        // Returns at once; the grant or refusal reaches the activity's callback later, not this
        // method.
        ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                STORAGE_PERMISSION_CODE);
    }
}
