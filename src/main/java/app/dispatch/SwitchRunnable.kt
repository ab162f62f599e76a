/*
 * Lets one Runnable class carry twenty different actions, chosen by caseIndex. Each action casts
 * the captured target and then calls or updates it. Most cases call a single method. Case 15
 * reports that the app is waiting for VPN consent, case 16 answers a MethodChannel with true, and
 * the last case reposts a vsync callback.
 */
package app.dispatch

import android.util.Log

import com.branovik.branovik.MainActivity

import io.flutter.plugin.common.MethodChannel

import yads.c70
import yads.n95
import yads.nf4
import yads.oi5
import yads.rx3
import yads.si0
import yads.st3
import yads.t61
import yads.uk
import yads.ut3
import yads.vh3
import yads.wm2
import yads.xe
import yads.xn1
import yads.yl5
import yads.yx4
import yads.zx4

// Runs the action selected by caseIndex on the captured target.
class SwitchRunnable(
    private val caseIndex: Int,
    private val target: Any?
) : Runnable {
    override fun run() {
        when (caseIndex) {
            0 -> n95.b(target as () -> Any?)
            1 -> (target as nf4).b()
            2 -> oi5.a(target as oi5)
            3 -> (target as yl5).requestLayout()
            4 -> rx3.a(target as rx3)
            5 -> (target as si0).b()
            6 -> st3.a(target as ut3)
            7 -> t61.a(target as kotlin.jvm.internal.t_2)
            8 -> (target as uk).b()
            9 -> vh3.a(target as c70)
            10 -> vh3.a(target as vh3)
            11 -> wm2.a(target as wm2)
            12 -> xe.a(target as O3.q_2)
            13 -> xn1.a(target as xn1)
            14 -> yx4.a(target as zx4)
            15 -> {
                val activity = target as MainActivity
                // compareAndSet lets only the first run with a pending config report
                // AWAITING_VPN_CONSENT. Later runs find the flag already true and skip. With no
                // pending config, the flag is left unchanged.
                if (activity.pendingConfig != null &&
                    activity.permissionRequested.compareAndSet(false, true)
                ) {
                    activity.reportResult("connecting", "AWAITING_VPN_CONSENT")
                    Log.i(
                        "AppBridge",
                        "Ожидание согласия VPN в системном диалоге"
                    )
                }
            }
            16 -> (target as MethodChannel.Result).success(true)
            17 -> (target as y0.c_2).h.d()
            // Only decrements m on the target. Nothing is returned or posted.
            18 -> (target as y0.s_2).m--
            else -> {
                val vsyncCallback = target as y0.z_2
                // The callback posts itself again through its field c, so each run schedules the
                // next vsync callback.
                vsyncCallback.c.postVsyncCallback(vsyncCallback)
            }
        }
    }
}
