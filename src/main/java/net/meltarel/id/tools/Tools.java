package net.meltarel.id.tools;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.util.Log;
import android.view.Window;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

public class Tools
{
    /**
     * One tag for every log line, so a single filter shows them all.
     */
    private static final String TAG = "VERIFY_ID_DEBUG_LOG";

    public static void log(String message)
    {
        Log.v(TAG, message);
    }

    /**
     * Window features must be requested before the activity sets its content view.
     */
    public static void titleBar(Activity activity)
    {
        // No activity?
        if (activity == null)
            return;

        // Hide the title bar
        activity.requestWindowFeature(Window.FEATURE_NO_TITLE);

        // Get the action bar and hide it
        if (!(activity instanceof AppCompatActivity))
            return;
        ActionBar actionBar = ((AppCompatActivity)activity).getSupportActionBar();
        // Activities without a support action bar stop here with only the title hidden.
        if (actionBar == null)
            return;
        actionBar.hide();
    }

    /**
     * Returns the app's versionName, or an empty string on any failure; never null.
     */
    public static String version(Activity activity)
    {
        // No activity?
        if (activity == null)
            return "";

        // Try to get the version
        try
        {
            // No package manager?
            PackageManager packageManager = activity.getPackageManager();
            if (packageManager == null)
                return "";

            // Get the version
            String version = packageManager.getPackageInfo(activity.getPackageName(), 0).versionName;
            if (version == null)
                return "";

            // Return the version
            return version;
        }
        catch (Exception ignored)
        {
        }

        // Use the default
        return "";
    }
}
