// Stand-in for the host IDE platform's telemetry scope.
package com.intellij.platform.diagnostic.telemetry

class Scope(val name: String)
