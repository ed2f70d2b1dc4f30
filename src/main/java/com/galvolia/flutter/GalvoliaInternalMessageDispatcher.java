package com.galvolia.flutter;

import io.flutter.plugin.common.BasicMessageChannel;

/**
 * Same route-by-number scheme as GalvoliaInternalMessageRouter, for a second group of
 * GalvoliaInternalFlutter methods; route numbers here are local to this class, so route 0 here and
 * route 0 in the router reach different methods.
 */
public final class GalvoliaInternalMessageDispatcher implements BasicMessageChannel.MessageHandler {
  /**
   * Chosen once in the constructor; 0 to 28 hit explicit cases, anything else goes to
   * handleInternal67.
   */
  public final int route;
  public final GalvoliaFlutterBase.GalvoliaInternalFlutter flutter;

  public GalvoliaInternalMessageDispatcher(GalvoliaFlutterBase.GalvoliaInternalFlutter flutter, int route) {
    this.route = route;
    this.flutter = flutter;
  }

  @Override
  public final void onMessage(Object message, BasicMessageChannel.Reply reply) {
    // Each case index is a contract with the code that registers this handler with a given route;
    // adding a method means appending a new case rather than shifting existing numbers.
    switch (route) {
      case 0:
        GalvoliaFlutterBase.GalvoliaInternalFlutter.invokeSetUpHandler43(flutter, message, reply);
        break;
      case 1:
        GalvoliaFlutterBase.GalvoliaInternalFlutter.invokeSetUpHandler44(flutter, message, reply);
        break;
      case 2:
        GalvoliaFlutterBase.GalvoliaInternalFlutter.handleInternal45(flutter, message, reply);
        break;
      case 3:
        GalvoliaFlutterBase.GalvoliaInternalFlutter.invokeSetUpHandler12(flutter, message, reply);
        break;
      case 4:
        GalvoliaFlutterBase.GalvoliaInternalFlutter.handleInternal46(flutter, message, reply);
        break;
      case 5:
        GalvoliaFlutterBase.GalvoliaInternalFlutter.forwardSetUp47(flutter, message, reply);
        break;
      case 6:
        GalvoliaFlutterBase.GalvoliaInternalFlutter.forwardSetUp48(flutter, message, reply);
        break;
      case 7:
        GalvoliaFlutterBase.GalvoliaInternalFlutter.handleInternal49(flutter, message, reply);
        break;
      case 8:
        GalvoliaFlutterBase.GalvoliaInternalFlutter.handleInternal4(flutter, message, reply);
        break;
      case 9:
        GalvoliaFlutterBase.GalvoliaInternalFlutter.handleInternal50(flutter, message, reply);
        break;
      case 10:
        GalvoliaFlutterBase.GalvoliaInternalFlutter.handleInternal51(flutter, message, reply);
        break;
      case 11:
        GalvoliaFlutterBase.GalvoliaInternalFlutter.handleInternal52(flutter, message, reply);
        break;
      case 12:
        GalvoliaFlutterBase.GalvoliaInternalFlutter.invokeSetUpHandler53(flutter, message, reply);
        break;
      case 13:
        GalvoliaFlutterBase.GalvoliaInternalFlutter.invokeSetUpHandler54(flutter, message, reply);
        break;
      case 14:
        GalvoliaFlutterBase.GalvoliaInternalFlutter.handleCreateReadSession(
            flutter, message, reply);
        break;
      case 15:
        GalvoliaFlutterBase.GalvoliaInternalFlutter.handleInternal55(flutter, message, reply);
        break;
      case 16:
        GalvoliaFlutterBase.GalvoliaInternalFlutter.handleInternal56(flutter, message, reply);
        break;
      case 17:
        GalvoliaFlutterBase.GalvoliaInternalFlutter.handleInternal57(flutter, message, reply);
        break;
      case 18:
        GalvoliaFlutterBase.GalvoliaInternalFlutter.handleInternal58(flutter, message, reply);
        break;
      case 19:
        GalvoliaFlutterBase.GalvoliaInternalFlutter.handleInternal59(flutter, message, reply);
        break;
      case 20:
        GalvoliaFlutterBase.GalvoliaInternalFlutter.forwardSetUp5(flutter, message, reply);
        break;
      case 21:
        GalvoliaFlutterBase.GalvoliaInternalFlutter.forwardSetUp60(flutter, message, reply);
        break;
      case 22:
        GalvoliaFlutterBase.GalvoliaInternalFlutter.handleRequest(flutter, message, reply);
        break;
      case 23:
        GalvoliaFlutterBase.GalvoliaInternalFlutter.handleInternal62(flutter, message, reply);
        break;
      case 24:
        GalvoliaFlutterBase.GalvoliaInternalFlutter.handleInternal63(flutter, message, reply);
        break;
      case 25:
        GalvoliaFlutterBase.GalvoliaInternalFlutter.handleInternal14(flutter, message, reply);
        break;
      case 26:
        GalvoliaFlutterBase.GalvoliaInternalFlutter.handleInternal64(flutter, message, reply);
        break;
      case 27:
        GalvoliaFlutterBase.GalvoliaInternalFlutter.handleInternal65(flutter, message, reply);
        break;
      case 28:
        GalvoliaFlutterBase.GalvoliaInternalFlutter.handleInternal66(flutter, message, reply);
        break;
      // Any route not listed, including negative values or 29 and above, is served by
      // handleInternal67 rather than raising an error.
      default:
        GalvoliaFlutterBase.GalvoliaInternalFlutter.handleInternal67(flutter, message, reply);
        break;
    }
  }
}
