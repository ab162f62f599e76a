/*
 * Binds a t_2 and a g91 to z71.a. Case 0 expects an xr input, and every other caseIndex expects an
 * eo2 input.
 */
package app.dispatch

import yads.eo2
import yads.g91
import yads.xr
import yads.z71

class ContinuationFunction(
    private val arg0: kotlin.jvm.internal.t_2,
    private val arg1: g91,
    private val caseIndex: Int
) : (Any?) -> Any? {
    override fun invoke(input: Any?): Any? {
        return when (caseIndex) {
            0 -> z71.a(arg0, arg1, input as xr)
            else -> z71.a(arg0, arg1, input as eo2)
        }
    }
}
