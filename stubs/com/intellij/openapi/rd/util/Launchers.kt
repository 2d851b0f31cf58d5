// Stand-in for the host IDE platform's coroutine launchers: in the background, or on the UI thread (the AWT event queue).
package com.intellij.openapi.rd.util

import com.jetbrains.rd.util.lifetime.Lifetime
import java.awt.EventQueue
import java.util.concurrent.Executor
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.launch

private val uiDispatcher = Executor(EventQueue::invokeLater).asCoroutineDispatcher()

fun Lifetime.launchNonUrgentBackground(action: suspend CoroutineScope.() -> Unit): Job =
  coroutineScope.launch(Dispatchers.Default, block = action)

fun CoroutineScope.launchChildOnUi(action: suspend CoroutineScope.() -> Unit): Job = launch(uiDispatcher, block = action)
