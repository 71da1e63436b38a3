package ly.img.android.sdk

import java.io.ByteArrayOutputStream
import java.io.File
import java.io.PrintStream
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNotNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import org.junit.jupiter.api.io.TempDir

/**
 * The jobs of the plugin, each run through the host runner on a module written here.
 */
class IMGLYPluginTest {
    @TempDir
    lateinit var root: File

    private fun module(script: String, plugins: String, assets: Map<String, String>): File {
        val module = File(root, "app")
        File(module, "src/main/assets").mkdirs()
        assets.forEach { (name, text) -> File(module, "src/main/assets/$name").writeText(text) }
        val applied = plugins.split(" ") + "ly.img.android.sdk"
        File(module, "build.gradle").writeText(
            applied.joinToString("") { "apply plugin: '$it'\n" } + "android { namespace 'a.b'; compileSdk 33 }\n" + script
        )
        return module
    }

    private fun build(
        script: String,
        plugins: String = KSP_APP,
        assets: Map<String, String> = emptyMap()
    ): String {
        val out = ByteArrayOutputStream()
        runModule(module(script, plugins, assets), PrintStream(out, true))
        return "\n$out"
    }

    private fun fails(script: String, plugins: String = KSP_APP): String =
        failureMessage(assertThrows<Throwable> { build(script, plugins) })

    private fun String.dependencies(configuration: String): List<String> =
        substringAfter("\n$configuration:\n", "").lines().takeWhile { it.startsWith("  ") }.map { it.trim() }

    private fun sdk(version: String, vararg modules: String) = modules.map { "ly.img.android.sdk$it:$version" }

    @Test
    fun `applying the plugin gives the extensions`() {
        val out = ByteArrayOutputStream()
        val project = runModule(module("", KSP_APP, emptyMap()), PrintStream(out, true))
        listOf("IMGLY", "imglyConfig", "pesdkConfig", "vesdkConfig").forEach {
            assertNotNull(project.extensions.findByName(it), it)
        }
    }

    private companion object {
        const val KOTLIN_APP = "com.android.application org.jetbrains.kotlin.android"
        const val KSP_APP = "$KOTLIN_APP com.google.devtools.ksp"
    }
}
