/*
 * Stand-in for the ad server, an outside service: on 127.0.0.1 at a free port it serves the VAST
 * documents and the media file kept beside it (resources adserver/), with its own address filled
 * in for @SERVER@. /vast/NAME is a document, /headers/NAME the same document with the response
 * headers listed in headers.txt, /media/... the media file and /forbidden/... a 403. Every other
 * path, such as a tracking ping, gets an empty 200. Each request's path is recorded.
 */
package adserver;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;

import mockwebserver3.Dispatcher;
import mockwebserver3.MockResponse;
import mockwebserver3.MockWebServer;
import mockwebserver3.RecordedRequest;
import okio.Buffer;

public class AdServer implements Closeable {
    private final MockWebServer server = new MockWebServer();
    private final List<String> requests = new ArrayList<String>();

    public AdServer() throws IOException {
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                synchronized (requests) {
                    requests.add(request.getTarget());
                }
                try {
                    return respond(request.getUrl().encodedPath());
                } catch (IOException e) {
                    return new MockResponse.Builder().code(500).body(String.valueOf(e)).build();
                }
            }
        });
        // The header names go out exactly as written here, which VastLoader's lookups need.
        server.start(InetAddress.getByName("127.0.0.1"), 0);
    }

    /**
     * The address of a path on this server.
     */
    public String url(String path) {
        return "http://127.0.0.1:" + server.getPort() + path;
    }

    /**
     * A document as served, with this server's address filled in.
     */
    public String document(String name) throws IOException {
        byte[] data = read(name);
        if (data == null) {
            throw new IOException("No document " + name);
        }
        return fill(data);
    }

    private String fill(byte[] data) throws IOException {
        return new String(data, "UTF-8").replace("@SERVER@", url(""));
    }

    /**
     * The paths (with query) of the requests received so far, oldest first.
     */
    public List<String> requests() {
        synchronized (requests) {
            return new ArrayList<String>(requests);
        }
    }

    private MockResponse respond(String path) throws IOException {
        MockResponse.Builder response = new MockResponse.Builder();
        if (path.startsWith("/vast/") || path.startsWith("/headers/")) {
            byte[] data = read(path.substring(path.indexOf('/', 1) + 1));
            if (data == null) {
                return response.code(404).build();
            }
            if (path.startsWith("/headers/")) {
                for (String line : document("headers.txt").split("\n")) {
                    if (line.contains(":")) {
                        response.addHeader(line.trim());
                    }
                }
            }
            return response.addHeader("Content-Type", "application/xml").body(fill(data)).build();
        }
        if (path.startsWith("/media/")) {
            return response.addHeader("Content-Type", "video/mp4").body(new Buffer().write(read("media.mp4"))).build();
        }
        if (path.startsWith("/forbidden/")) {
            return response.code(403).build();
        }
        return response.code(200).build();
    }

    private static byte[] read(String name) throws IOException {
        InputStream in = AdServer.class.getResourceAsStream("/adserver/" + name);
        if (in == null) {
            return null;
        }
        try {
            return new Buffer().readFrom(in).readByteArray();
        } finally {
            in.close();
        }
    }

    @Override
    public void close() {
        server.close();
    }
}
