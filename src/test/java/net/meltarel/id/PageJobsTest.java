/*
 * Tests the jobs of the page bridge apart from NFC. These are queueing until ready, app info,
 * key-value storage, camera permission answers, opening settings, and back and quit. They also
 * cover how the WebView clients serve pages, grant permissions and log the console. Each test
 * posts JSON messages with a subject and content to the activity's port through Page, then reads
 * the JSON answers back.
 */
package net.meltarel.id;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.Settings;
import android.webkit.ConsoleMessage;
import android.webkit.PermissionRequest;
import android.webkit.WebChromeClient;
import android.webkit.WebMessage;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class PageJobsTest {

  @Test
  public void bridgeQueuesUntilReady() throws Exception {
    // new Page() never sends ready, so nothing has been posted yet although the activity is
    // already resumed.
    Page page = new Page();
    assertTrue(page.received().isEmpty());
    page.send("ready", "{}");
    // Ready releases the resume message held back since launch.
    assertEquals("resume", page.last().getString("subject"));
    page.controller.pause();
    assertEquals("pause", page.last().getString("subject"));
    page.controller.resume(); // one at once, one queued
    assertEquals(3, page.received().size());
    // A JSON array, a bare string and an object with no subject each get no answer, and none of
    // them counts as ready.
    page.port.postMessage(new WebMessage("[\"ready\"]"));
    page.port.postMessage(new WebMessage("ready"));
    page.port.postMessage(new WebMessage("{\"content\":{}}"));
    assertEquals(3, page.received().size());
    // Only a well-formed ready releases the message held back at resume, which arrives as a second
    // resume.
    page.send("ready", "{}");
    assertEquals(4, page.received().size());
    assertEquals("resume", page.last().getString("subject"));
  }

  @Test
  public void infoAnswersVersionName() throws Exception {
    Page page = new Page();
    // The answer comes back under the same subject, info.
    page.send("info", "{}");
    assertEquals("info", page.last().getString("subject"));
    assertEquals("1.0", page.lastContent().getString("version"));
  }

  @Test
  public void localStorageKeepsValues() throws Exception {
    Page page = new Page();
    // Set then get under one name returns the stored value.
    page.send("localStorageSet", "{\"name\":\"number\",\"value\":\"X12345678\"}");
    page.send("localStorageGet", "{\"name\":\"number\"}");
    assertEquals("X12345678", page.lastContent().getString("value"));
    // A name never set gives content with no value key.
    page.send("localStorageGet", "{\"name\":\"never\"}");
    assertFalse(page.lastContent().has("value"));
    // Storing the text null reads back as no value, the same as a name never set.
    page.send("localStorageSet", "{\"name\":\"number\",\"value\":\"null\"}");
    page.send("localStorageGet", "{\"name\":\"number\"}");
    assertFalse(page.lastContent().has("value"));
  }

  @Test
  public void cameraPermissionAnswers() throws Exception {
    Page page = new Page();
    page.send("ready", "{}");
    // Without the permission, the request goes to the system with the page's code 5 as its request
    // code, and the answer only comes from onRequestPermissionsResult.
    page.send("permission", "{\"name\":\"camera\",\"code\":5}");
    PermissionsRequest request = shadowOf(page.activity).getLastRequestedPermission();
    assertEquals(5, request.requestCode);
    assertArrayEquals(new String[]{Manifest.permission.CAMERA}, request.requestedPermissions);
    String[] camera = {Manifest.permission.CAMERA};
    // Results map to granted 1 for granted, 0 for denied, and -1 for denied while the system would
    // show a rationale.
    page.activity.onRequestPermissionsResult(5, camera, new int[]{PackageManager.PERMISSION_GRANTED});
    JSONObject answer = page.lastContent();
    assertEquals("camera", answer.getString("name"));
    assertEquals(5, answer.getInt("code"));
    assertEquals(1, answer.getInt("granted"));
    page.activity.onRequestPermissionsResult(5, camera, new int[]{PackageManager.PERMISSION_DENIED});
    assertEquals(0, page.lastContent().getInt("granted"));
    shadowOf(page.activity.getPackageManager())
        .setShouldShowRequestPermissionRationale(Manifest.permission.CAMERA, true);
    page.activity.onRequestPermissionsResult(5, camera, new int[]{PackageManager.PERMISSION_DENIED});
    assertEquals(-1, page.lastContent().getInt("granted"));
    // granted already: answered at once, nothing asked
    shadowOf(page.activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
    page.send("permission", "{\"name\":\"camera\",\"code\":6}");
    assertEquals(6, page.lastContent().getInt("code"));
    assertEquals(1, page.lastContent().getInt("granted"));
    // The last system request still carries code 5, so code 6 never went to the system.
    assertEquals(5, shadowOf(page.activity).getLastRequestedPermission().requestCode);
  }

  @Test
  public void settingsOpensNfcSettings() {
    Page page = new Page();
    // Settings with the name nfc starts an activity for the NFC settings action.
    page.send("settings", "{\"name\":\"nfc\"}");
    assertEquals(Settings.ACTION_NFC_SETTINGS, shadowOf(page.activity).getNextStartedActivity().getAction());
  }

  @Test
  public void backAndQuit() {
    Page page = new Page();
    page.send("back", "{}");
    // Back moves the task behind others without finishing the activity; only quit finishes it.
    assertTrue(shadowOf(page.activity).isTaskMovedToBack());
    assertFalse(page.activity.isFinishing());
    page.send("quit", "{}");
    assertTrue(page.activity.isFinishing());
  }

  @Test
  public void pageRequestsAreServedGrantedAndLogged() throws Exception {
    Page page = new Page();
    Uri url = Uri.parse("https://id.webapp.example/webapp/index.html");
    // Page requests are answered from the app's assets: the main-frame request for index.html
    // returns text/html with the same bytes as src/main/assets/webapp/index.html.
    WebResourceResponse response = shadowOf(page.webView).getWebViewClient()
        .shouldInterceptRequest(page.webView, new WebResourceRequest() {
          public Uri getUrl() { return url; }
          public boolean isForMainFrame() { return true; }
          public boolean isRedirect() { return false; }
          public boolean hasGesture() { return false; }
          public String getMethod() { return "GET"; }
          public Map<String, String> getRequestHeaders() { return Map.of(); }
        });
    assertEquals("text/html", response.getMimeType());
    assertArrayEquals(Files.readAllBytes(Paths.get("src/main/assets/webapp/index.html")),
        response.getData().readAllBytes());

    // A one-slot array lets the anonymous PermissionRequest record which resource was granted, or
    // that it was denied.
    String[] answer = new String[1];
    WebChromeClient chrome = shadowOf(page.webView).getWebChromeClient();
    // From the app's own origin, the video capture resource is granted.
    chrome.onPermissionRequest(permissionRequest(Uri.parse("https://id.webapp.example/"), answer));
    assertEquals(PermissionRequest.RESOURCE_VIDEO_CAPTURE, answer[0]);
    // a page from anywhere else gets nothing
    chrome.onPermissionRequest(permissionRequest(Uri.parse("https://elsewhere.example/"), answer));
    assertEquals("denied", answer[0]);

    // Console messages from the page are logged under the tag VERIFY_ID_DEBUG_LOG with a WEB
    // CONSOLE prefix.
    shadowOf(page.webView).getWebChromeClient().onConsoleMessage(
        new ConsoleMessage("page says hello", "index.html", 1, ConsoleMessage.MessageLevel.LOG));
    assertTrue(ShadowLog.getLogsForTag("VERIFY_ID_DEBUG_LOG").stream()
        .anyMatch(line -> line.msg.equals("WEB CONSOLE: page says hello")));
  }

  /**
   * Builds a request for video capture from the given origin; grant stores the first granted
   * resource in answer[0], and deny stores denied there.
   */
  private static PermissionRequest permissionRequest(Uri origin, String[] answer) {
    return new PermissionRequest() {
      public Uri getOrigin() { return origin; }
      public String[] getResources() { return new String[]{RESOURCE_VIDEO_CAPTURE}; }
      public void grant(String[] resources) { answer[0] = resources[0]; }
      public void deny() { answer[0] = "denied"; }
    };
  }
}
