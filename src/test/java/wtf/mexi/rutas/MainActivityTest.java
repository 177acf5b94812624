package wtf.mexi.rutas;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.pm.PackageInfo;
import android.webkit.WebView;

import com.getcapacitor.CapacitorWebView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowServiceWorkerController.class)
public class MainActivityTest {
  @Before
  public void webViewProvider() {
    PackageInfo webView = new PackageInfo();
    webView.packageName = "com.google.android.webview";
    webView.versionName = "130.0.0.0";
    ShadowWebView.setCurrentWebViewPackage(webView);
  }

  @Test
  public void startBringsUpTheBridgeWithThePlugin() {
    MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    WebView webView = activity.getBridge().getWebView();
    assertTrue(webView instanceof CapacitorWebView);
    assertNotNull(activity.getBridge().getPlugin("RutasNative"));
    assertEquals(RutasNative.class, activity.getBridge().getPlugin("RutasNative").getInstance().getClass());
  }
}
