/*
 * Turns a launcher ResolveInfo into its package name, whatever caseIndex holds; any other input
 * fails the cast.
 */
package app.dispatch

import android.content.pm.ResolveInfo

// Case 27 maps a launcher ResolveInfo to its package name; no other case is in use.
class IndexedFunction(private val caseIndex: Int) : (Any?) -> Any? {
    override fun invoke(input: Any?): Any? = (input as ResolveInfo).activityInfo.packageName
}
