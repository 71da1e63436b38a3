/*
 * Holds the plugin's fixed lookup tables and builds two error-message strings. The tables are
 * arrays of string pairs or rows, plus maps from Feature to arrays of module names; all are
 * declared var, so they can be reassigned. Module names take the form "area:name", and entries
 * that end in a colon hold only an area prefix. The two message functions take a Project and
 * return plain text.
 */
package ly.img.android.sdk

import ly.img.android.sdk.license.Feature
import org.gradle.api.Project

internal object IMGLYConst {
    /**
     * Lies above the 7.0.0 lower bound found in every EXTRA_DEPENDENCY row.
     */
    const val FIRST_SUPPORTED_VERSION = "10.2.0"
    /**
     * Matches the upper bound column of EXTRA_DEPENDENCY.
     */
    const val LATEST_SUPPORTED_VERSION = "10.10.9"

    //LEGACY_MAP_LIST list is some kind of legacy for the old group ids

    var LEGACY_MAP_LIST = arrayOf(
        arrayOf("ly.img.android.pesdk:serializer", "backend:serializer"),
        arrayOf("ly.img.android.pesdk.operation:", "backend:"),
        arrayOf("ly.img.android.pesdk.ui.mobile_ui:", "ui:"),
        arrayOf("ly.img.android.pesdk.assets:", "assets:")
    )

    /**
     * Pairs a module name with a Maven group:artifact coordinate: "backend:core" becomes
     * "ly.img.android.sdk:core", while the bare "backend:" prefix becomes the group
     * "ly.img.android.sdk.operation:". The three specific backend names come before that prefix,
     * which they also start with, and each maps to a different group than the prefix does.
     */
    var MODULE_TO_DEPENDENCY_MAP_LIST = arrayOf(
        arrayOf("backend:config-loader", "ly.img.android.sdk:config-loader"),
        arrayOf("backend:serializer", "ly.img.android.sdk:serializer"),
        arrayOf("backend:core", "ly.img.android.sdk:core"),
        arrayOf("backend:", "ly.img.android.sdk.operation:"),
        arrayOf("assets:", "ly.img.android.sdk.assets:"),
        arrayOf("ui:", "ly.img.android.sdk.ui.mobile_ui:")
    )

    /**
     * Pairs a module name with a Gradle project path. As in the dependency table, the specific
     * backend names come before the backend: prefix, but backend:core has no entry of its own
     * here.
     */
    var MODULE_TO_SOURCE_MAP_LIST = arrayOf(
        arrayOf("backend:config-loader", ":config-loader"),
        arrayOf("backend:serializer", ":serializer"),
        arrayOf("backend:", ":pesdk-backend-"),
        arrayOf("assets:", ":pesdk-assets-"),
        arrayOf("ui:", ":pesdk-mobile_ui-")
    )


    /**
     * Version based dependencies.
     */
    var EXTRA_DEPENDENCY = arrayOf(
        //               minBaseModuleName    dependency                minBackendVersionCode  untilBackendVersionCode  product
        /** A */ arrayOf(null,                "backend:core",           "7.0.0",               "10.10.9",               IMGLYProduct.ANY),
        /** B */ arrayOf("backend:core",      "backend:photo-core",     "7.0.0",               "10.10.9",               IMGLYProduct.PESDK),
        /** C */ arrayOf("backend:core",      "backend:video-core",     "7.0.0",               "10.10.9",               IMGLYProduct.VESDK),
        /** A */ arrayOf("ui:core",           "ui:all",                 "7.0.0",               "10.10.9",               IMGLYProduct.ANY),
        /** B */ arrayOf("ui:core",           "ui:photo-main",          "7.0.0",               "10.10.9",               IMGLYProduct.PESDK),
        /** C */ arrayOf("ui:core",           "ui:video-main",          "7.0.0",               "10.10.9",               IMGLYProduct.VESDK)
    )


    /**
     * Empty map whose key type is a non-null Feature, unlike the two maps below, where the null
     * entry widens the key type to Feature?.
     */
    var NO_AUTO_DEPENDENCY = mapOf<Feature, Array<String>>()

    /**
     * The null key lists "ui:core", the UI module tied to no feature. The map has 14 entries,
     * three more than AUTO_BACKEND_DEPENDENCY: TRIM, TRANSFORM and COMPOSITION have UI modules but
     * no backend module.
     */
    var AUTO_UI_DEPENDENCY = mapOf(
        null to arrayOf("ui:core"),
        Feature.TRIM to arrayOf("ui:video-trim"),
        Feature.TEXT to arrayOf("ui:text"),
        Feature.BRUSH to arrayOf("ui:brush"),
        Feature.FOCUS to arrayOf("ui:focus"),
        Feature.FRAME to arrayOf("ui:frame"),
        Feature.CAMERA to arrayOf("ui:camera"),
        Feature.FILTER to arrayOf("ui:filter"),
        Feature.STICKER to arrayOf("ui:sticker"),
        Feature.OVERLAY to arrayOf("ui:overlay"),
        Feature.TRANSFORM to arrayOf("ui:transform"),
        Feature.ADJUSTMENTS to arrayOf("ui:adjustment"),
        Feature.TEXT_DESIGN to arrayOf("ui:text-design"),
        Feature.COMPOSITION to arrayOf("ui:video-composition")
    )

    /**
     * Its null entry, "backend:core", is also the dependency in the first EXTRA_DEPENDENCY row,
     * whose base-module column is null.
     */
    var AUTO_BACKEND_DEPENDENCY = mapOf(
        null to arrayOf("backend:core"),
        Feature.TEXT to arrayOf("backend:text"),
        Feature.BRUSH to arrayOf("backend:brush"),
        Feature.FOCUS to arrayOf("backend:focus"),
        Feature.FRAME to arrayOf("backend:frame"),
        Feature.CAMERA to arrayOf("backend:camera"),
        Feature.FILTER to arrayOf("backend:filter"),
        Feature.STICKER to arrayOf("backend:sticker"),
        Feature.OVERLAY to arrayOf("backend:overlay"),
        Feature.ADJUSTMENTS to arrayOf("backend:adjustment"),
        Feature.TEXT_DESIGN to arrayOf("backend:text-design")
    )

    /**
     * Builds the message for a module that has neither KSP nor KAPT applied, filling in the
     * project name and a Kotlin version for the suggested "<kotlin>-1.+" KSP version.
     */
    @Suppress("unused")
    fun noAnnotationProcessorPluginFoundError(project: Project, kotlinVersion: String? = null): String {
        // The version is resolved in order: the argument, then the first configuration that
        // declares org.jetbrains.kotlin:kotlin-stdlib with a non-null version, then "1.6.21". For
        // example, with a null argument and kotlin-stdlib 1.8.0 declared, the message suggests
        // "1.8.0-1.+".
        val finalKotlinVersion = kotlinVersion ?: project.configurations.firstNotNullOfOrNull {
            try {
                // find returns the first matching dependency in this configuration; a null version
                // makes firstNotNullOfOrNull move on to the next configuration.
                it.dependencies.find { dep -> dep.group == "org.jetbrains.kotlin" && dep.name == "kotlin-stdlib" }?.version
            } catch (_: Exception) {
                // A configuration whose dependencies can't be read counts as having no version, so
                // the search goes on instead of failing.
                null
            }
        } ?: "1.6.21"
        // trimIndent removes the shared leading indentation; the text is returned, not thrown, and
        // the caller decides how to report it.
        return """
            Please enable KSP or KAPT plugin for your project module "${project.name}".
            Your module "${project.name}" integrate the PE.SDK or VE.SDK which needs to enable the KSP (Kotlin Symbol Processing) or KAPT plugin.
            We recommend to use the KSP-Plugin for better performance and compatibility.
            
            It's essential to select the appropriate KSP version that matches your Kotlin version. 
            For a flexible setup, you can consider using a dynamic version format like "$finalKotlinVersion-1.+", 
            where "$finalKotlinVersion" should be replaced with your actual Kotlin version, but it's recommended to use a strict version.
            
            To activate the KSP plugin, simply include it in the plugins section of your build configuration as shown below:

            plugins {
               // ... existing plugin configurations
               id("com.google.devtools.ksp") version "$finalKotlinVersion-1.+"
            }

            -------------------------------------------------------------------------------------------
            
            If you're not yet using the plugins block syntax, it's entirely possible to stick with the traditional classpath method. 
            In this case, you would include the KSP plugin in your ${project.name}'s build.gradle file by applying the plugin:

            apply plugin: 'com.google.devtools.ksp'

            Don't forget to add the KSP classpath to your buildscript's dependencies, if your project is using the classpath method:
            
            buildscript {
               dependencies {
                  // ... existing classpath's
                  classpath("com.google.devtools.ksp:com.google.devtools.ksp.gradle.plugin:$finalKotlinVersion-1.+")
               }
            } 
            
            If you think this is a mistake, please set `imglyConfig.skipPluginCheck = true` to disable this check.
            """.trimIndent()
    }

    /**
     * Unlike noAnnotationProcessorPluginFoundError, this function requires the Kotlin version and
     * uses it as given, with no lookup and no fallback.
     */
    @Suppress("unused")
    fun kspEssentialError(project: Project, kotlinVersion: String): String {
        // Also interpolates project.buildDir, so the generated-source path that the message asks
        // to add names the project's real build folder.
        return """
        Please enable KSP plugin for your project module "${project.name}".
        Your module "${project.name}" integrate the PE.SDK or VE.SDK with Kotlin version $kotlinVersion (equal or above 1.9.0) 
        This needs to enable the KSP-Plugin (Kotlin Symbol Processing).
        
        It's essential to select the appropriate KSP version that matches your Kotlin version. 
        For a flexible setup, consider using a dynamic version format like "$kotlinVersion-1.+",
        where "$kotlinVersion" should be replaced with your actual Kotlin version, but it's recommended to use a strict version.

        To activate the KSP plugin, simply include it in the plugins section of your build configuration as shown below:

        plugins {
           // ... existing plugin configurations
           id("com.google.devtools.ksp") version "$kotlinVersion-1.+"
        }

        -------------------------------------------------------------------------------------------
        
        If you're not yet using the plugins block syntax, it's entirely possible to stick with the traditional classpath method. 
        In this case, you would include the KSP plugin in your ${project.name}'s build.gradle file by applying the plugin:

        apply plugin: 'com.google.devtools.ksp'

        Don't forget to add the KSP classpath to your buildscript's dependencies, if your project is using the classpath method:
        
        buildscript {
           dependencies {
              // ... existing classpath's
              classpath("com.google.devtools.ksp:com.google.devtools.ksp.gradle.plugin:$kotlinVersion-1.+")
           }
        }
        
        If it's not possible to rely on the KSP plugin, use `useKspProcessor = false` to fall back to the old kapt processor.
        In this case, you need to add the ${project.buildDir}/generated/source/imgly/**Variant** output folder to your source path.
        
        Otherwise, the SDK will crash at runtime.
        
        If you think this is a mistake, please set `imglyConfig.skipPluginCheck = true` to disable this check.
        """.trimIndent()
    }
}
