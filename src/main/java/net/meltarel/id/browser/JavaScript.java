/*
 * Sets up the WebView and its clients, loads the page, and sends messages to it. post holds
 * messages in a queue until webReady is called, then sends the whole queue in order. webNotReady
 * makes post queue again. postNow skips the queue and goes straight to the client's port.
 */
package net.meltarel.id.browser;

import android.app.Activity;
import android.webkit.WebSettings;
import android.webkit.WebView;

import java.util.Vector;

import net.meltarel.id.tools.Tools;

public class JavaScript {
  private WebViewClientControl _wvc;
  private boolean _web_ready;
  private final Vector<WM> _wait_for_ready;

  public JavaScript(
      Activity activity,
      int id, String url,
      IJavaScriptCommandsHandler handler) {
    _web_ready = false;
    _wait_for_ready = new Vector<>();
    String domain = url.replaceAll("http(s|)://","");
    domain = domain.replaceAll("/.*","");
    WebView wv = activity.findViewById(id);
    // With no view, the constructor returns before any client is set or any page is loaded.
    if (wv == null) { return; }
    wv.setWebChromeClient(new WebChromeClientControl(activity,domain));
    _wvc = new WebViewClientControl(activity,handler,domain);
    wv.setWebViewClient(_wvc);
    WebSettings set = wv.getSettings();
    set.setCacheMode(WebSettings.LOAD_NO_CACHE);
    set.setJavaScriptEnabled(true);
    set.setDomStorageEnabled(true);
    set.setMediaPlaybackRequiresUserGesture(false);
    set.setAllowContentAccess(true);
    set.setAllowFileAccess(true);
    set.setAllowUniversalAccessFromFileURLs(false);
    set.setAllowFileAccessFromFileURLs(false);
    set.setUserAgentString("Chrome");
    wv.loadUrl(url);
  }

  public void webReady() {
    _web_ready = true;
    post(null);
  }

  public void webNotReady() {
    _web_ready = false;
  }

  public void postNow(WM msg) {
    if (msg == null) { return; }
    Tools.log("Send now message to Web: " + msg);
    _wvc.postMessage(msg);
  }

  public void post(WM msg) {
  // add to list //
    if (msg != null) { _wait_for_ready.add(msg); }
  // ready to send? //
    if (!_web_ready) { return; }
  // send all //
    while (_wait_for_ready.size() > 0) {
      // Taking items from the head keeps the order in which they were posted.
      WM queued = _wait_for_ready.remove(0);
      if (queued == null) { continue; }
      Tools.log("Send message to Web: " + queued);
      _wvc.postMessage(queued);
    }
  }

}
