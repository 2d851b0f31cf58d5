package com.jetbrains.rd.platform.codeWithMe.connection

/**
 * An empty class that declares no members, state or behaviour.
 */
class Connection2
