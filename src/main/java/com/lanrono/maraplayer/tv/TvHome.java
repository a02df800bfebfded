/*
 * Non-instantiable holder whose static update call accepts a context and returns without doing
 * anything.
 */
package com.lanrono.maraplayer.tv;

import android.content.Context;

public final class TvHome {
    private TvHome() {}

    public static void update(Context context) {
    }
}
