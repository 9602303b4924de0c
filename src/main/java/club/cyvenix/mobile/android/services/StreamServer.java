package club.cyvenix.mobile.android.services;

import android.content.Context;
import android.net.Uri;

import club.cyvenix.mobile.android.utils.CacheUtils;
import club.cyvenix.mobile.android.objects.Date;
import club.cyvenix.mobile.android.objects.HttpRequest;
import club.cyvenix.mobile.android.objects.CyveNixStream;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Enumeration;
import java.util.List;
import java.util.Locale;
import java.util.Properties;

// Minimal HTTP server that streams cached tracks to the local player
public class StreamServer extends ServerSocket {

    /**
     * Receives the sf file hash of a request whose connection ended in a SocketException while it
     * was being served.
     */
    public interface DisconnectListener{
        void onClientDisconnect(String fileHash);
    }

    /**
     * Each message serves as the status-line text and, for non-200 responses, as the whole body.
     */
    private enum HttpStatus{
        CODE_200("200 OK"),
        CODE_400("400 Bad Request"),
        CODE_404("404 File Not Exists"),
        CODE_416("416 Range Not Satisfiable"),
        CODE_500("500 Internal Server Error");

        private String message;

        HttpStatus(String message){
            this.message = message;
        }

        public String getMessage(){
            return this.message;
        }
    }

    /**
     * Serves one request per connection and then closes the socket, so no connection is reused.
     */
    private class ClientHandler implements Runnable{

        private final Socket socket;
        /**
         * May be null, in which case dropped connections go unreported.
         */
        private DisconnectListener errorListener = null;
        private Thread thread = null;

        ClientHandler(Socket socket, DisconnectListener errorListener){
            this.socket = socket;
            this.errorListener = errorListener;
        }

        /**
         * sf names the cached file and pt the start position; a missing or non-numeric pt makes
         * parseLong throw, so ?sf=abc yields playTime 0.
         */
        private void serveRequest(HttpRequest serverRequest) throws IOException {
            String fileHash = serverRequest.getParams().getProperty("sf");
            long playTime = 0;
            try {
                playTime = Long.parseLong(serverRequest.getParams().getProperty("pt"));
            }catch (Exception ignore){}
            Properties headers = new Properties();
            // Only a bare file name gets past this check, e.g. a/b or .. get 404 before any file
            // lookup.
            if (!isFileName(fileHash)) {
                sendResponse(HttpStatus.CODE_404, headers, null);
                return;
            }
            File cachedFile = CacheUtils.getTrackFile(context, fileHash);
            if (cachedFile.exists()) {
                // X-PlayTime carries the position into sendResponse, which reads it back; it is
                // also sent to the client as a header.
                headers.put("ETag", fileHash);
                headers.put("X-PlayTime", String.valueOf(playTime));
                sendResponse(HttpStatus.CODE_200, headers, cachedFile);
            } else {
                sendResponse(HttpStatus.CODE_404, headers, null);
            }
        }

        /**
         * A name passes only when File.getName returns it unchanged, meaning it holds no path
         * separator; null, empty, . and .. are rejected explicitly.
         */
        private boolean isFileName(String name) {
            return name != null && !name.isEmpty() && !name.equals(".") && !name.equals("..")
                    && name.equals(new File(name).getName());
        }

        /**
         * Writes the status line, the headers in Properties enumeration order and a blank line,
         * then the body. For a 200 File it streams the track, for a 200 String it writes the text,
         * and otherwise it writes the status message as the body.
         */
        private void sendResponse(HttpStatus status, Properties headers, Object data) throws IOException {
            if (headers == null){
                headers = new Properties();
            }
            if (data instanceof File) {
                headers.put("Content-Type", "audio/mpeg");
                headers.put("Connection", "Keep-Alive");
            }else {
                headers.put("Content-Type", "text/plain");
            }
            // Range requests are not honoured: every 200 sends the track from the position given
            // by pt.
            headers.put("Accept-Ranges", "none");
            headers.put("Cache-Control","no-cache");
            headers.put("Server", String.format("CyveNix.CLUB/%s", "1.3"));
            // Locale.US keeps day and month names in English whatever the device language is.
            headers.put("Date", new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss z", Locale.US).format(Calendar.getInstance().getTime()));
            StringWriter stringWriter = new StringWriter();
            stringWriter.write(String.format("HTTP/1.1 %s\r\n", status.getMessage()));
            for (Enumeration eNum = headers.keys(); eNum.hasMoreElements();) {
                String key = (String) eNum.nextElement();
                stringWriter.write(String.format("%s: %s\r\n", key, headers.getProperty(key)));
            }
            stringWriter.write("\r\n");
            stringWriter.flush();
            writeText(stringWriter.toString());
            if (status == HttpStatus.CODE_200){
                if (data instanceof File) {
                    // Requires a numeric X-PlayTime whenever data is a File; serveRequest always
                    // sets it before such a call.
                    long playTime = Long.parseLong(headers.getProperty("X-PlayTime"));
                    Date position = new Date(playTime).markConverted();
                    CyveNixStream inputStream = new CyveNixStream((File)data, position);
                    // Sends only what available() reports when the stream opens. The file is
                    // closed also when the player goes away in the middle.
                    try {
                        pipeStream(inputStream, inputStream.available());
                    } finally {
                        inputStream.close();
                    }
                }else {
                    writeText((String)data);
                }
            }else{
                writeText(status.getMessage());
            }
        }

        /**
         * Copies at most totalBytes in chunks of up to 16384, e.g. 40000 bytes go as 16384, 16384
         * and 7232. A read that throws or finds the end ends the copy early without an error.
         */
        private void pipeStream(InputStream stream, int totalBytes) throws IOException{
            final byte[] buffer = new byte[16384];
            int pending = totalBytes;
            OutputStream outputStream = socket.getOutputStream();
            while (pending > 0) {
                int amountRead;
                try {
                    amountRead = stream.read(buffer, 0, Math.min(pending, buffer.length));
                } catch (Exception ex) {
                    break;
                }
                // A read of 0 bytes makes no progress and simply loops to read again.
                if (amountRead > 0) {
                    outputStream.write(buffer, 0, amountRead);
                    pending -= amountRead;
                } else if (amountRead < 0) {
                    // The track ended short of totalBytes, e.g. a frame with an unusable descriptor.
                    break;
                }
            }
            outputStream.flush();
        }

        /**
         * A null string writes nothing; other text is sent as UTF-8 bytes and flushed immediately.
         */
        private void writeText(String data) throws IOException{
            if (data != null) {
                OutputStream outputStream = socket.getOutputStream();
                byte[] bytes = data.getBytes("UTF-8");
                outputStream.write(bytes, 0, bytes.length);
                outputStream.flush();
            }
        }

        // First line holds method and query parameters, the rest are headers
        private boolean parseRequest(String request, HttpRequest serverRequest) throws IOException {
            boolean isParsed = true;
            StringReader reader = new StringReader(request);
            BufferedReader streamReader = new BufferedReader(reader);
            int counter = 0;
            do{
                String line = streamReader.readLine();
                if (line == null){ break; }
                if (counter == 0){
                    // The request line splits on spaces, e.g. "GET /?sf=abc&pt=15 HTTP/1.1" gives
                    // method GET and params sf=abc and pt=15.
                    String[] lineData = line.split(" ");
                    // Any other method gets a 400 "Syntax error" and parsing stops with false, so
                    // serveRequest never runs.
                    if (!lineData[0].equals("GET") && !lineData[0].equals("POST")){
                        sendResponse(HttpStatus.CODE_400, null, "Syntax error");
                        return false;
                    }
                    serverRequest.setMethod(HttpRequest.Method.valueOf(lineData[0]));
                    String url = lineData[1];
                    if (url.indexOf("?") > -1) {
                        for (String param : url.substring(url.indexOf("?") + 1).split("&")) {
                            // Only the first two pieces around = are kept, so a=b=c stores a=b; a
                            // parameter without = throws, and handleConnection turns that into a
                            // 500.
                            serverRequest.addParam(param.split("=")[0], param.split("=")[1]);
                        }
                    }
                }else{
                    String[] lineData = line.split(":");
                    String value = "";
                    for (int i = 1; i < lineData.length; i++){
                        value += lineData[i] + ":";
                    }
                    if (value.length() > 0) value = value.substring(0, value.length() - 1).trim();
                    serverRequest.addHeader(line.split(":")[0], value);
                }
                counter += 1;
            }while (true);
            // An empty request with no lines returns false, so nothing is sent and the socket is
            // just closed.
            if (counter <= 0){
                isParsed = false;
            }
            return isParsed;
        }

        private void handleConnection() {
            try {
                HttpRequest request = null;
                try {
                    InputStream stream = socket.getInputStream();
                    StringBuilder builder = new StringBuilder();
                    byte[] bytes = new byte[1024];
                    // Waits for the first bytes of the request, then reads only the bytes already
                    // available; it does not wait for more.
                    do {
                        int bytesRead = stream.read(bytes, 0, bytes.length);
                        if (bytesRead > 0) {
                            builder.append(new String(bytes, 0, bytesRead, "UTF-8"));
                        }
                    } while (stream.available() > 0);
                    request = new HttpRequest();
                    if (parseRequest(builder.toString(), request)) {
                        serveRequest(request);
                    }
               }catch(SocketException ignore){
                    if (errorListener != null && request != null){
                        errorListener.onClientDisconnect(request.getParams().getProperty("sf"));
                    }
                }catch (Exception ex){
                    try {
                        sendResponse(HttpStatus.CODE_500, null, ex.getMessage());
                    }catch (Exception ignored){ ignored.printStackTrace(); }
                    CacheUtils.writeCrashLog(context, ex);
                }
            }finally{
                try {
                    socket.close();
                }catch (Exception ex){
                    ex.printStackTrace();
                }
            }
        }

        /**
         * A daemon thread, so open handlers do not keep the process alive.
         */
        public void start(){
            thread = new Thread(this);
            thread.setDaemon(true);
            thread.start();
        }

        /**
         * Interrupts the handler thread and drops the reference; a second call does nothing.
         */
        public void stop(){
            if (thread != null){
                thread.interrupt();
                thread = null;
            }
        }

        @Override
        public void run() {
            handleConnection();
        }
    }

    private Context context = null;
    private Thread serverThread;
    /**
     * Handlers accepted since start; the accept thread adds to it and stop walks it.
     */
    private List<ClientHandler> clients;

    public StreamServer(Context context) throws IOException {
        // Port 0 lets the system pick a free port and backlog 0 uses the default queue length;
        // binding to loopback accepts only local connections.
        super(0, 0, InetAddress.getByName("127.0.0.1"));
        this.context = context;
    }

    public Uri getStreamUri(String fileHash, Date position){
        if (fileHash != null) {
            String url = String.format("http://127.0.0.1:%s/?sf=%s&pt=%s", this.getLocalPort(), fileHash, position != null ? String.valueOf(position.toNumber(false)) : "0");
            return Uri.parse(url);
        }else{
            return null;
        }
    }

    /**
     * Handlers are stopped first, then closing the server socket makes the blocking accept throw
     * and end the loop, and join waits for that thread.
     */
    public void stop()  throws IOException {
        for (int i = 0; i < clients.size(); i++){
            clients.get(i).stop();
        }
        super.close();
        try {
            serverThread.join();
        } catch (InterruptedException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * The optional task goes to CacheUtils.submitTask from the server thread just before the
     * accept loop begins; any IOException, including the one caused by close, ends the loop.
     */
    public void start(final Runnable task, final DisconnectListener listener){
        clients = new ArrayList<>();
        serverThread = new Thread(new Runnable() {
            @Override
            public void run() {
                if (task != null) {
                    CacheUtils.submitTask(task);
                }
                try{
                    while (!isClosed()){
                        Socket socket = accept();
                        ClientHandler clientHandler = new ClientHandler(socket, listener);
                        clients.add(clientHandler);
                        clientHandler.start();
                    }
                }catch (IOException ex) {
                    ex.printStackTrace();
                }
            }
        });
        serverThread.setName("CyveNix.CLUB Stream Server");
        serverThread.setDaemon(true);
        serverThread.start();
    }

    @Override
    public void close() throws IOException {
        // Delegates to stop, so a plain close also stops handlers and waits for the accept thread.
        stop();
    }
}
