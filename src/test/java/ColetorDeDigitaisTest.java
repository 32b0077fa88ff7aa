/*
 * Checks the fingerprint applet end to end through the Pagina host, with a reader stub steered by
 * a file. Before each call to Pagina.abrir, a test writes to the file named by HAMSTER_LEITOR the
 * text the stub reader will return. The test then compares the javascript:setTemplates URL the
 * applet showed. A fresh temporary folder stands in for the user's home, so the .rwtechbio library
 * folder starts empty in every test.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ColetorDeDigitaisTest {

    /**
     * File URI of the library archive, resolved against the working directory.
     */
    private static final String ZIP = new File("target/stubs/dlls.zip").toURI().toString();

    /**
     * One finger's data as the tests expect it: 806 hex digits (403 bytes), a bar, 800 hex digits
     * (400 bytes), then '#'.
     */
    private static final String HEX = "[0-9a-f]{806}\\|[0-9a-f]{800}#";

    private static final String SET_TEMPLATES = "javascript:setTemplates(\"";

    @Rule
    public TemporaryFolder home = new TemporaryFolder();

    @Before
    public void novoUsuario() {
        System.setProperty("user.home", home.getRoot().getAbsolutePath());
    }

    /**
     * Overwrites the stub reader's input file, so only the last text written counts for the next
     * capture.
     */
    private static void leitor(String dedos) throws IOException {
        Files.write(Paths.get(System.getenv("HAMSTER_LEITOR")), dedos.getBytes());
    }

    @Test
    public void capturaSemDigitais() throws IOException {
        // Two entries, 6 and 2, must come back in that order, each as number, bar and the HEX
        // pattern.
        leitor("6 2");
        String mostrada = Pagina.abrir(ZIP, "");
        assertTrue(mostrada, mostrada.matches(Pattern.quote(SET_TEMPLATES) + "6\\|" + HEX + "2\\|" + HEX + "\"\\)"));
        File rwtechbio = new File(home.getRoot(), ".rwtechbio");
        assertTrue(new File(rwtechbio, "UCBioBSP.dll").exists());
        assertTrue(new File(rwtechbio, "DLLHamster_RW.dll").exists());
        assertTrue(new File(rwtechbio, "libDLLHamster_RW.so").exists());
        // The libraries must be unpacked from the archive, and the archive itself must not be left
        // in the folder.
        assertFalse(new File(rwtechbio, "dlls.zip").exists());
    }

    @Test
    public void capturaComDigitaisCadastradas() throws IOException {
        StringBuilder template1 = new StringBuilder();
        StringBuilder template2 = new StringBuilder();
        // Builds data of the lengths HEX expects: for example, i = 2 gives 14, written "0e", so
        // 403 bytes give 806 digits.
        for (int i = 0; i < 403; i++) {
            template1.append(String.format("%02x", (i * 7) & 0xFF));
        }
        for (int i = 0; i < 400; i++) {
            template2.append(String.format("%02x", (255 - i) & 0xFF));
        }
        String dedo1 = "1|" + template1 + "|" + template2 + "#";
        leitor("6");
        String mostrada = Pagina.abrir(ZIP, dedo1);
        // Already registered fingers must come first and unchanged, followed by the newly captured
        // finger 6.
        assertTrue(mostrada, mostrada.matches(Pattern.quote(SET_TEMPLATES + dedo1) + "6\\|" + HEX + "\"\\)"));
    }

    @Test
    public void errosDoLeitor() throws IOException {
        // Each reader text maps to a fixed message: 12 to error 102, 100 to "apagado", 42 to error
        // 200.
        leitor("12");
        assertEquals(SET_TEMPLATES + "Erro #102/Verifique se o leitor biométrico está conectado ao computador.\")",
                Pagina.abrir(ZIP, ""));
        leitor("100");
        assertEquals(SET_TEMPLATES + "apagado\")", Pagina.abrir(ZIP, ""));
        leitor("42");
        assertEquals(SET_TEMPLATES + "Erro #200/Erro no processamento das digitais. Tente novamente\")",
                Pagina.abrir(ZIP, ""));
    }

    @Test
    public void instalaBibliotecas() throws IOException {
        leitor("3");
        // A missing archive gives an empty template list, not an error message.
        assertEquals(SET_TEMPLATES + "\")", Pagina.abrir(new File(home.getRoot(), "nada.zip").toURI().toString(), ""));
        File fora = new File(home.getRoot(), "fora.zip");
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(fora))) {
            zip.putNextEntry(new ZipEntry("../fora.dll"));
        }
        assertEquals(SET_TEMPLATES + "\")", Pagina.abrir(fora.toURI().toString(), ""));
        assertFalse(new File(home.getRoot(), "fora.dll").exists());
        // An empty url gives error 110.
        assertEquals(SET_TEMPLATES + "Erro #110/Não foi possível fazer o download das DLL's.\")", Pagina.abrir("", ""));
        assertTrue(Pagina.abrir(ZIP, "").startsWith(SET_TEMPLATES + "3|"));
        // The null url runs after the ZIP call in the same home, whose unpacked files are still
        // present.
        assertTrue(Pagina.abrir(null, "").startsWith(SET_TEMPLATES + "3|"));
    }

    @Test
    public void leitorVazio() throws IOException {
        // With no text from the reader, the result is an empty template list.
        leitor("");
        assertEquals(SET_TEMPLATES + "\")", Pagina.abrir(ZIP, ""));
    }
}
