/*
 * Captures eight values and a case number. When invoked with one argument, it hands all nine to
 * either bl1.a or z71.a. The first constructor keeps its parameters in order and selects case 0.
 * The second stores them in an order that differs from its signature and selects case 1.
 */
package app.dispatch

import android.text.method.KeyListener

import java.util.ArrayList

import yads.bl1
import yads.g91
import yads.hl1
import yads.tv1
import yads.u71
import yads.uj1
import yads.ux0
import yads.wz1
import yads.xk1
import yads.yt
import yads.z71

class ViewBindingFunction private constructor(
    private val arg0: Any?,
    private val arg1: Any?,
    private val arg2: Any?,
    private val arg3: Any?,
    private val arg4: Any?,
    private val arg5: Any?,
    private val arg6: Any?,
    private val arg7: Any?,
    private val caseIndex: Int
) : (Any?) -> Any? {
    constructor(arg0: hl1, arg1: xk1, arg2: wz1, arg3: bl1, arg4: yt, arg5: ux0, arg6: uj1, arg7: ArrayList<*>) :
        this(arg0, arg1, arg2, arg3, arg4, arg5, arg6, arg7, 0)

    /**
     * The wz1 parameter comes fifth here but is stored as arg2, and the g91 and KeyListener shift
     * to arg3 and arg4. Case 1 casts them back and passes them in this signature's order.
     */
    constructor(arg0: u71, arg1: kotlin.jvm.internal.t_2, arg3: g91, arg4: KeyListener, arg2: wz1, arg5: (Any?) -> Any?, arg6: M3.q_2, arg7: tv1) :
        this(arg0, arg1, arg2, arg3, arg4, arg5, arg6, arg7, 1)

    override fun invoke(input: Any?): Any? {
        return when (caseIndex) {
            0 -> {
                val first = arg0 as hl1
                val second = arg1 as xk1
                val third = arg2 as wz1
                val fourth = arg3 as bl1
                val fifth = arg4 as yt
                val sixth = arg5 as ux0
                val seventh = arg6 as uj1
                val eighth = arg7 as ArrayList<*>
                // Case 0 needs a non-null Boolean input. Null or any other type fails this cast.
                val ninth = input as Boolean
                bl1.a(first, second, third, fourth, fifth, sixth, seventh, eighth, ninth)
            }
            else -> {
                val first = arg0 as u71
                val second = arg1 as kotlin.jvm.internal.t_2
                val third = arg3 as g91
                val fourth = arg4 as KeyListener
                val fifth = arg2 as wz1
                // The cast checks only that arg5 is a one-argument function. Its parameter and
                // return types are not verified.
                val sixth = arg5 as (Any?) -> Any?
                val seventh = arg6 as M3.q_2
                val eighth = arg7 as tv1
                z71.a(first, second, third, fourth, fifth, sixth, seventh, eighth, input)
            }
        }
    }
}
