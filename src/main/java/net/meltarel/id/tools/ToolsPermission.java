/*
 * Translates the short names "camera" and "nfc" to Android manifest permissions and back, and
 * sends every outcome to one static handler. get reports an already granted permission at once or
 * starts the system request. The activity's permission-result callback must then pass its
 * arguments to resultPermission, which maps the first permission back to its short name and
 * reports grant, rationale or denial. init must run before get or resultPermission, since both
 * call _handler.
 */
package net.meltarel.id.tools;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.util.HashMap;

public class ToolsPermission
{
    private static final HashMap<String,String> PERMISSIONS_TO = new HashMap<>();
    private static final HashMap<String,String> PERMISSIONS_FROM = new HashMap<>();
    /**
     * Both maps must be kept in step: a name missing from the first is ignored by get, and a
     * permission missing from the second is ignored by resultPermission.
     */
    static
    {
        PERMISSIONS_TO.put("camera", Manifest.permission.CAMERA);
        PERMISSIONS_TO.put("nfc", Manifest.permission.NFC);
        PERMISSIONS_FROM.put(Manifest.permission.CAMERA, "camera");
        PERMISSIONS_FROM.put(Manifest.permission.NFC, "nfc");
    }

    private static IToolsPermission _handler;

    public static void init(IToolsPermission handler)
    {
        _handler = handler;
    }

    public static void get(Activity activity, String type, int requestCode)
    {
        // Get the name for the permission
        String permission = PERMISSIONS_TO.get(type);
        // An unknown type returns without calling the handler, so the caller gets no result at
        // all.
        if (permission == null)
            return;

        // Make sure we have a valid request code
        if (requestCode < 0)
            requestCode = 1;

        // Check if we have the permission
        if (ContextCompat.checkSelfPermission(activity, permission) == PackageManager.PERMISSION_GRANTED)
        {
            // With the permission already held, the handler is called at once and no dialog
            // appears; for example get(activity, "camera", -5) reports ("camera", 1, true).
            _handler.permissionResult(type, requestCode, true);
            return;
        }

        // Ask the user for the permission
        ActivityCompat.requestPermissions(activity, new String[]{ permission }, requestCode);
    }

    public static void resultPermission(Activity activity, int requestCode, String[] permissions, int[] grantResults)
    {
        // No permissions?
        if (permissions.length < 1)
            return;

        // No results?
        if (grantResults.length < 1)
            return;

        // Convert the permissions to a type
        String type = PERMISSIONS_FROM.get(permissions[0]);
        // Only the first permission and its first result are used.
        if (type == null)
            return;

        // Was permission granted?
        if (grantResults[0] == PackageManager.PERMISSION_GRANTED)
        {
            _handler.permissionResult(type, requestCode, true);
            return;
        }

        // Should provide a rationale?
        if (ActivityCompat.shouldShowRequestPermissionRationale(activity, permissions[0]))
            _handler.permissionExplain(type, requestCode);
        else
            _handler.permissionResult(type, requestCode, false);
    }
}
