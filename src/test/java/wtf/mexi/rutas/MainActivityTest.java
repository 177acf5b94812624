/*
 * Checks what MainActivity does when it starts and when back is pressed. Robolectric resets the
 * application between tests, but within a test the "rutas" preferences survive relaunches, which
 * is how the once-a-day battery prompt is checked. The back() helper stands in for the WebView,
 * supplying the asynchronous answer to the recording question, and click() presses a dialog
 * button; both then drain the main looper so posted work runs before the asserts.
 */
package wtf.mexi.rutas;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.os.PowerManager;
import android.provider.Settings;

import com.getcapacitor.CapacitorWebView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;

public class MainActivityTest extends LaunchedAppTest {
  private final Application app = RuntimeEnvironment.getApplication();

  @Test
  public void startBringsUpTheBridgeWithThePlugin() {
    MainActivity activity = launch();
    assertTrue(activity.getBridge().getWebView() instanceof CapacitorWebView);
    assertEquals(RutasNative.class, activity.getBridge().getPlugin("RutasNative").getInstance().getClass());
  }

  @Test
  public void batteryExemptionIsAskedAtMostOnceADayAndOnlyWhenNotExempt() {
    SharedPreferences sp = app.getSharedPreferences("rutas", Context.MODE_PRIVATE);
    shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS); // its request is an activity too
    // With no stored timestamp and no exemption, the first launch should open the system exemption
    // screen for this package and record when it asked.
    Intent asked = shadowOf(launch()).getNextStartedActivity();
    assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, asked.getAction());
    assertEquals("package:wtf.mexi.rutas", asked.getDataString());
    assertNotEquals(0, sp.getLong("bateria_pedida_ts", 0));

    // A relaunch in the same test finds the stored timestamp and starts nothing.
    assertNull(shadowOf(launch()).getNextStartedActivity());

    // Clearing the preferences removes the timestamp, so in the next launch only the granted
    // exemption can explain why nothing starts; the timestamp is expected to be written even then.
    sp.edit().clear().commit();
    shadowOf(app.getSystemService(PowerManager.class)).setIgnoringBatteryOptimizations("wtf.mexi.rutas", true);
    assertNull(shadowOf(launch()).getNextStartedActivity());
    assertNotEquals(0, sp.getLong("bateria_pedida_ts", 0));
  }

  @Test
  public void notificationPermissionIsRequestedOnlyWhenNotGranted() {
    ShadowActivity.PermissionsRequest request = shadowOf(launch()).getLastRequestedPermission();
    assertEquals(7001, request.requestCode);
    assertEquals(Manifest.permission.POST_NOTIFICATIONS, request.requestedPermissions[0]);

    shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
    assertNull(shadowOf(launch()).getLastRequestedPermission());
  }

  /** Presses back and gives the WebView's answer to the recording question. */
  private static void back(MainActivity activity, String answer) {
    activity.getOnBackPressedDispatcher().onBackPressed();
    ShadowWebView webView = shadowOf(activity.getBridge().getWebView());
    // The !! turns a missing window.recEnCurso into false instead of undefined.
    assertEquals("!!(window.recEnCurso && window.recEnCurso())", webView.getLastEvaluatedJavascript());
    // WebView hands callbacks a JSON-encoded result, so the answers used here are the strings
    // "true", "false" and "null".
    webView.getLastEvaluatedJavascriptCallback().onReceiveValue(answer);
    shadowOf(Looper.getMainLooper()).idle();
  }

  private static void click(int button) {
    ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
    shadowOf(Looper.getMainLooper()).idle();
  }

  @Test
  public void backKeyWhileRecordingAsksBeforeLeaving() {
    MainActivity activity = launch();
    ShadowWebView webView = shadowOf(activity.getBridge().getWebView());
    webView.setCanGoBack(true);

    back(activity, "true");
    // A second press while the question is still open must not stack another dialog, so the shown
    // count stays at 1.
    back(activity, "true");
    assertEquals(1, ShadowDialog.getShownDialogs().size());
    assertTrue(ShadowDialog.getLatestDialog().isShowing());
    // Declining keeps the page where it is and leaves the activity neither finishing nor moved to
    // the back.
    click(DialogInterface.BUTTON_NEGATIVE);
    assertEquals(0, webView.getGoBackInvocations());
    assertFalse(activity.isFinishing() || shadowOf(activity).isTaskMovedToBack());

    // Once the dialog is dismissed, the next press asks again, so the count reaches 2.
    back(activity, "true");
    assertEquals(2, ShadowDialog.getShownDialogs().size());
    click(DialogInterface.BUTTON_POSITIVE);
    assertEquals(1, webView.getGoBackInvocations());
  }

  @Test
  public void backKeyWithoutRecordingGoesBackOrToTheBackground() {
    MainActivity activity = launch();
    ShadowWebView webView = shadowOf(activity.getBridge().getWebView());
    webView.setCanGoBack(true);
    back(activity, "false");
    assertEquals(1, webView.getGoBackInvocations());
    assertTrue(ShadowDialog.getShownDialogs().isEmpty());

    webView.setCanGoBack(false);
    // A "null" answer counts as not recording; with no history the task goes to the background
    // rather than the activity finishing.
    back(activity, "null");
    assertEquals(1, webView.getGoBackInvocations());
    assertTrue(shadowOf(activity).isTaskMovedToBack());
    assertFalse(activity.isFinishing());
  }
}
