/*
 * Forwards each message on one Flutter BasicMessageChannel to a static GalvoliaUIFlutter method,
 * chosen by a route number fixed at construction. The constructor stores the route and the
 * GalvoliaUIFlutter instance. onMessage switches on the route and hands the instance, the raw
 * message and the reply to that method, which does all decoding and replying.
 */
package com.galvolia.flutter;

import io.flutter.plugin.common.BasicMessageChannel;

/**
 * Route-indexed handler for the UI channels, sending each channel's messages to one
 * GalvoliaUIFlutter static method.
 */
public final class UiMessageRouter implements BasicMessageChannel.MessageHandler {
  /**
   * Values 0 to 9 select explicit cases; every other value reaches
   * handleSetupBasicCustomizationDefault.
   */
  public final int route;
  /**
   * Forwarded unchanged as the first argument of the static target and otherwise unused.
   */
  public final GalvoliaFlutterBase.GalvoliaUIFlutter flutter;

  public UiMessageRouter(GalvoliaFlutterBase.GalvoliaUIFlutter flutter, int route) {
    this.route = route;
    this.flutter = flutter;
  }

  @Override
  public final void onMessage(Object message, BasicMessageChannel.Reply reply) {
    // The final route fixes the target for the life of the instance: route 1 always calls
    // handleCall, and route 10 or any unlisted value falls to the default.
    switch (route) {
      case 0:
        GalvoliaFlutterBase.GalvoliaUIFlutter.handleGetUiDefaults(flutter, message, reply);
        break;
      case 1:
        GalvoliaFlutterBase.GalvoliaUIFlutter.handleCall(flutter, message, reply);
        break;
      case 2:
        GalvoliaFlutterBase.GalvoliaUIFlutter.handleGroupCall(flutter, message, reply);
        break;
      case 3:
        GalvoliaFlutterBase.GalvoliaUIFlutter.handleSetUiDefaults(flutter, message, reply);
        break;
      case 4:
        GalvoliaFlutterBase.GalvoliaUIFlutter.handleSetCallUiDefaults(flutter, message, reply);
        break;
      case 5:
        GalvoliaFlutterBase.GalvoliaUIFlutter.handleSetGroupCallUiDefaults(
            flutter, message, reply);
        break;
      case 6:
        GalvoliaFlutterBase.GalvoliaUIFlutter.handleLaunchUserList(flutter, message, reply);
        break;
      case 7:
        GalvoliaFlutterBase.GalvoliaUIFlutter.handleLaunchMessaging(flutter, message, reply);
        break;
      case 8:
        GalvoliaFlutterBase.GalvoliaUIFlutter.handleShowBasicProfileInfo(
            flutter, message, reply);
        break;
      case 9:
        GalvoliaFlutterBase.GalvoliaUIFlutter.handleShowEndToEndEncryptionInfo(
            flutter, message, reply);
        break;
      // Also absorbs invalid routes, so a wrong number silently applies
      // handleSetupBasicCustomizationDefault instead of failing.
      default:
        GalvoliaFlutterBase.GalvoliaUIFlutter.handleSetupBasicCustomizationDefault(
            flutter, message, reply);
        break;
    }
  }
}
