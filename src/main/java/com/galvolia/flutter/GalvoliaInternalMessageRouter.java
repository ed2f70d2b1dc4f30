/*
 * Dispatches the messages of one Flutter BasicMessageChannel to a static GalvoliaInternalFlutter
 * method, selected by an integer route fixed at construction. A handler is built with the
 * GalvoliaInternalFlutter instance and a route. Each call to onMessage looks the route up in the
 * switch and forwards the instance, the undecoded message and the reply to the matching static
 * method. The route is never changed after construction, so one instance is bound to one target
 * for its whole life.
 */
package com.galvolia.flutter;

import io.flutter.plugin.common.BasicMessageChannel;

/**
 * One handler instance per channel: the route number picked at construction selects which static
 * GalvoliaInternalFlutter method receives every message on that channel, so a single class serves 30
 * channels instead of 30 anonymous handlers.
 */
public final class GalvoliaInternalMessageRouter implements BasicMessageChannel.MessageHandler {
  /**
   * Selects the target: 0 to 28 hit explicit cases and any other value takes the default, so
   * handleGetProfileImage is also reached by mistaken values such as -1 or 100.
   */
  public final int route;
  /**
   * Never used directly by this class; it is handed on as the first argument because every target
   * is a static method taking the instance explicitly.
   */
  public final GalvoliaFlutterBase.GalvoliaInternalFlutter flutter;

  /**
   * Accepts any route and any flutter reference as given; nothing is checked until a message
   * arrives.
   */
  public GalvoliaInternalMessageRouter(GalvoliaFlutterBase.GalvoliaInternalFlutter flutter, int route) {
    this.route = route;
    this.flutter = flutter;
  }

  @Override
  public final void onMessage(Object message, BasicMessageChannel.Reply reply) {
    // Evaluated per message, but with a final route the result is fixed: route 20 always calls
    // handleSendMessage, and route 7 always calls handleBlockMessages.
    switch (route) {
      // Each number is bound to the channel that was registered with it, so reordering or
      // renumbering these cases reroutes existing channels without any error.
      case 0:
        GalvoliaFlutterBase.GalvoliaInternalFlutter.handleSetProfileString(flutter, message, reply);
        break;
      case 1:
        GalvoliaFlutterBase.GalvoliaInternalFlutter.handleProfileClearMessages(flutter, message, reply);
        break;
      case 2:
        GalvoliaFlutterBase.GalvoliaInternalFlutter.handleSetProfileInt(flutter, message, reply);
        break;
      case 3:
        GalvoliaFlutterBase.GalvoliaInternalFlutter.handleBlockProfile(flutter, message, reply);
        break;
      case 4:
        GalvoliaFlutterBase.GalvoliaInternalFlutter.handleBlockProfileSubscription(flutter, message, reply);
        break;
      case 5:
        GalvoliaFlutterBase.GalvoliaInternalFlutter.handleProfileSubscribe(flutter, message, reply);
        break;
      case 6:
        GalvoliaFlutterBase.GalvoliaInternalFlutter.handleSetProfile(flutter, message, reply);
        break;
      case 7:
        GalvoliaFlutterBase.GalvoliaInternalFlutter.handleBlockMessages(flutter, message, reply);
        break;
      case 8:
        GalvoliaFlutterBase.GalvoliaInternalFlutter.handleBlockGroupMessages(flutter, message, reply);
        break;
      case 9:
        GalvoliaFlutterBase.GalvoliaInternalFlutter.handleBlock(flutter, message, reply);
        break;
      case 10:
        GalvoliaFlutterBase.GalvoliaInternalFlutter.handleBlockCalls(flutter, message, reply);
        break;
      case 11:
        GalvoliaFlutterBase.GalvoliaInternalFlutter.handleHasProfileValue(flutter, message, reply);
        break;
      case 12:
        GalvoliaFlutterBase.GalvoliaInternalFlutter.handleBlockVideoCalls(flutter, message, reply);
        break;
      case 13:
        GalvoliaFlutterBase.GalvoliaInternalFlutter.handleProfileSetAccessLevels(flutter, message, reply);
        break;
      case 14:
        GalvoliaFlutterBase.GalvoliaInternalFlutter.handleSetProfileDouble(flutter, message, reply);
        break;
      case 15:
        GalvoliaFlutterBase.GalvoliaInternalFlutter.handleToggleBlock(flutter, message, reply);
        break;
      case 16:
        GalvoliaFlutterBase.GalvoliaInternalFlutter.handleGetSubscriptionStatus(flutter, message, reply);
        break;
      case 17:
        GalvoliaFlutterBase.GalvoliaInternalFlutter.handleGetProfileLastSeen(flutter, message, reply);
        break;
      case 18:
        GalvoliaFlutterBase.GalvoliaInternalFlutter.handleSubscribeLocation(flutter, message, reply);
        break;
      case 19:
        GalvoliaFlutterBase.GalvoliaInternalFlutter.handleShareLocation(flutter, message, reply);
        break;
      case 20:
        GalvoliaFlutterBase.GalvoliaInternalFlutter.handleSendMessage(flutter, message, reply);
        break;
      case 21:
        GalvoliaFlutterBase.GalvoliaInternalFlutter.handleSendPresence(flutter, message, reply);
        break;
      case 22:
        GalvoliaFlutterBase.GalvoliaInternalFlutter.handleGetProfileValues(flutter, message, reply);
        break;
      case 23:
        GalvoliaFlutterBase.GalvoliaInternalFlutter.handleGetProfile(flutter, message, reply);
        break;
      case 24:
        GalvoliaFlutterBase.GalvoliaInternalFlutter.handleGetSelfProfile(flutter, message, reply);
        break;
      case 25:
        GalvoliaFlutterBase.GalvoliaInternalFlutter.handleProfileSearchInit(flutter, message, reply);
        break;
      case 26:
        GalvoliaFlutterBase.GalvoliaInternalFlutter.handleSetProfileBoolean(flutter, message, reply);
        break;
      case 27:
        GalvoliaFlutterBase.GalvoliaInternalFlutter.handleProfileSetVisibility(flutter, message, reply);
        break;
      // Highest explicit route. Any new case added above 28 takes that number away from the
      // default target handleGetProfileImage.
      case 28:
        GalvoliaFlutterBase.GalvoliaInternalFlutter.handleGetTimestamp(flutter, message, reply);
        break;
      // Catches every route outside 0 to 28, so an out-of-range route never throws here but lands
      // in handleGetProfileImage.
      default:
        GalvoliaFlutterBase.GalvoliaInternalFlutter.handleGetProfileImage(flutter, message, reply);
        break;
    }
  }
}
