/*
 * Forwards phone contact calls from Flutter to the SDK's phone contacts manager, which is fetched
 * again on each call through Galvolia.getPhoneContactsManager(). Each lookup and each country code
 * setter returns a native phone contact, and
 * GalvoliaFlutterNativeTranscoder.getFlutterPhoneContact converts it before it is returned to
 * Flutter.
 */
package com.galvolia.flutter;

import com.galvolia.api.Galvolia;
import com.galvolia.api.GalvoliaPhoneContactsManager;

/**
 * Host side of GalvoliaPhoneContactsManagerFlutter: each call goes to the SDK's phone contacts
 * manager and each phone contact is converted by the transcoder.
 */
class GalvoliaNativePhoneContactManager implements GalvoliaFlutterBase.GalvoliaPhoneContactsManagerFlutter {
    private static GalvoliaPhoneContactsManager manager() {
        return Galvolia.getPhoneContactsManager();
    }

    @Override public Boolean start() {
        return manager().start();
    }

    @Override public void setListenerDefault() {
        // Unlike the location bridge, which uses addListener, this manager takes the shared
        // GalvoliaNativeListener through setListener.
        manager().setListener(GalvoliaNativeListener.getInstance());
    }

    @Override public GalvoliaFlutterBase.GalvoliaPhoneContactFlutter setCountryCode(String country) {
        return GalvoliaFlutterNativeTranscoder.getFlutterPhoneContact(manager().setCountryCode(country));
    }

    @Override public GalvoliaFlutterBase.GalvoliaPhoneContactFlutter setCountryCodeFromPhoneNumber(String number) {
        return GalvoliaFlutterNativeTranscoder.getFlutterPhoneContact(manager().setCountryCodeFromPhoneNumber(number));
    }

    @Override public GalvoliaFlutterBase.GalvoliaPhoneContactFlutter getCountryCodeFromPhone(String number) {
        // The Flutter method getCountryCodeFromPhone maps to the SDK's one-argument getCountryCode
        // overload, and the no-argument getCountryCode below maps to the other overload.
        return GalvoliaFlutterNativeTranscoder.getFlutterPhoneContact(manager().getCountryCode(number));
    }

    @Override public GalvoliaFlutterBase.GalvoliaPhoneContactFlutter getCountryCode() {
        return GalvoliaFlutterNativeTranscoder.getFlutterPhoneContact(manager().getCountryCode());
    }

    @Override public GalvoliaFlutterBase.GalvoliaPhoneContactFlutter getPhoneNumberInfo(String number) {
        return GalvoliaFlutterNativeTranscoder.getFlutterPhoneContact(manager().getPhoneNumberInfo(number));
    }
}
