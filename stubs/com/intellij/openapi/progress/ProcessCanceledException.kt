// Stand-in for the host IDE platform's cancellation of a running process.
package com.intellij.openapi.progress

class ProcessCanceledException : RuntimeException()
