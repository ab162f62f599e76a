/*
 * Holds four captured values and a case number, so one one-argument function type can stand for
 * fourteen callbacks. Each case casts the fields in its own order and calls a static a on some
 * class, with the input last. Some cases cast the input and others pass it unchanged. Two
 * secondary constructors fix the case and reorder their parameters into the fields.
 */
package app.dispatch

import android.util.DisplayMetrics
import android.view.View

import androidx.recyclerview.widget.RecyclerView

import java.util.ArrayList

import org.json.JSONArray

import yads.a61
import yads.a71
import yads.ah1
import yads.av0
import yads.bd1
import yads.bl1
import yads.bq0
import yads.cd1
import yads.cl1
import yads.d61
import yads.d71
import yads.e31
import yads.e71
import yads.eh1
import yads.f51
import yads.g91
import yads.h61
import yads.hh1
import yads.hl1
import yads.hu0
import yads.i51
import yads.jh1
import yads.n61
import yads.ng1
import yads.nx0
import yads.oh1
import yads.p05
import yads.su0
import yads.sz1
import yads.u71
import yads.ud1
import yads.wk1
import yads.wz1
import yads.xb5
import yads.yg1
import yads.yt
import yads.z71

// Forwards the captured values and the argument to the callback selected by caseIndex.
class SwitchFunction1(
    private val arg0: Any?,
    private val arg1: Any?,
    private val arg2: Any?,
    private val arg3: Any?,
    private val caseIndex: Int
) : (Any?) -> Any? {
    /**
     * Fixes case 10. arg3 and arg2 are swapped in this signature, and case 10 passes them to jh1.a
     * in this same signature order.
     */
    constructor(arg0: jh1, arg1: oh1, arg3: hh1, arg2: wz1) : this(arg0, arg1, arg2, arg3, 10)
    /**
     * Fixes case 13. The else branch passes arg0, arg2, arg1, arg3, which matches this
     * constructor's parameter order.
     */
    constructor(arg0: u71, arg2: wz1, arg1: g91, arg3: z71) : this(arg0, arg1, arg2, arg3, 13)

    /**
     * Any caseIndex other than 0 to 12, including negative ones, goes to the else branch.
     */
    override fun invoke(input: Any?): Any? {
        return when (caseIndex) {
            0 -> a61.a(arg0 as a61, arg1 as View, arg2 as wz1, arg3 as nx0, input)
            1 -> a61.a(arg0 as d61, arg1 as sz1, arg2 as wz1, arg3 as sz1, input)
            2 -> ah1.a(arg0 as eh1, arg1 as List<*>, arg2 as yg1, arg3 as yt, input as Int)
            // arg3 is passed without a cast, as is arg3 in case 8 and arg1 in case 12, so any
            // value is accepted in those positions.
            3 -> av0.a(arg0 as av0, arg1 as bq0, arg2 as ArrayList<*>, arg3, input as xb5)
            4 -> bd1.a(arg0 as ud1, arg1 as kotlin.jvm.internal.t_2, arg2 as bd1, arg3 as RecyclerView, input as Boolean)
            5 -> bl1.a(arg0 as bl1, arg1 as hl1, arg2 as wz1, arg3 as wk1, input)
            6 -> cl1.a(arg0 as e31, arg1 as p05, arg2 as wz1, arg3 as DisplayMetrics, input)
            7 -> e71.a(arg0 as e71, arg1 as cd1, arg2 as wz1, arg3 as d71, input)
            // arg0 is cast to a nullable Int, so null is allowed there. The input must be a
            // JSONArray.
            8 -> hu0.a(arg0 as Int?, arg1 as bq0, arg2 as String, arg3, input as JSONArray)
            9 -> i51.a(arg0 as i51, arg1 as ng1, arg2 as yt, arg3 as f51, input)
            10 -> jh1.a(arg0 as jh1, arg1 as oh1, arg3 as hh1, arg2 as wz1, input)
            11 -> n61.a(arg0 as n61, arg1 as a71, arg2 as yt, arg3 as h61, input)
            12 -> su0.a(arg0 as su0, arg1, arg2 as bq0, arg3 as String, input as xb5)
            else -> z71.a(arg0 as u71, arg2 as wz1, arg1 as g91, arg3 as z71, input)
        }
    }
}
