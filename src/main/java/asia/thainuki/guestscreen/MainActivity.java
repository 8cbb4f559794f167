/*
 * Runs the Capacitor bridge as a full-screen, always-on display. It registers the Screen plugin,
 * keeps the screen lit, asks for microphone access once, draws behind the system bars and hides
 * them. Whenever the window regains focus, it hides the bars again. Back presses never navigate.
 * Each one goes into a timestamp ring buffer that acts as the only way out of the app.
 */
package asia.thainuki.guestscreen;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.WindowManager;

import androidx.activity.OnBackPressedCallback;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import com.getcapacitor.BridgeActivity;

import java.util.Arrays;

public class MainActivity extends BridgeActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Capacitor picks up plugins while the bridge is built inside super.onCreate, so
        // registering afterwards would leave "Screen" unavailable to the web layer.
        registerPlugin(ScreenPlugin.class);
        super.onCreate(savedInstanceState);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        askMicrophone();

        WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
        hideNavigation();

        // An enabled callback consumes every back press, so the default finish of the activity
        // never runs.
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                escapeTap();
            }
        });
    }

    /**
     * Holds the last five press times; 0 marks a slot not yet filled since start or the last
     * reset.
     */
    private final long[] backTaps = new long[5];
    private int backTapAt = 0;

    // Five back presses within three seconds reveal the system bars and leave the app.
    private void escapeTap() {
        long now = SystemClock.uptimeMillis();
        backTaps[backTapAt] = now;
        backTapAt = (backTapAt + 1) % backTaps.length;
        // After advancing, the index points at the press made five presses ago. Presses at 1000,
        // 1500, 2000, 2500 and 3200 ms give 3200 − 1000 = 2200 < 3000, which triggers.
        long oldest = backTaps[backTapAt];
        if (oldest != 0 && now - oldest < 3000) {
            // Clearing stops the next single press from firing again with four old timestamps
            // still in place.
            Arrays.fill(backTaps, 0L);
            new WindowInsetsControllerCompat(getWindow(), getWindow().getDecorView()).show(WindowInsetsCompat.Type.systemBars());
            moveTaskToBack(true);
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Swipe-revealed bars or a focus-stealing dialog such as the permission prompt would
        // otherwise leave the bars visible.
        if (hasFocus) hideNavigation();
    }

    private void askMicrophone() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.RECORD_AUDIO}, 7);
        }
    }

    private void hideNavigation() {
        WindowInsetsControllerCompat c = new WindowInsetsControllerCompat(getWindow(), getWindow().getDecorView());
        c.setSystemBarsBehavior(WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
        c.hide(WindowInsetsCompat.Type.systemBars());
    }
}
