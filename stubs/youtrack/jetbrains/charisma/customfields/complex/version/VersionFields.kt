// Stand-in for the YouTrack tracker: the version field types (single and multi-value).
package jetbrains.charisma.customfields.complex.version

import jetbrains.charisma.customfields.complex.common.BundleCustomFieldType
import jetbrains.charisma.customfields.complex.common.SingleBundleFieldType
import jetbrains.charisma.customfields.persistence.fields.XdProjectVersion
import jetbrains.springframework.configuration.runtime.ServiceLocator

@Suppress("UNCHECKED_CAST")
val singleVersionFieldType: SingleBundleFieldType<XdProjectVersion>
    get() = ServiceLocator.getBean("singleVersionFieldType") as SingleBundleFieldType<XdProjectVersion>

@Suppress("UNCHECKED_CAST")
val multiVersionFieldType: BundleCustomFieldType<XdProjectVersion>
    get() = ServiceLocator.getBean("multiVersionFieldType") as BundleCustomFieldType<XdProjectVersion>
