/*
 * Hosts a web page in a WebView and connects it to native features. Commands from the page arrive
 * in handleClientCommand, and replies go back through JavaScript. Native events are wrapped as WM
 * messages and sent with JavaScript.post: lifecycle changes as "resume" or "pause", permission
 * outcomes as "permission", and NFC reading as "nfc". NFC reading needs the page to send an "nfc"
 * command named "listen" first, which stores the document number, birthday and expiry. A later NFC
 * intent starts NfcReadTask with those stored values and this activity as its INfcReadResult
 * listener.
 */
package net.meltarel.id;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Base64;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;

import net.meltarel.id.browser.IJavaScriptCommandsHandler;
import net.meltarel.id.browser.JavaScript;
import net.meltarel.id.browser.WM;
import net.meltarel.id.tools.INfcReadResult;
import net.meltarel.id.tools.IToolsPermission;
import net.meltarel.id.tools.NfcImage;
import net.meltarel.id.tools.NfcReadTask;
import net.meltarel.id.tools.NfcSys;
import net.meltarel.id.tools.Tools;
import net.meltarel.id.tools.ToolsPermission;
import net.meltarel.id.tools.ToolsStorage;

import org.jmrtd.lds.MRZInfo;

public class MainActivity extends AppCompatActivity
    implements IJavaScriptCommandsHandler, IToolsPermission, INfcReadResult
{
  /**
   * Page loaded at start. JavaScript keeps only the host part of it, "id.webapp.example", as the
   * domain that the asset loader and permission checks use.
   */
  private static final String URL = "https://id.webapp.example/webapp/index.html";

  private JavaScript _js;
  /**
   * Together with the two fields below, this is set only by the page's "nfc" "listen" command. It
   * stays "" until then and is passed unchanged into NfcReadTask.
   */
  private String _nfc_number = "";
  private String _nfc_birthday = "";
  private String _nfc_expiry = "";

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    // Both helpers are set up before the WebView exists, so they are ready before any page command
    // that uses them can arrive.
    ToolsStorage.init(this);
    ToolsPermission.init(this);
    super.onCreate(savedInstanceState);
    Tools.titleBar(this);
    // Must come before JavaScript is built, because its constructor looks up R.id.webview. Without
    // the layout that lookup gives null and nothing is loaded.
    setContentView(R.layout.activity_main);
  // open browser //
    _js = new JavaScript(
		    this,R.id.webview,
		    URL,
		    this);
  }

  @Override
  protected void onResume() {
    super.onResume();
    // The "resume" message goes out twice. postNow sends it straight over the current port, and
    // post queues it until the page sends "ready" again after the pause.
    WM wm = WM.getInstance("resume");
    _js.postNow(wm);
    _js.post(wm);
  }

  @Override
  protected void onPause() {
    super.onPause();
    WM wm = WM.getInstance("pause");
    // Posted while the page is still marked ready, so it goes out at once. After webNotReady,
    // later posts wait in the queue.
    _js.post(wm);
    _js.webNotReady();
  }

  @Override
  public void onRequestPermissionsResult(
		  int requestCode,@NonNull String[] permissions,
          @NonNull int[] grantResults) {
    super.onRequestPermissionsResult(requestCode,permissions,grantResults);
    ToolsPermission.resultPermission(
    		this,requestCode,permissions,grantResults);
  }

  /**
   * "granted" is 1 or 0 here. permissionExplain sends -1, and handleClientCommand sends -2 for NFC
   * turned off and -3 for no NFC hardware, all under the subject "permission".
   */
  public void permissionResult(String name, int code, boolean granted) {
    WM wm = WM.getInstance("permission");
    wm.string(null,"name",name);
    wm.integer(null,"code",code);
    wm.integer(null,"granted",(granted) ? 1 : 0);
    _js.post(wm);
  }

  public void permissionExplain(String name, int code) {
    WM wm = WM.getInstance("permission");
    wm.string(null,"name",name);
    wm.integer(null,"code",code);
    wm.integer(null,"granted",-1);
    _js.post(wm);
  }

  @Override
  public void onNewIntent(Intent intent) {
  // this comes in on the UI thread //
    super.onNewIntent(intent);
  // do stuff with nfc intent //
    if (!NfcSys.intent(intent)) { return; }
    // Step 0 tells the page a read has begun, before the task runs. Intents that NfcSys does not
    // accept return earlier with no message.
    WM wm = WM.getInstance("nfc");
    wm.integer(null,"step",0);
    _js.post(wm);
  // now read it //
    new NfcReadTask(
    		intent,
            _nfc_number,_nfc_birthday,_nfc_expiry,
            this).execute();
  }

  public void nfcProgress(int step) {
    WM wm = WM.getInstance("nfc");
    wm.integer(null,"step",step);
    _js.post(wm);
  }

  /**
   * The hex face data becomes bytes, is decoded through NfcImage using the cache dir, is
   * recompressed as JPEG at quality 80, and is sent as base64. A null bitmap or any exception ends
   * the call with no message to the page.
   */
  public void nfcPhoto(String face, String mime) {
    try {
      File cache = this.getCacheDir();
      byte[] array = NfcReadTask.fromHex(face);
      Bitmap out = NfcImage.decodeImage(
              cache,mime,
              new ByteArrayInputStream(array,0,array.length));
      if (out == null) { return; }
    // compress to JPEG //
      ByteArrayOutputStream fout = new ByteArrayOutputStream();
      out.compress(Bitmap.CompressFormat.JPEG,80,fout);
    // encode to base64 //
      String encoded = Base64.encodeToString(
              fout.toByteArray(),Base64.DEFAULT);
      // Base64.DEFAULT breaks its output into lines. Stripping "\n" leaves a single string for the
      // JSON value.
      encoded = encoded.replaceAll("\n","");
      out.recycle();
    // send data back to web //
      WM wm = WM.getInstance("nfc");
      wm.string(null,"photo",encoded);
      _js.post(wm);
    } catch(Exception ignored) {}
  }

  public void nfcSecurity(String dg1Hex, String dg2Hex, String sodHex) {
    WM wm = WM.getInstance("nfc");
    wm.string(null,"dg1",dg1Hex);
    wm.string(null,"dg2",dg2Hex);
    wm.string(null,"sod",sodHex);
    _js.post(wm);
  }

  /**
   * Names take '<' fillers out completely, not as spaces. For example, "ANNA<MARIA" becomes
   * "ANNAMARIA". The other fields are only trimmed.
   */
  public void nfcMrz(MRZInfo info) {
    String first = info.getSecondaryIdentifier();
    String last = info.getPrimaryIdentifier();
    first = first.replace("<","");
    last = last.replace("<","");
    String gender = info.getGender().toString().trim();
    String personal = info.getPersonalNumber().trim();
    String state = info.getIssuingState().trim();
    String national = info.getNationality().trim();
    Tools.log("GOT MRZ");
    WM wm = WM.getInstance("nfc");
    wm.string(null,"first",first);
    wm.string(null,"last",last);
    wm.string(null,"gender",gender);
    wm.string(null,"personal",personal);
    wm.string(null,"state",state);
    wm.string(null,"national",national);
    _js.post(wm);
  }

  /**
   * done is always 1, and error is 1 or 0. The log text goes with it as it is.
   */
  public void nfcDone(boolean error, String log) {
    WM wm = WM.getInstance("nfc");
    wm.integer(null,"done",1);
    wm.integer(null,"error",(error) ? 1 : 0);
    wm.string(null,"log",log);
    _js.post(wm);
  }

  @Override
  public void handleClientCommand(WM wm) {
    // Unknown subjects match no case and do nothing.
    if (wm == null) { return; }
    Tools.log("Got message from Web: " + wm);
    String subject = wm.subject();
    switch (subject) {
      case "back" -> this.moveTaskToBack(true);
      case "quit" -> this.finishAndRemoveTask();
      case "info" -> {
        // "info" and "localStorageGet" reply by adding a field to the received message. The reply
        // keeps its subject and fields and is sent with postNow, so it skips the ready queue.
        wm.string(null,"version",Tools.version(this));
        _js.postNow(wm);
      }
      // A missing name or value is stored as "".
      case "localStorageSet" ->
          ToolsStorage.set(
              wm.string("name",""),
              wm.string("value",""));
      case "localStorageGet" -> {
        String value = ToolsStorage.get(wm.string("name",""));
        wm.string(null,"value",value);
        _js.postNow(wm);
      }
      case "settings" -> {
        String name = wm.string("name","");
        if (name.equals("nfc")) {
          NfcSys.settings(this);
        }
      }
      case "nfc" -> {
        // Any name other than "listen", including a missing one, stops listening.
        if (wm.string("name","").equals("listen")) {
          _nfc_number = wm.string("number","");
          _nfc_birthday = wm.string("birthday","");
          _nfc_expiry = wm.string("expiry","");
          NfcSys.listen(this);
        } else {
          NfcSys.unlisten(this);
        }
      }
      case "permission" -> {
        String name = wm.string("name","");
        // Missing hardware (-3) is checked before NFC being off (-2). Any other name, or NFC that
        // is present and on, goes to a real permission request with the page's code, default 1.
        if (name.equals("nfc") && !NfcSys.exists(this)) {
          wm.integer(null,"granted",-3);
          _js.post(wm);
        } else if (name.equals("nfc") && !NfcSys.enabled(this)) {
          wm.integer(null,"granted",-2);
          _js.post(wm);
        } else {
          ToolsPermission.get(this,name,wm.integer("code",1));
        }
      }
      // Marks the page ready and flushes every message queued by post.
      case "ready" -> _js.webReady();
    }
  }

}
