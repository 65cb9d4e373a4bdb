package com.cynelor.lagugeishaoffline;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Asks a live stream's server for its SHOUTcast v1 status page /7.html. The listener hears
 * gotTrackInfo with the filled StreamInfo, or noTrackInfo when there is no such page.
 */
public class ShoutcastInfoTask extends TrackInfoTask<String>
{
    /**
     * Set on the background thread and read in onPostExecute; stays null when the page is missing,
     * unreadable or malformed.
     */
    private StreamInfo info;

    public ShoutcastInfoTask(TrackInfoListener listener)
    {
        super(listener);
    }

    @Override
    protected AudioItem doInBackground(String... uris)
    {
        AudioItem item = new AudioItem();
        item.uri = uris[0];
        try
        {
            URL stream = new URL(uris[0]);
            // Only protocol, host and port of the stream are kept. A port of -1, when the URI
            // names none, makes URL use the protocol's default.
            HttpURLConnection connection = (HttpURLConnection)new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html").openConnection();
            // The server sends the page to browsers only; anything else gets the stream.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            try
            {
                if (connection.getResponseCode() == HttpURLConnection.HTTP_OK)
                {
                    // The page is short; reading stops at 4 KB in case it is the stream after all.
                    Reader reader = new InputStreamReader(connection.getInputStream(), "UTF-8");
                    char[] page = new char[4096];
                    int length = 0;
                    int count;
                    // read may return fewer chars than asked, so the loop goes on until the buffer
                    // is full or the stream ends with -1.
                    while (length < page.length && (count = reader.read(page, length, page.length - length)) > 0)
                    {
                        length += count;
                    }
                    // Any other response code leaves info null, so onPostExecute reports
                    // noTrackInfo.
                    this.info = parse(new String(page, 0, length));
                }
            }
            finally
            {
                connection.disconnect();
            }
        }
        catch (IOException ex)
        {
            ex.printStackTrace();
        }
        return item;
    }

    /**
     * Parses "currentlisteners,streamstatus,peaklisteners,maxlisteners,uniquelisteners,bitrate,
     * songtitle" inside the page's body; the song title may itself hold commas. Returns null when
     * the page does not have that form.
     */
    static StreamInfo parse(String page)
    {
        String lower = page.toLowerCase();
        int start = lower.indexOf("<body>");
        int end = lower.indexOf("</body>");
        // Also rejects a page with no closing tag, where end is -1.
        if (start < 0 || end < start)
        {
            return null;
        }
        // The 6 skips "<body>". The limit of 7 keeps commas inside the title:
        // "<body>3,1,5,32,2,128,A, B</body>" gives the title "A, B".
        String[] fields = page.substring(start + 6, end).split(",", 7);
        if (fields.length < 7)
        {
            return null;
        }
        try
        {
            StreamInfo info = new StreamInfo();
            info.currentListeners = Integer.parseInt(fields[0].trim());
            // online takes the streamstatus field.
            info.online = Integer.parseInt(fields[1].trim());
            info.peakListeners = Integer.parseInt(fields[2].trim());
            info.maxListeners = Integer.parseInt(fields[3].trim());
            info.streamListeners = Integer.parseInt(fields[4].trim());
            info.bitrate = Integer.parseInt(fields[5].trim());
            // Left untrimmed, unlike the numbers.
            info.songTitle = fields[6];
            return info;
        }
        catch (NumberFormatException ex)
        {
            return null;
        }
    }

    @Override
    protected void onPostExecute(AudioItem item)
    {
        if (this.info != null)
        {
            this.listener.gotTrackInfo(item, this.info);
        }
        else
        {
            this.listener.noTrackInfo(item);
        }
    }
}
