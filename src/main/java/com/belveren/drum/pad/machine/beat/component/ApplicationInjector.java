/*
 * Declares the single injection entry point that fills a DrumPadMachineApplication's fields.
 */
package com.belveren.drum.pad.machine.beat.component;

import com.belveren.drum.pad.machine.beat.DrumPadMachineApplication;

import javax.inject.Singleton;

@Singleton
public interface ApplicationInjector {


    void inject(DrumPadMachineApplication application);

}
