/*
 * Exposes the login job through the LoginJobProvider interface. The job is resolved once through
 * DependencyInjector when the adapter is built, and execute simply runs it.
 */
package com.lanberix.streamline.co_core.adapter

import com.lanberix.common.injector.DependencyInjector
import com.lanberix.streamline.data.manager.job.task.LoginJobProvider
import com.lanberix.streamline.jobs.login.LoginJob
import com.lanberix.streamline.jobs.login.LoginJobImpl

class LoginJobProviderAdapterDefault : LoginJobProvider {
    private val loginJob: LoginJob =
        DependencyInjector.getInstance(LoginJobImpl::class.java) as LoginJob

    override fun execute() {
        loginJob.execute()
    }
}
