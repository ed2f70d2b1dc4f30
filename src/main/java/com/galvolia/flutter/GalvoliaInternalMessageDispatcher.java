/*
 * Forwards each message on one Flutter BasicMessageChannel to exactly one static
 * GalvoliaInternalFlutter method, picked by a route number fixed at construction. The constructor
 * stores the route and the GalvoliaInternalFlutter instance. onMessage switches on that route and
 * passes the instance, the raw message and the reply object to the selected method. Nothing here
 * decodes the message or answers it; all of that happens inside the target method.
 */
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
   * handleReadSessionStop.
   */
  public final int route;
  /**
   * Only forwarded, never read here; each target is static and receives this instance explicitly
   * as its first argument, so a null is passed along as null.
   */
  public final GalvoliaFlutterBase.GalvoliaInternalFlutter flutter;

  /**
   * Stores both values without validation; an unknown route is not rejected here but is handled by
   * the default branch on every message.
   */
  public GalvoliaInternalMessageDispatcher(GalvoliaFlutterBase.GalvoliaInternalFlutter flutter, int route) {
    this.route = route;
    this.flutter = flutter;
  }

  /**
   * Called once per incoming message; apart from the switch it does no work of its own, so what
   * happens to message and reply is decided entirely by the chosen static method.
   */
  @Override
  public final void onMessage(Object message, BasicMessageChannel.Reply reply) {
    // The switch reads a final field, so the choice never changes for the life of the instance:
    // route 14 always calls handleCreateReadSession, and route 29 always calls
    // handleReadSessionStop.
    switch (route) {
      // The case numbers must match the numbers used wherever these handlers are constructed;
      // renumbering a case silently sends that channel's messages to a different method.
      case 0:
        GalvoliaFlutterBase.GalvoliaInternalFlutter.handleGetProfileImagePath(flutter, message, reply);
        break;
      case 1:
        GalvoliaFlutterBase.GalvoliaInternalFlutter.handleGetProfileThumbnailPath(flutter, message, reply);
        break;
      case 2:
        GalvoliaFlutterBase.GalvoliaInternalFlutter.handleGetProfileImageOrThumbnailPath(flutter, message, reply);
        break;
      case 3:
        GalvoliaFlutterBase.GalvoliaInternalFlutter.handleResetProfile(flutter, message, reply);
        break;
      case 4:
        GalvoliaFlutterBase.GalvoliaInternalFlutter.handleGetProfileImageUrl(flutter, message, reply);
        break;
      case 5:
        GalvoliaFlutterBase.GalvoliaInternalFlutter.handleSetProfileImagePath(flutter, message, reply);
        break;
      case 6:
        GalvoliaFlutterBase.GalvoliaInternalFlutter.handleSetProfileImageUrl(flutter, message, reply);
        break;
      case 7:
        GalvoliaFlutterBase.GalvoliaInternalFlutter.handleCreateGroup(flutter, message, reply);
        break;
      case 8:
        GalvoliaFlutterBase.GalvoliaInternalFlutter.handleSetProfileLong(flutter, message, reply);
        break;
      case 9:
        GalvoliaFlutterBase.GalvoliaInternalFlutter.handleGetMembers(flutter, message, reply);
        break;
      case 10:
        GalvoliaFlutterBase.GalvoliaInternalFlutter.handleJoin(flutter, message, reply);
        break;
      case 11:
        GalvoliaFlutterBase.GalvoliaInternalFlutter.handleLeave(flutter, message, reply);
        break;
      case 12:
        GalvoliaFlutterBase.GalvoliaInternalFlutter.handleAddPin(flutter, message, reply);
        break;
      case 13:
        GalvoliaFlutterBase.GalvoliaInternalFlutter.handleEditPin(flutter, message, reply);
        break;
      case 14:
        GalvoliaFlutterBase.GalvoliaInternalFlutter.handleCreateReadSession(
            flutter, message, reply);
        break;
      case 15:
        GalvoliaFlutterBase.GalvoliaInternalFlutter.handleRemovePin(flutter, message, reply);
        break;
      case 16:
        GalvoliaFlutterBase.GalvoliaInternalFlutter.handleAddMember(flutter, message, reply);
        break;
      case 17:
        GalvoliaFlutterBase.GalvoliaInternalFlutter.handleRemoveMember(flutter, message, reply);
        break;
      case 18:
        GalvoliaFlutterBase.GalvoliaInternalFlutter.handleGetSettings(flutter, message, reply);
        break;
      case 19:
        GalvoliaFlutterBase.GalvoliaInternalFlutter.handleDeleteGroup(flutter, message, reply);
        break;
      case 20:
        GalvoliaFlutterBase.GalvoliaInternalFlutter.handleGetProfileString(flutter, message, reply);
        break;
      case 21:
        GalvoliaFlutterBase.GalvoliaInternalFlutter.handleIsOnline(flutter, message, reply);
        break;
      case 22:
        GalvoliaFlutterBase.GalvoliaInternalFlutter.handleProfileSearch(flutter, message, reply);
        break;
      case 23:
        GalvoliaFlutterBase.GalvoliaInternalFlutter.handleIsTyping(flutter, message, reply);
        break;
      case 24:
        GalvoliaFlutterBase.GalvoliaInternalFlutter.handleIsChatting(flutter, message, reply);
        break;
      case 25:
        GalvoliaFlutterBase.GalvoliaInternalFlutter.handleSetProfileMarkRead(flutter, message, reply);
        break;
      case 26:
        GalvoliaFlutterBase.GalvoliaInternalFlutter.handleReadSessionMessageCount(flutter, message, reply);
        break;
      case 27:
        GalvoliaFlutterBase.GalvoliaInternalFlutter.handleReadSessionRead(flutter, message, reply);
        break;
      // Last explicit case. Adding a case 29 would take that value away from
      // handleReadSessionStop, which now receives it through the default.
      case 28:
        GalvoliaFlutterBase.GalvoliaInternalFlutter.handleReadSessionEnableFlag(flutter, message, reply);
        break;
      // Any route not listed, including negative values or 29 and above, is served by
      // handleReadSessionStop rather than raising an error.
      default:
        GalvoliaFlutterBase.GalvoliaInternalFlutter.handleReadSessionStop(flutter, message, reply);
        break;
    }
  }
}
