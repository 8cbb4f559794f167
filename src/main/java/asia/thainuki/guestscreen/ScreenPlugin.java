/*
 * Gives the web layer a Capacitor plugin named "Screen" with four calls. They report system bar
 * and cutout insets in density-independent pixels, make the bars transparent with light or dark
 * icons, hide or show the bars, and toggle keep-screen-on. Each call reads its options on the
 * calling thread, then does its window work and resolves inside runOnUiThread. Its promise
 * therefore settles only after the change is applied, and no call ever rejects.
 */
package asia.thainuki.guestscreen;

import android.view.WindowManager;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

@CapacitorPlugin(name = "Screen")
public class ScreenPlugin extends Plugin {

    @PluginMethod
    public void insets(PluginCall call) {
        getActivity().runOnUiThread(() -> {
            WindowInsetsCompat wi = ViewCompat.getRootWindowInsets(getBridge().getWebView().getRootView());
            JSObject out = new JSObject();
            float density = getContext().getResources().getDisplayMetrics().density;
            // If the view has no insets yet, it returns zeros with known false, so callers can
            // tell this apart from real zero insets.
            if (wi == null) {
                out.put("top", 0).put("bottom", 0).put("left", 0).put("right", 0).put("known", false);
            } else {
                // The combined type mask yields, per side, the larger of bar and cutout. A 63 px
                // status bar under an 80 px cutout gives top 80.
                Insets b = wi.getInsets(WindowInsetsCompat.Type.systemBars() | WindowInsetsCompat.Type.displayCutout());
                // Dividing by density converts to CSS pixels. For example, 126 px at density 2.625
                // gives 48.
                out.put("top", Math.round(b.top / density))
                        .put("bottom", Math.round(b.bottom / density))
                        .put("left", Math.round(b.left / density))
                        .put("right", Math.round(b.right / density))
                        .put("known", true);
            }
            call.resolve(out);
        });
    }

    @PluginMethod
    public void setBars(PluginCall call) {
        // Boolean.TRUE.equals turns a null option into false; an absent option defaults to true,
        // meaning dark icons for a light background.
        boolean light = Boolean.TRUE.equals(call.getBoolean("light", true));
        getActivity().runOnUiThread(() -> {
            // Colour 0 is fully transparent, so the page drawn edge to edge shows through.
            getActivity().getWindow().setStatusBarColor(0);
            getActivity().getWindow().setNavigationBarColor(0);
            WindowInsetsControllerCompat c = new WindowInsetsControllerCompat(getActivity().getWindow(), getActivity().getWindow().getDecorView());
            c.setAppearanceLightStatusBars(light);
            c.setAppearanceLightNavigationBars(light);
            call.resolve();
        });
    }

    @PluginMethod
    public void setNavBar(PluginCall call) {
        boolean hide = Boolean.TRUE.equals(call.getBoolean("hidden", false));
        getActivity().runOnUiThread(() -> {
            WindowInsetsControllerCompat c = new WindowInsetsControllerCompat(getActivity().getWindow(), getActivity().getWindow().getDecorView());
            if (hide) {
                c.setSystemBarsBehavior(WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
                c.hide(WindowInsetsCompat.Type.systemBars());
            } else {
                // MainActivity hides the bars again on its next focus gain, so a shown state may
                // not last.
                c.show(WindowInsetsCompat.Type.systemBars());
            }
            call.resolve();
        });
    }

    @PluginMethod
    public void setAwake(PluginCall call) {
        boolean on = Boolean.TRUE.equals(call.getBoolean("on", false));
        getActivity().runOnUiThread(() -> {
            // MainActivity turns this flag on at startup, so on = false is the only way it gets
            // cleared.
            if (on) getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            else getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            call.resolve();
        });
    }
}
