/*
 * Does the part of the page and of the browser's Java plug-in that host the applet: hands init() the
 * params url and digitais, and keeps the javascript:setTemplates("…") URL that the applet shows.
 */
import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.applet.AudioClip;
import java.awt.Image;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.util.Enumeration;
import java.util.Iterator;

public class Pagina implements AppletStub, AppletContext {

    static {
        // the browser's plug-in runs javascript: URLs; Java has no handler for them
        URL.setURLStreamHandlerFactory(protocolo -> !"javascript".equals(protocolo) ? null : new URLStreamHandler() {
            @Override
            protected URLConnection openConnection(URL u) throws IOException {
                throw new IOException("javascript: não abre conexão");
            }
        });
    }

    private final String url;
    private final String digitais;
    /**
     * Last URL passed to showDocument(URL); it stays null if the applet shows nothing.
     */
    private URL mostrada;

    private Pagina(String url, String digitais) {
        this.url = url;
        this.digitais = digitais;
    }

    /**
     * Runs init() synchronously on a new applet and returns what it showed, or "null" when it
     * showed nothing.
     */
    static String abrir(String url, String digitais) {
        Pagina pagina = new Pagina(url, digitais);
        ColetorDeDigitais applet = new ColetorDeDigitais();
        applet.setStub(pagina);
        applet.init();
        return String.valueOf(pagina.mostrada);
    }

    public static void main(String[] args) {
        // args[0] is the url; digitais is null when no second argument is given.
        System.out.println(abrir(args[0], args.length > 1 ? args[1] : null));
    }

    @Override
    public String getParameter(String nome) {
        // Any name other than url and digitais gets null.
        return "url".equals(nome) ? url : "digitais".equals(nome) ? digitais : null;
    }

    @Override
    public AppletContext getAppletContext() {
        // Returns itself, so the applet's showDocument calls land on this object.
        return this;
    }

    @Override
    public void showDocument(URL documento) {
        // Only this one-argument form records the URL; the form with a target keeps nothing.
        mostrada = documento;
    }

    @Override
    public boolean isActive() {
        // Always reports active.
        return true;
    }

    @Override
    public URL getDocumentBase() {
        return null;
    }

    @Override
    public URL getCodeBase() {
        return null;
    }

    @Override
    public void appletResize(int largura, int altura) {
    }

    @Override
    public AudioClip getAudioClip(URL u) {
        return null;
    }

    @Override
    public Image getImage(URL u) {
        return null;
    }

    @Override
    public Applet getApplet(String nome) {
        return null;
    }

    @Override
    public Enumeration<Applet> getApplets() {
        return null;
    }

    @Override
    public void showDocument(URL documento, String alvo) {
    }

    @Override
    public void showStatus(String status) {
    }

    @Override
    public void setStream(String chave, InputStream stream) {
    }

    @Override
    public InputStream getStream(String chave) {
        return null;
    }

    @Override
    public Iterator<String> getStreamKeys() {
        return null;
    }
}
