package com.galvolia.flutter;

import io.flutter.plugin.common.BasicMessageChannel;

/**
 * One handler instance per channel: the route number picked at construction selects which static
 * GalvoliaInternalFlutter method receives every message on that channel, so a single class serves 30
 * channels instead of 30 anonymous handlers.
 */
public final class GalvoliaInternalMessageRouter implements BasicMessageChannel.MessageHandler {
  /**
   * Fixed for the life of the handler; values 0 to 28 map to explicit cases and any other value,
   * including negatives, falls through to the default branch.
   */
  public final int route;
  /**
   * Passed unchanged as the first argument to the target method, which does the actual decoding of
   * the message and the reply.
   */
  public final GalvoliaFlutterBase.GalvoliaInternalFlutter flutter;

  public GalvoliaInternalMessageRouter(GalvoliaFlutterBase.GalvoliaInternalFlutter flutter, int route) {
    this.route = route;
    this.flutter = flutter;
  }

  @Override
  public final void onMessage(Object message, BasicMessageChannel.Reply reply) {
    // The case numbers must stay aligned with the route values used when the handlers are created;
    // renumbering a case silently sends that channel's traffic to another method.
    switch (route) {
      case 0:
        GalvoliaFlutterBase.GalvoliaInternalFlutter.forwardSetUp0(flutter, message, reply);
        break;
      case 1:
        GalvoliaFlutterBase.GalvoliaInternalFlutter.handleInternal19(flutter, message, reply);
        break;
      case 2:
        GalvoliaFlutterBase.GalvoliaInternalFlutter.handleInternal1(flutter, message, reply);
        break;
      case 3:
        GalvoliaFlutterBase.GalvoliaInternalFlutter.handleInternal20(flutter, message, reply);
        break;
      case 4:
        GalvoliaFlutterBase.GalvoliaInternalFlutter.handleInternal21(flutter, message, reply);
        break;
      case 5:
        GalvoliaFlutterBase.GalvoliaInternalFlutter.handleInternal22(flutter, message, reply);
        break;
      case 6:
        GalvoliaFlutterBase.GalvoliaInternalFlutter.handleSetProfile(flutter, message, reply);
        break;
      case 7:
        GalvoliaFlutterBase.GalvoliaInternalFlutter.invokeSetUpHandler24(flutter, message, reply);
        break;
      case 8:
        GalvoliaFlutterBase.GalvoliaInternalFlutter.handleInternal25(flutter, message, reply);
        break;
      case 9:
        GalvoliaFlutterBase.GalvoliaInternalFlutter.handleInternal26(flutter, message, reply);
        break;
      case 10:
        GalvoliaFlutterBase.GalvoliaInternalFlutter.invokeSetUpHandler27(flutter, message, reply);
        break;
      case 11:
        GalvoliaFlutterBase.GalvoliaInternalFlutter.handleInternal10(flutter, message, reply);
        break;
      case 12:
        GalvoliaFlutterBase.GalvoliaInternalFlutter.handleInternal28(flutter, message, reply);
        break;
      case 13:
        GalvoliaFlutterBase.GalvoliaInternalFlutter.forwardSetUp29(flutter, message, reply);
        break;
      case 14:
        GalvoliaFlutterBase.GalvoliaInternalFlutter.handleInternal2(flutter, message, reply);
        break;
      case 15:
        GalvoliaFlutterBase.GalvoliaInternalFlutter.handleInternal30(flutter, message, reply);
        break;
      case 16:
        GalvoliaFlutterBase.GalvoliaInternalFlutter.handleInternal31(flutter, message, reply);
        break;
      case 17:
        GalvoliaFlutterBase.GalvoliaInternalFlutter.handleInternal32(flutter, message, reply);
        break;
      case 18:
        GalvoliaFlutterBase.GalvoliaInternalFlutter.forwardSetUp33(flutter, message, reply);
        break;
      case 19:
        GalvoliaFlutterBase.GalvoliaInternalFlutter.invokeSetUpHandler34(flutter, message, reply);
        break;
      case 20:
        GalvoliaFlutterBase.GalvoliaInternalFlutter.handleInternal35(flutter, message, reply);
        break;
      case 21:
        GalvoliaFlutterBase.GalvoliaInternalFlutter.handleInternal36(flutter, message, reply);
        break;
      case 22:
        GalvoliaFlutterBase.GalvoliaInternalFlutter.handleInternal11(flutter, message, reply);
        break;
      case 23:
        GalvoliaFlutterBase.GalvoliaInternalFlutter.forwardSetUp37(flutter, message, reply);
        break;
      case 24:
        GalvoliaFlutterBase.GalvoliaInternalFlutter.handleInternal38(flutter, message, reply);
        break;
      case 25:
        GalvoliaFlutterBase.GalvoliaInternalFlutter.forwardSetUp39(flutter, message, reply);
        break;
      case 26:
        GalvoliaFlutterBase.GalvoliaInternalFlutter.invokeSetUpHandler3(flutter, message, reply);
        break;
      case 27:
        GalvoliaFlutterBase.GalvoliaInternalFlutter.handleInternal40(flutter, message, reply);
        break;
      case 28:
        GalvoliaFlutterBase.GalvoliaInternalFlutter.handleInternal41(flutter, message, reply);
        break;
      // Catches every route outside 0 to 28, so an out-of-range route never throws here but lands
      // in handleInternal42.
      default:
        GalvoliaFlutterBase.GalvoliaInternalFlutter.handleInternal42(flutter, message, reply);
        break;
    }
  }
}
