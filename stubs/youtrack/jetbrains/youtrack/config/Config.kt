// Stand-in for the YouTrack tracker: the settings of the data environment.
package jetbrains.youtrack.config

import jetbrains.springframework.configuration.runtime.ServiceLocator

class EnvironmentConfig(val envIsReadonly: Boolean)

/** Bean "persistentDataEnvironment": the environment the data lives in. */
open class PersistentDataEnvironment(readonly: Boolean = false) {
    val environmentConfig = EnvironmentConfig(readonly)
}

val persistentDataEnvironment: PersistentDataEnvironment get() = ServiceLocator.getBean("persistentDataEnvironment") as PersistentDataEnvironment
