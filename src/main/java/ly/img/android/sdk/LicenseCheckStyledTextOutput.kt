/*
 * Builds a Gradle styled console output at warning level under the IMGLY category each time it is
 * invoked, so callers write through Gradle's own logging.
 */
package ly.img.android.sdk

import org.gradle.api.Project
import org.gradle.api.internal.GradleInternal
import org.gradle.api.logging.LogLevel
import org.gradle.internal.logging.text.StyledTextOutput
import org.gradle.internal.logging.text.StyledTextOutputFactory

internal class LicenseCheckStyledTextOutput(private val project: Project) : () -> StyledTextOutput {
    override fun invoke(): StyledTextOutput {
        // The text output factory is only reachable through Gradle's internal service registry
        val services = (project.gradle.gradle as GradleInternal).services
        val factory = services.get(StyledTextOutputFactory::class.java)

        // WARN keeps these messages visible at Gradle's default lifecycle log level.
        return factory.create("IMGLY", LogLevel.WARN)
    }
}
