/*
 * Plays the web page's end of the message bridge in tests. It launches MainActivity, fires
 * onPageFinished so the activity creates its message channel, and keeps the page's port. Messages
 * are JSON objects with a subject and a content; replies are read from the port's received list.
 */
package net.meltarel.id;

import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebMessage;
import android.webkit.WebView;

import java.util.List;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboWebMessagePort;

/** The page's side of the bridge: starts MainActivity and takes the port it hands the page. */
class Page {
  final ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
  final MainActivity activity = controller.get();
  final WebView webView = activity.findViewById(R.id.webview);
  final RoboWebMessagePort port;

  Page() {
    // Calling onPageFinished by hand makes the activity create its channel, as if the app's page
    // had just loaded.
    shadowOf(webView).getWebViewClient().onPageFinished(webView, "https://id.webapp.example/webapp/index.html");
    // Of the first channel created, element 1 is the port given to the page; posting on it reaches
    // the activity.
    port = shadowOf(webView).getCreatedPorts().get(0)[1];
  }

  void send(String subject, String content) {
    // content goes in unquoted, so callers must pass valid JSON text such as {} or an object.
    port.postMessage(new WebMessage("{\"subject\":\"" + subject + "\",\"content\":" + content + "}"));
  }

  List<String> received() {
    return port.getReceivedMessages();
  }

  JSONObject last() throws Exception {
    return new JSONObject(received().get(received().size() - 1));
  }

  JSONObject lastContent() throws Exception {
    return last().getJSONObject("content");
  }
}
