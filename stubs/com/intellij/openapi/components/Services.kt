// Stand-in for the host IDE platform's service lookup.
package com.intellij.openapi.components

import com.intellij.openapi.application.Application

inline fun <reified T : Any> Application.service(): T = getService(T::class.java)
