package com.garvidor.example;

import org.junit.runner.JUnitCore;
import org.junit.runner.Result;

/**
 * Starts the example: runs {@link ExampleRun} under Robolectric's Android environment.
 */
public class Main {

    public static void main(String[] args) {
        Result result = new JUnitCore().run(ExampleRun.class);
        result.getFailures().forEach(failure -> System.out.println("example stopped: " + failure.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }
}
