package builders.media;

import android.hardware.biometrics.BiometricPrompt;
import android.media.RouteDiscoveryPreference;
import android.security.keystore.KeyGenParameterSpec;
import android.view.WindowInsetsController;

import com.google.common.collect.ImmutableList;

public abstract class PlatformHelper {

    public static RouteDiscoveryPreference.Builder newRouteDiscoveryBuilder(ImmutableList<String> immutableList) {
        return new RouteDiscoveryPreference.Builder(immutableList, false);
    }

    // Empty on purpose.
    public static void noOp() {
    }

    public static void setUserAuthParams(KeyGenParameterSpec.Builder builder, int i) {
        builder.setUserAuthenticationParameters(0, i);
    }

    public static void setAllowedAuthenticators(BiometricPrompt.Builder builder, int i) {
        builder.setAllowedAuthenticators(i);
    }

    public static void clearSystemBarsAppearance(WindowInsetsController windowInsetsController, int i) {
        windowInsetsController.setSystemBarsAppearance(0, i);
    }

    public static void setLightNavigationBars(WindowInsetsController windowInsetsController, int i) {
        windowInsetsController.setSystemBarsAppearance(i, WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS);
    }

    public static void setLightStatusBars(WindowInsetsController windowInsetsController, int i) {
        windowInsetsController.setSystemBarsAppearance(i, WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS);
    }
}
