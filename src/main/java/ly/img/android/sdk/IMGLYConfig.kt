/*
 * Adds the SDK's dependencies and annotation-processor setup to an Android Gradle module, and
 * arranges for a config class to be generated. Build scripts first fill maps keyed by flavour,
 * with "" as the default, through the DSL methods: product info, version and module lists. A
 * single configure() call then freezes those maps and makes sure the Kotlin, KSP or kapt plugins
 * are present. It turns each flavour's module list into project or Maven dependencies, adding
 * entries chosen by license features and by a dependency table until no new entry appears. Last,
 * it passes arguments to KSP or registers per-variant generate tasks that run before Kotlin
 * compilation and kapt.
 */
package ly.img.android.sdk

import com.android.build.gradle.AppExtension
import com.android.build.gradle.LibraryExtension
import com.android.build.gradle.TestedExtension
import com.android.builder.model.Version
import com.google.devtools.ksp.gradle.KspExtension

import java.io.File
import java.util.HashMap
import java.util.Locale
import java.util.Properties

import ly.img.android.sdk.license.License
import ly.img.android.sdk.license.Product

import org.gradle.api.Action
import org.gradle.api.GradleException
import org.gradle.api.GradleScriptException
import org.gradle.api.Project
import org.gradle.api.Task
import org.gradle.api.tasks.SourceTask
import org.gradle.api.tasks.TaskProvider
import org.gradle.internal.reflect.Instantiator

/**
 * Holds the mutable per-flavour SDK settings for one project. Every setter checks
 * validateNotEvaluated, so all DSL calls must come before configure(), and any call made
 * afterwards throws.
 */
open class IMGLYConfig constructor(var projectRef: Project, protected var instantiator: Instantiator) {
    companion object {
        const val KSP_PLUGIN_GROUP = "com.google.devtools.ksp"
        const val KOTLIN_PLUGIN = "org.jetbrains.kotlin.android"
        const val KAPT_PLUGIN = "org.jetbrains.kotlin.kapt"

        /**
         * Dependency configuration name parts. No code in this class reads them.
         */
        var SEARCH_DEPENDENCY_TYPES = arrayOf("Api", "Compile", "Implementation")

        @JvmStatic
        fun convertToVersionNumber(version: String?): Int {
            val versionName = (if (version == "source") IMGLYConst.LATEST_SUPPORTED_VERSION else version) ?: IMGLYConst.LATEST_SUPPORTED_VERSION

            // Everything from the first "-" onwards is dropped, so a pre-release compares equal to
            // its release.
            val versionWithoutSuffix = versionName.substring(
                0,
                if (versionName.indexOf("-") != -1) versionName.indexOf("-") else versionName.length
            )
            val versionSegments = versionWithoutSuffix.split("[.]".toRegex()).toTypedArray()

            // A "+" or missing segment takes a fixed fill value: "7.+" gives 7000000 + 999000 +
            // 999 = 7999999. A non-numeric segment throws NumberFormatException from toInt.
            return (
                    versionSegments.getOrNull(0)?.let { match ->
                        if (match != "+") 1000000 * match.toInt() else 2146482649
                    } ?: 2146482649
                    ) +
                    (
                            versionSegments.getOrNull(1)?.let { match ->
                                if (match != "+") 1000 * match.toInt() else 999000
                            } ?: 999000
                            ) +
                    (
                            versionSegments.getOrNull(2)?.let { match ->
                                if (match != "+") match.toInt() else 999
                            } ?: 999
                            )
        }

        @JvmStatic
        fun checkIsInVersionRange(version: String?, startVersion: String?, endVersion: String?): Boolean {
            val checkVersion = convertToVersionNumber(version)
            return checkVersion >= convertToVersionNumber(startVersion) &&
                    checkVersion <= convertToVersionNumber(endVersion)
        }

        /**
         * Builds the dependency configuration name: the type alone for the default flavour,
         * otherwise the flavour followed by the type passed through capitalizeIt, as in "free"
         * plus "implementation".
         */
        private fun buildDependencyType(type: String, flavour: String): String {
            return if (flavour.isBlank()) {
                type
            } else {
                flavour + type.capitalizeIt()
            }
        }

        /**
         * The processor configurations put the flavour behind the type, e.g. "ksp" + "free" ->
         * "kspFree".
         */
        private fun buildProcessorType(type: String, flavour: String): String {
            return if (flavour.isBlank()) type else type + flavour.capitalizeIt()
        }
    }

    /**
     * Set once by configure(). It is the flag behind validateNotEvaluated.
     */
    internal var isEvaluated = false
    /**
     * Set to true by pesdk, vesdk and version.
     */
    var isReady = false
    var showLicenseHint = true

    /**
     * Set this to true only for the module where the android application is living.
     *
     * Normally you would create only one applicationModule and all other must be library modules.
     * Library modules only generate the config class if this is true.
     * With the KSP processor an application module is always treated as final module.
     */
    var finalModule: Boolean = false

    /**
     * Sets if the created dependencies are 'api' or 'implementation'.
     */
    var useInheritanceDependencies: Boolean = false

    /**
     * Ues KSP Process instead of the KAPT one.
     * If null the processor will guess.
     */
    var useKspProcessor: Boolean? = null

    /**
     * Disables the auto apply plugin check. Use this to
     * set the plugins order yourself. Not recommended!
     */
    var skipPluginCheck: Boolean = false

    /**
     * Only the "" key is filled by modules(). collectFlavourIncludes expands each entry into
     * per-flavour include lists.
     */
    protected var flavourModules = HashMap<String, IMGLYModules>()
    internal var flavourPesdkProduct = HashMap<String, IMGLYProductInfo>()
    internal var flavourVesdkProduct = HashMap<String, IMGLYProductInfo>()
    protected var flavourVersion = HashMap<String, String>()

    /**
     * Prefers the application extension and falls back to the library extension. Because the value
     * is lazy, the first access fixes it, so reading it before the Android plugin is applied
     * caches null.
     */
    val android: TestedExtension? by lazy {
        projectRef.extensions.findByType(AppExtension::class.java) ?: projectRef.extensions.findByType(
            LibraryExtension::class.java
        )
    }

    /**
     * Blocks changes once configure() has run. The inner IllegalStateException carries the same
     * message as the Gradle exception.
     */
    open fun validateNotEvaluated() {
        if (isEvaluated) {
            throw GradleScriptException(
                "Configuration is already finalized by `configure()` call.",
                IllegalStateException("Configuration is already finalized by `configure()` call.")
            )
        }
    }

    @JvmOverloads
    fun pesdk(flavour: String = "", action: Action<IMGLYProductInfo>) {
        validateNotEvaluated()
        action.execute(
            flavourPesdkProduct.getOrPut(flavour) {
                instantiator.newInstance(IMGLYProductInfo::class.java).also {
                    it.product = IMGLYProduct.PESDK
                }
            }
        )
        isReady = true
    }

    @JvmOverloads
    fun vesdk(flavour: String = "", action: Action<IMGLYProductInfo>) {
        validateNotEvaluated()
        action.execute(
            flavourVesdkProduct.getOrPut(flavour) {
                instantiator.newInstance(IMGLYProductInfo::class.java).also {
                    it.product = IMGLYProduct.VESDK
                }
            }
        )
        isReady = true
    }

    @JvmOverloads
    fun hasPESDK(flavour: String? = null): Boolean {
        return flavourPesdkProduct.getOrDefault(flavour, flavourPesdkProduct[""])?.isEnabled ?: false
    }

    @JvmOverloads
    fun hasVESDK(flavour: String? = null): Boolean {
        return flavourVesdkProduct.getOrDefault(flavour, flavourVesdkProduct[""])?.isEnabled ?: false
    }

    @JvmOverloads
    fun version(version: String, flavour: String? = "") {
        validateNotEvaluated()
        this.flavourVersion[flavour ?: ""] = version
        isReady = true
    }

    @JvmOverloads
    fun setVersion(version: String, flavour: String? = "") {
        validateNotEvaluated()
        version(version, flavour)
    }

    fun getVersion(): String = getVersion("")

    /**
     * Falls back to IMGLYConst.LATEST_SUPPORTED_VERSION when no version was set for the flavour.
     * There is no fallback to the default flavour here, unlike finalizeConfiguration.
     */
    fun getVersion(flavour: String?): String {
        return flavourVersion[flavour ?: ""] ?: IMGLYConst.LATEST_SUPPORTED_VERSION
    }

    /**
     * Sets if the created dependencies are 'api' or 'implementation'.
     */
    fun useInheritanceDependencies(enable: Boolean) {
        validateNotEvaluated()
        useInheritanceDependencies = enable
    }

    /**
     * Set this to true only for the module where the android application is living.
     * See [finalModule].
     */
    fun isFinalModule(enable: Boolean) {
        validateNotEvaluated()
        finalModule = enable
    }

    /**
     * Configures the SDK modules to include.
     * All calls share the entry of the default flavour.
     */
    @JvmOverloads
    open fun modules(
        flavour: String = "",
        action: Action<IMGLYModules>
    ) {
        validateNotEvaluated()
        // The flavour parameter is not passed on. The instance is created once under "" with its
        // flavour field set to "".
        action.execute(
            flavourModules.getOrPut("") {
                instantiator.newInstance(IMGLYModules::class.java).also {
                    it.flavour = ""
                }
            }
        )
    }

    /**
     * Runs only on the first call. The plugin check must come before finalizeConfiguration,
     * because that method picks KSP or kapt by looking at which plugin is applied at that point.
     */
    fun configure() {
        if (!isEvaluated) {
            isEvaluated = true
            // Throws when plugin is missing
            checkMissingPlugins()
            // add the dependencies and register the config class generator
            finalizeConfiguration()
        }
    }

    @Deprecated("")
    fun modulePackage(name: String?) {
    }

    @Deprecated("")
    fun setModulePackage(name: String?) {
    }

    /**
     * Routes the path through vesdk with an action built from it, so the same product entry is
     * created or reused.
     */
    @Deprecated("")
    fun vesdkLicencePath(path: String?) {
        validateNotEvaluated()
        vesdk(action = VesdkLicencePathAction(path))
    }

    @Deprecated("")
    fun pesdkLicencePath(path: String?) {
        validateNotEvaluated()
        pesdk(action = PesdkLicencePathAction(path))
    }

    @JvmOverloads
    @Deprecated("")
    fun getVesdkLicencePath(flavour: String? = ""): String? {
        return flavourVesdkProduct[flavour ?: ""]?.licensePath
    }

    @JvmOverloads
    @Deprecated("")
    fun getPesdkLicencePath(flavour: String? = ""): String? {
        return flavourPesdkProduct[flavour ?: ""]?.licensePath
    }

    /**
     * Set a fixed path to be used for the vesdk license.
     * The path is looked up in the assets folders of the main source set.
     */
    fun vesdkLicensePath(path: String?) = vesdk(action = VesdkLicensePathAction(path))

    /**
     * Set a fixed path to be used for the pesdk license.
     * The path is looked up in the assets folders of the main source set.
     */
    fun pesdkLicensePath(path: String?) {
        validateNotEvaluated()
        pesdk(action = PesdkLicensePathAction(path))
    }

    fun setPesdkLicensePath(path: String?) {
        validateNotEvaluated()
        pesdk(action = SetPesdkLicensePathAction(path))
    }

    @JvmOverloads
    fun getPesdkLicensePath(flavour: String = ""): String? = flavourPesdkProduct[flavour]?.licensePath

    @JvmOverloads
    fun getVesdkLicensePath(flavour: String = ""): String? = flavourVesdkProduct[flavour]?.licensePath

    @Suppress("UNCHECKED_CAST")
    fun createGenTaskProvider(variantName: String, taskOutputDir: File): TaskProvider<IMGLYCreateConfigClassTask> =
        createGenCreator(variantName, taskOutputDir, useTaskProvider = true) as TaskProvider<IMGLYCreateConfigClassTask>

    /**
     * Eager task creation for older AGP, where the variant API expects a Task instance.
     */
    fun createGenTask(variantName: String, taskOutputDir: File): Task =
        createGenCreator(variantName, taskOutputDir, useTaskProvider = false) as Task

    /**
     * Registers "generateIMGLYConfigClass<Variant>" and hooks it into the variant's Kotlin compile
     * and kapt tasks, so the generated sources exist before they are compiled or processed. The
     * return type is Any so that both the provider and the task can flow through.
     */
    private fun createGenCreator(
        variantName: String,
        taskOutputDir: File,
        useTaskProvider: Boolean
    ): Any {
        val variantNameCapped = variantName.capitalizeIt()

        // Shared by both creation paths. The task runs after preBuild and is configured by
        // CreateGenCreatorConfig with the output directory, this config and the variant name.
        val config: (IMGLYCreateConfigClassTask) -> Unit = {
            it.group = "imgly"
            CreateGenCreatorConfig(taskOutputDir, this, variantName)(it)
            it.dependsOn(projectRef.tasks.findByName("preBuild"))
        }

        val genConfigTask = if (useTaskProvider) {
            projectRef.tasks.register(
                "generateIMGLYConfigClass$variantNameCapped",
                IMGLYCreateConfigClassTask::class.java
            ).also {
                it.configure(config)
            }
        } else {
            @Suppress("DEPRECATION")
            projectRef.tasks.create(
                "generateIMGLYConfigClass$variantNameCapped",
                IMGLYCreateConfigClassTask::class.java,
                config
            )
        }

        // The compile task is looked up by name, so the hook is skipped when no such task exists
        // yet.
        projectRef.tasks.findByName("compile${variantNameCapped}Kotlin")?.also {
            it.dependsOn(genConfigTask)

            if (it is SourceTask) {
                // SourceTask.source returns the task itself, which is non-null, so adding the
                // directory this way ends the block before the reflective path.
                if (it.source(taskOutputDir) != null) return@also
            }

            // Kotlin compile tasks that are no SourceTask still may offer a "source" method
            it::class.members.firstOrNull { it.name == "source" }?.let { method ->
                method.call(it, arrayOf(taskOutputDir))
            }
        }

        // kapt and its stub generation must also wait for the generated class, or the annotation
        // processor would not see it.
        projectRef.tasks.find<Task>("kapt${variantNameCapped}Kotlin")?.also {
            it.dependsOn(genConfigTask)
        }

        projectRef.tasks.find<Task>("kaptGenerateStub${variantNameCapped}Kotlin")?.also {
            it.dependsOn(genConfigTask)
        }

        return genConfigTask
    }

    /**
     * With KSP, generation is handed to the processor through arguments. With kapt, a generate
     * task is registered for each variant.
     */
    private fun registerImglyConfigGenerator(useKspProcessor: Boolean) {
        if (useKspProcessor) {
            // An application module is always treated as final under KSP, which overrides an
            // isFinalModule(false) call.
            if (projectRef.extensions.findByType(AppExtension::class.java) != null) {
                finalModule = true
            }

            // Only the default flavour's version and license paths are passed. An unset path is
            // sent as an empty string.
            projectRef.extensions.findByType(KspExtension::class.java)?.also { kspExtension ->
                kspExtension.arg("isFinalEventProcessing", finalModule.toString())
                kspExtension.arg(
                    "versionName",
                    getVersion()
                )
                kspExtension.arg(
                    "pesdkLicensePath",
                    flavourPesdkProduct[""]?.licensePath ?: ""
                )
                kspExtension.arg(
                    "vesdkLicensePath",
                    flavourVesdkProduct[""]?.licensePath ?: ""
                )
            }
        } else {
            // library variants are only handled when there are no application variants
            projectRef.extensions.findByType(AppExtension::class.java)
                ?.applicationVariants
                ?.all { variant ->
                    val output = File("${projectRef.buildDir}/generated/source/imgly/${variant.dirName}")
                    // Each variant gets its own output folder under build/generated/source/imgly,
                    // which is registered as a Java-generating source.
                    if (isMinAgp7()) {
                        val createIMGLYConfigClassTask =
                            this.createGenTaskProvider(variant.name, output)
                        variant.registerJavaGeneratingTask(createIMGLYConfigClassTask, output)
                    } else {
                        val createIMGLYConfigClassTask =
                            this.createGenTask(variant.name, output)
                        variant.registerJavaGeneratingTask(createIMGLYConfigClassTask, output)
                    }
                }
                ?: projectRef.extensions.findByType(LibraryExtension::class.java)
                    ?.libraryVariants
                    ?.let {
                        // Library variants get generator tasks only when finalModule is true;
                        // otherwise the chain yields null and nothing is registered.
                        if (finalModule) it else null
                    }
                    ?.all { variant ->
                        val output = File("${projectRef.buildDir}/generated/source/imgly/${variant.dirName}")
                        if (isMinAgp7()) {
                            val createIMGLYConfigClassTask =
                                this.createGenTaskProvider(variant.name, output)
                            variant.registerJavaGeneratingTask(createIMGLYConfigClassTask, output)
                        } else {
                            val createIMGLYConfigClassTask =
                                this.createGenTask(variant.name, output)
                            variant.registerJavaGeneratingTask(createIMGLYConfigClassTask, output)
                        }
                    }
        }
    }

    fun checkMissingPlugins() {
        // With the check skipped, no plugin is applied here and the user must apply them in the
        // right order.
        if (skipPluginCheck) return

        val kspNotApplied = missingPlugin(KSP_PLUGIN_GROUP)
        val kaptNotApplied = missingPlugin(KAPT_PLUGIN)
        val kotlinNotApplied = missingPlugin(KOTLIN_PLUGIN)

        // KSP is chosen when the user asks for it, or when undecided and KSP is already applied
        // or kapt is not.
        val kspUsed = useKspProcessor ?: (!kspNotApplied || kaptNotApplied)

        if (!kotlinNotApplied) {
            projectRef.plugins.apply("kotlin-android")
        }

        // KSP cannot be applied unless its plugin is on the classpath of the root project or of
        // this project. When it is on neither, the build fails with the message from IMGLYConst.
        if (kspUsed && kspNotApplied) {
            if (!projectRef.rootProject.hasInClasspath(KSP_PLUGIN_GROUP) &&
                !projectRef.hasInClasspath(KSP_PLUGIN_GROUP)
            ) {
                val message = IMGLYConst.noAnnotationProcessorPluginFoundError(projectRef)
                throw GradleScriptException(
                    message,
                    IllegalArgumentException(message)
                )
            } else {
                projectRef.plugins.apply(KSP_PLUGIN_GROUP)
            }
        } else if (kaptNotApplied) {
            projectRef.plugins.apply("kotlin-kapt")
        }
    }

    private fun finalizeConfiguration() {
        // This runs after checkMissingPlugins, which may have applied KSP, so an undecided choice
        // follows the plugin that is applied now.
        val kspUsed = this.useKspProcessor ?: !missingPlugin(KSP_PLUGIN_GROUP)

        // Each flavour with includes is processed on its own. Its dependencies go to that
        // flavour's configuration, such as "implementation" or a flavour-prefixed one.
        this.collectFlavourIncludes().forEach { (flavour, value) ->
            val version =
                flavourVersion.getOrDefault(flavour, flavourVersion.getOrDefault("", IMGLYConst.LATEST_SUPPORTED_VERSION))

            // Any version outside the inclusive range [FIRST_SUPPORTED_VERSION,
            // LATEST_SUPPORTED_VERSION] stops the build.
            if (!checkIsInVersionRange(version, IMGLYConst.FIRST_SUPPORTED_VERSION, IMGLYConst.LATEST_SUPPORTED_VERSION)) {
                throw GradleException(
                    "The IMGLYPlugin do not support version $version" +
                            ", please update the plugin version"
                )
            }

            val dependencyType = buildDependencyType(
                if (this.useInheritanceDependencies) "api" else "implementation",
                flavour
            )

            var addAutoUIDependencies = false
            var addAutoBackendDependencies = false

            var updatedDependencies = mutableSetOf<String?>()
            value.forEach {
                // The "auto:ui" and "auto:backend" markers are matched case-insensitively and are
                // not added as modules themselves.
                when {
                    // Automatically add dependencies. Based on Licence
                    it.lowercase(Locale.US) == "auto:ui" -> addAutoUIDependencies = true
                    it.lowercase(Locale.US) == "auto:backend" -> addAutoBackendDependencies = true
                    else -> {
                        // Update Legacy dependencies
                        var mappedDependency = it
                        // Only the first legacy entry whose prefix matches is used. replace swaps
                        // every occurrence of that prefix text in the name, not only the leading
                        // one.
                        for (legacyMap in IMGLYConst.LEGACY_MAP_LIST) {
                            if (it.startsWith(legacyMap[0])) {
                                mappedDependency = it.replace(legacyMap[0], legacyMap[1])
                                break
                            }
                        }
                        // Add the dependency
                        updatedDependencies.add(mappedDependency)
                    }
                }
            }

            val licenses = arrayListOf<License>()
            // Licenses are read only when an auto marker is present. A flavour counts only when
            // hasPESDK or hasVESDK is true for it, but the license path always comes from the
            // default flavour.
            if (addAutoUIDependencies || addAutoBackendDependencies) {
                if (hasPESDK(flavour)) licenses.add(
                    getLicense(
                        Product.PESDK,
                        getPesdkLicensePath()
                    )
                )
                if (hasVESDK(flavour)) licenses.add(
                    getLicense(
                        Product.VESDK,
                        getVesdkLicensePath()
                    )
                )
            }

            // If both markers appear, the UI list wins over the backend list.
            val autoDependencyList =
                if (addAutoUIDependencies) IMGLYConst.AUTO_UI_DEPENDENCY else
                    if (addAutoBackendDependencies) IMGLYConst.AUTO_BACKEND_DEPENDENCY else
                        IMGLYConst.NO_AUTO_DEPENDENCY

            // Modules under the null key are added regardless of license features.
            autoDependencyList[null]?.forEach {
                updatedDependencies.add(it)
            }
            // Every other key is treated as a license feature, and its modules are added when any
            // loaded license has that feature.
            autoDependencyList.forEach { entry ->
                licenses.forEach {
                    if (it.hasFeature(entry.key)) {
                        entry.value.forEach { module ->
                            updatedDependencies.add(module)
                        }
                    }
                }
            }

            // check dependencies dependencies
            var nextRound = true
            // Closes the set under IMGLYConst.EXTRA_DEPENDENCY. Each round copies the set and
            // scans every item against every table row. A round that adds nothing new ends the
            // loop, and since the set only grows from a finite table, the loop terminates.
            while (nextRound) {
                nextRound = false
                val newUpdatedDependencies = updatedDependencies.toMutableSet()
                updatedDependencies.forEach { item ->
                    IMGLYConst.EXTRA_DEPENDENCY.forEach {
                        // Row layout: [0] trigger module or null, [1] module to add, [2]..[3]
                        // version range, [4] required product. Because && binds tighter than ||, a
                        // row with a null trigger matches without the version range check.
                        // MEDIA_SDK rows need both products enabled.
                        if (
                            (it[0] == null || it[0] == item && checkIsInVersionRange(version, it[2], it[3])) &&
                            (
                                    it[4] == IMGLYProduct.ANY ||
                                            (it[4] == IMGLYProduct.PESDK && hasPESDK(flavour)) ||
                                            (it[4] == IMGLYProduct.VESDK && hasVESDK(flavour)) ||
                                            (it[4] == IMGLYProduct.MEDIA_SDK && hasPESDK(flavour) && hasVESDK(flavour))
                                    )
                        ) {
                            nextRound = nextRound || newUpdatedDependencies.add(it[1])
                        }
                    }
                }
                updatedDependencies = newUpdatedDependencies
            }

            updatedDependencies.forEach {
                // Null entries are skipped and produce no dependency.
                if (it == null) return@forEach

                // With version "source", modules map to Gradle project paths instead of Maven
                // coordinates.
                if (version == "source") {
                    var moduleSource: String? = null
                    for (modules in IMGLYConst.MODULE_TO_SOURCE_MAP_LIST) {
                        // Any exception from the prefix test is rethrown with the module name and
                        // the prefix, so the failing entry is easier to find.
                        try {
                            if (it.startsWith(modules[0])) {
                                moduleSource =
                                    it.replace(modules[0], modules[1])
                                break
                            }
                        } catch (ex: Exception) {
                            throw GradleException("Exception while test $it startWith ${modules[0]}", ex)
                        }
                    }
                    if (moduleSource != null) {
                        projectRef.dependencies.add(
                            dependencyType,
                            projectRef.project(moduleSource)
                        )
                    } else {
                        // A module that matches no prefix fails the build rather than being
                        // silently dropped.
                        throw GradleException("Unknown source package $it")
                    }
                } else {
                    var searchedModule: String? = null
                    for (modules in IMGLYConst.MODULE_TO_DEPENDENCY_MAP_LIST) {
                        if (it.startsWith(modules[0])) {
                            searchedModule =
                                it.replace(modules[0], modules[1])
                            break
                        }
                    }
                    if (searchedModule != null) {
                        // The first matching prefix gives the artifact coordinates, and the
                        // flavour's version is appended, as in "group:artifact:10.4.1".
                        projectRef.dependencies.add(dependencyType, "$searchedModule:$version")
                    } else {
                        throw GradleException("Unknown sdk package $it")
                    }
                }
            }

            // Every processed flavour also gets the core and annotations dependencies, plus
            // exactly one processor, on a ksp or kapt configuration suffixed with the flavour.
            if (version == "source") {
                projectRef.dependencies.add(
                    dependencyType,
                    projectRef.project(":pesdk-backend-core")
                )
                projectRef.dependencies.add(dependencyType, projectRef.project(":annotations"))

                if (kspUsed) {
                    projectRef.dependencies.add(
                        buildProcessorType("ksp", flavour),
                        projectRef.project(":processor-ksp")
                    )
                } else {
                    projectRef.dependencies.add(
                        buildProcessorType("kapt", flavour),
                        projectRef.project(":processor")
                    )
                }
            } else {
                projectRef.dependencies.add(
                    dependencyType,
                    "ly.img.android.sdk:build-annotations:$version"
                )
                projectRef.dependencies.add(dependencyType, "ly.img.android.sdk:core:$version")

                if (kspUsed) {
                    projectRef.dependencies.add(
                        buildProcessorType("ksp", flavour),
                        "ly.img.android.sdk:build-ksp-plugin:$version"
                    )
                } else {
                    projectRef.dependencies.add(
                        buildProcessorType("kapt", flavour),
                        "ly.img.android.sdk:build-processor:$version"
                    )
                }
            }
        }

        // Runs once after all flavours, not once per flavour, and uses the same KSP decision as
        // the processor dependencies above.
        registerImglyConfigGenerator(kspUsed)

        // Does nothing when neither an application nor a library extension is present.
        android?.defaultConfig?.vectorDrawables?.useSupportLibrary = true
    }

    /**
     * Searches the main source set's asset folders in their declared order and returns the first
     * existing match. It returns null when there is no Android extension or no folder holds the
     * file.
     */
    fun findAsset(path: String): File? {
        android?.sourceSets
            ?.findByName("main")
            ?.assets
            ?.srcDirs
            ?.forEach {
                val file = File(it, path)
                if (file.exists()) return file
            }
        return null
    }

    /**
     * A null or empty path, or a path not found in the assets, gives the product-only License.
     * Otherwise the file's text is used.
     */
    fun getLicense(product: Product, path: String?): License {
        if (path.isNullOrEmpty()) return License(product)
        return findAsset(path)?.readText()?.let { License(it, false) } ?: License(product)
    }

    /**
     * Returns false for every plugin when skipPluginCheck is set.
     */
    internal fun missingPlugin(name: String) = !(skipPluginCheck || projectRef.hasPlugin(name))

    private fun collectFlavourIncludes(): Map<String, List<String>> {
        // Entries are merged with putAll, so a flavour key produced by more than one modules entry
        // keeps the value from whichever entry the HashMap visits last.
        val flavourModules = HashMap<String, List<String>>()
        this.flavourModules.forEach { (key, value) ->
            flavourModules.putAll(value.getFlavourIncludes())
        }
        return flavourModules
    }

    /*
    * Check if the used AGP is version 7.0.0 or newer
    */
    fun isMinAgp7(): Boolean {
        // Reads buildVersion from the version.properties resource next to the builder Version
        // class. If that read throws, the compiled-in plugin version constant is used. A missing
        // resource yields null, which convertToVersionNumber treats as the latest supported
        // version.
        val agpVersion: String? = try {
            Properties().apply {
                Version::class.java
                    .getResourceAsStream("version.properties")?.buffered()
                    ?.use { load(it) }
            }.getProperty("buildVersion")
        } catch (e: Exception) {
            Version.ANDROID_GRADLE_PLUGIN_VERSION
        }

        // For example, "7.2.1" gives 7002001, which is at least 7000000, so the result is true;
        // "4.2.0" gives 4002000, so it is false. A version that fails to parse counts as older.
        return try {
            IMGLYConfig.convertToVersionNumber(agpVersion) >= IMGLYConfig.convertToVersionNumber("7.0.0")
        } catch (e: Exception) {
            false
        }
    }
}
