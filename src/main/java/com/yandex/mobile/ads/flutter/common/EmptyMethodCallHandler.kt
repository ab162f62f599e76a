package com.yandex.mobile.ads.flutter.common

import com.yandex.mobile.ads.flutter.util.success

import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

/**
 * Реализация обработчика вызовов [MethodChannel.MethodCallHandler].
 *
 * Возвращает успешный результат на любой метод.
 */
class EmptyMethodCallHandler : MethodChannel.MethodCallHandler {

    /**
     * Every call succeeds without reading its arguments, so even unknown methods return no error.
     */
    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        result.success()
    }
}
