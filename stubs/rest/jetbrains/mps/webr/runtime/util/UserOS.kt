// Stand-in for the YouTrack tracker's REST framework: the operating systems key bindings are given for.
package jetbrains.mps.webr.runtime.util

enum class UserOS { MACINTOSH }
