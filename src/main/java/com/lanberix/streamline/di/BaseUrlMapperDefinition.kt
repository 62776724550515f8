/*
 * Koin definition that creates the default base URL mapper from one scope dependency, typed by its
 * constructor parameter, and ignores definition parameters.
 */
package com.lanberix.streamline.di

import com.lanberix.streamline.data.net.retrofit.factory.baseUrlMapper.BaseUrlMapperDefault
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

object BaseUrlMapperDefinition:  (Scope, DefinitionParameters) -> BaseUrlMapperDefault {
    override fun invoke(p1: Scope, p2: DefinitionParameters): BaseUrlMapperDefault {
        return BaseUrlMapperDefault(p1.get())
    }

}
