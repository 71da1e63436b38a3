/*
 * Used as a function value that fills one IMGLYCreateConfigClassTask for a single variant: its
 * output directory, version, and the pesdk and vesdk license paths.
 */
package ly.img.android.sdk

import java.io.File

internal class CreateGenCreatorConfig(
    private val taskOutputDir: File,
    private val imglyConfig: IMGLYConfig,
    private val variantName: String
) : (IMGLYCreateConfigClassTask) -> Unit {
    override fun invoke(task: IMGLYCreateConfigClassTask) {
        task.outputDir = taskOutputDir
        task.versionName = imglyConfig.getVersion()

        // Uses the variant's own product entry, or else the one under the empty key. A missing
        // entry or a null path becomes an empty string.
        task.pesdkLicensePathValue =
            (imglyConfig.flavourPesdkProduct.getOrDefault(
                variantName, imglyConfig.flavourPesdkProduct[""]
            )?.licensePath) ?: ""

        task.vesdkLicensePathValue =
            (imglyConfig.flavourVesdkProduct.getOrDefault(
                variantName, imglyConfig.flavourVesdkProduct[""]
            )?.licensePath) ?: ""
    }
}
