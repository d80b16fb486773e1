// Stand-in for the OneTrack analytics SDK: thrown by calls that must not run on the main thread.
package com.xiaomi.onetrack;

public class OnMainThreadException extends Exception {
    public OnMainThreadException(String message) {
        super(message);
    }
}
