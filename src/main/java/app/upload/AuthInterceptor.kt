package app.upload

import okhttp3.Interceptor
import okhttp3.Response
import at.zenbetec.designer.plugin.upload.UnauthenticatedException

/**
 * Throws [UnauthenticatedException] when the response linked to the received one has status 401.
 */
class AuthInterceptor : Interceptor {

    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()

        val response = chain.proceed(request)

        val linkedResponse = response.priorResponse
        // Only the linked response from u() is checked. Without one, the response is returned as
        // is.
        if (linkedResponse != null && linkedResponse.code == 401) {
            throw UnauthenticatedException()
        }
        return response
    }
}
