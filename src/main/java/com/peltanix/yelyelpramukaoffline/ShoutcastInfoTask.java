/*
 * Fetches a SHOUTcast server's /7.html status page on a background thread and turns its
 * comma-separated figures into a TrackMetadata for TrackInfoTask to hand on. The page URL keeps
 * the stream's protocol, host and port but swaps the path. The body is read whole, its tags are
 * stripped and the seven fields are parsed in order. A short page yields null and a non-numeric
 * figure throws; the base class turns both into TrackMetadata.empty().
 */
package com.peltanix.yelyelpramukaoffline;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads the figures of a SHOUTcast stream from its server's /7.html page: current listeners,
 * stream status, peak listeners, max listeners, unique listeners, bitrate and song title, comma
 * separated; the song title may itself hold commas.
 */
public class ShoutcastInfoTask extends TrackInfoTask<String> {
    public ShoutcastInfoTask(TrackInfoTaskCallback callback) {
        super(callback);
    }

    @Override
    protected TrackMetadata read(String streamUrl) throws Exception {
        URL stream = new URL(streamUrl);
        HttpURLConnection connection =
                (HttpURLConnection) new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html").openConnection();
        // The server answers a browser with the page, anything else with the stream itself
        connection.setRequestProperty("User-Agent", "Mozilla/5.0");
        // Both limits are 15 seconds, so a server that never answers ends the task with an
        // exception instead of holding its thread.
        connection.setConnectTimeout(15000);
        connection.setReadTimeout(15000);
        ByteArrayOutputStream page = new ByteArrayOutputStream();
        try {
            InputStream in = connection.getInputStream();
            byte[] buffer = new byte[4096];
            int count;
            // isCancelled is checked between 4096-byte chunks, so a cancelled task stops reading
            // early; whatever was read is still parsed below.
            while ((count = in.read(buffer)) != -1 && !isCancelled())
                page.write(buffer, 0, count);
            in.close();
        }
        finally {
            // In the finally block, disconnect runs even when getInputStream or read throws, and
            // the exception still reaches doInBackground.
            connection.disconnect();
        }
        // Limit 7 keeps commas inside the title: "5,1,9,100,4,128,A, B" gives fields[6] "A, B". An
        // empty body gives a single field.
        String[] fields = page.toString("UTF-8").replaceAll("<[^>]*>", "").trim().split(",", 7);
        // Fewer than seven fields is not a status page; returning null makes the base class report
        // empty().
        if (fields.length < 7)
            return null;
        TrackMetadata info = new TrackMetadata();
        info.currentListeners = Integer.parseInt(fields[0].trim());
        info.status = Integer.parseInt(fields[1].trim());
        info.peakListeners = Integer.parseInt(fields[2].trim());
        info.maxListeners = Integer.parseInt(fields[3].trim());
        info.uniqueListeners = Integer.parseInt(fields[4].trim());
        info.bitrate = Integer.parseInt(fields[5].trim());
        info.songTitle = fields[6].trim();
        return info;
    }
}
