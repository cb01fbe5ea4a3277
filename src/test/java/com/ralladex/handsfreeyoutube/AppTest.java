package com.ralladex.handsfreeyoutube;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.ralladex.handsfreeyoutube.network.ApiKeyManager;

import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.server.StubServer;

/**
 * Base of the tests: the stand-in server runs (fresh state) and the main looper can be run until
 * background work has answered.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    @Before
    public void startServer() {
        // The server may still be running from an earlier test, so start is followed by reset to
        // give each test fresh state.
        StubServer.start();
        StubServer.reset();
    }

    /** Runs the main looper, letting background threads work, until the condition holds. */
    public static void waitFor(BooleanSupplier condition) {
        // The wall-clock deadline is 10 s. fail throws, which ends the loop.
        long end = System.currentTimeMillis() + 10_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("condition not met in 10 s");
            }
            // Advancing the looper 50 ms runs posted and delayed callbacks. The real sleep then
            // gives worker threads time to post their results.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Lets queued work run for a while, for checks that something does not happen. */
    public static void settle() {
        // 25 rounds of a 50 ms idle plus a 20 ms sleep give 1.25 s of looper time and at least 0.5
        // s of real time.
        for (int i = 0; i < 25; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /**
     * The test's own step behind the key check: hands ApiKeyManager a key, as a key server
     * would. The app's built-in keys stay undecoded.
     */
    public static void giveApiKey(String key) {
        try {
            // currentKey is private, so it is set by reflection on the singleton instance.
            Field field = ApiKeyManager.class.getDeclaredField("currentKey");
            field.setAccessible(true);
            field.set(ApiKeyManager.getInstance(), key);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** As giveApiKey, with the whole key list (weight 1 each); the first key is current. */
    public static void giveApiKeys(String... keys) {
        try {
            // ApiKey is a private nested class, so it is reached by its binary name, Outer$ApiKey.
            Class<?> type = Class.forName(ApiKeyManager.class.getName() + "$ApiKey");
            Constructor<?> constructor = type.getDeclaredConstructor(String.class, long.class, double.class);
            constructor.setAccessible(true);
            Object list = Array.newInstance(type, keys.length);
            // The arguments follow the (String, long, double) constructor: the key, 0 and weight
            // 1.0.
            for (int i = 0; i < keys.length; i++) Array.set(list, i, constructor.newInstance(keys[i], 0L, 1.0));
            Field field = ApiKeyManager.class.getDeclaredField("apiKeys");
            field.setAccessible(true);
            // The target is null because apiKeys is a static field.
            field.set(null, list);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        // An empty argument list leaves no current key (null).
        giveApiKey(keys.length > 0 ? keys[0] : null);
    }
}
