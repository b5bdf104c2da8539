/*
 * Reads the strategy list from ProcessNameStrategies.getStrategies, checks the order by each
 * strategy's name, and then calls each strategy inside Robolectric with a pid that no process has,
 * to pin down what each one returns or throws in that case.
 */
package com.lorrafen.process;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ProcessNameStrategiesTest {
    /**
     * No running process has this pid, so any strategy that looks the pid up in /proc or among
     * running processes finds no match.
     */
    private static final int NO_SUCH_PID = Integer.MAX_VALUE;

    @Test
    public void strategiesInOrderOfPreferenceAndWhatEachGives() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        List<String> names = new ArrayList<>();
        for (ProcessNameStrategy strategy : ProcessNameStrategies.getStrategies()) {
            names.add(strategy.getName());
        }
        assertEquals(List.of("app", "system", "cmd", "activity"), names);

        List<ProcessNameStrategy> strategies = ProcessNameStrategies.getStrategies();
        // the process of the app is named after its package
        assertEquals(context.getPackageName(), strategies.get(0).getProcessName(context, NO_SUCH_PID));
        // The first two strategies give the package name even for a pid that matches no process,
        // so their answer does not depend on the pid being found.
        assertEquals(context.getPackageName(), strategies.get(1).getProcessName(context, NO_SUCH_PID));
        // an unknown pid: the cmdline strategy throws, the activity manager one finds nothing
        try {
            strategies.get(2).getProcessName(context, NO_SUCH_PID);
            fail("no /proc entry for that pid");
        } catch (FileNotFoundException expected) {
        }
        assertNull(strategies.get(3).getProcessName(context, NO_SUCH_PID));
    }
}
