/*
 * Serves the page from app assets under the local domain and sets up a message channel each time a
 * page finishes loading. Incoming port messages are parsed into WM and given to the handler on the
 * UI thread. postMessage sends outgoing messages over the most recent port.
 */
package net.meltarel.id.browser;

import android.app.Activity;
import android.net.Uri;
import android.webkit.WebMessage;
import android.webkit.WebMessagePort;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;
import androidx.webkit.WebViewAssetLoader;

import java.text.SimpleDateFormat;
import java.util.Locale;

@RequiresApi(23)
public class WebViewClientControl extends WebViewClient {
  private final Activity _activity;
  private final WebViewAssetLoader _assets;
  private final IJavaScriptCommandsHandler _handler;
  private final Uri _origin;
  WebMessagePort _port;

  public WebViewClientControl(
      Activity activity,
      IJavaScriptCommandsHandler handler,
      String local) {
    super();
    _port = null;
    _activity = activity;
    _handler = handler;
    // Used as the target origin when the port is handed over. Only a page at https plus the local
    // domain receives it.
    _origin = Uri.parse("https://" + local);
  // asset loader //
    _assets = new WebViewAssetLoader.Builder()
        .setDomain(local)
        .addPathHandler("/",new
            WebViewAssetLoader.AssetsPathHandler(activity))
        .build();
  }

  @Nullable
  @Override
  public WebResourceResponse shouldInterceptRequest(
      WebView view, WebResourceRequest req) {
    if (req == null) { return null; }
    // The loader gives null for URLs outside its domain, which leaves those requests to the
    // WebView.
    return _assets.shouldInterceptRequest(req.getUrl());
  }

  static final SimpleDateFormat formatter =
      new SimpleDateFormat(
          "E, dd MMM yyyy kk:mm:ss",
          Locale.US);

  @Override
  public void onPageFinished(WebView view, String url) {
    super.onPageFinished(view,url);
    // chans[0] stays on the native side for sending and receiving. chans[1] goes to the page
    // inside a "com_port" message, and the page must take it from there to talk.
    WebMessagePort chans[] = view.createWebMessageChannel();
    chans[0].setWebMessageCallback(new WebMessagePort.WebMessageCallback(){
      @Override
      public void onMessage(
          WebMessagePort port, WebMessage msg) {
        super.onMessage(port,msg);
        if (msg == null) { return; }
      // parse data into message object //
        WM wm = WM.getInstanceFromWeb(msg.getData());
        if (wm == null) { return; }
      // call event for user //
        _activity.runOnUiThread(() -> _handler.handleClientCommand(wm));
      }
    });
  // save port for use in postMessage(); the last page's port is done //
    if (_port != null) { _port.close(); }
    _port = chans[0];
  // send message port to the page //
    WebMessagePort[] ports = new WebMessagePort[1];
    ports[0] = chans[1];
    view.postWebMessage(
        new WebMessage("com_port",ports),
        _origin);
  }

  public boolean postMessage(WM msg) {
    // Gives false until the first page has finished loading. A null message counts as sent, with
    // nothing actually sent.
    if (_port == null) { return false; }
    if (msg == null) { return true; }
    _port.postMessage(new WebMessage(msg.toString()));
    return true;
  }

}
