/*
 * Gradle action that enables a product entry and sets its license path, even when the path is
 * null.
 */
package ly.img.android.sdk

import org.gradle.api.Action

/**
 * @suppress
 */
internal class PesdkLicencePathAction(private val path: String?) : Action<IMGLYProductInfo> {
    override fun execute(pesdk: IMGLYProductInfo) {
        pesdk.isEnabled = true
        pesdk.licensePath = path
    }
}
