package ly.img.android.sdk

/**
 * Product keys of the DSL and of the EXTRA_DEPENDENCY rows. PESDK and VESDK equal the values of
 * license.Product; ANY matches every product and MEDIA_SDK needs both.
 */
object IMGLYProduct {
    /**
     * These must stay equal to the license.Product values, as the comment above requires.
     */
    const val PESDK = "pesdk"
    const val VESDK = "vesdk"
    const val ANY = "any"
    const val MEDIA_SDK = "media_sdk"
}
