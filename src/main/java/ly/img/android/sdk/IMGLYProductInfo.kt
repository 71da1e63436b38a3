package ly.img.android.sdk

/**
 * The settings of one product block, `pesdk { }` or `vesdk { }`.
 */
open class IMGLYProductInfo {
    /**
     * One of [IMGLYProduct.PESDK] or [IMGLYProduct.VESDK].
     */
    var product: String? = null
    /**
     * Starts false, so a product block has to set `enabled true` itself.
     */
    var isEnabled: Boolean = false

    /**
     * The path of the license file inside the assets folders of the main source set.
     */
    var licensePath: String? = null
}
