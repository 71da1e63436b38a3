/*
 * Tests the plugin end to end. Each test writes an app module under a temporary root, runs it
 * through runModule, and checks the printed report. The report lists each configuration that has
 * dependencies, with those dependencies indented by two spaces, then the ksp arguments and the
 * generated files, so the helpers slice it as text. fails turns a thrown build error into the
 * joined messages of its cause chain.
 */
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
    /**
     * Each test gets a new directory. It is the root project, so any sibling directory made in it
     * becomes a project of the same build.
     */
    @TempDir
    lateinit var root: File

    /**
     * The module is always root/app, so a second build in one test overwrites its build.gradle and
     * adds assets to the same folder. ly.img.android.sdk is applied after the listed plugins, and
     * the android block comes before the script.
     */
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

    /**
     * The leading newline lets dependencies find a configuration header even when it is the
     * report's first line.
     */
    private fun build(
        script: String,
        plugins: String = KSP_APP,
        assets: Map<String, String> = emptyMap()
    ): String {
        val out = ByteArrayOutputStream()
        // runModule points System.out at this stream for the run, so hints and warnings land in
        // the same text as the report.
        runModule(module(script, plugins, assets), PrintStream(out, true))
        return "\n$out"
    }

    /**
     * Any throwable counts as failure. Because the messages of all causes are joined, asserts use
     * contains.
     */
    private fun fails(script: String, plugins: String = KSP_APP): String =
        failureMessage(assertThrows<Throwable> { build(script, plugins) })

    /**
     * The newlines on both sides force an exact name: implementation does not match the
     * freeImplementation header. An absent configuration gives "", whose one empty line fails
     * takeWhile, so the result is an empty list.
     */
    private fun String.dependencies(configuration: String): List<String> =
        substringAfter("\n$configuration:\n", "").lines().takeWhile { it.startsWith("  ") }.map { it.trim() }

    /**
     * For example, sdk("10.9.0", ".operation:text") gives
     * ly.img.android.sdk.operation:text:10.9.0.
     */
    private fun sdk(version: String, vararg modules: String) = modules.map { "ly.img.android.sdk$it:$version" }

    @Test
    fun `applying the plugin gives the extensions`() {
        val out = ByteArrayOutputStream()
        // runModule returns the project, so its extensions can be looked up directly and the
        // output is ignored.
        val project = runModule(module("", KSP_APP, emptyMap()), PrintStream(out, true))
        listOf("IMGLY", "imglyConfig", "pesdkConfig", "vesdkConfig").forEach {
            assertNotNull(project.extensions.findByName(it), it)
        }
    }

    @Test
    fun `configure adds the mapped modules, their extra modules, core and the processor once`() {
        val script = "IMGLY.configure { pesdk { enabled true }; version '10.9.0'; modules { include 'ui:text'; include 'ui:core'; include 'backend:sticker' } }\n"
        val out = build(script)
        // The mapped includes come first in include order, followed by core, the extra ui and
        // photo modules, and build-annotations.
        assertEquals(
            sdk("10.9.0", ".ui.mobile_ui:text", ".ui.mobile_ui:core", ".operation:sticker", ":core",
                ".ui.mobile_ui:all", ".ui.mobile_ui:photo-main", ".operation:photo-core", ":build-annotations"),
            out.dependencies("implementation")
        )
        // Only one processor dependency is on ksp.
        assertEquals(listOf("ly.img.android.sdk:build-ksp-plugin:10.9.0"), out.dependencies("ksp"))
        // A second configure after the first one fails.
        assertTrue(fails(script + "IMGLY.configure { version '10.9.0' }").contains("already finalized"))
    }

    @Test
    fun `predefine is used by configure and refused after it`() {
        // configure() with no block finalizes what predefine set. backend:core maps to :core,
        // which appears only once although core is also added by the plugin.
        val script = "IMGLY.predefine { vesdk { enabled true }; version '10.5.0'; modules { include 'backend:core' } }\nIMGLY.configure()\n"
        assertEquals(sdk("10.5.0", ":core", ".operation:video-core", ":build-annotations"), build(script).dependencies("implementation"))
        // predefine is refused once configure has finalized.
        assertTrue(fails(script + "IMGLY.predefine { version '10.5.0' }").contains("already finalized"))
    }

    @Test
    fun `legacy imglyConfig finalizes with its modules block`() {
        // With both products enabled, both photo-core and video-core are added.
        val script = "imglyConfig { pesdk { enabled true }; vesdk { enabled true }; version '10.7.0'; modules { include 'ui:text' } }\n"
        assertEquals(
            sdk("10.7.0", ".ui.mobile_ui:text", ":core", ".operation:photo-core", ".operation:video-core", ":build-annotations"),
            build(script).dependencies("implementation")
        )
        // Setting the version after the modules block is refused, and so is a second modules
        // block.
        assertTrue(fails("imglyConfig { modules { include 'ui:text' }; version '10.7.0' }").contains("after the modules are set"))
        assertTrue(fails("imglyConfig { modules { include 'ui:text' }; modules { } }").contains("more than one `module` block"))
    }

    @Test
    fun `pesdkConfig and vesdkConfig enable their own product`() {
        // pesdkVersion and vesdkLicensePath are accepted as aliases in the product-specific
        // blocks.
        val photo = build("pesdkConfig { pesdkVersion '10.3.0'; licensePath 'p'; modules { include 'ui:text' } }")
        assertTrue("ly.img.android.sdk.operation:photo-core:10.3.0" in photo.dependencies("implementation"))
        val video = build("vesdkConfig { vesdkLicensePath 'v'; version '10.3.0'; modules { include 'ui:text' } }")
        assertTrue("ly.img.android.sdk.operation:video-core:10.3.0" in video.dependencies("implementation"))
        // The license path given in vesdkConfig reaches the ksp arguments.
        assertTrue(video.contains("ksp arg vesdkLicensePath=v"))
    }

    @Test
    fun `after evaluation two config blocks throw and an unfinished one prints the hint`() {
        // Two config blocks in one script, and predefine mixed with pesdkConfig, fail after
        // evaluation.
        assertTrue(fails("pesdkConfig { pesdkVersion '10.3.0' }\nvesdkConfig { version '10.3.0' }").contains("pesdkConfig and vesdkConfig together"))
        assertTrue(fails("IMGLY.predefine { version '10.3.0' }\npesdkConfig { pesdkVersion '10.3.0' }").contains("together with pesdkConfig"))
        // An imglyConfig without a modules block does not finalize, yet the build succeeds and
        // prints the hint.
        assertTrue(build("imglyConfig { version '10.3.0' }").contains("the configuration is not finalized yet"))
    }

    @Test
    fun `versions outside the range throw and source uses the local projects`() {
        // 10.11.0 and 10.1.9 both fail, while the versions from 10.3.0 to 10.9.0 used elsewhere in
        // these tests pass.
        assertTrue(fails("IMGLY.configure { pesdk { enabled true }; version '10.11.0'; modules { } }").contains("do not support version 10.11.0"))
        assertTrue(fails("IMGLY.configure { pesdk { enabled true }; version '10.1.9'; modules { } }").contains("do not support version 10.1.9"))
        // These directories must exist before the build, because runModule makes projects only
        // from the siblings present at its start.
        listOf("annotations", "processor-ksp", "pesdk-backend-core", "pesdk-backend-photo-core", "serializer").forEach {
            File(root, it).mkdirs()
        }
        val out = build("IMGLY.configure { pesdk { enabled true }; version 'source'; modules { include 'backend:serializer' } }")
        // With source, every dependency is a local project path, for example backend:serializer
        // maps to :serializer.
        assertEquals(listOf(":serializer", ":pesdk-backend-core", ":pesdk-backend-photo-core", ":annotations"), out.dependencies("implementation"))
        assertEquals(listOf(":processor-ksp"), out.dependencies("ksp"))
        assertTrue(fails("IMGLY.configure { version 'source'; modules { include 'other:x' } }").contains("Unknown source package other:x"))
    }

    @Test
    fun `legacy module names are mapped and unknown ones throw`() {
        // Names under ly.img.android.pesdk map to the matching ly.img.android.sdk names.
        val out = build(
            "IMGLY.configure { version '10.4.0'; modules { include 'ly.img.android.pesdk:serializer'; " +
                    "include 'ly.img.android.pesdk.operation:text'; include 'ly.img.android.pesdk.assets:font-basic' } }"
        )
        // No product is enabled here, so no photo-core or video-core is added.
        assertEquals(
            sdk("10.4.0", ":serializer", ".operation:text", ".assets:font-basic", ":core", ":build-annotations"),
            out.dependencies("implementation")
        )
        // Without the source version, an unknown name reports an sdk package rather than a source
        // package.
        assertTrue(fails("IMGLY.configure { modules { include 'other:x' } }").contains("Unknown sdk package other:x"))
    }

    @Test
    fun `auto modules follow the features of the license files`() {
        // The license asset p names only the text and brush features.
        val assets = mapOf("p" to """{"product": "pesdk", "features": ["text", "brush"]}""")
        val ui = build("IMGLY.configure { pesdk { enabled true; licensePath 'p' }; version '10.8.0'; modules { include 'auto:ui' } }", assets = assets)
        assertTrue(ui.dependencies("implementation").containsAll(sdk("10.8.0", ".ui.mobile_ui:core", ".ui.mobile_ui:text", ".ui.mobile_ui:brush")))
        // Features missing from the license, such as sticker and filter, add no ui modules.
        assertTrue(ui.dependencies("implementation").none { it.contains("sticker") || it.contains("filter") })
        // The vesdk path none is not an asset, so the backend modules come from the pesdk license
        // alone, while video-core is still added.
        val backend = build(
            "IMGLY.configure { pesdk { enabled true; licensePath 'p' }; vesdk { enabled true; licensePath 'none' }; version '10.8.0'; modules { include 'auto:backend' } }",
            assets = assets
        )
        assertEquals(
            sdk("10.8.0", ":core", ".operation:text", ".operation:brush", ".operation:photo-core", ".operation:video-core", ":build-annotations"),
            backend.dependencies("implementation")
        )
    }

    @Test
    fun `flavour includes and inheritance dependencies`() {
        // The free flavour must be declared in the android block for freeImplementation and
        // kspFree to exist.
        val out = build(
            "android { flavorDimensions 'tier'; productFlavors { free { dimension 'tier' } } }\n" +
                    "IMGLY.configure { pesdk { enabled true }; version '10.9.0'; modules { include 'ui:text'; include('ui:brush', 'free') } }"
        )
        // The flavour configuration gets its own core, photo-core and annotations, and also its
        // own processor on kspFree.
        assertEquals(sdk("10.9.0", ".ui.mobile_ui:brush", ":core", ".operation:photo-core", ":build-annotations"), out.dependencies("freeImplementation"))
        assertEquals(listOf("ly.img.android.sdk:build-ksp-plugin:10.9.0"), out.dependencies("kspFree"))
        assertTrue("ly.img.android.sdk.ui.mobile_ui:brush:10.9.0" !in out.dependencies("implementation"))
        // useInheritanceDependencies moves the modules to api.
        val api = build("IMGLY.configure { pesdk { enabled true }; useInheritanceDependencies true; version '10.9.0'; modules { include 'ui:text' } }")
        assertTrue("ly.img.android.sdk.ui.mobile_ui:text:10.9.0" in api.dependencies("api"))
    }

    @Test
    fun `ksp gets the arguments and is applied from the classpath, or the build fails`() {
        val script = "IMGLY.configure { pesdk { enabled true; licensePath 'p' }; version '10.9.0'; modules { include 'ui:text' } }\n"
        val out = build(script)
        // The trailing newline pins exact values, so an unset vesdk license path must show up as
        // an empty value.
        listOf("isFinalEventProcessing=true", "versionName=10.9.0", "pesdkLicensePath=p", "vesdkLicensePath=").forEach {
            assertTrue(out.contains("ksp arg $it\n"), it)
        }
        // KOTLIN_APP lacks the ksp plugin. With it on the buildscript classpath, the plugin
        // applies ksp itself. Without it, the build fails.
        val classpath = "project.buildscript.dependencies { classpath 'com.google.devtools.ksp:symbol-processing-gradle-plugin:1.9.24-1.0.20' }\n"
        assertTrue(build(classpath + script, KOTLIN_APP).contains("ksp arg versionName=10.9.0"))
        assertTrue(fails(script, KOTLIN_APP).contains("Please enable KSP or KAPT plugin"))
    }

    @Test
    fun `kapt generates the config class for each application variant`() {
        val script = "IMGLY.configure { pesdk { enabled true; licensePath 'p' }; useKspProcessor false; version '10.8.0'; modules { include 'ui:text' } }\n"
        val out = build(script, "$KOTLIN_APP kotlin-kapt")
        // With useKspProcessor false, the processor goes on kapt.
        assertEquals(listOf("ly.img.android.sdk:build-processor:10.8.0"), out.dependencies("kapt"))
        // The same kapt dependency appears even when kotlin-kapt is not applied.
        assertEquals(out.dependencies("kapt"), build(script, KOTLIN_APP).dependencies("kapt"))
        // Using kapt still prints the KSP hint.
        assertTrue(out.contains("Please enable KSP plugin"))
        listOf("debug", "release").forEach {
            // One _IMGLYInternalConfig_.kt is generated for each variant, under
            // build/generated/source/imgly/<variant>.
            val generated = out.substringAfter("generated ${File(root, "app/build/generated/source/imgly/$it/_IMGLYInternalConfig_.kt")}:\n", "")
            assertTrue(generated.contains("versionName: String = \"10.8.0\""), it)
            assertTrue(generated.contains("pesdkLicensePath: String = \"p\""), it)
        }
        // A library module generates no config class unless finalModule is set.
        assertTrue(!build(script, "com.android.library org.jetbrains.kotlin.android kotlin-kapt").contains("\ngenerated "))
        assertTrue(build(script.replace("{ ", "{ finalModule true; "), "com.android.library org.jetbrains.kotlin.android kotlin-kapt").contains("\ngenerated "))
        // Without useKspProcessor false, a kapt-only app fails.
        assertTrue(fails(script.replace("useKspProcessor false", ""), "$KOTLIN_APP kotlin-kapt").contains("Please enable KSP plugin"))
        // skipPluginCheck silences the plugin hints.
        assertTrue(!build(script.replace("{ ", "{ skipPluginCheck true; "), "$KOTLIN_APP kotlin-kapt").contains("Please enable"))
    }

    @Test
    fun `the license hint warns for each enabled product with a wrong license`() {
        // Each asset holds a license of the product that its name suggests.
        val assets = mapOf("p" to """{"product": "pesdk"}""", "v" to """{"product": "vesdk"}""")
        val right = "IMGLY.configure { pesdk { enabled true; licensePath 'p' }; vesdk { enabled true; licensePath 'v' }; modules { include 'ui:text' } }"
        assertTrue(!build(right, assets = assets).contains("IMGLY:"))
        // pesdk points at the VESDK file v, and vesdk points at none, which is not an asset, so
        // each product hits a different message.
        val wrong = "IMGLY.configure { pesdk { enabled true; licensePath 'v' }; vesdk { enabled true; licensePath 'none' }; modules { include 'ui:text' } }"
        val out = build(wrong, assets = assets)
        assertTrue(out.contains("IMGLY: the license file \"v\" holds no PESDK license."))
        assertTrue(out.contains("IMGLY: the VESDK license file \"none\" is not found"))
        // The build succeeds without a version and still warns about the missing path.
        assertTrue(build("IMGLY.configure { pesdk { enabled true } }").contains("IMGLY: no license path is set for PESDK"))
        // showLicenseHint false silences every warning.
        assertTrue(!build(wrong.replace("{ ", "{ showLicenseHint false; "), assets = assets).contains("IMGLY:"))
    }

    private companion object {
        /**
         * Without ksp, these plugins leave the tests free to check KSP applied from the classpath
         * and to check kapt.
         */
        const val KOTLIN_APP = "com.android.application org.jetbrains.kotlin.android"
        const val KSP_APP = "$KOTLIN_APP com.google.devtools.ksp"
    }
}
