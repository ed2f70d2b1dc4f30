package builders.security;

import android.content.Context;
import android.hardware.biometrics.BiometricPrompt;
import android.security.keystore.KeyGenParameterSpec;
import android.text.PrecomputedText;
import android.text.TextPaint;

import java.util.concurrent.ExecutorService;

import javax.crypto.Cipher;

import app.audio.CancelOnClickListener;

public abstract class SecurityBuilders {

    // Empty on purpose.
    public static void implement() {
    }

    public static PrecomputedText.Params.Builder newParamsBuilder(TextPaint textPaint) {
        return new PrecomputedText.Params.Builder(textPaint);
    }

    public static KeyGenParameterSpec.Builder unlockedDeviceRequired(KeyGenParameterSpec.Builder builder) {
        return builder.setUnlockedDeviceRequired(true);
    }

    public static BiometricPrompt.CryptoObject newCryptoObject(Cipher cipher) {
        return new BiometricPrompt.CryptoObject(cipher);
    }

    public static BiometricPrompt.Builder newBiometricPromptBuilder(Context context) {
        return new BiometricPrompt.Builder(context);
    }

    public static void setStrongBoxBacked(KeyGenParameterSpec.Builder builder) {
        builder.setIsStrongBoxBacked(true);
    }

    public static void requireUnlockedDevice(KeyGenParameterSpec.Builder builder) {
        builder.setUnlockedDeviceRequired(true);
    }

    public static void addNegativeButton(BiometricPrompt.Builder builder, String text, ExecutorService executorService, CancelOnClickListener cancelOnClickListener) {
        builder.setNegativeButton(text, executorService, cancelOnClickListener);
    }

    public static void negativeButton(BiometricPrompt.Builder builder, String text, ExecutorService executorService, CancelOnClickListener cancelOnClickListener) {
        builder.setNegativeButton(text, executorService, cancelOnClickListener);
    }
}
