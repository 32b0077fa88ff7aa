/*
 * Captures fingerprints through a native library loaded with JNA and passes the result to the
 * hosting page's JavaScript function setTemplates. init reads the "digitais" parameter and hands
 * it to capture. capture makes sure the native libraries exist in a folder under the user's home,
 * and downloads and unzips them from the "url" parameter if any is missing. It then loads the
 * library and calls one of its two capture functions, depending on whether earlier templates were
 * supplied. Input and output share one text format: '#'-terminated entries of finger number, first
 * template hex and second template hex, separated by '|'.
 */
import br.com.selnolix.appletbio.Digital;

import com.sun.jna.Library;
import com.sun.jna.Native;
import com.sun.jna.ptr.IntByReference;

import java.applet.Applet;
import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class ColetorDeDigitais extends Applet {

    private static final long serialVersionUID = 3232523110966270196L;

    /**
     * Every name here must exist in the folder; if even one is missing, the whole archive is
     * downloaded again.
     */
    private static final String[] DLLS = new String[]{"UCBioBSP.dll", "DLLHamster_RW.dll"};

    /**
     * JNA binds these methods to native functions by name; each returns the first of a run of
     * Digital structures and writes how many there are into nret.
     */
    interface DLLHamsterRW extends Library {

        Digital capturarDigitais(Digital[] digitais, int ndedos, IntByReference nret);

        Digital capturarDigitaisSemCarga(IntByReference nret);
    }


    @Override
    public void init() {

        String digitais = getParameter("digitais");

        String templates = capture( digitais );

        // A null result, from a failed download or an empty capture, still calls the page
        // callback, with an empty string, so the page always gets an answer.
        if (templates != null) {
            try {
                getAppletContext().showDocument(new URL("javascript:setTemplates(\"" + templates + "\")"));
            } catch (MalformedURLException e) {
            }
        } else {
            try {
                getAppletContext().showDocument(new URL("javascript:setTemplates(\"\")"));
            } catch (MalformedURLException e) {
            }
        }
    }


    public String capture(String digitais) {

        String diretorio = System.getProperty("user.home");

        File path = new File( diretorio + File.separator + ".rwtechbio");

        // Set before Native.loadLibrary so that JNA looks for the libraries in this folder.
        System.setProperty("jna.library.path", path.getAbsolutePath());

        if (!path.exists()) {

            if (!path.mkdirs()) {
                return "Erro #109/Falha ao criar diretório temporário.";
            }
        }

        boolean precisaBaixar = false;

        for (String dll : DLLS) {
            File libFile = new File(path.getAbsolutePath() + File.separator + dll);
            if (!libFile.exists()) {
                precisaBaixar = true;
                break;
            }
        }

        if (precisaBaixar) {

            File file = new File(path.getAbsolutePath() + File.separator + "dlls.zip");

            String url = getParameter("url");

            if (url == null || url.equals("") || url.length() < 1) {

                return "Erro #110/Não foi possível fazer o download das DLL's.";

            } else {

                try {

                    download( url , file );

                    ZipFile zipFile = new ZipFile(file);

                    Enumeration<? extends ZipEntry> entries = zipFile.entries();

                    ZipEntry entry;

                    while (entries.hasMoreElements()) {

                        entry = entries.nextElement();

                        if (entry.isDirectory()) {
                            continue;
                        }

                        File destino = new File(path.getAbsolutePath() + File.separator + entry.getName());

                        // Canonical paths resolve entries such as "../x". The trailing separator
                        // keeps a sibling folder whose name merely starts with this one from
                        // passing the check.
                        if (!destino.getCanonicalPath().startsWith(path.getCanonicalPath() + File.separator)) {
                            throw new IOException("Entrada fora do diretório: " + entry.getName());
                        }

                        InputStream is = zipFile.getInputStream(entry);

                        OutputStream os = new FileOutputStream(destino);
                        copyStream(is, os);

                        os.flush();
                        os.close();
                        is.close();
                    }

                    zipFile.close();

                    // If the archive cannot be removed now, for example because it is still held
                    // open, deletion is retried when the JVM exits.
                    file.delete();
                    if (file.exists()) {
                        file.deleteOnExit();
                    }

                } catch (IOException ex) {
                    System.err.println( ex.getMessage() );
                    return null;
                }
            }
        }

        DLLHamsterRW lib = Native.loadLibrary("DLLHamster_RW", DLLHamsterRW.class);

        if (lib == null) {
            System.err.println();
            return "Erro #111/Falha ao carregar a DLLHamsterRW.";
        }

        Digital d;
        IntByReference tamSaida = new IntByReference();

        // The literal text "null", in any letter case, is treated the same as an absent parameter.
        if (digitais == null || digitais.equals("") || digitais.toLowerCase().equals("null")) {
            d = lib.capturarDigitaisSemCarga(tamSaida);
        } else {
            Digital[] digitaisExistentes = preencherDigitais(digitais);
            d = lib.capturarDigitais(digitaisExistentes, digitaisExistentes.length, tamSaida);
        }

        if( d == null ) {

            return null;

        } else if (d != null && d.dedo > 10) {

            // finger values above 10 carry an error code from the library
            return encontrarErro(d.dedo);

        }

        // Reads tamSaida consecutive structures from native memory, starting at the one returned.
        Digital[] saida = (Digital[]) d.toArray(tamSaida.getValue());

        if (saida == null) {
            return "Erro #112/Falha na captura.";
        }

        StringBuilder builder = new StringBuilder();

        // format: dedo|template1Hex|template2Hex# for each captured finger
        for (Digital digital : saida) {

            // For finger 3 this appends "3|" followed by 806 hex characters (403 bytes), then "|",
            // 800 hex characters (400 bytes) and "#".
            builder.append(digital.dedo)
                    .append("|")
                    .append(byteToString(digital.template1))
                    .append("|")
                    .append(byteToString(digital.template2))
                    .append("#");
        }

        return builder.toString();
    }

    /**
     * Codes 11 to 17 map to fixed messages. Code 100 yields "apagado" without the "Erro #" prefix,
     * and any other value above 10 gets the generic #200 message.
     */
    private String encontrarErro(int err) {

        switch (err) {
            case 11:
                return "Erro #101/Erro ao inicializar processo de captura.";

            case 12:
                return "Erro #102/Verifique se o leitor biométrico está conectado ao computador.";

            case 13:
                return "Erro #103/Verifique se o leitor biométrico está conectado ao computador.";

            case 14:
                return "Erro #104/Verifique se o dispositivo foi instalado corretamente.";

            case 15:
                return "Erro #105/Erro no processamento das digitais. Tente novamente";

            case 16:
                return "Erro #106/Erro no processamento das digitais. Tente novamente";

            case 17:
                return "Erro #107/Erro no processamento das digitais. Tente novamente";
            
            case 100:
            	return "apagado";

            default:
                return "Erro #200/Erro no processamento das digitais. Tente novamente";
        }
    }


    /**
     * split drops the trailing empty piece, so "3|0a|ff#" yields one entry. toArray places the
     * structures in one contiguous native block so the array can go to the native function. Each
     * entry needs three '|'-separated fields, and the template lengths come from the hex text.
     */
    private Digital[] preencherDigitais(String templates) {

        String[] templateDedo = templates.split("#");

        Digital digital = new Digital();

        Digital[] digitais = (Digital[]) digital.toArray(templateDedo.length);

        for ( int i=0; i<digitais.length; i++ ) {

            String[] aux = templateDedo[i].split("\\|");

            digitais[i].dedo = Integer.parseInt( aux[0] );

            digitais[i].template1 = getDigital( aux[1] );
            digitais[i].template2 = getDigital( aux[2] );

        }

        return digitais;
    }

    private void download(String link, File localFile) throws IOException{

        URL url = new URL(link);

        InputStream is = url.openStream();

        FileOutputStream fos = new FileOutputStream(localFile);

        copyStream(new BufferedInputStream(is), fos);

        fos.flush();

        fos.close();

        is.close();
    }

    /**
     * Copies in 1024-byte chunks until read returns zero or -1; the caller closes both streams.
     */
    private void copyStream(InputStream in, OutputStream out) throws IOException {

        byte[] buffer = new byte[1024];

        int ix;

        while ((ix = in.read(buffer)) > 0) {
            out.write(buffer, 0, ix);
        }
    }

    /**
     * Each byte is masked to 0..255 and written as two lowercase hex digits, with a leading zero
     * below 0x10: byte -1 becomes "ff" and byte 5 becomes "05".
     */
    private String byteToString(byte[] array) {
        int[] temp = new int[array.length];
        for (int i = 0; i < array.length; i++) {
            temp[i] = (0xFF & array[i]);
        }

        String ret = "";

        for (int i = 0; i < temp.length; i++) {
            if (temp[i] < 0x10) {
                ret += "0";
            }
            ret += Integer.toHexString(temp[i]);
        }
        return ret;
    }

    /**
     * Reverses byteToString: "0aff" becomes {10, -1}. Integer division by 2 means a trailing odd
     * character is ignored.
     */
    private byte[] getDigital(String template) {
        byte[] retorno = new byte[template.length() / 2];
        for (int i = 0, j = 0; i < retorno.length; i++, j += 2) {
            retorno[i] = (byte) Integer.parseInt(template.substring(j, j + 2), 16);
        }
        return retorno;
    }
}
