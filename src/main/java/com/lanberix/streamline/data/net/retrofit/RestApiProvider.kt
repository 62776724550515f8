/*
 * Hands out a RestApi for each server and drops cached instances on logout.
 */
package com.lanberix.streamline.data.net.retrofit

interface RestApiProvider {

    fun instance(server: String): RestApi

    fun onLogout()

}
