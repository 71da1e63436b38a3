/*
 * Gradle task that writes a Kotlin file declaring _IMGLYInternalConfig_, with three string fields
 * copied from the task's properties. The properties are inputs and outputDir is the output, so all
 * must be set before the action runs, and a changed value reruns it.
 */
package ly.img.android.sdk

import java.io.File
import org.gradle.api.DefaultTask
import org.gradle.api.tasks.Input
import org.gradle.api.tasks.OutputDirectory
import org.gradle.api.tasks.TaskAction

open class IMGLYCreateConfigClassTask : DefaultTask() {

    /**
     * Declared as task input so a change reruns the task; written as the versionName.
     */
    @Input
    var versionName: String? = null

    @Input
    var pesdkLicensePathValue: String? = null

    @Input
    var vesdkLicensePathValue: String? = null

    @OutputDirectory
    var outputDir: File? = null

    @TaskAction
    fun generateConfig() {
        // File(parent, child) appends the child to outputDir, so the leading slash does not make
        // the path absolute.
        val outputFile = File(outputDir, "/_IMGLYInternalConfig_.kt")
        // writeText replaces any earlier file; string interpolation writes a property left null as
        // the text "null".
        outputFile.writeText("""
            @file:Suppress("MayBeConstant") // Const not possible because this class overrides a header only file
            package ly.img.android.sdk
            
            import ly.img.android.pesdk.annotations.FinalEventCollection
            
            @Suppress("ClassName")
            @FinalEventCollection
            object _IMGLYInternalConfig_ {
                @JvmField val versionName: String = "$versionName"
                @JvmField val pesdkLicensePath: String = "$pesdkLicensePathValue"
                @JvmField val vesdkLicensePath: String = "$vesdkLicensePathValue"
            }
            """.trimIndent())

    }
}
