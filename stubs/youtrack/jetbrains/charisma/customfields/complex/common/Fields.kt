// Stand-in for the YouTrack tracker: the field elements of a prototype by name.
package jetbrains.charisma.customfields.complex.common

import jetbrains.charisma.customfields.persistence.XdCustomFieldPrototype
import jetbrains.charisma.customfields.persistence.fields.XdField
import jetbrains.youtrack.persistent.XdProject
import kotlinx.dnq.query.XdQuery

fun XdCustomFieldPrototype.getFields(projects: XdQuery<XdProject>, name: String?): XdQuery<XdField> = getFields(this, projects, name)
