// Stand-in for Firebase Analytics (outside service, not rebuilt): the analytics object, on which the
// app calls nothing further.
package com.google.firebase.a;

import android.content.Context;

public class a_2 {
    private static final a_2 INSTANCE = new a_2();

    public static a_2 a(Context context) {
        return INSTANCE;
    }
}
