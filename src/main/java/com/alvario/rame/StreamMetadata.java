package com.alvario.rame;

/** What a SHOUTcast server's /7.html tells about its stream. */
public class StreamMetadata {
    private static final StreamMetadata EMPTY = new StreamMetadata();

    public int online;
    public int currentListeners;
    public int uniqueListeners;
    public int peakListeners;
    public int maxListeners;
    public int bitrate;
    private String nowPlaying = "";

    /** The shared "nothing known" instance. */
    public static StreamMetadata empty() {
        return EMPTY;
    }

    /** The song now playing, "" when unknown. */
    public String getNowPlaying() {
        return nowPlaying;
    }

    /**
     * Parses a /7.html body: {@code <html><body>current,status,peak,max,unique,bitrate,song</body></html>}.
     * The song title may itself hold commas. Returns {@link #empty()} when the line is short or a
     * number doesn't parse.
     */
    public static StreamMetadata parse(String body) {
        if (body == null)
            return EMPTY;
        String[] parts = body.replaceAll("<[^>]*>", "").trim().split(",", 7);
        if (parts.length < 7)
            return EMPTY;
        StreamMetadata md = new StreamMetadata();
        try {
            md.currentListeners = Integer.parseInt(parts[0].trim());
            md.online = Integer.parseInt(parts[1].trim());
            md.peakListeners = Integer.parseInt(parts[2].trim());
            md.maxListeners = Integer.parseInt(parts[3].trim());
            md.uniqueListeners = Integer.parseInt(parts[4].trim());
            md.bitrate = Integer.parseInt(parts[5].trim());
        } catch (NumberFormatException e) {
            return EMPTY;
        }
        md.nowPlaying = parts[6].trim();
        return md;
    }
}
