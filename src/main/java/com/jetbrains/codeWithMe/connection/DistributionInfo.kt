/*
 * Holds a product distribution's name, version, client and JRE builds, component capabilities and
 * plugin links as a serializable value.
 */
package com.jetbrains.codeWithMe.connection

import kotlinx.serialization.Serializable

/**
 * The last three properties default to null, so input lacking them still decodes, while the two
 * URL fields deprecated at error level stay required in serialized data.
 */
@Serializable
data class DistributionInfo(
  val productName: String,
  val productVersion: String,
  @Deprecated("Do not use, only compatibleClientUrl defines a unique ID for client", level = DeprecationLevel.ERROR)
  val clientUrl: String,
  val clientBuild: String?,
  @Deprecated("Do not use, only compatibleJreUrl defines a unique ID for jre", level = DeprecationLevel.ERROR)
  val jreUrl: String?,
  val components: Set<Capability>,
  val plugins: List<Link>? = null,
  val jreBuild: String? = null,
  val launcherUrl: String? = null
)
