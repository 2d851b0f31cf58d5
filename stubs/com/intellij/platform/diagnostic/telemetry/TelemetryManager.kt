// Stand-in for the host IDE platform's telemetry: meters from the OpenTelemetry API.
package com.intellij.platform.diagnostic.telemetry

import io.opentelemetry.api.GlobalOpenTelemetry
import io.opentelemetry.api.metrics.Meter

object TelemetryManager {
  fun getMeter(scope: Scope): Meter = GlobalOpenTelemetry.getMeter(scope.name)
}
