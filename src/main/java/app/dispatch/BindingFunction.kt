/*
 * Packs up to five captured values with a case number, so one one-argument function type can stand
 * for sixteen different callbacks. Each secondary constructor reorders its parameters into the
 * fields arg0 to arg4, so a field's name does not always match its position in the callback call.
 * invoke casts each field to the type its case expects and passes the input last. The fields are
 * only read, never changed, so the same object can be invoked any number of times.
 */
package app.dispatch

import android.content.Context
import android.graphics.drawable.Drawable
import android.net.Uri
import android.util.DisplayMetrics
import android.view.View
import android.widget.TextView

import java.util.ArrayList

import org.json.JSONObject

import yads.a71
import yads.ar1
import yads.bl1
import yads.bm1
import yads.bq0
import yads.d9
import yads.e12
import yads.g91
import yads.ge4
import yads.h61
import yads.hb1
import yads.hl1
import yads.i4_2
import yads.kx0
import yads.lb1
import yads.n61
import yads.nx0
import yads.p1_2
import yads.qf1
import yads.sz1
import yads.t85
import yads.tk1
import yads.tv1
import yads.tx0
import yads.u71
import yads.v15
import yads.v51
import yads.wj2
import yads.wz1
import yads.xp1
import yads.y51
import yads.yt
import yads.z71

// Forwards the captured values and the argument to the callback selected by caseIndex.
class BindingFunction(
    private val arg0: Any?,
    private val arg1: Any?,
    private val arg4: Any?,
    private val arg2: Any?,
    private val arg3: Any?,
    private val caseIndex: Int
) : (Any?) -> Any? {
    /**
     * The primary constructor takes arg4 third, so this constructor's last parameter, a wz1, is
     * stored in the field that the primary constructor receives third.
     */
    constructor(caseIndex: Int, arg0: Any?, arg1: Any?, arg2: Any?, arg3: Any?, arg4: wz1) :
        this(arg0, arg1, arg4, arg2, arg3, caseIndex)

    /**
     * The View is kept as arg1. Cases 3 and 8 cast arg1 back to View. In this signature, arg3
     * comes before arg4 and arg2.
     */
    constructor(arg0: Any?, view: View, arg3: yt, arg4: Any?, arg2: Any?, caseIndex: Int) :
        this(arg0, view, arg4, arg2, arg3, caseIndex)

    /**
     * Fixes caseIndex at 5, whose branch hands these values to n61.a in the order a71, n61, yt,
     * h61, wz1, followed by a wj2 input.
     */
    constructor(arg0: a71, arg1: n61, arg3: yt, arg2: h61, arg4: wz1) : this(arg0, arg1, arg4, arg2, arg3, 5)
    /**
     * Fixes caseIndex at 11. The wz1 argument is second here, and case 11 also passes it second to
     * z71.a.
     */
    constructor(arg0: u71, arg4: wz1, arg1: g91, arg2: z71, arg3: yt) : this(arg0, arg1, arg4, arg2, arg3, 11)
    /**
     * The TextView is kept as arg1, while case 9 expects a TextView in arg0. The caseIndex passed
     * here therefore decides which casts succeed.
     */
    constructor(arg0: xp1, view: TextView, arg2: Any?, arg4: wz1, arg3: Any?, caseIndex: Int) :
        this(arg0, view, arg4, arg2, arg3, caseIndex)

    /**
     * Casts run only when the function is invoked. A mismatch between the constructor used and
     * caseIndex shows up then as ClassCastException, not at construction.
     */
    override fun invoke(input: Any?): Any? {
        return when (caseIndex) {
            0 -> {
                val first = arg0 as bl1
                val second = arg1 as hl1
                val third = arg4 as wz1
                val fourth = arg2 as tk1
                val fifth = arg3 as yt
                bl1.a(first, second, third, fourth, fifth, input)
            }
            1 -> {
                val first = arg0 as bm1
                val second = arg1 as hb1
                val third = arg2 as lb1
                val fourth = arg4 as wz1
                val fifth = arg3 as bq0
                bm1.a(first, second, third, fourth, fifth, input)
            }
            2 -> {
                val first = arg0 as bm1
                val second = arg1 as hb1
                val third = arg2 as qf1
                val fourth = arg3 as DisplayMetrics
                val fifth = arg4 as wz1
                // The input must be a List. The cast does not check its element type.
                val sixth = input as List<*>
                bm1.a(first, second, third, fourth, fifth, sixth)
            }
            3 -> {
                val first = arg0 as kx0
                val second = arg1 as View
                val third = arg3 as yt
                val fourth = arg4 as Drawable
                val fifth = arg2 as List<*>
                kx0.a(first, second, third, fourth, fifth, input)
            }
            4 -> {
                val first = arg0 as n61
                val second = arg1 as a71
                val third = arg3 as yt
                val fourth = arg4 as h61
                val fifth = arg2 as tv1
                val sixth = input as Uri
                n61.a(first, second, third, fourth, fifth, sixth)
            }
            // Calls the same name as case 4, but with a71 first and a wj2 input instead of a Uri,
            // so a different overload is chosen.
            5 -> {
                val first = arg0 as a71
                val second = arg1 as n61
                val third = arg3 as yt
                val fourth = arg2 as h61
                val fifth = arg4 as wz1
                val sixth = input as wj2
                n61.a(first, second, third, fourth, fifth, sixth)
            }
            6 -> {
                val first = arg0 as Context
                val second = arg1 as i4_2
                val third = arg4 as ge4
                val fourth = arg2 as d9
                val fifth = arg3 as yads.q1_2
                val sixth = input as e12
                p1_2.a(first, second, third, fourth, fifth, sixth)
            }
            7 -> {
                val first = arg0 as kotlin.jvm.internal.t_2
                val second = arg1 as bq0
                // In this case arg4 must hold a String, not the wz1 that most other cases read
                // from it.
                val third = arg4 as String
                val fourth = arg2 as t85
                val fifth = arg3 as yt
                t85.a(first, second, third, fourth, fifth, input)
            }
            8 -> {
                val first = arg0 as tx0
                val second = arg1 as View
                val third = arg2 as bq0
                val fourth = arg3 as nx0
                val fifth = arg4 as wz1
                val sixth = input as ar1
                tx0.a(first, second, third, fourth, fifth, sixth)
            }
            9 -> {
                val first = arg0 as TextView
                val second = arg1 as sz1
                val third = arg2 as sz1
                val fourth = arg3 as sz1
                val fifth = arg4 as wz1
                val sixth = input as JSONObject
                v15.a(first, second, third, fourth, fifth, sixth)
            }
            10 -> {
                val first = arg0 as v51
                val second = arg1 as y51
                val third = arg4 as wz1
                val fourth = arg2 as sz1
                val fifth = arg3 as sz1
                v51.a(first, second, third, fourth, fifth, input)
            }
            11 -> {
                val first = arg0 as u71
                val second = arg4 as wz1
                val third = arg1 as g91
                val fourth = arg2 as z71
                val fifth = arg3 as yt
                z71.a(first, second, third, fourth, fifth, input)
            }
            12 -> {
                val first = arg0 as z71
                val second = arg1 as ArrayList<*>
                val third = arg2 as g91
                val fourth = arg3 as bq0
                val fifth = arg4 as wz1
                // Both this case and case 14 need an Int input. A null or non-Int input throws.
                val sixth = input as Int
                z71.a(first, second, third, fourth, fifth, sixth)
            }
            13 -> {
                val first = arg0 as List<*>
                // This cast checks only that arg1 is a one-argument function. Its parameter and
                // return types are not verified.
                val second = arg1 as (Any?) -> Any?
                val third = arg4 as wz1
                val fourth = arg2 as z71
                val fifth = arg3 as yt
                z71.a(first, second, third, fourth, fifth, input)
            }
            14 -> {
                val first = arg0 as z71
                val second = arg1 as g91
                val third = arg3 as yt
                val fourth = arg4 as u71
                val fifth = arg2 as u71
                val sixth = input as Int
                z71.a(first, second, third, fourth, fifth, sixth)
            }
            else -> {
                val first = arg0 as z71
                val second = arg1 as g91
                val third = arg2 as sz1
                val fourth = arg4 as wz1
                val fifth = arg3 as sz1
                z71.a(first, second, third, fourth, fifth, input)
            }
        }
    }
}
