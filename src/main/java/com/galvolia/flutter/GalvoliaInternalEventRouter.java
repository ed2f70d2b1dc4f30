/*
 * Forwards every message on one Flutter BasicMessageChannel to a single static
 * GalvoliaInternalFlutter method, chosen by the route number fixed when the handler is built. The
 * constructor stores the route and the GalvoliaInternalFlutter instance. onMessage then switches
 * on that route and hands the instance, the raw message and the reply object to the selected
 * method, which does any decoding and answering.
 */
package com.galvolia.flutter;

import io.flutter.plugin.common.BasicMessageChannel;

/**
 * Route-indexed handler for a third, smaller group of GalvoliaInternalFlutter methods, with ten
 * targets.
 */
public final class GalvoliaInternalEventRouter implements BasicMessageChannel.MessageHandler {
  /**
   * Values 0 to 8 select explicit cases; every other value reaches handleProfileDeleteMessagesOlderThan.
   */
  public final int route;
  /**
   * Passed unchanged as the first argument to whichever static handler the route selects; this
   * class never reads it otherwise, so a null here is simply forwarded.
   */
  public final GalvoliaFlutterBase.GalvoliaInternalFlutter flutter;

  /**
   * No range check is done on route; any int is accepted, and out-of-range values are resolved
   * only by the default branch in onMessage.
   */
  public GalvoliaInternalEventRouter(GalvoliaFlutterBase.GalvoliaInternalFlutter flutter, int route) {
    this.route = route;
    this.flutter = flutter;
  }

  @Override
  public final void onMessage(Object message, BasicMessageChannel.Reply reply) {
    // Because route is final, every message on one instance takes the same case: route 3 always
    // reaches handleGetProfileDouble, while both 9 and -1 fall through to the default.
    switch (route) {
      case 0:
        GalvoliaFlutterBase.GalvoliaInternalFlutter.handleReadSessionRestart(flutter, message, reply);
        break;
      case 1:
        GalvoliaFlutterBase.GalvoliaInternalFlutter.handleReadSessionSync(flutter, message, reply);
        break;
      case 2:
        GalvoliaFlutterBase.GalvoliaInternalFlutter.handleGetProfileInt(flutter, message, reply);
        break;
      case 3:
        GalvoliaFlutterBase.GalvoliaInternalFlutter.handleGetProfileDouble(flutter, message, reply);
        break;
      case 4:
        GalvoliaFlutterBase.GalvoliaInternalFlutter.handleGetProfileBoolean(flutter, message, reply);
        break;
      case 5:
        GalvoliaFlutterBase.GalvoliaInternalFlutter.handleGetProfileLong(flutter, message, reply);
        break;
      case 6:
        GalvoliaFlutterBase.GalvoliaInternalFlutter.handleSetProfileUnread(flutter, message, reply);
        break;
      case 7:
        GalvoliaFlutterBase.GalvoliaInternalFlutter.handleGetProfileMessageCount(flutter, message, reply);
        break;
      case 8:
        GalvoliaFlutterBase.GalvoliaInternalFlutter.handleProfileDeleteMessages(flutter, message, reply);
        break;
      // Default doubles as the ninth route, so an unexpected route value also ends up in
      // handleProfileDeleteMessagesOlderThan.
      default:
        GalvoliaFlutterBase.GalvoliaInternalFlutter.handleProfileDeleteMessagesOlderThan(flutter, message, reply);
        break;
    }
  }
}
