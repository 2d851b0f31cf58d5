package com.jetbrains.rd.platform.codeWithMe.connection

/**
 * A class that has no fields, methods or constructor parameters.
 */
class Proxy
