/*
 * The contract for receiving each message parsed from the page. WebViewClientControl calls it on
 * the UI thread.
 */
package net.meltarel.id.browser;

public interface IJavaScriptCommandsHandler {
  void handleClientCommand(WM wm);
}
