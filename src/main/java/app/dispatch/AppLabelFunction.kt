/*
 * Wraps four unrelated one-argument operations in one function object, with the operation chosen
 * by caseIndex at construction. invoke casts the captured target and the argument to the types
 * that case expects. Cases 2 and 3 work with installed packages. Case 2 tests whether a package
 * name differs from the activity's own. Case 3 turns a package name into a small map that holds
 * its display label.
 */
package app.dispatch

import android.content.pm.PackageManager

import com.branovik.branovik.MainActivity

import yads.g91
import yads.ya3
import yads.z71
import yads.za3

class AppLabelFunction(
    private val caseIndex: Int,
    private val target: Any?
) : (Any?) -> Any? {
    /**
     * A target or input of the wrong type throws ClassCastException here. Every caseIndex other
     * than 0, 1 or 2, including negative ones, takes the label branch.
     */
    override fun invoke(input: Any?): Any? {
        return when (caseIndex) {
            0 -> {
                val second = input as Boolean
                val first = target as g91
                z71.a(first, second)
            }
            1 -> za3.a(target as za3, input as ya3)
            2 -> {
                val packageName = input as String
                val context = target as MainActivity
                // True for every package name except the running app's own.
                packageName != context.packageName
            }
            else -> {
                val manager = target as PackageManager
                val packageName = input as String
                // Falls back to the package name when the label cannot be resolved.
                val label = try {
                    val appInfo = manager.getApplicationInfo(packageName, 0)
                    manager.getApplicationLabel(appInfo).toString()
                } catch (e: Exception) {
                    packageName
                }
                // The keys are the fixed strings "package" and "label". For an unknown name such
                // as "x.y", both values are "x.y".
                mapOf(
                    "package" to packageName,
                    "label" to label
                )
            }
        }
    }
}
