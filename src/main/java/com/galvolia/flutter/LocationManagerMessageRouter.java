/*
 * Dispatches the messages of one Flutter BasicMessageChannel to a static
 * GalvoliaLocationManagerFlutter method, selected by a route number fixed at construction. The
 * constructor stores the route and the GalvoliaLocationManagerFlutter instance. onMessage switches
 * on the route and forwards the instance, the raw message and the reply to the selected method;
 * decoding and replying happen only inside that method.
 */
package com.galvolia.flutter;

import io.flutter.plugin.common.BasicMessageChannel;

/**
 * Single handler class for the location manager channels; the route picks which
 * GalvoliaLocationManagerFlutter static method handles the traffic.
 */
public final class LocationManagerMessageRouter implements BasicMessageChannel.MessageHandler {
  /**
   * Values 0 to 10 reach explicit cases; every other value, including negatives, reaches
   * handleGetCustomLocation through the default.
   */
  public final int route;
  /**
   * Only forwarded as the first argument to the static target; a null is passed along unchanged.
   */
  public final GalvoliaFlutterBase.GalvoliaLocationManagerFlutter flutter;

  public LocationManagerMessageRouter(GalvoliaFlutterBase.GalvoliaLocationManagerFlutter flutter, int route) {
    this.route = route;
    this.flutter = flutter;
  }

  @Override
  public final void onMessage(Object message, BasicMessageChannel.Reply reply) {
    // Route is final, so the target never changes: route 2 always starts distance tracking via
    // handleStartDistanceTracking, route 3 stops it, and route 11 lands in the default.
    switch (route) {
      case 0:
        GalvoliaFlutterBase.GalvoliaLocationManagerFlutter.handleStart(flutter, message, reply);
        break;
      case 1:
        GalvoliaFlutterBase.GalvoliaLocationManagerFlutter.handleGetLocation(
            flutter, message, reply);
        break;
      case 2:
        GalvoliaFlutterBase.GalvoliaLocationManagerFlutter.handleStartDistanceTracking(
            flutter, message, reply);
        break;
      case 3:
        GalvoliaFlutterBase.GalvoliaLocationManagerFlutter.handleStopDistanceTracking(
            flutter, message, reply);
        break;
      case 4:
        GalvoliaFlutterBase.GalvoliaLocationManagerFlutter.handleGetDistanceCovered(
            flutter, message, reply);
        break;
      case 5:
        GalvoliaFlutterBase.GalvoliaLocationManagerFlutter.handleStop(flutter, message, reply);
        break;
      case 6:
        GalvoliaFlutterBase.GalvoliaLocationManagerFlutter.handleSetListenerDefault(
            flutter, message, reply);
        break;
      case 7:
        GalvoliaFlutterBase.GalvoliaLocationManagerFlutter.handleSetAccessLevels(
            flutter, message, reply);
        break;
      case 8:
        GalvoliaFlutterBase.GalvoliaLocationManagerFlutter.handleSetLocation(
            flutter, message, reply);
        break;
      case 9:
        GalvoliaFlutterBase.GalvoliaLocationManagerFlutter.handleResetLocation(
            flutter, message, reply);
        break;
      case 10:
        GalvoliaFlutterBase.GalvoliaLocationManagerFlutter.handleGetDeviceLocation(
            flutter, message, reply);
        break;
      // Serves route 11 and also any unexpected value, so a mistaken route is not an error here;
      // it quietly calls handleGetCustomLocation.
      default:
        GalvoliaFlutterBase.GalvoliaLocationManagerFlutter.handleGetCustomLocation(
            flutter, message, reply);
        break;
    }
  }
}
