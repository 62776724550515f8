package com.lanberix.streamline.co.repositories

import com.lanberix.common.injector.DependencyInjector
import com.lanberix.streamline.co.providers.COProvider
import com.lanberix.streamline.co.providers.COProviderImpl
import com.lanberix.streamline.co.providers.CustomActionProvider
import com.lanberix.streamline.co.providers.CustomAppearancesProvider
import com.lanberix.streamline.co.providers.CustomAppearancesProviderImpl
import com.lanberix.streamline.co.providers.CustomFilterProvider
import com.lanberix.streamline.co.providers.CustomResourceProvider
import com.lanberix.streamline.co.providers.CustomViewProviderImpl
import com.lanberix.streamline.co_core.CustomFilter
import com.lanberix.streamline.co_core.CustomView
import com.lanberix.streamline.co_core.action.CustomAction
import com.lanberix.streamline.co_core.mapper.ModelViewMapper
import com.lanberix.streamline.co_core.mapper.toDomain
import com.lanberix.streamline.co_core.mapper.toModel
import com.lanberix.streamline.core.exception.StatusException
import com.lanberix.streamline.domain.Logger
import com.lanberix.streamline.domain.entity.Action
import com.lanberix.streamline.domain.entity.AppearanceData
import com.lanberix.streamline.domain.entity.AppearanceDefault
import com.lanberix.streamline.domain.entity.Field
import com.lanberix.streamline.domain.entity.ModelDefault
import com.lanberix.streamline.domain.entity.ModelViewDefault
import com.lanberix.streamline.domain.entity.Record
import com.lanberix.streamline.domain.entity.ViewFilterDefault
import com.lanberix.streamline.domain.helper.AppearanceHelper
import com.lanberix.streamline.domain.repository.ModelResourcesRepository

/**
 * Resolves appearances, views, actions, filters and fields for one model on a given server through
 * providers taken from DependencyInjector. Each lookup either returns null or an empty list on
 * failure, or lets the provider's exception reach the caller, as noted per method.
 */
internal class ModelResourcesRepositoryDefault(private val logger: Logger,
                                               private val appearanceHelper: AppearanceHelper)
    : ModelResourcesRepository {

    /**
     * Providers are fetched once, when the repository is constructed. Each is cast to the
     * interface it is used through here.
     */
    private val coProvider = DependencyInjector.getInstance(COProviderImpl::class.java) as COProvider
    private val appearancesProvider = DependencyInjector.getInstance(CustomAppearancesProviderImpl::class.java) as CustomAppearancesProvider
    private val viewsProvider = DependencyInjector.getInstance(CustomViewProviderImpl::class.java) as CustomResourceProvider<CustomView>
    private val actionsProvider = DependencyInjector.getInstance(CustomActionProvider::class.java) as CustomResourceProvider<CustomAction>
    private val filtersProvider = DependencyInjector.getInstance(CustomFilterProvider::class.java) as CustomResourceProvider<CustomFilter>

    override suspend fun getAppearance(id: Int, modelId: Int, server: String): AppearanceDefault? {
        var ad: AppearanceDefault?
        ad = null
        try {
            val appearance = appearancesProvider.getResource(server, modelId, id)
            if (appearance != null) {
                ad = appearance.toDomain()
            }
        } catch (e: StatusException) {
            logger.toError("Error occurred during get appearance id = $id modelId = $modelId server = $server, error = ${e.message}")
        }
        return ad
    }

    override suspend fun getAppearanceByView(viewId: Int, modelId: Int, server: String): AppearanceDefault? {
        var ad: AppearanceDefault?
        ad = null
        try {
            // The view is fetched first only so that its appearance field can supply the id for
            // the second lookup.
            val customView = viewsProvider.getResource(server, modelId, viewId)
            val appearance = appearancesProvider.getResource(server, modelId, customView.appearance)
            if (appearance != null) {
                ad = appearance.toDomain()
            }
        } catch (e: Exception) {
            logger.toError("Error occurred during get appearance viewId: $viewId modelId: $modelId server: $server, error: ${e.message}")
        }
        return ad
    }

    override suspend fun getAppearanceBackgroundForRecord(server: String, model: ModelDefault,
                                                          appearance: AppearanceDefault,
                                                          record: Record): String? =
        appearanceHelper.getBackgroundForRecord(server, model, appearance, record)


    override suspend fun getAppearanceBackgroundForRecord(server: String, model: ModelDefault,
                                                          appearanceData: AppearanceData,
                                                          record: Record): String? =
            appearanceHelper.getBackgroundForRecord(server, model, appearanceData, record)

    /**
     * Returns the border width for the given record
     *
     * @param model [ModelDefault] model which point to the record border. This
     *              model should be the same model to which the record
     *              belong.
     * @param record [Record] record which presents on the view. Record
     *               is considered via [appearanceData]. Depending of the data point related to the [record]
     *               the correspondent border width value will retrieve.
     * @return Integer value which presents the border width for the record.
     * */
    override suspend fun getAppearanceBorderWidthForRecord(server: String, model: ModelDefault,
                                                           appearanceData: AppearanceData,
                                                           record: Record
    ): Int = appearanceHelper.getBorderWidthForRecord(server, model, appearanceData, record)

    /**
     * Returns color as hex string representation for border which belongs
     * to the given record
     *
     * @param model [ModelDefault] model which point to the record border. This
     *              model should be the same model to which the record
     *              belong.
     * @param record [Record] record which presents on the view. Record
     *               is considered via [appearanceData]. Depending of the data point related to the [record]
     *               the correspondent hex border color value will retrieve.
     * @return String value which presents the border color as hex for the record.
     * */
    override suspend fun getAppearanceBorderColorForRecord(server: String, model: ModelDefault,
                                                           appearanceData: AppearanceData,
                                                           record: Record
    ): String? = appearanceHelper.getBorderColorForRecord(server, model, appearanceData, record)

    /**
     * Returns color as hex string representation for side color which belongs
     * to the given record
     *
     * @param model [ModelDefault] model which point to the record side color. This
     *              model should be the same model to which the record
     *              belong.
     * @param record [Record] record which presents on the view. Record
     *               is considered via [appearanceData]. Depending of the data point related to the [record]
     *               the correspondent hex side color value will retrieve.
     * @return String value which presents the side color as hex for the record.
     * */
    override suspend fun getAppearanceSideColorForRecord(server: String, model: ModelDefault,
                                                         appearanceData: AppearanceData,
                                                         record: Record
    ): String? = appearanceHelper.getSideColorForRecord(server, model, appearanceData, record)

    /**
     * Returns the title text for the given record
     *
     * @param model [ModelDefault] model which point to the record title. This
     *              model should be the same model to which the record
     *              belong.
     * @param record [Record] record which presents on the view. Record
     *               is considered via [appearance]. Depending of the data point related to the [record]
     *               the correspondent title text value will retrieve.
     * @return String value which presents the title text of the record.
     * */
    override suspend fun getAppearanceTitleForRecord(server: String, model: ModelDefault,
                                                     appearance: AppearanceDefault,
                                                     record: Record): String? {
        val title =  appearanceHelper.getTitleForRecord(server, model, appearance, record)
        // Records carrying an offline edit get a marker line in front of the title. For example,
        // "Order 12" becomes "*Not yet synchronized to server\nOrder 12".
        return if(record.offlineEdit == null) title else "*Not yet synchronized to server\n$title"
    }

    /**
     * Returns the title text for the given record
     *
     * @param model [ModelDefault] model which point to the record title. This
     *              model should be the same model to which the record
     *              belong.
     * @param record [Record] record which presents on the view. Record
     *               is considered via [appearanceData]. Depending of the data point related to the [record]
     *               the correspondent title text value will retrieve.
     * @return String value which presents the title text of the record.
     * */
    override suspend fun getAppearanceTitleForRecord(server: String, model: ModelDefault,
                                                     appearanceData: AppearanceData,
                                                     record: Record): String? {
        val title =  appearanceHelper.getTitleForRecord(server, model, appearanceData, record)
        // This uses the same marker as the AppearanceDefault overload, so the two overloads should
        // be changed together.
        return if(record.offlineEdit == null) title else "*Not yet synchronized to server\n$title"
    }

    override suspend fun getSyncedAppearance(id: Int, modelId: Int, server: String): AppearanceDefault? {
        var ad: AppearanceDefault?
        ad = null
        try {
            // Only the provider's current list of appearances is searched here.
            val appearances = appearancesProvider.getResources(server, modelId)
            // A null or empty list triggers syncResource instead of a search, and this call still
            // returns null. The appearance can only be found by a later call, after the sync has
            // filled the list.
            if (appearances != null && appearances.isNotEmpty()) {
                // If several appearances share an id, the first one in list order is used.
                val appearance = appearances.firstOrNull { it.id == id }
                if (appearance != null) {
                    ad = appearance.toDomain()
                }
            } else {
                appearancesProvider.syncResource(server, modelId)
            }
        } catch (e: StatusException) {
            logger.toError("Error occurred during get synced appearance id = $id modelId = $modelId server = $server, error = ${e.message}")
        }
        return ad
    }

    override suspend fun getView(id: Int, modelId: Int, server: String): ModelViewDefault? {
        // Provider exceptions are not caught here and reach the caller. A missing view gives null.
        val view = viewsProvider.getResource(server, modelId, id)
        return view?.toDomain()
    }

    override suspend fun getViews(modelId: Int, server: String): List<ModelViewDefault> {
        // Any exception becomes an empty list. Callers therefore get the same result for a failed
        // lookup as for a model with no views.
        val views = try {
            val views = viewsProvider.getResources(server, modelId)
            views.map { customView -> ModelViewMapper.map(customView)}
        } catch (e: Exception) {
            logger.toError("Error occurred during get views modelId = $modelId server = $server, error = ${e.message}")
            emptyList()
        }
        return views
    }

    override suspend fun getAction(id: Int, modelId: Int, server: String): Action? {
        var action: Action? = null
        try {
            val customAction = actionsProvider.getResource(server, modelId, id)
            if (customAction != null) {
                action = customAction.toDomain()
            }
        } catch (e: StatusException) {
            logger.toError("Error occurred during get action id = $id modelId = $modelId server = $server, error = ${e.message}")
        }
        return action
    }

    override suspend fun getActions(modelId: Int, server: String): List<Action> {
        val actions = try {
            val allActions = actionsProvider.getResources(server, modelId)
            allActions.map { customAction -> customAction.toDomain()}
        } catch (e: StatusException) {
            logger.toError(e)
            emptyList()
        }
        return actions
    }

    /**
     * Provider StatusExceptions propagate to the caller. A missing filter gives null.
     */
    @Throws(StatusException::class)
    override suspend fun getViewFilter(id: Int, modelId: Int, server: String): ViewFilterDefault? {
        val viewFilter = filtersProvider.getResource(server, modelId, id)
        return viewFilter?.toDomain()
    }

    override suspend fun getFields(modelId: Int, server: String): List<Field> {
        // A missing model, or any failure while loading it, gives an empty field list.
        val model = getModel(modelId, server)

        return model?.fields ?: emptyList()
    }

    /**
     * Any exception from the provider or from toModel is logged and then handled like a missing
     * model, so null is returned.
     */
    private fun getModel(id: Int, server: String): ModelDefault? {
        var md: ModelDefault?
        md = null
        try {
            val customObject = coProvider.getCustomBy(id, server)
            if(customObject != null) {
                md = customObject.toModel()
            }
        } catch (e: Exception) {
            logger.toError("Error occurred during get model id = $id server = $server, error = ${e.message}")
        }
        return md
    }
}
