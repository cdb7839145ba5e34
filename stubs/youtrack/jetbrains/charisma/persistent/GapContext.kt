// Stand-in for the YouTrack tracker: the request context of the REST ("gap") layer.
package jetbrains.charisma.persistent

import jetbrains.charisma.context.Context

class GapContext : Context()
