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
        Files.write(LOG, new byte[0]);
    }

    static List<String> lines()
    {
        try {
            return Files.exists(LOG) ? Files.readAllLines(LOG, StandardCharsets.UTF_8) : new ArrayList<>();
        } catch (IOException ex) {
            throw new RuntimeException(ex);
        }
    }

    /** The lines that start with the call's name, waiting up to five seconds for the first. */
    static List<String> waitFor(String call) throws InterruptedException
    {
        List<String> found = new ArrayList<>();
        for (int tries = 0; tries < 100 && found.isEmpty(); ++tries) {
            if (tries > 0)
                Thread.sleep(50);
            for (String line : lines())
                if (line.equals(call) || line.startsWith(call + " "))
                    found.add(line);
        }
        return found;
    }
}
