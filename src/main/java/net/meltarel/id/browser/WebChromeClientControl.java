package net.meltarel.id.browser;

import android.app.Activity;
import android.os.Build;
import android.webkit.ConsoleMessage;
import android.webkit.PermissionRequest;
import android.webkit.WebChromeClient;

import androidx.annotation.RequiresApi;

import net.meltarel.id.tools.Tools;

public class WebChromeClientControl extends WebChromeClient {
  private final Activity _activity;

  public WebChromeClientControl(Activity activity) {
    super();
    _activity = activity;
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
    _activity.runOnUiThread(
        () -> request.grant(request.getResources()));
  }

}
