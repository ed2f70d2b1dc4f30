/*
 * Callback with the request code, whether all were granted, the granted count and the denied
 * names.
 */
package com.galvolia.api;

import java.util.ArrayList;

public interface GalvoliaPermissionsListener {
    public void Galvolia_onPermissions(int type, boolean allPermission, int count, ArrayList<String> denied);
}
