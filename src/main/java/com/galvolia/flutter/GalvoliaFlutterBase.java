/*
 * Bridges Dart callers and host implementations over Flutter basic message channels, in both
 * directions. Each setUp binds every method of one API to its own channel under PREFIX. It wraps
 * the implementation so that an incoming argument list is decoded by position with the small
 * helpers, the method is called, and run replies once with the result or an error list; a null api
 * unregisters the same channels. Data classes cross through GalvoliaFlutterBaseCodec as a tag byte
 * plus a positional field list, made by toList and read by fromList. GalvoliaListenerFlutter sends
 * events the other way and maps Dart's reply to its Result callback.
 */
package com.galvolia.flutter;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import io.flutter.plugin.common.BasicMessageChannel;
import io.flutter.plugin.common.BasicMessageChannel.MessageHandler;
import io.flutter.plugin.common.BasicMessageChannel.Reply;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MessageCodec;
import io.flutter.plugin.common.StandardMessageCodec;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * Pigeon-style bridge between Dart and the host: six host APIs, the data classes they exchange,
 * the codec that carries those classes, and the Dart-side event API. Each host method has its own
 * channel "galvolia.com/&lt;Api&gt;.&lt;method&gt;"; its message is the list of arguments and its reply
 * is a one-element list with the result, or a three-element list (code, message, details) for an
 * error. Events go to Dart on "galvolia.com/GalvoliaListenerFlutter.&lt;event&gt;".
 */
public class GalvoliaFlutterBase {
  /**
   * Prepended by handle and by GalvoliaListenerFlutter.send to every channel name, so both
   * directions change together if it does; the names the Dart side listens and calls on must carry
   * the same prefix.
   */
  static final String PREFIX = "galvolia.com/";

  /** An error with a code and details, replied to Dart as such. */
  public static class FlutterError extends RuntimeException {
    /**
     * Sent as the first element of the three-element error reply; details goes third, after the
     * message from super.
     */
    public final String code;
    public final Object details;

    public FlutterError(@NonNull String code, @Nullable String message, @Nullable Object details) {
      // The message is kept by RuntimeException, so wrapError reads it back through getMessage.
      super(message);
      this.code = code;
      this.details = details;
    }
  }

  /**
   * Turns any throwable into the three-element error reply. A FlutterError keeps its own code,
   * message and details. Anything else gets its simple class name as the code, its toString as the
   * message and its cause as text, so a ClassCastException without a cause becomes
   * ["ClassCastException", "java.lang.ClassCastException: ...", "Cause: null"].
   */
  static ArrayList<Object> wrapError(Throwable exception) {
    if (exception instanceof FlutterError) {
      FlutterError error = (FlutterError) exception;
      return new ArrayList<>(Arrays.asList(error.code, error.getMessage(), error.details));
    }
    // The third slot is always a String here, even when there is no cause, so Dart never sees null
    // details for a host exception.
    return new ArrayList<>(Arrays.asList(exception.getClass().getSimpleName(), exception.toString(),
        "Cause: " + exception.getCause()));
  }

  /** Callback of an asynchronous call. */
  public interface Result<T> {
    /**
     * Called with null by GalvoliaListenerFlutter.send when Dart answers with a list of at most
     * one element.
     */
    void success(T result);

    /**
     * Receives a FlutterError: one built from Dart's error list, or a channel-error when the reply
     * is not a list at all.
     */
    void error(Throwable error);
  }

  /**
   * Produces the single reply value; it is declared to throw Exception so checked failures of an
   * implementation reach run and become error replies.
   */
  interface Body { Object run() throws Exception; }

  /**
   * Like Body, but given the raw decoded message, which is the argument list, so register can
   * build one handler per method from a lambda.
   */
  interface Call { Object run(Object message) throws Exception; }

  /** Replies with [result], or with the error list when the body throws. */
  static void run(Reply<Object> reply, Body body) {
    // The success reply has one element, added even when it is null, so a void method answers
    // [null].
    ArrayList<Object> wrapped = new ArrayList<>();
    try {
      // Argument decoding also happens inside the body, so a missing index or a wrongly typed
      // argument throws here and is answered as an error instead of escaping the channel handler.
      wrapped.add(body.run());
    } catch (Throwable exception) {
      // Catching Throwable rather than Exception also covers Error subclasses, so nothing thrown
      // by the body leaves the handler without a reply.
      wrapped = wrapError(exception);
    }
    // Exactly one reply per message, on both the success and the failure path; Dart's pending call
    // completes either way.
    reply.reply(wrapped);
  }

  /** Registers one method channel; a null api clears it. */
  static void register(BinaryMessenger messenger, MessageCodec<Object> codec, String name, Object api, Call call) {
    // The lambda exists only when api is non-null, so call never runs against a null api. A null
    // handler instead removes whatever was registered under the name.
    handle(messenger, codec, name, api == null ? null : (message, reply) -> run(reply, () -> call.run(message)));
  }

  static void handle(BinaryMessenger messenger, MessageCodec<Object> codec, String name, MessageHandler<Object> handler) {
    // Binds the handler to the messenger under PREFIX + name. A later registration on the same
    // name replaces the earlier one, so calling a setUp again rebinds every channel of that API to
    // the new api.
    new BasicMessageChannel<>(messenger, PREFIX + name, codec).setMessageHandler(handler);
  }

  // Argument decoding: the message is the argument list; Dart ints arrive as Integer or Long.
  static Object a(Object message, int i) { return ((List<?>) message).get(i); }
  /**
   * Dart ints may arrive as Integer or Long; both are Numbers, so Integer 7 becomes 7L. null stays
   * null, so nullable long arguments and fields stay null instead of throwing.
   */
  static Long asLong(Object v) { return v == null ? null : ((Number) v).longValue(); }
  /**
   * Reads argument i as a Long; for the message ["key", 3], l(message, 1) gives 3L.
   */
  static Long l(Object message, int i) { return asLong(a(message, i)); }
  /**
   * A direct cast: an argument of another type throws ClassCastException, which run turns into an
   * error reply, and null passes through.
   */
  static String s(Object message, int i) { return (String) a(message, i); }
  /**
   * No Number widening is done here, so an int sent where a double is expected fails the cast and
   * is answered as an error.
   */
  static Double d(Object message, int i) { return (Double) a(message, i); }
  static Boolean b(Object message, int i) { return (Boolean) a(message, i); }
  /**
   * Decodes an integer-list argument into a new list of Longs, converting each Integer or Long
   * element, so [1, 2] becomes [1L, 2L].
   */
  static List<Long> ll(Object message, int i) {
    List<?> list = (List<?>) a(message, i);
    // A null list stays null rather than becoming empty, so the implementation can tell an absent
    // list from an empty one.
    if (list == null) return null;
    List<Long> longs = new ArrayList<>();
    // Null elements are kept as null by asLong, so the result has the same length and positions as
    // the input.
    for (Object v : list) longs.add(asLong(v));
    return longs;
  }

  /**
   * A profile as it crosses the channels. Its six fields travel by position in the order toList
   * writes them, and fromList reads them back by the same indices. Adding or reordering a field
   * means changing both methods and the Dart side together.
   */
  public static final class GalvoliaProfileFlutter {
    private String address;
    private Long groupId;
    private Long uid;
    private String name;
    private Long hash_id;
    private Boolean selfProfile;
    public String getAddress() { return address; }
    public void setAddress(String v) { address = v; }
    public Long getGroupId() { return groupId; }
    public void setGroupId(Long v) { groupId = v; }
    public Long getUid() { return uid; }
    public void setUid(Long v) { uid = v; }
    public String getName() { return name; }
    public void setName(String v) { name = v; }
    public Long getHash_id() { return hash_id; }
    public void setHash_id(Long v) { hash_id = v; }
    public Boolean getSelfProfile() { return selfProfile; }
    public void setSelfProfile(Boolean v) { selfProfile = v; }
    ArrayList<Object> toList() {
      // Index 0 is address and index 5 is selfProfile. A null field is sent as null in its slot,
      // so every later index stays in place.
      return new ArrayList<>(Arrays.asList(address, groupId, uid, name, hash_id, selfProfile));
    }
    /**
     * Called by the codec with the decoded field list. A shorter list throws
     * IndexOutOfBoundsException, and the numeric fields go through asLong because Dart ints may
     * arrive as Integer.
     */
    static GalvoliaProfileFlutter fromList(List<?> list) {
      GalvoliaProfileFlutter o = new GalvoliaProfileFlutter();
      o.setAddress((String) list.get(0));
      o.setGroupId(asLong(list.get(1)));
      o.setUid(asLong(list.get(2)));
      o.setName((String) list.get(3));
      o.setHash_id(asLong(list.get(4)));
      o.setSelfProfile((Boolean) list.get(5));
      return o;
    }
  }

  /**
   * A broken-down timestamp holding both numeric parts and ready-made strings. It has eleven
   * positional fields: eight numbers first, then the three strings.
   */
  public static final class GalvoliaDateTimeFlutter {
    private Long ts;
    private Long year;
    private Long month;
    private Long wday;
    private Long day;
    private Long hour;
    private Long min;
    private Long sec;
    private String date;
    private String time;
    private String ndate;
    public Long getTs() { return ts; }
    public void setTs(Long v) { ts = v; }
    public Long getYear() { return year; }
    public void setYear(Long v) { year = v; }
    public Long getMonth() { return month; }
    public void setMonth(Long v) { month = v; }
    public Long getWday() { return wday; }
    public void setWday(Long v) { wday = v; }
    public Long getDay() { return day; }
    public void setDay(Long v) { day = v; }
    public Long getHour() { return hour; }
    public void setHour(Long v) { hour = v; }
    public Long getMin() { return min; }
    public void setMin(Long v) { min = v; }
    public Long getSec() { return sec; }
    public void setSec(Long v) { sec = v; }
    public String getDate() { return date; }
    public void setDate(String v) { date = v; }
    public String getTime() { return time; }
    public void setTime(String v) { time = v; }
    public String getNdate() { return ndate; }
    public void setNdate(String v) { ndate = v; }
    ArrayList<Object> toList() {
      // The order ts, year, month, wday, day, hour, min, sec, date, time, ndate is the wire layout
      // that fromList and the Dart side index into.
      return new ArrayList<>(Arrays.asList(ts, year, month, wday, day, hour, min, sec, date, time, ndate));
    }
    /**
     * Reads indices 0 to 7 as Longs through asLong and indices 8 to 10 as Strings, mirroring
     * toList.
     */
    static GalvoliaDateTimeFlutter fromList(List<?> list) {
      GalvoliaDateTimeFlutter o = new GalvoliaDateTimeFlutter();
      o.setTs(asLong(list.get(0)));
      o.setYear(asLong(list.get(1)));
      o.setMonth(asLong(list.get(2)));
      o.setWday(asLong(list.get(3)));
      o.setDay(asLong(list.get(4)));
      o.setHour(asLong(list.get(5)));
      o.setMin(asLong(list.get(6)));
      o.setSec(asLong(list.get(7)));
      o.setDate((String) list.get(8));
      o.setTime((String) list.get(9));
      o.setNdate((String) list.get(10));
      return o;
    }
  }

  /**
   * A message with its ids, metadata, location, attachment fields, texts and the profiles it
   * concerns. It has twenty positional fields, three of which hold other data classes: ts, profile
   * and groupProfile.
   */
  public static final class GalvoliaMessageFlutter {
    private Long mid;
    private Long refid;
    private Long rsid;
    private GalvoliaDateTimeFlutter ts;
    private Long flags;
    private Long type;
    private Long status;
    private Long expiry;
    private Long origin;
    private Double latitude;
    private Double longitude;
    private Long fileType;
    private Long fileSize;
    private String filePath;
    private String title;
    private String subtitle;
    private String footer;
    private String message;
    private GalvoliaProfileFlutter profile;
    private GalvoliaProfileFlutter groupProfile;
    public Long getMid() { return mid; }
    public void setMid(Long v) { mid = v; }
    public Long getRefid() { return refid; }
    public void setRefid(Long v) { refid = v; }
    public Long getRsid() { return rsid; }
    public void setRsid(Long v) { rsid = v; }
    public GalvoliaDateTimeFlutter getTs() { return ts; }
    public void setTs(GalvoliaDateTimeFlutter v) { ts = v; }
    public Long getFlags() { return flags; }
    public void setFlags(Long v) { flags = v; }
    public Long getType() { return type; }
    public void setType(Long v) { type = v; }
    public Long getStatus() { return status; }
    public void setStatus(Long v) { status = v; }
    public Long getExpiry() { return expiry; }
    public void setExpiry(Long v) { expiry = v; }
    public Long getOrigin() { return origin; }
    public void setOrigin(Long v) { origin = v; }
    public Double getLatitude() { return latitude; }
    public void setLatitude(Double v) { latitude = v; }
    public Double getLongitude() { return longitude; }
    public void setLongitude(Double v) { longitude = v; }
    public Long getFileType() { return fileType; }
    public void setFileType(Long v) { fileType = v; }
    public Long getFileSize() { return fileSize; }
    public void setFileSize(Long v) { fileSize = v; }
    public String getFilePath() { return filePath; }
    public void setFilePath(String v) { filePath = v; }
    public String getTitle() { return title; }
    public void setTitle(String v) { title = v; }
    public String getSubtitle() { return subtitle; }
    public void setSubtitle(String v) { subtitle = v; }
    public String getFooter() { return footer; }
    public void setFooter(String v) { footer = v; }
    public String getMessage() { return message; }
    public void setMessage(String v) { message = v; }
    public GalvoliaProfileFlutter getProfile() { return profile; }
    public void setProfile(GalvoliaProfileFlutter v) { profile = v; }
    public GalvoliaProfileFlutter getGroupProfile() { return groupProfile; }
    public void setGroupProfile(GalvoliaProfileFlutter v) { groupProfile = v; }
    /**
     * The nested ts, profile and groupProfile go into the list as objects; the codec's writeValue
     * then writes each with its own tag inside this list.
     */
    ArrayList<Object> toList() {
      return new ArrayList<>(Arrays.asList(mid, refid, rsid, ts, flags, type, status, expiry, origin, latitude, longitude, fileType, fileSize, filePath, title, subtitle, footer, message, profile, groupProfile));
    }
    static GalvoliaMessageFlutter fromList(List<?> list) {
      GalvoliaMessageFlutter o = new GalvoliaMessageFlutter();
      o.setMid(asLong(list.get(0)));
      o.setRefid(asLong(list.get(1)));
      o.setRsid(asLong(list.get(2)));
      // A plain cast is enough for nested data classes: readValue decodes the whole field list
      // before fromList runs, so index 3 already holds a GalvoliaDateTimeFlutter built from tag
      // 129, or null.
      o.setTs((GalvoliaDateTimeFlutter) list.get(3));
      o.setFlags(asLong(list.get(4)));
      o.setType(asLong(list.get(5)));
      o.setStatus(asLong(list.get(6)));
      o.setExpiry(asLong(list.get(7)));
      o.setOrigin(asLong(list.get(8)));
      // Coordinates arrive as Double and are cast rather than widened; an int in these slots fails
      // the cast.
      o.setLatitude((Double) list.get(9));
      o.setLongitude((Double) list.get(10));
      o.setFileType(asLong(list.get(11)));
      o.setFileSize(asLong(list.get(12)));
      o.setFilePath((String) list.get(13));
      o.setTitle((String) list.get(14));
      o.setSubtitle((String) list.get(15));
      o.setFooter((String) list.get(16));
      o.setMessage((String) list.get(17));
      // Indices 18 and 19 were likewise built from tag 128 before this call, or are null.
      o.setProfile((GalvoliaProfileFlutter) list.get(18));
      o.setGroupProfile((GalvoliaProfileFlutter) list.get(19));
      return o;
    }
  }

  /**
   * A presence update: two Longs and the two profiles it concerns, in four positional fields.
   */
  public static final class GalvoliaPresenceFlutter {
    private Long presence;
    private Long value;
    private GalvoliaProfileFlutter profile;
    private GalvoliaProfileFlutter groupProfile;
    public Long getPresence() { return presence; }
    public void setPresence(Long v) { presence = v; }
    public Long getValue() { return value; }
    public void setValue(Long v) { value = v; }
    public GalvoliaProfileFlutter getProfile() { return profile; }
    public void setProfile(GalvoliaProfileFlutter v) { profile = v; }
    public GalvoliaProfileFlutter getGroupProfile() { return groupProfile; }
    public void setGroupProfile(GalvoliaProfileFlutter v) { groupProfile = v; }
    /**
     * Order: presence, value, profile, groupProfile.
     */
    ArrayList<Object> toList() {
      return new ArrayList<>(Arrays.asList(presence, value, profile, groupProfile));
    }
    /**
     * The profiles at indices 2 and 3 arrive already decoded, so only the two Longs need asLong.
     */
    static GalvoliaPresenceFlutter fromList(List<?> list) {
      GalvoliaPresenceFlutter o = new GalvoliaPresenceFlutter();
      o.setPresence(asLong(list.get(0)));
      o.setValue(asLong(list.get(1)));
      o.setProfile((GalvoliaProfileFlutter) list.get(2));
      o.setGroupProfile((GalvoliaProfileFlutter) list.get(3));
      return o;
    }
  }

  /**
   * A location reading: five Double measures followed by its timestamp as a nested tag-129 value.
   */
  public static final class GalvoliaLocationFlutter {
    private Double latitude;
    private Double longitude;
    private Double accuracy;
    private Double speed;
    private Double distance;
    private GalvoliaDateTimeFlutter ts;
    public Double getLatitude() { return latitude; }
    public void setLatitude(Double v) { latitude = v; }
    public Double getLongitude() { return longitude; }
    public void setLongitude(Double v) { longitude = v; }
    public Double getAccuracy() { return accuracy; }
    public void setAccuracy(Double v) { accuracy = v; }
    public Double getSpeed() { return speed; }
    public void setSpeed(Double v) { speed = v; }
    public Double getDistance() { return distance; }
    public void setDistance(Double v) { distance = v; }
    public GalvoliaDateTimeFlutter getTs() { return ts; }
    public void setTs(GalvoliaDateTimeFlutter v) { ts = v; }
    ArrayList<Object> toList() {
      return new ArrayList<>(Arrays.asList(latitude, longitude, accuracy, speed, distance, ts));
    }
    static GalvoliaLocationFlutter fromList(List<?> list) {
      GalvoliaLocationFlutter o = new GalvoliaLocationFlutter();
      // These five slots are cast, not converted, so they must hold doubles on the Dart side.
      o.setLatitude((Double) list.get(0));
      o.setLongitude((Double) list.get(1));
      o.setAccuracy((Double) list.get(2));
      o.setSpeed((Double) list.get(3));
      o.setDistance((Double) list.get(4));
      o.setTs((GalvoliaDateTimeFlutter) list.get(5));
      return o;
    }
  }

  /**
   * Group settings, passed to createGroup and carried by onGroupSettings events: the name first,
   * then five Longs.
   */
  public static final class GalvoliaGroupSettingsFlutter {
    private String name;
    private Long flags;
    private Long callFlags;
    private Long expiry;
    private Long callDuration;
    private Long videoResolution;
    public String getName() { return name; }
    public void setName(String v) { name = v; }
    public Long getFlags() { return flags; }
    public void setFlags(Long v) { flags = v; }
    public Long getCallFlags() { return callFlags; }
    public void setCallFlags(Long v) { callFlags = v; }
    public Long getExpiry() { return expiry; }
    public void setExpiry(Long v) { expiry = v; }
    public Long getCallDuration() { return callDuration; }
    public void setCallDuration(Long v) { callDuration = v; }
    public Long getVideoResolution() { return videoResolution; }
    public void setVideoResolution(Long v) { videoResolution = v; }
    /**
     * Order: name, flags, callFlags, expiry, callDuration, videoResolution.
     */
    ArrayList<Object> toList() {
      return new ArrayList<>(Arrays.asList(name, flags, callFlags, expiry, callDuration, videoResolution));
    }
    static GalvoliaGroupSettingsFlutter fromList(List<?> list) {
      GalvoliaGroupSettingsFlutter o = new GalvoliaGroupSettingsFlutter();
      o.setName((String) list.get(0));
      o.setFlags(asLong(list.get(1)));
      o.setCallFlags(asLong(list.get(2)));
      o.setExpiry(asLong(list.get(3)));
      o.setCallDuration(asLong(list.get(4)));
      o.setVideoResolution(asLong(list.get(5)));
      return o;
    }
  }

  /**
   * Member permissions: six Longs. They are nested in pins and passed to the pin and member calls.
   */
  public static final class GalvoliaMemberPermissionsFlutter {
    private Long flags;
    private Long adminFlags;
    private Long callFlags;
    private Long expiry;
    private Long callDuration;
    private Long videoResolution;
    public Long getFlags() { return flags; }
    public void setFlags(Long v) { flags = v; }
    public Long getAdminFlags() { return adminFlags; }
    public void setAdminFlags(Long v) { adminFlags = v; }
    public Long getCallFlags() { return callFlags; }
    public void setCallFlags(Long v) { callFlags = v; }
    public Long getExpiry() { return expiry; }
    public void setExpiry(Long v) { expiry = v; }
    public Long getCallDuration() { return callDuration; }
    public void setCallDuration(Long v) { callDuration = v; }
    public Long getVideoResolution() { return videoResolution; }
    public void setVideoResolution(Long v) { videoResolution = v; }
    /**
     * Order: flags, adminFlags, callFlags, expiry, callDuration, videoResolution.
     */
    ArrayList<Object> toList() {
      return new ArrayList<>(Arrays.asList(flags, adminFlags, callFlags, expiry, callDuration, videoResolution));
    }
    static GalvoliaMemberPermissionsFlutter fromList(List<?> list) {
      GalvoliaMemberPermissionsFlutter o = new GalvoliaMemberPermissionsFlutter();
      o.setFlags(asLong(list.get(0)));
      o.setAdminFlags(asLong(list.get(1)));
      o.setCallFlags(asLong(list.get(2)));
      o.setExpiry(asLong(list.get(3)));
      o.setCallDuration(asLong(list.get(4)));
      o.setVideoResolution(asLong(list.get(5)));
      return o;
    }
  }

  /**
   * A pin, with its permissions nested as a tag-134 value in the second slot.
   */
  public static final class GalvoliaGroupPinFlutter {
    private Long pin;
    private GalvoliaMemberPermissionsFlutter permissions;
    public Long getPin() { return pin; }
    public void setPin(Long v) { pin = v; }
    public GalvoliaMemberPermissionsFlutter getPermissions() { return permissions; }
    public void setPermissions(GalvoliaMemberPermissionsFlutter v) { permissions = v; }
    ArrayList<Object> toList() {
      return new ArrayList<>(Arrays.asList(pin, permissions));
    }
    static GalvoliaGroupPinFlutter fromList(List<?> list) {
      GalvoliaGroupPinFlutter o = new GalvoliaGroupPinFlutter();
      o.setPin(asLong(list.get(0)));
      // The permissions object was already built by the codec from tag 134, so it is cast as it
      // is.
      o.setPermissions((GalvoliaMemberPermissionsFlutter) list.get(1));
      return o;
    }
  }

  /**
   * One member of a group: its profile, nested as tag 128, then the admin and owner flags.
   */
  public static final class GalvoliaGroupMemberFlutter {
    private GalvoliaProfileFlutter profile;
    private Boolean admin;
    private Boolean owner;
    public GalvoliaProfileFlutter getProfile() { return profile; }
    public void setProfile(GalvoliaProfileFlutter v) { profile = v; }
    public Boolean getAdmin() { return admin; }
    public void setAdmin(Boolean v) { admin = v; }
    public Boolean getOwner() { return owner; }
    public void setOwner(Boolean v) { owner = v; }
    ArrayList<Object> toList() {
      return new ArrayList<>(Arrays.asList(profile, admin, owner));
    }
    static GalvoliaGroupMemberFlutter fromList(List<?> list) {
      GalvoliaGroupMemberFlutter o = new GalvoliaGroupMemberFlutter();
      o.setProfile((GalvoliaProfileFlutter) list.get(0));
      o.setAdmin((Boolean) list.get(1));
      o.setOwner((Boolean) list.get(2));
      return o;
    }
  }

  /**
   * The parsed form of a phone number, with its country data and, in the last slot, the profile it
   * belongs to. It has eleven positional fields.
   */
  public static final class GalvoliaPhoneContactFlutter {
    private String phoneNumber;
    private String name;
    private String nationalNumber;
    private String formattedPhoneNumber;
    private String country;
    private String countryIsoCode;
    private Long countryPhoneCode;
    private Long type;
    private Boolean valid;
    private Boolean possiblyValid;
    private GalvoliaProfileFlutter profile;
    public String getPhoneNumber() { return phoneNumber; }
    public void setPhoneNumber(String v) { phoneNumber = v; }
    public String getName() { return name; }
    public void setName(String v) { name = v; }
    public String getNationalNumber() { return nationalNumber; }
    public void setNationalNumber(String v) { nationalNumber = v; }
    public String getFormattedPhoneNumber() { return formattedPhoneNumber; }
    public void setFormattedPhoneNumber(String v) { formattedPhoneNumber = v; }
    public String getCountry() { return country; }
    public void setCountry(String v) { country = v; }
    public String getCountryIsoCode() { return countryIsoCode; }
    public void setCountryIsoCode(String v) { countryIsoCode = v; }
    public Long getCountryPhoneCode() { return countryPhoneCode; }
    public void setCountryPhoneCode(Long v) { countryPhoneCode = v; }
    public Long getType() { return type; }
    public void setType(Long v) { type = v; }
    public Boolean getValid() { return valid; }
    public void setValid(Boolean v) { valid = v; }
    public Boolean getPossiblyValid() { return possiblyValid; }
    public void setPossiblyValid(Boolean v) { possiblyValid = v; }
    public GalvoliaProfileFlutter getProfile() { return profile; }
    public void setProfile(GalvoliaProfileFlutter v) { profile = v; }
    /**
     * Order: six strings (number, name, national, formatted, country, ISO code), then the country
     * phone code and type, the two validity flags, and the profile.
     */
    ArrayList<Object> toList() {
      return new ArrayList<>(Arrays.asList(phoneNumber, name, nationalNumber, formattedPhoneNumber, country, countryIsoCode, countryPhoneCode, type, valid, possiblyValid, profile));
    }
    /**
     * Strings at 0 to 5, Longs at 6 and 7, Booleans at 8 and 9, and the nested profile at 10.
     */
    static GalvoliaPhoneContactFlutter fromList(List<?> list) {
      GalvoliaPhoneContactFlutter o = new GalvoliaPhoneContactFlutter();
      o.setPhoneNumber((String) list.get(0));
      o.setName((String) list.get(1));
      o.setNationalNumber((String) list.get(2));
      o.setFormattedPhoneNumber((String) list.get(3));
      o.setCountry((String) list.get(4));
      o.setCountryIsoCode((String) list.get(5));
      o.setCountryPhoneCode(asLong(list.get(6)));
      o.setType(asLong(list.get(7)));
      o.setValid((Boolean) list.get(8));
      o.setPossiblyValid((Boolean) list.get(9));
      o.setProfile((GalvoliaProfileFlutter) list.get(10));
      return o;
    }
  }

  /** The standard types, then the data classes as tags 128 to 137 followed by their field lists. */
  static class GalvoliaFlutterBaseCodec extends StandardMessageCodec {
    /**
     * One shared instance; CODEC and getCodec hand it out, and it encodes every channel here
     * except the GalvoliaFlutter ones.
     */
    static final GalvoliaFlutterBaseCodec INSTANCE = new GalvoliaFlutterBaseCodec();

    @Override
    protected Object readValueOfType(byte type, ByteBuffer buffer) {
      // StandardMessageCodec calls this for each type byte it does not handle itself. The casts
      // give byte values -128 to -119, the same signed values the type byte read from the buffer
      // has, so tag 130 in the stream matches the message case.
      switch (type) {
        // The next value after the tag is the field list. readValue decodes it fully, nested tags
        // included, before fromList runs.
        case (byte) 128: return GalvoliaProfileFlutter.fromList((List<?>) readValue(buffer));
        case (byte) 129: return GalvoliaDateTimeFlutter.fromList((List<?>) readValue(buffer));
        case (byte) 130: return GalvoliaMessageFlutter.fromList((List<?>) readValue(buffer));
        case (byte) 131: return GalvoliaPresenceFlutter.fromList((List<?>) readValue(buffer));
        case (byte) 132: return GalvoliaLocationFlutter.fromList((List<?>) readValue(buffer));
        case (byte) 133: return GalvoliaGroupSettingsFlutter.fromList((List<?>) readValue(buffer));
        case (byte) 134: return GalvoliaMemberPermissionsFlutter.fromList((List<?>) readValue(buffer));
        case (byte) 135: return GalvoliaGroupPinFlutter.fromList((List<?>) readValue(buffer));
        case (byte) 136: return GalvoliaGroupMemberFlutter.fromList((List<?>) readValue(buffer));
        case (byte) 137: return GalvoliaPhoneContactFlutter.fromList((List<?>) readValue(buffer));
        // Standard types, and any tag outside 128 to 137, are left to the superclass.
        default: return super.readValueOfType(type, buffer);
      }
    }

    @Override
    protected void writeValue(ByteArrayOutputStream stream, Object value) {
      // The tag chosen here must equal the case for the same class in readValueOfType, or values
      // would come back as a different class.
      int tag;
      List<Object> fields;
      // The classes are final and unrelated, so at most one branch matches and the order of the
      // tests does not matter.
      if (value instanceof GalvoliaProfileFlutter) { tag = 128; fields = ((GalvoliaProfileFlutter) value).toList(); }
      else if (value instanceof GalvoliaDateTimeFlutter) { tag = 129; fields = ((GalvoliaDateTimeFlutter) value).toList(); }
      else if (value instanceof GalvoliaMessageFlutter) { tag = 130; fields = ((GalvoliaMessageFlutter) value).toList(); }
      else if (value instanceof GalvoliaPresenceFlutter) { tag = 131; fields = ((GalvoliaPresenceFlutter) value).toList(); }
      else if (value instanceof GalvoliaLocationFlutter) { tag = 132; fields = ((GalvoliaLocationFlutter) value).toList(); }
      else if (value instanceof GalvoliaGroupSettingsFlutter) { tag = 133; fields = ((GalvoliaGroupSettingsFlutter) value).toList(); }
      else if (value instanceof GalvoliaMemberPermissionsFlutter) { tag = 134; fields = ((GalvoliaMemberPermissionsFlutter) value).toList(); }
      else if (value instanceof GalvoliaGroupPinFlutter) { tag = 135; fields = ((GalvoliaGroupPinFlutter) value).toList(); }
      else if (value instanceof GalvoliaGroupMemberFlutter) { tag = 136; fields = ((GalvoliaGroupMemberFlutter) value).toList(); }
      else if (value instanceof GalvoliaPhoneContactFlutter) { tag = 137; fields = ((GalvoliaPhoneContactFlutter) value).toList(); }
      else { super.writeValue(stream, value); return; }
      // ByteArrayOutputStream.write keeps the low eight bits, so tag 130 is written as the byte
      // read back as (byte) 130.
      stream.write(tag);
      // Written through this override, so data classes inside the field list get their own tags. A
      // message becomes 130, then a twenty-element list whose ts slot is 129 followed by an
      // eleven-element list.
      writeValue(stream, fields);
    }
  }

  /** The start-up and global calls; primitives only, so the plain codec carries them. */
  public interface GalvoliaFlutter {
    void setDatabase(@NonNull String dbname);
    void setAccessToken(@NonNull String token);
    void backupDatabase(@NonNull String dbname);
    /**
     * The second value is decoded with l, so either an int or null from Dart is accepted.
     */
    void restoreDatabase(@NonNull String dbname, @NonNull Long unused);
    void start();
    void stop();
    void syncNow();
    void reset();
    /**
     * contacts and accessLevels may be null. accessLevels is converted to Longs, while contacts is
     * passed on as received.
     */
    void syncContacts(@Nullable List<String> contacts, @NonNull Boolean contact, @NonNull Boolean subscribe, @Nullable List<Long> accessLevels, @NonNull Boolean asUpdate, @NonNull Boolean force);
    String getAppIdForAccessToken();
    String getAddress();
    Long getUniqueMessageId();
    Long getTimestamp();
    Long getUid();
    Long databaseAge();
    Long backupAge();
    void setPushToken(@NonNull String pushToken, @NonNull Boolean unRegister);

    /**
     * Covers the unchecked cast of the contacts list in syncContacts.
     */
    @SuppressWarnings("unchecked")
    static void setUp(@NonNull BinaryMessenger m, @Nullable GalvoliaFlutter api) {
      // A fresh GalvoliaFlutterCodec per setUp instead of CODEC, so these seventeen channels are
      // encoded by that codec rather than by GalvoliaFlutterBaseCodec.
      MessageCodec<Object> c = new GalvoliaFlutterCodec();
      // With PREFIX this gives channel names such as galvolia.com/GalvoliaFlutter.setDatabase.
      String p = "GalvoliaFlutter.";
      // Void methods return null from the lambda, so Dart receives [null] on success.
      register(m, c, p + "setDatabase", api, msg -> { api.setDatabase(s(msg, 0)); return null; });
      register(m, c, p + "setAccessToken", api, msg -> { api.setAccessToken(s(msg, 0)); return null; });
      register(m, c, p + "backupDatabase", api, msg -> { api.backupDatabase(s(msg, 0)); return null; });
      register(m, c, p + "restoreDatabase", api, msg -> { api.restoreDatabase(s(msg, 0), l(msg, 1)); return null; });
      register(m, c, p + "start", api, msg -> { api.start(); return null; });
      register(m, c, p + "stop", api, msg -> { api.stop(); return null; });
      register(m, c, p + "syncNow", api, msg -> { api.syncNow(); return null; });
      register(m, c, p + "reset", api, msg -> { api.reset(); return null; });
      register(m, c, p + "syncContacts", api, msg -> {
        // Six arguments by position: contacts, contact, subscribe, accessLevels, asUpdate, force.
        // The elements of contacts are not checked to be Strings here.
        api.syncContacts((List<String>) a(msg, 0), b(msg, 1), b(msg, 2), ll(msg, 3), b(msg, 4), b(msg, 5));
        return null;
      });
      // Getters hand their value straight to run, so a null return reaches Dart as [null].
      register(m, c, p + "getAppIdForAccessToken", api, msg -> api.getAppIdForAccessToken());
      register(m, c, p + "getAddress", api, msg -> api.getAddress());
      register(m, c, p + "getUniqueMessageId", api, msg -> api.getUniqueMessageId());
      register(m, c, p + "getTimestamp", api, msg -> api.getTimestamp());
      register(m, c, p + "getUid", api, msg -> api.getUid());
      register(m, c, p + "databaseAge", api, msg -> api.databaseAge());
      register(m, c, p + "backupAge", api, msg -> api.backupAge());
      register(m, c, p + "setPushToken", api, msg -> { api.setPushToken(s(msg, 0), b(msg, 1)); return null; });
    }
  }

  /**
   * Profiles, messages, groups, presence and read sessions. Each method's channel is served by one
   * of three router classes, whose route number selects the static handler below.
   */
  public interface GalvoliaInternalFlutter {
    void setProfileString(@NonNull Long profileId, @NonNull String key, @NonNull String value, @NonNull Long flags);
    void setProfileInt(@NonNull Long profileId, @NonNull String key, @NonNull Long value, @NonNull Long flags);
    void setProfileDouble(@NonNull Long profileId, @NonNull String key, @NonNull Double value, @NonNull Long flags);
    void setProfileBoolean(@NonNull Long profileId, @NonNull String key, @NonNull Boolean value, @NonNull Long flags);
    void setProfileLong(@NonNull Long profileId, @NonNull String key, @NonNull Long value, @NonNull Long flags);
    String getProfileString(@NonNull Long profileId, @NonNull String key, @NonNull String defaultValue);
    Long getProfileInt(@NonNull Long profileId, @NonNull String key, @NonNull Long defaultValue);
    Double getProfileDouble(@NonNull Long profileId, @NonNull String key, @NonNull Double defaultValue);
    Boolean getProfileBoolean(@NonNull Long profileId, @NonNull String key, @NonNull Boolean defaultValue);
    Long getProfileLong(@NonNull Long profileId, @NonNull String key, @NonNull Long defaultValue);
    Long hasProfileValue(@NonNull Long profileId, @NonNull String key);
    Map<String, Object> getProfileValues(@NonNull Long profileId);
    void resetProfile(@NonNull Long profileId);
    /**
     * The only method here whose first argument is a nullable profile object; its handler passes a
     * null profile through unchanged.
     */
    Long createReadSession(@Nullable GalvoliaProfileFlutter profile, @NonNull Long flags, @NonNull Long threadId, @Nullable String pattern);
    Long setProfileMarkRead(@NonNull Long profileId, @NonNull Boolean markReadFlag);
    Long setProfileUnread(@NonNull Long profileId);
    Long getProfileMessageCount(@NonNull Long profileId, @NonNull Long groupId, @NonNull Long flags);
    void profileDeleteMessages(@NonNull Long profileId, @NonNull Long fromTime);
    void profileDeleteMessagesOlderThan(@NonNull Long profileId, @NonNull Long fromTime);
    void profileClearMessages(@NonNull Long profileId, @NonNull Long fromTime);
    void blockProfile(@NonNull Long profileId, @NonNull Boolean blockFlag);
    void blockProfileSubscription(@NonNull Long profileId, @NonNull Boolean blockFlag);
    void profileSubscribe(@NonNull Long profileId, @NonNull Boolean blockFlag);
    void setProfile(@NonNull GalvoliaProfileFlutter profile);
    void blockMessages(@NonNull Long profileId, @NonNull Boolean blockFlag);
    void blockGroupMessages(@NonNull Long profileId, @NonNull Boolean blockFlag);
    void block(@NonNull Long profileId, @NonNull Boolean blockFlag);
    void blockCalls(@NonNull Long profileId, @NonNull Boolean blockFlag);
    void blockVideoCalls(@NonNull Long profileId, @NonNull Boolean blockFlag);
    void profileSetAccessLevels(@NonNull Long profileId, @Nullable List<Long> accessLevels);
    Boolean toggleBlock(@NonNull Long profileId);
    Long getSubscriptionStatus(@NonNull Long profileId);
    GalvoliaDateTimeFlutter getProfileLastSeen(@NonNull Long profileId);
    GalvoliaLocationFlutter subscribeLocation(@NonNull Long profileId, @NonNull Long expiryInSeconds, @NonNull Long expiryReportInterval);
    void shareLocation(@NonNull Long profileId, @NonNull Long expiryInSeconds, @NonNull Long expiryReportInterval, @NonNull Boolean allowActionNotification);
    void sendMessage(@NonNull GalvoliaMessageFlutter msg);
    void sendPresence(@NonNull GalvoliaPresenceFlutter presence);
    GalvoliaProfileFlutter getProfile(@NonNull String address, @Nullable Long groupId);
    GalvoliaProfileFlutter getSelfProfile();
    Long profileSearchInit(@NonNull Double lat, @NonNull Double lon, @NonNull Long distance, @NonNull Long ageSeconds, @NonNull Boolean contactSearch, @NonNull Boolean groupSearch);
    void profileSetVisibility(@NonNull Long profileId, @NonNull Long visibility);
    GalvoliaDateTimeFlutter getTimestamp(@NonNull Long timestamp, @NonNull Boolean naturalDate, @NonNull Long naturalDateFormat);
    Long getProfileImage(@NonNull Long profileId, @NonNull Long current, @NonNull Long direction);
    String getProfileImagePath(@NonNull Long profileId, @NonNull Long position);
    String getProfileThumbnailPath(@NonNull Long profileId, @NonNull Long position);
    String getProfileImageOrThumbnailPath(@NonNull Long profileId, @NonNull Long position);
    String getProfileImageUrl(@NonNull Long profileId, @NonNull Long position);
    Boolean setProfileImagePath(@NonNull Long profileId, @NonNull String path, @NonNull Long position, @NonNull Long flags);
    Boolean setProfileImageUrl(@NonNull Long profileId, @NonNull String url, @NonNull Long position, @NonNull Long flags);
    void createGroup(@NonNull GalvoliaGroupSettingsFlutter groupSettings);
    void getMembers(@NonNull GalvoliaProfileFlutter profile, @NonNull Long maxCount, @NonNull Boolean refresh);
    void join(@NonNull GalvoliaProfileFlutter profile, @NonNull Long expiryInSeconds);
    void leave(@NonNull GalvoliaProfileFlutter profile);
    void addPin(@NonNull GalvoliaProfileFlutter profile, @NonNull GalvoliaMemberPermissionsFlutter permissions);
    void editPin(@NonNull GalvoliaProfileFlutter profile, @NonNull Long mid, @NonNull GalvoliaMemberPermissionsFlutter permissions);
    void removePin(@NonNull GalvoliaProfileFlutter profile, @NonNull Long mid);
    void addMember(@NonNull GalvoliaProfileFlutter profile, @NonNull String address, @NonNull GalvoliaMemberPermissionsFlutter permissions, @NonNull Long maxCount);
    void removeMember(@NonNull GalvoliaProfileFlutter profile, @NonNull String address);
    void getSettings(@NonNull GalvoliaProfileFlutter profile);
    void deleteGroup(@NonNull GalvoliaProfileFlutter profile);
    Boolean isOnline(@NonNull Long profileId);
    Boolean profileSearch(@NonNull Long requestId, @NonNull Boolean refresh);
    Boolean isTyping(@NonNull Long profileId, @NonNull Long groupid);
    Boolean isChatting(@NonNull Long profileId, @NonNull Long groupid);
    /**
     * The ReadSession methods keep their capitalised names in INTERNAL too, so their channels are
     * named, for example, galvolia.com/GalvoliaInternalFlutter.ReadSessionRead.
     */
    Long ReadSessionMessageCount(@NonNull Long sessionId, @NonNull Long selectOptions);
    Long ReadSessionRead(@NonNull Long sessionId, @NonNull Long count);
    void ReadSessionEnableFlag(@NonNull Long sessionId, @NonNull Long flag, @NonNull Boolean enable);
    void ReadSessionStop(@NonNull Long sessionId);
    void ReadSessionRestart(@NonNull Long sessionId);
    void ReadSessionSync(@NonNull Long sessionId, @NonNull Long count);

    static void setUp(@NonNull BinaryMessenger m, @Nullable GalvoliaInternalFlutter api) {
      // Route r of GalvoliaInternalMessageRouter gets the channel named by
      // INTERNAL[INTERNAL_ROUTER[r]], so route 1 is handler 19, profileClearMessages, on
      // galvolia.com/GalvoliaInternalFlutter.profileClearMessages.
      for (int r = 0; r < INTERNAL_ROUTER.length; r++)
        handle(m, CODEC, INTERNAL_API + INTERNAL[INTERNAL_ROUTER[r]], api == null ? null : new GalvoliaInternalMessageRouter(api, r));
      // The same scheme with GalvoliaInternalMessageDispatcher: route 0 is handler 43,
      // getProfileImagePath, and route 3 is handler 12, resetProfile.
      for (int r = 0; r < INTERNAL_DISPATCHER.length; r++)
        handle(m, CODEC, INTERNAL_API + INTERNAL[INTERNAL_DISPATCHER[r]], api == null ? null : new GalvoliaInternalMessageDispatcher(api, r));
      // The last ten routes: route 2 of GalvoliaInternalEventRouter is handler 6, getProfileInt.
      // With a null api, all three loops clear their channels.
      for (int r = 0; r < INTERNAL_EVENT_ROUTER.length; r++)
        handle(m, CODEC, INTERNAL_API + INTERNAL[INTERNAL_EVENT_ROUTER[r]], api == null ? null : new GalvoliaInternalEventRouter(api, r));
    }

    /**
     * Each handler decodes the argument list in the interface method's parameter order, here
     * profileId at 0, key at 1, value at 2 and flags at 3, and then replies through run.
     */
    static void handleSetProfileString(GalvoliaInternalFlutter api, Object m, Reply<Object> r) { run(r, () -> { api.setProfileString(l(m, 0), s(m, 1), s(m, 2), l(m, 3)); return null; }); }
    static void handleSetProfileInt(GalvoliaInternalFlutter api, Object m, Reply<Object> r) { run(r, () -> { api.setProfileInt(l(m, 0), s(m, 1), l(m, 2), l(m, 3)); return null; }); }
    static void handleSetProfileDouble(GalvoliaInternalFlutter api, Object m, Reply<Object> r) { run(r, () -> { api.setProfileDouble(l(m, 0), s(m, 1), d(m, 2), l(m, 3)); return null; }); }
    static void handleSetProfileBoolean(GalvoliaInternalFlutter api, Object m, Reply<Object> r) { run(r, () -> { api.setProfileBoolean(l(m, 0), s(m, 1), b(m, 2), l(m, 3)); return null; }); }
    static void handleSetProfileLong(GalvoliaInternalFlutter api, Object m, Reply<Object> r) { run(r, () -> { api.setProfileLong(l(m, 0), s(m, 1), l(m, 2), l(m, 3)); return null; }); }
    /**
     * Getters pass the implementation's value as the reply; defaultValue is decoded with the same
     * helper as the value it stands for.
     */
    static void handleGetProfileString(GalvoliaInternalFlutter api, Object m, Reply<Object> r) { run(r, () -> api.getProfileString(l(m, 0), s(m, 1), s(m, 2))); }
    static void handleGetProfileInt(GalvoliaInternalFlutter api, Object m, Reply<Object> r) { run(r, () -> api.getProfileInt(l(m, 0), s(m, 1), l(m, 2))); }
    static void handleGetProfileDouble(GalvoliaInternalFlutter api, Object m, Reply<Object> r) { run(r, () -> api.getProfileDouble(l(m, 0), s(m, 1), d(m, 2))); }
    static void handleGetProfileBoolean(GalvoliaInternalFlutter api, Object m, Reply<Object> r) { run(r, () -> api.getProfileBoolean(l(m, 0), s(m, 1), b(m, 2))); }
    static void handleGetProfileLong(GalvoliaInternalFlutter api, Object m, Reply<Object> r) { run(r, () -> api.getProfileLong(l(m, 0), s(m, 1), l(m, 2))); }
    static void handleHasProfileValue(GalvoliaInternalFlutter api, Object m, Reply<Object> r) { run(r, () -> api.hasProfileValue(l(m, 0), s(m, 1))); }
    /**
     * The returned map is encoded by CODEC, so any data class among its values is written with its
     * tag.
     */
    static void handleGetProfileValues(GalvoliaInternalFlutter api, Object m, Reply<Object> r) { run(r, () -> api.getProfileValues(l(m, 0))); }
    static void handleResetProfile(GalvoliaInternalFlutter api, Object m, Reply<Object> r) { run(r, () -> { api.resetProfile(l(m, 0)); return null; }); }
    /**
     * profile may be null: a returns null and the cast of null succeeds, so the implementation
     * receives null.
     */
    static void handleCreateReadSession(GalvoliaInternalFlutter api, Object m, Reply<Object> r) { run(r, () -> api.createReadSession((GalvoliaProfileFlutter) a(m, 0), l(m, 1), l(m, 2), s(m, 3))); }
    static void handleSetProfileMarkRead(GalvoliaInternalFlutter api, Object m, Reply<Object> r) { run(r, () -> api.setProfileMarkRead(l(m, 0), b(m, 1))); }
    static void handleSetProfileUnread(GalvoliaInternalFlutter api, Object m, Reply<Object> r) { run(r, () -> api.setProfileUnread(l(m, 0))); }
    static void handleGetProfileMessageCount(GalvoliaInternalFlutter api, Object m, Reply<Object> r) { run(r, () -> api.getProfileMessageCount(l(m, 0), l(m, 1), l(m, 2))); }
    static void handleProfileDeleteMessages(GalvoliaInternalFlutter api, Object m, Reply<Object> r) { run(r, () -> { api.profileDeleteMessages(l(m, 0), l(m, 1)); return null; }); }
    static void handleProfileDeleteMessagesOlderThan(GalvoliaInternalFlutter api, Object m, Reply<Object> r) { run(r, () -> { api.profileDeleteMessagesOlderThan(l(m, 0), l(m, 1)); return null; }); }
    static void handleProfileClearMessages(GalvoliaInternalFlutter api, Object m, Reply<Object> r) { run(r, () -> { api.profileClearMessages(l(m, 0), l(m, 1)); return null; }); }
    static void handleBlockProfile(GalvoliaInternalFlutter api, Object m, Reply<Object> r) { run(r, () -> { api.blockProfile(l(m, 0), b(m, 1)); return null; }); }
    static void handleBlockProfileSubscription(GalvoliaInternalFlutter api, Object m, Reply<Object> r) { run(r, () -> { api.blockProfileSubscription(l(m, 0), b(m, 1)); return null; }); }
    static void handleProfileSubscribe(GalvoliaInternalFlutter api, Object m, Reply<Object> r) { run(r, () -> { api.profileSubscribe(l(m, 0), b(m, 1)); return null; }); }
    /**
     * The argument arrives already built from tag 128 by the codec, so a cast is enough.
     */
    static void handleSetProfile(GalvoliaInternalFlutter api, Object m, Reply<Object> r) { run(r, () -> { api.setProfile((GalvoliaProfileFlutter) a(m, 0)); return null; }); }
    static void handleBlockMessages(GalvoliaInternalFlutter api, Object m, Reply<Object> r) { run(r, () -> { api.blockMessages(l(m, 0), b(m, 1)); return null; }); }
    static void handleBlockGroupMessages(GalvoliaInternalFlutter api, Object m, Reply<Object> r) { run(r, () -> { api.blockGroupMessages(l(m, 0), b(m, 1)); return null; }); }
    static void handleBlock(GalvoliaInternalFlutter api, Object m, Reply<Object> r) { run(r, () -> { api.block(l(m, 0), b(m, 1)); return null; }); }
    static void handleBlockCalls(GalvoliaInternalFlutter api, Object m, Reply<Object> r) { run(r, () -> { api.blockCalls(l(m, 0), b(m, 1)); return null; }); }
    static void handleBlockVideoCalls(GalvoliaInternalFlutter api, Object m, Reply<Object> r) { run(r, () -> { api.blockVideoCalls(l(m, 0), b(m, 1)); return null; }); }
    /**
     * accessLevels goes through ll, so null stays null and Integer elements become Longs.
     */
    static void handleProfileSetAccessLevels(GalvoliaInternalFlutter api, Object m, Reply<Object> r) { run(r, () -> { api.profileSetAccessLevels(l(m, 0), ll(m, 1)); return null; }); }
    static void handleToggleBlock(GalvoliaInternalFlutter api, Object m, Reply<Object> r) { run(r, () -> api.toggleBlock(l(m, 0))); }
    static void handleGetSubscriptionStatus(GalvoliaInternalFlutter api, Object m, Reply<Object> r) { run(r, () -> api.getSubscriptionStatus(l(m, 0))); }
    static void handleGetProfileLastSeen(GalvoliaInternalFlutter api, Object m, Reply<Object> r) { run(r, () -> api.getProfileLastSeen(l(m, 0))); }
    /**
     * The GalvoliaLocationFlutter result goes back to Dart with tag 132.
     */
    static void handleSubscribeLocation(GalvoliaInternalFlutter api, Object m, Reply<Object> r) { run(r, () -> api.subscribeLocation(l(m, 0), l(m, 1), l(m, 2))); }
    static void handleShareLocation(GalvoliaInternalFlutter api, Object m, Reply<Object> r) { run(r, () -> { api.shareLocation(l(m, 0), l(m, 1), l(m, 2), b(m, 3)); return null; }); }
    static void handleSendMessage(GalvoliaInternalFlutter api, Object m, Reply<Object> r) { run(r, () -> { api.sendMessage((GalvoliaMessageFlutter) a(m, 0)); return null; }); }
    static void handleSendPresence(GalvoliaInternalFlutter api, Object m, Reply<Object> r) { run(r, () -> { api.sendPresence((GalvoliaPresenceFlutter) a(m, 0)); return null; }); }
    /**
     * groupId may be null; l passes null through instead of throwing.
     */
    static void handleGetProfile(GalvoliaInternalFlutter api, Object m, Reply<Object> r) { run(r, () -> api.getProfile(s(m, 0), l(m, 1))); }
    static void handleGetSelfProfile(GalvoliaInternalFlutter api, Object m, Reply<Object> r) { run(r, () -> api.getSelfProfile()); }
    static void handleProfileSearchInit(GalvoliaInternalFlutter api, Object m, Reply<Object> r) { run(r, () -> api.profileSearchInit(d(m, 0), d(m, 1), l(m, 2), l(m, 3), b(m, 4), b(m, 5))); }
    static void handleProfileSetVisibility(GalvoliaInternalFlutter api, Object m, Reply<Object> r) { run(r, () -> { api.profileSetVisibility(l(m, 0), l(m, 1)); return null; }); }
    /**
     * Three arguments, a Long, a Boolean and a Long; the GalvoliaDateTimeFlutter result goes back
     * with tag 129.
     */
    static void handleGetTimestamp(GalvoliaInternalFlutter api, Object m, Reply<Object> r) { run(r, () -> api.getTimestamp(l(m, 0), b(m, 1), l(m, 2))); }
    static void handleGetProfileImage(GalvoliaInternalFlutter api, Object m, Reply<Object> r) { run(r, () -> api.getProfileImage(l(m, 0), l(m, 1), l(m, 2))); }
    static void handleGetProfileImagePath(GalvoliaInternalFlutter api, Object m, Reply<Object> r) { run(r, () -> api.getProfileImagePath(l(m, 0), l(m, 1))); }
    static void handleGetProfileThumbnailPath(GalvoliaInternalFlutter api, Object m, Reply<Object> r) { run(r, () -> api.getProfileThumbnailPath(l(m, 0), l(m, 1))); }
    static void handleGetProfileImageOrThumbnailPath(GalvoliaInternalFlutter api, Object m, Reply<Object> r) { run(r, () -> api.getProfileImageOrThumbnailPath(l(m, 0), l(m, 1))); }
    static void handleGetProfileImageUrl(GalvoliaInternalFlutter api, Object m, Reply<Object> r) { run(r, () -> api.getProfileImageUrl(l(m, 0), l(m, 1))); }
    static void handleSetProfileImagePath(GalvoliaInternalFlutter api, Object m, Reply<Object> r) { run(r, () -> api.setProfileImagePath(l(m, 0), s(m, 1), l(m, 2), l(m, 3))); }
    static void handleSetProfileImageUrl(GalvoliaInternalFlutter api, Object m, Reply<Object> r) { run(r, () -> api.setProfileImageUrl(l(m, 0), s(m, 1), l(m, 2), l(m, 3))); }
    static void handleCreateGroup(GalvoliaInternalFlutter api, Object m, Reply<Object> r) { run(r, () -> { api.createGroup((GalvoliaGroupSettingsFlutter) a(m, 0)); return null; }); }
    static void handleGetMembers(GalvoliaInternalFlutter api, Object m, Reply<Object> r) { run(r, () -> { api.getMembers((GalvoliaProfileFlutter) a(m, 0), l(m, 1), b(m, 2)); return null; }); }
    static void handleJoin(GalvoliaInternalFlutter api, Object m, Reply<Object> r) { run(r, () -> { api.join((GalvoliaProfileFlutter) a(m, 0), l(m, 1)); return null; }); }
    static void handleLeave(GalvoliaInternalFlutter api, Object m, Reply<Object> r) { run(r, () -> { api.leave((GalvoliaProfileFlutter) a(m, 0)); return null; }); }
    static void handleAddPin(GalvoliaInternalFlutter api, Object m, Reply<Object> r) { run(r, () -> { api.addPin((GalvoliaProfileFlutter) a(m, 0), (GalvoliaMemberPermissionsFlutter) a(m, 1)); return null; }); }
    /**
     * Mixed arguments: a tag-128 profile at 0, a Long at 1 and a tag-134 permissions object at 2.
     */
    static void handleEditPin(GalvoliaInternalFlutter api, Object m, Reply<Object> r) { run(r, () -> { api.editPin((GalvoliaProfileFlutter) a(m, 0), l(m, 1), (GalvoliaMemberPermissionsFlutter) a(m, 2)); return null; }); }
    static void handleRemovePin(GalvoliaInternalFlutter api, Object m, Reply<Object> r) { run(r, () -> { api.removePin((GalvoliaProfileFlutter) a(m, 0), l(m, 1)); return null; }); }
    /**
     * Four arguments: the group profile, the member address, the permissions object and maxCount
     * as a Long.
     */
    static void handleAddMember(GalvoliaInternalFlutter api, Object m, Reply<Object> r) { run(r, () -> { api.addMember((GalvoliaProfileFlutter) a(m, 0), s(m, 1), (GalvoliaMemberPermissionsFlutter) a(m, 2), l(m, 3)); return null; }); }
    static void handleRemoveMember(GalvoliaInternalFlutter api, Object m, Reply<Object> r) { run(r, () -> { api.removeMember((GalvoliaProfileFlutter) a(m, 0), s(m, 1)); return null; }); }
    static void handleGetSettings(GalvoliaInternalFlutter api, Object m, Reply<Object> r) { run(r, () -> { api.getSettings((GalvoliaProfileFlutter) a(m, 0)); return null; }); }
    static void handleDeleteGroup(GalvoliaInternalFlutter api, Object m, Reply<Object> r) { run(r, () -> { api.deleteGroup((GalvoliaProfileFlutter) a(m, 0)); return null; }); }
    static void handleIsOnline(GalvoliaInternalFlutter api, Object m, Reply<Object> r) { run(r, () -> api.isOnline(l(m, 0))); }
    static void handleProfileSearch(GalvoliaInternalFlutter api, Object m, Reply<Object> r) { run(r, () -> api.profileSearch(l(m, 0), b(m, 1))); }
    static void handleIsTyping(GalvoliaInternalFlutter api, Object m, Reply<Object> r) { run(r, () -> api.isTyping(l(m, 0), l(m, 1))); }
    static void handleIsChatting(GalvoliaInternalFlutter api, Object m, Reply<Object> r) { run(r, () -> api.isChatting(l(m, 0), l(m, 1))); }
    /**
     * Every session call takes the session id at index 0 as a Long.
     */
    static void handleReadSessionMessageCount(GalvoliaInternalFlutter api, Object m, Reply<Object> r) { run(r, () -> api.ReadSessionMessageCount(l(m, 0), l(m, 1))); }
    static void handleReadSessionRead(GalvoliaInternalFlutter api, Object m, Reply<Object> r) { run(r, () -> api.ReadSessionRead(l(m, 0), l(m, 1))); }
    static void handleReadSessionEnableFlag(GalvoliaInternalFlutter api, Object m, Reply<Object> r) { run(r, () -> { api.ReadSessionEnableFlag(l(m, 0), l(m, 1), b(m, 2)); return null; }); }
    static void handleReadSessionStop(GalvoliaInternalFlutter api, Object m, Reply<Object> r) { run(r, () -> { api.ReadSessionStop(l(m, 0)); return null; }); }
    static void handleReadSessionRestart(GalvoliaInternalFlutter api, Object m, Reply<Object> r) { run(r, () -> { api.ReadSessionRestart(l(m, 0)); return null; }); }
    static void handleReadSessionSync(GalvoliaInternalFlutter api, Object m, Reply<Object> r) { run(r, () -> { api.ReadSessionSync(l(m, 0), l(m, 1)); return null; }); }
  }

  /**
   * The one codec instance behind every channel here except the GalvoliaFlutter ones; events use
   * it too.
   */
  static final MessageCodec<Object> CODEC = GalvoliaFlutterBaseCodec.INSTANCE;

  /** The codec of every API but GalvoliaFlutter, and of the events. */
  public static @NonNull MessageCodec<Object> getCodec() {
    // Returns the same shared instance on each call.
    return CODEC;
  }

  /**
   * The prefix of every internal channel name after PREFIX; the method part comes from INTERNAL.
   */
  static final String INTERNAL_API = "GalvoliaInternalFlutter.";
  /** The internal methods by handler number: handler 1, handleSetProfileInt, serves INTERNAL[1]. */
  static final String[] INTERNAL = {
      "setProfileString", "setProfileInt", "setProfileDouble", "setProfileBoolean", "setProfileLong",
      "getProfileString", "getProfileInt", "getProfileDouble", "getProfileBoolean", "getProfileLong",
      "hasProfileValue", "getProfileValues", "resetProfile", "createReadSession",
      "setProfileMarkRead", "setProfileUnread", "getProfileMessageCount", "profileDeleteMessages",
      "profileDeleteMessagesOlderThan", "profileClearMessages", "blockProfile",
      "blockProfileSubscription", "profileSubscribe", "setProfile", "blockMessages",
      "blockGroupMessages", "block", "blockCalls", "blockVideoCalls", "profileSetAccessLevels",
      "toggleBlock", "getSubscriptionStatus", "getProfileLastSeen", "subscribeLocation",
      "shareLocation", "sendMessage", "sendPresence", "getProfile", "getSelfProfile",
      "profileSearchInit", "profileSetVisibility", "getTimestamp", "getProfileImage",
      "getProfileImagePath", "getProfileThumbnailPath", "getProfileImageOrThumbnailPath",
      "getProfileImageUrl", "setProfileImagePath", "setProfileImageUrl", "createGroup", "getMembers",
      "join", "leave", "addPin", "editPin", "removePin", "addMember", "removeMember", "getSettings",
      "deleteGroup", "isOnline", "profileSearch", "isTyping", "isChatting", "ReadSessionMessageCount",
      "ReadSessionRead", "ReadSessionEnableFlag", "ReadSessionStop", "ReadSessionRestart",
      "ReadSessionSync"};
  /** Handler number of each route of GalvoliaInternalMessageRouter, Dispatcher and EventRouter. */
  static final int[] INTERNAL_ROUTER = {0, 19, 1, 20, 21, 22, 23, 24, 25, 26, 27, 10, 28, 29, 2, 30, 31, 32, 33, 34, 35, 36, 11, 37, 38, 39, 3, 40, 41, 42};
  /**
   * Thirty routes for the dispatcher, drawn from the same number space as INTERNAL_ROUTER and
   * repeating none of its numbers.
   */
  static final int[] INTERNAL_DISPATCHER = {43, 44, 45, 12, 46, 47, 48, 49, 4, 50, 51, 52, 53, 54, 13, 55, 56, 57, 58, 59, 5, 60, 61, 62, 63, 14, 64, 65, 66, 67};
  /**
   * Ten routes for the event router. Together, the three tables hold the 70 numbers 0 to 69, each
   * once, matching INTERNAL's 70 names, so each internal method gets exactly one channel.
   */
  static final int[] INTERNAL_EVENT_ROUTER = {68, 69, 6, 7, 8, 9, 15, 16, 17, 18};

  /** Call screens go to GalvoliaCall; the messaging screens have no implementation in this SDK. */
  public interface GalvoliaUIFlutter {
    Map<String, Object> getUiDefaults();
    /**
     * Takes the address and a video flag; its Boolean result is the reply.
     */
    Boolean call(@NonNull String address, @NonNull Boolean video);
    Boolean groupCall(@NonNull GalvoliaProfileFlutter group, @NonNull Boolean video);
    void setUiDefaults(@NonNull Map<String, Object> defaults);
    void setCallUiDefaults(@NonNull Map<String, Object> defaults);
    void setGroupCallUiDefaults(@NonNull Map<String, Object> defaults);
    void launchUserList();
    void launchMessaging(@NonNull GalvoliaProfileFlutter profile);
    void showBasicProfileInfo(@NonNull GalvoliaProfileFlutter profile);
    void showEndToEndEncryptionInfo(@NonNull GalvoliaProfileFlutter profile);
    void setupBasicCustomizationDefault();

    /** Channel names by UiMessageRouter route. */
    String[] METHODS = {"getUiDefaults", "call", "groupCall", "setUiDefaults", "setCallUiDefaults",
        "setGroupCallUiDefaults", "launchUserList", "launchMessaging", "showBasicProfileInfo",
        "showEndToEndEncryptionInfo", "setupBasicCustomizationDefault"};

    static void setUp(@NonNull BinaryMessenger m, @Nullable GalvoliaUIFlutter api) {
      // Eleven channels named galvolia.com/GalvoliaUIFlutter. plus the method name; route r of
      // UiMessageRouter is index r in METHODS, so route 2 is groupCall.
      for (int r = 0; r < METHODS.length; r++)
        handle(m, CODEC, "GalvoliaUIFlutter." + METHODS[r], api == null ? null : new UiMessageRouter(api, r));
    }

    /**
     * An unchecked cast of a Dart map argument; its keys and values are not checked here.
     */
    @SuppressWarnings("unchecked")
    static Map<String, Object> map(Object m, int i) { return (Map<String, Object>) a(m, i); }

    static void handleGetUiDefaults(GalvoliaUIFlutter api, Object m, Reply<Object> r) { run(r, () -> api.getUiDefaults()); }
    /**
     * address at 0 and the video flag at 1; the implementation's Boolean is the reply.
     */
    static void handleCall(GalvoliaUIFlutter api, Object m, Reply<Object> r) { run(r, () -> api.call(s(m, 0), b(m, 1))); }
    /**
     * The group arrives as a tag-128 profile object.
     */
    static void handleGroupCall(GalvoliaUIFlutter api, Object m, Reply<Object> r) { run(r, () -> api.groupCall((GalvoliaProfileFlutter) a(m, 0), b(m, 1))); }
    /**
     * Each of the three defaults setters receives the whole map as its only argument.
     */
    static void handleSetUiDefaults(GalvoliaUIFlutter api, Object m, Reply<Object> r) { run(r, () -> { api.setUiDefaults(map(m, 0)); return null; }); }
    static void handleSetCallUiDefaults(GalvoliaUIFlutter api, Object m, Reply<Object> r) { run(r, () -> { api.setCallUiDefaults(map(m, 0)); return null; }); }
    static void handleSetGroupCallUiDefaults(GalvoliaUIFlutter api, Object m, Reply<Object> r) { run(r, () -> { api.setGroupCallUiDefaults(map(m, 0)); return null; }); }
    static void handleLaunchUserList(GalvoliaUIFlutter api, Object m, Reply<Object> r) { run(r, () -> { api.launchUserList(); return null; }); }
    static void handleLaunchMessaging(GalvoliaUIFlutter api, Object m, Reply<Object> r) { run(r, () -> { api.launchMessaging((GalvoliaProfileFlutter) a(m, 0)); return null; }); }
    static void handleShowBasicProfileInfo(GalvoliaUIFlutter api, Object m, Reply<Object> r) { run(r, () -> { api.showBasicProfileInfo((GalvoliaProfileFlutter) a(m, 0)); return null; }); }
    static void handleShowEndToEndEncryptionInfo(GalvoliaUIFlutter api, Object m, Reply<Object> r) { run(r, () -> { api.showEndToEndEncryptionInfo((GalvoliaProfileFlutter) a(m, 0)); return null; }); }
    static void handleSetupBasicCustomizationDefault(GalvoliaUIFlutter api, Object m, Reply<Object> r) { run(r, () -> { api.setupBasicCustomizationDefault(); return null; }); }
  }

  /** No method of this API is named anywhere, so it registers no channel. */
  public interface GalvoliaEndToEndEncryptionFlutter {
    /**
     * api is ignored, so neither a real api nor null changes any channel.
     */
    static void setUp(@NonNull BinaryMessenger m, @Nullable GalvoliaEndToEndEncryptionFlutter api) {}
  }

  /** Phone number lookups of GalvoliaPhoneContactsManager. */
  public interface GalvoliaPhoneContactsManagerFlutter {
    Boolean start();
    void setListenerDefault();
    GalvoliaPhoneContactFlutter setCountryCode(@NonNull String country);
    GalvoliaPhoneContactFlutter setCountryCodeFromPhoneNumber(@NonNull String number);
    GalvoliaPhoneContactFlutter getCountryCodeFromPhone(@NonNull String number);
    GalvoliaPhoneContactFlutter getCountryCode();
    GalvoliaPhoneContactFlutter getPhoneNumberInfo(@NonNull String number);

    /** Channel names by PhoneContactsMessageRouter route. */
    String[] METHODS = {"start", "setListenerDefault", "setCountryCode", "setCountryCodeFromPhoneNumber",
        "getCountryCodeFromPhone", "getCountryCode", "getPhoneNumberInfo"};

    static void setUp(@NonNull BinaryMessenger m, @Nullable GalvoliaPhoneContactsManagerFlutter api) {
      // Seven channels named from METHODS; route r of PhoneContactsMessageRouter is index r, so
      // route 4 is getCountryCodeFromPhone.
      for (int r = 0; r < METHODS.length; r++)
        handle(m, CODEC, "GalvoliaPhoneContactsManagerFlutter." + METHODS[r], api == null ? null : new PhoneContactsMessageRouter(api, r));
    }

    static void handleStart(GalvoliaPhoneContactsManagerFlutter api, Object m, Reply<Object> r) { run(r, () -> api.start()); }
    static void handleSetListenerDefault(GalvoliaPhoneContactsManagerFlutter api, Object m, Reply<Object> r) { run(r, () -> { api.setListenerDefault(); return null; }); }
    /**
     * Lookups return a GalvoliaPhoneContactFlutter, written to Dart with tag 137, or null inside
     * the one-element reply.
     */
    static void handleSetCountryCode(GalvoliaPhoneContactsManagerFlutter api, Object m, Reply<Object> r) { run(r, () -> api.setCountryCode(s(m, 0))); }
    static void handleSetCountryCodeFromPhoneNumber(GalvoliaPhoneContactsManagerFlutter api, Object m, Reply<Object> r) { run(r, () -> api.setCountryCodeFromPhoneNumber(s(m, 0))); }
    static void handleGetCountryCodeFromPhone(GalvoliaPhoneContactsManagerFlutter api, Object m, Reply<Object> r) { run(r, () -> api.getCountryCodeFromPhone(s(m, 0))); }
    static void handleGetCountryCode(GalvoliaPhoneContactsManagerFlutter api, Object m, Reply<Object> r) { run(r, () -> api.getCountryCode()); }
    static void handleGetPhoneNumberInfo(GalvoliaPhoneContactsManagerFlutter api, Object m, Reply<Object> r) { run(r, () -> api.getPhoneNumberInfo(s(m, 0))); }
  }

  /** The device location and distance tracking of GalvoliaLocationManager. */
  public interface GalvoliaLocationManagerFlutter {
    Boolean start();
    GalvoliaLocationFlutter getLocation();
    void startDistanceTracking(@NonNull Long distanceLimitAction);
    void stopDistanceTracking();
    /**
     * A Double reply, which Dart receives as a double.
     */
    Double getDistanceCovered();
    void stop();
    void setListenerDefault();
    void setAccessLevels(@Nullable List<Long> accessLevels);
    Boolean setLocation(@NonNull GalvoliaLocationFlutter location);
    Boolean resetLocation();
    GalvoliaLocationFlutter getDeviceLocation();
    GalvoliaLocationFlutter getCustomLocation();

    /** Channel names by LocationManagerMessageRouter route. */
    String[] METHODS = {"start", "getLocation", "startDistanceTracking", "stopDistanceTracking",
        "getDistanceCovered", "stop", "setListenerDefault", "setAccessLevels", "setLocation",
        "resetLocation", "getDeviceLocation", "getCustomLocation"};

    static void setUp(@NonNull BinaryMessenger m, @Nullable GalvoliaLocationManagerFlutter api) {
      // Twelve channels; route 2 of LocationManagerMessageRouter is startDistanceTracking, whose
      // only argument is a Long.
      for (int r = 0; r < METHODS.length; r++)
        handle(m, CODEC, "GalvoliaLocationManagerFlutter." + METHODS[r], api == null ? null : new LocationManagerMessageRouter(api, r));
    }

    static void handleStart(GalvoliaLocationManagerFlutter api, Object m, Reply<Object> r) { run(r, () -> api.start()); }
    static void handleGetLocation(GalvoliaLocationManagerFlutter api, Object m, Reply<Object> r) { run(r, () -> api.getLocation()); }
    /**
     * distanceLimitAction is read with l, so an Integer from Dart is widened to Long.
     */
    static void handleStartDistanceTracking(GalvoliaLocationManagerFlutter api, Object m, Reply<Object> r) { run(r, () -> { api.startDistanceTracking(l(m, 0)); return null; }); }
    static void handleStopDistanceTracking(GalvoliaLocationManagerFlutter api, Object m, Reply<Object> r) { run(r, () -> { api.stopDistanceTracking(); return null; }); }
    static void handleGetDistanceCovered(GalvoliaLocationManagerFlutter api, Object m, Reply<Object> r) { run(r, () -> api.getDistanceCovered()); }
    static void handleStop(GalvoliaLocationManagerFlutter api, Object m, Reply<Object> r) { run(r, () -> { api.stop(); return null; }); }
    static void handleSetListenerDefault(GalvoliaLocationManagerFlutter api, Object m, Reply<Object> r) { run(r, () -> { api.setListenerDefault(); return null; }); }
    /**
     * A null list is passed on as null rather than as an empty list.
     */
    static void handleSetAccessLevels(GalvoliaLocationManagerFlutter api, Object m, Reply<Object> r) { run(r, () -> { api.setAccessLevels(ll(m, 0)); return null; }); }
    /**
     * The location arrives as a tag-132 object whose ts slot is already a GalvoliaDateTimeFlutter.
     */
    static void handleSetLocation(GalvoliaLocationManagerFlutter api, Object m, Reply<Object> r) { run(r, () -> api.setLocation((GalvoliaLocationFlutter) a(m, 0))); }
    static void handleResetLocation(GalvoliaLocationManagerFlutter api, Object m, Reply<Object> r) { run(r, () -> api.resetLocation()); }
    static void handleGetDeviceLocation(GalvoliaLocationManagerFlutter api, Object m, Reply<Object> r) { run(r, () -> api.getDeviceLocation()); }
    static void handleGetCustomLocation(GalvoliaLocationManagerFlutter api, Object m, Reply<Object> r) { run(r, () -> api.getCustomLocation()); }
  }

  /**
   * The Dart side's event API: each event is sent on its own channel as the list of its
   * arguments; Dart replies with an empty list, or with an error list.
   */
  public static class GalvoliaListenerFlutter {
    /**
     * Shared by all sends; each event builds a short-lived channel object on it.
     */
    private final BinaryMessenger messenger;

    public GalvoliaListenerFlutter(@NonNull BinaryMessenger messenger) {
      this.messenger = messenger;
    }

    /**
     * Sends args, in parameter order, as one list on the event's channel, and reports Dart's
     * answer once through result.
     */
    void send(String event, Result<Void> result, Object... args) {
      // For example, galvolia.com/GalvoliaListenerFlutter.onMessage.
      String channel = PREFIX + "GalvoliaListenerFlutter." + event;
      // Arrays.asList wraps the varargs and ArrayList copies them, so an event without arguments
      // sends an empty list.
      new BasicMessageChannel<>(messenger, channel, CODEC).send(new ArrayList<>(Arrays.asList(args)), reply -> {
        // Any reply that is not a list becomes a channel-error, including the null that Flutter
        // delivers when no Dart handler answers.
        if (!(reply instanceof List)) {
          result.error(new FlutterError("channel-error", "Unable to establish connection on channel: " + channel, ""));
        } else if (((List<?>) reply).size() > 1) {
          List<?> error = (List<?>) reply;
          // Reads three slots, so an error reply must carry all three.
          result.error(new FlutterError((String) error.get(0), (String) error.get(1), error.get(2)));
        } else {
          // An empty or one-element list counts as success; its content is not read.
          result.success(null);
        }
      });
    }

    /**
     * Each event method forwards its arguments in declared order, so the Dart handler finds the
     * message at index 0.
     */
    public void onMessage(GalvoliaMessageFlutter message, Result<Void> result) { send("onMessage", result, message); }
    public void onMessageStatus(GalvoliaMessageFlutter message, Result<Void> result) { send("onMessageStatus", result, message); }
    public void onMessageUpdate(GalvoliaMessageFlutter message, Result<Void> result) { send("onMessageUpdate", result, message); }
    public void onPresence(GalvoliaPresenceFlutter presence, Result<Void> result) { send("onPresence", result, presence); }
    public void onPresenceRequest(GalvoliaPresenceFlutter presence, Result<Void> result) { send("onPresenceRequest", result, presence); }
    /**
     * The status is a single Long in the argument list.
     */
    public void onConnectionStatus(Long status, Result<Void> result) { send("onConnectionStatus", result, status); }
    public void onGroupCreated(GalvoliaProfileFlutter group, Result<Void> result) { send("onGroupCreated", result, group); }
    public void onGroupJoined(GalvoliaProfileFlutter group, Result<Void> result) { send("onGroupJoined", result, group); }
    public void onGroupLeft(GalvoliaProfileFlutter group, Result<Void> result) { send("onGroupLeft", result, group); }
    /**
     * The group is at index 0 and the members at 1; each member in the list is written with tag
     * 136.
     */
    public void onGroupMembers(GalvoliaProfileFlutter group, List<GalvoliaGroupMemberFlutter> members, Result<Void> result) { send("onGroupMembers", result, group, members); }
    public void onGroupMembersJoined(GalvoliaProfileFlutter group, List<GalvoliaGroupMemberFlutter> members, Result<Void> result) { send("onGroupMembersJoined", result, group, members); }
    public void onGroupMembersRemoved(GalvoliaProfileFlutter group, List<GalvoliaGroupMemberFlutter> members, Result<Void> result) { send("onGroupMembersRemoved", result, group, members); }
    /**
     * Four arguments: group, settings as tag 133, the default permissions as tag 134, and the pin
     * list with each pin as tag 135.
     */
    public void onGroupSettings(GalvoliaProfileFlutter group, GalvoliaGroupSettingsFlutter settings, GalvoliaMemberPermissionsFlutter defaultPermissions, List<GalvoliaGroupPinFlutter> pins, Result<Void> result) { send("onGroupSettings", result, group, settings, defaultPermissions, pins); }
    public void onGroupError(GalvoliaProfileFlutter group, Long error, Result<Void> result) { send("onGroupError", result, group, error); }
    /**
     * Two Longs: the session, then the type.
     */
    public void onSync(Long session, Long type, Result<Void> result) { send("onSync", result, session, type); }
    /**
     * The profile list first, then the request id; both search events share this layout.
     */
    public void onProfileSearchUpdate(List<GalvoliaProfileFlutter> profiles, Long requestId, Result<Void> result) { send("onProfileSearchUpdate", result, profiles, requestId); }
    public void onProfileSearchResults(List<GalvoliaProfileFlutter> profiles, Long requestId, Result<Void> result) { send("onProfileSearchResults", result, profiles, requestId); }
    public void onLocationReceived(GalvoliaProfileFlutter profile, Result<Void> result) { send("onLocationReceived", result, profile); }
    /**
     * The profile, then the Long flag; onLocationShared uses the same layout.
     */
    public void onLocationRequest(GalvoliaProfileFlutter profile, Long flag, Result<Void> result) { send("onLocationRequest", result, profile, flag); }
    public void onLocationShared(GalvoliaProfileFlutter profile, Long flag, Result<Void> result) { send("onLocationShared", result, profile, flag); }
    public void onLocationError(GalvoliaProfileFlutter profile, Long error, Result<Void> result) { send("onLocationError", result, profile, error); }
    public void onDeviceLocation(GalvoliaLocationFlutter location, Result<Void> result) { send("onDeviceLocation", result, location); }
    /**
     * No arguments, so Dart receives an empty list.
     */
    public void onPhoneContactsChanged(Result<Void> result) { send("onPhoneContactsChanged", result); }
    public void onPhoneContactsAdded(List<String> numbers, Result<Void> result) { send("onPhoneContactsAdded", result, numbers); }
    public void onPhoneContactsDeleted(List<String> numbers, Result<Void> result) { send("onPhoneContactsDeleted", result, numbers); }
    /**
     * callId first, then the peer profile as tag 128, then the video flag.
     */
    public void onIncomingCall(Long callId, GalvoliaProfileFlutter peer, Boolean video, Result<Void> result) { send("onIncomingCall", result, callId, peer, video); }
  }
}
