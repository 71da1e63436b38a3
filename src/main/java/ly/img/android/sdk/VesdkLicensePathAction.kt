/*
 * Enables the vesdk product entry and stores the supplied license path, even when it is null.
 */
package ly.img.android.sdk

import org.gradle.api.Action

/**
 * @suppress
 */
internal class VesdkLicensePathAction(private val path: String?) : Action<IMGLYProductInfo> {
    override fun execute(vesdk: IMGLYProductInfo) {
        vesdk.isEnabled = true
        vesdk.licensePath = path
    }
}
