/*
 * Asks the update manager whether a newer version is available and, only when it is, prompts the
 * user to update through the main activity.
 */
package com.lanberix.streamline.jobs.version;

import com.lanberix.common.injector.DependencyInjector;
import com.lanberix.streamline.core.controller.delegate.AskUserUpdateApp;
import com.lanberix.streamline.core.controller.task.UpdateAppManager;
import com.lanberix.streamline.ui.activity.main.MainActivity;

public class CheckNewVersionJobImpl implements CheckNewVersionJob{

    @Override
    public void execute() {
        UpdateAppManager updateManager=DependencyInjector.getInstance(UpdateAppManager.class);
        boolean available=updateManager.checkVersionAvailable();
        if(available){
            askUserUpdateApp();
        }
    }

    private void askUserUpdateApp(){
        // The prompt needs a registered MainActivity singleton; without one, a positive check
        // result is dropped and no one is asked.
        if(DependencyInjector.currentSingletons().containsKey(MainActivity.class)){
            MainActivity activity=DependencyInjector.getInstance(MainActivity.class);
            new AskUserUpdateApp().start(activity);
        }
    }
}
