/*
 * Forwards each message on one Flutter BasicMessageChannel to a static
 * GalvoliaPhoneContactsManagerFlutter method, chosen by the route given to the constructor.
 * onMessage passes the stored instance, the raw message and the reply straight through to that
 * method.
 */
package com.galvolia.flutter;

import io.flutter.plugin.common.BasicMessageChannel;

public final class PhoneContactsMessageRouter implements BasicMessageChannel.MessageHandler {
  /**
   * Fixed at construction. Values 0 to 5 select explicit cases; anything else, such as 6 or -1,
   * reaches handleGetPhoneNumberInfo.
   */
  public final int route;
  public final GalvoliaFlutterBase.GalvoliaPhoneContactsManagerFlutter flutter;

  public PhoneContactsMessageRouter(GalvoliaFlutterBase.GalvoliaPhoneContactsManagerFlutter flutter,
      int route) {
    this.route = route;
    this.flutter = flutter;
  }

  @Override
  public final void onMessage(Object message, BasicMessageChannel.Reply reply) {
    // Because route is final, one instance always calls the same method; for example, route 4
    // always calls handleGetCountryCodeFromPhone.
    switch (route) {
      case 0:
        GalvoliaFlutterBase.GalvoliaPhoneContactsManagerFlutter.handleStart(flutter, message, reply);
        break;
      case 1:
        GalvoliaFlutterBase.GalvoliaPhoneContactsManagerFlutter.handleSetListenerDefault(
            flutter, message, reply);
        break;
      case 2:
        GalvoliaFlutterBase.GalvoliaPhoneContactsManagerFlutter.handleSetCountryCode(
            flutter, message, reply);
        break;
      case 3:
        GalvoliaFlutterBase.GalvoliaPhoneContactsManagerFlutter.handleSetCountryCodeFromPhoneNumber(
            flutter, message, reply);
        break;
      case 4:
        GalvoliaFlutterBase.GalvoliaPhoneContactsManagerFlutter.handleGetCountryCodeFromPhone(
            flutter, message, reply);
        break;
      case 5:
        GalvoliaFlutterBase.GalvoliaPhoneContactsManagerFlutter.handleGetCountryCode(
            flutter, message, reply);
        break;
      // Default doubles as route 6 and catches every unlisted value, so an out-of-range route
      // never raises an error here.
      default:
        GalvoliaFlutterBase.GalvoliaPhoneContactsManagerFlutter.handleGetPhoneNumberInfo(
            flutter, message, reply);
        break;
    }
  }
}
