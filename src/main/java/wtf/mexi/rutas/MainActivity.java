package wtf.mexi.rutas;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.provider.Settings;

import androidx.activity.OnBackPressedCallback;

import com.getcapacitor.BridgeActivity;

/**
 * Back presses are handled here so that leaving during a recording needs confirmation.
 */
public class MainActivity extends BridgeActivity {
  private boolean dialogoAbierto = false;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    // Registra el plugin nativo antes de que el puente se inicialice
    registerPlugin(RutasNative.class);
    super.onCreate(savedInstanceState);
    pedirExencionBateria();
    pedirPermisoNotificaciones();

    // Sin grabar → navega atrás normal; grabando → avisa y deja elegir.
    getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
      private void atras() {
        if (bridge != null && bridge.getWebView() != null && bridge.getWebView().canGoBack()) {
          bridge.getWebView().goBack();
        } else {
          moveTaskToBack(true); // pasa la app a segundo plano sin cerrarla
        }
      }
      @Override
      public void handleOnBackPressed() {
        if (bridge == null || bridge.getWebView() == null) { atras(); return; }
        // ¿Hay una grabación en curso? Se pregunta a la WebView.
        bridge.getWebView().evaluateJavascript(
          "!!(window.recEnCurso && window.recEnCurso())",
          valor -> {
            // evaluateJavascript returns a JSON-encoded value, and the !! turns the script's
            // result into a boolean. Only the literal "true" counts as recording; any other reply,
            // including when recEnCurso is absent, goes back normally.
            if ("true".equals(valor)) {
              // Todo lo que NO sea el botón explícito de salida = seguir grabando.
              if (isFinishing() || isDestroyed() || dialogoAbierto) return; // evita apilar diálogos
              // The dismiss listener clears this flag. It runs for either button and when the
              // dialog is cancelled, so a later back press can show the dialog again.
              dialogoAbierto = true;
              new AlertDialog.Builder(MainActivity.this)
                .setTitle("Estás grabando")
                .setMessage("Si sales, la grabación se detiene y se guarda lo que lleva. ¿Salir?")
                .setPositiveButton("Salir", (d, w) -> atras())
                .setNegativeButton("Seguir grabando", null)
                .setOnDismissListener(d -> dialogoAbierto = false)
                .show();
            } else {
              atras();
            }
          });
      }
    });
  }

  // Permiso de mostrar notificaciones (Android 13+). Se pide al entrar si aún no está concedido.
  private void pedirPermisoNotificaciones() {
    // POST_NOTIFICATIONS only exists from API 33. Earlier versions allow notifications without a
    // runtime request.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) return;
    if (checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
        != PackageManager.PERMISSION_GRANTED) {
      requestPermissions(
        new String[]{ Manifest.permission.POST_NOTIFICATIONS }, 7001);
    }
  }

  // Invita a quitar la optimización de batería. No rompe si el sistema
  // bloquea el diálogo.
  private void pedirExencionBateria() {
    // isIgnoringBatteryOptimizations and the exemption request both need API 23.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) return;
    SharedPreferences sp = getSharedPreferences("rutas", MODE_PRIVATE);
    // With no stored timestamp the default 0 makes the gap enormous, so the first launch always
    // asks.
    long hace = System.currentTimeMillis() - sp.getLong("bateria_pedida_ts", 0);
    if (hace < 24L * 60 * 60 * 1000) return; // como mucho 1 vez al día
    // The time is saved before the attempt. A blocked request, or an app that is already exempt,
    // still waits a full day before the next check.
    sp.edit().putLong("bateria_pedida_ts", System.currentTimeMillis()).apply();
    try {
      PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
      String pkg = getPackageName();
      if (pm != null && !pm.isIgnoringBatteryOptimizations(pkg)) {
        Intent i = new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
        i.setData(Uri.parse("package:" + pkg));
        startActivity(i);
      }
    } catch (Exception ignorado) { /* si el sistema lo bloquea, seguimos sin mostrar nada */ }
  }
}
