import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

public final class RequestQueue implements Runnable {

    /**
     * Signals the worker thread to shut down when possible.
     */
    private volatile boolean stopped = false;
    /**
     * Pending HTTP request bodies (encoded parameter strings).
     */
    private String[] pendingRequests = new String[3];
    /**
     * Dispatch identifier associated with each pending request.
     */
    private int[] pendingIds = new int[3];
    /**
     * Number of entries currently occupying the queue.
     */
    private int pendingCount = 0;
    /**
     * 2 if sending message successful.
     */
    private byte responseCode;
    /**
     * Body of the most recent server response.
     */
    private byte[] response;
    /**
     * Transaction counter appended to every request.
     */
    private int requestCounter = 1;
    private static String serverUrl =
            "http://primary.server.example/pod/MobRequestServlet";

    static {
        if (GunsMIDlet.instance.getAppProperty("Server").equals(GunsMIDlet.devMode)) {
            serverUrl = "http://dev.server.example/pod/MobRequestServlet";
        } else if (GunsMIDlet.instance.getAppProperty("Server").equals(GunsMIDlet.stagingMode)) {
            serverUrl = "http://staging.server.example/pod/MobRequestServlet";
        }
    }

    /**
     * RequestQueue ctor.
     */
    public RequestQueue() {
        final Thread t = new Thread(this);
        t.start();
    }

    /**
     * Adds a request to the queue.
     *
     * @param postData URL-encoded parameters for the request.
     * @param dispatchId Protocol constant describing how to handle the reply.
     * @throws IOException
     */
    public final synchronized void enqueue(String postData, final int dispatchId) throws IOException {
        if (pendingCount >= pendingRequests.length) {
            return;
        }
        // Tag the payload with a transaction id.
        requestCounter += 1;
        StringBuffer data = new StringBuffer();
        data.append(postData);
        data.append("tid=");
        data.append(requestCounter);
        postData = data.toString();
        pendingRequests[pendingCount] = postData;
        pendingIds[pendingCount] = dispatchId;
        pendingCount += 1;
        notify();
    }

    /**
     * Returns true when requests are waiting to be sent.
     */
    public final boolean hasPending() {
        if (pendingCount > 0) {
            return true;
        }
        return false;
    }

    public final void run() {
        while (!stopped) {
            String currentRequest = null;
            int currentId = 0;
            synchronized (this) {
                // Block until there is work to do or we are asked to stop.
                while (!hasPending()) {
                    try {
                        wait();
                    } catch (final InterruptedException ignored) {
                    }
                    if (stopped) {
                        return;
                    }
                }

                currentRequest = pendingRequests[0];
                currentId = pendingIds[0];
            }

            // The exchange runs outside the lock, so enqueue does not wait for it.
            if (currentRequest != null) {
                post(currentRequest, currentId);
                // retry up to three times
                int i = 1;
                while (responseCode != 2 && i <= 3) {
                    post(currentRequest, currentId);
                    i++;
                }
                removeFirst();
                // process reply
                if (((response == null || responseCode != 2
                        || response.length < 3) || response[2] == '<')) {
                    Protocol.handleJoinReply(response, currentId);
                } else {
                    Protocol.handleResponse(response, currentId);
                }
            }
        }
    }

    /**
     * Drops the head of the queue and shifts the remaining items forward.
     */
    private synchronized void removeFirst() {
        for (int i = 1; i < pendingRequests.length; i++) {
            pendingRequests[i - 1] = pendingRequests[i];
            pendingIds[i - 1] = pendingIds[i];
        }
        pendingRequests[2] = null;
        pendingIds[2] = -1;
        pendingCount--;
    }

    /**
     * Performs the HTTP POST that transmits the serialized request.
     *
     * @param body Encoded body that will be written to the connection.
     * @param messageId Protocol identifier of the request.
     */
    private void post(final String body, final int messageId) {
        HttpConnection http = null;
        DataInputStream in = null;
        OutputStream out = null;
        boolean tempResponse = false;
        byte responseByte = 0;
        // A failed exchange leaves no code, so it is sent again.
        responseCode = 0;
        try {
            http = (HttpConnection) Connector.open(serverUrl);
            http.setRequestMethod(HttpConnection.POST);
            http.setRequestProperty("Content-Length", Integer.toString(body.length()));
            http.setRequestProperty("Content-Type",
                    "application/x-www-form-urlencoded");

            out = http.openOutputStream();
            final int len = body.length();
            for (int i = 0; i < len; i++) {
                out.write(body.charAt(i));
            }

            in = http.openDataInputStream();
            ByteArrayOutputStream bout = new ByteArrayOutputStream(1024);
            byte data[] = new byte[512];
            int n;
            while ((n = in.read(data)) > 0) {
                bout.write(data, 0, n);
            }
            bout.close();
            response = bout.toByteArray();
            if (response == null || response.length < 3) {
                tempResponse = true;
            } else {
                responseCode = (byte) (response[0] + response[1]);
                responseByte = response[2];
                if (responseByte == '<') {
                    tempResponse = true;
                } else {
                    final String redirectedTo = http.getHeaderField("X-RewrittenURL");
                    if (redirectedTo != null) {
                        serverUrl = redirectedTo;
                    }
                }
            }
        } catch (final Exception e) {
            tempResponse = true;
        } finally {
            try {
                if (in != null) {
                    in.close();
                }
                if (out != null) {
                    out.close();
                }
                if (http != null) {
                    http.close();
                }
            } catch (final IOException ignored) {
            }
            System.gc();
        } //end finally

        if (tempResponse && responseByte != '<') {
            response = new byte[0];
        }
    }
}
