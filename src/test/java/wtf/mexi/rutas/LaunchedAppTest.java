/*
 * Subclasses get a fake WebView package installed before every test, which must happen before
 * launch() so the activity's WebView finds a provider, and then use launch() to obtain a running
 * MainActivity.
 */
package wtf.mexi.rutas;

import android.content.pm.PackageInfo;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowWebView;

/** Launches MainActivity as Android does, with the WebView package that Robolectric lacks. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowServiceWorkerController.class)
public abstract class LaunchedAppTest {
  @Before
  public void webViewProvider() {
    PackageInfo webView = new PackageInfo();
    webView.packageName = "com.google.android.webview";
    webView.versionName = "130.0.0.0";
    ShadowWebView.setCurrentWebViewPackage(webView);
  }

  static MainActivity launch() {
    // setup() drives the activity through create, start, post-create, resume and visible in order.
    return Robolectric.buildActivity(MainActivity.class).setup().get();
  }
}
