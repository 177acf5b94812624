/*
 * Capacitor plugin that gives the web layer native tools for a route recording: a silent
 * persistent "still recording" notification, a loud alarm notification with a backup vibration,
 * cancelling both, a diagnostic snapshot of device conditions, and shortcuts to system settings.
 * notifica and alarma call canales() on every use, so the channels exist before any notification
 * is posted and no setup order is needed. Both notifications share the tap action from abrirApp(),
 * and fixed IDs let repeated calls replace the notification already shown instead of stacking new
 * ones.
 */
package wtf.mexi.rutas;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.media.AudioAttributes;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Build;
import android.os.PowerManager;
import android.os.VibrationEffect;
import android.os.Vibrator;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

/**
 * Notificaciones nativas de Rutas.
 * Canal "estado": fijo, sin sonido (aviso de que sigue grabando).
 * Canal "alarma": vibración + sonido, para cuando la grabación se queda sin GPS.
 */
@CapacitorPlugin(name = "RutasNative")
public class RutasNative extends Plugin {

  /**
   * Channel IDs matter beyond naming: once a channel exists, createNotificationChannel does not
   * change its sound or vibration, so new settings for a channel only take effect under a new ID.
   */
  static final String CH_ESTADO = "rutas-estado";
  static final String CH_ALARMA = "rutas-alarma-2";
  /**
   * Fixed notification IDs, so notify() with the same ID replaces the notification on screen and
   * cancela can remove each one by ID.
   */
  static final int ID_FGS = 28351;   // notificación fija de grabación
  static final int ID_ALARMA = 28352;

  /**
   * Safe to call on every notification, because creating a channel whose ID already exists does
   * not duplicate it. It returns early below Android 8, which has no channels.
   */
  private void canales() {
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
    NotificationManager nm = (NotificationManager) getContext().getSystemService(Context.NOTIFICATION_SERVICE);
    if (nm == null) return;
    // fijo: canal mudo
    NotificationChannel estado = new NotificationChannel(CH_ESTADO, "Grabación en curso", NotificationManager.IMPORTANCE_LOW);
    estado.setSound(null, null);
    estado.enableVibration(false);
    estado.setShowBadge(false);
    nm.createNotificationChannel(estado);
    // alarma: vibración + sonido de alarma del sistema
    NotificationChannel alarma = new NotificationChannel(CH_ALARMA, "Alarmas de grabación", NotificationManager.IMPORTANCE_HIGH);
    alarma.enableVibration(true);
    // Vibration pattern in milliseconds: 0 wait, 400 on, 150 off, 400 on, 150 off, 700 on, 1800 ms
    // in all. The same pattern is used in alarma() and vibrar().
    alarma.setVibrationPattern(new long[]{0, 400, 150, 400, 150, 700});
    alarma.setSound(
        android.provider.Settings.System.DEFAULT_ALARM_ALERT_URI,
        new AudioAttributes.Builder()
            .setUsage(AudioAttributes.USAGE_ALARM)
            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
            .build());
    alarma.setDescription("Suena cuando la grabación se queda sin GPS");
    nm.createNotificationChannel(alarma);
  }

  // Al tocar la notificación, abrir la app.
  private PendingIntent abrirApp() {
    Context ctx = getContext();
    // This is null when the package has no launcher activity. abrirApp then returns null and the
    // notification has no tap action.
    Intent it = ctx.getPackageManager().getLaunchIntentForPackage(ctx.getPackageName());
    if (it == null) return null;
    // SINGLE_TOP with CLEAR_TOP brings back the running activity instead of stacking a new copy on
    // top of it.
    it.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
    int flags = PendingIntent.FLAG_UPDATE_CURRENT;
    // Android 12 and later require PendingIntents to state whether they are mutable.
    // FLAG_IMMUTABLE only exists from Android 6, hence the check.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) flags |= PendingIntent.FLAG_IMMUTABLE;
    // Both notifications reuse request code ID_ALARMA, so they share one PendingIntent, and
    // FLAG_UPDATE_CURRENT refreshes it on each call.
    return PendingIntent.getActivity(ctx, ID_ALARMA, it, flags);
  }

  private int icono() {
    // Uses the app's own manifest icon as the small icon, so no extra drawable is needed.
    return getContext().getApplicationInfo().icon;
  }

  // Notificación fija (sin sonido): indica que la grabación sigue.
  @PluginMethod
  public void notifica(PluginCall call) {
    try {
      canales();
      // Missing keys fall back to these defaults. An empty texto gives a notification with only a
      // title.
      String titulo = call.getString("titulo", "Grabando tu recorrido");
      String texto = call.getString("texto", "");
      Notification n = new NotificationCompat.Builder(getContext(), CH_ESTADO)
          .setSmallIcon(icono())
          .setContentTitle(titulo)
          .setContentText(texto)
          // texto en varias líneas sin que se corte
          .setStyle(new NotificationCompat.BigTextStyle().bigText(texto))
          .setOngoing(true)
          .setOnlyAlertOnce(true)
          .setSilent(true)
          .setPriority(NotificationCompat.PRIORITY_LOW)
          .setContentIntent(abrirApp())
          .build();
      // Posting again under ID_FGS updates the text in place, and setOnlyAlertOnce keeps each
      // update silent.
      NotificationManagerCompat.from(getContext()).notify(ID_FGS, n);
      call.resolve();
    } catch (Exception e) {
      // The rejection message is the exception's toString, which includes its class and message.
      call.reject(String.valueOf(e));
    }
  }

  // Alarma que sí suena (por defecto: GPS perdido).
  @PluginMethod
  public void alarma(PluginCall call) {
    try {
      canales();
      String titulo = call.getString("titulo", "⚠️ Sin GPS");
      String texto = call.getString("texto", "La grabación no recibe puntos");
      Notification n = new NotificationCompat.Builder(getContext(), CH_ALARMA)
          .setSmallIcon(icono())
          .setContentTitle(titulo)
          .setContentText(texto)
          .setStyle(new NotificationCompat.BigTextStyle().bigText(texto))
          .setPriority(NotificationCompat.PRIORITY_HIGH)
          .setCategory(NotificationCompat.CATEGORY_ALARM)
          .setDefaults(Notification.DEFAULT_SOUND) // sonido por defecto también en Android antiguos
          .setVibrate(new long[]{0, 400, 150, 400, 150, 700})
          .setAutoCancel(true)
          .setContentIntent(abrirApp())
          .build();
      // Uses ID_ALARMA, a different ID from the status notification, so the alarm appears beside
      // the fixed notification rather than replacing it.
      NotificationManagerCompat.from(getContext()).notify(ID_ALARMA, n);
      // vibración de respaldo
      vibrar();
      call.resolve();
    } catch (Exception e) {
      // Vibrates even when building or posting the notification fails, so the user is still
      // alerted before the call is rejected.
      vibrar();
      call.reject(String.valueOf(e));
    }
  }

  private void vibrar() {
    try {
      Vibrator v = (Vibrator) getContext().getSystemService(Context.VIBRATOR_SERVICE);
      if (v == null) return;
      long[] pat = {0, 400, 150, 400, 150, 700};
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        // A repeat index of -1 plays the waveform once instead of looping it.
        v.vibrate(VibrationEffect.createWaveform(pat, -1));
      } else {
        v.vibrate(pat, -1);
      }
    } catch (Exception ignorado) {}
  }

  @PluginMethod
  public void cancela(PluginCall call) {
    // borra AMBAS notificaciones (la fija de grabación y la de alarma)
    try { NotificationManagerCompat.from(getContext()).cancel(ID_ALARMA); } catch (Exception ignorado) {}
    // Each cancel has its own try, so a failure on the first does not skip the second, and the
    // call always resolves.
    try { NotificationManagerCompat.from(getContext()).cancel(ID_FGS); } catch (Exception ignorado) {}
    call.resolve();
  }

  // Diagnóstico nativo de lo que puede afectar a la grabación: batería, ubicación,
  // permisos, notificaciones, modo avión y nivel de batería.
  @PluginMethod
  public void estado(PluginCall call) {
    // Always resolves. Each check that can throw falls back to false, or -1 for the battery, so a
    // failing check does not lose the other fields.
    Context ctx = getContext();
    JSObject o = new JSObject();
    o.put("sdk", Build.VERSION.SDK_INT);
    o.put("modelo", Build.MANUFACTURER + " " + Build.MODEL);
    // Exención de optimización de batería
    try {
      PowerManager pm = (PowerManager) ctx.getSystemService(Context.POWER_SERVICE);
      // Android versions below 6 have no battery optimization, so the app counts as exempt there.
      boolean exento = Build.VERSION.SDK_INT < Build.VERSION_CODES.M
          || (pm != null && pm.isIgnoringBatteryOptimizations(ctx.getPackageName()));
      o.put("exencionBateria", exento);
      o.put("ahorroEnergia", pm != null && pm.isPowerSaveMode());
    } catch (Exception e) { o.put("exencionBateria", false); o.put("ahorroEnergia", false); }
    // ¿Está la ubicación del sistema encendida?
    try {
      LocationManager lm = (LocationManager) ctx.getSystemService(Context.LOCATION_SERVICE);
      boolean gps;
      // From Android 9 a single system switch reports location. On older versions, location counts
      // as on when either the GPS or the network provider is enabled.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) gps = (lm != null && lm.isLocationEnabled());
      else gps = lm != null && (lm.isProviderEnabled(LocationManager.GPS_PROVIDER) || lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER));
      o.put("ubicacionSistema", gps);
      o.put("gpsProveedor", lm != null && lm.isProviderEnabled(LocationManager.GPS_PROVIDER));
    } catch (Exception e) { o.put("ubicacionSistema", false); o.put("gpsProveedor", false); }
    // Permisos (fino ya; "siempre/segundo plano" desde Android 10)
    o.put("permisoFina", ContextCompat.checkSelfPermission(ctx, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED);
    // Before Android 10 there is no separate background location permission, so this field reports
    // true there.
    o.put("permisoSegundoPlano", Build.VERSION.SDK_INT < Build.VERSION_CODES.Q
        || ContextCompat.checkSelfPermission(ctx, Manifest.permission.ACCESS_BACKGROUND_LOCATION) == PackageManager.PERMISSION_GRANTED);
    // Notificaciones
    o.put("notificaciones", NotificationManagerCompat.from(ctx).areNotificationsEnabled());
    // Modo avión
    try {
      // Reads the global airplane-mode flag, defaulting to 0 (off) when the setting is missing.
      o.put("modoAvion", android.provider.Settings.Global.getInt(ctx.getContentResolver(),
          android.provider.Settings.Global.AIRPLANE_MODE_ON, 0) != 0);
    } catch (Exception e) { o.put("modoAvion", false); }
    // Batería (solo informativo)
    try {
      BatteryManager bm = (BatteryManager) ctx.getSystemService(Context.BATTERY_SERVICE);
      // Battery charge as a percentage, 0 to 100. It is -1 when the service is unavailable.
      o.put("bateria", bm != null ? bm.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY) : -1);
    } catch (Exception e) { o.put("bateria", -1); }
    call.resolve(o);
  }

  // Abre directamente el ajuste pedido. "cual":
  //  "bateria"        -> diálogo de exención de optimización de batería de ESTA app
  //  "ubicacion"      -> Ajustes de ubicación (encender el GPS del sistema)
  //  "notificaciones" -> Ajustes de notificaciones de la app
  //  "avion"          -> Ajustes de modo avión
  //  cualquier otro   -> Detalles de la app (permisos, incl. ubicación "en todo momento")
  @PluginMethod
  public void abrirAjustes(PluginCall call) {
    String cual = call.getString("cual", "app");
    Context ctx = getContext();
    try {
      Intent it;
      // A null cual is turned into "app" because switching on a null String throws
      // NullPointerException.
      switch (cual == null ? "app" : cual) {
        case "bateria":
          it = new Intent(android.provider.Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
          it.setData(Uri.parse("package:" + ctx.getPackageName()));
          break;
        case "ubicacion":
          it = new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
          break;
        case "notificaciones":
          if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            it = new Intent(android.provider.Settings.ACTION_APP_NOTIFICATION_SETTINGS);
            it.putExtra(android.provider.Settings.EXTRA_APP_PACKAGE, ctx.getPackageName());
          } else {
            it = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.parse("package:" + ctx.getPackageName()));
          }
          break;
        case "avion":
          it = new Intent(android.provider.Settings.ACTION_AIRPLANE_MODE_SETTINGS);
          break;
        default:
          it = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
              Uri.parse("package:" + ctx.getPackageName()));
      }
      // NEW_TASK is needed because the plugin's context may not be an Activity, and starting an
      // activity from a non-Activity context requires it.
      it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      ctx.startActivity(it);
      call.resolve();
    } catch (Exception e) {
      // If the chosen screen cannot be opened, for example because no activity handles the intent,
      // the app details screen is tried instead. The call is rejected only if that also fails.
      try { // alternativa: ficha de la app
        Intent it = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
            Uri.parse("package:" + ctx.getPackageName()));
        it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        ctx.startActivity(it);
        call.resolve();
      } catch (Exception e2) { call.reject(String.valueOf(e2)); }
    }
  }
}
