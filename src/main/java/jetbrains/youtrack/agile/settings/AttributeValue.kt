/*
 * Describes a field value on an agile board, which supplies its display text.
 */
package jetbrains.youtrack.agile.settings

import jetbrains.youtrack.agile.persistence.XdAgile
import jetbrains.youtrack.api.parser.IField

interface AttributeValue {
    val name: String?
    val field: IField

    /**
     * Throws when name is null.
     */
    val presentation: String?
        get() = agileEntity.getValuePresentation(this.field, name!!)

    val agileEntity: XdAgile
}
