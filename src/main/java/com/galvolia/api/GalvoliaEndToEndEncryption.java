/*
 * Wraps the native JNIAPI end-to-end encryption calls. The enabled flag, the level and the
 * secure-only setting are kept here and sent together through set_e2e, so changing one of them
 * while enabled resends all three. The other methods pass straight through, and those returning
 * boolean turn a native 0 into true.
 */
package com.galvolia.api;

import java.io.File;

public class GalvoliaEndToEndEncryption {
    /**
     * Bit flags at bits 0, 1, 5 and 6, so several can be combined with OR.
     */
    public final static int CIPHER_AESGCM = (1 << 0);
    public final static int CIPHER_CHACHAPOLY1305 = (1 << 1);
    public final static int CIPHER_AESCBC = (1 << 5);
    public final static int CIPHER_CHACHA20 = (1 << 6);
    /**
     * Status codes: the three failure-type codes start at 128, above the normal states 0 to 3.
     */
    public final static int STATUS_NONE = 0;
    public final static int STATUS_ACTIVE = 1;
    public final static int STATUS_INACTIVE = 2;
    public final static int STATUS_IDENTITYCHANGED = 3;
    public final static int STATUS_FAILED = 128;
    public final static int STATUS_IDENTITYFAILED = 129;
    public final static int STATUS_SUSPICIOUS = 130;
    private int level = 5;
    private boolean secureOnly = false;
    private boolean enabled = false;
    private JNIAPI api = null;

    public GalvoliaEndToEndEncryption(JNIAPI api) {
        this.api = api;
    }

    public void enable(boolean enable) {
        enabled = enable;
        // Disabling sends level 0 but keeps the stored level for the next enable.
        api.set_e2e(enable ? level : 0, secureOnly ? 1 : 0);
    }

    public void enableSecureOnly(boolean secureOnly) {
        this.secureOnly = secureOnly;
        // While disabled, the setting is only stored and takes effect on the next enable.
        if (!enabled) return;
        api.set_e2e(level, secureOnly ? 1 : 0);
    }

    public String getFingerprint(String peer) {
        // Flag 0 here and flag 1 in getUserFingerprint select between the two native fingerprints
        // of the same peer.
        return api.get_e2e_fingerprint(peer, 0);
    }

    public String getFingerprintPart(String peer, int part) {
        return api.get_e2e_fingerprint_part(peer, part);
    }

    public String getPeerCertificateCommonName(String peer) {
        return api.get_e2e_cert_info(peer, 1);
    }

    public String getPeerCertificateOrg(String peer) {
        return api.get_e2e_cert_info(peer, 0);
    }

    public String getPublicCertificate() {
        // The file is named after Galvolia's address with ".pub" and placed in its base path; the
        // path is returned only if the native export reports 0.
        String path = Galvolia.getBasePath() + File.separator + Galvolia.getAddress() + ".pub";
        int r = api.set_e2e_export(path);
        if (0 != r) return null;

        return path;
    }

    public int getStatus(String peer) {
        return api.get_e2e_status(peer);
    }

    public String getUserFingerprint(String peer) {
        return api.get_e2e_fingerprint(peer, 1);
    }

    public boolean isActive(String peer) {
        // Only a native result of exactly 1 counts as active.
        return (1 == api.is_e2e_active(peer));
    }

    public boolean isEnabled() {
        return enabled;
    }

    public boolean reset(String peer) {
        if (0 == api.set_e2e_reset(peer))
            return true;

        return false;
    }

    public boolean setAuthenticationData(String data) {
        // Passes a null peer where the two-argument overload names one; setPassword and
        // setPrivateCertificate split the same way.
        if (0 == api.set_e2e_aad(null, data))
            return true;

        return false;
    }

    public int setAuthenticationTaglen(int taglen) {
        return api.set_e2e_taglen(taglen);
    }

    public int setCiphers(long p256_ciphers, long hyber_ciphers) {
        return api.set_e2e_ciphers(p256_ciphers, hyber_ciphers);
    }

    public int setConfig(int option, long user1, long user2, long p256_ciphers, long hyber_ciphers) {
        return api.set_e2e_config(option, user1, user2, p256_ciphers, hyber_ciphers);
    }

    public int setLevel(int level) {
        this.level = level;

        // Returns 0 without a native call while disabled.
        if (!enabled) return 0;

        return api.set_e2e(level, secureOnly ? 1 : 0);
    }

    public boolean setPassword(String pass) {
        if (0 == api.set_e2e_pass(null, pass))
            return true;

        return false;
    }

    public boolean setPeerCertificate(String peer, String data) {
        if (0 == api.set_e2e_key(peer, data))
            return true;

        return false;
    }

    public boolean setPrivateCertificate(String data) {
        if (0 == api.set_e2e_key(null, data))
            return true;

        return false;
    }

    public boolean setAuthenticationData(String peer, String data) {
        if (0 == api.set_e2e_aad(peer, data))
            return true;

        return false;
    }

    public boolean setPassword(String peer, String pass) {
        if (0 == api.set_e2e_pass(peer, pass))
            return true;

        return false;
    }

}
