/*
 * Reads the engine call log named by the ENGINE_CALLS environment variable: one line per call,
 * with the call name followed by space-separated arguments. Tests clear it first and then poll it
 * with waitFor, because calls made on other threads may land later.
 */
package com.zenlalin.xeoma;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

/**
 * The engine stand-in's call log, one line a call, in the file that ENGINE_CALLS names.
 */
final class EngineCalls
{
    static final Path LOG = Paths.get(System.getenv("ENGINE_CALLS"));

    static void clear() throws IOException
    {
        // Writing zero bytes empties the file, or creates it if it does not exist.
        Files.write(LOG, new byte[0]);
    }

    static List<String> lines()
    {
        try {
            // A missing file reads as no calls.
            return Files.exists(LOG) ? Files.readAllLines(LOG, StandardCharsets.UTF_8) : new ArrayList<>();
        } catch (IOException ex) {
            throw new RuntimeException(ex);
        }
    }

    /** The lines of this call, its name and arguments, waiting up to five seconds for the first. */
    static List<String> waitFor(String call) throws InterruptedException
    {
        return waitFor(call, 1);
    }

    /** The lines of this call, waiting up to five seconds for as many as are wanted. */
    static List<String> waitFor(String call, int wanted) throws InterruptedException
    {
        List<String> found = new ArrayList<>();
        // Up to 100 tries 50 ms apart, about five seconds. The list is rebuilt on each try, so it
        // can hold more lines than wanted, or fewer if time runs out.
        for (int tries = 0; tries < 100 && found.size() < wanted; ++tries) {
            if (tries > 0)
                Thread.sleep(50);
            found.clear();
            // Matching the exact name, or the name plus a space, keeps one call name from matching
            // another that merely starts with it.
            for (String line : lines())
                if (line.equals(call) || line.startsWith(call + " "))
                    found.add(line);
        }
        return found;
    }
}
