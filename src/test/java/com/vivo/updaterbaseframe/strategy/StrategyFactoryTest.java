package com.vivo.updaterbaseframe.strategy;

import android.content.Intent;

import com.vivo.updaterbaseframe.bean.StrategyHolder;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.*;

/** Dispatch rules of the strategy framework, on a factory of its own (not the app's). */
@RunWith(RobolectricTestRunner.class)
public class StrategyFactoryTest {
    /**
     * Static because the factory builds the strategies itself from their classes, so a test cannot
     * hand them a list. setUp clears it before each test.
     */
    static final List<String> calls = new ArrayList<>();

    /**
     * Records each call as "<simple class name>.<event>" and returns answer, which is false unless
     * a test sets it.
     */
    public static class Recorder extends BaseStrategy {
        boolean answer;

        @Override
        public boolean onScreenOff() {
            // getClass() gives the subclass name (A, B, C), so the assertions show which strategy
            // ran.
            calls.add(getClass().getSimpleName() + ".off");
            return answer;
        }

        @Override
        public boolean onStaticBroadCastReceive(String action, Intent intent) {
            calls.add(getClass().getSimpleName() + "." + action);
            return answer;
        }
    }

    public static class A extends Recorder {
    }

    public static class B extends Recorder {
    }

    public static class C extends Recorder {
    }

    public static class Off extends Recorder {
        public Off() {
            // Switched off in the constructor, before the factory sees it. The test expects such a
            // strategy never to be registered or called.
            setStrategyEffect(false);
        }
    }

    private StrategyFactory factory;

    @Before
    public void setUp() {
        calls.clear();
        factory = new StrategyFactory();
    }

    /** Registration order is dispatch order; "true" from a strategy that is not paused stops nothing; a screen-off reaches each strategy once. */
    @Test
    public void dispatchInOrderOnceEach() {
        factory.addStrategy(A.class);
        factory.addStrategy(Off.class);
        factory.addStrategy(B.class);
        ((Recorder) factory.getStrategy(A.class)).answer = true;
        assertNull(factory.getStrategy(Off.class));
        assertFalse(factory.onScreenOff());
        assertEquals(Arrays.asList("A.off", "B.off"), calls);

        calls.clear();
        // onScreenAction(true) must give the same calls as onScreenOff: each strategy once, not
        // twice.
        factory.onScreenAction(true);
        assertEquals(Arrays.asList("A.off", "B.off"), calls);
    }

    /** A paused strategy that answers true intercepts the strategies after it. */
    @Test
    public void pausedStrategyIntercepts() {
        factory.addStrategy(A.class);
        B b = new B();
        b.answer = true;
        StrategyHolder paused = new StrategyHolder(b);
        // Set by reflection on the holder's field "paused". Renaming that field breaks this test
        // only at run time.
        ReflectionHelpers.setField(paused, "paused", true);
        factory.addStrategyBean(paused);
        factory.addStrategy(C.class);
        // B is paused and answers true, so C is never called and the factory answers true.
        assertTrue(factory.onScreenOff());
        assertEquals(Arrays.asList("A.off", "B.off"), calls);
    }

    /** Static broadcasts reach only the strategies registered for the action, once each, and not after a null intent. */
    @Test
    public void staticBroadcastOnlyToRegistered() {
        factory.addStrategy(A.class);
        factory.addStrategy(B.class);
        BaseStrategy a = factory.getStrategy(A.class);
        a.registerStaticBroadcast("x");
        // Registering the same action twice must still deliver it once.
        a.registerStaticBroadcast("x");
        factory.getStrategy(B.class).registerStaticBroadcast("y");
        factory.onStaticBroadCastReceive("x", new Intent("x"));
        // A null intent must reach nobody, even for a registered action.
        factory.onStaticBroadCastReceive("x", null);
        // An action no strategy registered reaches nobody.
        factory.onStaticBroadCastReceive("z", new Intent("z"));
        assertEquals(Arrays.asList("A.x"), calls);
    }
}
