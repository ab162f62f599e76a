// Stand-in for the ad SDK's AdRequestError, which app.dispatch only hands on. The ad SDK is not rebuilt:
// the bare type.
package com.yandex.mobile.ads.common

/**
 * Bare type here; the ad SDK's own AdRequestError carries an error code and a description.
 */
class AdRequestError
