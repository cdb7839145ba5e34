// Stand-in for the YouTrack tracker's REST framework: a query parameter of a URL being built.
package jetbrains.mps.webr.runtime.uri

class QueryParameter(val name: String, val value: String)
