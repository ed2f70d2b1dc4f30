package com.galvolia.flutter;

import io.flutter.plugin.common.BasicMessageChannel;

/**
 * Route-indexed handler for a third, smaller group of GalvoliaInternalFlutter methods, with ten
 * targets.
 */
public final class GalvoliaInternalEventRouter implements BasicMessageChannel.MessageHandler {
  /**
   * Values 0 to 8 select explicit cases; every other value reaches invokeSetUpHandler18.
   */
  public final int route;
  public final GalvoliaFlutterBase.GalvoliaInternalFlutter flutter;

  public GalvoliaInternalEventRouter(GalvoliaFlutterBase.GalvoliaInternalFlutter flutter, int route) {
    this.route = route;
    this.flutter = flutter;
  }

  @Override
  public final void onMessage(Object message, BasicMessageChannel.Reply reply) {
    switch (route) {
      case 0:
        GalvoliaFlutterBase.GalvoliaInternalFlutter.invokeSetUpHandler68(flutter, message, reply);
        break;
      case 1:
        GalvoliaFlutterBase.GalvoliaInternalFlutter.handleInternal69(flutter, message, reply);
        break;
      case 2:
        GalvoliaFlutterBase.GalvoliaInternalFlutter.handleInternal6(flutter, message, reply);
        break;
      case 3:
        GalvoliaFlutterBase.GalvoliaInternalFlutter.invokeSetUpHandler7(flutter, message, reply);
        break;
      case 4:
        GalvoliaFlutterBase.GalvoliaInternalFlutter.handleInternal8(flutter, message, reply);
        break;
      case 5:
        GalvoliaFlutterBase.GalvoliaInternalFlutter.handleInternal9(flutter, message, reply);
        break;
      case 6:
        GalvoliaFlutterBase.GalvoliaInternalFlutter.handleInternal15(flutter, message, reply);
        break;
      case 7:
        GalvoliaFlutterBase.GalvoliaInternalFlutter.handleInternal16(flutter, message, reply);
        break;
      case 8:
        GalvoliaFlutterBase.GalvoliaInternalFlutter.invokeSetUpHandler17(flutter, message, reply);
        break;
      // Default doubles as the ninth route, so an unexpected route value also ends up in
      // invokeSetUpHandler18.
      default:
        GalvoliaFlutterBase.GalvoliaInternalFlutter.invokeSetUpHandler18(flutter, message, reply);
        break;
    }
  }
}
