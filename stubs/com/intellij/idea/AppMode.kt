// Stand-in for the host IDE platform's launch mode: the launcher sets the system property on a remote-dev host.
package com.intellij.idea

object AppMode {
  fun isRemoteDevHost(): Boolean = java.lang.Boolean.getBoolean("idea.remote.dev.host")
}
