// Stand-in for the process library: keeps a process's output as text.
package com.atlassian.utils.process;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

public class StringOutputHandler extends BaseOutputHandler {
    private String output;

    public void process(InputStream stream) {
        try {
            output = new String(stream.readAllBytes(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new ProcessException(e);
        }
    }

    public String getOutput() { return output; }
}
