// Stand-in for the YouTrack tracker: the single-value enumeration field type.
package jetbrains.charisma.customfields.complex.enumeration

import jetbrains.charisma.customfields.complex.common.SingleBundleFieldType
import jetbrains.charisma.customfields.persistence.fields.XdEnumBundleElement
import jetbrains.springframework.configuration.runtime.ServiceLocator

@Suppress("UNCHECKED_CAST")
val singleEnumFieldType: SingleBundleFieldType<XdEnumBundleElement>
    get() = ServiceLocator.getBean("singleEnumFieldType") as SingleBundleFieldType<XdEnumBundleElement>
