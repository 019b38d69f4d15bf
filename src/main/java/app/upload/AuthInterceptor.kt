package app.upload

import I1.A_2
import I1.u_2
import at.zenbetec.designer.plugin.upload.UnauthenticatedException

/**
 * Throws [UnauthenticatedException] when the response linked to the received one has status 401.
 */
class AuthInterceptor : u_2 {

    override fun a(chain: u_2.a_2): A_2 {
        val request = chain.b()

        val response = chain.a(request)

        val linkedResponse = response.u()
        // Only the linked response from u() is checked. Without one, the response is returned as
        // is.
        if (linkedResponse != null && linkedResponse.l() == 401) {
            throw UnauthenticatedException()
        }
        return response
    }
}
