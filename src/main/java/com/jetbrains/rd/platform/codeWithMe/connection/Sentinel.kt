/*
 * Declares a singleton object with no members; only its identity matters.
 */
package com.jetbrains.rd.platform.codeWithMe.connection

object Sentinel
