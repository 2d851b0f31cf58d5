/*
 * Holds a serializable description of a client distribution, covering its build, runtime, plugins,
 * modules, lock, features and signature.
 */
package com.jetbrains.codeWithMe.connection

import kotlinx.serialization.Serializable

/**
 * Fields with defaults may be missing when decoding. Any code that refers to productUrl or channel
 * fails to compile, but both fields stay in the serialized form.
 */
@Serializable
data class ClientSpec(
  val name: String,
  val version: String,
  val clientBuild: Artifact? = null,
  val jreBuild: Artifact? = null,
  val platform: String,
  @Deprecated("Do not use, only compatibleClientUrl defines a unique ID for client", level = DeprecationLevel.ERROR)
  val productUrl: String,
  val tag: String?,
  @Deprecated("Do not use, only compatibleJreUrl defines a unique ID for jre", level = DeprecationLevel.ERROR)
  val channel: String?,
  val extra: ExtraInfo? = null,
  val plugins: List<Artifact>,
  val modules: Artifact? = null,
  val lock: LockInfo? = null,
  val features: Set<Feature>,
  val label: String? = null,
  val description: String? = null,
  val signature: Artifact? = null,
) {
  /**
   * The serialization plugin adds the generated serializer() accessor to this companion.
   */
  companion object {
  }
}
