/*
 * A message with a text subject and a JSON content object, serialized as
 * {"subject":…,"content":{…}} and parsed back from page text by getInstanceFromWeb. Getters read
 * top-level keys, or walk a path of names through nested objects. On a missing key, a wrong type
 * or a broken path they return the caller's default. Setters create the objects along a path
 * before storing the value.
 */
package net.meltarel.id.browser;

import androidx.annotation.NonNull;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class WM {
  private final String _subject;
  private final JSONObject _content;

  public static WM getInstance(@NonNull String subject) {
    return new WM(subject,null);
  }

  public static WM getInstance(@NonNull String subject, JSONObject content) {
    return new WM(subject,content);
  }

  public static WM getInstanceFromWeb(String msg) {
    if (msg == null) { return null; }
    JSONObject root;
    try {
      JSONTokener tokener = new JSONTokener(msg);
      // Text whose top value is not an object, such as an array, fails the cast. The catch then
      // returns null, as it does for bad JSON.
      root = (JSONObject) tokener.nextValue();
    } catch (Exception ignored) { return null; }
    if (root == null) { return null; }
    String subject = _string(root,"subject",null);
    if (subject == null) { return null; }
    JSONObject content = _json(root,"content");
    // Missing content, or content that is not an object, gives a message with empty content.
    if (content == null) { return getInstance(subject); }
    return getInstance(subject,content);
  }

////////////////////////////////////////////////////////////////////////////////
/// json helpers ///

  private static String _string(JSONObject obj, String name, String def) {
    if (obj == null) { return def; }
    try { return obj.getString(name); }
    catch (Exception ignored) { return def; }
  }

  private static int _integer(JSONObject obj, String name, int def) {
    if (obj == null) { return def; }
    try { return obj.getInt(name); }
    catch (Exception ignored) { return def; }
  }

  private static JSONObject _json(JSONObject obj, String name) {
    if (obj == null) { return null; }
    try { return obj.getJSONObject(name); }
    catch (Exception ignored) { return null; }
  }

////////////////////////////////////////////////////////////////////////////////

  private WM(String subject, JSONObject content) {
    if (subject == null) { subject = ""; }
    // A null or empty subject becomes "nop", so subject() never returns null.
    _subject = (subject.length() == 0) ? "nop" : subject;
    _content = (content == null) ? new JSONObject() : content;
  }

  public String subject() {
    return _subject;
  }

  /**
   * The last name is the key and the ones before it are the path. For example, {"a","b"} reads
   * content.a.b. If "a" is missing, last becomes null and def is returned.
   */
  public String string(String[] names, String def) {
    if (names == null) { return def; }
    if (names.length == 0) { return def; }
    JSONObject last = _content;
    for (int i = 0; i < names.length - 1; i++) {
      last = _json(last,names[i]);
    }
    return _string(last,names[names.length - 1],def);
  }

  public String string(String name, String def) {
    if (name == null) { return def; }
    return _string(_content,name,def);
  }

  /**
   * Each path name that is missing or not an object is replaced by an empty object. For example,
   * names {"a"} with name "x" stores content.a.x, even if "a" held a number before.
   */
  public void string(String[] names, String name, String val) {
    if (name == null) { return; }
    if (names == null) { names = new String[0]; }
    JSONObject last = _content;
    for (int i = 0; i < names.length; i++) {
      if (_json(last,names[i]) == null) {
        try { last.put(names[i],new JSONObject()); }
        catch (Exception ignored) {}
      }
      last = _json(last,names[i]);
    }
    if (last == null) { return; }
    try { last.put(name,val); }
    catch (Exception ignored) {}
  }

  public int integer(String name, int def) {
    if (name == null) { return def; }
    return _integer(_content,name,def);
  }

  public int integer(String[] names, int def) {
    if (names == null) { return def; }
    if (names.length == 0) { return def; }
    JSONObject last = _content;
    for (int i = 0; i < names.length - 1; i++) {
      last = _json(last,names[i]);
    }
    return _integer(last,names[names.length - 1],def);
  }

  public void integer(String[] names, String name, int val) {
    if (name == null) { return; }
    if (names == null) { names = new String[0]; }
    JSONObject last = _content;
    for (int i = 0; i < names.length; i++) {
      if (_json(last,names[i]) == null) {
        try { last.put(names[i],new JSONObject()); }
        catch (Exception ignored) {}
      }
      last = _json(last,names[i]);
    }
    if (last == null) { return; }
    try { last.put(name,val); }
    catch (Exception ignored) {}
  }

  @NonNull
  @Override
  public String toString() {
    JSONObject root = new JSONObject();
    try {
      root.put("subject",_subject);
      root.put("content",_content);
    } catch (JSONException ignored) { return "{}"; }
    return root.toString();
  }

}
