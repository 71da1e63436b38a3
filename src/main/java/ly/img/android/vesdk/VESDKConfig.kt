/*
 * A deprecated alias that behaves like IMGLYConfigLegacy and adds nothing of its own.
 */
package ly.img.android.vesdk

import ly.img.android.sdk.IMGLYConfigLegacy
import org.gradle.api.Project
import org.gradle.internal.reflect.Instantiator

@Deprecated("")
open class VESDKConfig(projectRef: Project, instantiator: Instantiator) :
    IMGLYConfigLegacy(projectRef, instantiator)
