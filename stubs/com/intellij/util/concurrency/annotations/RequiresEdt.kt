// Stand-in for the host IDE platform's threading annotation.
package com.intellij.util.concurrency.annotations

@Retention(AnnotationRetention.BINARY)
@Target(AnnotationTarget.FUNCTION)
annotation class RequiresEdt
