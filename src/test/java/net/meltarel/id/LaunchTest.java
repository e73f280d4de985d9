/*
 * Starts MainActivity under Robolectric and checks its state right after launch: a visible
 * WebView, a hidden action bar, and the app's index page as the WebView's last loaded URL.
 */
package net.meltarel.id;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

  @Test
  public void launchShowsThePage() {
    // setup() takes the activity through create, start and resume, so the checks below see the
    // fully launched state.
    MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    WebView wv = activity.findViewById(R.id.webview);
    assertEquals(View.VISIBLE, wv.getVisibility());
    assertFalse(activity.getSupportActionBar().isShowing());
    assertEquals("https://id.webapp.example/webapp/index.html", shadowOf(wv).getLastLoadedUrl());
  }
}
