package com.lanberix.streamline.co.delegates

import com.lanberix.streamline.co_core.CustomObject
import com.lanberix.streamline.co_core.CustomObjectDependency
import com.lanberix.streamline.co_core.CustomObjectFull
import com.lanberix.streamline.co_core.action.CustomAction
import com.lanberix.streamline.co_core.field.CField
import kotlinx.coroutines.runBlocking

/**
 * Translates the meta data of a custom object (names, fields, resources) into a given locale.
 *
 * Each suspending method has a blocking counterpart for callers from Java.
 */
interface COMetaTranslator
{
	/**
	 * Sets the major model for the custom object with the given id on the given server.
	 *
	 * @param server The server the custom object belongs to.
	 * @param coId The id of the custom object.
	 */
	fun setMajorModel(server: String, coId: Int)
	
	/**
	 * @return The name of the locale of the last translation
	 */
	fun getLastTranslationLocale(): String?
	
	/**
	 * Blocking variant of [setMajorModel].
	 *
	 * @see setMajorModel
	 */
	@Deprecated(message = "from .java usage",
				replaceWith = ReplaceWith(expression = "setMajorModel(server, coId)",
										  imports = arrayOf()))
	fun setMajorModelBlocking(server: String, coId: Int)
	{
		// setMajorModel does not suspend, so this wrapper only runs a direct call inside a
		// blocking event loop; it adds no waiting beyond the call itself.
		runBlocking {
			setMajorModel(server, coId)
		}
	}
	
	/**
	 * Translate only the base meta of a [CustomObject].
	 *
	 * @param server The server the custom object belongs to.
	 * @param localeName The name of the locale to translate to.
	 * @param co The object to translate
	 */
	suspend fun translateBaseMeta(server: String, localeName: String, co: CustomObject)
	
	/**
	 * Convenience method for blocking callers.
	 *
	 * The same functionality as [translateBaseMeta] but blocking.
	 *
	 * @see COMetaTranslator.translateBaseMeta
	 */
	@Deprecated(message = "from .java usage", replaceWith = ReplaceWith(expression = "translateBaseMeta(server, localeName, co)",
																		imports = arrayOf()))
	fun translateBaseMetaBlocking(server: String,
								  localeName: String,
								  co: CustomObject)
	{
		// runBlocking holds the calling thread until the translation completes and rethrows any
		// exception from it, so calling this on a UI thread stalls that thread for the whole
		// translation.
		runBlocking {
			translateBaseMeta(server, localeName, co)
		}
	}
	
	/**
	 * Translate only the given fields of a custom object.
	 *
	 * @param server The server the custom object belongs to.
	 * @param localeName The name of the locale to translate to.
	 * @param coId The id of the custom object.
	 * @param fields The fields to translate
	 */
	suspend fun translateFields(server: String, localeName: String, coId: Int, fields: List<CField>)
	
	/**
	 * Convenience method for blocking callers.
	 *
	 * The same functionality as [translateFields] but blocking.
	 *
	 * @see COMetaTranslator.translateFields
	 */
	@Deprecated(message = "from .java usage", replaceWith = ReplaceWith(expression = "translateFields(server, localeName, coId, fields)",
																		imports = arrayOf()))
	fun translateFieldsBlocking(server: String, localeName: String, coId: Int, fields: List<CField>)
	{
		runBlocking {
			translateFields(server, localeName, coId, fields)
		}
	}
	
	/**
	 * Translate the given resources of a custom object.
	 *
	 * @param server The server the custom object belongs to.
	 * @param localeName The name of the locale to translate to.
	 * @param coId The id of the custom object.
	 * @param resources The resources to translate
	 * @param type The array type of the resources
	 */
	suspend fun <T : CustomObjectDependency> translateResources(server: String,
																localeName: String,
																coId: Int,
																resources: List<T>,
																type: Class<Array<T>>)
	
	/**
	 * Convenience method for blocking callers.
	 *
	 * The same functionality as [translateResources] but blocking.
	 *
	 * @see translateResources
	 */
	@Deprecated(message = "from .java usage", replaceWith = ReplaceWith(expression = "translateResources(server, localeName, coId, resources, type)",
																		imports = arrayOf()))
	// Type parameters are erased at runtime, so the array class is the only runtime record of
	// which resource type T stands for.
	fun <T : CustomObjectDependency> translateResourcesBlocking(server: String,
																localeName: String,
																coId: Int,
																resources: List<T>,
																type: Class<Array<T>>)
	{
		runBlocking {
			translateResources(server, localeName, coId, resources, type)
		}
	}
	
	/**
	 * Translate all aspects of a [CustomObjectFull].
	 *
	 * @param server The server the custom object belongs to.
	 * @param localeName The name of the locale to translate to.
	 * @param co The object to translate
	 */
	suspend fun translateAll(server: String,
							 localeName: String,
							 co: CustomObjectFull)
	
	/**
	 * Convenience method for blocking callers.
	 *
	 * The same functionality as [translateAll] but blocking.
	 *
	 * @see COMetaTranslator.translateAll
	 */
	@Deprecated(message = "from .java usage", replaceWith = ReplaceWith(expression = "translateAll(server, localeName, co)",
																		imports = arrayOf()))
	// runBlocking throws InterruptedException if the waiting thread is interrupted. This
	// declaration makes Java callers handle it. The other blocking variants do not declare it, so
	// Java does not force callers to catch it there.
	@Throws(InterruptedException::class)
	fun translateAllBlocking(server: String,
							 localeName: String,
							 co: CustomObjectFull)
	{
		runBlocking {
			translateAll(server, localeName, co)
		}
	}
	
	/**
	 * Translates the resources of the custom object with the given id and saves them.
	 *
	 * @param server The server the custom object belongs to.
	 * @param localeName The name of the locale to translate to.
	 * @param coId The ID of existing Custom Object to translate.
	 */
	suspend fun translateResourcesAndSave(server: String,
										  localeName: String,
										  coId: Int)
	
	// Like the other blocking variants, this keeps the caller's thread until translating and
	// saving have both finished.
	@Deprecated(message = "from .java usage", replaceWith = ReplaceWith(expression = "translateResourcesAndSave(server, localeName, coId)",
																		imports = arrayOf()))
	fun translateResourcesAndSaveBlocking(server: String,
										  localeName: String,
										  coId: Int)
	{
		runBlocking {
			translateResourcesAndSave(server, localeName, coId)
		}
	}
	
	// This is a plain, non-suspending function, so Java can call it directly and it has no
	// blocking counterpart.
	fun translateActionName(customAction: CustomAction)
}
