package br.soltabex.ws;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.security.KeyStore;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.sun.net.httpserver.HttpsServer;

import br.soltabex.stub.ServidorStandIn;

public class InstalarCertificadoSSL_TesteTest {
	private static HttpsServer server;
	private static String porta;

	@Rule
	public TemporaryFolder pasta = new TemporaryFolder();
	private String javaHome;
	private File cacerts;

	@BeforeClass
	public static void iniciarServidor() throws Exception {
		server = ServidorStandIn.iniciar(0);
		// The port is kept as a string because main takes it as a command-line argument.
		porta = Integer.toString(server.getAddress().getPort());
	}

	@AfterClass
	public static void pararServidor() {
		server.stop(0);
	}

	// java.home aponta, so durante o teste, para uma pasta com um cacerts vazio
	@Before
	public void criarCacerts() throws Exception {
		// Creates root/lib/security, the same layout as java.home/lib/security/cacerts.
		File dir = pasta.newFolder("lib", "security");
		cacerts = new File(dir, "cacerts");
		KeyStore ks = KeyStore.getInstance(KeyStore.getDefaultType());
		// load(null, null) creates an empty keystore; store would fail on an uninitialised one.
		ks.load(null, null);
		try (OutputStream out = new FileOutputStream(cacerts)) {
			ks.store(out, ServidorStandIn.SENHA.toCharArray());
		}
		// The real java.home is saved here so restaurarJavaHome can put it back even when the test
		// fails.
		javaHome = System.getProperty("java.home");
		System.setProperty("java.home", pasta.getRoot().getPath());
	}

	@After
	public void restaurarJavaHome() {
		System.setProperty("java.home", javaHome);
	}

	private static KeyStore carregar(File arquivo) throws Exception {
		KeyStore ks = KeyStore.getInstance(KeyStore.getDefaultType());
		try (InputStream in = new FileInputStream(arquivo)) {
			ks.load(in, ServidorStandIn.SENHA.toCharArray());
		}
		return ks;
	}

	@Test
	public void instalaCertificadoDoServidorUmaSoVez() throws Exception {
		// Arguments are protocol, host and port, in that order.
		InstalarCertificadoSSL_Teste.main(new String[] { "TLSv1.2", "localhost", porta });

		KeyStore ks = carregar(cacerts);
		KeyStore doServidor = carregar(new File(ServidorStandIn.KEYSTORE));
		assertEquals(doServidor.getCertificate("localhost"), ks.getCertificate("localhost"));
		assertTrue(ks.isCertificateEntry("localhost"));
		assertTrue(new File(cacerts.getParentFile(), "cacerts.Original").exists());

		// The file is snapshotted so a repeated install can be shown to leave it unchanged, byte
		// for byte.
		byte[] antes = Files.readAllBytes(cacerts.toPath());
		InstalarCertificadoSSL_Teste.main(new String[] { "TLSv1.2", "localhost", porta });
		assertArrayEquals(antes, Files.readAllBytes(cacerts.toPath()));
	}

	@Test
	public void protocoloInexistenteNaoInstala() throws Exception {
		// No JDK provider offers this protocol name; the field is static and set directly rather
		// than through main's arguments.
		InstalarCertificadoSSL_Teste.sslContext = "TLSv9";
		CertificadoSSL certificado = new CertificadoSSL();
		certificado.setHost("localhost");
		certificado.setPorta(Integer.parseInt(porta));
		certificado.setAlias("localhost");

		assertFalse(InstalarCertificadoSSL_Teste.instalarCertificado(certificado));
		// Zero entries shows the empty keystore was left untouched.
		assertEquals(0, carregar(cacerts).size());
	}
}
