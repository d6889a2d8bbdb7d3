// Stand-in for com.google.firebase.database.ServerValue (Firebase Realtime Database): TIMESTAMP is written as
// the current time (see Values.normalize).
package com.google.firebase.database;

import java.util.Collections;
import java.util.Map;

public class ServerValue {
    public static final Map<String, String> TIMESTAMP = Collections.singletonMap(".sv", "timestamp");
}
