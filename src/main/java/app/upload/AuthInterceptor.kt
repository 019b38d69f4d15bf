package app.upload

import okhttp3.Interceptor
import okhttp3.Response
import at.zenbetec.designer.plugin.upload.UnauthenticatedException

/**
 * Throws [UnauthenticatedException] when the prior response of the received one has status 401.
 */
class AuthInterceptor : Interceptor {

    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()

        val response = chain.proceed(request)

        val priorResponse = response.priorResponse
        // Only the prior response is checked. Without one, the response is returned as is.
        if (priorResponse != null && priorResponse.code == 401) {
            throw UnauthenticatedException()
        }
        return response
    }
}
