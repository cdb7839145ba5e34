// Stand-in for Xodus-DNQ (jetbrains.xodus.lang): property access by name.
package jetbrains.xodus.lang

import jetbrains.exodus.entitystore.Entity

operator fun Entity.get(propertyName: String): Comparable<*>? = getProperty(propertyName)
