package com.dorlabex.vampire.de.droid;

import android.content.Context;

import com.dorlabex.vampire.de.droid.misc.MyApplication;

import java.lang.reflect.Field;

/**
 * The app's own application, as the host makes it. Robolectric builds the manifest's receivers
 * before Application.onCreate, where a device builds one only when a broadcast arrives; so the
 * application instance is set as soon as it has a context, as it is on a device by then.
 */
public class HostApplication extends MyApplication {

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        try {
            // The field is private to MyApplication, so it is set by reflection. Any failure stops
            // the application at startup rather than leaving the instance unset.
            Field instance = MyApplication.class.getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, this);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
