package com.pelvilor.lyricslibrary;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.FirebaseDatabase;

import java.lang.reflect.Field;
import java.util.Collection;

/** Counts the listeners that the app has left registered with the database and sign-in stand-ins. */
public final class Listeners {

    private Listeners() {
    }

    /** Lasting value and child listeners registered with the database. */
    public static int database() {
        return count(FirebaseDatabase.getInstance(), "registrations");
    }

    /** Auth state listeners registered with FirebaseAuth. */
    public static int auth() {
        return count(FirebaseAuth.getInstance(), "listeners");
    }

    private static int count(Object owner, String field) {
        try {
            Field f = owner.getClass().getDeclaredField(field);
            f.setAccessible(true);
            synchronized (owner) {
                return ((Collection<?>) f.get(owner)).size();
            }
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
