/*
 * Adds client headers to each outgoing request and passes the rebuilt request on to the chain.
 * Params-Session is set when a session was given at construction. Params-Lang is set from the
 * configured settingLanguage, but only for a fully logged-in user.
 */
package com.lanberix.streamline.data.net.retrofit.factory.okhttpclient

import com.lanberix.streamline.domain.providers.ConfigProvider
import com.lanberix.streamline.domain.providers.UserProvider
import okhttp3.Interceptor
import okhttp3.Response

class HeadersInterceptor(
    private val configProvider: ConfigProvider,
    private val userProvider: UserProvider,
    private val session: String?
) : Interceptor {

    override fun intercept(chain: Interceptor.Chain): Response = chain.run {
        with(this.request().newBuilder()) {
            // header() replaces any existing Params-Session value instead of adding a second one.
            session?.let { header("Params-Session", it) }
            // The language header is sent only for a fully logged-in user
            if (hasFullyLoggedUser()) {
                header("Params-Lang", configProvider.getLocaleName())
            }
            build()
        }.run(::proceed)
    }

    /**
     * Fully logged in means a logged user who is approved or logged in offline, and who is not in
     * the middle of logging out.
     */
    private fun hasFullyLoggedUser() = userProvider.hasLoggedUser() &&
        (userProvider.hasApprovedLoggedUser() || userProvider.isUserLoggedInOffline()) &&
        !userProvider.isLogoutInProgress()

    private fun ConfigProvider.getLocaleName()
        = getLocaleNameByLanguage(getString("settingLanguage"))

    /**
     * Matches display names ignoring case. Null or unknown languages fall back to en, and the
     * three Bahasa spellings all map to in.
     */
    private fun getLocaleNameByLanguage(language: String?) =
        when (true) {
            language.isEnglish() -> "en"
            language.isRussian() -> "ru"
            language.isBahasa() -> "in"
            language.isThai() -> "th"
            else -> "en"
        }

    private fun String?.isEnglish() = this.equals("English", true)
    private fun String?.isRussian() = this.equals("Russian", true) || this.equals("Русский", true)
    private fun String?.isBahasa() = this.equals("Bahasa Indonesia", true) || this.equals("Bahasa", true) || this.equals("Indonesian", true)
    private fun String?.isThai() = this.equals("Thai", true)
}
