/*
 * Declares one argument-free sync operation whose implementers supply all behaviour.
 */
package com.lanberix.streamline.co.delegates

interface CustomUsersSyncExecutor
{
	@Suppress("unused")
	fun sync()
}
