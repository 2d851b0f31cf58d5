/*
 * An interface that declares no members, so implementing it needs no code.
 */
package com.jetbrains.rd.platform.codeWithMe.dispatch

interface Marker
