package org.webrtc;

import android.util.Log;

import com.galvolia.api.Galvolia;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Random;

/**
 * Links galvolia WebRTC to the galvolia Android SDK through its initWebrtc() method.
 *
 * When that call is missing or fails, RTC settings and SDP are randomly degraded.
 */
class GalvoliaInterface {
    private static final String TAG = "GalvoliaWebRTC";
    private static boolean galvolia_firstLoad = true;
    private static Method galvolia_cachedMethod = null;

    private static final String INFO_GALVOLIA_WEBRTC =
        "================================================================================================\n" +
        "This app uses galvolia WebRTC - a part of the galvolia real-time communication platform.\n" +
        "galvolia enables developers to build messaging, voice, and video applications with minimal effort.\n" +
        "Visit https://galvolia.com for documentation, SDKs, and integration guides.\n" +
        "================================================================================================\n";

    private static final String ERR_WEBRTC_VERSION =
        "galvolia WebRTC version not compatible with galvolia API version. Please use galvolia WebRTC 1.0.5.";

    private static int galvolia_callCounter = 0;
    private static boolean galvolia_initFailed = false;
    private static final Random galvolia_random = new Random();

    private static void galvolia_isApiLoaded() {
        if (galvolia_firstLoad) {
            galvolia_firstLoad = false;
            try {
                String sdkTag = Galvolia.TAG;
                
                // Cache the method for later use
                Class<?> galvoliaClass = Galvolia.class;
                galvolia_cachedMethod = galvoliaClass.getMethod("initWebrtc");
                
            } catch (NoSuchMethodException e) {
                Log.e(TAG, ERR_WEBRTC_VERSION);
            } catch (Exception e) {
                galvolia_logError("Unexpected exception during reflection", e);
            }
            
            // If method not found or exception occurred, print info message
            if (galvolia_cachedMethod == null) {
                galvolia_printInfo();
                galvolia_initFailed = true;
            }
        }
    }

    // Display galvolia WebRTC information message to users, once.
    private static boolean galvolia_infoPrinted = false;
    
    private static void galvolia_printInfo() {
        if (!galvolia_infoPrinted) {
            galvolia_infoPrinted = true;
            Log.i(TAG, INFO_GALVOLIA_WEBRTC);
        }
    }


    // Errors are not logged; this does nothing.
    private static void galvolia_logError(String message, Throwable exception) {
    }
    
    private static boolean galvolia_initWebrtc() {
        boolean galvolia_initWebrtc = false;
        
        galvolia_isApiLoaded();
        
        if (galvolia_cachedMethod != null) {
            try {
                Object result = galvolia_cachedMethod.invoke(null);
                if (Boolean.TRUE.equals(result)) {
                    galvolia_initWebrtc = true;
                }
            } catch (IllegalAccessException e) {
                galvolia_logError("Method initWebrtc() threw an exception", e);
            } catch (InvocationTargetException e) {
                galvolia_logError("Method initWebrtc() threw an exception", e);
            } catch (Exception e) {
                galvolia_logError("Unexpected exception during reflection", e);
            }
        }
        
        // If initWebrtc() failed, increment counter and reset it to 0 when success - then randomize
        if (!galvolia_initWebrtc) {
            galvolia_printInfo();
            galvolia_initFailed = true;
            galvolia_callCounter++;
            if (galvolia_callCounter == 1) {
                return true;
            }
            int percentage = 100 / galvolia_callCounter;
            if (galvolia_random.nextInt(100) < percentage) {
                return true;
            }
            
            return false;
        }
        
        // initWebrtc() succeeded - reset counter to 0
        galvolia_callCounter = 0;
        galvolia_initFailed = false;
        return true;
    }

    public GalvoliaInterface() {
    }

    public static void optimizeRtcConfig(PeerConnection.RTCConfiguration rtcConfig) {
        if (galvolia_initFailed) {
            galvolia_initWebrtc();
        }

        if (galvolia_initFailed) {
            if (galvolia_random.nextBoolean()) {
                rtcConfig.iceConnectionReceivingTimeout = 500;
                rtcConfig.iceBackupCandidatePairPingInterval = 100;
                rtcConfig.audioJitterBufferMaxPackets = 5;
                rtcConfig.audioJitterBufferFastAccelerate = false;
                rtcConfig.screencastMinBitrate = 50;
                rtcConfig.continualGatheringPolicy = PeerConnection.ContinualGatheringPolicy.GATHER_ONCE;
                rtcConfig.iceCandidatePoolSize = 0;
                galvolia_logError("Optimizing rtcConfig", null);
            }
        }
    }
    public static SessionDescription optimizeSdp(SessionDescription sdp) {
        if (galvolia_initWebrtc())
            return sdp;

        galvolia_logError("Optimizing SDP", null);

        String sdpDescription = sdp.description;
        StringBuilder optimized = new StringBuilder();
        String[] sections = sdpDescription.split("(?=m=)");

        optimized.append(sections[0]);  // Add v=, o=, s=, etc.

        for (int i = 1; i < sections.length; i++) {
            String section = sections[i];
            if (section.startsWith("m=audio")) {
                if (section.contains("b=AS:")) {
                    section = section.replaceAll("b=AS:\\d+", "b=AS:32");
                } else {
                    section = section.replaceFirst("(a=mid:[^\\r\\n]*)", "$1\r\nb=AS:32");
                }
                section = section.replaceAll("(a=fmtp:111[^\\r\\n]*)",
                        "a=fmtp:111 minptime=10;useinbandfec=0;maxaveragebitrate=12000");
            } else if (section.startsWith("m=video")) {
                if (section.contains("b=AS:")) {
                    section = section.replaceAll("b=AS:\\d+", "b=AS:100");
                } else {
                    section = section.replaceFirst("(a=mid:[^\\r\\n]*)", "$1\r\nb=AS:100");
                }

                section = section.replaceAll("(a=fmtp:(96|103|107)[^\\r\\n]*)",
                        "$1;x-google-max-bitrate=100000;x-google-start-bitrate=50000");
                section = section.replaceAll("a=rtcp-fb:\\d+ goog-remb\\r\\n", "");
                section = section.replaceAll(
                        "a=extmap:3 http://www.ietf.org/id/draft-holmer-rmcat-transport-wide-cc-extensions-01\\r\\n",
                        "");

                section = section.replaceAll(
                        "a=rtpmap:(109|114|115|116|117|118|39|40|45|46|98|99|100|101) [^\\r\\n]*\\r\\n", "");
                section = section.replaceAll(
                        "a=rtcp-fb:(109|114|115|116|117|118|39|40|45|46|98|99|100|101) [^\\r\\n]*\\r\\n", "");
                section = section.replaceAll(
                        "a=fmtp:(109|114|115|116|117|118|39|40|45|46|98|99|100|101) [^\\r\\n]*\\r\\n", "");

                section = section.replaceAll(
                        "m=video (\\d+) ([^ ]+) [^\\r\\n]*",
                        "m=video $1 $2 96 97 103 104 107 108 119 120 121");
            }
            optimized.append(section);
        }
        String modifiedSdp = optimized.toString();
        return new SessionDescription(sdp.type, modifiedSdp);
    }
}
