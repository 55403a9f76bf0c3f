// Stand-in for the files forms link by plain URL: the server stand-in serves them under /files/ from exzact/files/.
package exzact;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.io.InputStream;

/** GET /files/<name> gives the resource exzact/files/<name>, or 404. */
final class AttachmentFiles implements HttpHandler {

    static final String PATH = "/files/";

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String name = exchange.getRequestURI().getPath().substring(PATH.length());
        InputStream in = name.isEmpty() || name.contains("/") ? null : AttachmentFiles.class.getResourceAsStream("files/" + name);
        if (in == null) {
            exchange.sendResponseHeaders(404, -1);
        } else {
            byte[] bytes = in.readAllBytes();
            in.close();
            exchange.sendResponseHeaders(200, bytes.length);
            exchange.getResponseBody().write(bytes);
        }
        exchange.close();
    }
}
