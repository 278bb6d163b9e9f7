package app.talrano.cinema;

import android.content.Intent;
import android.os.Bundle;
import android.view.WindowManager;

import androidx.activity.OnBackPressedCallback;

import com.getcapacitor.BridgeActivity;
import com.getcapacitor.PluginHandle;

public class MainActivity extends BridgeActivity {

  @Override
  public void onCreate(Bundle savedInstanceState) {
    // Plugins must be registered before super.onCreate, which builds the bridge from the
    // registered plugins.
    registerPlugin(TalranoAuthPlugin.class);
    registerPlugin(StayPlugin.class);
    super.onCreate(savedInstanceState);

    // ── ANTI-SCREENSHOT / ANTI-GRAVAÇÃO ──────────────────────────────────
    // FLAG_SECURE bloqueia prints, gravação de tela e a miniatura no
    // "recentes". Aplica enquanto o app está em qualquer estado.
    getWindow().setFlags(
            WindowManager.LayoutParams.FLAG_SECURE,
            WindowManager.LayoutParams.FLAG_SECURE
    );

    // Back first goes through the HBO WebView's history while it is showing
    // and can go back. Otherwise this callback steps aside, forwards the
    // event exactly once to the remaining handlers and re-enables itself.
    getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
      @Override public void handleOnBackPressed() {
        StayPlugin stay = stay();
        if (stay != null && stay.goBackInHbo()) return;
        // Without disabling first, onBackPressed would hand the event straight back to this
        // callback and recurse.
        setEnabled(false);
        getOnBackPressedDispatcher().onBackPressed();
        setEnabled(true);
      }
    });
    // Covers a join link that launched the activity; links arriving while it runs come through
    // onNewIntent.
    handleLink(getIntent());
  }

  @Override
  protected void onNewIntent(Intent intent) {
    super.onNewIntent(intent);
    handleLink(intent);
  }

  /**
   * Null when the bridge or the Stay plugin is unavailable, so callers must check.
   */
  private StayPlugin stay() {
    PluginHandle handle = getBridge() == null ? null : getBridge().getPlugin("Stay");
    return handle == null ? null : (StayPlugin) handle.getInstance();
  }

  private void handleLink(Intent intent) {
    String code = intent == null ? null : StayPlugin.joinCode(intent.getData());
    StayPlugin stay = stay();
    // deliverJoin also keeps the code, so a listener that subscribes later can still fetch it.
    if (code != null && stay != null) stay.deliverJoin(code);
  }
}
