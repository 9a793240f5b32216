/*
 * Turns setVerboseLogging of a LiveDiagnosticViewModel into a one-argument function that a toggle
 * can invoke with its new state.
 */
package app.pritanix.feature.live

import kotlin.jvm.functions.Function1
import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * The arity of 1 and the name and JVM signature strings describe the referenced setter to
 * reflection.
 */
private class SetVerboseLoggingReference(
  receiver: Any?,
) : FunctionReferenceImpl(
  1,
  receiver,
  LiveDiagnosticViewModel::class.java,
  "setVerboseLogging",
  "setVerboseLogging(Z)V",
  0,
),
  Function1<Boolean, Any?> {
  override fun invoke(enabled: Boolean): Any? {
    return (receiver as LiveDiagnosticViewModel).setVerboseLogging(enabled)
  }
}
