package com.galvolia.flutter;

/**
 * Host side of GalvoliaEndToEndEncryptionFlutter, which declares no method yet.
 */
class GalvoliaNativeE2EE implements GalvoliaFlutterBase.GalvoliaEndToEndEncryptionFlutter {
}
