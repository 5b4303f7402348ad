package store.mixapps.retail.pos

/**
 * Build constants, written by hand (no Android Gradle plugin generates them here).
 * [BACKEND_URL] is the retail backend's address; the system property `pos.backend.url` changes it,
 * so runs and tests point the app at the stand-in backend on 127.0.0.1.
 */
object BuildConfig {
    const val DEBUG = false

    val BACKEND_URL: String
        get() = System.getProperty("pos.backend.url", "https://pos-backend.example").trimEnd('/')
}
