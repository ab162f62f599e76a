/*
 * Pairs two captured values with a case number, so one zero-argument function type can stand for
 * twenty-eight callbacks, several of which receive an AdRequestError. The two public constructors
 * store their values in different orders. Each case casts arg0 and arg1 to the types it needs and
 * calls a static a, usually with arg1 first.
 */
package app.dispatch

import android.content.Context
import android.graphics.Bitmap
import android.view.View
import android.widget.ImageView

import com.yandex.mobile.ads.common.AdRequestError

import yads.ag
import yads.as5
import yads.at5
import yads.b4_2
import yads.bh3
import yads.bq0
import yads.bs5
import yads.cs5
import yads.d9
import yads.dj2
import yads.ds5
import yads.dw1
import yads.ep
import yads.gb1
import yads.hg
import yads.is5
import yads.jl5
import yads.ko
import yads.lr0
import yads.ni2
import yads.oa1
import yads.ot5
import yads.pt5
import yads.qt5
import yads.rt5
import yads.tr5
import yads.tx0
import yads.uw1
import yads.wz1
import yads.x81
import yads.xh0
import yads.ys5
import yads.yt5
import yads.z71
import yads.zs5

// Calls the callback selected by caseIndex with the two captured values.
class SwitchSupplier private constructor(
    private val arg0: Any?,
    private val arg1: Any?,
    private val caseIndex: Int
) : () -> Any? {

    /**
     * Stores the context as arg0 and the value as arg1. Cases 0, 3, 4 and 11 read a Context from
     * arg0.
     */
    constructor(context: Context, caseIndex: Int, value: Any?) : this(context, value, caseIndex)

    /**
     * The third parameter becomes arg0 and the first becomes arg1. value1 therefore reaches most
     * callees as their second argument, but cases 3 and 11 pass arg0 first.
     */
    constructor(value: Any?, caseIndex: Int, value1: Any?) : this(value1, value, caseIndex)

    /**
     * Nothing is checked at construction. A value of the wrong type fails with ClassCastException
     * only when invoke runs. Any caseIndex other than 0 to 26 takes the else branch.
     */
    override fun invoke(): Any? {
        return when (caseIndex) {
            0 -> ag.a(arg1 as hg, arg0 as Context)
            1 -> at5.a(arg1 as at5, arg0 as ys5)
            2 -> at5.a(arg1 as at5, arg0 as AdRequestError)
            3 -> b4_2.a(arg0 as Context, arg1 as b4_2)
            4 -> bh3.a(arg1 as yt5, arg0 as Context)
            5 -> bs5.a(arg1 as bs5, arg0 as tr5)
            6 -> bs5.a(arg1 as bs5, arg0 as is5)
            7 -> cs5.a(arg1 as cs5, arg0 as as5)
            8 -> cs5.a(arg1 as cs5, arg0 as AdRequestError)
            9 -> ds5.a(arg1 as ds5, arg0 as AdRequestError)
            10 -> ds5.a(arg1 as ds5, arg0 as is5)
            11 -> ep.a(arg0 as Context, arg1 as ep)
            12 -> jl5.a(arg1 as ImageView, arg0 as View)
            13 -> ko.a(arg1 as ko, arg0 as d9)
            14 -> lr0.a(arg1 as View.OnClickListener, arg0 as View)
            15 -> ni2.a(arg1 as kotlin.jvm.internal.q_2, arg0 as dj2)
            16 -> oa1.a(arg1 as oa1, arg0 as d9)
            17 -> qt5.a(arg1 as qt5, arg0 as tr5)
            18 -> qt5.a(arg1 as qt5, arg0 as ot5)
            19 -> qt5.a(arg1 as qt5, arg0 as is5)
            20 -> rt5.a(arg1 as rt5, arg0 as pt5)
            21 -> rt5.a(arg1 as rt5, arg0 as AdRequestError)
            // Calls tx0.a while casting arg1 to gb1 and arg0 to bq0.
            22 -> tx0.a(arg1 as gb1, arg0 as bq0)
            23 -> uw1.a(arg1 as uw1, arg0 as dw1)
            24 -> xh0.a(arg1 as xh0, arg0 as Bitmap)
            25 -> z71.a(arg1 as x81, arg0 as wz1)
            26 -> zs5.a(arg1 as zs5, arg0 as tr5)
            else -> zs5.a(arg1 as zs5, arg0 as is5)
        }
    }
}
