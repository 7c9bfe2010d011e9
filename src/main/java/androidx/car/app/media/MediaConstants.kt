/*
 * Declares one shared action string constant in the androidx.car.app.media namespace.
 */
package androidx.car.app.media

object MediaConstants {
    const val ACTION_SHOW_MEDIA_PLAYBACK =
        "androidx.car.app.media.action.SHOW_MEDIA_PLAYBACK"
}
