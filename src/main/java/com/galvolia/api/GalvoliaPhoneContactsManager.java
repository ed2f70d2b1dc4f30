package com.galvolia.api;

/**
 * Shared phone-contact lookup service for application and SDK components.
 */
public class GalvoliaPhoneContactsManager extends PhoneContactsManager {

    /**
     * Lazily created by getInstance; stays null until the first call.
     */
    private static GalvoliaPhoneContactsManager instance = null;

    private GalvoliaPhoneContactsManager() {
        super();
    }

    /**
     * Execute the getInstance operation.
     *
     * @return Singleton instance for the shared component.
     */
    public static GalvoliaPhoneContactsManager getInstance() {
        // Fast path without locking once the instance exists; a racing reader may still see null
        // and fall through to the locked check.
        if(null != instance) return instance;

        synchronized (GalvoliaPhoneContactsManager.class) {
            // Re-checked under the class lock so two threads entering together create only one
            // instance.
            if(null != instance) return instance;

            if(null == instance) {
                instance = new GalvoliaPhoneContactsManager();
            }
        }
    
        return instance;
    }

    /**
     * Currently performs no validation.
     *
     * @param country Country value.
     */
    private void validateCountry(String country) {
    }

    /**
     * Execute the isOverrideProfileName operation.
     *
     * @return Result returned by this operation.
     */
    @Override
    public boolean isOverrideProfileName() {
        return super.isOverrideProfileName();
    }

    public void detectMissingCountryCode(boolean detect) {
        // The flag is stored inverted, so detect=true clears it and detect=false sets it.
        setNativeFlag(67108864L, !detect);
    }

    public void enableNameLookup(boolean enable) {
        setSyncFlag(16L, enable);
    }

    public void forcePrefixCountryCode(boolean enable) {
        // Sets one flag and clears its paired flag, so the two native flags always hold opposite
        // values after this call.
        setNativeFlag(65536L, enable);
        setNativeFlag(131072L, !enable);
    }

    /**
     * Execute the getCountryCode operation.
     *
     * @param number Phone number in the requested number format.
     * @return Result returned by this operation.
     */
    @Override
    public GalvoliaPhoneContact getCountryCode(String number) {
        return super.getCountryCode(number);
    }
    public GalvoliaPhoneContact getCountryCode() {
        // Passing null asks the base class for the code without a number to parse.
        return super.getCountryCode(null);
    }

    public GalvoliaPhoneContact getPhoneNumberInfo(String number) {
        // Delegates with 0 for the second argument and no country, and performs the full lookup
        // rather than query-only.
        return super.lookup(number, 0, null, false);
    }
    public GalvoliaPhoneContact getPhoneNumberInfo(String number, boolean queryOnly) {
        return super.lookup(number, 0, null, queryOnly);
    }
    public GalvoliaPhoneContact getPhoneNumberInfo(String number, String country, boolean queryOnly) {
        return super.lookup(number, 0, country, queryOnly);
    }

    public void ignoreInvalidCharacters(boolean ignore) {
        setNativeFlag(4096L, ignore);
    }

    public void ignoreInvalidLength(boolean ignore) {
        setNativeFlag(8192L, ignore);
    }

    /**
     * Execute the isStarted operation.
     *
     * @return Result returned by this operation.
     */
    @Override
    public boolean isStarted() {
        return super.isStarted();
    }

    /**
     * Execute the overrideProfileName operation.
     *
     * @param enabled Whether this behavior should be enabled.
     */
    @Override
    public void overrideProfileName(boolean enabled) {
        super.overrideProfileName(enabled);
    }

    /**
     * Execute the reset operation.
     */
    @Override
    public void reset() {
        super.reset();
    }

    /**
     * Execute the setCountryCode operation.
     *
     * @param country Country value to validate or resolve.
     * @return Result returned by this operation.
     */
    @Override
    public GalvoliaPhoneContact setCountryCode(String country) {
        return super.setCountryCode(country);
    }

    public GalvoliaPhoneContact setCountryCodeFromPhoneNumber(String number) {
        // The number is passed as the local number, with no source given.
        return super.setLocalNumber(number, null);
    }

    public GalvoliaPhoneContact setCountryCodeFromPhoneNumber(String number, String countrySource) {
        return super.setLocalNumber(number, countrySource);
    }

    /**
     * Execute the setListener operation.
     *
     * @param galvoliaPhoneContactsListener Galvolia phone contacts listener callback.
     */
    @Override
    public void setListener(GalvoliaPhoneContactsListener galvoliaPhoneContactsListener) {
        super.setListener(galvoliaPhoneContactsListener);
    }

    @Override
    public void setSynchronizers(GalvoliaContactSynchronizer contactSynchronizer, GalvoliaContactSynchronizer profileSynchronizer) {
        super.setSynchronizers(contactSynchronizer, profileSynchronizer);
    }
    /**
     * Execute the start operation.
     *
     * @return Result returned by this operation.
     */
    public boolean start() {
        // Defaults to enabled and sync both true.
        return super.start(true, true);
    }
    public boolean start(boolean enable) {
        return super.start(enable, true);
    }
    @Override
    public boolean start(boolean enable, boolean sync) {
        return super.start(enable, sync);
    }

    public void syncInvalidNumbers(boolean sync) {
        setSyncFlag(2L, sync);
    }

    public void syncLandlineNumbers(boolean sync) {
        setNativeFlag(2L, sync);
    }

    public void syncMobileNumbers(boolean sync) {
        setNativeFlag(1L, sync);
    }

    public void syncPossiblyValidNumbers(boolean sync) {
        setSyncFlag(4L, sync);
    }

    public void syncPremiumNumbers(boolean sync) {
        setNativeFlag(16L, sync);
    }

    public void syncPrivateNumbers(boolean sync) {
        setNativeFlag(64L, sync);
    }

    public void syncTollfreeNumbers(boolean sync) {
        setNativeFlag(4L, sync);
    }
    public void syncUnknownNumbers(boolean sync) {
        setNativeFlag(8L, sync);
    }

    public void syncValidNumbers(boolean sync) {
        setSyncFlag(1L, sync);
    }
    public void syncVoipNumbers(boolean sync) {
        setNativeFlag(32L, sync);
    }

    public void truncateLongNumbers(boolean truncate) {
        // 49152 is 16384 + 32768, so this sets or clears two bits at once.
        setNativeFlag(49152L, truncate);
    }

    @Override
    public GalvoliaPhoneContact lookupContact(String phoneNumber) {
        return super.lookupContact(phoneNumber);
    }

}
