// Stand-in for the YouTrack tracker's REST framework: the current request, for callers that ask for it by function.
@file:JvmName("GapRequestAccess")

package jetbrains.youtrack.gaprest.filters

fun getGapRequest(): GapRequest? = gapRequest
