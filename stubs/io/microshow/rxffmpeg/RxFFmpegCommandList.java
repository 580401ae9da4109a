// Stand-in for RxFFmpeg (io.microshow.rxffmpeg), which no registry serves: the argument list of one ffmpeg command.
package io.microshow.rxffmpeg;

import java.util.ArrayList;
import java.util.List;

public class RxFFmpegCommandList {
    private final List<String> args = new ArrayList<>();

    public RxFFmpegCommandList append(String arg) {
        args.add(arg);
        return this;
    }

    /** The arguments only; the runner adds the ffmpeg program itself. */
    public String[] build() {
        return args.toArray(new String[0]);
    }
}
