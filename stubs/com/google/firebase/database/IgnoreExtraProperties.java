// Stand-in for com.google.firebase.database.IgnoreExtraProperties (Firebase Realtime Database): keys with no
// matching field are ignored; the object mapping ignores them for every class anyway.
package com.google.firebase.database;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface IgnoreExtraProperties {
}
