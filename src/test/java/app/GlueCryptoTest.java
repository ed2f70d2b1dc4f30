/*
 * Checks that MultiRoleDispatcher serializes Tink AEAD parameters and keys into Tink's proto form
 * and parses them back into equal objects. Each test registers AeadConfig first. Each serializing
 * or parsing step builds a fresh dispatcher with its own integer.
 */
package app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import app.platform.dispatch.MultiRoleDispatcher;

import com.google.crypto.tink.InsecureSecretKeyAccess;
import com.google.crypto.tink.Key;
import com.google.crypto.tink.Parameters;
import com.google.crypto.tink.SecretKeyAccess;
import com.google.crypto.tink.aead.AeadConfig;
import com.google.crypto.tink.aead.AesGcmKey;
import com.google.crypto.tink.aead.AesGcmParameters;
import com.google.crypto.tink.aead.ChaCha20Poly1305Parameters;
import com.google.crypto.tink.internal.ProtoKeySerialization;
import com.google.crypto.tink.internal.ProtoParametersSerialization;
import com.google.crypto.tink.util.SecretBytes;

import org.junit.Test;

/** Tink (de)serialisation through MultiRoleDispatcher's kinds. */
public class GlueCryptoTest {
    /**
     * InsecureSecretKeyAccess provides the access token Tink requires before key bytes can be
     * serialized or parsed.
     */
    private final SecretKeyAccess access = InsecureSecretKeyAccess.get();

    @Test
    public void parametersRoundTrip() throws Exception {
        // Registers Tink's AEAD types before any serialization is attempted.
        AeadConfig.register();
        AesGcmParameters parameters = AesGcmParameters.builder().setKeySizeBytes(16).setIvSizeBytes(12).setTagSizeBytes(16)
                .setVariant(AesGcmParameters.Variant.TINK).build();
        ProtoParametersSerialization serialized = (ProtoParametersSerialization) new MultiRoleDispatcher(21).serializeParameters(parameters);
        // The type URL of the serialized template shows the AES-GCM parameters were written as an
        // AesGcmKey template.
        assertEquals("type.googleapis.com/google.crypto.tink.AesGcmKey", serialized.getKeyTemplate().getTypeUrl());
        assertEquals(parameters, new MultiRoleDispatcher(22).parseParameters(serialized));

        ChaCha20Poly1305Parameters chacha = ChaCha20Poly1305Parameters.create();
        // ChaCha20-Poly1305 goes through a different serializing dispatcher but the same parsing
        // one as AES-GCM, so that parser has to handle both key types.
        Parameters back = new MultiRoleDispatcher(22).parseParameters(new MultiRoleDispatcher(99).serializeParameters(chacha));
        assertEquals(chacha, back);
    }

    @Test
    public void keyRoundTrip() throws Exception {
        AeadConfig.register();
        // A 32-byte random key with ID requirement 42; the TINK variant carries an ID, and the
        // assertion below checks that the serialization keeps it.
        AesGcmKey key = AesGcmKey.builder()
                .setParameters(AesGcmParameters.builder().setKeySizeBytes(32).setIvSizeBytes(12).setTagSizeBytes(16)
                        .setVariant(AesGcmParameters.Variant.TINK).build())
                .setKeyBytes(SecretBytes.randomBytes(32)).setIdRequirement(42).build();
        ProtoKeySerialization serialized = (ProtoKeySerialization) new MultiRoleDispatcher(23).serializeKey(key, access);
        assertEquals(Integer.valueOf(42), serialized.getIdRequirementOrNull());
        Key parsed = new MultiRoleDispatcher(24).parseKey(serialized, access);
        // Tink keys are compared with equalsKey, which checks the parameters, the ID requirement
        // and the key bytes.
        assertTrue(parsed.equalsKey(key));
    }
}
