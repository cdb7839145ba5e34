// Stand-in for the YouTrack tracker's search and commands: the query parser bean, as the tracker's code reaches it.
package jetbrains.charisma.persistent

import jetbrains.charisma.smartui.parser.search.Parser
import jetbrains.springframework.configuration.runtime.ServiceLocator

val parser: Parser get() = ServiceLocator.getBean("parser") as Parser
