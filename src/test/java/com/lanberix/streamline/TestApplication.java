package com.lanberix.streamline;

/**
 * The application for the tests of the jobs. The tests begin behind the integrity gate: the
 * start itself, gate included, is StartTest's, which runs the manifest's StreamlineApplication.
 */
public class TestApplication extends StreamlineApplication {

    @Override
    protected boolean blockIfTampered() {
        return false;
    }
}
