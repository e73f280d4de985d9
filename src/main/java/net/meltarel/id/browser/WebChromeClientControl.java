/*
 * Handles page-level browser callbacks: console output goes to the app log, and page requests for
 * resources like media devices are answered according to where the request came from. Grant and
 * deny are both done through the activity's UI thread.
 */
package net.meltarel.id.browser;

import android.app.Activity;
import android.net.Uri;
import android.os.Build;
import android.webkit.ConsoleMessage;
import android.webkit.PermissionRequest;
import android.webkit.WebChromeClient;

import androidx.annotation.RequiresApi;

import net.meltarel.id.tools.Tools;

public class WebChromeClientControl extends WebChromeClient {
  private final Activity _activity;
  private final String _local;

  public WebChromeClientControl(Activity activity, String local) {
    super();
    _activity = activity;
    _local = local;
  }

  @Override
  public boolean onConsoleMessage(ConsoleMessage msg) {
    if (msg != null) {
      Tools.log("WEB CONSOLE: " + msg.message());
    }
    return super.onConsoleMessage(msg);
  }

  @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
  @Override
  public void onPermissionRequest(PermissionRequest request) {
  // only the bundled page, served from the local domain, gets what it asks //
    Uri origin = request.getOrigin();
    if (!"https".equals(origin.getScheme()) || !_local.equals(origin.getHost())) {
      _activity.runOnUiThread(request::deny);
      return;
    }
    _activity.runOnUiThread(
        () -> request.grant(request.getResources()));
  }

}
