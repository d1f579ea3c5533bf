package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.io.SocketConnection;

/*
    Locates the servers: the stored server url and
    the lookup of master / slave servers
*/

public final class ServerLocator implements Runnable
{

    /**
     * The value is written to both the merged and the local settings and persisted, so
     * loadServerUrl finds it as the local "server_url" on the next start.
     */
    public static void saveServerUrl(ServerInfo server)
    {
        AppConfig cfg = AppConfig.getInstance();
        cfg.setProperty("server_url",server.url);
    }

    // server response queue
    private final ResponseQueue responseQueue = new ResponseQueue();

    // logger
    private final Logger log = Logger.getLogger(this.getClass().getName());

    // server response
    private InputStream inputStream;

    // retry counter
    private int retryCount = 1;

    // last error
    private String lastError = null;

    public ServerLocator()
    {
        log.setLevel((byte) 2);
    }


    /**
     * Lookup order: "server_url_pc" when the platform name contains "SDK", otherwise
     * "server_url_debug"; then the locally stored "server_url"; then the configured "server_url".
     * The result always has type 76.
     */
    public static ServerInfo loadServerUrl()
    {
        AppConfig cfg = AppConfig.getInstance();
        String url = null;

        /*
            if the system is in the PC simulator, we have to have different url that's why there is two values
            with the names: server_url_pc, server_url_debug

            If neither is set, the locally stored server_url is used, then the default server_url
        */
        String platform = System.getProperty("microedition.platform");
        if (platform != null && platform.indexOf("SDK") != -1)
            url = cfg.getProperty("server_url_pc");
        else
            url = cfg.getProperty("server_url_debug");

        // An empty string counts as unset, so the next source in the order is tried.
        if (url == null || (url != null && url.length() == 0))
        {
            url = cfg.getLocalProperty("server_url");

            if (url == null || (url != null && url.length() == 0))
                url = cfg.getProperty("server_url");
        }

        return new ServerInfo(url, (byte) 76);
    }

    public final ServerInfo[] findServers()
    {
        Vector list = new Vector();  // local servers

        AppConfig cfg = AppConfig.getInstance();

        // IP, HTML, NULL
        String url = cfg.getProperty("find_server_url");

        if (url != null && url.length() > 0)
        {
            // it can be an http connection
            // or pure Server List
            if (url.indexOf("http://") != -1)
                list = parseHtmlUrls(list, url);
            else
                list = readServerUrls(list, url);
        }
        else if (log.errorEnabled)
        {
            log.warn("no property set for: find_server_url");
        }

        return packServers(list);
    }

    /**
     * The array has one slot per vector element. Null entries and entries with an empty url leave
     * a null slot, so callers must skip nulls.
     */
    private ServerInfo[] packServers(Vector servers)
    {
        ServerInfo[] list = new ServerInfo[servers.size()];
        int count = servers.size();

        for (int i = 0; i < count; i++)
        {
            ServerInfo info = (ServerInfo) servers.elementAt(i);

            if (info != null && info.url.length() > 0)
            {
                list[i] = info;

                if (log.infoEnabled)
                    log.log("packURL: " + info.url);
            }
        }

        return list;
    }

    /**
        Asks the find server over a socket and fills up the URL Vector
        <br>
        For ex. a host srv.example.com is tried as
        srv1.example.com, srv2.example.com, srv3.example.com
    */
    private Vector readServerUrls(final Vector urlList, String url)
    {
        // Each pass tries retryCount 1, 2 or 3. Only a failure here or in run() advances it, and
        // the loop ends after an answer, or when it reaches 4 or lastError is set.
        final Vector servers = urlList;
        String currentUrl = url;

        while (lastError == null && retryCount < 4)
        {
            // start again from the configured host
            currentUrl = url;

            try
            {
                // so we have to parse the url and increase the translation number
                Splitter split = null;

                // numbered host: srv1.example.com
                split = new Splitter(currentUrl,".");

                // Only a host with exactly three labels gets the number after its first label,
                // e.g. retryCount 2 gives "srv2.example.com". Any other host is tried once as
                // given.
                if (split.countTokens() == 3)
                    currentUrl = split.nextToken() + retryCount + "." + split.nextToken() + "." + split.nextToken();
                else
                    retryCount = 4; // to break the loop


                currentUrl = "socket://" + currentUrl;
                SocketConnection socket = (SocketConnection) Connector.open(currentUrl);
                // This must be assigned before the reader thread starts, because run() parses this
                // field.
                inputStream = socket.openInputStream();

                // run it in a new thread to read the response
                new Thread(this).start();

                // because we have to send that we have a find
                // URL request
                Document doc = ObjectFactory.getInstance().newRecord();
                // The request root is type 9001; run() takes the answer from child 9003.
                Element el = doc.createElement((short) 9001);
                doc.setRoot(el);
                DocumentCodec entry = ObjectFactory.getInstance().newCodec();
                entry.write(doc,socket.openOutputStream());

                // wait for the response
                String response = (String) responseQueue.poll(10000);

                // The poll waits up to 10000 ms. A null means no answer in time, and nothing is
                // added.
                if (response != null)
                {
                    servers.addElement(new ServerInfo(response, (byte) 76));
                    break;
                }
            }
            catch (Throwable t)
            {
                if (log.errorEnabled)
                    log.log("Unable to get URL from network. URL=" + currentUrl, t);

                retryCount++;
            }
        }

        // Reset so that the next lookup starts again at 1.
        retryCount = 1;
        return servers;
    }

    /**
     * Reader thread for one socket answer. On success it queues the text of child 9003. Any
     * failure only advances retryCount, and the waiting poll then times out.
     */
    public final void run()
    {
        Document doc = null;

        try
        {
            DocumentCodec entry = ObjectFactory.getInstance().newCodec();
            doc = entry.parse(inputStream);
            Node el = doc.getRoot().getChild((short) 9003);
            String serverUrl = el.getString();
            responseQueue.put(serverUrl);
        }
        catch (IOException ex)
        {
            if (log.errorEnabled)
                log.log("run: Unable to read data from network", ex);

            retryCount++;
        }
        catch (MessageException ex)
        {
            if (log.errorEnabled)
                log.log("run: Unable to parse document: " + doc, ex);

            retryCount++;
        }
        catch (Throwable t)
        {
            if (log.errorEnabled)
                log.log("run: Unexpected exception", t);

            retryCount++;
        }
    }

    /**
     * Each line is checked for <b>…</b> first (master, type 76), and only then for <i>…</i>
     * (slave, type 77). Only the first tag pair on a line is used. Errors are logged, and the
     * servers found so far are returned.
     */
    private Vector parseHtmlUrls(final Vector serverUrls, String serverInfoUrl)
    {
        Vector servers = serverUrls;

        try
        {
            HttpConnection connection = (HttpConnection) Connector.open(serverInfoUrl);
            LineReader reader = new LineReader(new InputStreamReader(connection.openInputStream()));

            final String MASTER = "<b>";
            final String SLAVE  = "<i>";
            final String END_MASTER = "</b>";
            final String END_SLAVE  = "</i>";

            String line = null;

            while ((line = reader.readLine()) != null)
            {
                // getting the from
                int start = line.indexOf(MASTER);
                int end = line.indexOf(END_MASTER);

                // A closing tag before the opening one makes substring throw. The Throwable
                // handler then ends the read.
                if (start != -1 && end != -1)
                {
                    // it should have a name
                    String url = line.substring(start + MASTER.length(), end);

                    if (url != null && url.length() > 0)
                    {
                        if (log.debugEnabled)
                            log.log("Found master url: " + url);

                        // prepare the content
                        servers.addElement(new ServerInfo(url,(byte) 76));
                    }
                }
                else
                {
                    // getting the from
                    start = line.indexOf(SLAVE);
                    end = line.indexOf(END_SLAVE);

                    if (start != -1 && end != -1)
                    {
                        // it should have a name
                        String url = line.substring(start + SLAVE.length(), end);

                        if (url != null && url.length() > 0)
                        {
                            if (log.debugEnabled)
                                log.log("Found slave url: " + url);

                            // prepare the content
                            servers.addElement(new ServerInfo(url,(byte) 77));
                        }
                    }
                }
            }
        }
        catch (IOException ex)
        {
            if (log.errorEnabled)
                log.log("getHTML: Problem to connect to " + serverInfoUrl, ex);
        }
        catch (Throwable o)
        {
            if (log.errorEnabled)
                log.log("getHTML: Problem to parse the result", o);
        }

        return servers;
    }
}
