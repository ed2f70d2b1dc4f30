/*
 * Defines call-attribute bit flags that are combined with bitwise OR into one int and tested with
 * AND.
 */
package com.galvolia.calls.api;

public class CallDefines {

    public static class staticDefines {
        protected static final int CALLFLAG_AUDIO           =0x00000001;
        protected static final int CALLFLAG_VIDEO           =0x00000002;
        protected static final int CALLFLAG_REQUEST         =0x00000004; // OUTGOING CALL - AS OPPOSED TO RESPONSE
        protected static final int CALLFLAG_WAITING         =0x00000008;
        protected static final int CALLFLAG_WIFI            =0x00000010;
        protected static final int CALLFLAG_SLOWNETWORK     =0x00000020;
        protected static final int CALLFLAG_FORCEVP8        =0x00000800;

        /**
         * Each flag is a distinct bit, so they combine freely; for example an outgoing audio and
         * video call is 0x1 | 0x2 | 0x4 = 0x7.
         */
        protected static final int CALLFLAG_RTC             =0x40000000; // IS RTC CALL
        protected static final int CALLFLAG_AUTOANSWER      =0x00200000; // CALL AUTOMATICALLY ANSWERED HERE
        protected static final int CALLFLAG_WAITED          =0x00100000;
        protected static final int CALLFLAG_MISSED          =0x00800000; // CALL MISSED

    }

};
