// Stand-in for the MapLibre Android SDK (which cannot run on the JVM), written for this project;
// it is not MapLibre's code.

package org.maplibre.android.module.http

import okhttp3.OkHttpClient

/** Only keeps the client it is given; the stand-in makes no requests. */
object HttpRequestUtil {
    private var client: OkHttpClient? = null

    fun setOkHttpClient(client: OkHttpClient?) {
        this.client = client
    }
}
