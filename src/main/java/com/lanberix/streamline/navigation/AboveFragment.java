/*
 * Base class for navigable screens that binds each fragment to the navigation manager and the main
 * menu presenter, and resets the shared action bar when the fragment is shown. On activity
 * creation it sets the title from getTitle, clears the subtitle, icons, progress, cover and title
 * click listener, then notifies the main view; subclasses can opt out of this reset. Because
 * onSaveInstanceState is final, restore state goes through saveState, which collectSavedState
 * gathers. The nested ScreenNotification ties a notification to a screen class and posts an event
 * on the bus when notified.
 */
package com.lanberix.streamline.navigation;

import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;

import androidx.fragment.app.FragmentActivity;

import com.lanberix.common.bus.implementations.GreenRobotEventBus;
import com.lanberix.common.injector.DependencyInjector;
import com.lanberix.streamline.R;
import com.lanberix.streamline.core.controller.L10NProvider;
import com.lanberix.streamline.core.controller.presenter.MainMenuPresenter;
import com.lanberix.streamline.core.controller.presenter.MainMenuPresenterImpl;
import com.lanberix.streamline.core.controller.provider.L10NProviderImpl;
import com.lanberix.streamline.events.ScreenNotificationEvent;
import com.lanberix.streamline.notification.Notification;
import com.lanberix.streamline.ui.fragments.BaseFragment;

public abstract class AboveFragment extends TitledFragment{
    public static final String EXTRA_BACK_BUTTON_SOURCE="extra_back_button_source";
    public static final String EXTRA_RESTORED_AFTER_KILL="extra_restored_after_kill";
    public static final String EXTRA_DATA_SET_UPDATED="extra_data_set_updated";

    protected NavigationManager navigationManager;
    protected MainMenuPresenter mainMenuPresenter;
    protected FragmentLifecycleCallback fragmentLifecycleCallback;

    /**
     * Both dependencies come from the injector at construction, so their singletons must be
     * registered before any screen is created; setNavigationManager can replace the injected one
     * afterwards.
     */
    public AboveFragment(Class aClass){
        super(aClass);
        mainMenuPresenter=DependencyInjector.getInstance(MainMenuPresenterImpl.class);
        navigationManager= DependencyInjector.getInstance(NavigationManager.class);
    }

    public void setNavigationManager(NavigationManager navigationManager){
        this.navigationManager=navigationManager;
    }

    public void setFragmentLifecycleCallback(FragmentLifecycleCallback fragmentLifecycleCallback){
        this.fragmentLifecycleCallback=fragmentLifecycleCallback;
    }

    @Override
    public void onViewCreated(View view,Bundle savedInstanceState){
        super.onViewCreated(view,savedInstanceState);
        // Runs the subclass feature hook only once the view exists, so features can reach the view
        // hierarchy.
        applyFeatures();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState){
        super.onActivityCreated(savedInstanceState);

        // A subclass returns true here to keep the action bar as it set it; the whole reset below
        // is then skipped.
        if(forbidUpdateTitlesOnActivityCreated()){
            return;
        }

        // An exception is logged and ends the reset at the step that threw, so the steps after it
        // are left undone.
        try{
            String fragmentTitle=getTitle();
            setActionBarTitle(fragmentTitle);
            setActionBarSubTitle("");
            getMainView().hideActionbarProgress();
            hideActionBarTitleIcon();
            hideActionBarSubTitleIcon();
            getMainView().showActionBarMainContainer();
            getMainView().setActionBarTitleClickListener(null);
            getMainView().hideActionBarCover();
            getMainView().onFragmentActivityCreated();
        }catch(Exception e){
            log.toError("Fragment is in illegal state, cannot get fragment title");
            log.toError(e);
        }
    }

    @Override
    public void onResume(){
        super.onResume();
        if(fragmentLifecycleCallback!=null){
            fragmentLifecycleCallback.onResume();
        }
    }

    protected boolean forbidUpdateTitlesOnActivityCreated(){
        return false;
    }

    public boolean onBackButtonPressed(){
        return true;
    }

    /**
     * Collects the state saved by {@link #saveState(Bundle)}, falling back to a copy
     * of the fragment arguments when nothing was saved.
     */
    @SuppressWarnings("ConstantConditions")
    public Bundle collectSavedState(){

        // The capacity of 4 is only an initial size hint; the bundle grows as entries are added.
        Bundle toReturn=new Bundle(4);

        // A throwing saveState is logged, and any entries it wrote before failing are kept.
        try{
            saveState(toReturn);
        }catch(Exception exc){
            log.toError(exc);
        }

        // Arguments are copied only when saveState left the bundle empty. A subclass that saves
        // nothing gets a copy of getArguments, or an empty bundle when there are no arguments; one
        // that saves any entry returns only its own entries.
        if(toReturn.isEmpty()&&getArguments()!=null){
            toReturn=new Bundle(getArguments());
        }

        return toReturn;
    }

    protected void saveState(Bundle bundle){

    }

    @Override
    @SuppressWarnings("TypeMayBeWeakened")
    public final void onSaveInstanceState(Bundle outState){
        super.onSaveInstanceState(outState);
    }

    /**
     * Prefixes keys with the runtime class name: key "page" in a subclass named OrdersFragment
     * gives "OrdersFragment_saved_state_page", which keeps different screens' keys apart in one
     * bundle.
     */
    protected String makeSavedStateKey(String key){
        return String.format("%s_saved_state_%s",getClass().getSimpleName(),key);
    }

    public boolean isMenuItemAvailable(MenuItem menuItem){
        return true;
    }

    /**
     * The title and subtitle setters log and swallow failures, unlike the icon and listener
     * helpers below, which let exceptions reach the caller.
     */
    protected void setActionBarTitle(String title){
        try{
            getMainView().setActionBarTitle(title);
        }catch(Exception exc){
            log.toError(exc);
        }
    }

    protected void setActionBarSubTitle(String subTitle){
        try{
            getMainView().setActionBarSubTitle(subTitle);
        }catch(Exception exc){
            log.toError(exc);
        }
    }

    protected void hideActionBarTitleIcon(){
        getMainView().hideActionBarTitleIcon();
    }

    protected void hideActionBarSubTitleIcon(){
        getMainView().hideActionBarSubTitleIcon();
    }

    protected void setActionBarSubTitleClickListener(View.OnClickListener onClickListener){
        getMainView().setActionBarSubTitleClickListener(onClickListener);
    }

    public void onMenuItemSelected(MenuItem menuItem){
        log.toInfo(String.format("On menu item click: %s",menuItem.getTitle()));
    }

    public void applyFeatures(){

    }

    /**
     * Drops the runnable when the fragment is detached or has no activity, so late callbacks do
     * not run against a screen that is gone.
     */
    public void runOnUI(Runnable runnable){
        FragmentActivity activity=getActivity();
        if(activity==null||!isAdded()){
            return;
        }
        activity.runOnUiThread(runnable);
    }

    @Override
    public void onDestroy(){
        // References are cleared before super so the destroyed fragment no longer holds the
        // injected objects or the callback.
        mainMenuPresenter=null;
        navigationManager=null;
        fragmentLifecycleCallback=null;
        super.onDestroy();
    }

    public abstract static class ScreenNotification implements Notification{

        @Override
        public int getId(){
            // The id is the screen class's hash code, so notifications for the same screen share
            // one id unless a subclass overrides getId.
            return getResponsibleScreenClass().hashCode();
        }

        @Override
        public String getTitle(){
            L10NProvider l10NProvider=DependencyInjector.getInstance(L10NProviderImpl.class);
            return l10NProvider.getStringFor(R.string.notification_title);
        }

        @Override
        public void onNotified(){
            // The event is posted only when the event bus singleton is registered; otherwise
            // notifying does nothing.
            if(DependencyInjector.containsSingleton(GreenRobotEventBus.class)){
                DependencyInjector.getInstance(GreenRobotEventBus.class).post(
                        new ScreenNotificationEvent(getResponsibleScreenClass()));
            }
        }

        public abstract int getCount();

        public abstract Class<? extends AboveFragment> getResponsibleScreenClass();

    }
}
