/*
 * Exercises each RutasNative method through Capacitor's real entry point: a JSON message posted to
 * the "androidBridge" interface, with the result read back from the JavaScript the bridge
 * evaluates. Setup grants notification permission and the battery exemption before launching, so
 * startup starts no activity and requests no permission; this leaves getNextStartedActivity free
 * to show only what abrirAjustes opens. call() numbers each request and polls until the matching
 * answer appears, so tests can chain several calls in order. Notification, channel, vibrator,
 * location, battery and package-manager state is all set and inspected through Robolectric
 * shadows.
 */
package wtf.mexi.rutas;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.location.LocationManager;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Looper;
import android.os.PowerManager;
import android.os.Vibrator;
import android.provider.Settings;

import com.getcapacitor.MessageHandler;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWebView;

/** Calls the plug-in as the web layer does: a message to the bridge, the answer back through the WebView. */
public class RutasNativeTest extends LaunchedAppTest {
  private final Application app = RuntimeEnvironment.getApplication();
  private final NotificationManager nm = app.getSystemService(NotificationManager.class);
  private MainActivity activity;
  /**
   * Counts calls within one test, so each request gets a fresh callbackId and an answer left over
   * from an earlier call is never taken as the current one.
   */
  private int calls;

  @Before
  public void launchAnsweredApp() {
    shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
    // Without this grant and exemption, launch() would start the exemption screen and ask for the
    // permission, and abrirAjustes tests would read that intent first.
    shadowOf(app.getSystemService(PowerManager.class)).setIgnoringBatteryOptimizations(app.getPackageName(), true);
    activity = launch();
  }

  private JSONObject call(String method, String options) throws Exception {
    // Produces "cb1", "cb2" and so on.
    String id = "cb" + ++calls;
    ShadowWebView webView = shadowOf(activity.getBridge().getWebView());
    ((MessageHandler) webView.getJavascriptInterface("androidBridge")).postMessage("{\"type\":\"message\",\"callbackId\":\""
        + id + "\",\"pluginId\":\"RutasNative\",\"methodName\":\"" + method + "\",\"options\":" + options + "}");
    // The answer can arrive after other threads finish, so the loop drains the main looper and
    // sleeps 10 ms, up to 500 times (about five seconds), before failing.
    for (int i = 0; i < 500; i++) {
      shadowOf(Looper.getMainLooper()).idle();
      String js = webView.getLastEvaluatedJavascript();
      // Only the latest evaluated script is inspected, and it must carry this call's callbackId.
      if (js != null && js.startsWith("window.Capacitor.fromNative(") && js.contains("\"callbackId\":\"" + id + "\"")) {
        // Keeps what lies between the first "(" and the last ")", e.g.
        // window.Capacitor.fromNative({"callbackId":"cb1","success":true}) yields the JSON object
        // with success and, where sent, data.
        return new JSONObject(js.substring(js.indexOf('(') + 1, js.lastIndexOf(')')));
      }
      Thread.sleep(10);
    }
    throw new AssertionError(method + " got no answer");
  }

  @Test
  public void notificaPostsTheSilentOngoingNotification() throws Exception {
    assertTrue(call("notifica", "{\"texto\":\"3,2 km\"}").getBoolean("success"));
    Notification n = shadowOf(nm).getNotification(28351);
    assertEquals("rutas-estado", n.getChannelId());
    assertEquals("Grabando tu recorrido", n.extras.getString(Notification.EXTRA_TITLE));
    assertEquals("3,2 km", n.extras.getString(Notification.EXTRA_TEXT));
    // The ongoing flag keeps the recording notification from being swiped away.
    assertTrue((n.flags & Notification.FLAG_ONGOING_EVENT) != 0);
    Intent tap = shadowOf(n.contentIntent).getSavedIntent();
    assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());
    NotificationChannel channel = nm.getNotificationChannel("rutas-estado");
    assertEquals(NotificationManager.IMPORTANCE_LOW, channel.getImportance());
    // A null sound on a low-importance channel keeps the status updates silent.
    assertNull(channel.getSound());

    // A second call reuses the same notification id, so the new title replaces the old one rather
    // than adding a notification.
    call("notifica", "{\"titulo\":\"Ruta al Ajusco\",\"texto\":\"\"}");
    assertEquals("Ruta al Ajusco", shadowOf(nm).getNotification(28351).extras.getString(Notification.EXTRA_TITLE));
  }

  @Test
  public void alarmaSoundsAndVibratesBesideTheRecordingNotification() throws Exception {
    // The recording notification is posted first so that the alarm is shown to sit beside it
    // instead of replacing it.
    call("notifica", "{}");
    assertTrue(call("alarma", "{}").getBoolean("success"));
    Notification n = shadowOf(nm).getNotification(28352);
    assertEquals("rutas-alarma-2", n.getChannelId());
    assertEquals("⚠️ Sin GPS", n.extras.getString(Notification.EXTRA_TITLE));
    assertEquals("La grabación no recibe puntos", n.extras.getString(Notification.EXTRA_TEXT));
    // Android patterns alternate off and on durations in milliseconds: start at once, buzz 400,
    // pause 150, buzz 400, pause 150, buzz 700.
    long[] pattern = {0, 400, 150, 400, 150, 700};
    NotificationChannel channel = nm.getNotificationChannel("rutas-alarma-2");
    assertEquals(NotificationManager.IMPORTANCE_HIGH, channel.getImportance());
    assertArrayEquals(pattern, channel.getVibrationPattern());
    assertEquals(Settings.System.DEFAULT_ALARM_ALERT_URI, channel.getSound());
    // The vibrator gets the same pattern directly, not only through the channel.
    assertArrayEquals(pattern, shadowOf(app.getSystemService(Vibrator.class)).getPattern());
    assertEquals(2, shadowOf(nm).size());
  }

  @Test
  public void cancelaClearsBothNotifications() throws Exception {
    call("notifica", "{}");
    call("alarma", "{}");
    assertTrue(call("cancela", "{}").getBoolean("success"));
    assertEquals(0, shadowOf(nm).size());
  }

  @Test
  public void estadoReportsTheDeviceState() throws Exception {
    shadowOf(app.getSystemService(PowerManager.class)).setIsPowerSaveMode(true);
    LocationManager lm = app.getSystemService(LocationManager.class);
    shadowOf(lm).setLocationEnabled(true);
    shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
    shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
    shadowOf(nm).setNotificationsEnabled(false);
    Settings.Global.putInt(app.getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 1);
    shadowOf(app.getSystemService(BatteryManager.class)).setIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY, 57);

    JSONObject o = call("estado", "{}").getJSONObject("data");
    // Exactly 11 keys are expected, so adding or removing a field in the result breaks this check.
    assertEquals(11, o.length());
    assertEquals(Build.VERSION.SDK_INT, o.getInt("sdk"));
    assertEquals(Build.MANUFACTURER + " " + Build.MODEL, o.getString("modelo"));
    assertTrue(o.getBoolean("exencionBateria"));
    assertTrue(o.getBoolean("ahorroEnergia"));
    assertTrue(o.getBoolean("ubicacionSistema"));
    assertFalse(o.getBoolean("gpsProveedor"));
    assertTrue(o.getBoolean("permisoFina"));
    // Only fine location was granted above, so background location must read false.
    assertFalse(o.getBoolean("permisoSegundoPlano"));
    assertFalse(o.getBoolean("notificaciones"));
    assertTrue(o.getBoolean("modoAvion"));
    // The 57 comes from the battery capacity property set above.
    assertEquals(57, o.getInt("bateria"));
  }

  private Intent opened(String options) throws Exception {
    assertTrue(call("abrirAjustes", options).getBoolean("success"));
    Intent it = shadowOf(activity).getNextStartedActivity();
    // The plugin starts screens from a non-activity context, so each intent must carry
    // FLAG_ACTIVITY_NEW_TASK.
    assertTrue((it.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    return it;
  }

  @Test
  public void abrirAjustesOpensTheNamedScreenOrTheAppDetails() throws Exception {
    Intent bateria = opened("{\"cual\":\"bateria\"}");
    assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, bateria.getAction());
    assertEquals("package:wtf.mexi.rutas", bateria.getDataString());
    assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, opened("{\"cual\":\"ubicacion\"}").getAction());
    Intent notificaciones = opened("{\"cual\":\"notificaciones\"}");
    assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, notificaciones.getAction());
    assertEquals("wtf.mexi.rutas", notificaciones.getStringExtra(Settings.EXTRA_APP_PACKAGE));
    assertEquals(Settings.ACTION_AIRPLANE_MODE_SETTINGS, opened("{\"cual\":\"avion\"}").getAction());
    // An unknown name such as "gps" and a missing "cual" both fall back to this app's details
    // screen.
    for (String options : new String[] {"{\"cual\":\"gps\"}", "{}"}) {
      Intent detalles = opened(options);
      assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, detalles.getAction());
      assertEquals("package:wtf.mexi.rutas", detalles.getDataString());
    }
  }

  @Test
  public void abrirAjustesFallsBackToTheAppDetailsAndRejectsWhenThatFailsToo() throws Exception {
    shadowOf(app).checkActivities(true); // only screens that some activity handles can start
    // No activity resolves the airplane screen or the details fallback, so the call reports
    // failure.
    assertFalse(call("abrirAjustes", "{\"cual\":\"avion\"}").getBoolean("success"));

    ResolveInfo ficha = new ResolveInfo();
    ficha.activityInfo = new ActivityInfo();
    ficha.activityInfo.packageName = "com.android.settings";
    ficha.activityInfo.name = "InstalledAppDetails";
    // A resolver registered for the details intent with this exact package URI lets the fallback
    // start while the airplane screen still cannot.
    shadowOf(app.getPackageManager()).addResolveInfoForIntent(
        new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, android.net.Uri.parse("package:wtf.mexi.rutas")), ficha);
    assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, opened("{\"cual\":\"avion\"}").getAction());
  }
}
