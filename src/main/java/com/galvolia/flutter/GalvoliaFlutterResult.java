/*
 * Result sink that ignores every success and error, since both methods have empty bodies.
 */
package com.galvolia.flutter;

class GalvoliaFlutterResult implements GalvoliaFlutterBase.Result {
    @Override
    public void success(Object result) {

    }

    @Override
    public void error(Throwable error) {

    }

}
