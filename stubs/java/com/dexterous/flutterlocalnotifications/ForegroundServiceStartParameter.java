// Stand-in for the flutter_local_notifications plugin's ForegroundServiceStartParameter (not served by any registry):
// the glue only names the class, as the type of an Intent extra.
package com.dexterous.flutterlocalnotifications;

import java.io.Serializable;

public class ForegroundServiceStartParameter implements Serializable {
}
