/*
 * Android-free tests of small library pieces: Version ordering and equality, the VerifiedValue
 * filter chain under each VerificationMode, ElementMap's return of the replaced element, and the
 * empty channel handler. Each test builds its own objects, so the tests share no state.
 */
package app

import app.store.CachedElementHashes
import app.store.ElementMap
import app.version.Fallback
import app.version.VerificationMode
import app.version.VerifiedValue
import app.version.Version
import com.yandex.mobile.ads.flutter.common.EmptyMethodCallHandler
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Test

class LibraryTest {
    @Test
    fun versionOrdersByPartsAndIgnoresPreRelease() {
        // Parts must compare as numbers. Compared as strings, 0.10.0 would sort before 0.9.9, and
        // 0.9.10 before 0.9.9.
        val sorted = listOf(Version(1, 0, 0, ""), Version(0, 9, 9, ""), Version(0, 10, 0, ""), Version(0, 9, 10, "")).sorted()
        assertEquals(listOf("0.9.9", "0.9.10", "0.10.0", "1.0.0"), sorted.map { it.toString() })
        // Pre-release is left out of equals and hashCode, so 1.2.3-beta and 1.2.3 are one key in a
        // hash set, yet toString still shows the suffix.
        assertEquals(Version(1, 2, 3, "beta"), Version(1, 2, 3, ""))
        assertEquals(Version(1, 2, 3, "beta").hashCode(), Version(1, 2, 3, "").hashCode())
        assertNotEquals(Version(1, 2, 3, ""), Version(1, 2, 4, ""))
        assertEquals("1.2.3-beta", Version(1, 2, 3, "beta").toString())
    }

    @Test
    fun filtersKeepPassingValuesAndActOnFailuresByMode() {
        val heard = mutableListOf<String>()
        val fallback = Fallback { value, message -> heard += "$value: $message" }
        val positive = { value: Any? -> (value as Int) > 0 }
        // A passing filter keeps the value, so STRICT does not throw here.
        assertEquals(5, VerifiedValue(5, VerificationMode.STRICT, fallback).filter("positive", positive).getValue())

        val failed = VerifiedValue(-1, VerificationMode.FALLBACK, fallback).filter("positive", positive)
        // Once a filter has failed, filter returns the same object without running the predicate;
        // the lambda that throws proves it is never called.
        assertSame(failed, failed.filter("never checked") { throw AssertionError() })
        assertNull(failed.getValue())
        // Exactly one report, made by the read on the line above and formatted by the lambda as
        // "value: message".
        assertEquals(listOf("-1: positive"), heard)

        assertNull(VerifiedValue(-1, VerificationMode.QUIET, fallback).filter("positive", positive).getValue())
        // QUIET reads null without calling the fallback, so heard still holds one entry.
        assertEquals(1, heard.size)
        val thrown = runCatching { VerifiedValue(-1, VerificationMode.STRICT, fallback).filter("positive", positive).getValue() }
        // STRICT throws with the filter's message as the exception message.
        assertEquals("positive", thrown.exceptionOrNull()?.message)
    }

    @Test
    fun saveElementHashesGivesBackTheReplacedElement() {
        val map = ElementMap()
        val first = CachedElementHashes(listOf("a"))
        // The first save under a key has nothing to replace and returns null.
        assertNull(map.saveElementHashes("k", first))
        // Saving under the same key again returns the first element itself, not a copy.
        assertSame(first, map.saveElementHashes("k", CachedElementHashes(listOf("b"))))
    }

    @Test
    fun emptyHandlerAnswersEveryCallWithSuccess() {
        val answers = mutableListOf<String>()
        EmptyMethodCallHandler().onMethodCall(MethodCall("anything", null), object : MethodChannel.Result {
            override fun success(result: Any?) { answers += "success $result" }
            override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) { answers += "error" }
            override fun notImplemented() { answers += "not implemented" }
        })
        // Any method name gets success with null, never error or not implemented.
        assertEquals(listOf("success null"), answers)
    }
}
