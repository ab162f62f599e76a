package com.yandex.mobile.ads.flutter.util

import io.flutter.plugin.common.MethodChannel

/**
 * Answers success with no value.
 */
fun MethodChannel.Result.success() = success(null)
